/*
 * Holds only a small part of the game's materials, so getMaterial gives null for every other name;
 * block and item properties come from the flag letters, not from game data.
 */
package org.bukkit;
/* Stand-in for the Paper API: only what FrozenOrders calls, doing the real work. Not the real server. */

import java.util.Set;

/**
 * The materials that the plug-in and its shipped files name. Flags: a air, b block, s solid,
 * e edible, i interactable, n no item form.
 */
public enum Material {
    AIR("an"),
    STONE("bs"),
    COBBLESTONE("bs"),
    DIRT("bs"),
    GRASS_BLOCK("bs"),
    SAND("bs"),
    GRAVEL("bs"),
    OAK_LOG("bs"),
    OAK_PLANKS("bs"),
    SPRUCE_LOG("bs"),
    BIRCH_LOG("bs"),
    GLASS("bs"),
    BRICKS("bs"),
    STONE_BRICKS("bs"),
    DEEPSLATE("bs"),
    OBSIDIAN("bs"),
    NETHERRACK("bs"),
    END_STONE("bs"),
    WHITE_WOOL("bs"),
    IRON_BLOCK("bs"),
    DIAMOND_BLOCK("bs"),
    BOOKSHELF("bs"),
    BARRIER("bs"),
    GRAY_STAINED_GLASS_PANE("bs"),
    RED_STAINED_GLASS_PANE("bs"),
    LIME_STAINED_GLASS_PANE("bs"),
    CHEST("bsi"),
    HOPPER("bsi"),
    CAULDRON("bsi"),
    ANVIL("bsi"),
    TORCH("b"),
    RAIL("b"),
    SUNFLOWER("b"),
    OAK_SIGN("bi"),
    OAK_WALL_SIGN("bin"),
    WATER("bn"),
    LAVA("bn"),
    BREAD("e"),
    APPLE("e"),
    GOLDEN_APPLE("e"),
    GOLDEN_CARROT("e"),
    CARROT("e"),
    POTATO("e"),
    BAKED_POTATO("e"),
    COOKED_BEEF("e"),
    COOKED_PORKCHOP("e"),
    COOKED_CHICKEN("e"),
    PUMPKIN_PIE("e"),
    COOKIE("e"),
    DIAMOND_PICKAXE(""),
    IRON_PICKAXE(""),
    NETHERITE_PICKAXE(""),
    DIAMOND_AXE(""),
    DIAMOND_SHOVEL(""),
    DIAMOND_HOE(""),
    SHEARS(""),
    FISHING_ROD(""),
    FLINT_AND_STEEL(""),
    COMPASS(""),
    CLOCK(""),
    NAME_TAG(""),
    LEAD(""),
    DIAMOND_SWORD(""),
    IRON_SWORD(""),
    NETHERITE_SWORD(""),
    DIAMOND_HELMET(""),
    DIAMOND_CHESTPLATE(""),
    DIAMOND_LEGGINGS(""),
    DIAMOND_BOOTS(""),
    BOW(""),
    CROSSBOW(""),
    TRIDENT(""),
    MACE(""),
    SHIELD(""),
    ARROW(""),
    TIPPED_ARROW(""),
    SPECTRAL_ARROW(""),
    ELYTRA(""),
    BOOK(""),
    WRITABLE_BOOK(""),
    KNOWLEDGE_BOOK(""),
    ENCHANTED_BOOK(""),
    PAPER(""),
    DIAMOND(""),
    EMERALD(""),
    IRON_INGOT(""),
    GOLD_INGOT(""),
    COPPER_INGOT(""),
    NETHERITE_INGOT(""),
    COAL(""),
    REDSTONE(""),
    LAPIS_LAZULI(""),
    QUARTZ(""),
    STRING(""),
    FEATHER(""),
    LEATHER(""),
    GUNPOWDER(""),
    SLIME_BALL(""),
    BLAZE_ROD(""),
    ENDER_PEARL(""),
    BONE(""),
    ITEM_FRAME(""),
    BUCKET(""),
    WATER_BUCKET(""),
    LAVA_BUCKET(""),
    SADDLE(""),
    EXPERIENCE_BOTTLE(""),
    CHEST_MINECART(""),
    MINECART(""),
    MAP(""),
    POTION(""),
    SPLASH_POTION(""),
    LINGERING_POTION(""),
    FIREWORK_ROCKET(""),
    TOTEM_OF_UNDYING(""),
    WOLF_ARMOR("");

    private static final Set<String> SINGLE = Set.of("BOW", "CROSSBOW", "TRIDENT", "MACE", "SHIELD", "ELYTRA",
            "FISHING_ROD", "SHEARS", "FLINT_AND_STEEL", "POTION", "SPLASH_POTION", "LINGERING_POTION",
            "ENCHANTED_BOOK", "WATER_BUCKET", "LAVA_BUCKET", "SADDLE", "MINECART", "CHEST_MINECART",
            "WRITABLE_BOOK", "KNOWLEDGE_BOOK", "TOTEM_OF_UNDYING", "WOLF_ARMOR");
    private static final Set<String> SIXTEEN = Set.of("ENDER_PEARL", "OAK_SIGN", "BUCKET");

    private final String flags;

    Material(String flags) { this.flags = flags; }

    public static Material getMaterial(String name) {
        try { return valueOf(name); } catch (IllegalArgumentException e) { return null; }
    }

    public boolean isAir() { return flags.contains("a"); }
    public boolean isItem() { return !flags.contains("n"); }
    public boolean isBlock() { return flags.contains("b"); }
    public boolean isSolid() { return flags.contains("s"); }
    public boolean isEdible() { return flags.contains("e"); }
    public boolean isInteractable() { return flags.contains("i"); }

    public int getMaxStackSize() {
        String n = name();
        // Stack sizes come from these name rules instead of item data, so a new constant gets 64
        // unless a pattern or set covers it; IRON_SWORD, for example, matches the suffix pattern
        // and gives 1.
        if (SINGLE.contains(n) || n.matches(".*_(SWORD|AXE|PICKAXE|SHOVEL|HOE|SPEAR|HELMET|CHESTPLATE|LEGGINGS|BOOTS)")) return 1;
        return SIXTEEN.contains(n) ? 16 : 64;
    }
}
