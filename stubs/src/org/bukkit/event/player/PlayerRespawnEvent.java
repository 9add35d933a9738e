// Stand-in for the Paper API: Paper is served by no registry reachable here; see README.md.
package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;

public class PlayerRespawnEvent extends PlayerEvent {
    private Location respawn;

    public PlayerRespawnEvent(Player player, Location respawn) {
        super(player);
        this.respawn = respawn;
    }

    public Location getRespawnLocation() {
        return respawn;
    }
}
