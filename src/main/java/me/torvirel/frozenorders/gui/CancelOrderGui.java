/*
 * Shows a three-row menu for cancelling one order, with a back button, a display of the order and
 * a confirm button. The constructor builds and opens the menu at once and registers the instance
 * as its own event listener. Clicks by the owning player in this inventory are cancelled and
 * routed by slot. Confirm asks the delivery manager to cancel the order, reports the refund or the
 * failure message in chat, and moves the player to the main orders menu. Back returns to the
 * order's edit menu, and closing the inventory unregisters the listener.
 */
package me.torvirel.frozenorders.gui;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import me.torvirel.frozenorders.FrozenOrders;
import me.torvirel.frozenorders.manager.DeliveryResult;
import me.torvirel.frozenorders.manager.OrderItem;
import me.torvirel.frozenorders.utils.ColorUtil;
import me.torvirel.frozenorders.utils.NumberUtil;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class CancelOrderGui implements Listener {

    /**
     * Slots index the 27-slot top inventory; back, display and confirm sit on the middle row in
     * the second, fifth and eighth columns.
     */
    private static final int SIZE        = 27;
    private static final int SLOT_BACK   = 10;
    private static final int SLOT_DISPLAY = 13;
    private static final int SLOT_CONFIRM = 16;

    private final FrozenOrders plugin;
    private final Player player;
    private final OrderItem order;
    private Inventory inventory;

    public CancelOrderGui(FrozenOrders plugin, Player player, OrderItem order) {
        this.plugin = plugin;
        this.player = player;
        this.order  = order;
        open();
    }

    private void open() {
        YamlConfiguration cfg = plugin.getGuiConfig("cancel-order");
        // The title is read from the key spelled titel; if that key is missing, the built-in title
        // is used.
        String title = cfg.getString("gui-settings.titel", "&8ᴏʀᴅᴇʀꜱ -> Cancel Order");
        this.inventory = Bukkit.createInventory(null, SIZE, ColorUtil.colorTitle(title));
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
        render();
        player.openInventory(inventory);
    }

    private void render() {
        // Every slot is filled with filler first, and the three buttons then overwrite their own
        // slots.
        for (int i = 0; i < SIZE; i++) inventory.setItem(i, GuiUtil.filler());
        YamlConfiguration cfg = plugin.getGuiConfig("cancel-order");

        inventory.setItem(SLOT_BACK,    makeBtn(cfg, "gui-settings.back"));
        inventory.setItem(SLOT_DISPLAY, buildOrderItem(cfg));
        inventory.setItem(SLOT_CONFIRM, makeBtn(cfg, "gui-settings.confirm"));
    }

    /**
     * Builds the middle display from a one-item stack of the order, naming the creator and filling
     * the lore placeholders; if the stack has no meta, it is returned as built.
     */
    private ItemStack buildOrderItem(YamlConfiguration cfg) {
        ItemStack item = order.buildItemStack(1);
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return item;

        String playerName = Bukkit.getOfflinePlayer(order.getCreator()).getName();
        // A creator whose name the server cannot resolve is shown as Unknown.
        if (playerName == null) playerName = "Unknown";

        meta.displayName(ColorUtil.color(
            cfg.getString("order_item.display_name", "&#D62020%player_name%'s &fOrder")
               .replace("%player_name%", playerName)));

        // An order counts as done when it is inactive, expired or fully delivered; done orders use
        // the expired lore and show Expired as the time remaining.
        boolean done = !order.isActive() || order.isExpired() || order.isFullyDelivered();
        String loreKey = done ? "order_item.lore.expired" : "order_item.lore.active";
        List<String> rawLore = cfg.getStringList(loreKey);
        // If the chosen lore list is empty or missing, the active lore is used instead.
        if (rawLore.isEmpty()) rawLore = cfg.getStringList("order_item.lore.active");

        List<String> lore = new ArrayList<>();
        // %total_paid% is the delivered amount times the unit price (10 delivered at 2.5 each
        // gives 25), while %total_price% comes from the order itself.
        for (String line : rawLore) {
            lore.add(line
                .replace("%item_name%",         order.getDisplayName())
                .replace("%price_per_item%",    NumberUtil.formatCurrency(plugin, order.getPricePerItem()))
                .replace("%total_delivered%",   NumberUtil.formatCurrency(plugin, order.getDeliveredAmount()))
                .replace("%total_amount%",      NumberUtil.formatCurrency(plugin, order.getRequestedAmount()))
                .replace("%total_paid%",        NumberUtil.formatCurrency(plugin, order.getDeliveredAmount() * order.getPricePerItem()))
                .replace("%total_price%",       NumberUtil.formatCurrency(plugin, order.getTotalPrice()))
                .replace("%player_name%",       playerName)
                .replace("%time_remaining%",    done ? "Expired" : GuiUtil.formatCountdown(order.getExpireDate()))
                .replace("%time_until_delete%", GuiUtil.formatCountdown(order.getDeletionDate()))
            );
        }
        meta.lore(ColorUtil.colorList(lore));
        item.setItemMeta(meta);
        return item;
    }

    /**
     * A missing title shows ?, and a missing or unknown material becomes STONE.
     */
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

    @EventHandler
    public void onClick(InventoryClickEvent e) {
        if (!(e.getWhoClicked() instanceof Player)) return;
        Player p = (Player) e.getWhoClicked();
        // Only the player this menu was opened for, and only this exact inventory, are handled
        // here.
        if (!p.getUniqueId().equals(player.getUniqueId())) return;
        if (!e.getInventory().equals(inventory)) return;
        // The click is cancelled before the slot check, so items cannot be moved in either half of
        // the view while this menu is open.
        e.setCancelled(true);
        int slot = e.getRawSlot();
        // Raw slots 0 to 26 are the menu; higher raw slots are the player's own inventory, and
        // negative ones are clicks outside the window.
        if (slot < 0 || slot >= SIZE) return;
        plugin.getSoundManager().playSound(player, "gui-click");

        switch (slot) {
            case SLOT_BACK:
                // Closing fires onClose, which unregisters this listener before the edit menu is
                // handed to GuiUtil.openNext.
                player.closeInventory();
                GuiUtil.openNext(plugin, player, () -> new EditOrderGui(plugin, player, order));
                break;
            case SLOT_CONFIRM: {
                DeliveryResult r = plugin.getOrderDeliveryManager().cancelOrder(player, order);
                player.closeInventory();
                // On failure, the manager's message is shown and the player goes back to the main
                // orders menu without any refund message.
                if (!r.isSuccess()) {
                    player.sendMessage(ColorUtil.color(r.getMessage()));
                    GuiUtil.openNext(plugin, player, () -> new MainOrdersGui(plugin, player));
                    break;
                }
                // The refund is the remaining amount times the unit price, so 30 remaining at 4.0
                // each gives 120, sent with a leading $.
                double refund = order.getRemainingAmount() * order.getPricePerItem();
                sendMsg("order-messages.order-cancelled-refunded",
                    "%refund_amount%", "$" + NumberUtil.formatCurrency(plugin, refund));
                sendMsg("order-messages.order-cancelled-success");
                GuiUtil.openNext(plugin, player, () -> new MainOrdersGui(plugin, player));
                break;
            }
        }
    }

    @EventHandler
    public void onClose(InventoryCloseEvent e) {
        // The listener is unregistered only when this player closes this menu, so closing any
        // other inventory leaves it in place.
        if (e.getPlayer().equals(player) && e.getInventory().equals(inventory)) {
            InventoryClickEvent.getHandlerList().unregister(this);
            InventoryCloseEvent.getHandlerList().unregister(this);
        }
    }

    /**
     * Loads messages.yml from the data folder on each call and sends each line under
     * key.module.chat.message, applying the arguments as search and replace pairs; an unpaired
     * last argument is ignored.
     */
    private void sendMsg(String key, String... r) {
        YamlConfiguration msg = YamlConfiguration.loadConfiguration(
            new File(plugin.getDataFolder(), "messages.yml"));
        for (String l : msg.getStringList(key + ".module.chat.message")) {
            for (int i = 0; i + 1 < r.length; i += 2) l = l.replace(r[i], r[i+1]);
            player.sendMessage(ColorUtil.color(l));
        }
    }

    private Material safeMat(String n) {
        // The name is looked up in upper case, and an unknown name or any exception gives STONE.
        try { Material m = Material.getMaterial(n.toUpperCase()); return m != null ? m : Material.STONE; }
        catch (Exception ex) { return Material.STONE; }
    }
}
