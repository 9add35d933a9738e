/*
 * Tests the plugin's pieces directly rather than through players: DeathPoint text, clamping and
 * colour fallback in Settings, distance wording in Lang, and WalkPath searches and straight lines
 * on a small world. Only the Lang test loads the plugin, because a Lang is built from it.
 */
package hyper.deathcompass;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.StringReader;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Server;

/** The rules the jobs rest on: stored points, settings, number formats and path finding. */
class RulesTest {

    @Test
    void deathPointsRoundTripAndRejectUnreadableText() {
        Server server = new Server(new File("unused"), line -> { });
        // -3.5 and 8.25 round down to -4 and 8, the block the point is in.
        DeathPoint point = DeathPoint.of(1234L, new Location(server.world("world_nether"), -3.5, 70, 8.25));
        DeathPoint back = DeathPoint.decode(point.encode());
        assertEquals(point, back);
        assertEquals("-4, 70, 8", back.coords());
        assertEquals(server.world("world_nether"), back.location().getWorld());
        // An unknown world gives no location.
        assertNull(new DeathPoint(1, "gone", 0, 0, 0).location());
        assertNull(DeathPoint.decode(null));
        // A non-numeric id decodes to null, and so does text with fewer than five fields.
        assertNull(DeathPoint.decode("x;1;2;3;world"));
        assertNull(DeathPoint.decode("1;2;3"));
    }

    @Test
    void settingsClampNumbersAndFallBackToDefaultColours() {
        // Every number here is out of range and every colour string is odd.
        Settings high = Settings.load(YamlConfiguration.loadConfiguration(new StringReader(
                "language: ' ES '\ngive: {delay-ticks: 999}\npickup: {arrival-radius: 99, expire-minutes: 9999999}\n"
                + "guide: {trail-length: 100, beam-distance: 1, sound-distance: 999}\n"
                + "path: {every-ticks: 1, radius: 500, max-nodes: 5, max-distance: 99999, searches-per-run: 0}\n"
                + "recovery-bonus: {seconds: 0, resistance-level: 9}\n"
                + "colors: {trail: '#12ab3', arrows: 'ff8800', beam: '#GGGGGG'}\n")));
        // The language is trimmed and lower-cased.
        assertEquals("es", high.language());
        // Values that are too high come down to their maximum and values that are too low go up to
        // their minimum: 999 delay ticks become 200, and 0 searches per run become 1. 525 600 is
        // the minutes of a 365-day year.
        assertEquals(List.of(200, 16.0, 525_600, 48, 8.0, 64.0, 2, 100, 100, 2048.0, 1, 1, 5),
                List.of(high.giveDelayTicks(), high.arrivalRadius(), high.expireMinutes(), high.trailLength(),
                        high.beamDistance(), high.soundDistance(), high.everyTicks(), high.radius(), high.maxNodes(),
                        high.maxDistance(), high.searchesPerRun(), high.bonusSeconds(), high.bonusLevel()));
        // Five hex digits or non-hex digits give the defaults; six digits without "#" are
        // accepted.
        assertEquals(List.of(0x36E27F, 0xFF8800, 0x5CFF9D), List.of(high.trailColor().asRGB(),
                high.arrowColor().asRGB(), high.beamColor().asRGB()));
    }

    @Test
    void distancesReadInMetresThenKilometresWithTheLanguagesDecimalMark(@TempDir File dir) throws Exception {
        Server server = new Server(dir, line -> { });
        DeathCompassPlugin plugin = (DeathCompassPlugin) server.load();
        Lang en = new Lang(plugin, "en");
        Lang es = new Lang(plugin, "es");
        // Metres are rounded: 0.4 gives 0 m, and 999.6 stays in metres as 1000 m. From 1000 on the
        // distance is in kilometres with one decimal, and Spanish uses a comma.
        assertEquals(List.of("0 m", "1000 m", "1.2 km", "1,5 km"),
                List.of(en.distance(0.4), en.distance(999.6), en.distance(1234), es.distance(1500)));
        server.stop();
    }

    /** A flat world with the given blocks set. */
    private static World world() {
        // Height runs from -64 to 320 in the overworld dimension; the tests treat y 64 as the
        // first free level above solid ground.
        return new World("test", new NamespacedKey("minecraft", "overworld"), -64, 320);
    }

    @Test
    void pathsGoRoundWalls() {
        World world = world();
        for (int z = -4; z <= 4; z++) {
            for (int y = 64; y < 67; y++) {
                world.setType(5, y, z, Material.STONE);
            }
        }
        // From 0 64 0 to 10.5 64 0.5, across a wall at x 5 from z -4 to 4.
        WalkPath.Result result = WalkPath.find(world, 0, 64, 0, 10.5, 64, 0.5, 28, 2500);
        assertTrue(result.complete());
        // Points are block coordinates, so adding 0.5 gives the block centre that is compared with
        // the target.
        assertTrue(result.points().stream().noneMatch(p -> p.x() == 5 && Math.abs(p.z()) <= 4));
        WalkPath.Point end = result.points().get(result.points().size() - 1);
        assertTrue(Math.abs(end.x() + 0.5 - 10.5) <= 1.5 && Math.abs(end.z() + 0.5 - 0.5) <= 1.5);
        // ground is the height stood on, here the floor's top at 64.
        assertEquals(64.0, end.ground());
    }

    @Test
    void pathsTowardAnEnclosedPointStopNearestIt() {
        World world = world();
        for (int x = 8; x <= 12; x++) {
            for (int z = -2; z <= 2; z++) {
                // The wall test sits in the loop condition, so inner columns get no blocks and the
                // ring stays hollow.
                for (int y = 64; y < 67 && (Math.abs(x - 10) == 2 || Math.abs(z) == 2); y++) {
                    world.setType(x, y, z, Material.COBBLESTONE);
                }
            }
        }
        WalkPath.Result result = WalkPath.find(world, 0, 64, 0, 10.5, 64, 0.5, 28, 2500);
        assertFalse(result.complete());
        WalkPath.Point tip = result.points().get(result.points().size() - 1);
        // The search ends at the outside block closest to the target: x 7, beside the wall at x 8,
        // and z 0.
        assertEquals(List.of(7, 0), List.of(tip.x(), tip.z()));
        // The node count shows the search spread widely before giving up.
        assertTrue(result.nodes() > 100);
    }

    @Test
    void noPathStartsInMidAir() {
        // Starting at y 80 above empty air gives no points and no search.
        WalkPath.Result result = WalkPath.find(world(), 0, 80, 0, 10.5, 64, 0.5, 28, 2500);
        assertEquals(List.of(), result.points());
        assertEquals(0, result.nodes());
    }

    @Test
    void straightLinesStepUpAndDown() {
        World world = world();
        // Stone at x 3 raises the line one block, air at 63 and 62 under x 6 drops it two, and the
        // slab at x 8 lifts its ground half a block.
        world.setType(3, 64, 0, Material.STONE);
        world.setType(6, 63, 0, Material.AIR);
        world.setType(6, 62, 0, Material.AIR);
        world.setType(8, 64, 0, Material.STONE_SLAB);
        List<WalkPath.Point> line = WalkPath.straight(world, 0.5, 64, 0.5, 11.5, 0.5, 24);
        assertEquals(List.of(64, 64, 65, 64, 64, 62, 64, 65, 64, 64),
                line.stream().map(WalkPath.Point::y).toList());
        // On the slab the standing height is 64.5, the slab's top.
        assertEquals(64.5, line.get(7).ground());
    }
}
