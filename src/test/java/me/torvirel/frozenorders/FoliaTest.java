package me.torvirel.frozenorders;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Run by the build's Folia pass only, where the Folia marker class is on the classpath. */
class FoliaTest extends PluginTest {

    @Override
    protected boolean folia() { return true; }

    @Test
    void ordersArePlacedAndMenusOpenThroughFoliaSchedulers() {
        start("vault");
        assertTrue(plugin().isFolia(), log());
        run("join alice", "money alice 1000");
        placeOrder("alice", 5, "10", "3");
        assertEquals("Orders (1/1)", title("alice"), log());
        assertEquals(970.0, plugin().getEconomy().getBalance(player("alice")));
    }
}
