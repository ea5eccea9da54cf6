package io.papermc.paper.threadedregions.scheduler;
/* Stand-in for the Paper API: only what FrozenOrders calls, doing the real work. Not the real server. */

import java.util.function.Consumer;

import org.bukkit.Server;
import org.bukkit.plugin.Plugin;

/** Folia's async scheduler: tasks run on the server's worker thread. */
public class AsyncScheduler {
    private final Server server;

    public AsyncScheduler(Server server) { this.server = server; }

    public ScheduledTask runNow(Plugin plugin, Consumer<ScheduledTask> task) {
        return server.schedule(plugin, task, 0, 0, true, null, null);
    }
}
