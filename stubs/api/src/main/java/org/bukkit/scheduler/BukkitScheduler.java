package org.bukkit.scheduler;
/* Stand-in for the Paper API: only what FrozenOrders calls, doing the real work. Not the real server. */

import org.bukkit.Server;
import org.bukkit.plugin.Plugin;

/** Bukkit's scheduler on the server's tick clock; run as Folia, it refuses all work, as Folia's does. */
public class BukkitScheduler {
    private final Server server;

    public BukkitScheduler(Server server) { this.server = server; }

    private BukkitTask schedule(Plugin plugin, Runnable task, long delay, long period, boolean async) {
        if (server.isFolia()) throw new UnsupportedOperationException("Bukkit's scheduler is not available on Folia");
        return server.schedule(plugin, t -> task.run(), delay, period, async, null, null);
    }

    public BukkitTask runTask(Plugin plugin, Runnable task) { return schedule(plugin, task, 1, 0, false); }
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) { return schedule(plugin, task, delay, 0, false); }
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) { return schedule(plugin, task, 0, 0, true); }

    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, delay, period, true);
    }

    public int scheduleSyncRepeatingTask(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, delay, period, false).getTaskId();
    }

    public void cancelTask(int taskId) {
        if (server.isFolia()) throw new UnsupportedOperationException("Bukkit's scheduler is not available on Folia");
        server.cancelTask(taskId);
    }
}
