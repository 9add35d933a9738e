// Stand-in for the Paper API: Paper is served by no registry reachable here; see README.md.
package org.bukkit.entity;

import org.bukkit.Location;

public class ArmorStand extends Entity {
    public ArmorStand(Location location) {
        super(location);
    }
}
