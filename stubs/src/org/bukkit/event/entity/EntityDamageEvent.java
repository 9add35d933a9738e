// Stand-in for the Paper API: Paper is served by no registry reachable here; see README.md.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.CancellableEvent;

public class EntityDamageEvent extends CancellableEvent {
    public enum DamageCause { GENERIC, VOID }

    private final DamageCause cause;

    public EntityDamageEvent(Entity entity, DamageCause cause, double damage) {
        this.cause = cause;
    }

    public DamageCause getCause() {
        return cause;
    }
}
