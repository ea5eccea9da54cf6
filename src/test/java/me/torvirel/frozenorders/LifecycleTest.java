/*
 * Covers the plugin across its life rather than single clicks. This includes the periodic expiry
 * sweep, read straight from the SQLite file, and orders surviving restarts in SQLite and, when a
 * host is given, MySQL. It also covers picking and falling back between economy providers,
 * starting with no economy, money formatting, and messages and sounds read from editable files.
 * Some edits take effect on the next action, as in the sweep test; others are followed by a
 * restart or the reload command. orders and rows turn memory and database state into strings, so
 * one assertion compares a whole snapshot.
 */
package me.torvirel.frozenorders;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import me.torvirel.frozenorders.manager.OrderItem;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

class LifecycleTest extends PluginTest {

    @Test
    void theMinuteCheckDeactivatesExpiredOrdersAndDeletesThosePastDeletion() throws Exception {
        start("vault");
        run("join alice", "join bob", "money alice 1000");
        // Three orders at prices 1, 2 and 3, so rows can be told apart by price. The first keeps
        // the 7-day defaults, the second expires at once, and the third also reaches its deletion
        // date at once.
        placeOrder("alice", 3, "10", "1");
        edit("order-expiry.yml", "expiry: 7", "expiry: 0");
        placeOrder("alice", 4, "10", "2");
        edit("order-expiry.yml", "deletion: 7", "deletion: 0");
        placeOrder("alice", 5, "10", "3");
        String sql = "SELECT price_per_item, active FROM frozen_orders ORDER BY price_per_item";
        // Stops at tick 1199, one short of the first 1200-tick sweep, whatever ticks startup used;
        // all three rows are still active.
        run("tick " + (1199 - server.getCurrentTick()));
        assertEquals(List.of("1.0 1", "2.0 1", "3.0 1"), rows(sql));

        // At tick 1200 the sweep writes active 0 for the expired order and deletes the one past
        // deletion from the table and memory. The fresh order is untouched.
        run("tick 1", "cmd bob order");
        assertEquals(List.of("1.0 1", "2.0 0"), rows(sql));
        assertEquals(2, plugin().getOrderManager().getAll().size());
        // The expired order stays in memory but is not offered to other players; only the price-1
        // grass order is listed.
        assertTrue(slot("bob", 0).startsWith("GRASS_BLOCK x1 \"alice's Order\""), slot("bob", 0));
        assertNull(slot("bob", 1));
    }

    /** 2 diamond swords (Sharpness V, Unbreaking III), then a newer gravel order 4/10 delivered; a restart. */
    @Test
    void ordersWithTheirAmountsDatesAndEnchantmentsSurviveARestart() {
        start("vault");
        ordersSurviveARestart();
    }

    /** The same in MySQL/MariaDB, where FROZENORDERS_MYSQL_HOST names a server on this machine (.ci/run starts one). */
    @Test
    void ordersSurviveARestartInMysql() throws SQLException, IOException {
        // The test is skipped, not failed, when the variable is missing or blank.
        String host = System.getenv("FROZENORDERS_MYSQL_HOST");
        Assumptions.assumeTrue(host != null && !host.isBlank(), "FROZENORDERS_MYSQL_HOST is not set");
        // Both tables are dropped first, so rows from earlier runs cannot affect the snapshot
        // comparison.
        try (Connection c = DriverManager.getConnection("jdbc:mysql://" + host + ":3306/frozenorders_test", "frozen", "frozen");
                Statement st = c.createStatement()) {
            st.execute("DROP TABLE IF EXISTS frozen_orders");
            st.execute("DROP TABLE IF EXISTS frozen_deliveries");
        }
        start("vault");
        // The search text must match the default database block exactly; the replacement enables
        // MySQL with the test host, database and credentials.
        edit("config.yml", "enabled: false\n  host: localhost\n  port: 3306\n  database: frozenorders\n  username: root\n  password: ''",
                "enabled: true\n  host: " + host + "\n  port: 3306\n  database: frozenorders_test\n  username: frozen\n  password: frozen");
        // The restart makes the plugin read the new connection settings; the log line shows MySQL
        // was chosen over SQLite.
        restart();
        assertTrue(log().contains("Database connected (MySQL)"), log());
        ordersSurviveARestart();
        // Any SEVERE line in the whole run fails the test, which catches SQL errors that surface
        // only in the log.
        assertFalse(log().contains("SEVERE"), log());
    }

    private void ordersSurviveARestart() {
        // Through the menus the owner opens the catalogue and picks the sword (44). They pick
        // slots 6 and 35, confirm with 52, sign amount 2 at slot 13 and price 100 at slot 14, and
        // place with 16.
        run("join alice", "join bob", "money alice 1000", "give bob GRAVEL 4",
                "cmd alice order", "click alice 51", "tick 2", "click alice 26", "tick 2", "click alice 44", "tick 2",
                "click alice 6", "click alice 35", "click alice 52", "tick 2",
                "click alice 13", "tick 2", "sign alice 2", "tick 2", "click alice 14", "tick 2", "sign alice 100",
                "tick 2", "click alice 16", "tick 2");
        // Placed second, so gravel has the later creation date and sorts first afterwards.
        placeOrder("alice", 5, "10", "3");
        // The deliverer opens the newest order, presses deliver (13) and shift-clicks four gravel
        // in. They close the menu, which brings up the confirm screen, and confirm with 15.
        run("cmd bob order", "click bob 0", "tick 2", "click bob 13", "tick 2", "click bob 63 shift", "close bob",
                "tick 2", "click bob 15", "tick 2");
        String before = orders();
        // Gravel, 10 requested, 4 delivered, paid 30.0 (10 × 3), still active.
        assertTrue(before.contains("GRAVEL 10 4 30.0 true"), before);

        restart();
        run("join alice", "join bob", "cmd bob order");
        // Memory after reloading must equal the earlier snapshot field for field, including
        // millisecond dates and enchantment levels.
        assertEquals(before, orders(), log());
        // Newest first holds in the main menu, and below it in the owner's Your Orders list
        // (button 51).
        String newest = slot("bob", 0), older = slot("bob", 1);
        assertTrue(newest.startsWith("GRAVEL") && newest.contains("| 4/10 Delivered |"), newest);
        assertTrue(older.startsWith("DIAMOND_SWORD") && older.contains("sharpness=5"), older);
        run("cmd alice order", "click alice 51", "tick 2");
        assertTrue(slot("alice", 0).startsWith("GRAVEL"), slot("alice", 0));
        assertTrue(slot("alice", 1).startsWith("DIAMOND_SWORD"), slot("alice", 1));
    }

    /** The stored fields of every order in memory, dates as epoch milliseconds. */
    private String orders() {
        // Sorting by creation date makes the output independent of collection order. The TreeMap
        // orders enchantments by key name, so equal maps print equally.
        return plugin().getOrderManager().getAll().stream()
                .sorted(Comparator.comparing(OrderItem::getCreationDate))
                .map(o -> o.getMaterial() + " " + o.getRequestedAmount() + " " + o.getDeliveredAmount() + " "
                        + o.getPaidAmount() + " " + o.isActive() + " " + o.getCreationDate().getTime() + " "
                        + o.getExpireDate().getTime() + " " + o.getDeletionDate().getTime() + " "
                        + new TreeMap<>(o.getEnchantments().entrySet().stream().collect(Collectors.toMap(
                                e -> e.getKey().getKey().getKey(), Map.Entry::getValue))))
                .collect(Collectors.joining("\n"));
    }

    @Test
    void vaultIsUsedByDefaultAndFrozenVaultFirstInFrozenVaultMode() throws IOException {
        start("both");
        run("join alice", "money alice 100");
        placeOrder("alice", 5, "10", "3");
        run("money alice");
        // With the default VAULT setting the cost of 10 × 3 = 30 leaves Vault at 100 − 30 = 70 and
        // FrozenVault untouched.
        assertTrue(log().contains("[money] alice: Vault 70.0 FrozenVault 100.0"), log());

        // Written in lower case here and upper case in the next test; both select FrozenVault.
        edit("config.yml", "economy-provider: VAULT", "economy-provider: frozen_vault");
        restart("both");
        run("join alice", "money alice 100");
        placeOrder("alice", 5, "10", "3");
        run("money alice");
        assertTrue(log().contains("[money] alice: Vault 100.0 FrozenVault 70.0"), log());
    }

    @Test
    void eitherEconomyIsTheFallbackWhenTheOtherIsMissing() throws IOException {
        // With only FrozenVault present, the default VAULT setting still ends on FrozenVault. The
        // reverse also holds: FROZEN_VAULT with only Vault present falls back to Vault and logs
        // it.
        start("frozenvault");
        assertTrue(log().contains("Economy provider: FrozenVault"), log());
        edit("config.yml", "economy-provider: VAULT", "economy-provider: FROZEN_VAULT");
        restart("vault");
        assertTrue(log().contains("FrozenVault not found — falling back to Vault."), log());
        assertTrue(log().contains("Economy provider: Vault"), log());
    }

    @Test
    void withoutAnEconomyTheStartWarnsAndOrdersAreRefused() {
        // Startup goes on without an economy. Placing stops at a chat message, keeps New Order
        // open and creates nothing.
        start("none");
        assertTrue(log().contains("[WARNING] [FrozenOrders] No economy provider found!"), log());
        run("join alice");
        placeOrder("alice", 5, "10", "3");
        assertEquals("Orders » No economy plugin found!", lastMessage("alice"), log());
        assertEquals("Orders -> New Order", title("alice"));
        assertTrue(plugin().getOrderManager().getAll().isEmpty());
    }

    @Test
    void menusShowMoneyCompactedAsMoneyFormatSays() throws IOException {
        start("vault");
        run("join alice", "money alice 2000000");
        // Amount 1500 at price "1k" (1000) shows 1K each, 1.5K items and 1500 × 1000 = 1.5M total.
        placeOrder("alice", 5, "1500", "1k");
        assertTrue(slot("alice", 0).contains("| $1K each |  | 0/1.5K Delivered | $0/$1.5M Paid |"), slot("alice", 0));
        // show_two_zero forces two decimals and the m entry replaces the M suffix; reopening the
        // menu shows both without a reload.
        edit("money-format.yml", "show_two_zero: false", "show_two_zero: true");
        edit("money-format.yml", "m: \"M\"", "m: \" Mil\"");
        run("cmd alice order");
        assertTrue(slot("alice", 0).contains("| $1.00K each |  | 0/1.50K Delivered | $0/$1.50 Mil Paid |"),
                slot("alice", 0));
    }

    @Test
    void messagesAndSoundsComeFromTheirFilesOrBuiltInEnglish() throws IOException {
        start("vault");
        run("join alice", "join bob", "money alice 10");
        placeOrder("alice", 5, "10", "3");
        // 10 coins cannot cover 10 × 3 = 30, so the built-in English text is used.
        assertTrue(lastMessage("alice").startsWith("Orders » You cannot afford this ("), lastMessage("alice"));

        // The appended section overrides cannot-afford; after the reload, ${total} becomes 30.
        Files.writeString(dir.resolve("plugins/FrozenOrders/messages.yml"),
                "messages:\n  cannot-afford: \"&cToo poor for ${total} coins\"\n", StandardOpenOption.APPEND);
        edit("messages.yml", "&7wants", "&7is buying");
        // The click sound is switched off, and an enum-style name replaces the level-up sound. It
        // is played as the key entity.villager.no.
        edit("sounds.yml", "enabled: true\n    sound: ui.button.click", "enabled: false\n    sound: ui.button.click");
        edit("sounds.yml", "sound: entity.player.levelup", "sound: ENTITY_VILLAGER_NO");
        run("cmd console order reload");
        // Marks the output length, so the sound checks see only lines after the reload.
        int from = server.getOutput().size();
        placeOrder("alice", 5, "10", "3");
        assertEquals("Too poor for 30 coins", lastMessage("alice"));

        run("money alice 100");
        placeOrder("alice", 5, "10", "3");
        // After topping up, the broadcast to another player uses the edited verb.
        assertEquals("Orders » alice is buying 10x Gravel for $3 each ($30 total).", lastMessage("bob"));
        String after = String.join("\n", server.getOutput().subList(from, server.getOutput().size()));
        assertTrue(after.contains("[alice] sound entity.villager.no (volume 1.0, pitch 1.2)"), after);
        assertFalse(after.contains("sound ui.button.click"), after);
    }

    /**
     * Opens the SQLite file directly and joins each row's columns with spaces; the caller's ORDER
     * BY keeps the list order fixed.
     */
    private List<String> rows(String sql) throws SQLException {
        List<String> rows = new ArrayList<>();
        String url = "jdbc:sqlite:" + dir.resolve("plugins/FrozenOrders/orders.db");
        try (Connection c = DriverManager.getConnection(url); Statement st = c.createStatement();
                ResultSet rs = st.executeQuery(sql)) {
            while (rs.next()) {
                List<String> cells = new ArrayList<>();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) cells.add(rs.getString(i));
                rows.add(String.join(" ", cells));
            }
        }
        return rows;
    }
}
