// Stand-in for the Paper API: Paper is served by no registry reachable here; see README.md.
package org.bukkit;

import java.util.Set;

public interface Tag<T> {
    Tag<Material> CLIMBABLE = of(Material.LADDER, Material.VINE);
    Tag<Material> DOORS = of(Material.OAK_DOOR, Material.IRON_DOOR);
    Tag<Material> FENCE_GATES = of(Material.OAK_FENCE_GATE);
    Tag<Material> FENCES = of(Material.OAK_FENCE);
    Tag<Material> WALLS = of(Material.COBBLESTONE_WALL);
    Tag<Material> FIRE = of(Material.FIRE, Material.SOUL_FIRE);
    Tag<Material> CAMPFIRES = of(Material.CAMPFIRE, Material.SOUL_CAMPFIRE);

    boolean isTagged(T item);

    private static Tag<Material> of(Material... members) {
        return Set.of(members)::contains;
    }
}
