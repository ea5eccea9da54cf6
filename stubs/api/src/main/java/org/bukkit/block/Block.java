package org.bukkit.block;
/* Stand-in for the Paper API: only what FrozenOrders calls, doing the real work. Not the real server. */

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;

public class Block {
    private final World world;
    private final int x, y, z;
    private Material type = Material.AIR;
    final Component[] signLines = {Component.empty(), Component.empty(), Component.empty(), Component.empty()};

    public Block(World world, int x, int y, int z) { this.world = world; this.x = x; this.y = y; this.z = z; }

    public Material getType() { return type; }
    public Location getLocation() { return new Location(world, x, y, z, 0, 0); }

    public void setType(Material type, boolean applyPhysics) {
        this.type = type;
        java.util.Arrays.fill(signLines, Component.empty());
    }

    /** A snapshot of the block; a sign's text is written back by update. */
    public BlockState getState() { return type.name().endsWith("_SIGN") ? new Sign(this) : new BlockState(this); }
}
