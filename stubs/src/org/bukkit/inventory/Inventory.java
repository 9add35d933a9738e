// Stand-in for the Paper API: Paper is served by no registry reachable here; see README.md.
package org.bukkit.inventory;

import org.bukkit.event.inventory.InventoryType;

public class Inventory {
    private final InventoryType type;
    protected final ItemStack[] items;

    public Inventory(InventoryType type, int size) {
        this.type = type;
        this.items = new ItemStack[size];
    }

    public InventoryType getType() {
        return type;
    }

    public int getSize() {
        return items.length;
    }

    public ItemStack getItem(int index) {
        return items[index];
    }

    public void setItem(int index, ItemStack stack) {
        items[index] = stack;
    }

    public ItemStack[] getContents() {
        return items.clone();
    }
}
