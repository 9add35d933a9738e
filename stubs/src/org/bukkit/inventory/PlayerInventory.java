// Stand-in for the Paper API: Paper is served by no registry reachable here; see README.md.
package org.bukkit.inventory;

import java.util.HashMap;

import org.bukkit.Material;
import org.bukkit.event.inventory.InventoryType;

/** Slots 0 to 35 are storage (0 to 8 the hotbar), 36 to 39 armour, 40 the off hand. */
public class PlayerInventory extends Inventory {
    private static final int OFF_HAND = 40;

    private int held;

    public PlayerInventory() {
        super(InventoryType.PLAYER, 41);
    }

    private static boolean empty(ItemStack stack) {
        return stack == null || stack.getType().isAir();
    }

    private static ItemStack orAir(ItemStack stack) {
        return stack == null ? new ItemStack(Material.AIR) : stack;
    }

    public int getHeldItemSlot() {
        return held;
    }

    public void setHeldItemSlot(int slot) {
        if (slot < 0 || slot > 8) {
            throw new IllegalArgumentException("Slot is not between 0 and 8 inclusive");
        }
        held = slot;
    }

    public ItemStack getItemInMainHand() {
        return orAir(items[held]);
    }

    public void setItemInMainHand(ItemStack stack) {
        items[held] = stack;
    }

    public ItemStack getItemInOffHand() {
        return orAir(items[OFF_HAND]);
    }

    public void setItemInOffHand(ItemStack stack) {
        items[OFF_HAND] = stack;
    }

    /** Puts each stack into the first empty storage slot; returns those that found none, by argument index. */
    public HashMap<Integer, ItemStack> addItem(ItemStack... stacks) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < stacks.length; i++) {
            int slot = 0;
            while (slot < 36 && !empty(items[slot])) {
                slot++;
            }
            if (slot < 36) {
                items[slot] = stacks[i];
            } else {
                leftover.put(i, stacks[i]);
            }
        }
        return leftover;
    }
}
