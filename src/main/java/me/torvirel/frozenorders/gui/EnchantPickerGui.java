/*
 * Lets a player choose enchantments for an orderable item before the new-order screen. The
 * constructor turns the registry entries for the item's material into entries with enchantment,
 * level, slot and page. It drops entries whose slot is reserved or whose key cannot be resolved,
 * then opens the menu. The selection map is shared by toggle, hasConflict, buildBook and
 * buildItemDisplay, and every book click toggles an entry and redraws the whole inventory. Prev
 * and next step through the registry's page numbers. Confirm hands a copy of the selection to
 * NewOrderGui, cancel returns to SelectItemGui, and closing unregisters the listener.
 */
package me.torvirel.frozenorders.gui;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import me.torvirel.frozenorders.FrozenOrders;
import me.torvirel.frozenorders.manager.EnchantHelper;
import me.torvirel.frozenorders.manager.EnchantmentRegistry;
import me.torvirel.frozenorders.manager.MaterialsManager;
import me.torvirel.frozenorders.utils.ColorUtil;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.EnchantmentStorageMeta;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * ONLY NON CONFLICTING ENCHANTS CAN BE SELECTED
 * ENCHANTS GET PLACED IN THEIR REGISTRY SLOT UNLESS THAT SLOT COLLIDES WITH A RESERVED SLOT
 * <p>
 * Enchant picker gui
 * | 0 1 2 3 4 5 6 7 8 |
 * | 9 10 11 12 13 14 15 16 17 |
 * | 18 19 20 21 22 23 24 25 26 |
 * | 27 28 29 30 31 32 33 34 35 |
 * | 36 37 38 39 40 41 42 43 44 |
 * | 45 46 47 48 49 50 51 52 53 |
 */
public class EnchantPickerGui implements Listener {

    private static final int SIZE = 54;
    private static final int SLOT_ITEM = 0;
    private static final int SLOT_PREV = 45;
    private static final int SLOT_CANCEL = 46;
    private static final int SLOT_CONFIRM = 52;
    private static final int SLOT_NEXT = 53;
    /**
     * This covers the item display with its fillers (0, 1, 9, 10) and the whole bottom row;
     * registry entries placed here are dropped, not moved, so a book at slot 10 appears on no
     * page.
     */
    private static final Set<Integer> RESERVED = Set.of(0, 1, 9, 10, 45, 46, 47, 48, 49, 50, 51, 52, 53);

    private final FrozenOrders plugin;
    private final Player player;
    private final MaterialsManager.OrderableItem item;
    private Inventory inventory;
    /**
     * Zero-based index, shown to the player as page + 1.
     */
    private int page = 0;
    /**
     * Keyed by enchantment, so it holds at most one level per enchantment; insertion order drives
     * the lore list and the copy passed on confirm.
     */
    private final Map<Enchantment, Integer> selected = new LinkedHashMap<>();
    private final List<ResolvedEntry> entries = new ArrayList<>();

    /**
     * Slot and page come straight from the registry, so entries may share a slot on different
     * pages.
     */
    private static class ResolvedEntry {
        final Enchantment ench;
        final int level, slot, page;

        ResolvedEntry(Enchantment e, int l, int s, int p) {
            ench = e;
            level = l;
            slot = s;
            page = p;
        }
    }

    public EnchantPickerGui(FrozenOrders plugin, Player player, MaterialsManager.OrderableItem item) {
        this.plugin = plugin;
        this.player = player;
        this.item = item;
        resolveEntries();
        open();
    }

    private void resolveEntries() {
        for (EnchantmentRegistry.Entry re : EnchantmentRegistry.getEntries(item.material)) {
            if (RESERVED.contains(re.slot)) continue;
            Enchantment ench = EnchantHelper.getEnchantment(re.enchKey);
            if (ench == null) continue;
            entries.add(new ResolvedEntry(ench, re.level, re.slot, re.page));
        }
        plugin.getLogger().info("[FrozenOrders] EnchantPickerGui: resolved " + entries.size()
                + " enchants for " + item.material.name() + " (" + EnchantmentRegistry.resolveTypeKey(item.material) + ")");
    }

    private void open() {
        inventory = Bukkit.createInventory(null, SIZE, ColorUtil.colorTitle("&8Orders --> Pick Enchantments"));
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
        render();
        player.openInventory(inventory);
    }

    private void render() {
        // Setting each slot to null empties the inventory, including books from the previous page.
        for (int i = 0; i < SIZE; i++) inventory.setItem(i, null);
        ItemStack filler = GuiUtil.filler();
        for (int s : new int[]{1, 9, 10}) inventory.setItem(s, filler);
        inventory.setItem(SLOT_ITEM, buildItemDisplay());
        // The highest page number among entries, or 0 when there are none; with pages {0, 2}, page
        // 1 shows no books but is still reachable through next.
        int maxPage = entries.stream().mapToInt(e -> e.page).max().orElse(0);
        for (ResolvedEntry e : entries) {
            if (e.page != page) continue;
            inventory.setItem(e.slot, buildBook(e));
        }
        // The zero-based current page equals the one-based number of the previous page; with page
        // 1 and maxPage 2 this reads "Page 1/3", and next from page 0 reads "Page 2/3".
        inventory.setItem(SLOT_PREV, page > 0
                ? GuiUtil.named(Material.ARROW, "&fᴘʀᴇᴠ", List.of("&7Page " + page + "/" + (maxPage + 1)))
                : filler);
        inventory.setItem(SLOT_CANCEL, GuiUtil.named(Material.RED_STAINED_GLASS_PANE,
                "&cᴄᴀɴᴄᴇʟ", List.of("&fReturn to item selection")));
        for (int s = 47; s <= 51; s++) inventory.setItem(s, filler);
        inventory.setItem(SLOT_NEXT, page < maxPage
                ? GuiUtil.named(Material.ARROW, "&fɴᴇxᴛ", List.of("&7Page " + (page + 2) + "/" + (maxPage + 1)))
                : filler);
        inventory.setItem(SLOT_CONFIRM, GuiUtil.named(Material.LIME_STAINED_GLASS_PANE,
                "&aᴄᴏɴꜰɪʀᴍ", List.of("&7" + selected.size() + " enchantment(s) selected", "", "&fClick to continue with order")));
    }

    private ItemStack buildItemDisplay() {
        ItemStack display = item.buildRepresentative();
        ItemMeta meta = display.getItemMeta();
        if (meta == null) return display;
        meta.displayName(ColorUtil.color("&f" + item.displayName));
        List<String> lore = new ArrayList<>();
        lore.add("&7Enchantments selected:");
        if (selected.isEmpty()) {
            lore.add("  &8None yet — click books to add");
        } else {
            selected.forEach((e, l) -> lore.add("  &c" + EnchantHelper.displayName(e, l)));
        }
        meta.lore(ColorUtil.colorList(lore));
        // Level restrictions are ignored so that a selected level above the usual maximum still
        // shows on the display item.
        selected.forEach((e, l) -> meta.addEnchant(e, l, true));
        display.setItemMeta(meta);
        return display;
    }

    private ItemStack buildBook(ResolvedEntry e) {
        // A book counts as chosen only at the selected level; another level of the same
        // enchantment is neither chosen nor conflicting, because hasConflict skips the same
        // enchantment, so clicking it switches level.
        boolean chosen = Objects.equals(selected.get(e.ench), e.level);
        boolean conflicting = !chosen && hasConflict(e.ench);
        String nameColor = chosen ? "&c" : conflicting ? "&7" : "&f";
        // Chosen takes precedence over conflicting, which takes precedence over plain.
        String status = chosen ? "&cSelected &a✔" : conflicting ? "&7Conflicts with a selected enchantment" : "&fClick to select";
        ItemStack book = new ItemStack(Material.ENCHANTED_BOOK);
        EnchantmentStorageMeta meta = (EnchantmentStorageMeta) book.getItemMeta();
        if (meta != null) {
            meta.addStoredEnchant(e.ench, e.level, true);
            meta.displayName(ColorUtil.color(nameColor + EnchantHelper.displayName(e.ench, e.level)));
            meta.lore(ColorUtil.colorList(List.of(status)));
            book.setItemMeta(meta);
        }
        return book;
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
        switch (slot) {
            case SLOT_PREV -> {
                if (page > 0) {
                    page--;
                    render();
                }
            }
            case SLOT_NEXT -> {
                // Computed the same way as in render, so next stops at the last registry page.
                int maxPage = entries.stream().mapToInt(e -> e.page).max().orElse(0);
                if (page < maxPage) {
                    page++;
                    render();
                }
            }
            case SLOT_CANCEL -> {
                player.closeInventory();
                GuiUtil.openNext(plugin, player, () -> new SelectItemGui(plugin, player));
            }
            case SLOT_CONFIRM -> {
                // Snapshot selected before opening next so state is not lost
                player.closeInventory();
                // The next menu gets its own copy, so it does not share this instance's map.
                LinkedHashMap<Enchantment, Integer> snapshot = new LinkedHashMap<>(selected);
                GuiUtil.openNext(plugin, player, () -> new NewOrderGui(plugin, player, item, snapshot, 0L, 0.0));
            }
            default -> {
                // Only a book on the current page at the clicked slot matches; clicks on fillers
                // or empty slots play the click sound and change nothing.
                for (ResolvedEntry e : entries) {
                    if (e.page == page && e.slot == slot) {
                        toggle(e);
                        render();
                        return;
                    }
                }
            }
        }
    }

    @EventHandler
    public void onClose(InventoryCloseEvent event) {
        if (event.getPlayer().equals(player) && event.getInventory().equals(inventory)) {
            InventoryClickEvent.getHandlerList().unregister(this);
            InventoryCloseEvent.getHandlerList().unregister(this);
        }
    }

    private void toggle(ResolvedEntry e) {
        // Clicking the selected level deselects it; otherwise a conflict blocks the click.
        if (Objects.equals(selected.get(e.ench), e.level)) {
            selected.remove(e.ench);
            return;
        }
        if (hasConflict(e.ench)) return;
        // Removing before put moves a level switch to the end of insertion order. Selecting
        // Sharpness IV while Sharpness II is held replaces II and lists IV last.
        selected.remove(e.ench);
        selected.put(e.ench, e.level);
    }

    private boolean hasConflict(Enchantment candidate) {
        // Both directions are checked. An exception from conflictsWith counts as no conflict for
        // that pair. The candidate's own selected level is skipped, since an enchantment conflicts
        // with itself and toggle replaces that level.
        for (Enchantment sel : selected.keySet()) {
            if (sel.equals(candidate)) continue;
            try {
                if (sel.conflictsWith(candidate) || candidate.conflictsWith(sel)) return true;
            } catch (Exception ignored) {
            }
        }
        return false;
    }
}
