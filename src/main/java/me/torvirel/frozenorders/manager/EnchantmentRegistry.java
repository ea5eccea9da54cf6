/*
 * Holds fixed tables listing which enchantment levels can be offered for each kind of item and
 * where each level sits in a paged GUI. resolveTypeKey reduces a Material to a type key from its
 * lowercase name. getEntries uses that key to look up the matching immutable list in BY_TYPE, and
 * returns an empty list for anything it does not recognise. Each table lists every level as its
 * own Entry, so an enchantment with five levels takes five slots. All state is static and built
 * once when the class loads, and the class cannot be instantiated.
 */
package me.torvirel.frozenorders.manager;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Material;

public final class EnchantmentRegistry {

    /**
     * The private constructor keeps this a holder of static tables and lookups only.
     */
    private EnchantmentRegistry() {}

    /**
     * One selectable enchantment level: the enchantment key, the level it stands for, the
     * inventory slot index and the zero-based page it appears on. The fields are public and final,
     * so an Entry cannot change once built.
     */
    public static final class Entry {
        public final String enchKey;
        public final int    level;
        public final int    slot;
        public final int    page;
        /**
         * Stores the page exactly as given; the tables build entries through e(), which has
         * already shifted the page to zero-based.
         */
        public Entry(String k, int l, int s, int p) {
            enchKey = k; level = l; slot = s; page = p;
        }
    }

    // pages are written 1-based here and stored 0-based
    private static Entry e(String k, int l, int s, int p) {
        // For example, e("thorns", 1, 11, 2) yields an Entry with page 1, the second page, while
        // the slot number 11 passes through unchanged.
        return new Entry(k, l, s, p - 1);
    }

    private static final List<Entry> HELMET = List.of(
            e("protection",1,2,1), e("protection",2,3,1), e("protection",3,4,1), e("protection",4,5,1),
            e("fire_protection",1,11,1), e("fire_protection",2,12,1), e("fire_protection",3,13,1), e("fire_protection",4,14,1),
            e("blast_protection",1,20,1), e("blast_protection",2,21,1), e("blast_protection",3,22,1), e("blast_protection",4,23,1),
            e("projectile_protection",1,29,1), e("projectile_protection",2,30,1), e("projectile_protection",3,31,1), e("projectile_protection",4,32,1),
            e("respiration",1,38,1), e("respiration",2,39,1), e("respiration",3,40,1),
            e("mending",1,18,1), e("unbreaking",1,17,1), e("unbreaking",2,26,1), e("unbreaking",3,35,1),
            e("aqua_affinity",1,2,2),
            e("thorns",1,11,2), e("thorns",2,12,2), e("thorns",3,13,2),
            e("binding_curse",1,29,2), e("vanishing_curse",1,20,2)
    );

    /**
     * Same first-page layout as the helmet, except that thorns takes the slots 38 to 40 that
     * respiration uses there. Only the two curses go to page two.
     */
    private static final List<Entry> CHESTPLATE = List.of(
            e("protection",1,2,1), e("protection",2,3,1), e("protection",3,4,1), e("protection",4,5,1),
            e("fire_protection",1,11,1), e("fire_protection",2,12,1), e("fire_protection",3,13,1), e("fire_protection",4,14,1),
            e("blast_protection",1,20,1), e("blast_protection",2,21,1), e("blast_protection",3,22,1), e("blast_protection",4,23,1),
            e("projectile_protection",1,29,1), e("projectile_protection",2,30,1), e("projectile_protection",3,31,1), e("projectile_protection",4,32,1),
            e("thorns",1,38,1), e("thorns",2,39,1), e("thorns",3,40,1),
            e("mending",1,18,1), e("unbreaking",1,17,1), e("unbreaking",2,26,1), e("unbreaking",3,35,1),
            e("binding_curse",1,2,2), e("vanishing_curse",1,11,2)
    );

    /**
     * swift_sneak takes slots 38 to 40 on page one, and thorns moves to page two at slots 2 to 4,
     * ahead of the curses at 11 and 20.
     */
    private static final List<Entry> LEGGINGS = List.of(
            e("protection",1,2,1), e("protection",2,3,1), e("protection",3,4,1), e("protection",4,5,1),
            e("fire_protection",1,11,1), e("fire_protection",2,12,1), e("fire_protection",3,13,1), e("fire_protection",4,14,1),
            e("blast_protection",1,20,1), e("blast_protection",2,21,1), e("blast_protection",3,22,1), e("blast_protection",4,23,1),
            e("projectile_protection",1,29,1), e("projectile_protection",2,30,1), e("projectile_protection",3,31,1), e("projectile_protection",4,32,1),
            e("swift_sneak",1,38,1), e("swift_sneak",2,39,1), e("swift_sneak",3,40,1),
            e("mending",1,18,1), e("unbreaking",1,17,1), e("unbreaking",2,26,1), e("unbreaking",3,35,1),
            e("thorns",1,2,2), e("thorns",2,3,2), e("thorns",3,4,2),
            e("binding_curse",1,11,2), e("vanishing_curse",1,20,2)
    );

    /**
     * Feather_falling takes the third row, which pushes blast protection down to 29 to 32 and
     * projectile protection down to 38 to 41. Projectile protection IV therefore reaches slot 41.
     */
    private static final List<Entry> BOOTS = List.of(
            e("protection",1,2,1), e("protection",2,3,1), e("protection",3,4,1), e("protection",4,5,1),
            e("fire_protection",1,11,1), e("fire_protection",2,12,1), e("fire_protection",3,13,1), e("fire_protection",4,14,1),
            e("feather_falling",1,20,1), e("feather_falling",2,21,1), e("feather_falling",3,22,1), e("feather_falling",4,23,1),
            e("blast_protection",1,29,1), e("blast_protection",2,30,1), e("blast_protection",3,31,1), e("blast_protection",4,32,1),
            e("projectile_protection",1,38,1), e("projectile_protection",2,39,1), e("projectile_protection",3,40,1), e("projectile_protection",4,41,1),
            e("mending",1,18,1), e("unbreaking",1,17,1), e("unbreaking",2,26,1), e("unbreaking",3,35,1),
            e("soul_speed",1,2,2), e("soul_speed",2,3,2), e("soul_speed",3,4,2),
            e("depth_strider",1,20,2), e("depth_strider",2,21,2), e("depth_strider",3,22,2),
            e("frost_walker",1,29,2), e("frost_walker",2,30,2),
            e("binding_curse",1,39,2), e("vanishing_curse",1,38,2)
    );

    /**
     * Holds only the shared mending and unbreaking slots plus the two curses, all on page one.
     */
    private static final List<Entry> ELYTRA = List.of(
            e("mending",1,18,1), e("unbreaking",1,17,1), e("unbreaking",2,26,1), e("unbreaking",3,35,1),
            e("binding_curse",1,11,1), e("vanishing_curse",1,2,1)
    );

    /**
     * Uses both pages. Smite at slots 2 to 6 and bane_of_arthropods at slots 11 to 15 sit on page
     * two, together with the vanishing curse at slot 20.
     */
    private static final List<Entry> SWORD = List.of(
            e("sharpness",1,2,1), e("sharpness",2,3,1), e("sharpness",3,4,1), e("sharpness",4,5,1), e("sharpness",5,6,1),
            e("looting",1,11,1), e("looting",2,12,1), e("looting",3,13,1),
            e("sweeping_edge",1,20,1), e("sweeping_edge",2,21,1), e("sweeping_edge",3,22,1),
            e("knockback",1,29,1), e("knockback",2,30,1),
            e("fire_aspect",1,38,1), e("fire_aspect",2,39,1),
            e("mending",1,18,1), e("unbreaking",1,17,1), e("unbreaking",2,26,1), e("unbreaking",3,35,1),
            e("smite",1,2,2), e("smite",2,3,2), e("smite",3,4,2), e("smite",4,5,2), e("smite",5,6,2),
            e("bane_of_arthropods",1,11,2), e("bane_of_arthropods",2,12,2), e("bane_of_arthropods",3,13,2), e("bane_of_arthropods",4,14,2), e("bane_of_arthropods",5,15,2),
            e("vanishing_curse",1,20,2)
    );

    /**
     * Matches the sword table except that sweeping_edge is dropped, knockback and fire_aspect each
     * move up a row, and lunge fills slots 38 to 40.
     */
    private static final List<Entry> SPEAR = List.of(
            e("sharpness",1,2,1), e("sharpness",2,3,1), e("sharpness",3,4,1), e("sharpness",4,5,1), e("sharpness",5,6,1),
            e("looting",1,11,1), e("looting",2,12,1), e("looting",3,13,1),
            e("knockback",1,20,1), e("knockback",2,21,1),
            e("fire_aspect",1,29,1), e("fire_aspect",2,30,1),
            e("lunge",1,38,1), e("lunge",2,39,1), e("lunge",3,40,1),
            e("mending",1,18,1), e("unbreaking",1,17,1), e("unbreaking",2,26,1), e("unbreaking",3,35,1),
            e("smite",1,2,2), e("smite",2,3,2), e("smite",3,4,2), e("smite",4,5,2), e("smite",5,6,2),
            e("bane_of_arthropods",1,11,2), e("bane_of_arthropods",2,12,2), e("bane_of_arthropods",3,13,2), e("bane_of_arthropods",4,14,2), e("bane_of_arthropods",5,15,2),
            e("vanishing_curse",1,20,2)
    );

    /**
     * Smite takes the last first-page row, slots 38 to 42, so bane_of_arthropods and the vanishing
     * curse go to page two.
     */
    private static final List<Entry> AXE = List.of(
            e("sharpness",1,2,1), e("sharpness",2,3,1), e("sharpness",3,4,1), e("sharpness",4,5,1), e("sharpness",5,6,1),
            e("efficiency",1,11,1), e("efficiency",2,12,1), e("efficiency",3,13,1), e("efficiency",4,14,1), e("efficiency",5,15,1),
            e("fortune",1,20,1), e("fortune",2,21,1), e("fortune",3,22,1),
            e("silk_touch",1,29,1),
            e("smite",1,38,1), e("smite",2,39,1), e("smite",3,40,1), e("smite",4,41,1), e("smite",5,42,1),
            e("mending",1,18,1), e("unbreaking",1,17,1), e("unbreaking",2,26,1), e("unbreaking",3,35,1),
            e("bane_of_arthropods",1,2,2), e("bane_of_arthropods",2,3,2), e("bane_of_arthropods",3,4,2), e("bane_of_arthropods",4,5,2), e("bane_of_arthropods",5,6,2),
            e("vanishing_curse",1,11,2)
    );

    /**
     * The pickaxe, shovel and hoe tables are identical and fit on one page, so every entry in them
     * is stored with page 0.
     */
    private static final List<Entry> PICKAXE = List.of(
            e("efficiency",1,2,1), e("efficiency",2,3,1), e("efficiency",3,4,1), e("efficiency",4,5,1), e("efficiency",5,6,1),
            e("fortune",1,11,1), e("fortune",2,12,1), e("fortune",3,13,1),
            e("silk_touch",1,20,1),
            e("mending",1,18,1), e("unbreaking",1,17,1), e("unbreaking",2,26,1), e("unbreaking",3,35,1),
            e("vanishing_curse",1,29,1)
    );

    private static final List<Entry> SHOVEL = List.of(
            e("efficiency",1,2,1), e("efficiency",2,3,1), e("efficiency",3,4,1), e("efficiency",4,5,1), e("efficiency",5,6,1),
            e("fortune",1,11,1), e("fortune",2,12,1), e("fortune",3,13,1),
            e("silk_touch",1,20,1),
            e("mending",1,18,1), e("unbreaking",1,17,1), e("unbreaking",2,26,1), e("unbreaking",3,35,1),
            e("vanishing_curse",1,29,1)
    );

    private static final List<Entry> HOE = List.of(
            e("efficiency",1,2,1), e("efficiency",2,3,1), e("efficiency",3,4,1), e("efficiency",4,5,1), e("efficiency",5,6,1),
            e("fortune",1,11,1), e("fortune",2,12,1), e("fortune",3,13,1),
            e("silk_touch",1,20,1),
            e("mending",1,18,1), e("unbreaking",1,17,1), e("unbreaking",2,26,1), e("unbreaking",3,35,1),
            e("vanishing_curse",1,29,1)
    );

    /**
     * A single-page table: power fills slots 2 to 6, and the vanishing curse takes slot 38.
     */
    private static final List<Entry> BOW = List.of(
            e("power",1,2,1), e("power",2,3,1), e("power",3,4,1), e("power",4,5,1), e("power",5,6,1),
            e("punch",1,11,1), e("punch",2,12,1),
            e("flame",1,20,1),
            e("infinity",1,29,1),
            e("mending",1,18,1), e("unbreaking",1,17,1), e("unbreaking",2,26,1), e("unbreaking",3,35,1),
            e("vanishing_curse",1,38,1)
    );

    private static final List<Entry> CROSSBOW = List.of(
            e("multishot",1,2,1),
            e("quick_charge",1,11,1), e("quick_charge",2,12,1), e("quick_charge",3,13,1),
            e("piercing",1,20,1), e("piercing",2,21,1), e("piercing",3,22,1), e("piercing",4,23,1),
            e("mending",1,18,1), e("unbreaking",1,17,1), e("unbreaking",2,26,1), e("unbreaking",3,35,1),
            e("vanishing_curse",1,29,1)
    );

    private static final List<Entry> TRIDENT = List.of(
            e("loyalty",1,2,1), e("loyalty",2,3,1), e("loyalty",3,4,1),
            e("impaling",1,11,1), e("impaling",2,12,1), e("impaling",3,13,1), e("impaling",4,14,1), e("impaling",5,15,1),
            e("riptide",1,20,1), e("riptide",2,21,1), e("riptide",3,22,1),
            e("channeling",1,29,1),
            e("mending",1,18,1), e("unbreaking",1,17,1), e("unbreaking",2,26,1), e("unbreaking",3,35,1),
            e("vanishing_curse",1,38,1)
    );

    /**
     * Only the vanishing curse spills onto page two, at slot 2.
     */
    private static final List<Entry> MACE = List.of(
            e("density",1,2,1), e("density",2,3,1), e("density",3,4,1), e("density",4,5,1), e("density",5,6,1),
            e("breach",1,11,1), e("breach",2,12,1), e("breach",3,13,1), e("breach",4,14,1),
            e("wind_burst",1,20,1), e("wind_burst",2,21,1), e("wind_burst",3,22,1),
            e("smite",1,29,1), e("smite",2,30,1), e("smite",3,31,1), e("smite",4,32,1), e("smite",5,33,1),
            e("fire_aspect",1,38,1), e("fire_aspect",2,39,1),
            e("mending",1,18,1), e("unbreaking",1,17,1), e("unbreaking",2,26,1), e("unbreaking",3,35,1),
            e("vanishing_curse",1,2,2)
    );

    private static final List<Entry> FISHING_ROD = List.of(
            e("luck_of_the_sea",1,2,1), e("luck_of_the_sea",2,3,1), e("luck_of_the_sea",3,4,1),
            e("lure",1,11,1), e("lure",2,12,1), e("lure",3,13,1),
            e("mending",1,18,1), e("unbreaking",1,17,1), e("unbreaking",2,26,1), e("unbreaking",3,35,1),
            e("vanishing_curse",1,20,1)
    );

    private static final List<Entry> SHIELD = List.of(
            e("mending",1,18,1), e("unbreaking",1,17,1), e("unbreaking",2,26,1), e("unbreaking",3,35,1),
            e("vanishing_curse",1,2,1)
    );

    /**
     * Maps a type key to its table. The keys are exactly the seventeen non-empty strings
     * resolveTypeKey can return, so every recognised Material finds a table.
     */
    private static final Map<String, List<Entry>> BY_TYPE;
    static {
        Map<String, List<Entry>> m = new HashMap<>();
        m.put("helmet",        HELMET);
        m.put("chestplate",    CHESTPLATE);
        m.put("leggings",      LEGGINGS);
        m.put("boots",         BOOTS);
        m.put("elytra",        ELYTRA);
        m.put("sword",         SWORD);
        m.put("spear",         SPEAR);
        m.put("axe",           AXE);
        m.put("pickaxe",       PICKAXE);
        m.put("shovel",        SHOVEL);
        m.put("hoe",           HOE);
        m.put("bow",           BOW);
        m.put("crossbow",      CROSSBOW);
        m.put("trident",       TRIDENT);
        m.put("mace",          MACE);
        m.put("fishing_rod",   FISHING_ROD);
        m.put("shield",        SHIELD);
        // Only the unmodifiable view is published, so callers cannot alter the registry, and the
        // HashMap behind it is referenced only in this block.
        BY_TYPE = Collections.unmodifiableMap(m);
    }

    /**
     * For example, DIAMOND_SWORD resolves to "sword" and returns the 30-entry SWORD list. A
     * Material that resolves to the empty string has no key in BY_TYPE, so the shared empty list
     * is returned instead. Callers receive an immutable list in either case.
     */
    public static List<Entry> getEntries(Material mat) {
        String type = resolveTypeKey(mat);
        return BY_TYPE.getOrDefault(type, Collections.emptyList());
    }

    public static String resolveTypeKey(Material mat) {
        // Locale.ROOT keeps the lowercasing independent of the server's default locale, so the
        // suffix and name checks below match the same way everywhere. A null Material fails here
        // with a NullPointerException.
        String n = mat.name().toLowerCase(Locale.ROOT);
        // Suffix checks cover every material tier at once; for example, NETHERITE_SWORD becomes
        // "netherite_sword" and matches here.
        if (n.endsWith("_sword"))       return "sword";
        if (n.endsWith("_spear"))       return "spear";
        // Testing "_axe" before "_pickaxe" is harmless, because "diamond_pickaxe" ends in "kaxe"
        // and not "_axe", so pickaxes fall through to the next check.
        if (n.endsWith("_axe"))         return "axe";
        if (n.endsWith("_pickaxe"))     return "pickaxe";
        if (n.endsWith("_shovel"))      return "shovel";
        if (n.endsWith("_hoe"))         return "hoe";
        if (n.endsWith("_helmet"))      return "helmet";
        if (n.endsWith("_chestplate"))  return "chestplate";
        if (n.endsWith("_leggings"))    return "leggings";
        if (n.endsWith("_boots"))       return "boots";
        // Items with a single material variant are matched by their exact name rather than by a
        // suffix.
        if (n.equals("bow"))            return "bow";
        if (n.equals("crossbow"))       return "crossbow";
        if (n.equals("trident"))        return "trident";
        if (n.equals("mace"))           return "mace";
        if (n.equals("fishing_rod"))    return "fishing_rod";
        if (n.equals("shield"))         return "shield";
        if (n.equals("elytra"))         return "elytra";
        // wolf_armor is given the helmet table.
        if (n.equals("wolf_armor"))     return "helmet";
        // The empty string marks an unsupported item, and getEntries turns it into an empty list.
        return "";
    }
}
