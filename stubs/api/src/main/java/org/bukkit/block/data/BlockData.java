package org.bukkit.block.data;
/* Stand-in for the Paper API: only what FrozenOrders calls, doing the real work. Not the real server. */

import org.bukkit.Material;

public class BlockData {
    private final Material material;

    public BlockData(Material material) { this.material = material; }

    public Material getMaterial() { return material; }
}
