// Stand-in for the Paper API: Paper is served by no registry reachable here; see README.md.
package org.bukkit.block;

import java.util.List;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Waterlogged;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.VoxelShape;

/** A block position in a world; it answers from whatever stands there now. */
public class Block {
    private static final Set<Material> WATERLOGGABLE = Set.of(Material.STONE_SLAB, Material.LADDER, Material.OAK_SIGN,
            Material.OAK_FENCE, Material.OAK_FENCE_GATE, Material.COBBLESTONE_WALL, Material.DECORATED_POT);

    private final World world;
    private final int x;
    private final int y;
    private final int z;

    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Material getType() {
        return world.getType(x, y, z);
    }

    public boolean isPassable() {
        return getType().collisionHeight() == 0;
    }

    /** A block that can hold water is Waterlogged, wet where the world says so. */
    public BlockData getBlockData() {
        Material type = getType();
        if (!WATERLOGGABLE.contains(type)) {
            return () -> type;
        }
        boolean water = world.isWaterlogged(x, y, z);
        return new Waterlogged() {
            @Override
            public Material getMaterial() {
                return type;
            }

            @Override
            public boolean isWaterlogged() {
                return water;
            }
        };
    }

    /** The collision box relative to the block's corner, empty for a passable block. */
    public VoxelShape getCollisionShape() {
        double top = getType().collisionHeight();
        return () -> top == 0 ? List.of() : List.of(new BoundingBox(0, 0, 0, 1, top, 1));
    }
}
