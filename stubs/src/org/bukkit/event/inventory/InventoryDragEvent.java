// Stand-in for the Paper API: Paper is served by no registry reachable here; see README.md.
package org.bukkit.event.inventory;

import java.util.Set;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.CancellableEvent;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryDragEvent extends CancellableEvent {
    private final InventoryView view;
    private final ItemStack oldCursor;
    private final Set<Integer> rawSlots;

    /**
     * Holds no new cursor or per-slot items, which Bukkit's drag event carries with the raw slots.
     */
    public InventoryDragEvent(InventoryView view, ItemStack oldCursor, Set<Integer> rawSlots) {
        this.view = view;
        this.oldCursor = oldCursor;
        this.rawSlots = rawSlots;
    }

    public HumanEntity getWhoClicked() {
        return view.getPlayer();
    }

    public InventoryView getView() {
        return view;
    }

    public ItemStack getOldCursor() {
        return oldCursor;
    }

    public Set<Integer> getRawSlots() {
        return rawSlots;
    }
}
