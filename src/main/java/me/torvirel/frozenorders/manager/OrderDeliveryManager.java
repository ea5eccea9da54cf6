/*
 * Runs one order through delivery, cancellation and collection. Each operation checks the order's
 * state, changes the OrderItem in place and has OrderManager save it asynchronously. A failure
 * returns a DeliveryResult holding a localized message, while a success messages the player
 * directly. Deliveries raise the delivered count and collections raise the collected count, and
 * the gap between the two is what collectItems hands out.
 */
package me.torvirel.frozenorders.manager;

import java.util.List;

import me.torvirel.frozenorders.FrozenOrders;
import me.torvirel.frozenorders.economy.EconomyProvider;
import me.torvirel.frozenorders.utils.ColorUtil;
import me.torvirel.frozenorders.utils.SchedulerUtil;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class OrderDeliveryManager {

    private final FrozenOrders plugin;
    private final OrderManager orderManager;
    private final EconomyProvider economy;

    public OrderDeliveryManager(FrozenOrders plugin, OrderManager orderManager) {
        this.plugin = plugin;
        this.orderManager = orderManager;
        this.economy = plugin.getEconomy();
    }

    /**
     * The checks run in this order, so an order that is both expired and inactive reports expiry.
     * Example: with 64 requested and 50 delivered, 14 remain, so delivering 20 fails with
     * too-many-items and delivering 14 passes.
     */
    public DeliveryResult deliverItems(Player player, OrderItem order, int amount, List<ItemStack> items) {
        if (amount <= 0) return DeliveryResult.fail(plugin.getLang("messages.invalid-amount"));
        if (order.isExpired()) return DeliveryResult.fail(plugin.getLang("messages.order-expired"));
        if (!order.isActive()) return DeliveryResult.fail(plugin.getLang("messages.order-not-available"));
        if (amount > order.getRemainingAmount()) return DeliveryResult.fail(plugin.getLang("messages.too-many-items"));

        // The count rises and the order is saved before any payout. wasFullyDelivered latches true
        // here, which keeps isExpired false for this order from then on.
        order.addDeliveredAmount(amount);
        if (order.isFullyDelivered()) {
            order.setWasFullyDelivered(true);
        }
        orderManager.updateOrderItem(order);

        // The reward is amount times price per item, so 14 items at 2.5 pay 35.0. The deposit and
        // the delivered message both happen only when an economy is present and available.
        double reward = amount * order.getPricePerItem();
        if (economy != null && economy.isAvailable()) {
            economy.deposit(player, reward);
            player.sendMessage(ColorUtil.color(plugin.getLang("messages.delivered")
                    .replace("{amount}", String.valueOf(amount))
                    .replace("{item}", order.getDisplayName())
                    .replace("{player}", getOwnerName(order))
                    .replace("{reward}", orderManager.formatCurrency(reward))));
        }

        notifyOrderOwner(order, player.getName(), amount);

        if (order.isFullyDelivered()) {
            player.sendMessage(ColorUtil.color(plugin.getLang("messages.order-fulfilled")
                    .replace("{player}", getOwnerName(order))
                    .replace("{amount}", String.valueOf(order.getRequestedAmount()))
                    .replace("{item}", order.getDisplayName())));
        }

        return DeliveryResult.ok();
    }

    /**
     * Only the creator or a holder of frozenorders.admin may cancel, and only while the order is
     * active.
     */
    public DeliveryResult cancelOrder(Player player, OrderItem order) {
        if (!player.getUniqueId().equals(order.getCreator()) &&
                !player.hasPermission("frozenorders.admin")) {
            return DeliveryResult.fail(plugin.getLang("messages.no-permission"));
        }
        if (!order.isActive()) {
            return DeliveryResult.fail(plugin.getLang("messages.order-not-available"));
        }

        // Only the undelivered part is refunded, because each delivered item's price went to its
        // deliverer. Example: 100 requested, 30 delivered at 2.0 each refunds 140.0 to the
        // creator, whether or not they are online.
        double unpaid = order.getRemainingAmount() * order.getPricePerItem();
        if (unpaid > 0 && economy != null && economy.isAvailable()) {
            economy.deposit(Bukkit.getOfflinePlayer(order.getCreator()), unpaid);
        }

        // A cancelling creator takes the delivered items not yet collected along. Items still
        // uncollected, after an admin's cancel, keep the order, inactive, so that the creator can
        // collect them until its deletion date.
        if (player.getUniqueId().equals(order.getCreator())) collectItems(player, order);

        // Deactivating first keeps a retained order out of getSorted. With nothing left to
        // collect, the order leaves memory first and is then deleted from storage on another
        // thread.
        order.setActive(false);
        if (order.getAvailableToCollect() > 0) {
            orderManager.updateOrderItem(order);
        } else {
            orderManager.removeOrder(order.getOrderUuid());
            SchedulerUtil.runAsync(plugin, () ->
                    plugin.getDataManager().deleteOrder(order.getOrderUuid()));
        }
        player.sendMessage(ColorUtil.color(plugin.getLang("messages.order-cancelled")));
        return DeliveryResult.ok();
    }

    /**
     * Admins pass this check as well, and the items then land in the admin's own inventory.
     * Everything delivered but not yet collected is handed out in a single call.
     */
    public DeliveryResult collectItems(Player player, OrderItem order) {
        if (!player.getUniqueId().equals(order.getCreator()) &&
                !player.hasPermission("frozenorders.admin")) {
            return DeliveryResult.fail(plugin.getLang("messages.no-permission"));
        }

        int toCollect = order.getAvailableToCollect();
        if (toCollect <= 0) {
            return DeliveryResult.fail(plugin.getLang("messages.no-items-to-collect"));
        }

        int maxStack = order.getMaterial().getMaxStackSize();
        // Potions and enchanted books ordered as special types come out in stacks of one, whatever
        // the material's own stack size.
        if (order.isSpecialItem() && isNonStackable(order.getItemType())) maxStack = 1;

        int remaining = toCollect;
        // Splits the total into stacks of at most maxStack, so 100 items with a maximum of 64 give
        // a stack of 64 and then one of 36. Anything addItem cannot fit comes back in its map and
        // is dropped beside the player instead of being discarded.
        while (remaining > 0) {
            int batch = Math.min(remaining, maxStack);
            ItemStack stack = buildCollectStack(order, batch);
            for (ItemStack overflow : player.getInventory().addItem(stack).values()) {
                dropNear(player, overflow);
            }
            remaining -= batch;
        }

        // The whole amount counts as collected even if part of it was dropped on the ground.
        // Afterwards nothing is left to collect, so a fully delivered order turns inactive here.
        order.addCollectedAmount(toCollect);
        if (order.isFullyDelivered() && order.getAvailableToCollect() == 0) {
            order.setActive(false);
        }
        orderManager.updateOrderItem(order);

        player.sendMessage(ColorUtil.color(plugin.getLang("messages.items-collected")
                .replace("{amount}", String.valueOf(toCollect))
                .replace("{item}", order.getDisplayName())));

        return DeliveryResult.ok();
    }

    private void notifyOrderOwner(OrderItem order, String playerName, int amount) {
        if (order.getCreator() == null) return;
        Player owner = Bukkit.getPlayer(order.getCreator());
        if (owner != null && owner.isOnline()) {
            owner.sendMessage(ColorUtil.color(plugin.getLang("messages.received-online")
                    .replace("{player}", playerName)
                    .replace("{amount}", String.valueOf(amount))
                    .replace("{item}", order.getDisplayName())));
        }
    }

    /**
     * Uses the online name first, then the server's offline record, and returns "Unknown" for a
     * null creator or a name the server doesn't know.
     */
    private String getOwnerName(OrderItem order) {
        if (order.getCreator() == null) return "Unknown";
        Player p = Bukkit.getPlayer(order.getCreator());
        if (p != null) return p.getName();
        String n = Bukkit.getOfflinePlayer(order.getCreator()).getName();
        return n != null ? n : "Unknown";
    }

    /**
     * Matches the type case-insensitively, and a null type counts as stackable.
     */
    private boolean isNonStackable(String type) {
        if (type == null) return false;
        return switch (type.toUpperCase()) {
            case "POTION", "SPLASH_POTION", "LINGERING_POTION", "ENCHANTED_BOOK" -> true;
            default -> false;
        };
    }

    private ItemStack buildCollectStack(OrderItem order, int amount) {
        return order.buildItemStack(amount);
    }

    /**
     * Drops the item at the player's own position and pushes it 0.3 along the facing direction.
     * Setting Y to 0.1 replaces the vertical part, so looking straight down gives almost no
     * forward push.
     */
    private void dropNear(Player player, ItemStack item) {
        var loc = player.getLocation().clone();
        var dir = player.getLocation().getDirection().normalize().multiply(0.3);
        dir.setY(0.1);
        player.getWorld().dropItem(loc, item).setVelocity(dir);
    }

    public OrderManager getOrderManager() {
        return orderManager;
    }
}
