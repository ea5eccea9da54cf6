/*
 * Drives the menus as a player would, with scripted clicks and sign input, and reads back
 * inventory titles and slot descriptions. It covers the main order list, reload and who may run
 * it, paging, sort and filter buttons, search, the item catalogue and the enchantment picker. Most
 * orders are made by the order helper straight through OrderManager.createOrder. They are then
 * changed in memory (inactive, expired, delivered, back-dated) to reach the state a case needs.
 * openSelectItem and listed are shared navigation and read-out steps.
 */
package me.torvirel.frozenorders;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import me.torvirel.frozenorders.manager.OrderItem;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class MenuJobsTest extends PluginTest {

    @Test
    void orderOpensMainMenuWithListableOrdersForPlayersOnly() {
        start("vault");
        run("join alice", "money alice 1000", "join bob");
        Player alice = player("alice");
        // One listable order plus three to hide: marked inactive, given an expiry a second in the
        // past, and delivered 1 of 1.
        order(alice, Material.GRAVEL, "GRAVEL", 3, 10);
        order(alice, Material.STONE, "STONE", 1, 1).setActive(false);
        order(alice, Material.DIRT, "DIRT", 1, 1).setExpireDate(new Date(System.currentTimeMillis() - 1000));
        order(alice, Material.SAND, "SAND", 1, 1).setDeliveredAmount(1);

        run("cmd bob order");
        assertEquals("Orders (1/1)", title("bob"));
        assertTrue(slot("bob", 0).startsWith("GRAVEL x1 \"alice's Order\" | Gravel | $3 each |  | 0/10 Delivered"),
                slot("bob", 0));
        assertNull(slot("bob", 1), "inactive, expired and fully delivered orders are not listed");
        // Slot 51 holds the Your Orders button.
        assertTrue(slot("bob", 51).startsWith("CHEST x1 \"Your Orders\""));

        // From the console the command answers only with a message, logged under CONSOLE.
        run("cmd console order");
        assertTrue(log().contains("[CONSOLE] Orders » This command is for players only."), log());

        // Removing frozenorders.use refuses the command with exactly one message and opens no
        // inventory.
        run("join carol", "perm carol -frozenorders.use", "cmd carol order");
        assertEquals(List.of("Orders » You don't have permission."), player("carol").getMessages());
        assertNull(player("carol").getOpenInventory());
    }

    @Test
    void reloadByAdminsRereadsFilesAndOthersAreRefused() throws Exception {
        start("vault");
        run("join alice", "join bob op");
        // Four edits, each visible after a reload: the main title, a no-permission override, the
        // click sound and a disabled catalogue item.
        edit("gui/MainGUI.yml", "&8Orders (", "&8Buy Orders (");
        edit("messages.yml", "order-messages:", "messages:\n  no-permission: \"&cNope\"\norder-messages:");
        edit("sounds.yml", "sound: ui.button.click", "sound: entity.villager.no");
        edit("config.yml", "disabled-items: []", "disabled-items: [COBBLESTONE]");

        // A player without admin rights gets the built-in refusal, not the override, and the old
        // title, so nothing was reread.
        run("cmd alice order reload", "cmd alice order");
        assertEquals("Orders » You don't have permission.", lastMessage("alice"));
        assertEquals("Orders (1/1)", title("alice"), "a refused reload changes nothing");

        run("cmd console order reload");
        assertTrue(log().contains("[CONSOLE] Orders » Plugin reloaded successfully."), log());
        // After the console reload the refusal uses the override and the title is new. Clicking
        // sort (47) plays the edited sound at volume 0.5.
        run("cmd alice order reload", "cmd alice order", "click alice 47");
        assertEquals("Nope", lastMessage("alice"));
        assertEquals("Buy Orders (1/1)", title("alice"));
        assertTrue(log().endsWith("[alice] sound entity.villager.no (volume 0.5, pitch 1.0)"), log());
        openSelectItem("alice");
        // COBBLESTONE fills the first catalogue slot by default, so STONE there shows the disabled
        // list was applied.
        assertTrue(slot("alice", 0).startsWith("STONE x1"), "COBBLESTONE is disabled: " + slot("alice", 0));

        // An operator may reload. Tab completion offers reload to operators and matches the prefix
        // regardless of case. It offers nothing for unknown text or to non-operators.
        run("cmd bob order reload");
        assertEquals("Orders » Plugin reloaded successfully.", lastMessage("bob"));
        assertEquals(List.of("reload"), server.tabComplete(player("bob"), "order "));
        assertEquals(List.of("reload"), server.tabComplete(player("bob"), "order RE"));
        assertEquals(List.of(), server.tabComplete(player("bob"), "order x"));
        assertEquals(List.of(), server.tabComplete(player("alice"), "order "));
    }

    @Test
    void mainMenuPagesSortsFiltersRefreshesAndSearches() {
        start("vault");
        // 3 + 42 cobblestone + 1 potion = 46 orders; with 45 list slots per page that makes two
        // pages.
        run("join alice", "perm alice frozenorders.max", "money alice 100000");
        Player alice = player("alice");
        order(alice, Material.DIAMOND, "DIAMOND", 100, 1);
        order(alice, Material.STONE, "STONE", 2, 1000);
        OrderItem bread = order(alice, Material.BREAD, "BREAD", 1, 10);
        bread.setDeliveredAmount(5);
        // Creation date 0 makes bread the oldest, so it is last under Recently Listed and alone on
        // page 2. 5 of 10 delivered puts it first under Most Delivered.
        bread.setCreationDate(new Date(0));
        for (int i = 0; i < 42; i++) order(alice, Material.COBBLESTONE, "COBBLESTONE", 1, 1);
        // The eight-argument constructor takes a null enchantment map here. The date a minute
        // ahead, set after createOrder, makes this potion the newest in the menu.
        OrderItem potion = new OrderItem(Material.SPLASH_POTION, "POTION_SPLASH_HARMING", 1, alice.getUniqueId(), 1,
                "SPLASH_POTION", "HARMING", null);
        assertNull(plugin().getOrderManager().createOrder(alice, potion));
        potion.setCreationDate(new Date(System.currentTimeMillis() + 60_000));

        run("cmd alice order");
        assertEquals("Orders (1/2)", title("alice"));
        assertTrue(slot("alice", 0).startsWith("SPLASH_POTION"), "most recent first");
        // Next sits in slot 53 and Previous in 45, each shown only when there is a page that way.
        assertTrue(slot("alice", 53).startsWith("ARROW x1 \"Next Page\""));
        assertFalse(slot("alice", 45).startsWith("ARROW"));
        run("click alice 53");
        assertTrue(slot("alice", 0).startsWith("BREAD"), "the oldest order is alone on page 2");
        assertNull(slot("alice", 1));
        assertTrue(slot("alice", 45).startsWith("ARROW x1 \"Previous Page\""));
        // Next on the last page stays put rather than wrapping.
        run("click alice 53");
        assertTrue(slot("alice", 0).startsWith("BREAD"), "next on the last page stays there");
        run("click alice 45");
        assertTrue(slot("alice", 0).startsWith("SPLASH_POTION"));

        // Each click on 47 moves to the next sort. Diamond leads at 100 per item, and stone by
        // total paid (2 × 1000 = 2000). Bread leads with 5 delivered, and the fourth click returns
        // to the newest potion.
        String[][] modes = {{"DIAMOND", "Most Money per Item"}, {"STONE", "Most Paid"}, {"BREAD", "Most Delivered"},
                {"SPLASH_POTION", "Recently Listed"}};
        for (String[] mode : modes) {
            run("click alice 47");
            assertTrue(slot("alice", 0).startsWith(mode[0] + " x1"), mode[1] + ": " + slot("alice", 0));
            assertTrue(slot("alice", 47).contains("» " + mode[1]), slot("alice", 47));
        }

        // Slot 48 steps through category filters. Blocks holds 1 stone + 42 cobblestone = 43, and
        // two more clicks reach Food.
        run("click alice 48");
        assertEquals(43, listed("alice").size(), "Blocks: stone and cobblestone");
        run("click alice 48", "click alice 48");
        assertEquals(1, listed("alice").size(), "Food");
        assertTrue(slot("alice", 0).startsWith("BREAD"));
        // An order added while the menu is open appears only after refresh (49), which keeps the
        // Food filter.
        order(alice, Material.APPLE, "APPLE", 1, 1);
        assertEquals(1, listed("alice").size());
        run("click alice 49");
        assertEquals(2, listed("alice").size(), "refresh shows the new order under the same filter");
        assertTrue(slot("alice", 0).startsWith("APPLE"));

        // Search (50) reads sign text; HARM leaves only the harming potion order.
        run("click alice 50", "tick 2", "sign alice HARM", "tick 2");
        assertEquals(1, listed("alice").size());
        assertTrue(slot("alice", 0).startsWith("SPLASH_POTION"));
    }

    @Test
    void selectItemMenuPagesSortsFiltersSearchesAndGoesBack() {
        start("vault");
        run("join alice");
        openSelectItem("alice");
        // Slot 51 is next and 47 previous in the catalogue.
        assertEquals("Orders -> Select Item (1/3)", title("alice"));
        assertTrue(slot("alice", 0).startsWith("COBBLESTONE x1 \"Cobblestone\" | Click to order this item"));
        assertFalse(slot("alice", 47).startsWith("ARROW"));
        run("click alice 51", "click alice 51");
        List<String> last = listed("alice");
        // 119 catalogue entries at 45 per page leave 119 − 90 = 29 on page 3.
        assertEquals(119 - 90, last.size());
        String page3 = String.join("\n", last);
        for (String item : new String[]{"ENCHANTED_BOOK x1 stored={power=5} \"Power V Book\"",
                "POTION x1 potion=LONG_SWIFTNESS \"Long Swiftness Potion\"",
                "SPLASH_POTION x1 potion=HARMING \"Splash Harming Potion\"",
                "LINGERING_POTION x1 potion=POISON \"Lingering Poison Potion\"",
                "FIREWORK_ROCKET x1 \"Firework Rocket Flight 3\""}) {
            assertTrue(page3.contains(item), item + " in\n" + page3);
        }
        assertFalse(slot("alice", 51).startsWith("ARROW"));
        // Previous from page 3 lands on a full page of 45.
        run("click alice 47");
        assertEquals(45, listed("alice").size());

        // Slot 48 toggles A-Z and Z-A and returns to page 1.
        run("click alice 48");
        assertTrue(slot("alice", 0).startsWith("APPLE x1 \"Apple\""), "A-Z goes back to page 1");
        run("click alice 48");
        assertTrue(slot("alice", 0).startsWith("WRITABLE_BOOK x1 \"Writable Book\""), "Z-A");
        // Five clicks on the category button (49) reach Potions: 17 entries, all plain, splash or
        // lingering.
        for (int i = 0; i < 5; i++) run("click alice 49");
        assertTrue(slot("alice", 49).contains("» Potions"));
        assertEquals(17, listed("alice").size());
        assertTrue(listed("alice").stream().allMatch(s -> s.matches("(SPLASH_|LINGERING_)?POTION x1 .*")));

        // Swift matches three potions; the quoted display names are compared in order.
        run("click alice 50", "tick 2", "sign alice Swift", "tick 2");
        assertEquals(List.of("Swiftness Potion", "Long Swiftness Potion", "Strong Swiftness Potion"),
                listed("alice").stream().map(s -> s.split("\"")[1]).toList());
        // Slot 45 leaves the catalogue for the main menu.
        run("click alice 45", "tick 2");
        assertEquals("Orders (1/1)", title("alice"));

        openSelectItem("alice");
        // In the default order slot 5 is gravel; choosing it opens New Order with the item in slot
        // 12.
        run("click alice 5", "tick 2");
        assertEquals("Orders -> New Order", title("alice"));
        assertTrue(slot("alice", 12).startsWith("GRAVEL x1 \"Item\" | Gravel"), slot("alice", 12));
    }

    @Test
    void enchantPickerTogglesRefusesConflictsAndCarriesChoiceToNewOrder() {
        start("vault");
        run("join alice");
        openSelectItem("alice");
        // Slot 44 is the diamond sword, which opens the enchantment picker instead of New Order.
        run("click alice 44", "tick 2");
        assertEquals("Orders --> Pick Enchantments", title("alice"));
        assertTrue(slot("alice", 2).startsWith("ENCHANTED_BOOK x1 stored={sharpness=1} \"Sharpness I\""));
        // One level per enchantment can be chosen. Unbreaking I (17) replaces Unbreaking III (35),
        // and Sharpness I (2) stays selectable beside the chosen Sharpness.
        run("click alice 6", "click alice 35", "click alice 17");
        assertTrue(slot("alice", 6).endsWith("| Selected ✔"), slot("alice", 6));
        assertTrue(slot("alice", 2).endsWith("| Click to select"), "another level of the same: " + slot("alice", 2));
        assertTrue(slot("alice", 17).endsWith("| Selected ✔"), "Unbreaking I replaces III: " + slot("alice", 17));
        assertTrue(slot("alice", 35).endsWith("| Click to select"), slot("alice", 35));
        run("click alice 17");
        assertTrue(slot("alice", 17).endsWith("| Click to select"), "deselected: " + slot("alice", 17));

        // Page 2 holds the rest and has no further Next; smite is refused there because it
        // conflicts with the chosen sharpness.
        run("click alice 53");
        assertTrue(slot("alice", 2).startsWith("ENCHANTED_BOOK x1 stored={smite=1}"), slot("alice", 2));
        assertFalse(slot("alice", 53).startsWith("ARROW"));
        run("click alice 2");
        assertTrue(slot("alice", 2).endsWith("| Conflicts with a selected enchantment"), "smite refused");
        // Back (45) returns to the catalogue, where the sword shows the chosen enchantment and
        // slot 52 counts one selection.
        run("click alice 45");
        assertTrue(slot("alice", 0).startsWith("DIAMOND_SWORD x1 \"Diamond Sword\" enchants={sharpness=5}"),
                slot("alice", 0));
        assertTrue(slot("alice", 52).contains("1 enchantment(s) selected"));

        // Slot 52 carries the selection into New Order, listed on the item in slot 12.
        run("click alice 52", "tick 2");
        assertEquals("Orders -> New Order", title("alice"));
        assertEquals("DIAMOND_SWORD x1 \"Item\" enchants={sharpness=5} | Diamond Sword |   Sharpness V",
                slot("alice", 12));

        openSelectItem("alice");
        // Slot 20 is a pickaxe; its picker starts at efficiency and fits one page, so the offered
        // enchantments depend on the item.
        run("click alice 20", "tick 2");
        assertTrue(slot("alice", 2).startsWith("ENCHANTED_BOOK x1 stored={efficiency=1}"), "pickaxe picker");
        assertFalse(slot("alice", 53).startsWith("ARROW"), "one page for a pickaxe");
        // Slot 46 cancels back to page 1 of the catalogue.
        run("click alice 46", "tick 2");
        assertEquals("Orders -> Select Item (1/3)", title("alice"), "cancel goes back to the catalogue");
    }

    /**
     * Creates an order with no menus or sign input. createOrder returns null on success, so any
     * other result fails here.
     */
    private OrderItem order(Player player, Material material, String id, double price, int amount) {
        OrderItem order = new OrderItem(material, id, price, player.getUniqueId(), amount);
        assertNull(plugin().getOrderManager().createOrder(player, order));
        return order;
    }

    /**
     * Main menu, Your Orders (51), then slot 26 there, which opens the item catalogue.
     */
    private void openSelectItem(String name) {
        run("cmd " + name + " order", "click " + name + " 51", "tick 2", "click " + name + " 26", "tick 2");
    }

    /** The items listed in the menu's 45 top slots. */
    private List<String> listed(String name) {
        List<String> items = new ArrayList<>();
        // Empty slots are skipped, so the size counts filled slots rather than positions.
        for (int i = 0; i < 45; i++) {
            if (slot(name, i) != null) items.add(slot(name, i));
        }
        return items;
    }
}
