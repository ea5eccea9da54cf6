/*
 * Builds real ItemStacks with chosen stored enchantments, item enchantments, base potion types,
 * custom effects and display names, and checks ItemMatcher.matches against OrderItems made with
 * the eight-argument constructor. Most checks go through assertMatch, which asserts the same
 * result in both matching modes. A case where the modes differ, like the renamed sword, calls
 * matches directly for each mode. A server is started before each test, so items and enchantments
 * are built while the plugin runs.
 */
package me.torvirel.frozenorders;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.UUID;

import me.torvirel.frozenorders.manager.EnchantHelper;
import me.torvirel.frozenorders.manager.ItemMatcher;
import me.torvirel.frozenorders.manager.MaterialsManager.OrderableItem;
import me.torvirel.frozenorders.manager.OrderItem;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.EnchantmentStorageMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.potion.PotionType;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** ItemMatcher.matches, the rule every delivery rests on, strict and flexible. */
class ItemMatcherTest extends PluginTest {

    @BeforeEach
    void startServer() {
        start("vault");
    }

    @Test
    void enchantedBooksNeedTheExactLevelAndEnchantedItemsEveryRequiredEnchantment() {
        // The catalogue entry supplies the material, type and sub-type, so the book order is
        // shaped like one made from the menu.
        OrderableItem sharpBook = plugin().getMaterialsManager().getById("EBOOK_SHARPNESS_5");
        OrderItem book = order(sharpBook.material, sharpBook.itemType, sharpBook.subType, Map.of());
        // A book order needs exactly the stored level: V matches, IV and VI are both refused, and
        // a book with nothing stored fails.
        assertMatch(true, book(5), book);
        assertMatch(false, book(4), book);
        assertMatch(false, book(6), book);
        assertMatch(false, new ItemStack(Material.ENCHANTED_BOOK), book);

        // For an enchanted item the order lists a minimum set. An extra enchantment such as
        // mending is allowed. A lower level (Unbreaking II against III), a missing enchantment or
        // a bare sword is refused.
        OrderItem sword = order(Material.DIAMOND_SWORD, "ENCHANTED_ITEM", null,
                Map.of(ench("sharpness"), 5, ench("unbreaking"), 3));
        assertMatch(true, enchanted("sharpness", 5, "unbreaking", 3, "mending", 1), sword);
        assertMatch(false, enchanted("sharpness", 5, "unbreaking", 2), sword);
        assertMatch(false, enchanted("sharpness", 5), sword);
        assertMatch(false, new ItemStack(Material.DIAMOND_SWORD), sword);
    }

    @Test
    void potionsMatchOnKindAndTypeAndTippedArrowsOnTheirEffect() {
        // Splash orders need both the item kind and the base type to agree. A plain POTION of
        // swiftness or a splash of healing is refused.
        OrderItem splash = order(Material.SPLASH_POTION, "SPLASH_POTION", "SWIFTNESS", Map.of());
        assertMatch(true, potion(Material.SPLASH_POTION, PotionType.SWIFTNESS), splash);
        assertMatch(false, potion(Material.POTION, PotionType.SWIFTNESS), splash);
        assertMatch(false, potion(Material.SPLASH_POTION, PotionType.HEALING), splash);
        // A sub-type with the SPLASH_ prefix still matches a base type of SWIFTNESS.
        OrderItem prefixed = order(Material.SPLASH_POTION, "SPLASH_POTION", "SPLASH_SWIFTNESS", Map.of());
        assertMatch(true, potion(Material.SPLASH_POTION, PotionType.SWIFTNESS), prefixed);

        OrderItem lingering = order(Material.LINGERING_POTION, "LINGERING_POTION", "POISON", Map.of());
        assertMatch(true, potion(Material.LINGERING_POTION, PotionType.POISON), lingering);
        OrderItem plain = order(Material.POTION, "POTION", "SWIFTNESS", Map.of());
        assertMatch(true, potion(Material.POTION, PotionType.SWIFTNESS), plain);
        // Plain potions compare the base type exactly, so LONG_SWIFTNESS does not satisfy
        // SWIFTNESS.
        assertMatch(false, potion(Material.POTION, PotionType.LONG_SWIFTNESS), plain);

        // Tipped arrows match on the effect. A long swiftness arrow satisfies a swiftness order,
        // and so does an arrow with only a custom SPEED effect. Slowness or no potion data fails.
        OrderItem arrow = order(Material.TIPPED_ARROW, "TIPPED_ARROW", "SWIFTNESS", Map.of());
        assertMatch(true, potion(Material.TIPPED_ARROW, PotionType.LONG_SWIFTNESS), arrow);
        assertMatch(false, potion(Material.TIPPED_ARROW, PotionType.SLOWNESS), arrow);
        assertMatch(false, new ItemStack(Material.TIPPED_ARROW), arrow);
        ItemStack effectOnly = new ItemStack(Material.TIPPED_ARROW);
        PotionMeta meta = (PotionMeta) effectOnly.getItemMeta();
        // 600 ticks, amplifier 0; true overwrites an existing effect of the same type.
        meta.addCustomEffect(new PotionEffect(PotionEffectType.SPEED, 600, 0), true);
        effectOnly.setItemMeta(meta);
        assertMatch(true, effectOnly, arrow);
    }

    @Test
    void aCustomNameIsRefusedOnlyWhenMatchingStrictly() {
        OrderItem sword = order(Material.DIAMOND_SWORD, "ENCHANTED_ITEM", null, Map.of(ench("sharpness"), 5));
        ItemStack renamed = named(enchanted("sharpness", 5), "Blade of Bob");
        // The third argument false is strict mode, which refuses the custom name; true is flexible
        // and accepts it.
        assertFalse(ItemMatcher.matches(renamed, sword, false));
        assertTrue(ItemMatcher.matches(renamed, sword, true));
        // A name that differs from the item's own name only in letter case is accepted in both
        // modes.
        assertMatch(true, named(enchanted("sharpness", 5), "diamond SWORD"), sword);

        // The five-argument constructor gives an order with no type or enchantments. A renamed
        // gravel stack is accepted in both modes.
        OrderItem gravel = new OrderItem(Material.GRAVEL, "GRAVEL", 1, UUID.randomUUID(), 1);
        assertMatch(true, named(new ItemStack(Material.GRAVEL), "Shiny"), gravel);
    }

    /**
     * Checks strict (false) and flexible (true) mode with one expected value; the message says
     * which mode failed.
     */
    private static void assertMatch(boolean expected, ItemStack stack, OrderItem order) {
        assertEquals(expected, ItemMatcher.matches(stack, order, false), "strict: " + stack);
        assertEquals(expected, ItemMatcher.matches(stack, order, true), "flexible: " + stack);
    }

    /**
     * The material name doubles as the id, with price 1, a random owner and amount 1, so only
     * type, sub-type and enchantments vary between cases.
     */
    private static OrderItem order(Material material, String type, String subType, Map<Enchantment, Integer> enchants) {
        return new OrderItem(material, material.name(), 1, UUID.randomUUID(), 1, type, subType, enchants);
    }

    /**
     * Looks an enchantment up by its key name, such as "sharpness", through EnchantHelper.
     */
    private static Enchantment ench(String key) {
        return EnchantHelper.getEnchantment(key);
    }

    private static ItemStack book(int sharpness) {
        ItemStack stack = new ItemStack(Material.ENCHANTED_BOOK);
        EnchantmentStorageMeta meta = (EnchantmentStorageMeta) stack.getItemMeta();
        // Books carry stored enchantments rather than applied ones. true lifts the level limit,
        // which the level VI case needs because Sharpness normally stops at V.
        meta.addStoredEnchant(ench("sharpness"), sharpness, true);
        stack.setItemMeta(meta);
        return stack;
    }

    /** A diamond sword with the given enchantment keys and levels, in pairs. */
    private static ItemStack enchanted(Object... keysAndLevels) {
        // Arguments must alternate a key String and an Integer level; an odd count makes
        // keysAndLevels[i + 1] run past the end.
        ItemStack stack = new ItemStack(Material.DIAMOND_SWORD);
        ItemMeta meta = stack.getItemMeta();
        for (int i = 0; i < keysAndLevels.length; i += 2) {
            meta.addEnchant(ench((String) keysAndLevels[i]), (Integer) keysAndLevels[i + 1], true);
        }
        stack.setItemMeta(meta);
        return stack;
    }

    private static ItemStack potion(Material material, PotionType type) {
        ItemStack stack = new ItemStack(material);
        PotionMeta meta = (PotionMeta) stack.getItemMeta();
        // Only the base type is set and no custom effects, which sets these stacks apart from the
        // effect-only arrow.
        meta.setBasePotionType(type);
        stack.setItemMeta(meta);
        return stack;
    }

    private static ItemStack named(ItemStack stack, String name) {
        ItemMeta meta = stack.getItemMeta();
        meta.displayName(Component.text(name));
        stack.setItemMeta(meta);
        return stack;
    }
}
