/*
 * Shows a three-row menu that asks a player to confirm delivering stacks they offered for an
 * order. The constructor copies the offered stacks, builds and opens the menu and registers itself
 * as a listener. Clicks and drags into the menu are cancelled. Cancel gives every stack back,
 * while Confirm checks the stacks and the current order again before passing them to the delivery
 * manager. The static PROCESSED set links the click handlers to onClose: a player is marked before
 * the menu closes, so closing without a decision returns the items and closing after one does not.
 * After either decision, the main orders menu opens two ticks later.
 */
package me.torvirel.frozenorders.gui;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import me.torvirel.frozenorders.FrozenOrders;
import me.torvirel.frozenorders.manager.DeliveryResult;
import me.torvirel.frozenorders.manager.ItemMatcher;
import me.torvirel.frozenorders.manager.OrderItem;
import me.torvirel.frozenorders.utils.ColorUtil;
import me.torvirel.frozenorders.utils.NumberUtil;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class ConfirmDeliveryGui implements Listener {

    // 3x9 layout
    // slot 11 = Cancel, slot 13 = Order Info, slot 15 = Confirm
    private static final int SIZE         = 27;
    private static final int SLOT_CANCEL  = 11;
    private static final int SLOT_DISPLAY = 13;
    private static final int SLOT_CONFIRM = 15;

    private final FrozenOrders plugin;
    private final Player player;
    private final OrderItem order;
    private final int totalAmount;
    private final List<ItemStack> items;

    private Inventory inventory;

    /**
     * Player UUIDs whose confirm or cancel is being handled, shared by all instances. A second
     * click cannot deliver twice, and onClose skips returning items for these players. Concurrent,
     * since on Folia the players' events and the scheduled tasks run on different threads.
     */
    private static final Set<UUID> PROCESSED = ConcurrentHashMap.newKeySet();

    public ConfirmDeliveryGui(FrozenOrders plugin, Player player, OrderItem order, int totalAmount, List<ItemStack> items) {
        this.plugin      = plugin;
        this.player      = player;
        this.order       = order;
        this.totalAmount = totalAmount;
        // The list is copied, so removing entries here leaves the caller's list unchanged.
        this.items       = new ArrayList<>(items);
        open();
    }

    private void open() {
        YamlConfiguration cfg = plugin.getGuiConfig("confirm-delivery");
        String title = cfg.getString("gui-settings.titel", "&8ᴏʀᴅᴇʀꜱ -> Confirm Delivery");
        this.inventory = Bukkit.createInventory(null, SIZE, ColorUtil.colorTitle(title));
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
        render();
        player.openInventory(inventory);
    }

    private void render() {
        for (int i = 0; i < SIZE; i++) inventory.setItem(i, GuiUtil.filler());
        YamlConfiguration cfg = plugin.getGuiConfig("confirm-delivery");

        inventory.setItem(SLOT_CANCEL,  makeBtn(cfg, "gui-settings.cancel"));
        inventory.setItem(SLOT_DISPLAY, buildOrderDisplay(cfg));
        inventory.setItem(SLOT_CONFIRM, makeBtn(cfg, "gui-settings.confirm"));
    }

    private ItemStack buildOrderDisplay(YamlConfiguration cfg) {
        ItemStack item = order.buildItemStack(1);
        ItemMeta meta  = item.getItemMeta();
        if (meta == null) return item;

        String ownerName   = getOwnerName();
        // The display caps the amount at what the order still needs: with 100 offered and 40
        // remaining it shows 40, priced at 40 times the unit price.
        int deliverAmount  = Math.min(totalAmount, order.getRemainingAmount());
        double totalPrice  = deliverAmount * order.getPricePerItem();

        meta.displayName(ColorUtil.color(
            cfg.getString("order_display.display_name", "&#D62020%player_name%'s &fOrder")
               .replace("%player_name%", ownerName)));

        List<String> rawLore = cfg.getStringList("order_display.lore");
        List<String> lore = new ArrayList<>();
        for (String line : rawLore) {
            lore.add(line
                .replace("%amount%",         NumberUtil.formatCurrency(plugin, deliverAmount))
                .replace("%item_name%",      order.getDisplayName())
                .replace("%price_per_item%", NumberUtil.formatCurrency(plugin, order.getPricePerItem()))
                .replace("%total_price%",    NumberUtil.formatCurrency(plugin, totalPrice))
                .replace("%player_name%",    ownerName)
            );
        }
        meta.lore(ColorUtil.colorList(lore));
        item.setItemMeta(meta);
        return item;
    }

    private ItemStack makeBtn(YamlConfiguration cfg, String path) {
        String title = cfg.getString(path + ".titel", "?");
        Material mat = safeMat(cfg.getString(path + ".item", "STONE"));
        List<String> lore = cfg.getStringList(path + ".lore");
        ItemStack item = new ItemStack(mat);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.displayName(ColorUtil.color(title));
            meta.lore(ColorUtil.colorList(lore));
            item.setItemMeta(meta);
        }
        return item;
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onClick(InventoryClickEvent e) {
        if (!(e.getWhoClicked() instanceof Player)) return;
        Player p = (Player) e.getWhoClicked();
        if (!p.getUniqueId().equals(player.getUniqueId())) return;
        if (!e.getInventory().equals(inventory)) return;

        // The click is cancelled before the top-inventory check, so clicks in the player's own
        // inventory are blocked too; only clicks in the menu are routed, by their slot in that
        // inventory.
        e.setCancelled(true);

        if (e.getClickedInventory() == null || !e.getClickedInventory().equals(e.getView().getTopInventory())) return;

        plugin.getSoundManager().playSound(player, "gui-click");

        if (e.getSlot() == SLOT_CANCEL) {
            handleCancel();
        } else if (e.getSlot() == SLOT_CONFIRM) {
            handleConfirm();
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onDrag(InventoryDragEvent e) {
        if (!(e.getWhoClicked() instanceof Player)) return;
        if (!((Player) e.getWhoClicked()).getUniqueId().equals(player.getUniqueId())) return;
        if (!e.getInventory().equals(inventory)) return;
        // A drag is blocked only when it touches raw slots 0 to 26, so drags wholly inside the
        // player's inventory still go through.
        if (e.getRawSlots().stream().anyMatch(s -> s < SIZE)) e.setCancelled(true);
    }

    @EventHandler
    public void onClose(InventoryCloseEvent e) {
        if (!(e.getPlayer() instanceof Player)) return;
        if (!((Player) e.getPlayer()).getUniqueId().equals(player.getUniqueId())) return;
        if (!e.getInventory().equals(inventory)) return;
        UUID id = player.getUniqueId();
        // With no mark, the menu was closed without a decision, so the held stacks go back and the
        // nothing-to-deliver message is sent; a marked player's stacks were already handled by the
        // click handler.
        if (!PROCESSED.contains(id)) {
            returnItems();
            sendMsg("order-messages.nothing-to-deliver");
        }
        // The mark is cleared here because the close in closeAndReturn runs this handler; the
        // scheduled task clears it again later.
        PROCESSED.remove(id);
        unregister();
    }

    /**
     * The player is marked first, so a second confirm click is ignored and the close at the end
     * does not return the items again.
     */
    private void handleConfirm() {
        UUID id = player.getUniqueId();
        if (PROCESSED.contains(id)) return;
        PROCESSED.add(id);

        // re-validate
        for (ItemStack it : items) {
            // Each stack is matched against the order again, using the ignore-lore setting; a
            // single mismatch returns every stack and aborts.
            if (!ItemMatcher.matches(it, order, plugin.getOrderManager().isDeliveringCheckIgnoreLore())) {
                returnItems();
                sendMsg("order-messages.nothing-to-deliver");
                plugin.getSoundManager().playSound(player, "error");
                closeAndReturn(id);
                return;
            }
        }

        // find fresh order
        OrderItem fresh = plugin.getOrderManager().getOrderItemByUuid(order.getOrderUuid());
        if (fresh == null || !fresh.isActive() || fresh.getRemainingAmount() <= 0) {
            returnItems();
            sendMsg("order-messages.order-missing-on-confirm");
            plugin.getSoundManager().playSound(player, "error");
            closeAndReturn(id);
            return;
        }

        // With 100 offered and 64 remaining, 64 are sold and returnExcess(64) gives the other 36
        // back.
        int sellAmount = Math.min(totalAmount, fresh.getRemainingAmount());
        if (totalAmount > fresh.getRemainingAmount()) returnExcess(fresh.getRemainingAmount());

        DeliveryResult result = plugin.getOrderDeliveryManager().deliverItems(
            player, fresh, sellAmount, items.subList(0, Math.min(items.size(), sellAmount)));

        // On failure, the remaining stacks go back and the manager's message is shown in red; on
        // success, nothing is returned here.
        if (!result.isSuccess()) {
            returnItems();
            player.sendMessage(ColorUtil.color("&#D62020" + result.getMessage()));
            plugin.getSoundManager().playSound(player, "error");
        } else {
            plugin.getSoundManager().playSound(player, "deliver_success");
        }

        // Runs in both outcomes while the player is still marked, so the close does not return
        // items.
        closeAndReturn(id);
    }

    private void handleCancel() {
        UUID id = player.getUniqueId();
        if (PROCESSED.contains(id)) return;
        PROCESSED.add(id);
        returnItems();
        closeAndReturn(id);
    }

    /**
     * Iterates over a copy and then clears the list, so a later call returns nothing; null and air
     * entries are skipped.
     */
    private void returnItems() {
        for (ItemStack it : new ArrayList<>(items)) {
            if (it != null && !it.getType().isAir()) player.getInventory().addItem(it);
        }
        items.clear();
    }

    // Keeps up to maxAmount items for delivery and gives the rest back to the player
    private void returnExcess(int maxAmount) {
        // For stacks of 32, 48 and 16 with maxAmount 64, the 32 is kept (32 left), the 48 is cut
        // to 32 with 16 returned, and the 16 is returned and removed from the list.
        int used = maxAmount;
        for (ItemStack it : new ArrayList<>(items)) {
            if (used <= 0) { player.getInventory().addItem(it); items.remove(it); continue; }
            int a = it.getAmount();
            if (a <= used) { used -= a; }
            else { ItemStack r = it.clone(); r.setAmount(a - used); player.getInventory().addItem(r); it.setAmount(used); used = 0; }
        }
    }

    /**
     * The close runs onClose while the mark is still set; two ticks later the main menu opens only
     * if the player is still online, and the mark is cleared.
     */
    private void closeAndReturn(UUID id) {
        player.closeInventory();
        schedule(() -> {
            if (player.isOnline()) new MainOrdersGui(plugin, player);
            PROCESSED.remove(id);
        });
    }

    private void schedule(Runnable r) {
        // On Folia the global region scheduler is used, elsewhere the Bukkit scheduler; both wait
        // two ticks.
        if (plugin.isFolia()) Bukkit.getGlobalRegionScheduler().runDelayed(plugin, t -> r.run(), 2);
        else Bukkit.getScheduler().runTaskLater(plugin, r, 2);
    }

    /**
     * Loads messages.yml on each call and sends each line under key.module.chat.message with the
     * arguments applied as search and replace pairs.
     */
    private void sendMsg(String key, String... r) {
        YamlConfiguration msg = YamlConfiguration.loadConfiguration(
            new File(plugin.getDataFolder(), "messages.yml"));
        for (String l : msg.getStringList(key + ".module.chat.message")) {
            for (int i = 0; i + 1 < r.length; i += 2) l = l.replace(r[i], r[i+1]);
            player.sendMessage(ColorUtil.color(l));
        }
    }

    /**
     * Uses an online player's name first, then the offline record's name, and Unknown if neither
     * is known.
     */
    private String getOwnerName() {
        Player o = Bukkit.getPlayer(order.getCreator());
        if (o != null) return o.getName();
        String n = Bukkit.getOfflinePlayer(order.getCreator()).getName();
        return n != null ? n : "Unknown";
    }

    /**
     * All three handlers are removed, so a closed menu stops cancelling this player's events.
     */
    private void unregister() {
        InventoryClickEvent.getHandlerList().unregister(this);
        InventoryCloseEvent.getHandlerList().unregister(this);
        InventoryDragEvent.getHandlerList().unregister(this);
    }

    private Material safeMat(String n) {
        // The name is looked up in upper case, and an unknown name or any exception gives STONE.
        try { Material m = Material.getMaterial(n.toUpperCase()); return m != null ? m : Material.STONE; }
        catch (Exception e) { return Material.STONE; }
    }
}
