/*
 * Builds the compass and guide, loads settings and language, registers the compass and this class
 * as listeners, and serves the deathcompass command. `onEnable` must create `Compass` and `Guide`
 * before `load()`, since `load()` calls into the guide. `compass.tick` runs every 10 ticks;
 * `guide.run` runs at the configured interval. A reload re-runs `load()`, which cancels the
 * previous guide timer before scheduling a new one, so only one guide timer exists at a time.
 */
package hyper.deathcompass;

import java.io.File;
import java.util.List;
import java.util.Locale;

import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Plugin entry point: wires the compass, the guide, the command and the periodic tasks together.
 */
public final class DeathCompassPlugin extends JavaPlugin implements Listener, TabExecutor {

    private Settings settings;
    private Lang lang;
    private Compass compass;
    private Guide guide;
    private BukkitTask guideTask;

    @Override
    public void onEnable() {
        // Writes the bundled config only when none exists; `load()` then rereads it from disk.
        saveDefaultConfig();
        compass = new Compass(this);
        // Must precede `load()`, which calls `guide.setEvery` and `guide.stopAll`; `guide` would
        // still be null otherwise.
        guide = new Guide(this);
        load();

        Bukkit.getPluginManager().registerEvents(compass, this);
        Bukkit.getPluginManager().registerEvents(this, this);
        PluginCommand command = getCommand("deathcompass");
        if (command != null) {
            command.setExecutor(this);
            command.setTabCompleter(this);
        }

        // Players already online when the plugin enables get no join event, so their stored points
        // are loaded here.
        compass.loadOnline();
        // Starts after 20 ticks and repeats every 10 ticks, which sets how quickly expiry and
        // arrival are detected.
        Bukkit.getScheduler().runTaskTimer(this, compass::tick, 20L, 10L);
    }

    @Override
    public void onDisable() {
        // `guide` is null if `onEnable` never reached its construction.
        if (guide != null) {
            guide.stopAll();
        }
    }

    private void load() {
        reloadConfig();
        settings = Settings.load(getConfig());
        boolean builtIn = false;
        // The language counts as built-in only on an exact match with a code in `Lang.BUILT_IN`.
        // Otherwise a lang/<code>.yml in the data folder is expected, but its absence only logs a
        // warning and `Lang` is still built with the configured code.
        for (String code : Lang.BUILT_IN) {
            builtIn |= code.equals(settings.language());
        }
        if (!builtIn && !new File(getDataFolder(), "lang/" + settings.language() + ".yml").exists()) {
            getLogger().warning("language: " + settings.language()
                    + " has no lang/" + settings.language() + ".yml; using English.");
        }
        lang = new Lang(this, settings.language());
        // Null on the first load; on reload it cancels the old timer so a second one does not
        // stack.
        if (guideTask != null) {
            guideTask.cancel();
        }
        guide.setEvery(settings.everyTicks());
        guide.stopAll();
        // The guide is told the same period via `setEvery`, so its interval and the timer's period
        // stay equal.
        guideTask = Bukkit.getScheduler().runTaskTimer(this, guide::run, 20L, settings.everyTicks());
    }

    Settings settings() {
        return settings;
    }

    Lang lang() {
        return lang;
    }

    Compass compass() {
        return compass;
    }

    Guide guide() {
        return guide;
    }

    /** Runs a task after the given delay in ticks, dropping it if the player is gone by then. */
    void later(Player player, int ticks, Runnable task) {
        // The player is checked when the task fires, not when it is scheduled, because they may
        // have quit during the delay.
        Bukkit.getScheduler().runTaskLater(this, () -> {
            if (player.isOnline()) {
                task.run();
            }
        }, ticks);
    }

    /** Drops the guide state of a quitting player. */
    @EventHandler
    public void onQuit(org.bukkit.event.player.PlayerQuitEvent event) {
        guide.forget(event.getPlayer().getUniqueId());
    }

    /* -------------------------------------------------------------------- command */

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // No arguments maps to "", the restore branch; lowercasing with `Locale.ROOT` makes
        // "Stats" match "stats" on any system locale.
        String sub = args.length > 0 ? args[0].toLowerCase(Locale.ROOT) : "";
        switch (sub) {
            case "" -> {
                if (!(sender instanceof Player player)) {
                    sender.sendMessage(lang.get("players-only"));
                    return true;
                }
                if (!player.hasPermission("hyperdeathcompass.use")) {
                    player.sendMessage(lang.get("no-permission"));
                    return true;
                }
                if (!settings.enabled()) {
                    player.sendMessage(lang.get("disabled"));
                    return true;
                }
                compass.restore(player);
            }
            case "reload" -> {
                if (!sender.hasPermission("hyperdeathcompass.admin")) {
                    sender.sendMessage(lang.get("no-permission"));
                    return true;
                }
                load();
                guide.resetStats();
                sender.sendMessage(lang.get("reloaded"));
            }
            case "stats" -> {
                if (!sender.hasPermission("hyperdeathcompass.admin")) {
                    sender.sendMessage(lang.get("no-permission"));
                    return true;
                }
                // Expects a pipe-separated string of at least six fields, taken in order as
                // searches, avg, max, avg-nodes, max-nodes and guided.
                String[] fields = guide.stats().split("\\|");
                double mspt = Bukkit.getAverageTickTime();
                sender.sendMessage(lang.get("stats",
                        Placeholder.unparsed("searches", fields[0]),
                        Placeholder.unparsed("avg", fields[1]),
                        Placeholder.unparsed("max", fields[2]),
                        Placeholder.unparsed("avg-nodes", fields[3]),
                        Placeholder.unparsed("max-nodes", fields[4]),
                        Placeholder.unparsed("guided", fields[5]),
                        Placeholder.unparsed("tracked", String.valueOf(compass.tracked())),
                        Placeholder.unparsed("mspt", String.format(Locale.ROOT, "%.2f", mspt))));
            }
            default -> sender.sendMessage(lang.get("usage"));
        }
        // Always true, so Bukkit never prints the command's usage text, including for unknown
        // subcommands.
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        // Only the first argument is completed, and only for admins; everyone else gets an empty
        // list.
        if (args.length != 1 || !sender.hasPermission("hyperdeathcompass.admin")) {
            return List.of();
        }
        // Prefix match, e.g. "re" yields only "reload" and "" yields both options.
        return List.of("reload", "stats").stream()
                .filter(option -> option.startsWith(args[0].toLowerCase(Locale.ROOT)))
                .toList();
    }
}
