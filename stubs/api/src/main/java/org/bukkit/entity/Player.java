package org.bukkit.entity;
/* Stand-in for the Paper API: only what FrozenOrders calls, doing the real work. Not the real server. */

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.Sign;
import org.bukkit.block.sign.Side;
import org.bukkit.command.CommandSender;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/**
 * An online player. What the player receives (messages, sounds, menus, sign editors) is printed
 * with the name; click, closeInventory and submitSign are what the player's client would do.
 */
public class Player extends HumanEntity implements CommandSender, OfflinePlayer {
    private static final PlainTextComponentSerializer PLAIN = PlainTextComponentSerializer.plainText();

    private final Server server;
    private final String name;
    private final UUID uuid;
    private final boolean op;
    private final Map<String, Boolean> permissions = new HashMap<>();
    private final List<String> messages = new ArrayList<>();
    private final PlayerInventory inventory = new PlayerInventory();
    private final Location location;
    private final EntityScheduler scheduler = new EntityScheduler(this);
    private InventoryView view;
    private ItemStack cursor;
    private Block openSign;
    private boolean online = true;

    public Player(Server server, String name, boolean op, Location location) {
        this.server = server;
        this.name = name;
        this.op = op;
        this.location = location;
        this.uuid = Server.offlineUuid(name);
    }

    @Override public String getName() { return name; }
    @Override public UUID getUniqueId() { return uuid; }
    public Server getServer() { return server; }
    public boolean isOnline() { return online; }
    public void setOnline(boolean online) { this.online = online; }
    /** Grants the node, or takes it away, as a permissions plug-in would. */
    public void setPermission(String node, boolean value) { permissions.put(node, value); }

    /** A node set for the player decides; otherwise operators hold every node, others the plugin.yml defaults. */
    @Override
    public boolean hasPermission(String node) {
        Boolean set = permissions.get(node);
        return set != null ? set : op || server.getPluginManager().isDefaultForNonOps(node);
    }

    @Override
    public void sendMessage(Component message) {
        String text = PLAIN.serialize(message);
        messages.add(text);
        server.log("[" + name + "] " + text);
    }

    public List<String> getMessages() { return messages; }

    public PlayerInventory getInventory() { return inventory; }
    public ItemStack getItemOnCursor() { return cursor; }
    public InventoryView getOpenInventory() { return view; }
    public Location getLocation() { return location.clone(); }
    public World getWorld() { return location.getWorld(); }
    public EntityScheduler getScheduler() { return scheduler; }

    public void playSound(Location at, Sound sound, float volume, float pitch) {
        server.log("[" + name + "] sound " + sound + " (volume " + volume + ", pitch " + pitch + ")");
    }

    /** Opening a menu closes the one open before, as the game does. */
    public InventoryView openInventory(Inventory inv) {
        closeInventory();
        view = new InventoryView(inv, this);
        server.log("[" + name + "] opens \"" + plainTitle() + "\"");
        return view;
    }

    public String plainTitle() {
        return view == null ? "" : PLAIN.serialize(LegacyComponentSerializer.legacySection().deserialize(view.getTitle()));
    }

    public void closeInventory() { closeInventory(InventoryCloseEvent.Reason.UNKNOWN); }

    /** What is left on the cursor goes back to the player's inventory, or to the ground. */
    public void closeInventory(InventoryCloseEvent.Reason reason) {
        if (view == null) return;
        InventoryView closing = view;
        view = null;
        server.getPluginManager().callEvent(new InventoryCloseEvent(closing, reason));
        if (cursor != null) {
            inventory.addItem(cursor).values().forEach(left -> getWorld().dropItem(getLocation(), left));
            cursor = null;
        }
    }

    /**
     * A click on a raw slot of the open view. Unless a listener cancels it, a plain click picks
     * up, puts down, merges or swaps with the cursor, and a shift-click moves the stack to the
     * other inventory of the view.
     */
    public void click(int rawSlot, boolean shift) {
        if (view == null) return;
        InventoryView clicked = view;
        InventoryClickEvent event = new InventoryClickEvent(clicked, rawSlot, shift);
        server.getPluginManager().callEvent(event);
        Inventory inv = clicked.getInventory(rawSlot);
        if (event.isCancelled() || inv == null || view != clicked) return;
        int slot = clicked.convertSlot(rawSlot);
        ItemStack current = inv.getItem(slot);
        if (shift) {
            if (current == null) return;
            Inventory other = inv == clicked.getTopInventory() ? clicked.getBottomInventory() : clicked.getTopInventory();
            inv.setItem(slot, other.addItem(current).get(0));
        } else if (cursor != null && current != null && current.isSimilar(cursor)) {
            int move = Math.min(current.getMaxStackSize() - current.getAmount(), cursor.getAmount());
            current.setAmount(current.getAmount() + move);
            cursor.setAmount(cursor.getAmount() - move);
            if (cursor.getAmount() == 0) cursor = null;
        } else {
            inv.setItem(slot, cursor);
            cursor = current;
        }
    }

    public void openSign(Sign sign) { openSign(sign, Side.FRONT); }

    public void openSign(Sign sign, Side side) {
        openSign = sign.getBlock();
        StringBuilder lines = new StringBuilder();
        for (int i = 0; i < 4; i++) lines.append(i == 0 ? "" : " | ").append(PLAIN.serialize(sign.getSide(side).line(i)));
        server.log("[" + name + "] sign editor: " + lines);
    }

    /** The player types text on the open sign's first line and presses done. */
    public boolean submitSign(String text) {
        Block block = openSign;
        if (block == null || !(block.getState() instanceof Sign sign)) return false;
        openSign = null;
        String[] lines = new String[4];
        for (int i = 0; i < 4; i++) lines[i] = PLAIN.serialize(sign.getSide(Side.FRONT).line(i));
        lines[0] = text;
        SignChangeEvent event = new SignChangeEvent(block, this, lines);
        server.getPluginManager().callEvent(event);
        if (!event.isCancelled()) {
            for (int i = 0; i < 4; i++) sign.getSide(Side.FRONT).line(i, Component.text(lines[i]));
            sign.update(true, false);
        }
        return true;
    }
}
