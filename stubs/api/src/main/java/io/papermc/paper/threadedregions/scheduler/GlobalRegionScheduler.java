package io.papermc.paper.threadedregions.scheduler;
/* Stand-in for the Paper API: only what FrozenOrders calls, doing the real work. Not the real server. */

import java.util.function.Consumer;

import org.bukkit.Server;
import org.bukkit.plugin.Plugin;

/** Folia's global region scheduler, on the server's tick clock. */
public class GlobalRegionScheduler {
    private final Server server;

    public GlobalRegionScheduler(Server server) { this.server = server; }

    public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task) { return runDelayed(plugin, task, 1); }

    public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, long delayTicks) {
        return server.schedule(plugin, task, delayTicks, 0, false, null, null);
    }

    public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelayTicks, long periodTicks) {
        return server.schedule(plugin, task, initialDelayTicks, periodTicks, false, null, null);
    }
}
