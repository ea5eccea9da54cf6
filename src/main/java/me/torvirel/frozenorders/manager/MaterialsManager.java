/*
 * Builds the catalogue of orderable items from items.yml, first copying the bundled default into
 * the data folder when the file is absent. Each reload empties the list, the ID map and the
 * category map, then registers plain materials from top-level scalar keys, followed by enchanted
 * books, potions and firework rockets from their lists. All registration goes through register,
 * which keeps the first item per ID and adds it to all three collections together, so the queries
 * always see a consistent catalogue. OrderableItem holds one entry and can build a stack for GUI
 * display.
 */
package me.torvirel.frozenorders.manager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import me.torvirel.frozenorders.FrozenOrders;

import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.EnchantmentStorageMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.potion.PotionType;

/**
 * Loads and manages the orderable item catalogue from items.yml.
 *
 * Item types:
 *   (none)         – a plain Bukkit Material, one top-level key per material
 *   ENCHANTED_BOOK – "enchanted_books" entries: "enchantment_level"
 *   POTION         – "potions" entries, optionally prefixed with SPLASH_ / LINGERING_
 *   FIREWORK_ROCKET – "firework_rockets" entries
 */
public class MaterialsManager {

    private final FrozenOrders plugin;

    // Master list of every selectable item
    private final List<OrderableItem> allItems = new ArrayList<>();
    // Fast lookup by ID string
    private final Map<String, OrderableItem> byId = new LinkedHashMap<>();
    // Category -> items
    private final Map<String, List<OrderableItem>> byCategory = new LinkedHashMap<>();

    // ------------------------------------------------------------------ //
    //  Category list (order = display order)
    // ------------------------------------------------------------------ //
    public static final List<String> CATEGORIES = List.of(
        "All", "Blocks", "Tools", "Food", "Combat",
        "Potions", "Books", "Ingredients", "Utilities"
    );

    /**
     * The catalogue is loaded here, so it is ready as soon as the manager exists.
     */
    public MaterialsManager(FrozenOrders plugin) {
        this.plugin = plugin;
        reload();
    }

    /**
     * All three collections are emptied first; otherwise register's duplicate check would keep
     * stale entries from the previous load and ignore the new ones.
     */
    public void reload() {
        allItems.clear();
        byId.clear();
        byCategory.clear();

        // 1. Load the items.yml catalog (Minecraft standard materials)
        File itemsFile = new File(plugin.getDataFolder(), "items.yml");
        // Passing false to saveResource means an existing file is never overwritten; the default
        // is only copied when missing.
        if (!itemsFile.exists()) {
            plugin.saveResource("items.yml", false);
        }
        YamlConfiguration itemsConfig = YamlConfiguration.loadConfiguration(itemsFile);
        // Matching against this set is exact, against the trimmed upper-case key, so an entry only
        // disables a material when written in upper case. It applies to plain materials only, not
        // to books, potions or rockets.
        Set<String> configuredDisabled = new HashSet<>(plugin.getConfig().getStringList("disabled-items"));
        for (String key : itemsConfig.getKeys(false)) {
            // Nested sections are skipped. List keys such as "potions" are not sections, so they
            // continue on and are dropped at the material lookup unless they happen to name a
            // material.
            if (itemsConfig.isConfigurationSection(key)) continue;
            String matStr = key.trim().toUpperCase();
            // Check if admin disabled this exact ingame ID
            if (configuredDisabled.contains(matStr)) continue;
            
            // Unknown names and air both come back as null and are skipped.
            Material mat = safeMaterial(matStr);
            if (mat == null) continue;
            
            String category = guessCategory(mat);
            // The ID is the upper-case material name, and the null item type and sub-type mark it
            // as a plain item.
            register(new OrderableItem(matStr, formatName(matStr), mat, null, null, category));
        }


        // 2. Enchanted Books
        for (String raw : itemsConfig.getStringList("enchanted_books")) {
            // The "-1-" marker is removed with its leading space first, so "sharpness_5 -1-"
            // becomes "sharpness_5" with no leftover space.
            String name = raw.trim().replace(" -1-", "").replace("-1-", "").trim();
            if (name.isBlank()) continue;

            // The split is at the last underscore, so "fire_aspect_2" gives enchantment
            // "fire_aspect" and level 2. An entry with no underscore or a non-numeric tail is
            // skipped.
            int lastUnderscore = name.lastIndexOf('_');
            if (lastUnderscore < 0) continue;
            
            String enchName  = name.substring(0, lastUnderscore).toLowerCase();
            String levelPart = name.substring(lastUnderscore + 1);
            int level;

            try { level = Integer.parseInt(levelPart); }
            catch (NumberFormatException ignored) { continue; }

            // Enchantments this server cannot resolve are skipped rather than registered.
            Enchantment ench = EnchantHelper.getEnchantment(enchName);
            if (ench == null) continue;

            String itemId  = "EBOOK_" + name.toUpperCase();
            String display = EnchantHelper.displayName(ench, level) + " Book";
            // Sub type uses the enchantment;level format
            String subType = enchName + ";" + level;
            // For "fire_aspect_2" the ID is "EBOOK_FIRE_ASPECT_2" and the sub-type is
            // "fire_aspect;2", which buildRepresentative later splits on the semicolon.
            register(new OrderableItem(itemId, display, Material.ENCHANTED_BOOK, "ENCHANTED_BOOK", subType, "Books"));
        }

        // 3. Potions (Regular, Splash, Lingering)
        for (String raw : itemsConfig.getStringList("potions")) {
            // Upper-casing here lets the prefix checks and the PotionType lookup below work on any
            // input case.
            String potionTypeStr = raw.trim().replace(" -1-", "").replace("-1-", "").trim().toUpperCase();
            if (potionTypeStr.isBlank()) continue;

            Material mat;
            String itemType;
            String subType;

            // The prefix picks the material and is removed from the sub-type. For example,
            // "SPLASH_STRONG_HEALING" gives SPLASH_POTION with sub-type "STRONG_HEALING".
            if (potionTypeStr.startsWith("LINGERING_")) {
                mat = Material.LINGERING_POTION;
                itemType = "LINGERING_POTION";
                subType = potionTypeStr.substring("LINGERING_".length());
            } else if (potionTypeStr.startsWith("SPLASH_")) {
                mat = Material.SPLASH_POTION;
                itemType = "SPLASH_POTION";
                subType = potionTypeStr.substring("SPLASH_".length());
            } else {
                mat = Material.POTION;
                itemType = "POTION";
                subType = potionTypeStr;
            }

            // Skip entries that are not a valid potion type
            try {
                // The sub-type must be an exact PotionType constant name, so any potion unknown to
                // the running server is left out of the catalogue.
                PotionType.valueOf(subType);
            } catch (Exception e) {
                continue;
            }

            // The ID keeps the prefix, so "POTION_SPLASH_STRONG_HEALING" and
            // "POTION_STRONG_HEALING" are separate entries. The first displays as "Splash Strong
            // Healing Potion".
            String itemId  = "POTION_" + potionTypeStr;
            String display = formatName(potionTypeStr) + " Potion";
            register(new OrderableItem(itemId, display, mat, itemType, subType, "Potions"));
        }

        // 4. Firework Rockets
        for (String raw : itemsConfig.getStringList("firework_rockets")) {
            // Rocket entries are not validated; any non-blank string becomes the sub-type as
            // written, upper-cased.
            String durStr = raw.trim().replace(" -1-", "").replace("-1-", "").trim().toUpperCase();
            if (durStr.isBlank()) continue;

            String itemId  = "FIREWORK_" + durStr;
            // "FLIGHT_2" displays as "Firework Rocket Flight 2".
            String display = "Firework Rocket " + durStr.replace("FLIGHT_", "Flight ");
            register(new OrderableItem(itemId, display, Material.FIREWORK_ROCKET, "FIREWORK_ROCKET", durStr, "Utilities"));
        }

        // The count is taken after duplicate IDs were dropped, so it can be lower than the number
        // of configured entries.
        plugin.getLogger().info("[FrozenOrders] Loaded " + allItems.size() + " orderable items.");
    }

    // ------------------------------------------------------------------ //
    //  Category auto-detection for standard Minecraft materials
    // ------------------------------------------------------------------ //
    private String guessCategory(Material mat) {
        // The checks run in order and the first match wins. FISHING_ROD is caught as Tools here
        // before the "_ROD" suffix in the Ingredients check, while BLAZE_ROD falls through to
        // Ingredients.
        String name = mat.name();
        if (name.endsWith("_PICKAXE") || name.endsWith("_AXE") || name.endsWith("_SHOVEL")
                || name.endsWith("_HOE") || name.endsWith("_SPEAR") || name.equals("SHEARS")
                || name.equals("FISHING_ROD") || name.equals("FLINT_AND_STEEL")
                || name.equals("BRUSH") || name.equals("SPYGLASS") || name.equals("COMPASS")
                || name.equals("CLOCK") || name.equals("LEAD") || name.equals("NAME_TAG"))
            return "Tools";

        if (name.endsWith("_SWORD") || name.endsWith("_HELMET") || name.endsWith("_CHESTPLATE")
                || name.endsWith("_LEGGINGS") || name.endsWith("_BOOTS") || name.equals("BOW")
                || name.equals("CROSSBOW") || name.equals("TRIDENT") || name.equals("MACE")
                || name.equals("SHIELD") || name.equals("ARROW") || name.equals("SPECTRAL_ARROW")
                || name.equals("TIPPED_ARROW") || name.equals("ELYTRA") || name.equals("TURTLE_HELMET")
                || name.equals("WIND_CHARGE"))
            return "Combat";

        // Anything edible is classed as Food before the ingredient and block checks, so
        // GOLDEN_APPLE ends up here.
        if (mat.isEdible()) return "Food";

        if (mat == Material.POTION || mat == Material.SPLASH_POTION || mat == Material.LINGERING_POTION)
            return "Potions";

        // This is a substring match, so a block such as BOOKSHELF also lands in Books before the
        // Blocks check is reached.
        if (name.contains("BOOK") || mat == Material.PAPER || mat == Material.KNOWLEDGE_BOOK)
            return "Books";

        if (name.endsWith("_INGOT") || name.endsWith("_NUGGET") || name.endsWith("_GEM")
                || name.endsWith("_SHARD") || name.endsWith("_SCRAP") || name.endsWith("_DUST")
                || name.endsWith("_ROD") || name.endsWith("_POWDER") || name.endsWith("_DYE")
                || name.equals("DIAMOND") || name.equals("EMERALD") || name.equals("COAL")
                || name.equals("CHARCOAL") || name.equals("QUARTZ") || name.equals("LAPIS_LAZULI")
                || name.equals("REDSTONE") || name.equals("BONE") || name.equals("BONE_MEAL")
                || name.equals("STICK") || name.equals("STRING") || name.equals("FEATHER")
                || name.equals("LEATHER") || name.equals("GUNPOWDER") || name.equals("SLIME_BALL")
                || name.equals("BLAZE_ROD") || name.equals("BLAZE_POWDER") || name.equals("ENDER_PEARL")
                || name.equals("ENDER_EYE") || name.startsWith("RAW_") || name.endsWith("_SCUTE")
                || name.equals("NETHER_STAR") || name.equals("TOTEM_OF_UNDYING")
                || name.endsWith("_SMITHING_TEMPLATE") || name.endsWith("_POTTERY_SHERD"))
            return "Ingredients";

        // Only solid blocks count as Blocks; everything left over, including non-solid blocks,
        // falls into Utilities.
        if (mat.isBlock() && mat.isSolid()) return "Blocks";

        return "Utilities";
    }

    /**
     * The first item registered under an ID wins, and later ones are silently ignored. This keeps
     * the list and both maps holding the same items.
     */
    private void register(OrderableItem item) {
        if (byId.containsKey(item.itemId)) return;
        allItems.add(item);
        byId.put(item.itemId, item);
        byCategory.computeIfAbsent(item.category, k -> new ArrayList<>()).add(item);
    }

    private Material safeMaterial(String name) {
        try { 
            // getMaterial returns null for names it does not know; air is rejected as well, so it
            // is never offered for ordering.
            Material m = Material.getMaterial(name);
            return (m != null && !m.isAir()) ? m : null;
        }
        catch (Exception e) { return null; }
    }

    /**
     * "SPLASH_STRONG_HEALING" becomes "Splash Strong Healing". Empty words from doubled
     * underscores stay empty, which leaves a double space.
     */
    public static String formatName(String raw) {
        return Arrays.stream(raw.replace("_", " ").toLowerCase().split(" "))
                .map(w -> w.isEmpty() ? w : Character.toUpperCase(w.charAt(0)) + w.substring(1))
                .collect(Collectors.joining(" "));
    }

    // ------------------------------------------------------------------ //
    //  Public queries
    // ------------------------------------------------------------------ //
    public List<OrderableItem> getAllItems()                        { return Collections.unmodifiableList(allItems); }
    /**
     * Returns null for an ID that is not in the catalogue.
     */
    public OrderableItem getById(String id)                         { return byId.get(id); }
    public List<OrderableItem> getByCategory(String category) {
        // "All" is matched ignoring case and returns everything. Other category names must match
        // exactly, including case, and an unknown name gives an empty list.
        if (category == null || category.equalsIgnoreCase("All")) return getAllItems();
        return byCategory.getOrDefault(category, Collections.emptyList());
    }
    public List<OrderableItem> search(String query) {
        // A blank query returns the whole catalogue. Otherwise the query is matched ignoring case
        // as a substring of either the display name or the ID.
        if (query == null || query.isBlank()) return getAllItems();
        String q = query.toLowerCase();
        return allItems.stream()
                .filter(i -> i.displayName.toLowerCase().contains(q) || i.itemId.toLowerCase().contains(q))
                .collect(Collectors.toList());
    }

    // ------------------------------------------------------------------ //
    //  OrderableItem
    // ------------------------------------------------------------------ //
    public static class OrderableItem {
        public final String   itemId;       // unique key, e.g. "DIAMOND_SWORD" or "EBOOK_SHARPNESS_5"
        public final String   displayName;  // human-readable name shown in GUI
        public final Material material;     // Bukkit material used for the icon
        public final String   itemType;     // null for plain items; ENCHANTED_BOOK / POTION / etc. for special
        public final String   subType;      // enchant key;level, potion type or firework string
        public final String   category;

        public OrderableItem(String itemId, String displayName, Material material,
                             String itemType, String subType, String category) {
            this.itemId      = itemId;
            this.displayName = displayName;
            this.material    = material;
            this.itemType    = itemType;
            this.subType     = subType;
            this.category    = category;
        }

        /** Build a representative ItemStack for display in GUIs (not for delivery). */
        public ItemStack buildRepresentative() {
            ItemStack stack = new ItemStack(material);
            ItemMeta meta = stack.getItemMeta();
            // Materials without meta are returned as a bare stack.
            if (meta == null) return stack;

            // The item type must be exactly "ENCHANTED_BOOK". A sub-type with fewer than two
            // semicolon parts, an unknown enchantment or a bad level still yields a book, just
            // without a stored enchantment.
            if ("ENCHANTED_BOOK".equals(itemType) && subType != null && meta instanceof EnchantmentStorageMeta bookMeta) {
                String[] parts = subType.split(";");
                if (parts.length >= 2) {
                    Enchantment e = EnchantHelper.getEnchantment(parts[0]);
                    if (e != null) {
                        try {
                            int lvl = Integer.parseInt(parts[1]);
                            // The true flag allows levels beyond the enchantment's normal maximum.
                            bookMeta.addStoredEnchant(e, lvl, true);
                        } catch (Exception ignored) {}
                    }
                }
                stack.setItemMeta(bookMeta);
            } else if (itemType != null && itemType.contains("POTION") && meta instanceof PotionMeta potionMeta) {
                if (subType != null) {
                    try {
                        PotionType type = PotionType.valueOf(subType.toUpperCase());
                        potionMeta.setBasePotionType(type);
                    } catch (Exception | NoSuchMethodError e) {
                        // Unknown potion type, or an older server without the setter: keep the
                        // plain icon
                    }
                }
                stack.setItemMeta(potionMeta);
            } else {
                // Every other item, including rockets, keeps its default meta.
                stack.setItemMeta(meta);
            }
            return stack;
        }
    }
}
