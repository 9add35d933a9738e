// Stand-in for the Paper API: Paper is served by no registry reachable here; see README.md.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.CancellableEvent;

/** Stand-in: cancellable for the events that are, the flag unused by the others. */
public abstract class PlayerEvent extends CancellableEvent {
    private final Player player;

    protected PlayerEvent(Player player) {
        this.player = player;
    }

    public final Player getPlayer() {
        return player;
    }
}
