/*
 * Handles the order command. A reload argument re-reads plugin configuration for holders of
 * frozenorders.admin, and any other use opens the main orders GUI for a player holding
 * frozenorders.use. Tab completion offers only the reload argument, and only to admins.
 */
package me.torvirel.frozenorders.command;

import java.util.Collections;
import java.util.List;

import me.torvirel.frozenorders.FrozenOrders;
import me.torvirel.frozenorders.gui.MainOrdersGui;
import me.torvirel.frozenorders.utils.ColorUtil;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public class OrderCommand implements CommandExecutor, TabCompleter {

    private final FrozenOrders plugin;

    public OrderCommand(FrozenOrders plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Reload is checked before the player test so the console can run it too. Every branch
        // returns true, so Bukkit never prints the usage text.
        if (args.length >= 1 && args[0].equalsIgnoreCase("reload")) {
            if (!sender.hasPermission("frozenorders.admin")) {
                sender.sendMessage(ColorUtil.color(plugin.getLang("messages.no-permission")));
                return true;
            }
            plugin.reload();
            sender.sendMessage(ColorUtil.color(plugin.getLang("prefix") + " &aPlugin reloaded successfully."));
            return true;
        }

        if (!(sender instanceof Player player)) {
            sender.sendMessage(ColorUtil.color(plugin.getLang("messages.player-only")));
            return true;
        }

        if (!player.hasPermission("frozenorders.use")) {
            player.sendMessage(ColorUtil.color(plugin.getLang("messages.no-permission")));
            return true;
        }

        new MainOrdersGui(plugin, player);
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 1 && sender.hasPermission("frozenorders.admin")) {
            // Matching is a case-insensitive prefix test: an empty argument or "RE" both yield
            // reload.
            if ("reload".startsWith(args[0].toLowerCase())) return List.of("reload");
        }
        return Collections.emptyList();
    }
}
