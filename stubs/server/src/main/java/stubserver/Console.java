/*
 * Drives the server from text lines. start builds a Server, adds the chosen economy plug-ins
 * before starting it, and wraps it. execute splits each line on whitespace and dispatches on its
 * first word to joins, permissions, commands, clicks, item gifts, balances or ticks. Blank and
 * #-prefixed lines are skipped, and a RuntimeException from a line is logged rather than thrown.
 * Every other line except stop then waits on awaitAsync before returning.
 */
package stubserver;

import java.io.File;
import java.io.PrintStream;
import java.util.List;
import java.util.Locale;

import me.torvirel.frozenvault.FrozenVaultAPI;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.EnchantmentStorageMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.potion.PotionType;

/**
 * The stand-in server's console: each line is one act of a player, an admin or time passing.
 * The README lists the commands.
 */
public class Console {
    private final Server server;

    public Console(Server server) { this.server = server; }

    public Server getServer() { return server; }

    /** Starts a server in dir with the chosen economy stand-ins: vault, frozenvault, both or none. */
    public static Console start(File dir, String economy, boolean folia, PrintStream out, File... extraPlugins) {
        Server server = new Server(dir, folia, out);
        if (economy.equals("vault") || economy.equals("both")) {
            server.getPluginManager().add(new VaultStandIn(), "Vault", null, List.of());
        }
        if (economy.equals("frozenvault") || economy.equals("both")) {
            server.getPluginManager().add(new FrozenVaultAPI.Plugin(), "FrozenVault", null, List.of());
        }
        server.start(extraPlugins);
        return new Console(server);
    }

    /** Runs one console line; returns false once the server should stop. */
    public boolean execute(String line) {
        String[] w = line.trim().split("\\s+");
        if (w[0].isEmpty() || w[0].startsWith("#")) return true;
        server.log("> " + line.trim());
        try {
            switch (w[0]) {
                case "join" -> server.join(w[1], w.length > 2 && w[2].equals("op"));
                case "perm" -> player(w[1]).setPermission(w[2].replaceFirst("^-", ""), !w[2].startsWith("-"));
                case "quit" -> server.quit(player(w[1]));
                case "cmd" -> server.dispatchCommand(sender(w[1]), rest(line, 2));
                case "tab" -> server.log("[" + w[1] + "] completions: " + server.tabComplete(sender(w[1]), rest(line, 2)));
                case "click" -> player(w[1]).click(Integer.parseInt(w[2]), w.length > 3 && w[3].equals("shift"));
                case "close" -> player(w[1]).closeInventory();
                case "sign" -> {
                    if (!player(w[1]).submitSign(rest(line, 2))) server.log("no sign is open for " + w[1]);
                }
                case "give" -> give(player(w[1]), w, line);
                case "view" -> view(player(w[1]));
                case "inv" -> inventory(player(w[1]));
                case "money" -> money(w);
                case "tick" -> server.tick(w.length > 1 ? Long.parseLong(w[1]) : 1);
                case "stop" -> { return false; }
                default -> server.log("unknown command; see the README for the console commands");
            }
        } catch (RuntimeException e) {
            server.log("could not run '" + line.trim() + "': " + e);
        }
        server.awaitAsync();
        return true;
    }

    /** The line after its first words, trailing spaces kept (a completion may need them). */
    private static String rest(String line, int words) {
        String[] parts = line.stripLeading().split("\\s+", words + 1);
        return parts.length > words ? parts[words] : "";
    }

    public Player player(String name) {
        Player player = server.getPlayerExact(name);
        if (player == null) throw new IllegalArgumentException(name + " is not online");
        return player;
    }

    private CommandSender sender(String name) { return name.equals("console") ? server.getConsoleSender() : player(name); }

    /** give NAME MATERIAL [amount] [ench=key:level,...] [book=key:level] [potion=TYPE] [effect=TYPE] [name=rest of line] */
    private void give(Player player, String[] w, String line) {
        ItemStack item = new ItemStack(Material.valueOf(w[2].toUpperCase(Locale.ROOT)), w.length > 3 && w[3].matches("\\d+") ? Integer.parseInt(w[3]) : 1);
        ItemMeta meta = item.getItemMeta();
        for (int i = 3; i < w.length && meta != null; i++) {
            String[] kv = w[i].split("=", 2);
            switch (kv[0]) {
                case "ench" -> {
                    for (String e : kv[1].split(",")) meta.addEnchant(enchantment(e), Integer.parseInt(e.split(":")[1]), true);
                }
                case "book" -> ((EnchantmentStorageMeta) meta).addStoredEnchant(enchantment(kv[1]), Integer.parseInt(kv[1].split(":")[1]), true);
                case "potion" -> ((PotionMeta) meta).setBasePotionType(PotionType.valueOf(kv[1].toUpperCase(Locale.ROOT)));
                case "effect" -> ((PotionMeta) meta).addCustomEffect(new PotionEffect(PotionEffectType.getByName(kv[1]), 600, 0), true);
                case "name" -> meta.displayName(Component.text(line.substring(line.indexOf("name=") + 5)));
                default -> { }
            }
            if (kv[0].equals("name")) break;
        }
        item.setItemMeta(meta);
        player.getInventory().addItem(item).values().forEach(left -> player.getWorld().dropItem(player.getLocation(), left));
        server.log("gave " + player.getName() + " " + item.describe());
    }

    private static Enchantment enchantment(String keyAndLevel) {
        Enchantment ench = Registry.ENCHANTMENT.get(NamespacedKey.minecraft(keyAndLevel.split(":")[0].toLowerCase(Locale.ROOT)));
        if (ench == null) throw new IllegalArgumentException("unknown enchantment " + keyAndLevel);
        return ench;
    }

    private void view(Player player) {
        InventoryView view = player.getOpenInventory();
        if (view == null) {
            server.log(player.getName() + " has no menu open");
            return;
        }
        show("view of " + player.getName() + ": \"" + player.plainTitle() + "\"", view.getTopInventory());
        if (player.getItemOnCursor() != null) server.log("  cursor: " + player.getItemOnCursor().describe());
    }

    /** Each filled slot; the blank-named panes that only fill a menu are left out. */
    private void show(String heading, Inventory inv) {
        server.log(heading);
        for (int i = 0; i < inv.getSize(); i++) {
            ItemStack item = inv.getItem(i);
            if (item != null && !item.describe().endsWith("\" \"")) server.log("  " + i + ": " + item.describe());
        }
    }

    /** The player's own slots, with the raw slot each has in the open view, if any. */
    private void inventory(Player player) {
        InventoryView view = player.getOpenInventory();
        server.log("inventory of " + player.getName());
        for (int i = 0; i < 36; i++) {
            ItemStack item = player.getInventory().getItem(i);
            if (item == null) continue;
            String raw = view == null ? "" : " (raw " + (view.getTopInventory().getSize() + (i < 9 ? 27 + i : i - 9)) + ")";
            server.log("  " + i + raw + ": " + item.describe());
        }
    }

    /** money NAME [amount]: sets the balance in each economy stand-in present, then shows it. */
    private void money(String[] w) {
        Player player = player(w[1]);
        VaultStandIn vault = (VaultStandIn) server.getPluginManager().getPlugin("Vault");
        FrozenVaultAPI frozen = FrozenVaultAPI.getInstance();
        if (w.length > 2) {
            double amount = Double.parseDouble(w[2]);
            if (vault != null) vault.setBalance(player.getUniqueId(), amount);
            if (frozen != null) frozen.setBalance(player.getUniqueId(), amount);
        }
        server.log("[money] " + player.getName() + ":" + (vault == null ? "" : " Vault " + vault.getBalance(player))
                + (frozen == null ? "" : " FrozenVault " + frozen.getBalance(player))
                + (vault == null && frozen == null ? " no economy plug-in" : ""));
    }
}
