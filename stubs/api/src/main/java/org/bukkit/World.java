package org.bukkit;
/* Stand-in for the Paper API: only what FrozenOrders calls, doing the real work. Not the real server. */

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.block.Block;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

public class World {
    private final String name;
    private final Map<String, Block> blocks = new HashMap<>();
    private final List<Item> droppedItems = new ArrayList<>();

    public World(String name) { this.name = name; }

    public String getName() { return name; }

    /** Every position holds air until something is placed there. */
    public Block getBlockAt(int x, int y, int z) {
        return blocks.computeIfAbsent(x + "," + y + "," + z, k -> new Block(this, x, y, z));
    }

    public Item dropItem(Location location, ItemStack item) {
        Item dropped = new Item(location.clone(), item.clone());
        droppedItems.add(dropped);
        Bukkit.getServer().log("[" + name + "] dropped " + item.describe() + " at " + location);
        return dropped;
    }

    public List<Item> getDroppedItems() { return droppedItems; }

    public void playSound(Location location, Sound sound, float volume, float pitch) {
        Bukkit.getServer().log("[" + name + "] sound " + sound + " at " + location);
    }
}
