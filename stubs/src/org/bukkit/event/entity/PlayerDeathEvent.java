// Stand-in for the Paper API: Paper is served by no registry reachable here; see README.md.
package org.bukkit.event.entity;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.inventory.ItemStack;

public class PlayerDeathEvent extends Event {
    private final Player player;
    private final List<ItemStack> drops;
    private final List<ItemStack> itemsToKeep = new ArrayList<>();
    private boolean keepInventory;

    public PlayerDeathEvent(Player player, List<ItemStack> drops, boolean keepInventory) {
        this.player = player;
        this.drops = drops;
        this.keepInventory = keepInventory;
    }

    public Player getPlayer() {
        return player;
    }

    public List<ItemStack> getDrops() {
        return drops;
    }

    /** Items put back into the inventory after a death without keepInventory. */
    public List<ItemStack> getItemsToKeep() {
        return itemsToKeep;
    }

    public boolean getKeepInventory() {
        return keepInventory;
    }
}
