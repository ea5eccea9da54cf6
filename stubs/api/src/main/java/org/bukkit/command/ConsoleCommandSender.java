package org.bukkit.command;
/* Stand-in for the Paper API: only what FrozenOrders calls, doing the real work. Not the real server. */

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;

/** The server console: it holds every permission. */
public class ConsoleCommandSender implements CommandSender {
    @Override public String getName() { return "CONSOLE"; }
    @Override public boolean hasPermission(String node) { return true; }

    @Override
    public void sendMessage(Component message) {
        Bukkit.getServer().log("[CONSOLE] " + PlainTextComponentSerializer.plainText().serialize(message));
    }
}
