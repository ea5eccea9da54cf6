/*
 * Builds a 27-slot chest view of one order and fills it with filler panes. The order's own item
 * gets name and lore from config. Which buttons appear depends on whether the viewer created the
 * order or holds the frozenorders.admin permission. The constructor creates the inventory,
 * registers this object as a listener, draws it and opens it for the player. Clicks from that
 * player in that inventory are cancelled and routed to the delivery view, the edit view or the
 * main list, each opened through GuiUtil.openNext after this one is closed. Closing the inventory
 * unregisters both handlers.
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
 * Shows details of a single order with actions depending on the viewer's role.
 *
 * Layout:
 *  [11] Display (non-interactive info item)
 *  [13] DELIVER action (non-creator or admin, while the order is open)
 *  [15] EDIT ORDER (creator or admin)
 *  [22] Back
 */
public class ViewOrderGui implements Listener {

    /**
     * Slots are raw indices into a 3x9 chest, so SIZE must stay a multiple of nine and every slot
     * constant must stay below it.
     */
    private static final int SIZE           = 27;
    private static final int SLOT_DISPLAY   = 11;
    private static final int SLOT_ACTION    = 13;   // Deliver
    private static final int SLOT_OWNER     = 15;   // Manage (creator/admin)
    private static final int SLOT_BACK      = 22;

    private final FrozenOrders plugin;
    private final Player player;
    private final OrderItem order;
    private Inventory inventory;

    public ViewOrderGui(FrozenOrders plugin, Player player, OrderItem order) {
        this.plugin = plugin;
        this.player = player;
        this.order  = order;
        open();
    }

    private void open() {
        // The title is built from the creator's name before anything is drawn. With a null holder,
        // the handlers recognise this view by comparing against the stored inventory object.
        inventory = Bukkit.createInventory(null, SIZE, ColorUtil.colorTitle("&8" + getOwnerName() + "'s Order"));
        // Registering before the inventory opens means the first click is already seen. onClose
        // undoes the registration, so listeners do not pile up as views are reopened.
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
        render();
        player.openInventory(inventory);
    }

    private void render() {
        // Every slot gets filler first, so any button slot skipped for the viewer's role (13 or
        // 15) still shows filler.
        for (int i = 0; i < SIZE; i++) inventory.setItem(i, GuiUtil.filler());

        inventory.setItem(SLOT_DISPLAY, buildOrderItem());

        boolean isOwner = order.getCreator().equals(player.getUniqueId());
        boolean isAdmin = player.hasPermission("frozenorders.admin");

        // Admins see both buttons, even on their own orders. Example: a creator without the
        // permission has isOwner true and isAdmin false, so deliver is hidden and edit is shown.
        if (!isOwner || isAdmin) {
            // Deliver is offered only while the order is active, not expired and not fully
            // delivered; otherwise slot 13 keeps its filler.
            if (order.isActive() && !order.isExpired() && !order.isFullyDelivered()) {
                List<String> lore = new ArrayList<>();
                lore.add("&fPlace matching items to deliver");
                lore.add("&#D62020$" + NumberUtil.formatCurrency(plugin, order.getPricePerItem()) + " &feach");
                lore.add("&7Remaining: &f" + NumberUtil.formatCurrency(plugin, order.getRemainingAmount()));
                inventory.setItem(SLOT_ACTION, GuiUtil.named(Material.HOPPER, "&#D62020ᴅᴇʟɪᴠᴇʀ", lore));
            }
        }

        if (isOwner || isAdmin) {
            int available = order.getAvailableToCollect();
            List<String> lore = new ArrayList<>();
            // The collect hint is added only when getAvailableToCollect is above zero, while the
            // manage line is added in every case.
            if (available > 0) lore.add("&#D62020" + available + " item(s) ready to collect!");
            lore.add("&fManage / cancel your order");
            inventory.setItem(SLOT_OWNER, GuiUtil.named(Material.ANVIL, "&#D62020ᴇᴅɪᴛ ᴏʀᴅᴇʀ", lore));
        }

        inventory.setItem(SLOT_BACK, GuiUtil.named(Material.RED_STAINED_GLASS_PANE, "&#D62020ʙᴀᴄᴋ",
                List.of("&fClick to go back")));
    }

    private ItemStack buildOrderItem() {
        // Starts from a one-item stack of the ordered item. If the stack has no meta, it is
        // returned plain, with no custom name or lore.
        ItemStack item = order.buildItemStack(1);
        ItemMeta meta  = item.getItemMeta();
        if (meta == null) return item;

        String ownerName = getOwnerName();

        YamlConfiguration cfg = plugin.getGuiConfig("main");
        // The name template comes from the main GUI config, with a built-in default when the key
        // is missing; %player_name% becomes the creator's name.
        meta.displayName(ColorUtil.color(cfg.getString("order_item.display_name", "&#D62020%player_name%'s &fOrder")
                .replace("%player_name%", ownerName)));

        // Only the active lore template is read here, whatever state the order is in. If the list
        // is absent, getStringList yields an empty list and the item has no lore lines.
        List<String> loreTemplate = cfg.getStringList("order_item.lore.active");
        List<String> lore = new ArrayList<>();
        for (String line : loreTemplate) {
            // Each placeholder is replaced in turn. total_paid is derived as delivered times price
            // per item, so 12 delivered at 5 each gives 60 before formatting. time_remaining falls
            // back to Expired once the order is inactive or past expiry.
            lore.add(line
                    .replace("%item_name%",       order.getDisplayName())
                    .replace("%price_per_item%",  NumberUtil.formatCurrency(plugin, order.getPricePerItem()))
                    .replace("%total_delivered%", NumberUtil.formatCurrency(plugin, order.getDeliveredAmount()))
                    .replace("%total_amount%",    NumberUtil.formatCurrency(plugin,  order.getRequestedAmount()))
                    .replace("%total_paid%",      NumberUtil.formatCurrency(plugin, order.getDeliveredAmount() * order.getPricePerItem()))
                    .replace("%total_price%",     NumberUtil.formatCurrency(plugin, order.getTotalPrice()))
                    .replace("%player_name%",     ownerName)
                    .replace("%time_remaining%",  order.isActive() && !order.isExpired()
                            ? GuiUtil.formatCountdown(order.getExpireDate()) : "Expired"));
        }
        meta.lore(ColorUtil.colorList(lore));
        item.setItemMeta(meta);
        return item;
    }

    @EventHandler
    public void onClick(InventoryClickEvent event) {
        // Every open view receives every click, so the clicker and then the inventory must match
        // this view before the event is cancelled; clicks elsewhere are left alone.
        if (!(event.getWhoClicked() instanceof Player p)) return;
        if (!p.getUniqueId().equals(player.getUniqueId())) return;
        if (!event.getInventory().equals(inventory)) return;
        event.setCancelled(true);

        int slot = event.getRawSlot();
        // Raw slots from 27 up belong to the player's own inventory, and negative values come from
        // clicks outside the window. Both are cancelled but do nothing and play no sound.
        if (slot < 0 || slot >= SIZE) return;
        plugin.getSoundManager().playSound(player, "gui-click");

        // Roles are worked out again at click time instead of being kept from render.
        boolean isOwner = order.getCreator().equals(player.getUniqueId());
        boolean isAdmin = player.hasPermission("frozenorders.admin");

        // The same roles as the buttons shown by render.
        if (slot == SLOT_ACTION && (!isOwner || isAdmin)) {
            // Closing here fires onClose, which unregisters this listener before openNext builds
            // the delivery view.
            player.closeInventory();
            GuiUtil.openNext(plugin, player, () -> new OrderDeliveryGui(plugin, player, order));
        }
        if (slot == SLOT_OWNER && (isOwner || isAdmin)) {
            player.closeInventory();
            GuiUtil.openNext(plugin, player, () -> new EditOrderGui(plugin, player, order));
        }
        if (slot == SLOT_BACK) {
            player.closeInventory();
            GuiUtil.openNext(plugin, player, () -> new MainOrdersGui(plugin, player));
        }
    }

    @EventHandler
    public void onClose(InventoryCloseEvent event) {
        if (!event.getPlayer().equals(player)) return;
        if (!event.getInventory().equals(inventory)) return;
        // Both handler lists must drop this instance; once they do, it gets no more events, even
        // for the same inventory object.
        InventoryClickEvent.getHandlerList().unregister(this);
        InventoryCloseEvent.getHandlerList().unregister(this);
    }

    private String getOwnerName() {
        // Uses the online player's name first, then the server's offline record, and finally
        // Unknown when no name is known.
        Player p = Bukkit.getPlayer(order.getCreator());
        if (p != null) return p.getName();
        String name = Bukkit.getOfflinePlayer(order.getCreator()).getName();
        return name != null ? name : "Unknown";
    }
}
