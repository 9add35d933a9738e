// Stand-in for the Paper API: Paper is served by no registry reachable here; see README.md.
package org.bukkit.entity;

import org.bukkit.Location;

public abstract class HumanEntity extends Entity {
    protected HumanEntity(Location location) {
        super(location);
    }
}
