print("MapAddon loaded")
