print("BagAddon loaded")
