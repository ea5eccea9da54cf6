/*
 * Runs the main order journey with the harness in Folia mode. An order of 10 gravel at 3 each is
 * placed, and a second player delivers four through the menus and is paid. Then an order made with
 * zero expiry and deletion days is removed once 1200 ticks pass, so the periodic sweep also runs
 * under Folia scheduling.
 */
package me.torvirel.frozenorders;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Run by the build's Folia pass only, where the Folia marker class is on the classpath. */
class FoliaTest extends PluginTest {

    @Override
    protected boolean folia() { return true; }

    @Test
    void ordersArePlacedDeliveredAndExpiredThroughFoliaSchedulers() throws Exception {
        start("vault");
        assertTrue(plugin().isFolia(), log());
        run("join alice", "join bob", "money alice 1000", "give bob GRAVEL 4");
        placeOrder("alice", 5, "10", "3");
        assertEquals("Orders (1/1)", title("alice"), log());
        // 1000 − 10 × 3 = 970: the full price is withdrawn when the order is placed.
        assertEquals(970.0, plugin().getEconomy().getBalance(player("alice")));

        run("cmd bob order", "click bob 0", "tick 2", "click bob 13", "tick 2", "click bob 63 shift", "close bob",
                "tick 2", "click bob 15", "tick 2");
        assertEquals("Orders (1/1)", title("bob"), log());
        // 4 delivered × 3 each = 12 paid to the deliverer.
        assertEquals(12.0, plugin().getEconomy().getBalance(player("bob")));
        assertTrue(slot("bob", 0).contains("| 4/10 Delivered |"), slot("bob", 0));

        edit("order-expiry.yml", "expiry: 7\n", "expiry: 0\n");
        edit("order-expiry.yml", "deletion: 7", "deletion: 0");
        placeOrder("alice", 4, "10", "3");
        assertEquals(2, plugin().getOrderManager().getAll().size());
        // 1200 ticks is one minute at 20 ticks per second, enough for one sweep to remove the
        // second order.
        run("tick 1200");
        assertEquals(1, plugin().getOrderManager().getAll().size(), log());
    }
}
