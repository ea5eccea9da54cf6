package org.bukkit.potion;
/* Stand-in for the Paper API: only what FrozenOrders calls, doing the real work. Not the real server. */

public class PotionEffect {
    private final PotionEffectType type;

    /** Duration and amplifier play no part in what the plug-in checks. */
    public PotionEffect(PotionEffectType type, int duration, int amplifier) { this.type = type; }

    public PotionEffectType getType() { return type; }
}
