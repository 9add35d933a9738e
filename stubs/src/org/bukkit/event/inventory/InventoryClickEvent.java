// Stand-in for the Paper API: Paper is served by no registry reachable here; see README.md.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.CancellableEvent;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent extends CancellableEvent {
    private final InventoryView view;
    private final int rawSlot;
    private final ClickType click;
    private final InventoryAction action;
    private final int hotbarKey;

    public InventoryClickEvent(InventoryView view, int rawSlot, ClickType click, InventoryAction action,
                               int hotbarKey) {
        this.view = view;
        this.rawSlot = rawSlot;
        this.click = click;
        this.action = action;
        this.hotbarKey = hotbarKey;
    }

    public HumanEntity getWhoClicked() {
        return view.getPlayer();
    }

    public InventoryView getView() {
        return view;
    }

    public ItemStack getCurrentItem() {
        return view.getItem(rawSlot);
    }

    public ItemStack getCursor() {
        return view.getPlayer().getItemOnCursor();
    }

    public int getRawSlot() {
        return rawSlot;
    }

    public ClickType getClick() {
        return click;
    }

    public InventoryAction getAction() {
        return action;
    }

    /** The number key pressed, 0 to 8, or -1 when the click was not a number key. */
    public int getHotbarButton() {
        return hotbarKey;
    }
}
