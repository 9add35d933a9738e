// Stand-in for the Paper API: Paper is served by no registry reachable here; see README.md.
package org.bukkit;

import java.util.Collection;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

/** The static gateway to the running stand-in server. */
public final class Bukkit {
    private static standin.Server server;

    private Bukkit() {
    }

    public static void setServer(standin.Server value) {
        server = value;
    }

    public static standin.Server getServer() {
        return server;
    }

    public static PluginManager getPluginManager() {
        return server.pluginManager;
    }

    public static BukkitScheduler getScheduler() {
        return server.scheduler;
    }

    public static Collection<? extends Player> getOnlinePlayers() {
        return server.online();
    }

    public static Player getPlayer(UUID id) {
        return server.online().stream().filter(p -> p.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    public static World getWorld(String name) {
        return server.world(name);
    }

    /** Milliseconds a tick took, averaged over the ticks run so far. */
    public static double getAverageTickTime() {
        return server.averageTickTime();
    }
}
