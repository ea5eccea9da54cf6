/*
 * Only a display name, lore and applied enchantments are kept, so copies, equality and describe
 * cover just these, unlike the real meta's many other properties.
 */
package org.bukkit.inventory.meta;
/* Stand-in for the Paper API: only what FrozenOrders calls, doing the real work. Not the real server. */

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.enchantments.Enchantment;

public class ItemMeta implements Cloneable {
    private Component displayName;
    private List<Component> lore;
    private LinkedHashMap<Enchantment, Integer> enchants = new LinkedHashMap<>();

    public Component displayName() { return displayName; }
    public void displayName(Component name) { displayName = name; }
    public boolean hasDisplayName() { return displayName != null; }
    public String getDisplayName() { return displayName == null ? "" : LegacyComponentSerializer.legacySection().serialize(displayName); }
    public List<Component> lore() { return lore == null ? null : new ArrayList<>(lore); }
    public void lore(List<Component> lines) { lore = lines == null ? null : new ArrayList<>(lines); }

    /**
     * The ignoreLevelRestriction flag is ignored and any level is stored, whereas the real meta
     * refuses a level outside the enchantment's range unless the flag is set and then returns
     * false.
     */
    public boolean addEnchant(Enchantment ench, int level, boolean ignoreLevelRestriction) {
        return !Objects.equals(enchants.put(ench, level), level);
    }

    public Map<Enchantment, Integer> getEnchants() { return new LinkedHashMap<>(enchants); }

    boolean isEmpty() { return displayName == null && lore == null && enchants.isEmpty(); }

    /** One line of plain text: name, enchantments and lore. */
    public String describe() {
        PlainTextComponentSerializer plain = PlainTextComponentSerializer.plainText();
        StringBuilder sb = new StringBuilder();
        if (displayName != null) sb.append(" \"").append(plain.serialize(displayName)).append('"');
        if (!enchants.isEmpty()) sb.append(" enchants=").append(enchants);
        if (lore != null) lore.forEach(l -> sb.append(" | ").append(plain.serialize(l)));
        return sb.toString();
    }

    @Override
    public ItemMeta clone() {
        try {
            ItemMeta copy = (ItemMeta) super.clone();
            copy.enchants = new LinkedHashMap<>(enchants);
            copy.lore = lore == null ? null : new ArrayList<>(lore);
            return copy;
        } catch (CloneNotSupportedException e) { throw new IllegalStateException(e); }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ItemMeta m && m.getClass() == getClass() && Objects.equals(m.displayName, displayName)
                && Objects.equals(m.lore, lore) && m.enchants.equals(enchants);
    }

    @Override public int hashCode() { return Objects.hash(displayName, lore, enchants); }
}
