/*
 * Starts a fresh server with the Vault economy before each test and calls the plug-in's own
 * classes directly to pin down its rules: money formatting and parsing, catalogue building from
 * items.yml, order creation checks, expiry handling, stored enchantments and the enchantment
 * picker tables. Config files are edited inside the per-test data folder and, where needed,
 * applied with reload. Player setup goes through the console lines that PluginTest runs. Where a
 * check depends on work handed to the async scheduler, the test first waits with awaitAsync.
 */
package me.torvirel.frozenorders;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import me.torvirel.frozenorders.manager.DataManager;
import me.torvirel.frozenorders.manager.EnchantHelper;
import me.torvirel.frozenorders.manager.EnchantmentRegistry;
import me.torvirel.frozenorders.manager.MaterialsManager;
import me.torvirel.frozenorders.manager.MaterialsManager.OrderableItem;
import me.torvirel.frozenorders.manager.OrderItem;
import me.torvirel.frozenorders.manager.OrderManager;
import me.torvirel.frozenorders.utils.NumberUtil;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The rules the jobs rest on, called directly on the plug-in's own classes in a started server. */
class RulesTest extends PluginTest {
    /**
     * Prefix that every refusal returned by createOrder starts with; the reason text follows it
     * directly.
     */
    private static final String REFUSED = "&#D62020Orders &7» &c";

    /**
     * The temp folder is fresh for each test, so config edits made by one test never reach
     * another.
     */
    @BeforeEach
    void startServer() {
        start("vault");
    }

    @Test
    void moneyIsShownCompactAndTypedAmountsAreParsed() throws IOException {
        assertEquals("999.5", NumberUtil.formatCurrency(plugin(), 999.5));
        // 1234.567 becomes 1.23 with the K suffix, cut to two decimals, while 999.5 stays below
        // the first suffix and keeps its fraction.
        assertEquals("1.23K", NumberUtil.formatCurrency(plugin(), 1234.567));
        assertEquals("-2.5K", NumberUtil.formatCurrency(plugin(), -2500));
        assertEquals("1.5M", NumberUtil.formatCurrency(plugin(), 1_500_000));
        // Without show_two_zero, trailing zeros are dropped, so 2e9 prints as plain 2B rather than
        // 2.00B.
        assertEquals("2B", NumberUtil.formatCurrency(plugin(), 2e9));
        assertEquals("3T", NumberUtil.formatCurrency(plugin(), 3e12));
        // No reload follows these two edits, so the assertions below expect formatCurrency to pick
        // up money-format.yml as it stands on disk.
        edit("money-format.yml", "k: \"K\"", "k: \" thousand\"");
        edit("money-format.yml", "show_two_zero: false", "show_two_zero: true");
        assertEquals("2.00 thousand", NumberUtil.formatCurrency(plugin(), 2000));
        assertEquals("1.50M", NumberUtil.formatCurrency(plugin(), 1_500_000));
        // Below a thousand no suffix applies, and show_two_zero adds no .00 to 999.
        assertEquals("999", NumberUtil.formatCurrency(plugin(), 999));

        // Suffix letters are accepted in either case and surrounding spaces are trimmed; text that
        // is not a number, and empty text, give -1.
        assertEquals(2500, NumberUtil.parseAbbreviated("2.5k"));
        assertEquals(1_000_000, NumberUtil.parseAbbreviated("1M"));
        assertEquals(3_000_000_000L, NumberUtil.parseAbbreviated(" 3b "));
        assertEquals(42, NumberUtil.parseAbbreviated("42"));
        assertEquals(12.9, NumberUtil.parseAbbreviated("12.9"));
        assertEquals(-1, NumberUtil.parseAbbreviated("ten"));
        assertEquals(-1, NumberUtil.parseAbbreviated(""));
    }

    @Test
    void catalogueIsBuiltFromItemsYmlWithCategoriesAndDisabledItemsLeftOut() throws IOException {
        MaterialsManager items = plugin().getMaterialsManager();
        // Enchanted books carry their sub-type as key;level.
        assertEquals("ENCHANTED_BOOK ENCHANTED_BOOK sharpness;5 Books", entry(items, "EBOOK_SHARPNESS_5"));
        assertEquals("ENCHANTED_BOOK ENCHANTED_BOOK fire_aspect;2 Books", entry(items, "EBOOK_FIRE_ASPECT_2"));
        assertEquals("POTION POTION LONG_SWIFTNESS Potions", entry(items, "POTION_LONG_SWIFTNESS"));
        assertEquals("SPLASH_POTION SPLASH_POTION HARMING Potions", entry(items, "POTION_SPLASH_HARMING"));
        assertEquals("LINGERING_POTION LINGERING_POTION POISON Potions", entry(items, "POTION_LINGERING_POISON"));
        assertEquals("FIREWORK_ROCKET FIREWORK_ROCKET FLIGHT_2 Utilities", entry(items, "FIREWORK_FLIGHT_2"));
        Map<String, String> categories = Map.of("DIAMOND_PICKAXE", "Tools", "FISHING_ROD", "Tools",
                "DIAMOND_SWORD", "Combat", "BREAD", "Food",
                "STONE", "Blocks", "BLAZE_ROD", "Ingredients", "TORCH", "Utilities");
        // Plain items have neither an item type nor a sub-type, so both print as null.
        categories.forEach((id, category) -> assertEquals(id + " null null " + category, entry(items, id)));
        // The object found by category must equal the one found by id.
        assertTrue(items.getByCategory("Tools").contains(items.getById("SHEARS")));

        // items was fetched before reload and is still checked after it, so reload must refill
        // this same manager.
        edit("config.yml", "disabled-items: []", "disabled-items: [GRAVEL]");
        plugin().reload();
        assertNull(items.getById("GRAVEL"));
        assertNotNull(items.getById("SAND"));
    }

    @Test
    void createOrderAppliesLimitsBoundsAndFunds() throws IOException {
        // The replaced text must match config.yml exactly, newlines included, or the edit silently
        // changes nothing.
        edit("config.yml", "minimum-price-per-item: 1\nmaximum-price-per-item: 1000000\n"
                + "minimum-item-per-order: 1\nmaximum-item-per-order: 100000",
                "minimum-price-per-item: 5\nmaximum-price-per-item: 500\n"
                + "minimum-item-per-order: 2\nmaximum-item-per-order: 64");
        plugin().reload();
        // bob and admin also hold limit.1, yet the loop below expects two orders each: bob through
        // frozenorders.8, admin through frozenorders.admin.
        run("join alice", "perm alice frozenorders.limit.1", "join bob", "perm bob frozenorders.limit.1",
                "perm bob frozenorders.8", "join admin", "perm admin frozenorders.admin",
                "perm admin frozenorders.limit.1", "join carol");
        for (String name : List.of("alice", "bob", "admin", "carol")) run("money " + name + " 1000");
        OrderManager orders = plugin().getOrderManager();

        // A null result means the order was accepted.
        assertNull(orders.createOrder(player("alice"), gravel("alice", 10, 5)));
        assertEquals(REFUSED + "You've reached your order limit (1).",
                orders.createOrder(player("alice"), gravel("alice", 10, 5)));
        // 10 items at 5 each are paid up front, 1000 - 50 = 950, and the refused second order
        // takes nothing.
        assertEquals(950, plugin().getEconomy().getBalance(player("alice")));
        for (String name : List.of("bob", "admin")) {
            assertNull(orders.createOrder(player(name), gravel(name, 10, 5)), name);
            assertNull(orders.createOrder(player(name), gravel(name, 10, 5)), name);
        }

        Player carol = player("carol");
        assertEquals(REFUSED + "Price must be at least 5.", orders.createOrder(carol, gravel("carol", 10, 4.99)));
        assertEquals(REFUSED + "Price cannot exceed 500.", orders.createOrder(carol, gravel("carol", 10, 501)));
        assertEquals(REFUSED + "Amount must be at least 2.", orders.createOrder(carol, gravel("carol", 1, 5)));
        assertEquals(REFUSED + "Amount cannot exceed 64.", orders.createOrder(carol, gravel("carol", 65, 5)));
        // 64 x 20 = 1280 exceeds carol's 1000; the cost is shown with a thousands separator, not
        // in the compact money format.
        assertEquals(REFUSED + "You cannot afford this (1,280).", orders.createOrder(carol, gravel("carol", 64, 20)));
        // None of the refused attempts charged carol or stored an order.
        assertEquals(1000, plugin().getEconomy().getBalance(carol));
        assertTrue(orders.getPlayerOrders(carol.getUniqueId()).isEmpty());
    }

    @Test
    void expiredOrdersAreDeactivatedAndOrdersPastDeletionRemoved() {
        run("join root op", "money root 1000");
        OrderManager orders = plugin().getOrderManager();
        OrderItem expired = gravel("root", 2, 5);
        OrderItem deleted = gravel("root", 2, 5);
        OrderItem delivered = gravel("root", 2, 5);
        for (OrderItem order : List.of(expired, deleted, delivered)) {
            assertNull(orders.createOrder(player("root"), order));
        }
        // Waits for the async work started by createOrder to finish before the orders are changed
        // below.
        server.awaitAsync();
        Date past = new Date(System.currentTimeMillis() - 1000);
        // The setters change the same objects the manager holds, which is why getOrder sees them
        // without any reload.
        expired.setExpireDate(past);
        deleted.setExpireDate(past);
        deleted.setDeletionDate(past);
        delivered.setExpireDate(past);
        // A fully delivered order keeps its active flag even with a past expiry date.
        delivered.setWasFullyDelivered(true);

        orders.checkExpiredOrders();
        server.awaitAsync();
        assertFalse(orders.getOrder(expired.getOrderUuid()).isActive());
        assertNull(orders.getOrder(deleted.getOrderUuid()));
        assertTrue(orders.getOrder(delivered.getOrderUuid()).isActive());

        // After the restart, the states must come back from orders.db in the same folder, so
        // deactivation and removal have to be written to storage as well.
        restart();
        orders = plugin().getOrderManager();
        assertFalse(orders.getOrder(expired.getOrderUuid()).isActive());
        assertNull(orders.getOrder(deleted.getOrderUuid()));
        assertTrue(orders.getOrder(delivered.getOrderUuid()).isActive());
    }

    @Test
    void storedEnchantmentsLoadBackAndUnknownOnesAreSkipped() throws Exception {
        DataManager data = plugin().getDataManager();
        Enchantment sharpness = EnchantHelper.getEnchantment("sharpness");
        Enchantment unbreaking = EnchantHelper.getEnchantment("unbreaking");
        Map<Enchantment, Integer> enchants = Map.of(sharpness, 5, unbreaking, 3,
                EnchantHelper.getEnchantment("fire_aspect"), 2);
        OrderItem order = new OrderItem(Material.DIAMOND_SWORD, "DIAMOND_SWORD", 5, UUID.randomUUID(), 1,
                "ENCHANTED_ITEM", null, enchants);
        data.insertOrder(order);
        // Round trip through insertOrder and loadAllOrders must give the same enchantments and
        // levels.
        assertEquals(enchants, loaded(data, order.getOrderUuid()).getEnchantments());

        // Writes to the SQLite file directly, without the plug-in, to store an enchantment list
        // the plug-in would not produce itself.
        String url = "jdbc:sqlite:" + dir.resolve("plugins/FrozenOrders/orders.db");
        try (Connection c = DriverManager.getConnection(url);
                PreparedStatement ps = c.prepareStatement("UPDATE frozen_orders SET enchantments=? WHERE uuid=?")) {
            // Stored as comma-separated key;level pairs; frostbite is not a known key, so loading
            // must drop it and keep the other two.
            ps.setString(1, "sharpness;5,frostbite;2,unbreaking;3");
            ps.setString(2, order.getOrderUuid().toString());
            // Exactly one row changed confirms the order row is keyed by its uuid as text.
            assertEquals(1, ps.executeUpdate());
        }
        assertEquals(Map.of(sharpness, 5, unbreaking, 3), loaded(data, order.getOrderUuid()).getEnchantments());
    }

    @Test
    void everyEnchantPickerTableResolvesWithOneEntryPerSlot() {
        for (Material material : List.of(Material.DIAMOND_HELMET, Material.DIAMOND_CHESTPLATE,
                Material.DIAMOND_LEGGINGS, Material.DIAMOND_BOOTS, Material.ELYTRA, Material.DIAMOND_SWORD,
                Material.DIAMOND_AXE, Material.DIAMOND_PICKAXE, Material.DIAMOND_SHOVEL, Material.DIAMOND_HOE,
                Material.BOW, Material.CROSSBOW, Material.TRIDENT, Material.MACE, Material.FISHING_ROD,
                Material.SHIELD, Material.WOLF_ARMOR)) {
            // Each picker table must be non-empty, every key must resolve to an enchantment, and
            // no two entries may share a page and slot.
            List<EnchantmentRegistry.Entry> entries = EnchantmentRegistry.getEntries(material);
            assertFalse(entries.isEmpty(), material.name());
            Set<String> places = new HashSet<>();
            for (EnchantmentRegistry.Entry entry : entries) {
                String where = material + " " + entry.enchKey + " " + entry.level;
                assertNotNull(EnchantHelper.getEnchantment(entry.enchKey), where);
                assertTrue(places.add(entry.page + ":" + entry.slot), where + " shares page " + entry.page
                        + " slot " + entry.slot);
            }
        }
    }

    /** A catalogue entry as "MATERIAL TYPE SUB-TYPE CATEGORY". */
    private static String entry(MaterialsManager items, String id) {
        OrderableItem item = items.getById(id);
        // Gives null when the id is not in the catalogue, for example after it has been disabled.
        return item == null ? null : item.material + " " + item.itemType + " " + item.subType + " " + item.category;
    }

    private OrderItem gravel(String creator, int amount, double price) {
        // Gravel order without sub-type or enchantments, created for an online player by name.
        return new OrderItem(Material.GRAVEL, "GRAVEL", price, player(creator).getUniqueId(), amount);
    }

    private static OrderItem loaded(DataManager data, UUID uuid) {
        // Reads every stored order back and fails the test if the uuid is not among them.
        return data.loadAllOrders().stream().filter(o -> o.getOrderUuid().equals(uuid)).findFirst().orElseThrow();
    }
}
