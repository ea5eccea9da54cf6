package org.bukkit.event;
/* Stand-in for the Paper API: only what FrozenOrders calls, doing the real work. Not the real server. */

public interface Cancellable {
    boolean isCancelled();
    void setCancelled(boolean cancel);
}
