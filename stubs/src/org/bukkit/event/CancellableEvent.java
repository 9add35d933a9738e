// Stand-in for the Paper API: Paper is served by no registry reachable here; see README.md.
package org.bukkit.event;

/** Stand-in: the cancelled flag that every cancellable event below carries. */
public abstract class CancellableEvent extends Event implements Cancellable {
    private boolean cancelled;

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }
}
