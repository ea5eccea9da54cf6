package org.bukkit.inventory;
/* Stand-in for the Paper API: only what FrozenOrders calls, doing the real work. Not the real server. */

import org.bukkit.Material;
import org.bukkit.inventory.meta.EnchantmentStorageMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.PotionMeta;

public class ItemStack implements Cloneable {
    private Material type;
    private int amount;
    private ItemMeta meta;

    public ItemStack(Material type) { this(type, 1); }

    public ItemStack(Material type, int amount) { this.type = type; this.amount = amount; }

    public Material getType() { return type; }
    public int getAmount() { return amount; }
    public void setAmount(int amount) { this.amount = amount; }
    public int getMaxStackSize() { return type.getMaxStackSize(); }

    /** A copy of the meta, of the kind that fits the material; null for air. */
    public ItemMeta getItemMeta() {
        if (type.isAir()) return null;
        if (meta != null) return meta.clone();
        return switch (type) {
            case ENCHANTED_BOOK -> new EnchantmentStorageMeta();
            case POTION, SPLASH_POTION, LINGERING_POTION, TIPPED_ARROW -> new PotionMeta();
            default -> new ItemMeta();
        };
    }

    public boolean setItemMeta(ItemMeta meta) {
        this.meta = meta == null ? null : meta.clone();
        return true;
    }

    public boolean hasItemMeta() { return meta != null && !meta.equals(getItemMetaBlank()); }

    private ItemMeta getItemMetaBlank() { return new ItemStack(type).getItemMeta(); }

    /** Same material and meta, so the two may share a stack. */
    public boolean isSimilar(ItemStack other) {
        if (other == null || other.type != type) return false;
        ItemMeta a = getItemMeta(), b = other.getItemMeta();
        return a == null ? b == null : a.equals(b);
    }

    public String describe() {
        ItemMeta m = getItemMeta();
        return type + " x" + amount + (m == null ? "" : m.describe());
    }

    @Override
    public ItemStack clone() {
        ItemStack copy = new ItemStack(type, amount);
        copy.meta = meta == null ? null : meta.clone();
        return copy;
    }

    @Override public String toString() { return describe(); }
}
