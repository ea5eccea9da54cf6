package me.torvirel.frozenorders.manager;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.enchantments.Enchantment;

/**
 * Enchantment resolution by key name.
 *
 * Priority order:
 *   1. Registry.ENCHANTMENT.get(NamespacedKey.minecraft(name))
 *   2. Enchantment.getByName(name) as a fallback.
 *   3. If both return null the enchantment is unknown to this server.
 *      It is skipped and logged at FINE level.
 *
 * Results, including misses, are cached in one static map.
 */
public final class EnchantHelper {

    private static final Map<String, Enchantment> CACHE = new HashMap<>();

    private static final Logger LOGGER = Logger.getLogger("FrozenOrders");

    private EnchantHelper() {}

    // -------------------------------------------------------------------------
    // PUBLIC API
    // -------------------------------------------------------------------------

    /**
     * Resolves an enchantment by its namespaced key name (e.g. "fire_aspect").
     * Returns {@code null} if the enchantment does not exist on this server.
     * Results are cached after the first lookup.
     */
    @SuppressWarnings("deprecation")
    public static Enchantment getEnchantment(String rawName) {
        if (rawName == null || rawName.isEmpty()) return null;

        // Lowercasing and trimming first means "Sharpness " and "sharpness" share one cache entry.
        String name = rawName.toLowerCase().trim();

        // containsKey rather than a null check, so a cached miss counts as a hit and the lookup
        // and log line happen once per name.
        if (CACHE.containsKey(name)) return CACHE.get(name);

        Enchantment ench = null;

        // ── Path 1: NamespacedKey Registry ─────────────────────────────────
        try {
            // NamespacedKey.minecraft can throw on characters a key does not allow. That exception
            // is swallowed so the name still gets the legacy lookup.
            NamespacedKey key = NamespacedKey.minecraft(name);
            ench = Registry.ENCHANTMENT.get(key);
        } catch (Exception ignored) {
        }

        // ── Path 2: Legacy getByName ───────────────────────────────────────
        if (ench == null) {
            try {
                // The legacy names are upper-case, so the lowered name is raised again here.
                ench = Enchantment.getByName(name.toUpperCase());
            } catch (Exception ignored) {
            }
        }

        if (ench == null) {
            LOGGER.fine("[FrozenOrders] Enchantment '" + name
                    + "' not found on this server version — skipped.");
        }

        CACHE.put(name, ench); // cache null results too
        return ench;
    }

    // -------------------------------------------------------------------------
    // NAME FORMATTING
    // -------------------------------------------------------------------------

    /**
     * Converts a raw enchantment key + level into a human-readable label.
     *
     * Examples:
     *   "fire_aspect" + 2  →  "Fire Aspect II"
     *   "sharpness"   + 5  →  "Sharpness V"
     */
    public static String displayName(Enchantment ench, int level) {
        if (ench == null) return "Unknown";
        String keyPart = ench.getKey().getKey();          // e.g. "fire_aspect"
        String spaced  = keyPart.replace("_", " ");       // "fire aspect"
        // Title-case each word
        StringBuilder sb = new StringBuilder();
        for (String word : spaced.split(" ")) {
            sb.append(Character.toUpperCase(word.charAt(0)))
              .append(word.substring(1))
              .append(' ');
        }
        return sb.toString().trim() + " " + toRoman(level);
    }

    /**
     * Only levels 1 to 10 get numerals. Anything else is printed as a plain number, for example 0
     * gives "0" and 11 gives "11".
     */
    public static String toRoman(int n) {
        return switch (n) {
            case 1  -> "I";
            case 2  -> "II";
            case 3  -> "III";
            case 4  -> "IV";
            case 5  -> "V";
            case 6  -> "VI";
            case 7  -> "VII";
            case 8  -> "VIII";
            case 9  -> "IX";
            case 10 -> "X";
            default -> String.valueOf(n);
        };
    }
}
