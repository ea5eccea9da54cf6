/*
 * Shows one order in a three-row menu with a display of the order, a cancel button, a collect
 * button and a back button. The constructor builds the inventory at once, registers the instance
 * as a listener, fills it and opens it for the player. Clicks in this view by that player are
 * cancelled and dispatched by raw slot. Collect runs the delivery manager and redraws in place,
 * while cancel and back close the view and schedule the next menu through GuiUtil.openNext.
 * Closing this inventory unregisters both handlers, so each instance listens only while its menu
 * is open.
 */
package me.torvirel.frozenorders.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import me.torvirel.frozenorders.FrozenOrders;
import me.torvirel.frozenorders.manager.DeliveryResult;
import me.torvirel.frozenorders.manager.OrderItem;
import me.torvirel.frozenorders.utils.ColorUtil;
import me.torvirel.frozenorders.utils.NumberUtil;

import net.kyori.adventure.text.Component;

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

/**
 * Edit order
 * <p>
 * | 0 1 2 | 3 4 5 | 6 7 8 |
 * | 9 10 11 | 12 13 14 | 15 16 17 |
 * | 18 19 20 | 21 22 23 | 24 25 26 |
 */
public class EditOrderGui implements Listener {

    /**
     * Three rows of nine; onClick ignores raw slots outside 0 to 26, which belong to the player's
     * own inventory below.
     */
    private static final int SIZE = 27;

    private static final int SLOT_DISPLAY = 10;
    private static final int SLOT_CANCEL = 13;
    private static final int SLOT_COLLECT = 15;
    private static final int SLOT_BACK = 18;

    /**
     * None of these slots overlap the four button slots, so drawing fillers first never hides a
     * button; unlisted slots such as 3 to 8 stay empty.
     */
    private static final Set<Integer> FILLER_SLOTS = Set.of(0, 1, 2, 9, 11, 19, 20);

    private final FrozenOrders plugin;
    private final Player player;
    private final OrderItem order;
    private Inventory inventory;

    public EditOrderGui(FrozenOrders plugin, Player player, OrderItem order) {
        this.plugin = plugin;
        this.player = player;
        this.order = order;
        open();
    }

    private void open() {
        inventory = Bukkit.createInventory(null, SIZE, ColorUtil.colorTitle(
                plugin.getGuiConfig("edit-order").getString("gui-settings.titel", "&8ᴏʀᴅᴇʀꜱ -> Edit Order")));
        // Each opened menu adds its own listener, which is removed only in onClose.
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
        render();
        player.openInventory(inventory);
    }

    private void render() {
        // Clearing first lets a redraw after a collect replace every slot.
        inventory.clear();
        YamlConfiguration gui = plugin.getGuiConfig("edit-order");

        for (int slot : FILLER_SLOTS) inventory.setItem(slot, GuiUtil.filler());

        inventory.setItem(SLOT_DISPLAY, buildOrderItem(gui));
        inventory.setItem(SLOT_CANCEL, makeBtn(gui, "gui-settings.cancel"));

        // Collect with available count shown in lore
        int avail = order.getAvailableToCollect();
        // With nothing to collect, the disabled section supplies its own title, material and lore,
        // but onClick still calls collectItems for this slot either way.
        String collectPath = avail > 0 ? "gui-settings.collect" : "gui-settings.collect_disabled";
        ItemStack collectBtn = makeBtn(gui, collectPath);

        // Inject the available count into the lore dynamically
        ItemMeta meta = collectBtn.getItemMeta();
        if (meta != null) {
            // makeBtn already set the lore without placeholders, so the same list is read again
            // and replaces it with %available% filled in; with avail 5, "Collect %available%"
            // becomes "Collect 5".
            List<String> rawLore = gui.getStringList(collectPath + ".lore");
            List<Component> loreComps = new ArrayList<>();
            for (String l : rawLore) {
                loreComps.add(ColorUtil.color(l.replace("%available%", String.valueOf(avail))));
            }
            meta.lore(loreComps);
            collectBtn.setItemMeta(meta);
        }
        inventory.setItem(SLOT_COLLECT, collectBtn);

        inventory.setItem(SLOT_BACK, makeBtn(gui, "gui-settings.back"));
    }

    private ItemStack buildOrderItem(YamlConfiguration gui) {
        ItemStack stack = order.buildItemStack(1);
        ItemMeta meta = stack.getItemMeta();
        if (meta == null) return stack;

        // The name is null when the server has no record of the creator, which shows as "Unknown".
        String ownerName = Bukkit.getOfflinePlayer(order.getCreator()).getName();
        if (ownerName == null) ownerName = "Unknown";
        meta.displayName(ColorUtil.color(gui.getString("order_item.display_name", "&#D62020%player_name%'s &fOrder")
                .replace("%player_name%", ownerName)));

        // Inactive or fully delivered orders also use the expired lore, and an empty or missing
        // expired list falls back to the active lore.
        boolean expired = order.isExpired() || !order.isActive() || order.isFullyDelivered();
        String lorePath = expired ? "order_item.lore.expired" : "order_item.lore.active";
        List<String> raw = gui.getStringList(lorePath);
        if (raw.isEmpty()) raw = gui.getStringList("order_item.lore.active");

        List<String> lines = new ArrayList<>();
        for (String line : raw) {
            // %total_paid% is delivered times price per item; 12 delivered at 2.5 gives 30 before
            // formatting. %time_remaining% reads "Expired" whenever the flag is set, even if the
            // expiry date is still ahead.
            lines.add(line
                    .replace("%item_name%", order.getDisplayName())
                    .replace("%price_per_item%", NumberUtil.formatCurrency(plugin, order.getPricePerItem()))
                    .replace("%total_delivered%", NumberUtil.formatCurrency(plugin, order.getDeliveredAmount()))
                    .replace("%total_amount%", NumberUtil.formatCurrency(plugin, order.getRequestedAmount()))
                    .replace("%total_paid%", NumberUtil.formatCurrency(plugin, order.getDeliveredAmount() * order.getPricePerItem()))
                    .replace("%total_price%", NumberUtil.formatCurrency(plugin, order.getTotalPrice()))
                    .replace("%player_name%", ownerName)
                    .replace("%time_remaining%", expired ? "Expired" : GuiUtil.formatCountdown(order.getExpireDate()))
                    .replace("%time_until_delete%", GuiUtil.formatCountdown(order.getDeletionDate()))
            );
        }
        meta.lore(ColorUtil.colorList(lines));
        stack.setItemMeta(meta);
        return stack;
    }

    private ItemStack makeBtn(YamlConfiguration gui, String path) {
        // A missing title shows "?" and a missing or unknown material becomes STONE through
        // safeMat.
        String title = gui.getString(path + ".titel", "?");
        Material mat = safeMat(gui.getString(path + ".item", "STONE"));
        List<String> lore = gui.getStringList(path + ".lore");
        ItemStack stack = new ItemStack(mat);
        ItemMeta meta = stack.getItemMeta();
        if (meta != null) {
            meta.displayName(ColorUtil.color(title));
            meta.lore(ColorUtil.colorList(lore));
            stack.setItemMeta(meta);
        }
        return stack;
    }

    @EventHandler
    public void onClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player p)) return;
        if (!p.getUniqueId().equals(player.getUniqueId())) return;
        if (!event.getInventory().equals(inventory)) return;
        // getInventory is the top inventory of the view, so clicks in the player's own inventory
        // while this menu is open are cancelled too, which blocks shift-click moves.
        event.setCancelled(true);
        int slot = event.getRawSlot();
        if (slot < 0 || slot >= SIZE) return;
        plugin.getSoundManager().playSound(player, "gui-click");
        switch (slot) {
            case SLOT_CANCEL -> {
                // Closing fires onClose, which unregisters this instance before the next menu
                // opens a tick later or on the player's Folia scheduler.
                player.closeInventory();
                GuiUtil.openNext(plugin, player, () -> new CancelOrderGui(plugin, player, order));
            }
            case SLOT_COLLECT -> {
                DeliveryResult r = plugin.getOrderDeliveryManager().collectItems(player, order);
                if (r.isSuccess()) {
                    plugin.getSoundManager().playSound(player, "deliver_success");
                } else {
                    player.sendMessage(ColorUtil.color(r.getMessage()));
                    plugin.getSoundManager().playSound(player, "error");
                }
                // The menu stays open; redrawing updates the collect button count and the order
                // lore after the collection.
                render();
            }
            case SLOT_BACK -> {
                player.closeInventory();
                GuiUtil.openNext(plugin, player, () -> new YourOrdersGui(plugin, player));
            }
            default -> {
            }
        }
    }

    @EventHandler
    public void onClose(InventoryCloseEvent event) {
        // Both checks are needed so that closing some other inventory does not detach this
        // listener.
        if (event.getPlayer().equals(player) && event.getInventory().equals(inventory)) {
            InventoryClickEvent.getHandlerList().unregister(this);
            InventoryCloseEvent.getHandlerList().unregister(this);
        }
    }

    private Material safeMat(String n) {
        try {
            // Upper-casing lets the config use lowercase names; an unknown name gives null and any
            // exception also falls back to STONE.
            Material m = Material.getMaterial(n.toUpperCase());
            return m != null ? m : Material.STONE;
        } catch (Exception e) {
            return Material.STONE;
        }
    }
}
