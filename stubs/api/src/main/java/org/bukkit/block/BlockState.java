package org.bukkit.block;
/* Stand-in for the Paper API: only what FrozenOrders calls, doing the real work. Not the real server. */

public class BlockState {
    protected final Block block;

    BlockState(Block block) { this.block = block; }

    public Block getBlock() { return block; }
    public boolean update(boolean force, boolean applyPhysics) { return true; }
}
