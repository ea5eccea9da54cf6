/*
 * Lets a player hand in items for another player's order by placing them in an empty 36-slot
 * inventory and then closing it. While it is open, clicks and drags that would put a non-matching
 * stack into the top inventory are cancelled. On close every slot is checked again: matching
 * stacks are cloned and counted, the inventory is wiped, and two ticks later a confirmation menu
 * opens with the count and the clones. A non-matching stack or a disconnect instead returns
 * everything to the player and reopens the main menu, while a static set keyed by player UUID
 * stops a second close from being handled while a follow-up task is pending.
 */
package me.torvirel.frozenorders.gui;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import me.torvirel.frozenorders.FrozenOrders;
import me.torvirel.frozenorders.manager.ItemMatcher;
import me.torvirel.frozenorders.manager.OrderItem;
import me.torvirel.frozenorders.utils.ColorUtil;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class OrderDeliveryGui implements Listener {

    /** Delivery inventory size:
     *  4 rows = 36 slots. */
    private static final int ROWS = 4, SIZE = ROWS * 9;

    private final FrozenOrders plugin;
    private final Player       player;
    private final OrderItem    order;

    private Inventory inventory;
    /**
     * Shared by all instances and keyed by player. A UUID stays in the set from the first handled
     * close until the follow-up task runs two ticks later, so a second close in that window is
     * ignored. Concurrent, since on Folia closes and the scheduled tasks run on different threads.
     */
    private static final Set<UUID> PROCESSING = ConcurrentHashMap.newKeySet();

    public OrderDeliveryGui(FrozenOrders plugin, Player player, OrderItem order) {
        this.plugin = plugin;
        this.player = player;
        this.order  = order;

        // Owners may deliver to their own order only with the admin permission. Each refusal below
        // sends the player to the main menu and returns before the inventory is created or the
        // listener registered, so a refused instance handles no events.
        boolean isOwner = order.getCreator().equals(player.getUniqueId());
        boolean isAdmin = player.hasPermission("frozenorders.admin");

        if (isOwner && !isAdmin) {
            sendMsg("order-messages.cannot-deliver-own");
            plugin.getSoundManager().playSound(player, "error");
            new MainOrdersGui(plugin, player);
            return;
        }
        if (!order.isActive() || order.isExpired()) {
            plugin.getSoundManager().playSound(player, "error");
            new MainOrdersGui(plugin, player);
            return;
        }
        // Catches an order that is still active and not expired but already filled.
        if (order.getRemainingAmount() <= 0) {
            plugin.getSoundManager().playSound(player, "error");
            new MainOrdersGui(plugin, player);
            return;
        }

        String title = plugin.getGuiConfig("deliver")
                .getString("gui-settings.titel", "&8ᴏʀᴅᴇʀꜱ -> Deliver Items");
        this.inventory = Bukkit.createInventory(null, SIZE, ColorUtil.colorTitle(title));

        Bukkit.getPluginManager().registerEvents(this, plugin);
        player.openInventory(inventory);
    }

    // ---- Block non-matching items from being placed ----

    @EventHandler
    public void onInventoryClick(InventoryClickEvent e) {
        if (!(e.getWhoClicked() instanceof Player p)) return;
        if (!p.getUniqueId().equals(player.getUniqueId())) return;
        if (!e.getInventory().equals(inventory)) return;

        ItemStack cursor = e.getCursor();
        boolean clickedTop = e.getClickedInventory() != null
                && e.getClickedInventory().equals(e.getView().getTopInventory());

        // Clicking the top inventory while holding a stack is the placing case. The held stack
        // must match the order, and lore is ignored when the order manager's delivery setting says
        // so.
        if (clickedTop && cursor != null && !cursor.getType().isAir()) {
            if (!ItemMatcher.matches(cursor, order, plugin.getOrderManager().isDeliveringCheckIgnoreLore())) {
                e.setCancelled(true);
                sendMsg("order-messages.cannot-deliver-own");
                return;
            }
        }

        // Shift-clicking a stack in the player's own inventory moves it into the top one, so that
        // stack is checked instead of the cursor.
        if (e.isShiftClick() && e.getClickedInventory() != null
                && e.getClickedInventory().equals(e.getView().getBottomInventory())) {
            ItemStack cur = e.getCurrentItem();
            if (cur != null && !cur.getType().isAir()
                    && !ItemMatcher.matches(cur, order, plugin.getOrderManager().isDeliveringCheckIgnoreLore())) {
                e.setCancelled(true);
            }
        }
    }

    @EventHandler
    public void onDrag(InventoryDragEvent e) {
        if (!(e.getWhoClicked() instanceof Player p)) return;
        if (!p.getUniqueId().equals(player.getUniqueId())) return;
        if (!e.getInventory().equals(inventory)) return;
        // Raw slots below 36 belong to the delivery inventory. A drag that touches even one of
        // them is cancelled when the dragged stack does not match.
        if (e.getRawSlots().stream().anyMatch(s -> s < SIZE)) {
            ItemStack cursor = e.getOldCursor();
            if (cursor != null && !cursor.getType().isAir()
                    && !ItemMatcher.matches(cursor, order, plugin.getOrderManager().isDeliveringCheckIgnoreLore())) {
                e.setCancelled(true);
            }
        }
    }

    // ---- Collect items on close → open ConfirmDeliveryGui ----

    @EventHandler
    public void onClose(InventoryCloseEvent e) {
        if (!(e.getPlayer() instanceof Player p)) return;
        if (!p.getUniqueId().equals(player.getUniqueId())) return;
        if (!e.getInventory().equals(inventory)) return;

        UUID uuid = player.getUniqueId();
        if (PROCESSING.contains(uuid)) return;
        PROCESSING.add(uuid);
        // Once this runs, this instance handles no further events, whichever branch follows.
        unregister();

        List<ItemStack> deposited = new ArrayList<>();
        int total = 0;

        for (int i = 0; i < SIZE; i++) {
            ItemStack item = e.getView().getTopInventory().getItem(i);
            if (item == null || item.getType().isAir()) continue;
            // One non-matching item rejects the whole delivery, and so does leaving the server:
            // every item, matching or not, goes back to the player, before a leaving player's
            // inventory is saved, and the main menu reopens.
            if (e.getReason() == InventoryCloseEvent.Reason.DISCONNECT
                    || !ItemMatcher.matches(item, order, plugin.getOrderManager().isDeliveringCheckIgnoreLore())) {
                returnAll(e.getView().getTopInventory());
                scheduleReturn(uuid);
                return;
            }
            // Clones are kept because the slots are cleared below. After the wipe, deposited is the
            // only record of what was handed in. Example: stacks of 64, 64 and 10 give total 138.
            deposited.add(item.clone());
            total += item.getAmount();
        }

        // Closing an empty inventory just returns the player to the main menu.
        if (deposited.isEmpty()) {
            scheduleReturn(uuid);
            return;
        }

        // Wipe the delivery inventory immediately
        for (int i = 0; i < SIZE; i++) e.getView().getTopInventory().setItem(i, null);

        // total is copied into a final local so the scheduled lambda can capture it.
        final int dep = total;

        // The confirmation menu opens only if the player is still online. The UUID is removed from
        // the set either way, which ends the guard window.
        schedule(() -> {
            if (player.isOnline()) new ConfirmDeliveryGui(plugin, player, order, dep, deposited);
            PROCESSING.remove(uuid);
        });
    }

    // ---- Helpers ----

    private void returnAll(Inventory inv) {
        // Each remaining stack goes to the player's inventory and its slot is cleared, so the top
        // inventory ends empty.
        for (int i = 0; i < SIZE; i++) {
            ItemStack item = inv.getItem(i);
            if (item != null && !item.getType().isAir()) {
                player.getInventory().addItem(item);
                inv.setItem(i, null);
            }
        }
    }

    /**
     * Used by both the reject path and the empty path, so either way the player lands back in the
     * main menu and the guard entry is cleared.
     */
    private void scheduleReturn(UUID uuid) {
        schedule(() -> {
            if (player.isOnline()) new MainOrdersGui(plugin, player);
            PROCESSING.remove(uuid);
        });
    }

    /**
     * Both branches wait two ticks. On Folia the global region scheduler is used in place of the
     * Bukkit scheduler.
     */
    private void schedule(Runnable task) {
        if (plugin.isFolia()) {
            Bukkit.getGlobalRegionScheduler().runDelayed(plugin, t -> task.run(), 2L);
        } else {
            Bukkit.getScheduler().runTaskLater(plugin, task, 2L);
        }
    }

    /**
     * messages.yml is loaded from disk on each call, and every line of the chat message list is
     * sent in order.
     */
    private void sendMsg(String path) {
        YamlConfiguration m = YamlConfiguration.loadConfiguration(
                new File(plugin.getDataFolder(), "messages.yml"));
        for (String line : m.getStringList(path + ".module.chat.message")) {
            player.sendMessage(ColorUtil.color(line));
        }
    }

    /**
     * All three event types are removed, so none of this instance's handlers run after its first
     * handled close.
     */
    private void unregister() {
        InventoryClickEvent.getHandlerList().unregister(this);
        InventoryCloseEvent.getHandlerList().unregister(this);
        InventoryDragEvent.getHandlerList().unregister(this);
    }
}
