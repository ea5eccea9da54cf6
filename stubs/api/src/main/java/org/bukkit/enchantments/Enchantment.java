/*
 * A fixed set of vanilla keys, built once in the static block, and a hard-coded list of exclusive
 * groups take the place of the server's enchantment registry and tags, so there are no level
 * limits, item targets or data-pack changes.
 */
package org.bukkit.enchantments;
/* Stand-in for the Paper API: only what FrozenOrders calls, doing the real work. Not the real server. */

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.NamespacedKey;

/** The vanilla enchantments, with the game's exclusive groups for conflictsWith. */
public final class Enchantment {
    private static final Map<NamespacedKey, Enchantment> ALL = new LinkedHashMap<>();
    private static final List<List<String>> EXCLUSIVE = List.of(
            List.of("protection", "fire_protection", "blast_protection", "projectile_protection"),
            List.of("sharpness", "smite", "bane_of_arthropods", "density", "breach"),
            List.of("silk_touch", "fortune"), List.of("infinity", "mending"),
            List.of("riptide", "loyalty"), List.of("riptide", "channeling"),
            List.of("multishot", "piercing"), List.of("depth_strider", "frost_walker"));

    static {
        for (String key : ("protection fire_protection blast_protection projectile_protection respiration aqua_affinity"
                + " thorns swift_sneak feather_falling soul_speed depth_strider frost_walker binding_curse vanishing_curse"
                + " mending unbreaking sharpness smite bane_of_arthropods knockback fire_aspect looting sweeping_edge lunge"
                + " efficiency silk_touch fortune power punch flame infinity multishot quick_charge piercing loyalty"
                + " impaling riptide channeling density breach wind_burst luck_of_the_sea lure").split(" ")) {
            Enchantment e = new Enchantment(NamespacedKey.minecraft(key));
            ALL.put(e.key, e);
        }
    }

    private final NamespacedKey key;

    private Enchantment(NamespacedKey key) { this.key = key; }

    public static Map<NamespacedKey, Enchantment> all() { return ALL; }

    public static Enchantment getByName(String name) {
        return name == null ? null : ALL.get(NamespacedKey.minecraft(name.toLowerCase()));
    }

    public NamespacedKey getKey() { return key; }

    /** As in the game, an enchantment also conflicts with itself. */
    public boolean conflictsWith(Enchantment other) {
        if (other == this) return true;
        String a = key.getKey(), b = other.key.getKey();
        return EXCLUSIVE.stream().anyMatch(group -> group.contains(a) && group.contains(b));
    }

    @Override public String toString() { return key.getKey(); }
}
