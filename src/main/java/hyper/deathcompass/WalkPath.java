package hyper.deathcompass;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;

/**
 * Walkable paths over a lazily cached view of block movement kinds: a weighted A* search and a
 * straight-line march.
 */
final class WalkPath {

    /** Coarse movement class of a block. */
    private static final byte NONE = 0;      // unloaded, below the world or out of range
    private static final byte AIR = 1;       // passable air
    private static final byte SOLID = 2;     // solid, can be stood on
    private static final byte TALL = 3;      // fences and walls: neither passable nor standable
    private static final byte WATER = 4;
    private static final byte CLIMB = 5;     // climbable: passable and standable
    private static final byte DANGER = 6;    // harmful blocks: avoided
    private static final byte UNKNOWN = -1;

    /** A path cell. @param ground Y of the walking surface in this cell */
    record Point(int x, int y, int z, double ground) {}

    private static final Map<Material, Byte> KIND = new HashMap<>();
    private static final int[][] DIRS = {
            {1, 0}, {-1, 0}, {0, 1}, {0, -1}, {1, 1}, {1, -1}, {-1, 1}, {-1, -1}
    };
    /** Blocks that count as water. */
    private static final Set<Material> WATERS = new HashSet<>(List.of(Material.WATER, Material.BUBBLE_COLUMN,
            Material.KELP, Material.KELP_PLANT, Material.SEAGRASS, Material.TALL_SEAGRASS));
    /** Blocks to keep out of. */
    private static final Set<Material> HARMFUL = new HashSet<>(List.of(Material.LAVA, Material.FIRE,
            Material.SOUL_FIRE, Material.CACTUS, Material.COBWEB, Material.SWEET_BERRY_BUSH, Material.POWDER_SNOW,
            Material.MAGMA_BLOCK, Material.CAMPFIRE, Material.SOUL_CAMPFIRE, Material.WITHER_ROSE,
            Material.POINTED_DRIPSTONE));

    private final World world;
    private final int ox, oy, oz;
    private final int minY, maxY;
    private final Map<Integer, Byte> kinds = new HashMap<>();

    private WalkPath(World world, int ox, int oy, int oz) {
        this.world = world;
        this.ox = ox;
        this.oy = oy;
        this.oz = oz;
        this.minY = world.getMinHeight();
        this.maxY = world.getMaxHeight();
    }

    /** Packed kind-cache key: relative coords each biased to +128 and then masked to 8 bits, so any two
     * coordinates within the 256-block window around the start map to distinct keys. */
    private int key(int x, int y, int z) {
        return ((x - this.ox + 128) & 0xFF)
                | (((y - this.oy + 128) & 0xFF) << 8)
                | (((z - this.oz + 128) & 0xFF) << 16);
    }

    /** Memoized movement kind; cells more than 120 blocks from the origin read as NONE. */
    private byte kind(int x, int y, int z) {
        // The 120-block limit keeps every offset plus 128 inside 0..255, so the packed key never
        // wraps onto another cell; anything farther reads as NONE, which is not passable, so
        // searches stop there.
        if (Math.abs(x - this.ox) > 120 || Math.abs(y - this.oy) > 120 || Math.abs(z - this.oz) > 120) {
            return NONE;
        }
        int key = key(x, y, z);
        Byte cached = this.kinds.get(key);
        if (cached != null) {
            return cached;
        }
        byte computed = compute(x, y, z);
        this.kinds.put(key, computed);
        return computed;
    }

    private byte compute(int x, int y, int z) {
        if (y < this.minY) {
            return NONE;
        }
        // Above the build limit there are no blocks, so the space counts as open air.
        if (y >= this.maxY) {
            return AIR;
        }
        // Unloaded chunks read as NONE, so the search never walks into them. The shift by 4 is a
        // floor division, so negative coordinates land in the right chunk.
        if (!this.world.isChunkLoaded(x >> 4, z >> 4)) {
            return NONE;
        }
        Material type = this.world.getType(x, y, z);
        if (type == Material.AIR || type == Material.CAVE_AIR || type == Material.VOID_AIR) {
            return AIR;
        }
        byte known = kindOf(type);
        if (known != UNKNOWN) {
            return known;
        }
        // Materials with no fixed kind fall back to the block's own passability; a passable
        // waterlogged block counts as water.
        Block block = this.world.getBlockAt(x, y, z);
        if (block.isPassable()) {
            try { // block data access may fail; treat the block as air then
                if (block.getBlockData() instanceof org.bukkit.block.data.Waterlogged wl && wl.isWaterlogged()) {
                    return WATER;
                }
            } catch (RuntimeException ignored) {
            }
            return AIR;
        }
        return SOLID;
    }

    private static byte kindOf(Material material) {
        Byte hit = KIND.get(material);
        if (hit != null) {
            return hit;
        }
        byte kind;
        if (WATERS.contains(material)) {
            kind = WATER;
        } else if (HARMFUL.contains(material)) {
            kind = DANGER;
        } else if (org.bukkit.Tag.CLIMBABLE.isTagged(material)) {
            kind = CLIMB;
        } else if (org.bukkit.Tag.DOORS.isTagged(material) || org.bukkit.Tag.FENCE_GATES.isTagged(material)) {
            kind = AIR;
        } else if (org.bukkit.Tag.FENCES.isTagged(material) || org.bukkit.Tag.WALLS.isTagged(material)) {
            kind = TALL;
        } else if (org.bukkit.Tag.FIRE.isTagged(material) || org.bukkit.Tag.CAMPFIRES.isTagged(material)) {
            kind = DANGER;
        } else {
            kind = UNKNOWN;
        }
        // UNKNOWN is cached too, so each material goes through the tag checks only once; the
        // per-block fallback in compute still runs for it.
        KIND.put(material, kind);
        return kind;
    }

    private static boolean passable(byte kind) {
        return kind == AIR || kind == WATER || kind == CLIMB;
    }

    /** Room for a two-block-tall body: this cell and the one above are both passable. */
    private boolean free(int x, int y, int z) {
        return passable(kind(x, y, z)) && passable(kind(x, y + 1, z));
    }

    /** The body fits here and is held up: water and climbable cells hold by themselves, otherwise the
     * cell below must be solid or climbable. */
    private boolean standable(int x, int y, int z) {
        byte here = kind(x, y, z);
        if (!passable(here) || !passable(kind(x, y + 1, z))) {
            return false; // body space blocked
        }
        if (here == WATER || here == CLIMB) {
            return true;
        }
        // A cell above a fence or wall (TALL) is never standable. DANGER and NONE cells are not
        // passable, so the body never stands in them.
        byte below = kind(x, y - 1, z);
        return below == SOLID || below == CLIMB;
    }

    /** Extra step cost for moving through water. */
    private double extra(int x, int y, int z) {
        return kind(x, y, z) == WATER ? 1.5 : 0.0;
    }

    /** Y of the walking surface in a standable cell: for solid ground, the top of the collision shape
     * of the block below. */
    private double ground(int x, int y, int z) {
        byte kind = kind(x, y, z);
        if (kind == WATER) {
            return y + 0.15;
        }
        if (kind == CLIMB) {
            return y + 0.35;
        }
        if (kind(x, y - 1, z) != SOLID) {
            return y;
        }
        // With an empty collision shape the top stays -1, and the surface falls back to y.
        double top = -1.0;
        for (org.bukkit.util.BoundingBox box : this.world.getBlockAt(x, y - 1, z)
                .getCollisionShape().getBoundingBoxes()) {
            top = Math.max(top, box.getMaxY());
        }
        // heights above 1.6 are taken as absolute: make them relative to the block
        if (top > 1.6) {
            top -= (y - 1);
        }
        // Tops outside (0, 1.01] fall back to y. Example: a half-height box under y = 64 gives 63
        // + 0.5 = 63.5.
        return top > 0.0 && top <= 1.01 ? (y - 1) + top : y;
    }

    private static final class Node {
        final int x, y, z;
        double g;
        final double h;
        Node parent;
        boolean closed;

        Node(int x, int y, int z, double h) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.h = h;
        }
    }

    private record Open(Node n, double f) {}

    /**
     * Result of the search: the path points, whether the goal was reached (otherwise the path leads to
     * the node closest to it), and the number of expanded nodes.
     */
    record Result(List<Point> points, boolean complete, int nodes) {
        static final Result EMPTY = new Result(List.of(), false, 0);
    }

    static Result find(World world, int sx, int fy, int sz, double gx, double gy, double gz,
                       int radius, int maxNodes) {
        WalkPath map = new WalkPath(world, sx, fy, sz);
        // If the feet are inside a block, the search tries the cell above instead.
        int by = passable(map.kind(sx, fy, sz)) ? fy : fy + 1;
        if (!map.standable(sx, by, sz)) {
            int below = by;
            // fall through up to 4 passable cells to find ground under the start
            for (int drop = 1; drop <= 4 && passable(map.kind(sx, below - 1, sz)); drop++) {
                below--;
            }
            if (!map.standable(sx, below, sz)) {
                return Result.EMPTY;
            }
            by = below;
        }
        // The horizontal search area is a disc around the start whose radius is clamped to 4..100.
        // This keeps x and z well inside the 120-block kind window.
        int cap = Math.max(4, Math.min(100, radius));
        Map<Integer, Node> nodes = new HashMap<>();
        PriorityQueue<Open> open = new PriorityQueue<>(
                (a, b) -> Double.compare(a.f(), b.f()));
        Node start = new Node(sx, by, sz, h(sx, by, sz, gx, gy, gz));
        start.g = 0.0;
        nodes.put(map.key(sx, by, sz), start);
        // f = g + 1.3 * h. The weighted heuristic favours nodes toward the goal over the cheapest
        // ones, so fewer nodes are expanded.
        open.add(new Open(start, start.h * 1.3));
        Node closest = start;
        Node goal = null;
        int explored = 0;
        // Only closed nodes count toward maxNodes; stale queue entries are free.
        while (!open.isEmpty() && explored < maxNodes) {
            Node node = open.poll().n();
            if (node.closed) {
                continue; // stale duplicate from a cheaper rediscovery
            }
            node.closed = true;
            explored++;
            // The fallback tip is the node nearest the goal. Within 1e-6, the one reached more
            // cheaply wins.
            if (node.h < closest.h - 1e-6
                    || Math.abs(node.h - closest.h) < 1e-6 && node.g < closest.g) {
                closest = node;
            }
            // close enough to the goal
            if (Math.abs(node.x + 0.5 - gx) <= 1.5
                    && Math.abs(node.z + 0.5 - gz) <= 1.5
                    && Math.abs(node.y - gy) <= 2.5) {
                goal = node;
                break;
            }
            int nx = node.x;
            int ny = node.y;
            int nz = node.z;
            for (int[] dir : DIRS) {
                int tx = nx + dir[0];
                int tz = nz + dir[1];
                if ((tx - sx) * (tx - sx) + (tz - sz) * (tz - sz) > cap * cap) {
                    continue;
                }
                boolean diagonal = dir[0] != 0 && dir[1] != 0;
                // Both orthogonal neighbours must have room for the body, or the diagonal would
                // pass through a corner.
                if (diagonal && (!map.free(nx + dir[0], ny, nz) || !map.free(nx, ny, nz + dir[1]))) {
                    continue; // no cutting corners between two full blocks
                }
                double base = diagonal ? 1.414 : 1.0;
                if (map.standable(tx, ny, tz)) { // level step
                    map.open(nodes, open, node, tx, ny, tz, base + map.extra(tx, ny, tz), gx, gy, gz);
                } else if (!diagonal && map.standable(tx, ny + 1, tz)
                        && passable(map.kind(nx, ny + 2, nz))) {
                    // jump up, straight moves only
                    map.open(nodes, open, node, tx, ny + 1, tz, base + 0.6 + map.extra(tx, ny + 1, tz), gx, gy, gz);
                } else if (map.free(tx, ny, tz)) {
                    // The drop stops at the first non-passable cell; landing costs 0.3 per block
                    // fallen.
                    for (int drop = 1; drop <= 3; drop++) { // drop down up to 3 blocks
                        if (map.standable(tx, ny - drop, tz)) {
                            map.open(nodes, open, node, tx, ny - drop, tz, base + 0.3 * drop + map.extra(tx, ny - drop, tz), gx, gy, gz);
                            break;
                        }
                        if (!passable(map.kind(tx, ny - drop, tz))) {
                            break;
                        }
                    }
                }
            }
            // climb or swim straight up and down
            byte inside = map.kind(nx, ny, nz);
            // Vertical moves are bounded to 48 blocks from the start level; open() bounds again
            // against the origin y.
            if ((inside == CLIMB || inside == WATER) && Math.abs(ny + 1 - by) <= 48
                    && map.standable(nx, ny + 1, nz) && passable(map.kind(nx, ny + 2, nz))) {
                map.open(nodes, open, node, nx, ny + 1, nz, 1.2, gx, gy, gz);
            }
            byte below = map.kind(nx, ny - 1, nz);
            if ((below == CLIMB || below == WATER) && Math.abs(ny - 1 - by) <= 48
                    && map.standable(nx, ny - 1, nz)) {
                map.open(nodes, open, node, nx, ny - 1, nz, 1.2, gx, gy, gz);
            }
        }
        Node tip = goal != null ? goal : closest;
        // A path holding only the start is returned empty, even when the start already meets the
        // goal test.
        if (tip == start) {
            return new Result(List.of(), false, explored);
        }
        List<Point> points = new ArrayList<>();
        // The walk back includes the start node as the first point.
        for (Node node = tip; node != null; node = node.parent) {
            points.add(new Point(node.x, node.y, node.z, map.ground(node.x, node.y, node.z)));
        }
        Collections.reverse(points);
        return new Result(points, goal != null, explored);
    }

    private static double h(int x, int y, int z, double gx, double gy, double gz) {
        double dx = x + 0.5 - gx;
        double dy = y - gy;
        double dz = z + 0.5 - gz;
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    private void open(Map<Integer, Node> nodes, PriorityQueue<Open> open, Node parent,
                      int x, int y, int z, double cost, double gx, double gy, double gz) {
        // Together with the radius cap, this keeps every node inside the 120-block kind window, so
        // node keys never collide.
        if (Math.abs(y - this.oy) > 48) { // bound the search vertically
            return;
        }
        int key = key(x, y, z);
        Node next = nodes.get(key);
        double g = parent.g + cost;
        if (next == null) {
            next = new Node(x, y, z, h(x, y, z, gx, gy, gz));
            nodes.put(key, next);
        } else if (next.closed || g >= next.g) {
            return; // settled, or no cheaper: weighted A* needs no re-opening
        }
        next.g = g;
        next.parent = parent; // final once the node leaves the open list
        open.add(new Open(next, g + next.h * 1.3));
    }

    /**
     * A straight walkable path toward (endX, endZ): one sample per block crossed, stepping up or down
     * from the previous block when needed and skipping blocks with no standable cell; empty when the
     * start has no standable cell.
     */
    static List<Point> straight(World world, double startX, double startY, double startZ,
                                double endX, double endZ, int maxBlocks) {
        double dx = endX - startX;
        double dz = endZ - startZ;
        double distance = Math.sqrt(dx * dx + dz * dz);
        // Under one block apart there is nothing to walk, so the path is empty.
        if (distance < 1.0) {
            return List.of();
        }
        double stepX = dx / distance;
        double stepZ = dz / distance;
        // Samples stop one block short of the end. Example: a distance of 10.4 gives 9 samples, at
        // 1..9 blocks out. Samples beyond 120 blocks from the start read as NONE and are skipped.
        int steps = (int) Math.min(maxBlocks, Math.floor(distance) - 1);
        WalkPath map = new WalkPath(world, (int) Math.floor(startX), (int) Math.floor(startY), (int) Math.floor(startZ));
        List<Point> path = new ArrayList<>();
        int y = (int) Math.floor(startY);
        // find the walkable level at the start
        int startBlockX = (int) Math.floor(startX);
        int startBlockZ = (int) Math.floor(startZ);
        if (!passable(map.kind(startBlockX, y, startBlockZ))) {
            y++; // inside a solid block: stand on top
        }
        // The loop stops on ground, or on a non-passable cell below; after 8 cells without either,
        // the standable check below rejects the start.
        for (int lift = 0; lift < 8; lift++) { // lower to the ground, at most 8 blocks
            if (map.standable(startBlockX, y, startBlockZ) || !passable(map.kind(startBlockX, y - 1, startBlockZ))) {
                break;
            }
            y--;
        }
        if (!map.standable(startBlockX, y, startBlockZ)) {
            return List.of();
        }
        // MIN_VALUE never matches a real block, so the first sample is never skipped.
        int lastX = Integer.MIN_VALUE;
        int lastZ = Integer.MIN_VALUE;
        for (int i = 1; i <= steps; i++) {
            int bx = (int) Math.floor(startX + stepX * i);
            int bz = (int) Math.floor(startZ + stepZ * i);
            if (bx == lastX && bz == lastZ) {
                continue; // step still inside the previous block
            }
            lastX = bx;
            lastZ = bz;
            // Drops and climbs are measured from the last accepted level. A skipped block leaves
            // that level unchanged.
            int ty = y;
            boolean ok = map.standable(bx, ty, bz);
            if (!ok) {
                if (passable(map.kind(bx, ty, bz))) {
                    // drop back down to ground, bounded
                    for (int drop = 1; drop <= 6 && !ok; drop++) {
                        if (map.standable(bx, y - drop, bz)) {
                            ty = y - drop;
                            ok = true;
                        } else if (!passable(map.kind(bx, y - drop, bz))) {
                            break;
                        }
                    }
                } else {
                    // Stepping up checks only the target cell, not headroom above the previous
                    // one.
                    for (int climb = 1; climb <= 3 && !ok; climb++) { // step up
                        if (map.standable(bx, y + climb, bz)) {
                            ty = y + climb;
                            ok = true;
                        }
                    }
                }
            }
            if (ok) {
                y = ty;
                // The start block itself is never added; the path begins one step out.
                path.add(new Point(bx, y, bz, map.ground(bx, y, bz)));
            }
        }
        return path;
    }
}
