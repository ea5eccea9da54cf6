/*
 * Potion meta kept as a base type plus a list of custom effects.
 */
package org.bukkit.inventory.meta;
/* Stand-in for the Paper API: only what FrozenOrders calls, doing the real work. Not the real server. */

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.bukkit.potion.PotionData;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionType;

/** The meta of potions and tipped arrows: a base potion type and custom effects. */
public class PotionMeta extends ItemMeta {
    private PotionType baseType;
    private ArrayList<PotionEffect> customEffects = new ArrayList<>();

    public boolean hasBasePotionType() { return baseType != null; }
    public PotionType getBasePotionType() { return baseType; }
    public void setBasePotionType(PotionType type) { baseType = type; }
    public void setBasePotionData(PotionData data) { baseType = data == null ? null : data.getType(); }
    public List<PotionEffect> getCustomEffects() { return new ArrayList<>(customEffects); }

    public boolean addCustomEffect(PotionEffect effect, boolean overwrite) {
        // Without overwrite, a same-type effect is still added and true returned, whereas Paper
        // returns false and adds nothing.
        customEffects.removeIf(e -> overwrite && e.getType().equals(effect.getType()));
        return customEffects.add(effect);
    }

    @Override boolean isEmpty() { return super.isEmpty() && baseType == null && customEffects.isEmpty(); }

    @Override
    public String describe() {
        StringBuilder sb = new StringBuilder(baseType == null ? "" : " potion=" + baseType);
        customEffects.forEach(e -> sb.append(" effect=").append(e.getType()));
        return sb + super.describe();
    }

    @Override
    public PotionMeta clone() {
        PotionMeta copy = (PotionMeta) super.clone();
        copy.customEffects = new ArrayList<>(customEffects);
        return copy;
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o) && ((PotionMeta) o).baseType == baseType
                && ((PotionMeta) o).customEffects.equals(customEffects);
    }

    @Override public int hashCode() { return Objects.hash(super.hashCode(), baseType); }
}
