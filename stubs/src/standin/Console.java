// Stand-in for the Paper server console: Paper is served by no registry reachable here; see README.md.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;
import java.util.stream.Collectors;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.ItemStack;

/** Starts the server with the plug-in, then reads standard input a line at a time as a server console does. */
public final class Console {
    private static final String USAGE = "usage: join|quit|respawn|drop|op|show NAME; tp NAME WORLD X Y Z [YAW];"
            + " block WORLD X Y Z MATERIAL [waterlogged]; fill WORLD X1 Y1 Z1 X2 Y2 Z2 MATERIAL; die NAME [keep];"
            + " slot NAME N;"
            + " give NAME MATERIAL; click NAME TOPTYPE SIZE RAWSLOT CLICKTYPE [HOTBAR]; drag NAME TOPTYPE SIZE"
            + " RAWSLOT...; entity NAME item_frame|allay|armor_stand [off]; useblock NAME X Y Z;"
            + " perm NAME NODE true|false; fly NAME true|false; gamemode NAME MODE; tick [N]; restart; stop;"
            + " /COMMAND; NAME /COMMAND; tab NAME LINE";

    private Console() {
    }

    public static void main(String[] args) throws Exception {
        Server server = new Server(new File(args.length > 0 ? args[0] : "run"), System.out::println);
        server.load();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null && run(server, line.stripLeading()); line = in.readLine()) {
            continue;
        }
        server.stop();
    }

    private static int i(String word) {
        return Integer.parseInt(word);
    }

    private static double d(String word) {
        return Double.parseDouble(word);
    }

    private static boolean bool(String word) {
        if (!word.equals("true") && !word.equals("false")) {
            throw new IllegalArgumentException(word);
        }
        return word.equals("true");
    }

    private static <E extends Enum<E>> E named(Class<E> type, String word) {
        return Enum.valueOf(type, word.toUpperCase(Locale.ROOT));
    }

    private static World world(Server server, String name) {
        World world = server.world(name);
        if (world == null) {
            throw new IllegalArgumentException("no world " + name);
        }
        return world;
    }

    /** Plays one console line; false once it says stop. */
    static boolean run(Server server, String line) throws Exception {
        String[] w = line.trim().split("\\s+");
        try {
            if (line.isBlank() || line.startsWith("#")) {
                return true;
            }
            // Only a line starting with a slash is a command; Paper's console runs any typed line
            // as a command, with or without the slash.
            if (line.startsWith("/")) {
                server.command(server.console, line);
                return true;
            }
            if (w.length > 1 && w[1].startsWith("/")) {
                server.command(server.player(w[0]), line.substring(line.indexOf('/')));
                return true;
            }
            switch (w[0]) {
                case "join" -> server.join(w[1]);
                case "quit" -> server.quit(w[1]);
                case "tp" -> server.player(w[1]).teleport(new Location(world(server, w[2]), d(w[3]), d(w[4]), d(w[5]),
                        w.length > 6 ? (float) d(w[6]) : 0f, 0f));
                case "block" -> {
                    World world = world(server, w[1]);
                    world.setType(i(w[2]), i(w[3]), i(w[4]), named(Material.class, w[5]));
                    world.setWaterlogged(i(w[2]), i(w[3]), i(w[4]), w.length > 6 && w[6].equals("waterlogged"));
                }
                case "fill" -> {
                    World world = world(server, w[1]);
                    Material type = named(Material.class, w[8]);
                    for (int x = Math.min(i(w[2]), i(w[5])); x <= Math.max(i(w[2]), i(w[5])); x++) {
                        for (int y = Math.min(i(w[3]), i(w[6])); y <= Math.max(i(w[3]), i(w[6])); y++) {
                            for (int z = Math.min(i(w[4]), i(w[7])); z <= Math.max(i(w[4]), i(w[7])); z++) {
                                world.setType(x, y, z, type);
                            }
                        }
                    }
                }
                case "die" -> server.die(w[1], w.length > 2 && w[2].equals("keep"));
                case "respawn" -> server.respawn(w[1]);
                case "slot" -> server.player(w[1]).getInventory().setHeldItemSlot(i(w[2]));
                case "give" -> server.player(w[1]).getInventory().addItem(new ItemStack(named(Material.class, w[2])));
                case "drop" -> server.drop(w[1]);
                case "click" -> server.click(w[1], named(InventoryType.class, w[2]), i(w[3]), i(w[4]),
                        named(ClickType.class, w[5]), w.length > 6 ? i(w[6]) : -1);
                case "drag" -> server.drag(w[1], named(InventoryType.class, w[2]), i(w[3]),
                        Arrays.stream(w, 4, w.length).map(Integer::valueOf).collect(Collectors.toSet()));
                case "entity" -> server.entity(w[1], w[2], w.length > 3 && w[3].equals("off"));
                case "useblock" -> server.useBlock(w[1], i(w[2]), i(w[3]), i(w[4]));
                case "perm" -> server.player(w[1]).setPermission(w[2], bool(w[3]));
                case "op" -> server.player(w[1]).setOp(true);
                case "fly" -> server.player(w[1]).setFlying(bool(w[2]));
                case "gamemode" -> server.player(w[1]).setGameMode(named(GameMode.class, w[2]));
                // Time moves only when this line asks, by N ticks; Paper's server advances about
                // twenty ticks a second on its own.
                case "tick" -> server.tick(w.length > 1 ? i(w[1]) : 1);
                case "show" -> show(server.player(w[1]));
                case "tab" -> System.out.println(server.tab(server.player(w[1]), line.split(" ", 3)[2]));
                case "restart" -> server.restart();
                case "stop" -> {
                    return false;
                }
                default -> System.out.println(USAGE);
            }
        } catch (RuntimeException e) {
            System.out.println(USAGE);
        }
        return true;
    }

    private static void show(Player player) {
        String name = "[" + player.getName() + "] ";
        var inventory = player.getInventory();
        System.out.println(name + player.getLocation() + ", slot " + inventory.getHeldItemSlot() + ", "
                + player.getGameMode() + (player.isFlying() ? ", flying" : "") + (player.isDead() ? ", dead" : "")
                + (player.isOnline() ? "" : ", offline"));
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            if (inventory.getItem(slot) != null && !inventory.getItem(slot).getType().isAir()) {
                System.out.println(name + "slot " + slot + ": " + Server.describe(inventory.getItem(slot)));
            }
        }
        System.out.println(name + "cursor: " + Server.describe(player.getItemOnCursor()));
        player.bars.forEach(bar -> System.out.println(name + "bar " + Player.describe(bar)));
        System.out.println(name + "effects: " + player.effects);
        System.out.println(name + "particles: " + player.particles.stream().map(Player.Spawn::toString)
                .collect(Collectors.joining(" ")));
        player.particles.clear();
    }
}
