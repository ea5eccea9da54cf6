package org.bukkit.block;
/* Stand-in for the Paper API: only what FrozenOrders calls, doing the real work. Not the real server. */

import org.bukkit.Material;

/** A snapshot of a block's type; update puts it back (forced, even where the type has changed). */
public class BlockState {
    protected final Block block;
    private final Material type;

    BlockState(Block block) { this.block = block; this.type = block.getType(); }

    public Block getBlock() { return block; }

    public boolean update(boolean force, boolean applyPhysics) {
        if (!force && block.getType() != type) return false;
        block.setType(type, applyPhysics);
        return true;
    }
}
