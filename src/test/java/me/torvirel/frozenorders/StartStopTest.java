/*
 * Starts the plug-in with the Vault economy and checks that its data folder holds each copied
 * resource and the SQLite file, that it logged a clean enable without warnings, bound the order
 * command and scheduled its expiry task. It then stops the server and checks the shutdown message
 * and that no task of the plug-in is left.
 */
package me.torvirel.frozenorders;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;

class StartStopTest extends PluginTest {

    @Test
    void startCopiesFilesOpensStorageAndBindsOrderThenStopClosesIt() {
        start("vault");
        File data = dir.resolve("plugins/FrozenOrders").toFile();
        for (String f : new String[]{"config.yml", "items.yml", "messages.yml", "sounds.yml", "money-format.yml",
                "order-expiry.yml", "enchantments.yml", "money-provider.yml", "orders.db", "gui/MainGUI.yml",
                "gui/SelectItemGUI.yml", "gui/NewOrderGUI.yml", "gui/YourOrderGUI.yml", "gui/EditOrderGUI.yml",
                "gui/CancelOrderGUI.yml", "gui/DeliverGUI.yml", "gui/ConfirmDeliveryGUI.yml",
                "gui/PickEnchantmentsGUI.yml", "gui/CollectItemsGUI.yml"}) {
            assertTrue(new File(data, f).exists(), f);
        }
        assertTrue(log().contains("Enabled!"), log());
        assertFalse(log().contains("WARNING"), log());
        assertTrue(server.getPluginCommand("order").getExecutor() != null);
        assertTrue(server.hasTasks(plugin()), "expiry check scheduled");

        server.stop();
        assertTrue(log().contains("Disabled cleanly."));
        assertFalse(server.hasTasks(plugin()));
        // Cleared so the stop after each test in PluginTest does not stop this server a second
        // time.
        server = null;
    }
}
