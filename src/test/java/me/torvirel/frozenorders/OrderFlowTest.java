/*
 * Follows orders through their money and items. Placing withdraws the full price and announces the
 * order, and sign input checks amount and price. Delivery pays per accepted item and hands back
 * the excess, and cancelled or abandoned deliveries return items. The owner's menus list, page and
 * collect, and cancelling refunds the undelivered part. OrderDeliveryManager.deliverItems is
 * called directly to reach a delivered state without menus. Several tests restart the plugin to
 * show the result was stored.
 */
package me.torvirel.frozenorders;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import me.torvirel.frozenorders.gui.OrderDeliveryGui;
import me.torvirel.frozenorders.manager.OrderItem;

import org.bukkit.Material;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

class OrderFlowTest extends PluginTest {

    @Test
    void placingAnOrderWithdrawsListsStoresAndAnnouncesIt() {
        start("vault");
        run("join alice", "join bob", "money alice 100000");
        // "2.5" costs 10 × 2.5 = 25, leaving 99975. "2.5k" is read as 2500 and costs 25000,
        // leaving 74975.
        placeOrder("alice", 5, "10", "2.5");
        assertEquals(99975.0, balance("alice"), log());
        placeOrder("alice", 5, "10", "2.5k");
        assertEquals(74975.0, balance("alice"), log());
        assertEquals("Orders (1/1)", title("alice"));
        // The newest order comes first, with amounts compacted to 2.5K each and 25K total.
        assertTrue(slot("alice", 0).startsWith(
                "GRAVEL x1 \"alice's Order\" | Gravel | $2.5K each |  | 0/10 Delivered | $0/$25K Paid"), slot("alice", 0));
        assertEquals("Orders » alice wants 10x Gravel for $2.5K each ($25K total).", lastMessage("bob"));
        // The owner receives the same announcement as every other player.
        assertEquals(lastMessage("bob"), lastMessage("alice"));

        restart();
        run("join bob", "cmd bob order");
        // After the restart the price still shows as 2.5K.
        assertTrue(slot("bob", 0).contains("| Gravel | $2.5K each |  | 0/10 Delivered | $0/$25K Paid"), slot("bob", 0));
    }

    @Test
    void badSignInputIsRefusedAndKeepsTheNewOrderMenu() {
        start("vault");
        // The amount is first set to 10; "abc" is then refused with the amount message, and the
        // field keeps 10.
        run("join alice", "money alice 1000", "cmd alice order", "click alice 51", "tick 2", "click alice 26", "tick 2",
                "click alice 5", "tick 2", "click alice 13", "tick 2", "sign alice 10", "tick 2",
                "click alice 13", "tick 2", "sign alice abc", "tick 2");
        assertEquals("Orders » The amount must be greater than 0.", lastMessage("alice"));
        assertEquals("Orders -> New Order", title("alice"));
        assertEquals("CHEST x1 \"Amount\" | Amount: 10 |  | Click to set", slot("alice", 13));

        // Price 0 is refused at input, and pressing place (16) with no valid price keeps the menu
        // open.
        run("click alice 14", "tick 2", "sign alice 0", "tick 2");
        assertEquals("Orders » The price must be greater than 0.", lastMessage("alice"));
        assertEquals("Orders -> New Order", title("alice"));
        run("click alice 16", "tick 2");
        assertEquals("Orders -> New Order", title("alice"));
        // 0.5 passes the greater-than-zero input check but is refused on placing by the minimum of
        // 1.
        run("click alice 14", "tick 2", "sign alice 0.5", "tick 2", "click alice 16", "tick 2");
        assertEquals("Orders » Price must be at least 1.", lastMessage("alice"));
        // 4294967306 is 2^32 + 10, and it is checked against the 100000 cap as a whole value.
        run("click alice 13", "tick 2", "sign alice 4294967306", "tick 2", "click alice 14", "tick 2",
                "sign alice 1", "tick 2", "click alice 16", "tick 2");
        assertEquals("Orders » Amount cannot exceed 100000.", lastMessage("alice"), "no overflow to 10 items");
        // No order was created and no money was taken.
        assertTrue(plugin().getOrderManager().getAll().isEmpty());
        assertEquals(1000.0, balance("alice"));
    }

    @Test
    void deliveryPaysPerItemRefusesOtherItemsAndHandsBackTheExcess() {
        start("vault");
        run("join alice", "join bob", "money alice 100", "give bob GRAVEL 4", "give bob DIRT 3");
        placeOrder("alice", 5, "10", "3");
        // Moving dirt into the delivery menu is refused with a message. The gravel is then
        // shift-clicked in, and only the four gravel stay in the menu.
        openDelivery("bob");
        run("click bob 64 shift", "click bob 64", "click bob 1");
        assertEquals("Orders » You can't deliver that to this order.", lastMessage("bob"));
        run("click bob 64", "click bob 63 shift");
        assertEquals("GRAVEL x4", slot("bob", 0));
        assertNull(slot("bob", 1));
        run("close bob", "tick 2", "click bob 15", "tick 2");
        // 4 gravel × 3 = 12, and both players get a message.
        assertEquals(12.0, balance("bob"), log());
        assertEquals("Orders » bob delivered 4x Gravel to your order!", lastMessage("alice"));
        assertEquals("Orders » Delivered 4x Gravel to alice. Earned $12!", lastMessage("bob"));

        // 16 more gravel against the 6 still wanted: the confirm screen offers 6 × 3 = 18. The
        // deliverer ends at 12 + 18 = 30, and the 16 − 6 = 10 extra gravel come back.
        run("give bob GRAVEL 16");
        openDelivery("bob");
        run("click bob 63 shift", "close bob", "tick 2");
        assertEquals("Orders -> Confirm Delivery", title("bob"));
        assertTrue(slot("bob", 13).contains("6x Gravel | $3 each |  | You receive: $18"), slot("bob", 13));
        run("click bob 15", "tick 2");
        assertEquals(30.0, balance("bob"));
        assertEquals(10, count("bob", Material.GRAVEL));
        assertEquals(3, count("bob", Material.DIRT));
        assertEquals("Orders » Order fully completed!", lastMessage("bob"));
        // Once 10 of 10 are delivered the order leaves the list; after the restart the stored
        // delivered amount is 10.
        assertNull(slot("bob", 0), "a fulfilled order is no longer listed");

        restart();
        assertEquals(10, plugin().getOrderManager().getAll().iterator().next().getDeliveredAmount());
    }

    @Test
    void cancelledDeliveryHandsItemsBackAndOwnersDeliverOnlyAsAdmin() {
        start("vault");
        run("join alice", "join bob", "join carol op", "money alice 100", "money carol 100", "give bob GRAVEL 5");
        placeOrder("alice", 5, "10", "3");
        openDelivery("bob");
        // Slot 11 on the confirm screen cancels: all five gravel return and nothing is paid.
        run("click bob 63 shift", "close bob", "tick 2", "click bob 11", "tick 2");
        assertEquals(5, count("bob", Material.GRAVEL));
        assertEquals(0.0, balance("bob"));
        OrderItem order = order("alice");
        assertEquals(0, order.getDeliveredAmount());
        openDelivery("bob");
        // Quitting with items in the delivery menu also returns them, checked after rejoining.
        run("click bob 63 shift", "quit bob", "tick 2", "join bob");
        assertEquals(5, count("bob", Material.GRAVEL), "items in the delivery menu go back on leaving");

        // The owner's own order has no deliver button, so clicking 13 leaves the order view open.
        // Building the delivery menu directly gets a refusal message and reopens the main menu.
        run("cmd alice order", "click alice 0", "tick 2", "click alice 13", "tick 2");
        assertEquals("alice's Order", title("alice"), "no deliver button on one's own order");
        new OrderDeliveryGui(plugin(), player("alice"), order);
        assertEquals("Orders » You can't deliver that to this order.", lastMessage("alice"));
        assertEquals("Orders (1/1)", title("alice"));

        placeOrder("carol", 5, "2", "3");
        run("click carol 0", "tick 2", "click carol 13", "tick 2");
        assertEquals("Orders -> Deliver Items", title("carol"), "an admin delivers to his own order");
    }

    @Test
    void yourOrdersListsOwnActiveAndFinishedOrdersAndOpensTheEditMenu() {
        start("vault");
        run("join alice", "join bob", "money alice 100", "money bob 100");
        placeOrder("alice", 5, "10", "3");
        // Delivering all 10 directly fills the first order, which then shows as closed.
        plugin().getOrderDeliveryManager().deliverItems(player("bob"), order("alice"), 10, List.of());
        placeOrder("alice", 2, "5", "2");
        placeOrder("bob", 1, "1", "1");
        run("cmd alice order", "click alice 51", "tick 2");
        assertEquals("Orders -> Your Orders", title("alice"));
        // The two orders' positions are looked up, not assumed.
        int done = slot("alice", 0).contains("Gravel") ? 0 : 1;
        assertTrue(slot("alice", done).contains(
                "| Gravel | $3 each |  | 10/10 Delivered | $30/$30 Paid |  | Closed - removed in"), slot("alice", done));
        assertTrue(slot("alice", 1 - done).contains(
                "| Dirt | $2 each |  | 0/5 Delivered | $0/$10 Paid |  | Time left:"), slot("alice", 1 - done));
        assertNull(slot("alice", 2), "bob's order is not listed");

        run("click alice " + done, "tick 2");
        assertEquals("Orders -> Edit Order", title("alice"));
        assertTrue(slot("alice", 10).contains("| Gravel |"), slot("alice", 10));
        // The 10 delivered items wait in the edit menu for the owner to collect.
        assertTrue(slot("alice", 15).contains("10 item(s) ready to collect"), slot("alice", 15));

        // limit.50 lets 28 more be added, 30 in all. Your Orders shows 25 per page with its arrow
        // in slot 25, so page 2 holds orders 26-30.
        run("perm alice frozenorders.limit.50");
        for (int i = 0; i < 28; i++) {
            assertNull(plugin().getOrderManager().createOrder(player("alice"),
                    new OrderItem(Material.STONE, "STONE", 1, player("alice").getUniqueId(), 1)));
        }
        // Slot 18 in the edit menu returns to Your Orders.
        run("click alice 18", "tick 2");
        assertTrue(slot("alice", 25).startsWith("ARROW x1 \"ɴᴇxᴛ\""), slot("alice", 25));
        run("click alice 25");
        assertTrue(slot("alice", 4) != null && slot("alice", 5) == null, "orders 26-30 on page 2");
        assertTrue(slot("alice", 25).startsWith("ARROW x1 \"ᴘʀᴇᴠ\""), slot("alice", 25));
        run("click alice 25");
        assertTrue(slot("alice", 24) != null && slot("alice", 25).startsWith("ARROW x1 \"ɴᴇxᴛ\""));
    }

    @Test
    void collectingGivesEnchantedItemsDropsOverflowAndClosesTheOrder() {
        start("vault");
        // Through the picker the owner orders 3 diamond swords with Sharpness V at 10 each.
        run("join alice", "join bob", "money alice 1000", "cmd alice order", "click alice 51", "tick 2",
                "click alice 26", "tick 2", "click alice 44", "tick 2", "click alice 6", "click alice 52", "tick 2",
                "click alice 13", "tick 2", "sign alice 3", "tick 2", "click alice 14", "tick 2", "sign alice 10",
                "tick 2", "click alice 16", "tick 2");
        OrderItem sword = order("alice");
        plugin().getOrderDeliveryManager().deliverItems(player("bob"), sword, 1, List.of());
        // 2240 stone is 35 stacks of 64, filling every storage slot but 35. The first collected
        // sword lands there, and the next two have no room.
        run("give alice STONE 2240", "cmd alice order", "click alice 51", "tick 2", "click alice 0", "tick 2",
                "click alice 15");
        assertEquals("Orders » Collected 1x Diamond Sword!", lastMessage("alice"));
        assertEquals("DIAMOND_SWORD x1 enchants={sharpness=5}", player("alice").getInventory().getItem(35).describe());
        // With 1 of 3 delivered the order stays active.
        assertTrue(sword.isActive(), "still open while items are missing");

        plugin().getOrderDeliveryManager().deliverItems(player("bob"), sword, 2, List.of());
        run("click alice 15");
        List<Item> dropped = server.getWorld().getDroppedItems();
        assertEquals(2, dropped.size());
        for (Item item : dropped) assertEquals("DIAMOND_SWORD x1 enchants={sharpness=5}", item.getItemStack().describe());
        // Collecting the last two drops them at the player and closes the order.
        assertFalse(sword.isActive());
        assertTrue(slot("alice", 15).startsWith("MINECART x1 \"Collect Items\" | 0 item(s)"), slot("alice", 15));
        // With nothing left, a further click only sends a message.
        run("click alice 15");
        assertEquals("Orders » No items ready to collect.", lastMessage("alice"));
    }

    @Test
    void cancellingRefundsTheUndeliveredPartAndRemovesTheOrder() {
        start("vault");
        run("join alice", "join bob", "join carol op", "money alice 100");
        placeOrder("alice", 5, "10", "3");
        OrderItem order = order("alice");
        plugin().getOrderDeliveryManager().deliverItems(player("bob"), order, 4, List.of());
        // An operator opens the owner's order, then the edit menu (15) and the cancel screen (13),
        // both titled with the owner's name, and closes without confirming.
        run("cmd carol order", "click carol 0", "tick 2", "click carol 15", "tick 2");
        assertTrue(slot("carol", 10).contains("\"alice's Order\""), "an admin edits the owner's order: " + slot("carol", 10));
        run("click carol 13", "tick 2");
        assertTrue(slot("carol", 13).contains("\"alice's Order\""), slot("carol", 13));
        run("close carol");

        // While inactive the cancel is refused, and the balance stays at 100 − 30 = 70.
        order.setActive(false);
        run("cmd alice order", "click alice 51", "tick 2", "click alice 0", "tick 2", "click alice 13", "tick 2",
                "click alice 16", "tick 2");
        assertEquals("Orders » This order is no longer available.", lastMessage("alice"), "no refund claimed");
        assertEquals(70.0, balance("alice"));
        order.setActive(true);
        run("cmd alice order", "click alice 51", "tick 2", "click alice 0", "tick 2", "click alice 13", "tick 2");
        assertEquals("Orders -> Cancel Order", title("alice"));
        // Cancelling refunds the undelivered 6 × 3 = 18, so 70 + 18 = 88, and the 4 delivered
        // gravel go to the owner.
        run("click alice 16", "tick 2");
        assertEquals(88.0, balance("alice"));
        assertTrue(player("alice").getMessages().containsAll(List.of(
                "Orders » You were refunded $18.", "Orders » Your order was cancelled.")), log());
        assertEquals(4, count("alice", Material.GRAVEL), "the delivered items go along");
        assertNull(plugin().getOrderManager().getOrder(order.getOrderUuid()));

        restart();
        // The removal was stored.
        assertTrue(plugin().getOrderManager().getAll().isEmpty());
        run("join alice", "join bob", "join carol op", "money alice 100");
        placeOrder("alice", 5, "10", "3");
        plugin().getOrderDeliveryManager().deliverItems(player("bob"), order("alice"), 2, List.of());
        // After an operator cancels, the 2 delivered gravel stay collectable, and the owner
        // collects them from the edit menu (15).
        run("cmd carol order", "click carol 0", "tick 2", "click carol 15", "tick 2", "click carol 13", "tick 2",
                "click carol 16", "tick 2", "cmd alice order", "click alice 51", "tick 2", "click alice 0", "tick 2",
                "click alice 15");
        assertEquals(2, count("alice", Material.GRAVEL), "kept for collecting after an admin's cancel");
    }

    private void openDelivery(String player) {
        run("cmd " + player + " order", "click " + player + " 0", "tick 2", "click " + player + " 13", "tick 2");
    }

    /**
     * Returns the first of the player's orders; the callers have a single order for that player at
     * that point.
     */
    private OrderItem order(String player) {
        return plugin().getOrderManager().getPlayerOrders(player(player).getUniqueId()).get(0);
    }

    private double balance(String player) {
        return plugin().getEconomy().getBalance(player(player));
    }

    /**
     * Counts storage slots 0-35 only, leaving out armour and off-hand.
     */
    private int count(String player, Material material) {
        int n = 0;
        for (int i = 0; i < 36; i++) {
            ItemStack item = player(player).getInventory().getItem(i);
            if (item != null && item.getType() == material) n += item.getAmount();
        }
        return n;
    }
}
