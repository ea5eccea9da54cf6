/*
 * Shows a 27-slot menu where a player sets the amount and unit price for one orderable item, with
 * optional enchantments, and then places the order. Each instance keeps its values fixed. Entering
 * a value through a sign closes the menu and builds a new instance that carries the old values
 * plus the new one, so amount and price pass between instances through the constructor.
 * Construction opens the inventory, registers the instance as a listener and draws every slot, and
 * closing the menu unregisters it. Confirming hands an OrderItem to the order manager, then
 * reopens this menu on error or the main menu on success.
 */
package me.torvirel.frozenorders.gui;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import me.torvirel.frozenorders.FrozenOrders;
import me.torvirel.frozenorders.manager.EnchantHelper;
import me.torvirel.frozenorders.manager.MaterialsManager;
import me.torvirel.frozenorders.manager.OrderItem;
import me.torvirel.frozenorders.utils.ColorUtil;
import me.torvirel.frozenorders.utils.NumberUtil;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class NewOrderGui implements Listener {

    /**
     * Slot indexes in the single 27-slot inventory. onClick switches on these raw slots, so moving
     * a button here also moves its click target.
     */
    private static final int SIZE         = 27;
    private static final int SLOT_CANCEL  = 10;
    private static final int SLOT_ITEM    = 12;
    private static final int SLOT_AMOUNT  = 13;
    private static final int SLOT_PRICE   = 14;
    private static final int SLOT_CONFIRM = 16;

    private final FrozenOrders          plugin;
    private final Player                player;
    private final MaterialsManager.OrderableItem orderableItem;
    private final Map<Enchantment, Integer> enchants;
    /**
     * For both amount and price, zero means not yet set: render shows the placeholder text and
     * keeps confirm locked while either value is zero or below.
     */
    private final long                  amount;
    private final double                price;

    private Inventory inventory;

    /** Main constructor with enchant map. */
    public NewOrderGui(FrozenOrders plugin, Player player,
                       MaterialsManager.OrderableItem orderableItem,
                       Map<Enchantment, Integer> enchants) {
        this(plugin, player, orderableItem, enchants, 0, 0);
    }

    /** Full constructor used when re-opening after sign input. */
    public NewOrderGui(FrozenOrders plugin, Player player,
                       MaterialsManager.OrderableItem orderableItem,
                       Map<Enchantment, Integer> enchants,
                       long amount, double price) {
        this.plugin        = plugin;
        this.player        = player;
        this.orderableItem = orderableItem;
        // A null map becomes an empty one, so render, buildItemIcon and confirmOrder can iterate
        // it and test isEmpty without null checks.
        this.enchants      = enchants != null ? enchants : Collections.emptyMap();
        this.amount        = amount;
        this.price         = price;

        // Opening happens in the constructor, so creating an instance is enough to show the menu.
        open();
    }

    private void open() {
        var cfg   = plugin.getGuiConfig("new-order");
        String title = cfg.getString("gui-settings.titel", "&8Orders -> New Order");
        this.inventory = Bukkit.createInventory(null, SIZE, ColorUtil.colorTitle(title));

        // Each new instance registers itself, and onClose removes it again once this inventory
        // closes.
        Bukkit.getPluginManager().registerEvents(this, plugin);
        render();
        player.openInventory(inventory);
    }

    private void render() {
        // Every slot first gets filler, so slots without a button are not left empty.
        for (int i = 0; i < SIZE; i++) inventory.setItem(i, GuiUtil.filler());

        var cfg       = plugin.getGuiConfig("new-order");
        String noAmt  = cfg.getString("gui-settings.placeholders.no_amount", "N/A");
        String noPrice= cfg.getString("gui-settings.placeholders.no_price",  "N/A");

        /* Cancel */
        inventory.setItem(SLOT_CANCEL, makeBtn(cfg, "gui-settings.back_to_overview"));

        /* Item preview */
        inventory.setItem(SLOT_ITEM, buildItemIcon(cfg));

        /* Amount button */
        String amtDisp = amount > 0 ? NumberUtil.formatCurrency(plugin, amount) : noAmt;
        // Example: amount 0 shows the no_amount placeholder, while amount 64 shows 64 formatted by
        // NumberUtil.formatCurrency.
        inventory.setItem(SLOT_AMOUNT,
                buildValueBtn(cfg, "gui-settings.amount", "%current_amount%", amtDisp));

        /* Price button */
        String prcDisp = price > 0 ? "$" + NumberUtil.formatCurrency(plugin, price) : noPrice;
        // The price gets a dollar sign in front of its formatted value, and a price of zero or
        // below shows the no_price placeholder.
        inventory.setItem(SLOT_PRICE,
                buildValueBtn(cfg, "gui-settings.price", "%current_price%", prcDisp));

        /* Confirm — locked unless both amount and price are set */
        boolean ready = amount > 0 && price > 0;
        // Both values must be positive. Example: amount 100 and price 2.5 give a total of 250 for
        // the %total_price% placeholder, while amount 100 with price 0 shows the red locked pane
        // instead.
        if (ready) {
            String totalDisp = NumberUtil.formatCurrency(plugin, price * amount);
            inventory.setItem(SLOT_CONFIRM,
                    buildValueBtn(cfg, "gui-settings.confirm", "%total_price%", totalDisp));
        } else {
            // Red glass pane
            ItemStack locked = new ItemStack(Material.RED_STAINED_GLASS_PANE);
            ItemMeta m = locked.getItemMeta();
            if (m != null) {
                m.displayName(ColorUtil.color("&#D62020ᴄᴏɴғɪʀᴍ"));
                m.lore(ColorUtil.colorList(List.of("&fSet amount and price first")));
                locked.setItemMeta(m);
            }
            inventory.setItem(SLOT_CONFIRM, locked);
        }
    }

    private ItemStack buildItemIcon(YamlConfiguration cfg) {
        // The representative stack of the orderable item is the base, and its display name and
        // lore are replaced here.
        ItemStack item = orderableItem.buildRepresentative();
        ItemMeta meta  = item.getItemMeta();
        if (meta == null) return item;
        meta.displayName(ColorUtil.color(
                cfg.getString("gui-settings.item_display.titel", "&#D62020ɪᴛᴇᴍ")));

        List<String> lore = new ArrayList<>();
        lore.add("&f" + orderableItem.displayName);
        // Each enchantment adds one indented lore line, in map order, under the item name.
        enchants.forEach((ench, lvl) ->
                lore.add("  &#D62020" + EnchantHelper.displayName(ench, lvl)));
        meta.lore(ColorUtil.colorList(lore));

        // The true flag lets addEnchant go past the enchantment's normal maximum level, so every
        // level in the map is applied as given.
        for (var e : enchants.entrySet()) meta.addEnchant(e.getKey(), e.getValue(), true);
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Builds a button whose material, title and lore come from the config section at path. A
     * material name that is missing or unknown falls back to STONE through safeMat. In each lore
     * line, all three known placeholders are replaced by the same display value.
     */
    private ItemStack buildValueBtn(YamlConfiguration cfg, String path,
                                    String ph, String display) {
        String title = cfg.getString(path + ".titel", "?");
        Material mat = safeMat(cfg.getString(path + ".item", "STONE"));
        List<String> lore = new ArrayList<>();
        cfg.getStringList(path + ".lore").forEach(l ->
                lore.add(l.replace(ph, display)
                        .replace("%current_amount%", display)
                        .replace("%current_price%",  display)
                        .replace("%total_price%",    display)));
        ItemStack item = new ItemStack(mat);
        ItemMeta  meta = item.getItemMeta();
        if (meta != null) { meta.displayName(ColorUtil.color(title)); meta.lore(ColorUtil.colorList(lore)); item.setItemMeta(meta); }
        return item;
    }

    /**
     * Works like buildValueBtn but without placeholder substitution, so lore lines are used as
     * read from the config.
     */
    private ItemStack makeBtn(YamlConfiguration cfg, String path) {
        String title = cfg.getString(path + ".titel", "?");
        Material mat = safeMat(cfg.getString(path + ".item", "STONE"));
        List<String> lore = cfg.getStringList(path + ".lore");
        ItemStack item = new ItemStack(mat);
        ItemMeta  meta = item.getItemMeta();
        if (meta != null) { meta.displayName(ColorUtil.color(title)); meta.lore(ColorUtil.colorList(lore)); item.setItemMeta(meta); }
        return item;
    }

    @EventHandler
    public void onClick(InventoryClickEvent e) {
        if (!(e.getWhoClicked() instanceof Player p)) return;
        if (!p.getUniqueId().equals(player.getUniqueId())) return;
        // Only clicks by this player while this menu is the top inventory are handled. All of them
        // are cancelled, including clicks in the player's own inventory below, so no item can be
        // moved while the menu is open.
        if (!e.getInventory().equals(inventory)) return;
        e.setCancelled(true);

        int slot = e.getRawSlot();
        // Raw slots 0 to 26 are this menu. A raw slot of 27 or more is the player's inventory and
        // -1 is a click outside the window, and neither triggers a button or a sound.
        if (slot < 0 || slot >= SIZE) return;
        plugin.getSoundManager().playSound(player, "gui-click");

        switch (slot) {
            case SLOT_CANCEL -> {
                player.closeInventory();
                GuiUtil.openNext(plugin, player, () -> new SelectItemGui(plugin, player));
            }
            case SLOT_AMOUNT -> openAmountSign();
            case SLOT_PRICE  -> openPriceSign();
            case SLOT_CONFIRM -> {
                // Confirm checks the values again because the locked pane sits in the same slot,
                // and clicking the pane does nothing.
                if (amount <= 0 || price <= 0) return; // locked
                confirmOrder();
            }
        }
    }

    @EventHandler
    public void onClose(InventoryCloseEvent e) {
        if (!e.getPlayer().equals(player)) return;
        if (!e.getInventory().equals(inventory)) return;
        // Unregistering on close keeps one listener per open menu. A reopened menu is a new
        // instance that registers itself again.
        InventoryClickEvent.getHandlerList().unregister(this);
        InventoryCloseEvent.getHandlerList().unregister(this);
    }

    private void openAmountSign() {
        // Closing first fires onClose, which unregisters this instance before the sign opens. The
        // callback then builds a new instance rather than reusing this one.
        player.closeInventory();
        String[] lines = getSignLines("order-messages.search-sign-amount");
        SignInputHandler.open(plugin, player, lines, 0, input -> {
            // Null input, or the word cancel in any letter case, reopens the menu with the amount
            // and price unchanged.
            if (input == null || input.equalsIgnoreCase("cancel")) {
                GuiUtil.openNext(plugin, player,
                        () -> new NewOrderGui(plugin, player, orderableItem, enchants, amount, price));
                return;
            }
            // Amounts are whole numbers: a fraction is cut off, "2.9" gives 2. An order holds an
            // int, so a larger amount is capped at the int maximum, and the menu shows that.
            long parsed = (long) Math.min(NumberUtil.parseAbbreviated(input), Integer.MAX_VALUE);
            // A result of zero or less keeps the old amount, sends the amount-gt-zero message and
            // reopens the menu.
            if (parsed <= 0) {
                sendMsg("order-messages.amount-gt-zero");
                GuiUtil.openNext(plugin, player,
                        () -> new NewOrderGui(plugin, player, orderableItem, enchants, amount, price));
                return;
            }
            // Only the amount changes, and the current price is carried into the new instance.
            // Example: with price 5, input "10" reopens the menu with amount 10 and price 5.
            GuiUtil.openNext(plugin, player,
                    () -> new NewOrderGui(plugin, player, orderableItem, enchants, parsed, price));
        });
    }

    private void openPriceSign() {
        player.closeInventory();
        String[] lines = getSignLines("order-messages.search-sign-price");
        SignInputHandler.open(plugin, player, lines, 0, input -> {
            if (input == null || input.equalsIgnoreCase("cancel")) {
                GuiUtil.openNext(plugin, player,
                        () -> new NewOrderGui(plugin, player, orderableItem, enchants, amount, price));
                return;
            }
            // Unlike the amount, the price keeps its fraction and has no upper cap, so 2.5 stays
            // 2.5.
            double parsed = NumberUtil.parseAbbreviated(input);
            if (parsed <= 0) {
                sendMsg("order-messages.price-gt-zero");
                GuiUtil.openNext(plugin, player,
                        () -> new NewOrderGui(plugin, player, orderableItem, enchants, amount, price));
                return;
            }
            GuiUtil.openNext(plugin, player,
                    () -> new NewOrderGui(plugin, player, orderableItem, enchants, amount, parsed));
        });
    }

    private void confirmOrder() {
        // Build OrderItem directly using the OrderableItem data
        String itemType = !enchants.isEmpty() ? "ENCHANTED_ITEM" : orderableItem.itemType;
        // An order with any enchantment is stored with the type ENCHANTED_ITEM instead of the
        // item's own type. Amounts set through the sign are capped at the int maximum, so the int
        // cast keeps their value.
        OrderItem order = new OrderItem(
                orderableItem.material,
                orderableItem.itemId,
                price,
                player.getUniqueId(),
                (int) amount,
                itemType,
                orderableItem.subType,
                enchants.isEmpty() ? Collections.emptyMap() : enchants);

        // A non-null return is an error message to show the player, and null means the order was
        // created.
        String error = plugin.getOrderManager().createOrder(player, order);
        player.closeInventory();
        // On error the menu reopens with the same values so the player can adjust them. On success
        // the listing-success sound plays and the main orders menu opens.
        if (error != null) {
            player.sendMessage(ColorUtil.color(error));
            GuiUtil.openNext(plugin, player,
                    () -> new NewOrderGui(plugin, player, orderableItem, enchants, amount, price));
        } else {
            plugin.getSoundManager().playSound(player, "listing-success");
            GuiUtil.openNext(plugin, player, () -> new MainOrdersGui(plugin, player));
        }
    }

    /**
     * messages.yml is read from disk on every call, so edits apply without a reload. The result
     * always has four entries, one per sign line: configured lines past the fourth are dropped,
     * and missing ones keep their initial value.
     */
    private String[] getSignLines(String path) {
        File msgsFile = new File(plugin.getDataFolder(), "messages.yml");
        YamlConfiguration m = YamlConfiguration.loadConfiguration(msgsFile);
        List<String> lines = m.getStringList(path + ".lines");
        String[] arr = {"", "", "", ""};
        for (int i = 0; i < 4 && i < lines.size(); i++) arr[i] = lines.get(i);
        return arr;
    }

    /**
     * Sends each line of the message's chat list in order, and a path with no list sends nothing.
     */
    private void sendMsg(String path) {
        File f = new File(plugin.getDataFolder(), "messages.yml");
        YamlConfiguration m = YamlConfiguration.loadConfiguration(f);
        for (String line : m.getStringList(path + ".module.chat.message")) {
            player.sendMessage(ColorUtil.color(line));
        }
    }

    /**
     * Names are matched in upper case, so "diamond" finds DIAMOND. An unknown name, or any
     * exception such as one from a null name, gives STONE.
     */
    private Material safeMat(String name) {
        try { Material m = Material.getMaterial(name.toUpperCase()); return m != null ? m : Material.STONE; }
        catch (Exception e) { return Material.STONE; }
    }
}
