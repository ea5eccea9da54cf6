package org.bukkit.command;
/* Stand-in for the Paper API: only what FrozenOrders calls, doing the real work. Not the real server. */

public interface CommandExecutor {
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
