// Stand-in for the Paper API: Paper is served by no registry reachable here; see README.md.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.World;

public class Entity {
    private Location location;

    public Entity(Location location) {
        this.location = location.clone();
    }

    public Location getLocation() {
        return location.clone();
    }

    public World getWorld() {
        return location.getWorld();
    }

    public boolean teleport(Location to) {
        location = to.clone();
        return true;
    }

    /** Nothing rides anything in the stand-in world. */
    public Entity getVehicle() {
        return null;
    }
}
