// Stand-in for the Paper API: Paper is served by no registry reachable here; see README.md.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;

/** Runs tasks on the ticks the server advances; a delay below one tick means the next tick. */
public class BukkitScheduler {
    private final class Task implements BukkitTask {
        final Plugin plugin;
        final Consumer<? super BukkitTask> body;
        final long period;
        long next;
        boolean cancelled;

        Task(Plugin plugin, Consumer<? super BukkitTask> body, long delay, long period) {
            this.plugin = plugin;
            this.body = body;
            this.period = period;
            this.next = tick + Math.max(1, delay);
        }

        @Override
        public void cancel() {
            cancelled = true;
            tasks.remove(this);
        }
    }

    private final List<Task> tasks = new ArrayList<>();
    private long tick;

    /**
     * There is no check that the plug-in is enabled; Paper throws IllegalPluginAccessException
     * when a disabled plug-in schedules a task.
     */
    private BukkitTask add(Plugin plugin, Consumer<? super BukkitTask> body, long delay, long period) {
        Task task = new Task(plugin, body, delay, period);
        tasks.add(task);
        return task;
    }

    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return add(plugin, t -> task.run(), delay, -1);
    }

    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return add(plugin, t -> task.run(), delay, period);
    }

    public void runTaskTimer(Plugin plugin, Consumer<? super BukkitTask> task, long delay, long period) {
        add(plugin, task, delay, period);
    }

    public void cancelTasks(Plugin plugin) {
        for (Task task : List.copyOf(tasks)) {
            if (task.plugin == plugin) {
                task.cancel();
            }
        }
    }

    /** Stand-in: advances one tick and runs what is due, in the order it was scheduled. */
    public void tick() {
        tick++;
        for (Task task : List.copyOf(tasks)) {
            if (task.cancelled || task.next > tick) {
                continue;
            }
            try {
                task.body.accept(task);
            } catch (RuntimeException e) {
                Logger.getLogger("Server").log(Level.WARNING, "A task of " + task.plugin.getName() + " failed", e);
            }
            if (task.period < 0) {
                task.cancel();
            } else {
                task.next = tick + Math.max(1, task.period);
            }
        }
    }
}
