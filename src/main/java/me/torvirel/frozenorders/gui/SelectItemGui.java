/*
 * Lets one player pick an orderable item from a paged 54-slot chest menu and passes the choice on
 * to the next order screen. The constructor opens the inventory and registers this object as a
 * listener. Each click then changes page, sort or filter and calls render, which rebuilds every
 * slot from getSource. Picking an item, going back or starting a search closes the menu, which
 * fires onClose and unregisters the listener. A search runs through SignInputHandler and comes
 * back as a fresh SelectItemGui carrying the typed term and pendingEnchants.
 */
package me.torvirel.frozenorders.gui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import me.torvirel.frozenorders.FrozenOrders;
import me.torvirel.frozenorders.manager.MaterialsManager;
import me.torvirel.frozenorders.utils.ColorUtil;

import net.kyori.adventure.text.Component;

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

/**
 * Each instance serves a single player and a single inventory, and handles events only while that
 * inventory is open.
 */
public class SelectItemGui implements Listener {

    private static final int SIZE       = 54;
    /**
     * The first 45 slots (five rows) hold items and the bottom row holds the controls.
     */
    private static final int ITEM_SLOTS = 45;

    private static final int SLOT_BACK   = 45;
    private static final int SLOT_PREV   = 47;
    private static final int SLOT_SORT   = 48;
    private static final int SLOT_FILTER = 49;
    private static final int SLOT_SEARCH = 50;
    private static final int SLOT_NEXT   = 51;

    /**
     * Each pair holds a lore placeholder key and the sortMode value that marks that line as
     * active.
     */
    private static final String[][] SORT_MAP = {
        {"alphabetical_az", "AZ"},
        {"alphabetical_za", "ZA"}
    };

    /**
     * Each pair holds a lore placeholder key and the filter name it matches, compared ignoring
     * case; the names match the cycle order in cycleFilter.
     */
    private static final String[][] FILTER_MAP = {
        {"all",         "All"},
        {"blocks",      "Blocks"},
        {"tools",       "Tools"},
        {"food",        "Food"},
        {"combat",      "Combat"},
        {"potions",     "Potions"},
        {"books",       "Books"},
        {"ingredients", "Ingredients"},
        {"utilities",   "Utilities"}
    };

    private final FrozenOrders plugin;
    private final Player        player;
    private final Map<Enchantment, Integer> pendingEnchants;
    private Inventory inventory;
    private int    page    = 0;
    private String filter  = "All";
    /**
     * Starts at "NONE", which leaves the materials manager's own order in place; cycleSort moves
     * it to "AZ" and then "ZA".
     */
    private String sortMode = "NONE";
    private String search   = null;

    /**
     * Holds the items on the current page in slot order, so a click on slot i resolves to
     * displayed.get(i).
     */
    private final List<MaterialsManager.OrderableItem> displayed = new ArrayList<>();

    /** Default constructor — no pre-existing search or enchants. */
    public SelectItemGui(FrozenOrders plugin, Player player) {
        this(plugin, player, null, null);
    }

    /**
     * Full constructor.
     *
     * @param search          active search term, or null
     * @param pendingEnchants enchants already chosen by the player, or null if none
     */
    public SelectItemGui(FrozenOrders plugin, Player player, String search,
                         Map<Enchantment, Integer> pendingEnchants) {
        this.plugin          = plugin;
        this.player          = player;
        this.search          = search;
        this.pendingEnchants = pendingEnchants;
        open();
    }

    private void open() {
        // The title is built here once, while page is still 0, and render does not rebuild it.
        inventory = Bukkit.createInventory(null, SIZE, buildTitle());
        // The listener is registered before the inventory opens, so the first click is seen;
        // onClose removes it.
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
        render();
        player.openInventory(inventory);
    }

    private String buildTitle() {
        YamlConfiguration cfg = plugin.getGuiConfig("select-item");
        // For example, 100 items give ceil(100/45) = 3 pages, and an empty source still counts as
        // 1 page.
        int maxPage = Math.max(1, (int) Math.ceil(
                getSource().size() / (double) ITEM_SLOTS));
        return ColorUtil.colorTitle(cfg.getString("gui-settings.titel", "&8Orders -> Select Item")
                .replace("%current-page%", String.valueOf(page + 1))
                .replace("%all-page%",     String.valueOf(maxPage)));
    }

    private void render() {
        inventory.clear();
        YamlConfiguration cfg = plugin.getGuiConfig("select-item");

        List<MaterialsManager.OrderableItem> source = getSource();
        int maxPage = Math.max(1, (int) Math.ceil(
                source.size() / (double) ITEM_SLOTS));
        // Clamps the page after a filter, search or sort change shrinks the list; with 45 items,
        // page 1 falls back to 0.
        if (page >= maxPage) page = Math.max(0, maxPage - 1);

        displayed.clear();
        // For page 2 this copies source indices 90 up to 134, or fewer if the list ends first.
        int start = page * ITEM_SLOTS;
        for (int i = start; i < Math.min(start + ITEM_SLOTS, source.size()); i++)
            displayed.add(source.get(i));

        for (int i = 0; i < ITEM_SLOTS; i++) {
            if (i < displayed.size()) {
                inventory.setItem(i, buildSelectableItem(displayed.get(i), cfg));
            } else {
                inventory.setItem(i, null);
            }
        }

        // Slot 46 and slots 52–53 have no button and are filled so the bottom row has no gaps.
        inventory.setItem(46, GuiUtil.filler());
        for (int i = 52; i < SIZE; i++) inventory.setItem(i, GuiUtil.filler());

        inventory.setItem(SLOT_BACK, makeSimpleBtn(cfg, "gui-settings.back"));
        // The previous and next buttons turn into filler at the first and last page, so the arrows
        // show only where there is more to browse.
        inventory.setItem(SLOT_PREV, page > 0
                ? makeSimpleBtn(cfg, "gui-settings.previous")
                : GuiUtil.filler());
        inventory.setItem(SLOT_SORT,   buildSortBtn(cfg));
        inventory.setItem(SLOT_FILTER, buildFilterBtn(cfg));
        inventory.setItem(SLOT_SEARCH, makeSimpleBtn(cfg, "gui-settings.search"));
        inventory.setItem(SLOT_NEXT, page < maxPage - 1
                ? makeSimpleBtn(cfg, "gui-settings.next")
                : GuiUtil.filler());
    }

    private ItemStack buildSelectableItem(MaterialsManager.OrderableItem item,
                                          YamlConfiguration cfg) {
        ItemStack stack = item.buildRepresentative();
        ItemMeta  meta  = stack.getItemMeta();
        // Without meta the representative stack is shown unstyled.
        if (meta == null) return stack;

        String nameColor = cfg.getString("item.name_color", "&f");
        meta.displayName(ColorUtil.color(nameColor + item.displayName));
        meta.lore(ColorUtil.colorList(cfg.getStringList("item.lore")));
        stack.setItemMeta(meta);
        return stack;
    }

    private ItemStack buildSortBtn(YamlConfiguration cfg) {
        String title    = cfg.getString("gui-settings.sort.titel", "&cꜱᴏʀᴛ");
        Material mat    = safeMat(cfg.getString("gui-settings.sort.item", "CAULDRON"));
        String active   = cfg.getString("gui-settings.sort.if-active", "&c");
        String inactive = cfg.getString("gui-settings.sort.if-inactiv", "&f");

        List<String> rawLore = cfg.getStringList("gui-settings.sort.lore");
        List<Component> lore = new ArrayList<>();
        for (String line : rawLore) {
            // Only the first placeholder found in a line is replaced, because of the break; a line
            // with two placeholders keeps the second one as text.
            for (String[] entry : SORT_MAP) {
                if (line.contains("%placeholder-" + entry[0] + "%")) {
                    String color = sortMode.equals(entry[1]) ? active : inactive;
                    line = line.replace("%placeholder-" + entry[0] + "%", color);
                    break;
                }
            }
            lore.add(ColorUtil.color(line));
        }
        ItemStack stack = new ItemStack(mat);
        ItemMeta  meta  = stack.getItemMeta();
        if (meta != null) {
            meta.displayName(ColorUtil.color(title));
            meta.lore(lore);
            stack.setItemMeta(meta);
        }
        return stack;
    }

    private ItemStack buildFilterBtn(YamlConfiguration cfg) {
        String title    = cfg.getString("gui-settings.filter.titel", "&cғɪʟᴛᴇʀ");
        Material mat    = safeMat(cfg.getString("gui-settings.filter.item", "HOPPER"));
        String active   = cfg.getString("gui-settings.filter.if-active", "&c");
        String inactive = cfg.getString("gui-settings.filter.if-inactiv", "&f");

        List<String> rawLore = cfg.getStringList("gui-settings.filter.lore");
        List<Component> lore = new ArrayList<>();
        for (String line : rawLore) {
            for (String[] entry : FILTER_MAP) {
                if (line.contains("%placeholder-" + entry[0] + "%")) {
                    String color = filter.equalsIgnoreCase(entry[1]) ? active : inactive;
                    line = line.replace("%placeholder-" + entry[0] + "%", color);
                    break;
                }
            }
            lore.add(ColorUtil.color(line));
        }
        ItemStack stack = new ItemStack(mat);
        ItemMeta  meta  = stack.getItemMeta();
        if (meta != null) {
            meta.displayName(ColorUtil.color(title));
            meta.lore(lore);
            stack.setItemMeta(meta);
        }
        return stack;
    }

    /**
     * Builds a plain button from the titel, item and lore keys under sec; a missing section gives
     * a stone named "?".
     */
    private ItemStack makeSimpleBtn(YamlConfiguration cfg, String sec) {
        String       title = cfg.getString(sec + ".titel", "?");
        Material     mat   = safeMat(cfg.getString(sec + ".item", "STONE"));
        List<String> lore  = cfg.getStringList(sec + ".lore");
        ItemStack    stack = new ItemStack(mat);
        ItemMeta     meta  = stack.getItemMeta();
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
        // Stops other open menus, and other players, from being handled by this instance.
        if (!event.getInventory().equals(inventory)) return;
        // Every click is cancelled before the slot check, including clicks in the player's own
        // inventory (raw slots 54 and up), so nothing can be moved while the menu is open.
        event.setCancelled(true);

        int slot = event.getRawSlot();
        if (slot < 0 || slot >= SIZE) return;
        plugin.getSoundManager().playSound(player, "gui-click");

        if (slot < ITEM_SLOTS) {
            // Empty item slots on a partial last page do nothing.
            if (slot >= displayed.size()) return;
            MaterialsManager.OrderableItem selected = displayed.get(slot);
            // Closing first fires onClose, which unregisters this listener before the next menu
            // opens.
            player.closeInventory();

            // Enchantable items go to the enchant picker first.
            if (isEnchantable(selected)) {
                GuiUtil.openNext(plugin, player, () ->
                        new EnchantPickerGui(plugin, player, selected));
            } else {
                GuiUtil.openNext(plugin, player, () ->
                        new NewOrderGui(plugin, player, selected, Collections.emptyMap(), 0L, 0.0));
            }
            return;
        }

        // Filler slots (46, 52, 53) match no case and only play the click sound.
        switch (slot) {
            case SLOT_BACK -> {
                player.closeInventory();
                GuiUtil.openNext(plugin, player, () -> new MainOrdersGui(plugin, player));
            }
            case SLOT_PREV -> { if (page > 0) { page--; render(); } }
            // No bound check is needed here: render clamps page back to the last page, so a click
            // on the filler at the last page redraws the same page.
            case SLOT_NEXT -> { page++; render(); }
            case SLOT_SORT -> { cycleSort(); render(); }
            case SLOT_FILTER -> { cycleFilter(); render(); }
            case SLOT_SEARCH -> {
                player.closeInventory();
                String[] sign = {"", "\u2191\u2191\u2191\u2191\u2191\u2191\u2191\u2191\u2191\u2191\u2191\u2191\u2191", "Search", ""};
                SignInputHandler.open(plugin, player, sign, 0, input -> {
                    // The sign handler already turns an empty or "cancel" entry into null; either
                    // way the menu reopens, without a search term when the input was null, and
                    // with filter and sort reset to their defaults.
                    if (input == null || input.equalsIgnoreCase("cancel"))
                        GuiUtil.openNext(plugin, player, () ->
                                new SelectItemGui(plugin, player, null, pendingEnchants));
                    else
                        GuiUtil.openNext(plugin, player, () ->
                                new SelectItemGui(plugin, player, input, pendingEnchants));
                });
            }
        }
    }

    @EventHandler
    public void onClose(InventoryCloseEvent event) {
        // Only the closing of this player's own inventory unregisters the handlers, so other menus
        // closing leave this one active.
        if (!event.getPlayer().equals(player)) return;
        if (!event.getInventory().equals(inventory)) return;
        InventoryClickEvent.getHandlerList().unregister(this);
        InventoryCloseEvent.getHandlerList().unregister(this);
    }

    private List<MaterialsManager.OrderableItem> getSource() {
        List<MaterialsManager.OrderableItem> source;
        // A non-blank search replaces the category filter entirely; the filter still cycles but
        // has no effect until the search is cleared.
        if (search != null && !search.isBlank())
            source = plugin.getMaterialsManager().search(search);
        else
            source = plugin.getMaterialsManager().getByCategory(filter);

        // Both sorts compare displayName with String.compareTo, so the order is case-sensitive and
        // capitals sort before lowercase.
        if ("AZ".equals(sortMode))
            source = source.stream()
                    .sorted(Comparator.comparing(o -> o.displayName))
                    .collect(Collectors.toList());
        else if ("ZA".equals(sortMode))
            source = source.stream()
                    .sorted((a, b) -> b.displayName.compareTo(a.displayName))
                    .collect(Collectors.toList());
        return source;
    }

    private void cycleSort() {
        sortMode = switch (sortMode) {
            case "NONE" -> "AZ";
            case "AZ"   -> "ZA";
            default     -> "NONE";
        };
        page = 0;
    }

    private void cycleFilter() {
        // An unknown filter leaves idx at 0 and moves to "Blocks"; the last entry wraps around, so
        // "Utilities" at index 8 gives (8+1) % 9 = 0, which is "All".
        String[] cycle = {"All","Blocks","Tools","Food","Combat","Potions","Books","Ingredients","Utilities"};
        int idx = 0;
        for (int i = 0; i < cycle.length; i++)
            if (cycle[i].equalsIgnoreCase(filter)) { idx = i; break; }
        filter = cycle[(idx + 1) % cycle.length];
        page   = 0;
    }

    /**
     * Returns true for items without an item type whose material is a
     * tool, weapon or armor piece.
     */
    private boolean isEnchantable(MaterialsManager.OrderableItem oi) {
        // Items that carry an item type always skip the enchant picker.
        if (oi.itemType != null) return false;
        String mat = oi.material.name();
        return mat.endsWith("_SWORD")       || mat.endsWith("_AXE")
            || mat.endsWith("_PICKAXE")     || mat.endsWith("_SHOVEL")
            || mat.endsWith("_HOE")         || mat.endsWith("_SPEAR")
            || mat.endsWith("_HELMET")      || mat.endsWith("_CHESTPLATE")
            || mat.endsWith("_LEGGINGS")    || mat.endsWith("_BOOTS")
            || mat.equals("BOW")            || mat.equals("CROSSBOW")
            || mat.equals("TRIDENT")        || mat.equals("MACE")
            || mat.equals("FISHING_ROD")    || mat.equals("SHIELD")
            || mat.equals("ELYTRA")         || mat.equals("WOLF_ARMOR");
    }

    private Material safeMat(String name) {
        // Any exception, such as one from a null name, and any unknown name both fall back to
        // STONE, so a button always has a material.
        try { Material m = Material.getMaterial(name.toUpperCase()); return m != null ? m : Material.STONE; }
        catch (Exception e) { return Material.STONE; }
    }
}
