// Stand-in for the Paper API: Paper is served by no registry reachable here; see README.md.
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack {
    private final Material type;
    private ItemMeta meta;

    public ItemStack(Material type) {
        this.type = type;
    }

    public Material getType() {
        return type;
    }

    public boolean hasItemMeta() {
        return meta != null;
    }

    /** A copy: changes reach the stack only through setItemMeta. */
    public ItemMeta getItemMeta() {
        return meta == null ? new ItemMeta() : new ItemMeta(meta);
    }

    public boolean setItemMeta(ItemMeta value) {
        meta = value == null ? null : new ItemMeta(value);
        return true;
    }
}
