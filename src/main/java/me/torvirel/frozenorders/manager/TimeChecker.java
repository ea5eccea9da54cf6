/*
 * Runs the order manager's expiry check once a minute on a repeating task. On Folia it uses the
 * global region scheduler, and otherwise the classic sync scheduler. The running flag makes
 * repeated start or stop calls do nothing. stop cancels whichever kind of task start created.
 */
package me.torvirel.frozenorders.manager;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import me.torvirel.frozenorders.FrozenOrders;

import org.bukkit.Bukkit;

public class TimeChecker {

    /**
     * 20 ticks per second times 60 gives 1200 ticks, one minute at the normal tick rate. It is
     * used as both the initial delay and the period.
     */
    private static final long CHECK_INTERVAL_TICKS = 20 * 60;

    private final FrozenOrders plugin;
    private final OrderManager orderManager;
    private int taskId = -1;
    private ScheduledTask foliaTask;
    private boolean running = false;

    public TimeChecker(FrozenOrders plugin, OrderManager orderManager) {
        this.plugin = plugin;
        this.orderManager = orderManager;
    }

    public void start() {
        if (running) {
            return;
        }
        running = true;
        
        if (plugin.isFolia()) {
            foliaTask = Bukkit.getGlobalRegionScheduler().runAtFixedRate(plugin, (task) -> {
                checkExpiredOrders();
            }, CHECK_INTERVAL_TICKS, CHECK_INTERVAL_TICKS);
            // Folia tasks have no int id. -2 marks this case and fails the taskId >= 0 test in
            // stop, so only foliaTask is cancelled there.
            taskId = -2;
        } else {
            taskId = Bukkit.getScheduler().scheduleSyncRepeatingTask(plugin, this::checkExpiredOrders, CHECK_INTERVAL_TICKS, CHECK_INTERVAL_TICKS);
        }
    }

    public void stop() {
        if (!running) {
            return;
        }
        running = false;
        if (!plugin.isFolia() && taskId >= 0) {
            Bukkit.getScheduler().cancelTask(taskId);
        }
        if (foliaTask != null) {
            foliaTask.cancel();
            foliaTask = null;
        }
        // Resetting to -1 puts the checker back in the not-scheduled state for a later start.
        taskId = -1;
    }

    private void checkExpiredOrders() {
        orderManager.checkExpiredOrders();
    }

    public boolean isRunning() {
        return running;
    }
}
