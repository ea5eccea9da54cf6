package me.torvirel.frozenorders.gui;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import me.torvirel.frozenorders.FrozenOrders;
import me.torvirel.frozenorders.manager.EnchantHelper;
import me.torvirel.frozenorders.manager.OrderItem;
import me.torvirel.frozenorders.utils.ColorUtil;
import me.torvirel.frozenorders.utils.NumberUtil;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Gui util
 * <p>
 * Shared helper methods used across all GUI classes.
 */
public final class GuiUtil {

    /**
     * Only static helpers, so no instances are created.
     */
    private GuiUtil() {
    }

    /** Returns a grey stained glass pane with an empty name used as a filler. */
    public static ItemStack filler() {
        return named(Material.GRAY_STAINED_GLASS_PANE, "&7 ");
    }

    /** Returns the given material with an empty name used as a filler. */
    public static ItemStack filler(Material mat) {
        return named(mat, "&7 ");
    }

    /** Returns a named item on one line title only, no lore. */
    public static ItemStack named(Material mat, String name) {
        ItemStack item = new ItemStack(mat);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.displayName(ColorUtil.color(name));
            item.setItemMeta(meta);
        }
        return item;
    }

    /** Returns a named item with lore. */
    public static ItemStack named(Material mat, String name, List<String> lore) {
        ItemStack item = new ItemStack(mat);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.displayName(ColorUtil.color(name));
            meta.lore(ColorUtil.colorList(lore));
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * Builds the order item with a formatted lore.
     */
    public static ItemStack buildOrderDisplayItem(FrozenOrders plugin, OrderItem order, boolean clickable) {
        ItemStack stack = order.buildItemStack(1);
        ItemMeta meta = stack.getItemMeta();
        if (meta == null) return stack;

        // The name is null for a player the server has never seen, so "Unknown" is shown.
        String creator = Bukkit.getOfflinePlayer(order.getCreator()).getName();
        if (creator == null) creator = "Unknown";

        List<Component> lore = new ArrayList<>();
        lore.add(ColorUtil.color("&#00F986" + creator + "'s Order"));
        lore.add(ColorUtil.color("&#9e9e9e" + order.getDisplayName()));
        // The unit price uses formatDecimal, while the totals below use formatCurrency.
        lore.add(ColorUtil.color("&f$" + NumberUtil.formatDecimal(order.getPricePerItem()) + " &7each"));
        lore.add(ColorUtil.color("&7 "));

        // Format: delivered/requested
        String deliveredPart = NumberUtil.formatCurrency(plugin, order.getDeliveredAmount())
                + "/" + NumberUtil.formatCurrency(plugin, order.getRequestedAmount());

        // Format: $paid/$total
        String paidPart = "$" + NumberUtil.formatCurrency(plugin, order.getDeliveredAmount() * order.getPricePerItem())
                + "/$" + NumberUtil.formatCurrency(plugin, order.getTotalPrice());

        lore.add(ColorUtil.color("&#00F986" + deliveredPart + " &7Delivered"));
        lore.add(ColorUtil.color("&#9e9e9e" + paidPart + " Paid"));
        lore.add(ColorUtil.color("&7 "));

        if (clickable) {
            lore.add(ColorUtil.color("&7Click to deliver &a" + creator + " &f" + order.getDisplayName()));
        }

        // An inactive order shows as expired even before its date. Full delivery is not checked
        // here.
        if (!order.isExpired() && order.isActive()) {
            String countdown = formatCountdown(order.getExpireDate());
            lore.add(ColorUtil.color("&#9e9e9e" + countdown + " Until Order expires"));
        } else {
            lore.add(ColorUtil.color("&cExpired"));
        }

        if (!order.getEnchantments().isEmpty()) {
            lore.add(ColorUtil.color("&7 "));
            lore.add(ColorUtil.color("&7When in Main Hand:"));
            for (Map.Entry<Enchantment, Integer> e : order.getEnchantments().entrySet()) {
                lore.add(ColorUtil.color("  &#00F986" + EnchantHelper.displayName(e.getKey(), e.getValue())));
            }
        }

        meta.displayName(ColorUtil.color("&#00F986" + order.getDisplayName()));
        meta.lore(lore);
        stack.setItemMeta(meta);
        return stack;
    }

    /**
     * Copies the base item with a white name and a one-line description as lore.
     */
    public static ItemStack buildSelectableItem(ItemStack base, String displayName, String description) {
        ItemStack stack = base.clone();
        ItemMeta meta = stack.getItemMeta();
        if (meta == null) return stack;

        meta.displayName(ColorUtil.color("&f" + displayName));
        List<Component> lore = new ArrayList<>();
        lore.add(ColorUtil.color("&#00F986" + description));
        meta.lore(lore);

        stack.setItemMeta(meta);
        return stack;
    }

    /**
     * Returns a human readable countdown string from now until the given date,
     * or "Expired" if the date has passed.
     *
     * @param expiryDate the date to count down to
     * @return formatted string e.g. "6d 12h 3m 45s"
     */
    public static String formatCountdown(Date expiryDate) {
        // expiryDate must not be null. A remaining time of zero or less gives "Expired". Days are
        // unbounded and the other units wrap. Example: 90061000 ms gives "1d 1h 1m 1s".
        long ms = expiryDate.getTime() - System.currentTimeMillis();
        if (ms <= 0) return "Expired";
        long d = TimeUnit.MILLISECONDS.toDays(ms);
        long h = TimeUnit.MILLISECONDS.toHours(ms) % 24;
        long m = TimeUnit.MILLISECONDS.toMinutes(ms) % 60;
        long s = TimeUnit.MILLISECONDS.toSeconds(ms) % 60;
        return d + "d " + h + "h " + m + "m " + s + "s";
    }

    /** Runs the action on the player's scheduler on Folia, otherwise one tick later. */
    public static void openNext(FrozenOrders plugin, Player player, Runnable action) {
        if (plugin.isFolia()) {
            // On Folia the action runs on the player's own scheduler. With a null retired
            // callback, nothing runs if the player is removed first.
            player.getScheduler().run(plugin, task -> action.run(), null);
        } else {
            // The one-tick delay opens the next inventory outside the click or close handling that
            // triggered it.
            Bukkit.getScheduler().runTaskLater(plugin, action, 1L);
        }
    }
}
