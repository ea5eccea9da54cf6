package org.bukkit.potion;
/* Stand-in for the Paper API: only what FrozenOrders calls, doing the real work. Not the real server. */

public final class PotionData {
    private final PotionType type;

    public PotionData(PotionType type) { this.type = type; }

    public PotionType getType() { return type; }
}
