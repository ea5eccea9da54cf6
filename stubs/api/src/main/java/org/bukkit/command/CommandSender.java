package org.bukkit.command;
/* Stand-in for the Paper API: only what FrozenOrders calls, doing the real work. Not the real server. */

import net.kyori.adventure.text.Component;

public interface CommandSender {
    String getName();
    boolean hasPermission(String node);
    void sendMessage(Component message);
}
