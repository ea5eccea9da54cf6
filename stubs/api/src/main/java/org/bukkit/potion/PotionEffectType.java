/*
 * Only the fourteen types below exist here, looked up by upper-cased name.
 */
package org.bukkit.potion;
/* Stand-in for the Paper API: only what FrozenOrders calls, doing the real work. Not the real server. */

import java.util.LinkedHashMap;
import java.util.Map;

public final class PotionEffectType {
    private static final Map<String, PotionEffectType> BY_NAME = new LinkedHashMap<>();

    public static final PotionEffectType SPEED = add("SPEED");
    public static final PotionEffectType SLOWNESS = add("SLOWNESS");
    public static final PotionEffectType JUMP_BOOST = add("JUMP_BOOST");
    public static final PotionEffectType INSTANT_HEALTH = add("INSTANT_HEALTH");
    public static final PotionEffectType INSTANT_DAMAGE = add("INSTANT_DAMAGE");
    public static final PotionEffectType FIRE_RESISTANCE = add("FIRE_RESISTANCE");
    public static final PotionEffectType STRENGTH = add("STRENGTH");
    public static final PotionEffectType POISON = add("POISON");
    public static final PotionEffectType REGENERATION = add("REGENERATION");
    public static final PotionEffectType WEAKNESS = add("WEAKNESS");
    public static final PotionEffectType NIGHT_VISION = add("NIGHT_VISION");
    public static final PotionEffectType INVISIBILITY = add("INVISIBILITY");
    public static final PotionEffectType WATER_BREATHING = add("WATER_BREATHING");
    public static final PotionEffectType SLOW_FALLING = add("SLOW_FALLING");

    private final String name;

    private PotionEffectType(String name) { this.name = name; }

    private static PotionEffectType add(String name) {
        PotionEffectType t = new PotionEffectType(name);
        BY_NAME.put(name, t);
        return t;
    }

    /**
     * A null name gives null here, where Bukkit throws IllegalArgumentException.
     */
    public static PotionEffectType getByName(String name) { return name == null ? null : BY_NAME.get(name.toUpperCase()); }
    public String getName() { return name; }
    @Override public String toString() { return name; }
}
