/*
 * Lists the viewing player's orders from the order manager in pages of 25. Slot 25 holds a page
 * arrow, and slot 26 holds a new-order button taken from the your-orders GUI config. Each render
 * re-reads the order list, clamps the page and stores the shown orders in displayed, whose indices
 * match slots 0-24, so onClick maps a slot straight back to its order. Clicking an order opens the
 * edit view, and the new-order button opens item selection. The arrow changes the page and redraws
 * in place. Handlers stay registered from open until the player closes this inventory.
 */
package me.torvirel.frozenorders.gui;

import java.util.ArrayList;
import java.util.List;

import me.torvirel.frozenorders.FrozenOrders;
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

/**
 * Shows the player's own orders; clicking one opens it for editing.
 * Also includes a "New Order" button in the last slot.
 *
 * Layout:
 *  Slots 0-24: up to 25 orders
 *  Slot 25:  Previous page, or next page on the first page
 *  Slot 26:  New Order
 */
public class YourOrdersGui implements Listener {

    /**
     * ITEM_SLOTS plus the arrow slot and SLOT_NEW fill SIZE exactly; the arrow slot, 25, is
     * written as a literal in the code below.
     */
    private static final int SIZE  = 27;
    private static final int ITEM_SLOTS = 25;
    private static final int SLOT_NEW   = 26;

    private final FrozenOrders plugin;
    private final Player player;
    private Inventory inventory;
    /**
     * Zero-based. onClick may step it past the last page, and render clamps it back.
     */
    private int page = 0;

    /**
     * Holds the current page's orders, where entry i is the order drawn in slot i; onClick depends
     * on this match.
     */
    private final List<OrderItem> displayed = new ArrayList<>();

    public YourOrdersGui(FrozenOrders plugin, Player player) {
        this.plugin = plugin;
        this.player = player;
        open();
    }

    private void open() {
        inventory = Bukkit.createInventory(null, SIZE,
                ColorUtil.colorTitle(plugin.getGuiConfig("your-orders").getString("gui-settings.titel", "&8ᴏʀᴅᴇʀꜱ -> Your Orders")));
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
        render();
        player.openInventory(inventory);
    }

    private void render() {
        // Clearing first removes the previous page's items before anything is redrawn.
        inventory.clear();
        YamlConfiguration cfg = plugin.getGuiConfig("your-orders");
        List<OrderItem> all = plugin.getOrderManager().getPlayerOrders(player.getUniqueId());
        // Example: 26 orders gives ceil(26/25) = 2 pages, and zero orders still counts as one
        // page. A page past the end, such as after orders are removed or the arrow steps forward
        // on a single page, falls back to the last page.
        int maxPages = Math.max(1, (int) Math.ceil((double) all.size() / ITEM_SLOTS));
        if (page >= maxPages) page = Math.max(0, maxPages - 1);

        displayed.clear();
        int start = page * ITEM_SLOTS;
        // Example: page 1 with 26 orders gives start 25, so the loop runs for index 25 only and
        // shows one order.
        for (int i = start; i < Math.min(start + ITEM_SLOTS, all.size()); i++) {
            displayed.add(all.get(i));
        }

        for (int i = 0; i < ITEM_SLOTS; i++) {
            if (i < displayed.size()) {
                inventory.setItem(i, buildOrderItem(displayed.get(i), cfg));
            } else {
                // Unused order slots stay empty rather than filler, and clicks there match no
                // order.
                inventory.setItem(i, null);
            }
        }

        // The previous arrow appears when an earlier page exists, else the next arrow when a later
        // page exists; a single page gets filler.
        if (page > 0)  inventory.setItem(25, GuiUtil.named(Material.ARROW, "&#D62020ᴘʀᴇᴠ"));
        else if (page < maxPages - 1) inventory.setItem(25, GuiUtil.named(Material.ARROW, "&#D62020ɴᴇxᴛ"));
        else inventory.setItem(25, GuiUtil.filler());

        inventory.setItem(SLOT_NEW, makeBtn(cfg, "gui-settings.new_order"));
    }

    private ItemStack buildOrderItem(OrderItem order, YamlConfiguration cfg) {
        ItemStack item = order.buildItemStack(1);
        ItemMeta meta  = item.getItemMeta();
        if (meta == null) return item;

        // The viewer's name is used as the owner, since the list was fetched by the viewer's own
        // id.
        String ownerName = player.getName();

        // Display name
        meta.displayName(ColorUtil.color(cfg.getString("order_item.display_name", "&#D62020%player_name%'s &fOrder")
                .replace("%player_name%", ownerName)));

        // Lore - use different lore depending on state
        String loreKey;
        // Fully delivered, inactive and expired orders all get the expired template.
        if (order.isFullyDelivered() || (!order.isActive() || order.isExpired())) {
            loreKey = "order_item.lore.expired";
        } else {
            loreKey = "order_item.lore.active";
        }
        List<String> loreTemplate = cfg.getStringList(loreKey);
        // Fallback to active lore if expired not defined
        if (loreTemplate.isEmpty()) loreTemplate = cfg.getStringList("order_item.lore.active");

        List<String> lore = new ArrayList<>();
        for (String line : loreTemplate) {
            // Same substitutions as the single-order view, except that %time_until_delete% is
            // filled from the deletion date in every state. Example: 3 delivered at 4 each gives a
            // total_paid of 12.
            lore.add(line
                    .replace("%item_name%",        order.getDisplayName())
                    .replace("%price_per_item%",   NumberUtil.formatCurrency(plugin, order.getPricePerItem()))
                    .replace("%total_delivered%",  NumberUtil.formatCurrency(plugin, order.getDeliveredAmount()))
                    .replace("%total_amount%",     NumberUtil.formatCurrency(plugin, order.getRequestedAmount()))
                    .replace("%total_paid%",       NumberUtil.formatCurrency(plugin, order.getDeliveredAmount() * order.getPricePerItem()))
                    .replace("%total_price%",      NumberUtil.formatCurrency(plugin, order.getTotalPrice()))
                    .replace("%player_name%",      ownerName)
                    .replace("%time_remaining%",   order.isFullyDelivered() || !order.isActive() || order.isExpired()
                            ? "Expired" : GuiUtil.formatCountdown(order.getExpireDate()))
                    .replace("%time_until_delete%", GuiUtil.formatCountdown(order.getDeletionDate())));
        }
        meta.lore(ColorUtil.colorList(lore));
        item.setItemMeta(meta);
        return item;
    }

    private ItemStack makeBtn(YamlConfiguration cfg, String path) {
        // Each button reads titel, item and lore under its path. A missing title shows ?, and a
        // missing item falls back to MAP.
        String name = cfg.getString(path + ".titel", "?");
        Material mat = safeMat(cfg.getString(path + ".item", "MAP"));
        List<String> lore = cfg.getStringList(path + ".lore");
        ItemStack item = new ItemStack(mat);
        ItemMeta meta  = item.getItemMeta();
        if (meta != null) {
            meta.displayName(ColorUtil.color(name));
            meta.lore(ColorUtil.colorList(lore));
            item.setItemMeta(meta);
        }
        return item;
    }

    @EventHandler
    public void onClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player p)) return;
        if (!p.getUniqueId().equals(player.getUniqueId())) return;
        if (!event.getInventory().equals(inventory)) return;
        event.setCancelled(true);

        int slot = event.getRawSlot();
        if (slot < 0 || slot >= SIZE) return;
        plugin.getSoundManager().playSound(player, "gui-click");

        // The size check ignores empty order slots. The lambda reads displayed at the captured
        // slot only when openNext builds the edit view.
        if (slot < ITEM_SLOTS && slot < displayed.size()) {
            player.closeInventory();
            GuiUtil.openNext(plugin, player, () -> new EditOrderGui(plugin, player, displayed.get(slot)));
        } else if (slot == SLOT_NEW) {
            player.closeInventory();
            GuiUtil.openNext(plugin, player, () -> new SelectItemGui(plugin, player));
        }

        // This runs after the branches above. Slot 25 is neither an order slot nor SLOT_NEW: it
        // steps back a page, or forward from the first page, and redraws in place. render pulls
        // the page back when there is no next page.
        if (slot == 25 && page > 0) { page--; render(); }
        else if (slot == 25) { page++; render(); }
    }

    @EventHandler
    public void onClose(InventoryCloseEvent event) {
        if (!event.getPlayer().equals(player)) return;
        if (!event.getInventory().equals(inventory)) return;
        // Unregistering from both handler lists on close ends this view's event handling.
        InventoryClickEvent.getHandlerList().unregister(this);
        InventoryCloseEvent.getHandlerList().unregister(this);
    }

    private Material safeMat(String name) {
        // Matching upper-cases the configured name first. An unknown name or any exception yields
        // STONE, so the button is still drawn.
        try { Material m = Material.getMaterial(name.toUpperCase()); return m != null ? m : Material.STONE; }
        catch (Exception e) { return Material.STONE; }
    }
}
