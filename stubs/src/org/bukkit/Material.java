// Stand-in for the Paper API: Paper is served by no registry reachable here; see README.md.
package org.bukkit;

/** Each material with the top of its collision box in its block: 0 is passable, 1.5 a fence or wall. */
public enum Material {
    AIR(0), CAVE_AIR(0), VOID_AIR(0), STONE(1), GRASS_BLOCK(1), COBBLESTONE(1), STONE_SLAB(0.5),
    SHORT_GRASS(0), WATER(0), BUBBLE_COLUMN(0), KELP(0), KELP_PLANT(0),
    SEAGRASS(0), TALL_SEAGRASS(0), LAVA(0), FIRE(0), SOUL_FIRE(0), CACTUS(0.9375), COBWEB(0),
    SWEET_BERRY_BUSH(0), POWDER_SNOW(0), MAGMA_BLOCK(1), CAMPFIRE(0.4375), SOUL_CAMPFIRE(0.4375),
    WITHER_ROSE(0), POINTED_DRIPSTONE(1), LADDER(1), VINE(0), OAK_DOOR(1), IRON_DOOR(1), OAK_FENCE_GATE(1.5),
    OAK_FENCE(1.5), COBBLESTONE_WALL(1.5), DECORATED_POT(1), OAK_SHELF(1), OAK_SIGN(0),
    RECOVERY_COMPASS(0), COMPASS(0), BUNDLE(0), RED_BUNDLE(0), DIAMOND(0), BREAD(0);

    private final double height;

    Material(double height) {
        this.height = height;
    }

    public boolean isAir() {
        return this == AIR || this == CAVE_AIR || this == VOID_AIR;
    }

    /** Stand-in: the top of the block's collision box, 0 when it has none. */
    public double collisionHeight() {
        return height;
    }
}
