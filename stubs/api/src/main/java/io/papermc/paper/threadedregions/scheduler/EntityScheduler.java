package io.papermc.paper.threadedregions.scheduler;
/* Stand-in for the Paper API: only what FrozenOrders calls, doing the real work. Not the real server. */

import java.util.function.Consumer;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/** Folia's per-entity scheduler: once the entity is gone, the retired callback runs instead. */
public class EntityScheduler {
    private final Player entity;

    public EntityScheduler(Player entity) { this.entity = entity; }

    public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired) {
        return entity.getServer().schedule(plugin, task, 1, 0, false, entity, retired);
    }
}
