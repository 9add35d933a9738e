// Stand-in for the Paper API: Paper is served by no registry reachable here; see README.md.
package org.bukkit;

public class Location implements Cloneable {
    private final World world;
    private double x;
    private double y;
    private double z;
    private float yaw;

    public Location(World world, double x, double y, double z) {
        this(world, x, y, z, 0f, 0f);
    }

    /**
     * This stub drops the pitch argument and has no getPitch, unlike Paper's Location, which
     * stores pitch.
     */
    public Location(World world, double x, double y, double z, float yaw, float pitch) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
        this.yaw = yaw;
    }

    public World getWorld() {
        return world;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public float getYaw() {
        return yaw;
    }

    public int getBlockX() {
        return (int) Math.floor(x);
    }

    public int getBlockY() {
        return (int) Math.floor(y);
    }

    public int getBlockZ() {
        return (int) Math.floor(z);
    }

    public Location add(double dx, double dy, double dz) {
        x += dx;
        y += dy;
        z += dz;
        return this;
    }

    public double distance(Location other) {
        return Math.sqrt(distanceSquared(other));
    }

    public double distanceSquared(Location other) {
        if (other == null || world == null || other.world != world) {
            throw new IllegalArgumentException("Cannot measure distance between "
                    + (world == null ? null : world.getName()) + " and "
                    + (other == null || other.world == null ? null : other.world.getName()));
        }
        return (x - other.x) * (x - other.x) + (y - other.y) * (y - other.y) + (z - other.z) * (z - other.z);
    }

    @Override
    public Location clone() {
        try {
            return (Location) super.clone();
        } catch (CloneNotSupportedException impossible) {
            throw new AssertionError(impossible);
        }
    }

    @Override
    public String toString() {
        // Paper's Location.toString lists every field by name, unlike this short form.
        return String.format(java.util.Locale.ROOT, "%s %.1f %.1f %.1f yaw %.0f",
                world == null ? null : world.getName(), x, y, z, yaw);
    }
}
