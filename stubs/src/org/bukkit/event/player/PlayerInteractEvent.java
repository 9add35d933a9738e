// Stand-in for the Paper API: Paper is served by no registry reachable here; see README.md.
package org.bukkit.event.player;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

public class PlayerInteractEvent extends PlayerEvent {
    private final Action action;
    private final Block clicked;
    private final EquipmentSlot hand;

    /**
     * The item is dropped and there is no getItem; Paper's event keeps the item and returns it
     * from getItem.
     */
    public PlayerInteractEvent(Player player, Action action, ItemStack item, Block clicked, EquipmentSlot hand) {
        super(player);
        this.action = action;
        this.clicked = clicked;
        this.hand = hand;
    }

    public Action getAction() {
        return action;
    }

    public Block getClickedBlock() {
        return clicked;
    }

    public EquipmentSlot getHand() {
        return hand;
    }
}
