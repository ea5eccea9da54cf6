package org.bukkit.inventory.meta;
/* Stand-in for the Paper API: only what FrozenOrders calls, doing the real work. Not the real server. */

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.enchantments.Enchantment;

/** An enchanted book's meta: the enchantments it stores, apart from any applied to it. */
public class EnchantmentStorageMeta extends ItemMeta {
    private LinkedHashMap<Enchantment, Integer> stored = new LinkedHashMap<>();

    public boolean addStoredEnchant(Enchantment ench, int level, boolean ignoreLevelRestriction) {
        return stored.put(ench, level) == null;
    }

    public Map<Enchantment, Integer> getStoredEnchants() { return new LinkedHashMap<>(stored); }

    @Override boolean isEmpty() { return super.isEmpty() && stored.isEmpty(); }
    @Override public String describe() { return (stored.isEmpty() ? "" : " stored=" + stored) + super.describe(); }

    @Override
    public EnchantmentStorageMeta clone() {
        EnchantmentStorageMeta copy = (EnchantmentStorageMeta) super.clone();
        copy.stored = new LinkedHashMap<>(stored);
        return copy;
    }

    @Override public boolean equals(Object o) { return super.equals(o) && ((EnchantmentStorageMeta) o).stored.equals(stored); }
    @Override public int hashCode() { return super.hashCode() * 31 + stored.hashCode(); }
}
