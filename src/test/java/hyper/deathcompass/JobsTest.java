/*
 * Drives the whole plugin through a Server from package standin, built fresh for every test on a
 * JUnit temporary folder, and checks what players and the console see. Each test acts as players
 * would (joining, teleporting, dying, respawning, typing commands, clicking), then advances time
 * with tick and asserts on messages, inventory slots, the stored death point, boss bars, particles
 * and sounds. The server, its data folder and the out list are the shared state. Setup loads the
 * server before any join. Config edits go through the file and a console reload, so the plugin
 * reads them as it would on a live server.
 */
package hyper.deathcompass;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.kyori.adventure.bossbar.BossBar;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.yaml.snakeyaml.Yaml;

import standin.Server;

/** One test a job of shared/jobs.md, through the plug-in as the stand-in server loads it, then their branches. */
class JobsTest {
    /**
     * The persistent-data key holding a player's encoded DeathPoint; tests read it to see whether
     * a point is stored and write it to seed one, so its namespace and name must match the key the
     * plugin uses.
     */
    private static final NamespacedKey POINT = new NamespacedKey("hyperdeathcompass", "death_point");

    /**
     * A fresh folder per test means the plugin starts with no config or language files and writes
     * its defaults on load.
     */
    @TempDir
    File dir;
    /**
     * Collects every line the server prints, such as "[console] Only players can use this." or
     * "[Alex] cancelled"; tests read the last entry or count matching ones.
     */
    private final List<String> out = new ArrayList<>();
    private Server server;

    @BeforeEach
    void start() throws Exception {
        // The server takes the folder and this list's add as its output, and load starts the
        // plugin, so every test begins with it running.
        server = new Server(dir, out::add);
        server.load();
    }

    @AfterEach
    void stop() {
        // Stopping after each test ends the plugin; the first test shows this also removes the
        // boss bars it showed.
        server.stop();
    }

    private File data(String path) {
        // All plugin files live under plugins/HyperDeathCompass inside the temporary folder.
        return new File(dir, "plugins/HyperDeathCompass/" + path);
    }

    /** Sets one config.yml value and reloads, as an admin editing the file would. */
    @SuppressWarnings("unchecked")
    private void config(String path, Object value) throws Exception {
        // Reads config.yml into plain maps with SnakeYAML so one value can change while the rest
        // stay as they are.
        Map<String, Object> root = new Yaml().load(Files.readString(data("config.yml").toPath()));
        String[] parts = path.split("\\.");
        Map<String, Object> map = root;
        // Walks every part but the last: "recovery-bonus.resistance-level" splits in two, so the
        // loop steps once into the recovery-bonus section and the put then sets resistance-level.
        for (int i = 0; i < parts.length - 1; i++) {
            // Each section on the way must already exist in the file; a missing one makes map null
            // and the put below throws NullPointerException.
            map = (Map<String, Object>) map.get(parts[i]);
        }
        map.put(parts[parts.length - 1], value);
        // The whole tree is dumped back, so every other value survives but not the file's comments
        // or layout.
        Files.writeString(data("config.yml").toPath(), new Yaml().dump(root));
        // The console reload is what makes the plugin read the new file; its reply lands in out,
        // which languagesAndTheirFallbacks reads.
        server.command(server.console, "/deathcompass reload");
    }

    private Player at(String name, String world, double x, double y, double z, float yaw) {
        Player player = server.join(name);
        // Yaw -90 faces east, toward growing x, where most tests put the death point; pitch is
        // always 0.
        player.teleport(new Location(server.world(world), x, y, z, yaw, 0));
        return player;
    }

    /** Alex dies at x 64 0.5 in the overworld and respawns at 0 64 0. */
    private Player dieAt(double x) {
        Player alex = at("Alex", "world", x, 64, 0.5, -90);
        // The second argument is the keep-inventory case that deathsThatGrantNothingClearThePoint
        // ties to give.with-keep-inventory, so false is an ordinary death.
        server.die("Alex", false);
        // Respawning starts the give delay; no compass exists until ticks run.
        server.respawn("Alex");
        return alex;
    }

    /** Alex dies at x, respawns facing east and is given the compass. */
    private Player diedAt(double x) {
        Player alex = dieAt(x);
        // Standing at 0.5 64 0.5 facing east puts a death at x 30 straight ahead and 30 m away,
        // which gives the bar its "↑ 30 m".
        alex.teleport(new Location(server.world("world"), 0.5, 64, 0.5, -90, 0));
        // Twenty ticks are the default give delay, as respawnGivesTheCompassAfterTheDelay shows;
        // the five after it let the bar and trail run before any assertion.
        server.tick(25);
        return alex;
    }

    private static String last(Player player) {
        // Throws when the player has had no message at all.
        return player.messages.get(player.messages.size() - 1);
    }

    private static long compasses(Player player) {
        // Counts stacks holding a recovery compass, not single items, across every slot
        // getContents returns.
        return Arrays.stream(player.getInventory().getContents())
                .filter(s -> s != null && s.getType() == Material.RECOVERY_COMPASS).count();
    }

    private static String point(Player player) {
        // The raw encoded point, or null when none is stored.
        return player.getPersistentDataContainer().get(POINT, PersistentDataType.STRING);
    }

    private static String bar(Player player) {
        // Only the first bar is read; its description joins text, progress and colour with " | ",
        // as in "↑ 30 m | 0.02 | GREEN", and null means no bar is shown.
        return player.bars.stream().map(Player::describe).findFirst().orElse(null);
    }

    private static void fill(Player player) {
        // The tests rely on these 36 single diamonds leaving no free main slot, so anything given
        // next must go to the off hand or not at all.
        for (int i = 0; i < 36; i++) {
            player.getInventory().addItem(new ItemStack(Material.DIAMOND));
        }
    }

    @Test
    void startWritesFilesKeepsEditsRestoresOnlinePointsAndStopEndsGuides() throws Exception {
        // Load wrote the config and both bundled languages, English and Spanish.
        assertTrue(data("config.yml").isFile() && data("lang/en.yml").isFile() && data("lang/es.yml").isFile());
        // Replacing es.yml before the restart lets the end of the test show that load keeps an
        // existing file instead of writing the default over it.
        Files.writeString(data("lang/es.yml").toPath(), "reloaded: mine\n");
        Player alex = diedAt(30);
        assertNotNull(bar(alex));
        server.stop();
        // Stopping ends the guide, so Alex has no bar while the plugin is down.
        assertTrue(alex.bars.isEmpty());
        server.load();
        assertEquals("reloaded: mine\n", Files.readString(data("lang/es.yml").toPath()));
        // Alex never quit, so after the load his stored point is read again and, once ticks run,
        // the same bar comes back.
        server.tick(25);
        assertEquals("↑ 30 m | 0.02 | GREEN", bar(alex));
    }

    @Test
    void deathRecordsThePointAndStripsCompassesFromDrops() {
        Player alex = diedAt(30);
        // A second death at 12.7 64 -3.2 replaces the point; coords round down, so z -3.2 becomes
        // -4.
        alex.teleport(new Location(server.world("world"), 12.7, 64, -3.2));
        var death = server.die("Alex", false);
        // The compass carried from the first death must not be among the drops.
        assertTrue(death.getDrops().stream().noneMatch(s -> s.getType() == Material.RECOVERY_COMPASS));
        assertEquals("12, 64, -4", DeathPoint.decode(point(alex)).coords());
    }

    @Test
    void deathsThatGrantNothingClearThePoint() throws Exception {
        Player alex = diedAt(30);
        // A death at y -70 counts as a void death: no point is kept, and the message only arrives
        // once ticks run.
        alex.teleport(new Location(server.world("world"), 5, -70, 5));
        server.die("Alex", false);
        assertNull(point(alex));
        server.tick(20);
        assertEquals("You died in the void: there is nothing to go back to.", last(alex));

        diedAt(30);
        // A keep-inventory death grants nothing by default, so the point is cleared.
        server.die("Alex", true);
        assertNull(point(alex));
        // With give.with-keep-inventory set the point is kept, yet right after the death Alex
        // holds no compass.
        config("give.with-keep-inventory", true);
        server.die("Alex", true);
        assertEquals(0, compasses(alex));
        assertNotNull(point(alex));

        // Without hyperdeathcompass.use even an ordinary death leaves no point.
        alex.setPermission("hyperdeathcompass.use", false);
        server.die("Alex", false);
        assertNull(point(alex));
    }

    @Test
    void respawnGivesTheCompassAfterTheDelay() {
        Player alex = dieAt(30);
        // Nineteen ticks after respawn nothing is given; the twentieth gives it.
        server.tick(19);
        assertEquals(0, compasses(alex));
        server.tick(1);
        // The compass lands in slot 0 of the inventory the death emptied.
        ItemStack compass = alex.getInventory().getItem(0);
        // The lore names the block the death was in: x 30, y 64, and z 0.5 rounded down to 0.
        assertEquals("RECOVERY_COMPASS \"Death Compass\" (Leads you back to where you died. / Point: 30, 64, 0 in"
                + " Overworld)", Server.describe(compass));
        assertEquals("You got a Death Compass. You died at 30, 64, 0 in Overworld.", last(alex));
        assertTrue(alex.sounds.contains(Sound.ITEM_LODESTONE_COMPASS_LOCK));
    }

    @Test
    void respawnFallsBackToTheOffHandThenKeepsThePoint() {
        Player alex = dieAt(30);
        // With every main slot full, the off hand takes the compass.
        fill(alex);
        server.tick(20);
        assertEquals(Material.RECOVERY_COMPASS, alex.getInventory().getItemInOffHand().getType());

        dieAt(30);
        fill(alex);
        // With the off hand busy too, nothing is given and the player is told to make room; the
        // point stays so the command can give it later.
        alex.getInventory().setItemInOffHand(new ItemStack(Material.BREAD));
        server.tick(20);
        assertEquals("Your inventory is full: make room and type /deathcompass.", last(alex));
        assertNotNull(point(alex));
    }

    @Test
    void respawnGivesNothingWhenCarriedDeadAgainOrNearThePoint() throws Exception {
        Player alex = dieAt(30);
        // Adds a compass carrying the current point's id before the delay ends, so the respawn
        // finds it already carried and gives no second one.
        alex.getInventory().addItem(compassWithId(DeathPoint.decode(point(alex)).id()));
        server.tick(20);
        assertEquals(1, compasses(alex));

        dieAt(30);
        // A death at x 50 without respawning: ticks pass while dead and nothing is given, and only
        // the respawn and its delay bring the compass.
        alex.teleport(new Location(server.world("world"), 50, 64, 0.5));
        server.die("Alex", false);
        server.tick(20);
        assertEquals(0, compasses(alex));
        server.respawn("Alex");
        server.tick(20);
        assertEquals(1, compasses(alex));

        // A one-tick delay keeps the last case short.
        config("give.delay-ticks", 1);
        // Dying at 1 64 1 and respawning at 0 64 0 puts the respawn right by the point, so no
        // compass is given and the point is cleared.
        alex.teleport(new Location(server.world("world"), 1, 64, 1));
        server.die("Alex", false);
        server.respawn("Alex");
        server.tick(1);
        assertEquals(0, compasses(alex));
        assertNull(point(alex));
    }

    /** A compass for a death at 30 64 0 with this id, as another player restores it. */
    private ItemStack compassWithId(long id) {
        // The compass is made for a second player, Copy, whose stored point carries the wanted id
        // and a death at 30 64 0.
        Player copy = server.join("Copy");
        copy.getPersistentDataContainer().set(POINT, PersistentDataType.STRING,
                DeathPoint.of(id, new Location(server.world("world"), 30, 64, 0)).encode());
        // Quitting and joining again makes the plugin load the point just written, as it does on
        // every join.
        server.quit("Copy");
        server.join("Copy");
        // The command gives Copy the compass in slot 0, which is handed back to the caller.
        server.command(copy, "/deathcompass");
        return copy.getInventory().getItem(0);
    }

    @Test
    void commandRestoresALostCompass() {
        Player alex = diedAt(30);
        // Emptying slot 0 loses the only compass while the point stays stored.
        alex.getInventory().setItem(0, null);
        server.command(alex, "/deathcompass");
        assertEquals("Your Death Compass was restored.", last(alex));
        assertEquals(1, compasses(alex));
    }

    @Test
    void commandRefusals() throws Exception {
        // The console is refused before anything else is checked.
        server.command(server.console, "/deathcompass");
        assertEquals("[console] Only players can use this.", out.get(out.size() - 1));
        Player alex = server.join("Alex");
        // A player who never died has no point.
        server.command(alex, "/deathcompass");
        assertEquals("You have no death point to go back to.", last(alex));
        diedAt(30);
        server.command(alex, "/deathcompass");
        // Slot 0 still holds the compass from diedAt.
        assertEquals("You already carry your Death Compass.", last(alex));
        // Lose the compass, then fill the main slots and the off hand so the full-inventory
        // refusal applies.
        alex.getInventory().setItem(0, null);
        fill(alex);
        alex.getInventory().setItemInOffHand(new ItemStack(Material.BREAD));
        server.command(alex, "/deathcompass");
        assertEquals("Your inventory is full: make room and type /deathcompass.", last(alex));
        // With permission removed, the permission refusal wins over the full inventory.
        alex.setPermission("hyperdeathcompass.use", false);
        server.command(alex, "/deathcompass");
        assertEquals("You don't have permission to do that.", last(alex));
        // Permission is given back so the disabled message is the one left to see.
        alex.setPermission("hyperdeathcompass.use", true);
        config("enabled", false);
        server.command(alex, "/deathcompass");
        assertEquals("The Death Compass is disabled.", last(alex));
    }

    @Test
    void reloadRereadsTheConfigAndResetsStatsForAdminsOnly() throws Exception {
        Player alex = diedAt(30);
        // Alex is not an operator, so reload is refused.
        server.command(alex, "/deathcompass reload");
        assertEquals("You don't have permission to do that.", last(alex));
        alex.setOp(true);
        // The helper already reloads from the console; the player's own reload below then answers
        // in Spanish.
        config("language", "es");
        server.command(alex, "/deathcompass reload");
        assertEquals("HyperDeathCompass recargado.", last(alex));
        server.command(alex, "/deathcompass stats");
        // Reload sets the search count back to zero, read here in the Spanish wording.
        assertTrue(last(alex).startsWith("Búsquedas 0,"), last(alex));
    }

    @Test
    void statsReportSearchesGuidesAndPoints() {
        Player alex = diedAt(30);
        alex.setOp(true);
        server.command(alex, "/deathcompass stats");
        // Times and node counts vary between runs, so only their shape is matched; one death gives
        // one search, one guided and one tracked player.
        assertTrue(last(alex).matches("Searches 1, [0-9.]+ ms average, [0-9.]+ ms max, \\d+ nodes average, \\d+ max;"
                + " 1 guided, 1 tracked, [0-9.]+ mspt"), last(alex));
    }

    @Test
    void unknownSubcommandsGetUsageAndAdminsGetCompletions() {
        Player alex = server.join("Alex");
        // Any subcommand other than reload or stats gets the usage line.
        server.command(alex, "/deathcompass what");
        assertEquals("Usage: /deathcompass [reload|stats]", last(alex));
        // A player without operator rights gets no completions.
        assertEquals(List.of(), server.tab(alex, "/deathcompass "));
        alex.setOp(true);
        assertEquals(List.of("reload", "stats"), server.tab(alex, "/deathcompass "));
        // Completion matches the typed prefix regardless of case, so "ST" gives stats.
        assertEquals(List.of("stats"), server.tab(alex, "/deathcompass ST"));
    }

    @Test
    void pointsSurviveRelogAndRestartAndJoinPurgesStrayCompasses() throws Exception {
        Player alex = diedAt(30);
        // The id is the time of death; it is kept to build a stale compass one lower.
        long id = DeathPoint.decode(point(alex)).id();
        server.quit("Alex");
        // The restart happens while Alex is offline, so his point must come back from his stored
        // data.
        server.restart();
        // A compass for the previous id is slipped in while he is away.
        alex.getInventory().addItem(compassWithId(id - 1));
        server.join("Alex");
        // Joining removes the stale compass and leaves the current one, which the command
        // confirms.
        assertEquals(1, compasses(alex));
        server.command(alex, "/deathcompass");
        assertEquals("You already carry your Death Compass.", last(alex));

        server.quit("Alex");
        // With no stored point at all, joining removes every death compass he carries.
        alex.getPersistentDataContainer().remove(POINT);
        server.join("Alex");
        assertEquals(0, compasses(alex));
    }

    @Test
    void arrivalClearsThePointTakesTheCompassAndRewards() throws Exception {
        Player alex = diedAt(30);
        // Two blocks short of the point at x 30 counts as arriving.
        alex.teleport(new Location(server.world("world"), 28, 64, 0.5));
        server.tick(10);
        assertEquals("You made it back to where you died.", last(alex));
        assertEquals(0, compasses(alex));
        assertNull(point(alex));
        assertTrue(alex.sounds.contains(Sound.BLOCK_AMETHYST_BLOCK_CHIME));
        // The effect after arrival shows as colour-shifting dust where Alex stands, x 28, higher
        // than y 66.
        server.tick(15);
        assertTrue(alex.particles.stream().anyMatch(p -> p.particle() == Particle.DUST_COLOR_TRANSITION
                && Math.abs(p.x() - 28) < 1 && p.y() > 66));
    }

    @Test
    void arrivalBonusAndArrivalWithoutACompass() throws Exception {
        // Each config call reloads, so both values are in force before the death.
        config("recovery-bonus.enabled", true);
        config("recovery-bonus.resistance-level", 3);
        Player alex = diedAt(30);
        alex.teleport(new Location(server.world("world"), 29, 64, 0.5));
        server.tick(10);
        // Level 3 reads as III, and 12 seconds are 240 ticks at 20 ticks a second.
        assertEquals("You made it back: Resistance III for 12 seconds.", last(alex));
        assertEquals("RESISTANCE 3 for 240 ticks", alex.effects.get(0).toString());

        diedAt(30);
        // Arriving without the compass still clears the point but says nothing: the message count
        // is unchanged.
        alex.getInventory().setItem(0, null);
        int said = alex.messages.size();
        alex.teleport(new Location(server.world("world"), 29, 64, 0.5));
        server.tick(10);
        assertNull(point(alex));
        assertEquals(said, alex.messages.size());
    }

    @Test
    void oldPointsExpire() throws Exception {
        // Points older than one minute expire.
        config("pickup.expire-minutes", 1);
        Player alex = server.join("Alex");
        // The id is a time in milliseconds, so stamping it 61 000 ms ago makes the point 61
        // seconds old, past the 60-second limit.
        long old = System.currentTimeMillis() - 61_000;
        alex.getPersistentDataContainer().set(POINT, PersistentDataType.STRING,
                DeathPoint.of(old, new Location(server.world("world"), 30, 64, 0)).encode());
        // Rejoining makes the plugin load the seeded point.
        server.quit("Alex");
        server.join("Alex");
        server.command(alex, "/deathcompass");
        // Expiry shows once ticks run: the message, the compass taken and the point gone.
        server.tick(30);
        assertEquals("Your death point expired and the compass faded.", last(alex));
        assertEquals(0, compasses(alex));
        assertNull(point(alex));
    }

    @Test
    void theCompassStaysWithThePlayer() {
        Player alex = diedAt(30);
        // Twelve ways to put the compass elsewhere follow: dropping it, a shift-click and a
        // number-key move into a chest, handing it to an item frame, allay or armor stand, using
        // it on a decorated pot and a shelf, an off-hand swap in a hopper, the off hand into an
        // item frame, a drag into a chest, and a click onto a bundle.
        server.drop("Alex");
        server.click("Alex", InventoryType.CHEST, 27, 54, ClickType.SHIFT_LEFT, -1);
        server.click("Alex", InventoryType.CHEST, 27, 3, ClickType.NUMBER_KEY, 0);
        server.entity("Alex", "item_frame", false);
        server.entity("Alex", "allay", false);
        server.entity("Alex", "armor_stand", false);
        server.world("world").setType(1, 64, 0, Material.DECORATED_POT);
        server.useBlock("Alex", 1, 64, 0);
        server.world("world").setType(1, 64, 0, Material.OAK_SHELF);
        server.useBlock("Alex", 1, 64, 0);
        // The compass moves to the off hand for the next two attempts, then to the cursor for the
        // drag.
        alex.getInventory().setItemInOffHand(alex.getInventory().getItem(0));
        alex.getInventory().setItem(0, null);
        server.click("Alex", InventoryType.HOPPER, 5, 2, ClickType.SWAP_OFFHAND, -1);
        server.entity("Alex", "item_frame", true);
        alex.setItemOnCursor(alex.getInventory().getItemInOffHand());
        alex.getInventory().setItemInOffHand(null);
        server.drag("Alex", InventoryType.CHEST, 27, Set.of(30, 4));
        alex.getInventory().setItem(9, new ItemStack(Material.BUNDLE));
        server.click("Alex", InventoryType.CRAFTING, 5, 5, ClickType.LEFT, -1);
        // Each of the twelve is cancelled and explained exactly once.
        assertEquals(12, out.stream().filter("[Alex] cancelled"::equals).count());
        assertEquals(12, alex.messages.stream().filter("The Death Compass stays with you."::equals).count());

        // Moves within the player's own crafting view are allowed: with the bundle gone, dragging
        // and clicking there cancel nothing more, and the compass ends in slot 9.
        alex.getInventory().setItem(9, null);
        server.drag("Alex", InventoryType.CRAFTING, 5, Set.of(2));
        server.click("Alex", InventoryType.CRAFTING, 5, 5, ClickType.LEFT, -1);
        server.click("Alex", InventoryType.CRAFTING, 5, 5, ClickType.SHIFT_LEFT, -1);
        assertEquals(Material.RECOVERY_COMPASS, alex.getInventory().getItem(9).getType());
        assertEquals(12, out.stream().filter("[Alex] cancelled"::equals).count());
    }

    @Test
    void theBarPointsTheWayAndGoesWhenTheCompassIsNotCarried() {
        Player alex = diedAt(30);
        // Facing east toward the point gives "↑".
        assertEquals("↑ 30 m | 0.02 | GREEN", bar(alex));
        // Yaw 0 faces south, toward growing z; the point to the east is then on the left, hence
        // "←".
        alex.teleport(new Location(server.world("world"), 0.5, 64, 0.5, 0, 0));
        server.tick(5);
        assertEquals("← 30 m | 0.02 | GREEN", bar(alex));
        // Holding slot 1 leaves the compass in slot 0 unheld, so the bar goes.
        alex.getInventory().setHeldItemSlot(1);
        server.tick(5);
        assertNull(bar(alex));
        alex.getInventory().setHeldItemSlot(0);
        // Sounds are cleared so the test can show that the returning bar does not play the lock
        // sound again.
        alex.sounds.clear();
        server.tick(5);
        assertNotNull(bar(alex));
        assertFalse(alex.sounds.contains(Sound.ITEM_LODESTONE_COMPASS_LOCK));
        // Spectators get no bar even while holding the compass.
        alex.setGameMode(GameMode.SPECTATOR);
        server.tick(5);
        assertNull(bar(alex));
    }

    @Test
    void theBarNotesHeightDistanceAndOtherWorlds() throws Exception {
        // Dying at 1500.5 70 0.5 and standing at 0.5 64 0.5 gives 1500 m, read as "1.5 km". The
        // point is 70 - 64 = 6 m higher, hence "▲ 6 m", and at this range the bar says far and
        // turns yellow.
        Player alex = at("Alex", "world", 1500.5, 70, 0.5, 0);
        server.die("Alex", false);
        server.respawn("Alex");
        alex.teleport(new Location(server.world("world"), 0.5, 64, 0.5, -90, 0));
        server.tick(25);
        assertEquals("↑ 1.5 km ▲ 6 m (far) | 0.02 | YELLOW", bar(alex));
        config("language", "es");
        // After the helper's reload in Spanish, the bar uses a decimal comma and the Spanish word.
        server.tick(25);
        assertEquals("↑ 1,5 km ▲ 6 m (lejos) | 0.02 | YELLOW", bar(alex));

        // In the Nether the bar instead names the world holding the point, full and red.
        alex.teleport(new Location(server.world("world_nether"), 0.5, 64, 0.5));
        server.tick(5);
        assertEquals("Tu punto de muerte está en el MUNDO NORMAL | 1.00 | RED", bar(alex));
    }

    @Test
    void theBarTurnsYellowWhenNoPathReachesThePoint() {
        // Builds a hollow ring of stone three blocks high on the edges of x 10..14 by z -2..2, so
        // x 12, z 0 is walled in.
        for (int x = 10; x <= 14; x++) {
            for (int z = -2; z <= 2; z++) {
                if (Math.abs(x - 12) == 2 || Math.abs(z) == 2) {
                    for (int y = 64; y < 67; y++) {
                        server.world("world").setType(x, y, z, Material.STONE);
                    }
                }
            }
        }
        Player alex = diedAt(12.5);
        // From 0.5 to 12.5 is 12 m; with no way in, the bar still shows the distance but turns
        // yellow and says no path was found.
        assertEquals("↑ 12 m (no path found) | 0.02 | YELLOW", bar(alex));
    }

    private static boolean onWall(Player.Spawn p) {
        // True for plain dust inside the wall's blocks: block x 6 spans 6 up to 7, and z -6 to 6
        // spans -6 up to 7.
        return p.particle() == Particle.DUST && p.x() >= 6 && p.x() < 7 && p.z() >= -6 && p.z() < 7;
    }

    @Test
    void theTrailGoesRoundWallsUnlessFlyingWithBeamRingAndChime() throws Exception {
        // A stone wall across x 6 from z -6 to 6, three high, stands between the respawn and the
        // point at x 12.5.
        for (int z = -6; z <= 6; z++) {
            for (int y = 64; y < 67; y++) {
                server.world("world").setType(6, y, z, Material.STONE);
            }
        }
        Player alex = diedAt(12.5);
        // The trail is drawn as dust and none of it is inside the wall, so it goes round.
        assertTrue(alex.particles.stream().filter(p -> p.particle() == Particle.DUST).count() > 10);
        assertTrue(alex.particles.stream().noneMatch(JobsTest::onWall));
        // The beam is colour-shifting dust straight above the point's x.
        assertTrue(alex.particles.stream().anyMatch(p -> p.particle() == Particle.DUST_COLOR_TRANSITION
                && p.x() == 12.5 && p.y() > 64));
        assertTrue(alex.sounds.contains(Sound.BLOCK_NOTE_BLOCK_CHIME));
        // A ring of dust 0.9 blocks round the point does not show from this far.
        assertTrue(alex.particles.stream().noneMatch(p -> p.particle() == Particle.DUST
                && Math.abs(Math.hypot(p.x() - 12.5, p.z() - 0.5) - 0.9) < 0.01));

        alex.particles.clear();
        // A flying player's trail passes through the wall's footprint.
        alex.setFlying(true);
        server.tick(5);
        assertTrue(alex.particles.stream().anyMatch(JobsTest::onWall));

        // From 8.5 64 7.5, about 8 blocks from the point, the ring shows.
        alex.teleport(new Location(server.world("world"), 8.5, 64, 7.5));
        server.tick(5);
        assertTrue(alex.particles.stream().anyMatch(p -> p.particle() == Particle.DUST
                && Math.abs(Math.hypot(p.x() - 12.5, p.z() - 0.5) - 0.9) < 0.01));
    }

    @Test
    void searchesAreSharedPerRun() throws Exception {
        // Bea dies 10 blocks from Alex's point, and both are then guided.
        Player alex = diedAt(30);
        Player bea = at("Bea", "world", 30, 64, 10, 0);
        server.die("Bea", false);
        server.respawn("Bea");
        alex.setOp(true);
        // The reload zeroes the counters so only the next 20 ticks count.
        server.command(alex, "/deathcompass reload");
        server.tick(20);
        server.command(alex, "/deathcompass stats");
        // Two players were guided but only one search ran in those ticks, and Bea still got her
        // bar.
        assertTrue(last(alex).startsWith("Searches 1,") && last(alex).contains(" 2 guided"), last(alex));
        assertNotNull(bar(bea));
    }

    @Test
    void languagesAndTheirFallbacks() throws Exception {
        // This es.yml holds only the reloaded line; the <green> tag is not part of what the
        // console prints.
        Files.writeString(data("lang/es.yml").toPath(), "reloaded: \"<green>Listo.\"\n");
        config("language", "es");
        assertEquals("[console] Listo.", out.get(out.size() - 1));
        Player alex = server.join("Alex");
        server.command(alex, "/deathcompass");
        // Keys missing from the file still come in Spanish.
        assertEquals("No tienes un punto de muerte al que volver.", last(alex));

        List<String> warnings = new ArrayList<>();
        // A handler on the plugin's logger catches the warning about the missing French file.
        Logger.getLogger("HyperDeathCompass").addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                warnings.add(record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        // With no lang/fr.yml the plugin warns and answers in English.
        config("language", "fr");
        assertTrue(warnings.stream().anyMatch(w -> w.contains("lang/fr.yml")), warnings.toString());
        assertEquals("[console] HyperDeathCompass reloaded.", out.get(out.size() - 1));

        // Once fr.yml exists its line is used, and each key it lacks comes in English.
        Files.writeString(data("lang/fr.yml").toPath(), "reloaded: \"Rechargé.\"\n");
        server.command(server.console, "/deathcompass reload");
        assertEquals("[console] Rechargé.", out.get(out.size() - 1));
        server.command(alex, "/deathcompass");
        assertEquals("You have no death point to go back to.", last(alex));
    }

    @Test
    void settingsAreClampedAndColoursFallBack() throws Exception {
        // A negative delay is raised to the minimum, so the compass comes after one tick.
        config("give.delay-ticks", -5);
        config("colors.trail", "#FF0000");
        // "#FF0000" is used as given; "green" is not a hex colour, so the arrows fall back to
        // their default, 0x8CFFB8.
        config("colors.arrows", "green");
        Player alex = dieAt(30);
        server.tick(1);
        assertEquals(1, compasses(alex));
        server.tick(25);
        // Gathers the colour of every dust particle that carries options and checks that both
        // colours appear.
        assertTrue(alex.particles.stream().map(p -> p.data() instanceof Particle.DustOptions o ? o : null)
                .filter(Objects::nonNull).map(o -> o.getColor().asRGB()).toList()
                .containsAll(List.of(0xFF0000, 0x8CFFB8)));
    }
}
