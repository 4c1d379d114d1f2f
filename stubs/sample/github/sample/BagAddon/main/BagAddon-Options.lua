print("BagAddon options loaded")
