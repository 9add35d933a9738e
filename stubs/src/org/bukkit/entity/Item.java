// Stand-in for the Paper API: Paper is served by no registry reachable here; see README.md.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.inventory.ItemStack;

/** A dropped item lying in the world. */
public class Item extends Entity {
    private final ItemStack stack;

    public Item(Location location, ItemStack stack) {
        super(location);
        this.stack = stack;
    }

    public ItemStack getItemStack() {
        return stack;
    }
}
