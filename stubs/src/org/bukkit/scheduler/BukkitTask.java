// Stand-in for the Paper API: Paper is served by no registry reachable here; see README.md.
package org.bukkit.scheduler;

public interface BukkitTask {
    void cancel();
}
