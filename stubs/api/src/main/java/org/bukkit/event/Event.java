package org.bukkit.event;
/* Stand-in for the Paper API: only what FrozenOrders calls, doing the real work. Not the real server. */

public abstract class Event {
    public abstract HandlerList getHandlers();

    /** Base for the cancellable events here. */
    public abstract static class CancellableEvent extends Event implements Cancellable {
        private boolean cancelled;

        @Override public boolean isCancelled() { return cancelled; }
        @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
    }
}
