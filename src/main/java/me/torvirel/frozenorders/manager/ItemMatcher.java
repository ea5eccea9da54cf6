package me.torvirel.frozenorders.manager;

import java.util.Map;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.EnchantmentStorageMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.potion.PotionType;

/**
 * Centralizes item matching logic for order delivery.
 */
public final class ItemMatcher {

    /**
     * Utility holder with static methods only; never instantiated.
     */
    private ItemMatcher() {}

    /**
     * Checks if a given ItemStack matches the requirements of an OrderItem.
     * Evaluates basic material, item type, special sub-types (like enchants, potions), and names.
     */
    public static boolean matches(ItemStack stack, OrderItem item, boolean flexibleMatch) {
        // Null, air and non-item stacks never match, so later steps use the stack and its type
        // without further guards.
        if (stack == null || stack.getType().isAir() || !stack.getType().isItem()) return false;

        // 1. Base Material Check
        if (stack.getType() != item.getMaterial()) return false;

        // 2. Standard Item (No Special Requirements)
        if (!item.isSpecialItem()) return true;

        // 3. Name Matching (only strict check if we aren't trying a flexible match)
        if (!flexibleMatch && !nameMatches(stack, item)) return false;

        // 4. Advanced Special Item Matching
        String itemType = item.getItemType();
        String subType = item.getSubType();

        // A special item missing the type, or a sub-type that its check needs, is accepted on
        // material alone, plus the name when matching strictly. Enchanted items carry their
        // enchantments instead of a sub-type.
        if (itemType == null || (subType == null && !"ENCHANTED_ITEM".equalsIgnoreCase(itemType))) return true;

        // Item types compare case-insensitively; unknown types fall to true, so only the material
        // and name checks apply.
        return switch (itemType.toUpperCase()) {
            case "ENCHANTED_BOOK"    -> matchesEnchantedBook(stack, subType);
            case "ENCHANTED_ITEM"    -> matchesEnchantedItem(stack, item.getEnchantments());
            // All three potion kinds share one check, which tells splash, lingering and regular
            // apart by the item type or a sub-type prefix.
            case "POTION"            -> matchesPotion(stack, itemType, subType);
            case "SPLASH_POTION"     -> matchesPotion(stack, itemType, subType);
            case "LINGERING_POTION"  -> matchesPotion(stack, itemType, subType);
            case "TIPPED_ARROW"      -> matchesTippedArrow(stack, subType);
            default                  -> true;
        };
    }

    /**
     * The sub-type is "enchant;level" or "enchant_level", e.g. "sharpness;5" or "sharpness_5"; an
     * unparsable level counts as 1. Extra enchantments stored on the book are ignored.
     */
    private static boolean matchesEnchantedBook(ItemStack stack, String subType) {
        ItemMeta meta = stack.getItemMeta();
        if (!(meta instanceof EnchantmentStorageMeta bookMeta)) return false;
        Map<Enchantment, Integer> stored = bookMeta.getStoredEnchants();
        if (stored.isEmpty()) return false;

        String enchKeyRaw;
        int level;
        
        // Handle "enchant;level" or "enchant_level"
        if (subType.contains(";")) {
            String[] parts = subType.split(";");
            enchKeyRaw = parts[0].trim().toLowerCase();
            try {
                level = Integer.parseInt(parts[1].trim());
            } catch (NumberFormatException e) {
                level = 1;
            }
        } else {
            // "enchant_level"
            String[] parts = subType.split("_");
            try {
                // "fire_aspect_2" gives level 2 and key "fire_aspect"; for "fire_aspect" the tail
                // "aspect" fails to parse, so the whole string becomes the key at level 1.
                level = Integer.parseInt(parts[parts.length - 1]);
                enchKeyRaw = subType.substring(0, subType.lastIndexOf('_')).toLowerCase();
            } catch (NumberFormatException e) {
                // No level, assume level 1
                enchKeyRaw = subType.toLowerCase();
                level = 1;
            }
        }

        for (Map.Entry<Enchantment, Integer> entry : stored.entrySet()) {
            // Only the key part of the namespaced key is compared, lowercased, so the namespace
            // plays no part.
            String entryKey = entry.getKey().getKey().getKey().toLowerCase();
            // Match keys exactly or ignoring underscores
            if (entryKey.equals(enchKeyRaw) || 
                entryKey.replace("_", "").equals(enchKeyRaw.replace("_", ""))) {
                
                // The Integer unboxes here, so this compares values. Only the exact level matches,
                // not a higher one.
                if (entry.getValue() == level) return true;
            }
        }
        return false;
    }

    /**
     * Every required enchantment must be present at exactly its level; extra enchantments are
     * allowed. Null or empty requirements match anything. Only applied enchantments count, not
     * ones stored in a book.
     */
    private static boolean matchesEnchantedItem(ItemStack stack, Map<Enchantment, Integer> required) {
        if (required == null || required.isEmpty()) return true;
        ItemMeta meta = stack.getItemMeta();
        if (meta == null) return false;
        Map<Enchantment, Integer> enchantments = meta.getEnchants();
        
        for (Map.Entry<Enchantment, Integer> entry : required.entrySet()) {
            Integer lvl = enchantments.get(entry.getKey());
            if (lvl == null || !lvl.equals(entry.getValue())) return false;
        }
        return true;
    }

    /**
     * A splash or lingering kind, given by the item type or a SPLASH_ or LINGERING_ sub-type
     * prefix, must agree with the stack material; otherwise only a plain POTION stack matches.
     */
    private static boolean matchesPotion(ItemStack stack, String itemType, String subType) {
        ItemMeta meta = stack.getItemMeta();
        if (!(meta instanceof PotionMeta potionMeta)) return false;

        boolean isSplash    = subType.startsWith("SPLASH_") || itemType.equalsIgnoreCase("SPLASH_POTION");
        boolean isLingering = subType.startsWith("LINGERING_") || itemType.equalsIgnoreCase("LINGERING_POTION");
        boolean stackSplash    = stack.getType() == Material.SPLASH_POTION;
        boolean stackLingering = stack.getType() == Material.LINGERING_POTION;
        boolean stackRegular   = stack.getType() == Material.POTION;

        // Strict check for potion types
        if (isSplash && !stackSplash) return false;
        if (isLingering && !stackLingering) return false;
        if (!isSplash && !isLingering && !stackRegular) return false;

        // Modern API
        try {
            // The base type name must equal the sub-type without a SPLASH_ or LINGERING_ prefix,
            // ignoring case. A miss here falls through to the legacy path instead of failing.
            if (potionMeta.hasBasePotionType()) {
                PotionType type = potionMeta.getBasePotionType();
                if (type != null && type.toString().equalsIgnoreCase(
                        subType.replaceFirst("^(SPLASH_|LINGERING_)", ""))) return true;
            }
        } catch (NoSuchMethodError ignored) {
            // Older versions won't have hasBasePotionType
        }

        // Legacy API (Reflection preserved for compatibility)
        try {
            // Reflection keeps this compiling where getBasePotionData is absent; any reflective
            // failure ends in no match.
            Object potionData = potionMeta.getClass().getMethod("getBasePotionData").invoke(potionMeta);
            if (potionData == null) return false;

            Object type = potionData.getClass().getMethod("getType").invoke(potionData);
            boolean upgraded = (boolean) potionData.getClass().getMethod("isUpgraded").invoke(potionData);
            boolean extended = (boolean) potionData.getClass().getMethod("isExtended").invoke(potionData);

            if (type == null) return false;

            // Rebuilds a name such as extended SPEED → "LONG_SPEED" and compares it with the
            // sub-type minus its splash or lingering prefix.
            StringBuilder sb = new StringBuilder();
            if (extended) sb.append("LONG_");
            if (upgraded) sb.append("STRONG_");
            sb.append(type);

            String expected = subType.replaceFirst("^(SPLASH_|LINGERING_)", "");
            
            return sb.toString().equalsIgnoreCase(expected);
        } catch (Exception ignored) {
            return false; // Legacy API unavailable, no match.
        }
    }

    private static boolean matchesTippedArrow(ItemStack stack, String subType) {
        if (stack.getType() != Material.TIPPED_ARROW) return false;
        ItemMeta meta = stack.getItemMeta();
        if (!(meta instanceof PotionMeta potionMeta)) return false;

        // Modern API
        try {
            if (potionMeta.hasBasePotionType()) {
                PotionType type = potionMeta.getBasePotionType();
                if (type != null) {
                    String typeName = type.toString().toUpperCase();
                    // This is a containment test, so sub-type "SWIFTNESS" also matches base types
                    // "LONG_SWIFTNESS" and "STRONG_SWIFTNESS".
                    if (typeName.contains(stripModifiers(subType))) return true;
                }
            }
        } catch (NoSuchMethodError ignored) {}

        // Fallback: any custom effect of the resolved type matches; its level and duration are not
        // checked.
        PotionEffectType effectType = resolvePotionEffect(stripModifiers(subType));
        if (effectType == null) return false;
        return potionMeta.getCustomEffects().stream().anyMatch(e -> e.getType().equals(effectType));
    }

    /**
     * Colour codes and case are ignored. A stack with no meta or no display name passes, so only a
     * differing custom name fails.
     */
    private static boolean nameMatches(ItemStack stack, OrderItem item) {
        String target = strip(item.getName());
        if (!stack.hasItemMeta()) return true; // lenient if no meta
        ItemMeta meta = stack.getItemMeta();
        if (meta == null || !meta.hasDisplayName()) return true;
        return strip(meta.getDisplayName()).equalsIgnoreCase(target);
    }

    /**
     * Maps potion-style names to effect types, e.g. "SWIFTNESS" → SPEED. Other names go to
     * getByName, which returns null when unknown. The name must not be null.
     */
    public static PotionEffectType resolvePotionEffect(String name) {
        return switch (name.toUpperCase().trim()) {
            case "SPEED",            "SWIFTNESS"            -> PotionEffectType.SPEED;
            case "JUMP",  "JUMP_BOOST",  "LEAPING"         -> PotionEffectType.JUMP_BOOST;
            case "INSTANT_HEALTH",   "HEALING"              -> PotionEffectType.INSTANT_HEALTH;
            case "INSTANT_DAMAGE",   "HARMING"              -> PotionEffectType.INSTANT_DAMAGE;
            case "FIRE_RESISTANCE"                          -> PotionEffectType.FIRE_RESISTANCE;
            case "SLOWNESS"                                 -> PotionEffectType.SLOWNESS;
            case "STRENGTH"                                 -> PotionEffectType.STRENGTH;
            case "POISON"                                   -> PotionEffectType.POISON;
            case "REGENERATION"                             -> PotionEffectType.REGENERATION;
            case "WEAKNESS"                                 -> PotionEffectType.WEAKNESS;
            case "NIGHT_VISION"                             -> PotionEffectType.NIGHT_VISION;
            case "INVISIBILITY"                             -> PotionEffectType.INVISIBILITY;
            case "WATER_BREATHING"                          -> PotionEffectType.WATER_BREATHING;
            case "SLOW_FALLING"                             -> PotionEffectType.SLOW_FALLING;
            default                                         -> PotionEffectType.getByName(name.toUpperCase().trim());
        };
    }

    /**
     * Removes at most one of each prefix, in this order: "SPLASH_LONG_SWIFTNESS" → "SWIFTNESS",
     * but "LONG_SPLASH_X" leaves "SPLASH_X".
     */
    private static String stripModifiers(String s) {
        String l = s;
        if (l.startsWith("SPLASH_"))    l = l.substring("SPLASH_".length());
        if (l.startsWith("LINGERING_")) l = l.substring("LINGERING_".length());
        if (l.startsWith("LONG_"))      l = l.substring("LONG_".length());
        if (l.startsWith("STRONG_"))    l = l.substring("STRONG_".length());
        return l;
    }

    private static String strip(String input) {
        if (input == null) return "";
        // Removes § or & plus one colour or format code, e.g. "&aGold" → "Gold". Null gives "".
        return input.replaceAll("[§&][0-9a-fk-orA-FK-OR]", "").trim();
    }
}
