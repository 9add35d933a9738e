// Stand-in for the Paper server: Paper is served by no registry reachable here; see README.md.
package standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Allay;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Item;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerArmorStandManipulateEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

/**
 * The host's part for one plug-in: loads it from plugin.yml, keeps the worlds and the players (who keep all
 * their data across quits and restarts), advances ticks, and plays each host action with the events Paper fires.
 * What reaches a player or the console is written to the output.
 */
public final class Server {
    public final PluginManager pluginManager = new PluginManager();
    public final BukkitScheduler scheduler = new BukkitScheduler();
    public final CommandSender console;

    private final Map<String, World> worlds = new LinkedHashMap<>();
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final Map<String, String> permissionDefaults = new HashMap<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final File folder;
    private final Consumer<String> out;
    private JavaPlugin plugin;
    private long ticks;
    private long tickNanos;

    public Server(File folder, Consumer<String> out) {
        this.folder = folder;
        this.out = out;
        for (String[] w : new String[][] {{"world", "overworld", "-64", "320"},
                {"world_nether", "the_nether", "0", "256"}, {"world_the_end", "the_end", "0", "256"}}) {
            worlds.put(w[0], new World(w[0], new NamespacedKey("minecraft", w[1]),
                    Integer.parseInt(w[2]), Integer.parseInt(w[3])));
        }
        console = new CommandSender() {
            @Override
            public void sendMessage(Component message) {
                out.accept("[console] " + Player.plain(message));
            }

            @Override
            public boolean hasPermission(String name) {
                return true;
            }

            @Override
            public String getName() {
                return "CONSOLE";
            }
        };
        Bukkit.setServer(this);
    }

    /* ------------------------------------------------------------- the plug-in */

    /** Reads plugin.yml from the classpath, creates the main class, hands it its data folder and enables it. */
    @SuppressWarnings("unchecked")
    public JavaPlugin load() throws IOException, ReflectiveOperationException {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        Map<String, Object> yml;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            if (in == null) {
                throw new IllegalStateException("no plugin.yml on the classpath");
            }
            yml = new Yaml().load(in);
        }
        String name = String.valueOf(yml.get("name"));
        commands.clear();
        ((Map<String, Map<String, Object>>) yml.getOrDefault("commands", Map.of())).forEach((command, spec) ->
                commands.put(command, new PluginCommand(command,
                        spec == null ? "" : String.valueOf(spec.getOrDefault("usage", "")))));
        permissionDefaults.clear();
        ((Map<String, Map<String, Object>>) yml.getOrDefault("permissions", Map.of())).forEach((node, spec) ->
                permissionDefaults.put(node, spec == null ? "op" : String.valueOf(spec.getOrDefault("default", "op"))));
        plugin = (JavaPlugin) Class.forName(String.valueOf(yml.get("main")), true, loader)
                .getDeclaredConstructor().newInstance();
        plugin.init(name, new File(folder, "plugins/" + name), commands);
        plugin.getDataFolder().mkdirs();
        out.accept("Enabling " + name + " v" + yml.get("version"));
        plugin.onEnable();
        return plugin;
    }

    /** Disables the plug-in: onDisable, then its tasks and listeners go. */
    public void stop() {
        if (plugin == null) {
            return;
        }
        out.accept("Disabling " + plugin.getName());
        plugin.onDisable();
        scheduler.cancelTasks(plugin);
        pluginManager.clear();
        plugin = null;
    }

    /** Stops and loads the plug-in again; the worlds and the players stay as they are. */
    public void restart() throws IOException, ReflectiveOperationException {
        stop();
        load();
    }

    public World world(String name) {
        return worlds.get(name);
    }

    public List<Player> online() {
        return players.values().stream().filter(Player::isOnline).toList();
    }

    public Player player(String name) {
        Player player = players.get(name.toLowerCase(Locale.ROOT));
        if (player == null) {
            throw new IllegalArgumentException("no player " + name);
        }
        return player;
    }

    /** plugin.yml's default for the node: true, false, op or not op; an undeclared node is op's. */
    public boolean permissionDefault(String node, boolean op) {
        // Only true, false, not op and !op are read, and any other word counts as op; Paper also
        // accepts forms such as t, f, notop and !operator.
        return switch (permissionDefaults.getOrDefault(node, "op").toLowerCase(Locale.ROOT)) {
            case "true" -> true;
            case "false" -> false;
            case "not op", "!op" -> !op;
            default -> op;
        };
    }

    public double averageTickTime() {
        return ticks == 0 ? 0 : tickNanos / 1e6 / ticks;
    }

    public void report(Player player, String text) {
        out.accept("[" + player.getName() + "] " + text);
    }

    public void tick(int count) {
        for (int i = 0; i < count; i++) {
            long begin = System.nanoTime();
            scheduler.tick();
            tickNanos += System.nanoTime() - begin;
            ticks++;
        }
    }

    /* ------------------------------------------------------------ host actions */

    /** Fires the event; says "cancelled" to the player when the plug-in cancelled it. */
    private boolean fire(Player player, Event event) {
        pluginManager.callEvent(event);
        boolean cancelled = event instanceof Cancellable c && c.isCancelled();
        if (cancelled) {
            report(player, "cancelled");
        }
        return cancelled;
    }

    public Player join(String name) {
        Player player = players.computeIfAbsent(name.toLowerCase(Locale.ROOT),
                key -> new Player(name, worlds.get("world").getSpawnLocation()));
        if (!player.isOnline()) {
            player.setOnline(true);
            pluginManager.callEvent(new PlayerJoinEvent(player));
        }
        return player;
    }

    public void quit(String name) {
        Player player = player(name);
        pluginManager.callEvent(new PlayerQuitEvent(player));
        player.setOnline(false);
    }

    /** The inventory drops unless keepInventory; below the world's minimum height the cause is VOID. */
    public PlayerDeathEvent die(String name, boolean keepInventory) {
        Player player = player(name);
        Location at = player.getLocation();
        player.setLastDamageCause(new EntityDamageEvent(player, at.getY() < at.getWorld().getMinHeight()
                ? EntityDamageEvent.DamageCause.VOID : EntityDamageEvent.DamageCause.GENERIC, 20));
        List<ItemStack> drops = new ArrayList<>();
        if (!keepInventory) {
            Arrays.stream(player.getInventory().getContents())
                    .filter(s -> s != null && !s.getType().isAir()).forEach(drops::add);
        }
        player.setDead(true);
        PlayerDeathEvent event = new PlayerDeathEvent(player, drops, keepInventory);
        pluginManager.callEvent(event);
        if (!event.getKeepInventory()) {
            PlayerInventory inventory = player.getInventory();
            for (int i = 0; i < inventory.getSize(); i++) {
                inventory.setItem(i, null);
            }
            inventory.addItem(event.getItemsToKeep().toArray(ItemStack[]::new));
        }
        // The drops are only reported, not spawned as items in the world as Paper does.
        report(player, "died; drops " + event.getDrops().stream().map(Server::describe).toList());
        return event;
    }

    public void respawn(String name) {
        Player player = player(name);
        player.setDead(false);
        // The overworld's spawn is always offered; Paper offers the player's bed or respawn anchor
        // when one is set.
        PlayerRespawnEvent event = new PlayerRespawnEvent(player, worlds.get("world").getSpawnLocation());
        pluginManager.callEvent(event);
        player.teleport(event.getRespawnLocation());
    }

    public void drop(String name) {
        Player player = player(name);
        ItemStack held = player.getInventory().getItemInMainHand();
        Item drop = new Item(player.getLocation(), held);
        if (!held.getType().isAir() && !fire(player, new PlayerDropItemEvent(player, drop))) {
            // The whole held stack goes and nothing is placed in the world; Paper's drop key
            // throws a single item unless the whole stack is dropped.
            player.getInventory().setItemInMainHand(null);
        }
    }

    /** A click in a view whose top is a fresh inventory of this type and size; an allowed LEFT click swaps. */
    public void click(String name, InventoryType type, int size, int rawSlot, ClickType click, int hotbar) {
        Player player = player(name);
        InventoryView view = new InventoryView(new Inventory(type, size), player);
        ItemStack current = view.getItem(rawSlot);
        boolean slotEmpty = current == null || current.getType().isAir();
        boolean cursorEmpty = player.getItemOnCursor().getType().isAir();
        InventoryAction action = switch (click) {
            case SHIFT_LEFT, SHIFT_RIGHT -> InventoryAction.MOVE_TO_OTHER_INVENTORY;
            case NUMBER_KEY, SWAP_OFFHAND -> InventoryAction.HOTBAR_SWAP;
            case LEFT -> slotEmpty ? (cursorEmpty ? InventoryAction.NOTHING : InventoryAction.PLACE_ALL)
                    : cursorEmpty ? InventoryAction.PICKUP_ALL : InventoryAction.SWAP_WITH_CURSOR;
            // Other clicks, RIGHT among them, are UNKNOWN here; Paper gives them actions such as
            // PICKUP_HALF, PLACE_ONE or CLONE_STACK.
            default -> InventoryAction.UNKNOWN;
        };
        // Shift and hotbar clicks fire their event but move nothing, where Paper would move the
        // items.
        if (!fire(player, new InventoryClickEvent(view, rawSlot, click, action, hotbar)) && click == ClickType.LEFT) {
            view.setItem(rawSlot, cursorEmpty ? null : player.getItemOnCursor());
            player.setItemOnCursor(current);
        }
    }

    public void drag(String name, InventoryType type, int size, Set<Integer> rawSlots) {
        Player player = player(name);
        InventoryView view = new InventoryView(new Inventory(type, size), player);
        // Only the event is fired: an allowed drag places nothing, where Paper would spread the
        // cursor stack over the slots.
        fire(player, new InventoryDragEvent(view, player.getItemOnCursor(), rawSlots));
    }

    /** Right-clicks an item frame, an allay or an armour stand with the main or the off hand. */
    public void entity(String name, String kind, boolean offHand) {
        Player player = player(name);
        Location at = player.getLocation();
        EquipmentSlot hand = offHand ? EquipmentSlot.OFF_HAND : EquipmentSlot.HAND;
        ItemStack item = offHand ? player.getInventory().getItemInOffHand() : player.getInventory().getItemInMainHand();
        fire(player, switch (kind) {
            case "item_frame" -> new PlayerInteractEntityEvent(player, new ItemFrame(at), hand);
            case "allay" -> new PlayerInteractEntityEvent(player, new Allay(at), hand);
            case "armor_stand" -> new PlayerArmorStandManipulateEvent(player, new ArmorStand(at), item, hand);
            default -> throw new IllegalArgumentException("no entity " + kind);
        });
    }

    public void useBlock(String name, int x, int y, int z) {
        Player player = player(name);
        // Only the main hand's event is fired; Paper fires again for the off hand when the main
        // hand does nothing.
        fire(player, new PlayerInteractEvent(player, Action.RIGHT_CLICK_BLOCK,
                player.getInventory().getItemInMainHand(), player.getWorld().getBlockAt(x, y, z), EquipmentSlot.HAND));
    }

    /* ---------------------------------------------------------------- commands */

    private String[] words(String line, CommandSender sender) {
        String[] words = line.replaceFirst("^/", "").split(" ", -1);
        // Only a name from plugin.yml matches; aliases and the plugin:command form are unknown
        // here, though Paper accepts both.
        if (commands.containsKey(words[0].toLowerCase(Locale.ROOT))) {
            return words;
        }
        sender.sendMessage(Component.text("Unknown command. Type \"/help\" for help."));
        return null;
    }

    /** Runs a command line typed by the sender, as "/deathcompass reload". */
    public void command(CommandSender sender, String line) {
        String[] words = words(line.trim(), sender);
        if (words == null) {
            return;
        }
        PluginCommand command = commands.get(words[0].toLowerCase(Locale.ROOT));
        String[] args = Arrays.stream(words, 1, words.length).filter(w -> !w.isEmpty()).toArray(String[]::new);
        try {
            if (!command.getExecutor().onCommand(sender, command, words[0], args)) {
                // An empty usage is still sent as one message; Paper sends nothing for an empty
                // usage and sends a multi-line usage line by line.
                sender.sendMessage(Component.text(command.getUsage().replace("<command>", words[0])));
            }
        } catch (RuntimeException e) {
            Logger.getLogger("Server").log(Level.SEVERE, "Unhandled exception executing " + line, e);
            sender.sendMessage(Component.text("An internal error occurred while attempting to perform this command"));
        }
    }

    /** The completions for a partly typed line; its last word may be empty. */
    public List<String> tab(CommandSender sender, String line) {
        String[] words = words(line, sender);
        // A line with no space yet gets no completions; Paper would offer matching command names.
        if (words == null || words.length < 2) {
            return List.of();
        }
        PluginCommand command = commands.get(words[0].toLowerCase(Locale.ROOT));
        // A null from the completer is returned as it is; Paper then offers the names of online
        // players matching the last word.
        return command.getTabCompleter().onTabComplete(sender, command, words[0],
                Arrays.copyOfRange(words, 1, words.length));
    }

    /** An item as its type, display name and lore. */
    public static String describe(ItemStack stack) {
        if (stack == null || stack.getType().isAir()) {
            return "empty";
        }
        ItemMeta meta = stack.getItemMeta();
        String text = stack.getType().toString();
        if (meta.displayName() != null) {
            text += " \"" + Player.plain(meta.displayName()) + "\"";
        }
        if (meta.lore() != null) {
            text += meta.lore().stream().map(Player::plain).collect(Collectors.joining(" / ", " (", ")"));
        }
        return text;
    }
}
