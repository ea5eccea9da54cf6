/*
 * Hides the split between Folia and the classic Bukkit scheduler behind static helpers. Each
 * helper checks plugin.isFolia() on every call and picks a matching scheduler: the global region
 * for general work, the player's own entity scheduler for player work, and the async scheduler for
 * background work.
 */
package me.torvirel.frozenorders.utils;

import me.torvirel.frozenorders.FrozenOrders;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public final class SchedulerUtil {

    private SchedulerUtil() {
    }

    public static void runSync(final FrozenOrders plugin, final Runnable runnable) {
        if (plugin.isFolia()) {
            Bukkit.getGlobalRegionScheduler().run(plugin, (task) -> runnable.run());
        } else {
            Bukkit.getScheduler().runTask(plugin, runnable);
        }
    }

    public static void runForPlayer(final FrozenOrders plugin, final Player player, final Runnable runnable) {
        // On Folia the task runs on the region that owns the player. With a null retired callback,
        // nothing runs if the player is removed before the task fires.
        if (plugin.isFolia()) {
            // Use player's scheduler for Folia
            player.getScheduler().run(plugin, (task) -> runnable.run(), null);
        } else {
            // Paper/Spigot - use regular scheduler
            Bukkit.getScheduler().runTask(plugin, runnable);
        }
    }

    /**
     * Threading differs by platform. On Folia the runnable runs on the global region, but on
     * classic servers it runs off the main thread. No task handle is returned, so these repeats
     * cannot be cancelled through this helper.
     */
    public static void runRepeating(final FrozenOrders plugin, final Runnable runnable, final long delayTicks, final long periodTicks) {
        if (plugin.isFolia()) {
            Bukkit.getGlobalRegionScheduler().runAtFixedRate(plugin, (task) -> runnable.run(), delayTicks, periodTicks);
        } else {
            Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, runnable, delayTicks, periodTicks);
        }
    }

    public static void runAsync(final FrozenOrders plugin, final Runnable runnable) {
        if (plugin.isFolia()) {
            Bukkit.getAsyncScheduler().runNow(plugin, (task) -> runnable.run());
        } else {
            Bukkit.getScheduler().runTaskAsynchronously(plugin, runnable);
        }
    }
}
