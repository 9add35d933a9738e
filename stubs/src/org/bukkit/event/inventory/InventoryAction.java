// Stand-in for the Paper API: Paper is served by no registry reachable here; see README.md.
package org.bukkit.event.inventory;

public enum InventoryAction {
    NOTHING, PICKUP_ALL, PLACE_ALL, SWAP_WITH_CURSOR, MOVE_TO_OTHER_INVENTORY, HOTBAR_SWAP, DROP_ALL_SLOT, UNKNOWN
}
