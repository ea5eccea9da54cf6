package org.bukkit.entity;
/* Stand-in for the Paper API: only what FrozenOrders calls, doing the real work. Not the real server. */

import org.bukkit.Location;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Vector;

/** An item lying in a world. */
public class Item {
    private final Location location;
    private final ItemStack stack;
    private Vector velocity = new Vector(0, 0, 0);

    public Item(Location location, ItemStack stack) { this.location = location; this.stack = stack; }

    public Location getLocation() { return location; }
    public ItemStack getItemStack() { return stack; }
    public void setVelocity(Vector velocity) { this.velocity = velocity; }
}
