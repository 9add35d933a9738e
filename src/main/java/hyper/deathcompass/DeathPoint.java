package hyper.deathcompass;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;

/**
 * A death: its time, which is also the id every compass for it carries, and where it happened, kept by world
 * name so that it can be stored on the player and read back after a restart.
 */
record DeathPoint(long id, String world, double x, double y, double z) {

    static DeathPoint of(long time, Location death) {
        return new DeathPoint(time, death.getWorld().getName(), death.getX(), death.getY(), death.getZ());
    }

    /** The point in its world, or null when that world is not loaded. */
    Location location() {
        World loaded = Bukkit.getWorld(world);
        return loaded == null ? null : new Location(loaded, x, y, z);
    }

    /** Block coordinates as "x, y, z". */
    String coords() {
        return (int) Math.floor(x) + ", " + (int) Math.floor(y) + ", " + (int) Math.floor(z);
    }

    /** The world name goes last, so that whatever characters it holds cannot shift the other fields. */
    String encode() {
        return id + ";" + x + ";" + y + ";" + z + ";" + world;
    }

    /** The point that encode wrote, or null for null or unreadable text. */
    static DeathPoint decode(String text) {
        String[] parts = text == null ? new String[0] : text.split(";", 5);
        if (parts.length < 5 || parts[4].isEmpty()) {
            return null;
        }
        try {
            return new DeathPoint(Long.parseLong(parts[0]), parts[4], Double.parseDouble(parts[1]),
                    Double.parseDouble(parts[2]), Double.parseDouble(parts[3]));
        } catch (NumberFormatException unreadable) {
            return null;
        }
    }
}
