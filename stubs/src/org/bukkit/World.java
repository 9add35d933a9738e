// Stand-in for the Paper API: Paper is served by no registry reachable here; see README.md.
package org.bukkit;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;

/** A flat world: solid ground at y 63 and below, air above, any block settable; every chunk is loaded. */
public class World {
    private record Pos(int x, int y, int z) {}

    private final String name;
    private final NamespacedKey key;
    private final int minHeight;
    private final int maxHeight;
    private final Map<Pos, Material> blocks = new HashMap<>();
    private final Set<Pos> wet = new HashSet<>();

    public World(String name, NamespacedKey key, int minHeight, int maxHeight) {
        this.name = name;
        this.key = key;
        this.minHeight = minHeight;
        this.maxHeight = maxHeight;
    }

    public String getName() {
        return name;
    }

    public NamespacedKey getKey() {
        return key;
    }

    public int getMinHeight() {
        return minHeight;
    }

    public int getMaxHeight() {
        return maxHeight;
    }

    public boolean isChunkLoaded(int chunkX, int chunkZ) {
        return true;
    }

    public Material getType(int x, int y, int z) {
        if (y < minHeight || y >= maxHeight) {
            return Material.VOID_AIR;
        }
        return blocks.getOrDefault(new Pos(x, y, z), y <= 63 ? Material.STONE : Material.AIR);
    }

    /** Stand-in: what a player or a command would place. */
    public void setType(int x, int y, int z, Material type) {
        blocks.put(new Pos(x, y, z), type);
        wet.remove(new Pos(x, y, z));
    }

    /** Stand-in: fills the block standing there with water, or drains it. */
    public void setWaterlogged(int x, int y, int z, boolean water) {
        if (water) {
            wet.add(new Pos(x, y, z));
        } else {
            wet.remove(new Pos(x, y, z));
        }
    }

    /** Stand-in: whether the block standing there holds water. */
    public boolean isWaterlogged(int x, int y, int z) {
        return wet.contains(new Pos(x, y, z));
    }

    public Block getBlockAt(int x, int y, int z) {
        return new Block(this, x, y, z);
    }

    public Location getSpawnLocation() {
        return new Location(this, 0, 64, 0);
    }

    /** Shows the particle to every online player in this world. */
    public <T> void spawnParticle(Particle particle, double x, double y, double z, int count,
                                  double offsetX, double offsetY, double offsetZ, double extra, T data,
                                  boolean force) {
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (player.getWorld() == this) {
                player.spawnParticle(particle, x, y, z, count, offsetX, offsetY, offsetZ, extra, data, force);
            }
        }
    }
}
