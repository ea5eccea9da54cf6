/*
 * Keeps every order in memory in a ConcurrentHashMap keyed by order UUID, filled once from
 * DataManager during construction. Storage writes go through SchedulerUtil.runAsync, so the
 * calling thread doesn't wait for them. createOrder checks the player's order limit, price and
 * amount bounds and funds, withdraws the full cost up front and announces the order. The listing
 * methods filter and sort the map's values. checkExpiredOrders is the only method here that acts
 * on the expiry and deletion dates, and cancellation is passed on to OrderDeliveryManager.
 */
package me.torvirel.frozenorders.manager;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import me.torvirel.frozenorders.FrozenOrders;
import me.torvirel.frozenorders.economy.EconomyProvider;
import me.torvirel.frozenorders.utils.ColorUtil;
import me.torvirel.frozenorders.utils.NumberUtil;
import me.torvirel.frozenorders.utils.SchedulerUtil;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

public class OrderManager {

    /**
     * Every mode sorts descending, putting the largest or newest first.
     */
    public enum SortMode {
        MOST_PAID, MOST_DELIVERED, RECENTLY_LISTED, MOST_MONEY_PER_ITEM
    }

    private final FrozenOrders plugin;
    private final DataManager data;
    private final EconomyProvider economy;
    private final Map<UUID, OrderItem> orders;

    public OrderManager(FrozenOrders plugin, DataManager data, EconomyProvider economy) {
        this.plugin = plugin;
        this.data = data;
        this.economy = economy;
        this.orders = new ConcurrentHashMap<>();
        loadOrders();
    }

    private void loadOrders() {
        Collection<OrderItem> all = data.loadAllOrders();
        for (OrderItem o : all) {
            // Orders without a UUID are skipped, since the map can only be keyed by one.
            if (o.getOrderUuid() != null) orders.put(o.getOrderUuid(), o);
        }
        plugin.getLogger().info("[FrozenOrders] Loaded " + orders.size() + " orders from database.");
    }

    /**
     * Checked in the order written and the first match wins, so a player holding both
     * frozenorders.8 and frozenorders.limit.50 gets 8. A player with none of these permissions
     * also gets 8.
     */
    public int getOrderLimit(Player player) {
        if (player.hasPermission("frozenorders.max") || player.hasPermission("frozenorders.admin")) {
            return Integer.MAX_VALUE;
        }
        if (player.hasPermission("frozenorders.25"))           return 25;
        if (player.hasPermission("frozenorders.15"))           return 15;
        if (player.hasPermission("frozenorders.10"))           return 10;
        if (player.hasPermission("frozenorders.8"))            return 8;
        if (player.hasPermission("frozenorders.limit.50"))     return 50;
        if (player.hasPermission("frozenorders.limit.20"))     return 20;
        if (player.hasPermission("frozenorders.limit.10"))     return 10;
        if (player.hasPermission("frozenorders.limit.5"))      return 5;
        if (player.hasPermission("frozenorders.limit.1"))      return 1;
        return 8;
    }

    /**
     * Returns null on success and otherwise the localized reason for refusal. The checks run
     * limit, price, amount, economy and then funds, so an over-limit player hears that before any
     * price error. Only active orders count toward the limit.
     */
    public String createOrder(Player player, OrderItem order) {
        int limit = getOrderLimit(player);
        long active = orders.values().stream()
                .filter(o -> o.getCreator().equals(player.getUniqueId()) && o.isActive())
                .count();
        if (active >= limit) {
            return plugin.getLang("messages.order-limit-reached").replace("{max}", String.valueOf(limit));
        }

        double minPrice = plugin.getConfig().getDouble("minimum-price-per-item", 1.0);
        // A maximum of zero or below, such as the default -1, means no upper bound, and
        // maximum-item-per-order follows the same rule.
        double maxPrice = plugin.getConfig().getDouble("maximum-price-per-item", -1);
        if (order.getPricePerItem() < minPrice)
            return plugin.getLang("messages.price-too-low").replace("${min}", NumberUtil.formatDecimal(minPrice));
        if (maxPrice > 0 && order.getPricePerItem() > maxPrice)
            return plugin.getLang("messages.price-too-high").replace("${max}", NumberUtil.formatDecimal(maxPrice));

        int minItems = plugin.getConfig().getInt("minimum-item-per-order", 1);
        int maxItems = plugin.getConfig().getInt("maximum-item-per-order", -1);
        if (order.getRequestedAmount() < minItems)
            return plugin.getLang("messages.amount-too-low").replace("{min}", String.valueOf(minItems));
        if (maxItems > 0 && order.getRequestedAmount() > maxItems)
            return plugin.getLang("messages.amount-too-high").replace("{max}", String.valueOf(maxItems));

        double totalCost = order.getPricePerItem() * order.getRequestedAmount();
        if (economy == null || !economy.isAvailable())
            return plugin.getLang("messages.no-economy");
        if (!economy.has(player, totalCost))
            return plugin.getLang("messages.cannot-afford").replace("${total}", NumberUtil.formatDecimal(totalCost));

        // The whole cost is taken here and recorded as paidAmount. Deliverers are later paid price
        // per item, and cancelling refunds the undelivered remainder to the creator.
        economy.withdraw(player, totalCost);
        order.setPaidAmount(totalCost);

        UUID uuid = UUID.randomUUID();
        order.setOrderUuid(uuid);
        // The order enters the map before the asynchronous insert, so it is listed at once while
        // the write is still pending.
        orders.put(uuid, order);
        SchedulerUtil.runAsync(plugin, () -> data.insertOrder(order));

        // messages.yml is read from disk on every order creation. The announcement is on unless
        // the flag is set to false, and each configured line goes to every online player.
        YamlConfiguration msgCfg = YamlConfiguration.loadConfiguration(
                new File(plugin.getDataFolder(), "messages.yml"));
        if (msgCfg.getBoolean("order-messages.order-announcement.module.chat.enabled", true)) {
            for (String line : msgCfg.getStringList("order-messages.order-announcement.module.chat.message")) {
                String msg = line.replace("%player%", player.getName())
                        .replace("%amount%", NumberUtil.formatCurrency(plugin, order.getRequestedAmount()))
                        .replace("%item%", order.getDisplayName())
                        .replace("%price_each%", NumberUtil.formatCurrency(plugin, order.getPricePerItem()))
                        .replace("%total_price%", NumberUtil.formatCurrency(plugin, order.getTotalPrice()));
                for (Player p : Bukkit.getOnlinePlayers()) {
                    p.sendMessage(ColorUtil.color(msg));
                }
            }
        }

        return null;
    }

    public void cancelOrder(Player player, OrderItem order) {
        plugin.getOrderDeliveryManager().cancelOrder(player, order);
    }

    /**
     * Lists only orders that are active, not expired and not fully delivered, and returns a fresh
     * list the caller may reorder or change.
     */
    public List<OrderItem> getSorted(SortMode mode) {
        List<OrderItem> active = orders.values().stream()
                .filter(OrderItem::isActive)
                .filter(o -> !o.isExpired())
                .filter(o -> !o.isFullyDelivered())
                .collect(Collectors.toList());
        switch (mode) {
            case MOST_PAID           -> active.sort((a, b) -> Double.compare(b.getPaidAmount(), a.getPaidAmount()));
            case MOST_DELIVERED      -> active.sort((a, b) -> Integer.compare(b.getDeliveredAmount(), a.getDeliveredAmount()));
            case RECENTLY_LISTED     -> active.sort((a, b) -> b.getCreationDate().compareTo(a.getCreationDate()));
            case MOST_MONEY_PER_ITEM -> active.sort((a, b) -> Double.compare(b.getPricePerItem(), a.getPricePerItem()));
        }
        return active;
    }

    /**
     * Includes inactive and fully delivered orders, newest first, so a creator can still reach
     * orders with items waiting to be collected.
     */
    public List<OrderItem> getPlayerOrders(UUID uuid) {
        return orders.values().stream()
                .filter(o -> o.getCreator().equals(uuid))
                .sorted((a, b) -> b.getCreationDate().compareTo(a.getCreationDate()))
                .collect(Collectors.toList());
    }

    public OrderItem getOrder(UUID uuid) { return orders.get(uuid); }

    public OrderItem getOrderItemByUuid(UUID uuid) { return orders.get(uuid); }

    /**
     * A read-only live view over the map rather than a snapshot, so it reflects later additions
     * and removals.
     */
    public Collection<OrderItem> getAll() { return Collections.unmodifiableCollection(orders.values()); }

    public boolean isDeliveringCheckIgnoreLore() {
        return plugin.getConfig().getBoolean("delivering-check-ignore-lore", false);
    }

    public void removeOrder(UUID uuid) {
        // Removes the order from memory only; storage deletion is a separate step, as
        // OrderDeliveryManager.cancelOrder shows.
        orders.remove(uuid);
    }

    public void updateOrderItem(OrderItem order) {
        // Saves the order asynchronously, and the caller gets back neither a result nor an error.
        SchedulerUtil.runAsync(plugin, () -> data.updateOrder(order));
    }

    public String formatCurrency(double amount) {
        return "$" + NumberUtil.formatCurrency(plugin, amount);
    }

    /**
     * Deletion comes first: an order past its deletion date leaves memory and storage whatever its
     * state. Otherwise an active order that was never fully delivered is deactivated once its
     * expiry date passes but is kept, so delivered items stay collectable until deletion. With
     * seven-day periods, an unfinished order leaves listings after 7 days and disappears after 14.
     */
    public void checkExpiredOrders() {
        long now = System.currentTimeMillis();
        Iterator<Map.Entry<UUID, OrderItem>> it = orders.entrySet().iterator();
        while (it.hasNext()) {
            OrderItem o = it.next().getValue();
            if (o.getDeletionDate().getTime() <= now) {
                // Removing through the iterator is allowed on a ConcurrentHashMap and doesn't
                // disturb the ongoing loop.
                it.remove();
                SchedulerUtil.runAsync(plugin, () -> data.deleteOrder(o.getOrderUuid()));
            } else if (o.isActive() && !o.wasFullyDelivered() && o.getExpireDate().getTime() <= now) {
                o.setActive(false);
                SchedulerUtil.runAsync(plugin, () -> data.updateOrder(o));
            }
        }
    }

    private boolean isDropBlacklisted(Player player) {
        // Returns false only when drop-blacklist.enabled is explicitly false. Otherwise it returns
        // true when the player's current world name appears in the list.
        if (!plugin.getConfig().getBoolean("drop-blacklist.enabled", true)) return false;
        return plugin.getConfig().getStringList("drop-blacklist.worlds").contains(player.getWorld().getName());
    }
}
