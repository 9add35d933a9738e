// Stand-in for the Paper API: Paper is served by no registry reachable here; see README.md.
package org.bukkit.inventory;

import org.bukkit.entity.Player;

/** Raw slots below the top's size are the top inventory; the rest are the storage rows, then the hotbar. */
public class InventoryView {
    private final Inventory top;
    private final Player player;

    public InventoryView(Inventory top, Player player) {
        this.top = top;
        this.player = player;
    }

    public Inventory getTopInventory() {
        return top;
    }

    public Player getPlayer() {
        return player;
    }

    private int bottomSlot(int rawSlot) {
        int row = rawSlot - top.getSize();
        return row < 27 ? row + 9 : row - 27;
    }

    public ItemStack getItem(int rawSlot) {
        return rawSlot < top.getSize() ? top.getItem(rawSlot) : player.getInventory().getItem(bottomSlot(rawSlot));
    }

    public void setItem(int rawSlot, ItemStack stack) {
        if (rawSlot < top.getSize()) {
            top.setItem(rawSlot, stack);
        } else {
            player.getInventory().setItem(bottomSlot(rawSlot), stack);
        }
    }
}
