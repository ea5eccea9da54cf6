package me.torvirel.frozenorders;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

import stubserver.Console;

/**
 * Base of the tests that run the plug-in as the server joins it: loaded by the stand-in server
 * from its plugin.yml and resources (target/classes), enabled, and driven by console lines.
 */
public abstract class PluginTest {
    @TempDir
    protected Path dir;
    protected Console console;
    protected Server server;

    protected void start(String economy) {
        console = Console.start(dir.toFile(), economy, folia(), new PrintStream(OutputStream.nullOutputStream()),
                new File("target/classes"));
        server = console.getServer();
    }

    protected boolean folia() { return false; }

    protected void restart() { restart("vault"); }

    protected void restart(String economy) {
        server.stop();
        start(economy);
    }

    @AfterEach
    void stop() {
        if (server != null) server.stop();
    }

    /** Runs console lines, as a person would type them. */
    protected void run(String... lines) {
        for (String line : lines) console.execute(line);
    }

    protected FrozenOrders plugin() { return (FrozenOrders) server.getPluginManager().getPlugin("FrozenOrders"); }
    protected Player player(String name) { return console.player(name); }
    protected Inventory top(String name) { return player(name).getOpenInventory().getTopInventory(); }
    protected String title(String name) { return player(name).getOpenInventory() == null ? null : player(name).plainTitle(); }

    /** The plain text of an item: material, amount, name, enchantments and lore. */
    protected String slot(String name, int slot) {
        ItemStack item = top(name).getItem(slot);
        return item == null ? null : item.describe();
    }

    protected String lastMessage(String name) {
        List<String> messages = player(name).getMessages();
        return messages.isEmpty() ? null : messages.get(messages.size() - 1);
    }

    protected String log() { return String.join("\n", server.getOutput()); }

    /** Edits a file in the plug-in's data folder. */
    protected void edit(String file, String from, String to) throws IOException {
        Path path = dir.resolve("plugins/FrozenOrders").resolve(file);
        Files.writeString(path, Files.readString(path).replace(from, to));
    }

    /** Has the player place an order for the catalogue item in the select-menu slot: amount, price, confirm. */
    protected void placeOrder(String player, int selectSlot, String amount, String price) {
        run("cmd " + player + " order", "click " + player + " 51", "tick 2", "click " + player + " 26", "tick 2",
                "click " + player + " " + selectSlot, "tick 2",
                "click " + player + " 13", "tick 2", "sign " + player + " " + amount, "tick 2",
                "click " + player + " 14", "tick 2", "sign " + player + " " + price, "tick 2",
                "click " + player + " 16", "tick 2");
    }
}
