// Stand-in for the Paper API: Paper is served by no registry reachable here; see README.md.
package org.bukkit.event.inventory;

public enum InventoryType {
    CHEST, ENDER_CHEST, BARREL, SHULKER_BOX, HOPPER, DISPENSER, FURNACE, WORKBENCH, ANVIL, CRAFTING, CREATIVE, PLAYER
}
