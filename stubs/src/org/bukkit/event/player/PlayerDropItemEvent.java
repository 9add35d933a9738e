// Stand-in for the Paper API: Paper is served by no registry reachable here; see README.md.
package org.bukkit.event.player;

import org.bukkit.entity.Item;
import org.bukkit.entity.Player;

public class PlayerDropItemEvent extends PlayerEvent {
    private final Item drop;

    public PlayerDropItemEvent(Player player, Item drop) {
        super(player);
        this.drop = drop;
    }

    public Item getItemDrop() {
        return drop;
    }
}
