/*
 * Shows one player a paged, six-row chest of open orders and turns clicks in its bottom row into
 * paging, sorting, filtering, searching and navigation. Each constructor calls open(), which
 * builds the inventory, registers this instance as an event listener, fills it through render()
 * and shows it. render() asks buildSource() for the sorted and narrowed order list, slices out the
 * current page and records those orders in displayed, so onClick can map a slot index back to its
 * order. Clicking an order or Your Orders closes this view and hands over to another GUI through
 * GuiUtil.openNext; closing unregisters this instance's handlers.
 */
package me.torvirel.frozenorders.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import me.torvirel.frozenorders.FrozenOrders;
import me.torvirel.frozenorders.manager.MaterialsManager;
import me.torvirel.frozenorders.manager.OrderItem;
import me.torvirel.frozenorders.manager.OrderManager;
import me.torvirel.frozenorders.utils.ColorUtil;
import me.torvirel.frozenorders.utils.NumberUtil;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class MainOrdersGui implements Listener {

    /**
     * Slots 0 to 44 hold orders and slots 45 to 53 form the control row, so a raw slot below
     * ITEM_SLOTS is always an order cell.
     */
    private static final int SIZE = 54, ITEM_SLOTS = 45;
    private static final int SLOT_BACK = 45, SLOT_SORT = 47, SLOT_FILTER = 48,
            SLOT_REFRESH = 49, SLOT_SEARCH = 50, SLOT_YOUR_ORDERS = 51, SLOT_NEXT = 53;

    /**
     * Pairs each lore placeholder suffix with a SortMode constant name, which is matched against
     * sort.name(), so renaming an enum constant silently stops its line from being highlighted.
     */
    private static final String[][] SORT_MAP = {
            {"most_money",         "MOST_PAID"},
            {"most_delivered",     "MOST_DELIVERED"},
            {"most_recent",        "RECENTLY_LISTED"},
            {"most_paid_per_item", "MOST_MONEY_PER_ITEM"}
    };
    /**
     * Pairs each lore placeholder suffix with the filter value it marks as active; the match
     * ignores case.
     */
    private static final String[][] FILTER_MAP = {
            {"all","All"}, {"blocks","Blocks"}, {"tools","Tools"},
            {"food","Food"}, {"combat","Combat"}, {"potions","Potions"},
            {"books","Books"}, {"ingredients","Ingredients"}, {"utilities","Utilities"}
    };

    private final FrozenOrders plugin;
    private final Player player;
    private Inventory inventory;
    private int page = 0;
    private OrderManager.SortMode sort = OrderManager.SortMode.RECENTLY_LISTED;
    private String filter = "All";
    private String search = null;
    /**
     * Orders on the current page in slot order (displayed.get(3) is the order in slot 3); render()
     * rebuilds it, so clicks always resolve against the last render.
     */
    private final List<OrderItem> displayed = new ArrayList<>();

    public MainOrdersGui(FrozenOrders plugin, Player player) {
        this.plugin = plugin; this.player = player; open();
    }

    /**
     * Same as the other constructor, but buildSource() keeps only orders whose display name
     * contains this text.
     */
    public MainOrdersGui(FrozenOrders plugin, Player player, String search) {
        this.plugin = plugin; this.player = player; this.search = search; open();
    }

    private void open() {
        // The title is computed once here, for page 1 of the count at opening: 100 orders give
        // ceil(100 / 45.0) = 3 pages; render() never retitles.
        inventory = Bukkit.createInventory(null, SIZE, buildTitle(0, (int) Math.ceil(buildSource().size() / (double) ITEM_SLOTS)));
        // Registered per instance; onClose removes it, and the handlers filter by player and
        // inventory because other open instances receive the same events.
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
        render(); player.openInventory(inventory);
    }

    private void render() {
        inventory.clear();
        var cfg = plugin.getGuiConfig("main");
        List<OrderItem> source = buildSource();
        // At least one page, so an empty list shows page 1 of 1 with no next button.
        int totalPages = Math.max(1, (int) Math.ceil(source.size() / (double) ITEM_SLOTS));
        // Pulls the page back when the list shrank, e.g. page index 2 with only 50 orders left
        // gives 2 pages, so page becomes 1.
        if (page >= totalPages) page = Math.max(0, totalPages - 1);

        displayed.clear();
        // Page index 2 covers source indices 90 to 134, cut short at source.size().
        int start = page * ITEM_SLOTS;
        for (int i = start; i < Math.min(start + ITEM_SLOTS, source.size()); i++)
            displayed.add(source.get(i));

        // Cells past the last order are set to null so stale order items from a previous page
        // disappear.
        for (int slot = 0; slot < ITEM_SLOTS; slot++)
            inventory.setItem(slot, slot < displayed.size() ? buildOrderItem(displayed.get(slot), cfg) : null);

        inventory.setItem(46, GuiUtil.filler());
        inventory.setItem(52, GuiUtil.filler());

        // Back appears only past the first page and next only before the last; clicking the filler
        // at slot 53 still runs page++ in onClick, and the clamp in render() puts the page back.
        inventory.setItem(SLOT_BACK,        page > 0            ? makeSimpleBtn(cfg,"gui-settings.back")        : GuiUtil.filler());
        inventory.setItem(SLOT_SORT,        buildSortBtn(cfg));
        inventory.setItem(SLOT_FILTER,      buildFilterBtn(cfg));
        inventory.setItem(SLOT_REFRESH,     makeSimpleBtn(cfg,"gui-settings.refresh"));
        inventory.setItem(SLOT_SEARCH,      makeSimpleBtn(cfg,"gui-settings.search"));
        inventory.setItem(SLOT_YOUR_ORDERS, makeSimpleBtn(cfg,"gui-settings.your_orders"));
        inventory.setItem(SLOT_NEXT,        page < totalPages-1 ? makeSimpleBtn(cfg,"gui-settings.next")        : GuiUtil.filler());
    }

    /**
     * Each configured lore line has at most one sort placeholder replaced, because the inner loop
     * breaks at the first match, with the active colour for the current mode and the inactive
     * colour otherwise.
     */
    private ItemStack buildSortBtn(YamlConfiguration cfg) {
        String title    = cfg.getString("gui-settings.sort.titel",      "&c\ua731\u1d0f\u0280\u1d1b");
        Material mat    = safeMat(cfg.getString("gui-settings.sort.item","CAULDRON"));
        String active   = cfg.getString("gui-settings.sort.if-active",  "&c");
        String inactive = cfg.getString("gui-settings.sort.if-inactiv", "&f");
        List<String> raw = cfg.getStringList("gui-settings.sort.lore");
        List<Component> lore = new ArrayList<>();
        for (String line : raw) {
            for (String[] m : SORT_MAP) {
                String ph = "%placeholder-"+m[0]+"%";
                if (line.contains(ph)) { line = line.replace(ph, sort.name().equals(m[1]) ? active : inactive); break; }
            }
            lore.add(ColorUtil.color(line));
        }
        ItemStack item = new ItemStack(mat); ItemMeta meta = item.getItemMeta();
        if (meta != null) { meta.displayName(ColorUtil.color(title)); meta.lore(lore); item.setItemMeta(meta); }
        return item;
    }

    /**
     * Works like buildSortBtn, but compares the placeholder's filter name to the current filter
     * ignoring case.
     */
    private ItemStack buildFilterBtn(YamlConfiguration cfg) {
        String title    = cfg.getString("gui-settings.filter.titel",      "&c\u0493\u026a\u029f\u1d1b\u1d07\u0280");
        Material mat    = safeMat(cfg.getString("gui-settings.filter.item","HOPPER"));
        String active   = cfg.getString("gui-settings.filter.if-active",  "&c");
        String inactive = cfg.getString("gui-settings.filter.if-inactiv", "&f");
        List<String> raw = cfg.getStringList("gui-settings.filter.lore");
        List<Component> lore = new ArrayList<>();
        for (String line : raw) {
            for (String[] m : FILTER_MAP) {
                String ph = "%placeholder-"+m[0]+"%";
                if (line.contains(ph)) { line = line.replace(ph, filter.equalsIgnoreCase(m[1]) ? active : inactive); break; }
            }
            lore.add(ColorUtil.color(line));
        }
        ItemStack item = new ItemStack(mat); ItemMeta meta = item.getItemMeta();
        if (meta != null) { meta.displayName(ColorUtil.color(title)); meta.lore(lore); item.setItemMeta(meta); }
        return item;
    }

    /**
     * Missing config keys fall back to a "?" title, a stone item and an empty lore.
     */
    private ItemStack makeSimpleBtn(YamlConfiguration cfg, String path) {
        String title  = cfg.getString(path+".titel","?");
        Material mat  = safeMat(cfg.getString(path+".item","STONE"));
        List<String> lore = cfg.getStringList(path+".lore");
        ItemStack item = new ItemStack(mat); ItemMeta meta = item.getItemMeta();
        if (meta != null) { meta.displayName(ColorUtil.color(title)); meta.lore(ColorUtil.colorList(lore)); item.setItemMeta(meta); }
        return item;
    }

    private ItemStack buildOrderItem(OrderItem order, YamlConfiguration cfg) {
        // The order's own item with amount 1 is the base, so the icon keeps its material and meta
        // and only its name and lore are replaced.
        ItemStack stack = order.buildItemStack(1);
        ItemMeta meta = stack.getItemMeta();
        if (meta == null) return stack;
        String creatorName = getPlayerName(order);
        meta.displayName(ColorUtil.color(cfg.getString("order_item.display_name","&c%player_name%'s &fOrder").replace("%player_name%",creatorName)));
        List<String> raw = cfg.getStringList("order_item.lore.active");
        List<Component> lore = new ArrayList<>();
        for (String line : raw) {
            line = line.replace("%item_name%",      order.getDisplayName())
                    .replace("%price_per_item%",   NumberUtil.formatCurrency(plugin,order.getPricePerItem()))
                    .replace("%total_delivered%",  NumberUtil.formatCurrency(plugin,order.getDeliveredAmount()))
                    .replace("%total_amount%",     NumberUtil.formatCurrency(plugin,order.getRequestedAmount()))
                    .replace("%total_paid%",       NumberUtil.formatCurrency(plugin,order.getDeliveredAmount()*order.getPricePerItem()))
                    .replace("%total_price%",      NumberUtil.formatCurrency(plugin,order.getTotalPrice()))
                    .replace("%player_name%",      creatorName)
                    .replace("%time_remaining%",   order.isActive()&&!order.isExpired() ? GuiUtil.formatCountdown(order.getExpireDate()) : "Expired");
            lore.add(ColorUtil.color(line));
        }
        meta.lore(lore); stack.setItemMeta(meta); return stack;
    }

    /* ---------- Events ---------- */

    @EventHandler
    public void onClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player p)) return;
        if (!p.getUniqueId().equals(player.getUniqueId())) return;
        if (!event.getInventory().equals(inventory)) return;
        // Cancelled before any slot checks, so nothing can be moved in or out of this inventory,
        // including through the player's own slots.
        event.setCancelled(true);
        int slot = event.getRawSlot();
        // Raw slots 54 and up belong to the player's inventory, and negative values fall outside
        // the window; both are ignored after the cancel.
        if (slot < 0 || slot >= SIZE) return;
        plugin.getSoundManager().playSound(player,"gui-click");

        if (slot < ITEM_SLOTS) {
            if (slot < displayed.size()) {
                // Closing first fires onClose, which unregisters this instance before the next GUI
                // opens.
                player.closeInventory();
                OrderItem clicked = displayed.get(slot);
                GuiUtil.openNext(plugin, player, () -> new ViewOrderGui(plugin,player,clicked));
            }
            return;
        }
        switch (slot) {
            case SLOT_BACK        -> { if(page>0){page--;render();} }
            // Changing sort or filter resets the page to 0 in the cycle helpers before the
            // re-render.
            case SLOT_SORT        -> { cycleSortMode(); render(); }
            case SLOT_FILTER      -> { cycleFilter(); render(); }
            case SLOT_REFRESH     -> render();
            case SLOT_SEARCH      -> openSearch();
            case SLOT_YOUR_ORDERS -> { player.closeInventory(); GuiUtil.openNext(plugin,player,() -> new YourOrdersGui(plugin,player)); }
            case SLOT_NEXT        -> { page++; render(); }
        }
    }

    @EventHandler
    public void onClose(InventoryCloseEvent event) {
        // Events for other players or other inventories leave this instance registered.
        if (!event.getPlayer().equals(player) || !event.getInventory().equals(inventory)) return;
        InventoryClickEvent.getHandlerList().unregister(this);
        InventoryCloseEvent.getHandlerList().unregister(this);
    }

    /* ---------- Helpers ---------- */

    private List<OrderItem> buildSource() {
        List<OrderItem> all = plugin.getOrderManager().getSorted(sort);
        // A non-blank search takes precedence, so the category filter is ignored while searching.
        if (search != null && !search.isBlank()) {
            String q = search.toLowerCase();
            return all.stream().filter(o -> o.getDisplayName().toLowerCase().contains(q)).collect(Collectors.toList());
        }
        if (!"All".equalsIgnoreCase(filter))
            return all.stream().filter(o -> {
                // Under any filter except All, orders whose item id the materials manager does not
                // know are dropped.
                MaterialsManager.OrderableItem m = plugin.getMaterialsManager().getById(o.getItemId());
                return m != null && filter.equalsIgnoreCase(m.category);
            }).collect(Collectors.toList());
        return all;
    }

    /**
     * Steps to the next SortMode in declaration order, wrapping from the last back to the first.
     */
    private void cycleSortMode(){OrderManager.SortMode[] v=OrderManager.SortMode.values();sort=v[(sort.ordinal()+1)%v.length];page=0;}
    /**
     * A filter value not in the list leaves i at 0, so the next value becomes "Blocks".
     */
    private void cycleFilter(){ final String[] f={"All","Blocks","Tools","Food","Combat","Potions","Books","Ingredients","Utilities"}; int i=0; for(int j=0;j<f.length;j++) if(f[j].equalsIgnoreCase(filter)){i=j;break;} filter=f[(i+1)%f.length]; page=0; }
    /**
     * Reads text from a sign; a null result or "cancel" reopens an unfiltered view, and any other
     * text opens a new view searching for it.
     */
    private void openSearch(){player.closeInventory();SignInputHandler.open(plugin,player,new String[]{"","\u2191\u2191\u2191\u2191\u2191\u2191\u2191\u2191\u2191\u2191\u2191\u2191\u2191","Search",""},0,r->{if(r==null||r.equalsIgnoreCase("cancel"))GuiUtil.openNext(plugin,player,()->new MainOrdersGui(plugin,player));else GuiUtil.openNext(plugin,player,()->new MainOrdersGui(plugin,player,r));});}

    private String buildTitle(int page, int total) {
        // The page shown is one-based and the total is at least 1, so an empty list reads 1/1.
        return ColorUtil.colorTitle(plugin.getGuiConfig("main").getString("gui-settings.titel","&8Orders (%current-page%/%all-page%)").replace("%current-page%",String.valueOf(page+1)).replace("%all-page%",String.valueOf(Math.max(1,total))));
    }

    private String getPlayerName(OrderItem order) {
        // Prefers the online player's name, then the offline player's cached name, and falls back
        // to "Unknown" when neither is known.
        Player o = Bukkit.getPlayer(order.getCreator());
        if(o!=null) return o.getName();
        var op = Bukkit.getOfflinePlayer(order.getCreator());
        return op.getName()!=null?op.getName():"Unknown";
    }

    /**
     * Names are upper-cased before lookup; an unknown name, or an exception such as a null name,
     * yields stone.
     */
    private Material safeMat(String name){try{Material m=Material.getMaterial(name.toUpperCase());return m!=null?m:Material.STONE;}catch(Exception e){return Material.STONE;}}
}
