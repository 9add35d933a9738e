// Stand-in for the Paper API: Paper is served by no registry reachable here; see README.md.
package org.bukkit.event.player;

import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

/** Called on its own handlers only, as Paper does, not on those of PlayerInteractEntityEvent. */
public class PlayerArmorStandManipulateEvent extends PlayerInteractEntityEvent {
    private final ItemStack playerItem;

    public PlayerArmorStandManipulateEvent(Player player, ArmorStand stand, ItemStack playerItem, EquipmentSlot hand) {
        super(player, stand, hand);
        this.playerItem = playerItem;
    }

    public ItemStack getPlayerItem() {
        return playerItem;
    }
}
