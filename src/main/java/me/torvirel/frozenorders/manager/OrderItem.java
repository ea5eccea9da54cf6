/*
 * Holds one buy order: the wanted item, its creator, the price and how far delivery and collection
 * have progressed. Progress is tracked as requested, delivered and collected counters, and the
 * remaining and collectable amounts are derived from them, each clamped at zero. Flags and two
 * dates decide whether the order is listed, has expired or may be deleted. The constructor stamps
 * the creation time and computes both dates from order-expiry.yml, and the setters let stored
 * orders restore their saved values. buildItemStack turns the type, subtype and enchantments back
 * into ItemStacks for collection.
 */
package me.torvirel.frozenorders.manager;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import me.torvirel.frozenorders.FrozenOrders;

import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.EnchantmentStorageMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.potion.PotionData;
import org.bukkit.potion.PotionType;

public class OrderItem {

    /**
     * Stays null until setOrderUuid is called, which createOrder does just before storing the
     * order.
     */
    private UUID orderUuid;

    private final String displayName;
    private final Material material;
    private final String itemId;
    private final UUID creator;
    /**
     * Not final, so a stored order can restore its original creation time through the setter.
     */
    private Date creationDate;

    private final String itemType;
    private final String subType;
    private final Map<Enchantment, Integer> enchantments;

    private final double pricePerItem;
    private int requestedAmount;
    private int deliveredAmount;
    private int collectedAmount;
    /**
     * Starts at the full order price, price times requested amount, and createOrder overwrites it
     * with the amount actually withdrawn.
     */
    private double paidAmount;

    private boolean active;
    private boolean expiredNotified;
    /**
     * Set once delivery reaches the requested amount, after which isExpired always returns false.
     */
    private boolean wasFullyDelivered;
    private Date expireDate;
    private Date deletionDate;

    public OrderItem(Material material, String itemId, double pricePerItem,
                     UUID creator, int requestedAmount) {
        this(material, itemId, pricePerItem, creator, requestedAmount, null, null, new HashMap<>());
    }

    public OrderItem(Material material, String itemId, double pricePerItem,
                     UUID creator, int requestedAmount,
                     String itemType, String subType,
                     Map<Enchantment, Integer> enchantments) {
        this.material = material;
        this.itemId = itemId;
        // Derived once from itemId, so "DIAMOND_SWORD" becomes "Diamond Sword".
        this.displayName = formatName(itemId);
        this.pricePerItem = pricePerItem;
        this.creator = creator;
        this.requestedAmount = requestedAmount;
        this.itemType = itemType;
        this.subType = subType;
        // The map is copied, so later changes to the caller's map don't reach this order.
        this.enchantments = enchantments != null ? new HashMap<>(enchantments) : new HashMap<>();

        this.creationDate = new Date();
        this.deliveredAmount = 0;
        this.collectedAmount = 0;
        this.paidAmount = pricePerItem * requestedAmount;
        this.active = true;
        this.expiredNotified = false;
        this.wasFullyDelivered = false;

        // Expiry and deletion periods in days, overridable via order-expiry.yml
        int expiryDays = 7, deletionDays = 7;
        // Any exception while finding or reading the file leaves the seven-day defaults in place
        // without a message.
        try {
            File f = new File(FrozenOrders.getInstance().getDataFolder(), "order-expiry.yml");
            if (f.exists()) {
                YamlConfiguration y = YamlConfiguration.loadConfiguration(f);
                expiryDays = y.getInt("order.days.expiry", 7);
                deletionDays = y.getInt("order.days.deletion", 7);
            }
        } catch (Exception ignored) {}

        // Deletion is counted from creation, not from expiry. With the defaults an order expires
        // after 604800 seconds and becomes deletable after 1209600 seconds. The long literal keeps
        // the multiplication out of int range.
        long expirySeconds = expiryDays * 86400L;
        long deletionSeconds = (expiryDays + deletionDays) * 86400L;

        this.expireDate = new Date(System.currentTimeMillis() + expirySeconds * 1000L);
        this.deletionDate = new Date(System.currentTimeMillis() + deletionSeconds * 1000L);
    }

    public boolean isSpecialItem() {
        // A null type or NORMAL_ITEM means a plain item with no special handling.
        return itemType != null && !itemType.equals("NORMAL_ITEM");
    }

    public boolean isExpired() {
        // An order that has ever been fully delivered never counts as expired, whatever its expiry
        // date says.
        return !wasFullyDelivered && new Date().after(expireDate);
    }

    public boolean isFullyDelivered() {
        return deliveredAmount >= requestedAmount;
    }

    public int getRemainingAmount() {
        // Clamped so over-delivery reads as zero: 64 requested and 70 delivered gives 0, not -6.
        return Math.max(0, requestedAmount - deliveredAmount);
    }

    public int getAvailableToCollect() {
        // Items delivered but not yet handed to the creator, so 30 delivered and 10 collected
        // leaves 20.
        return Math.max(0, deliveredAmount - collectedAmount);
    }

    public double getTotalPrice() {
        return pricePerItem * requestedAmount;
    }

    /**
     * The item type decides the contents. Enchanted books get one stored enchantment parsed from
     * subType, potions get a base type from subType, and ENCHANTED_ITEM applies the enchantments
     * map. Any other type yields a stack whose meta is set back unchanged. A material with no meta
     * returns the bare stack.
     */
    public ItemStack buildItemStack(int amount) {
        ItemStack item = new ItemStack(material, amount);
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return item;

        if ("ENCHANTED_BOOK".equals(itemType) && subType != null && meta instanceof EnchantmentStorageMeta esm) {
            applyEnchantmentFromSubType(esm);
            item.setItemMeta(esm);
        } else if (("POTION".equals(itemType) || "SPLASH_POTION".equals(itemType)
                || "LINGERING_POTION".equals(itemType)) && subType != null && meta instanceof PotionMeta pm) {
            // Tries the newer base-type setter first. If that fails, or an older server lacks it,
            // it falls back to PotionData using the subType text before the first underscore. If
            // both fail, the potion keeps its default base type.
            try {
                pm.setBasePotionType(PotionType.valueOf(subType.toUpperCase()));
            } catch (Exception | NoSuchMethodError e1) {
                try {
                    pm.setBasePotionData(new PotionData(PotionType.valueOf(subType.split("_")[0])));
                } catch (Exception ignored) {}
            }
            item.setItemMeta(pm);
        } else if ("ENCHANTED_ITEM".equals(itemType)) {
            for (Map.Entry<Enchantment, Integer> e : enchantments.entrySet()) {
                // The true argument lifts the normal level restrictions, so levels are applied
                // exactly as stored.
                meta.addEnchant(e.getKey(), e.getValue(), true);
            }
            item.setItemMeta(meta);
        } else {
            item.setItemMeta(meta);
        }

        return item;
    }

    /**
     * Expects subType as a name and a level joined by a semicolon, such as "NAME;3". Fewer than
     * two parts, a name the helper can't resolve, or a non-numeric level leave the book with no
     * stored enchantment. Any parts after the second are ignored.
     */
    private void applyEnchantmentFromSubType(EnchantmentStorageMeta meta) {
        if (subType == null) return;
        String[] parts = subType.split(";");
        if (parts.length < 2) return;
        try {
            Enchantment e = EnchantHelper.getEnchantment(parts[0]);
            int level = Integer.parseInt(parts[1]);
            if (e != null) meta.addStoredEnchant(e, level, true);
        } catch (Exception ignored) {}
    }

    /**
     * Lower-cases the id, turns underscores into spaces and capitalizes each word. Empty words
     * from doubled underscores are skipped, so "RED__WOOL" becomes "Red Wool". A null id gives
     * "Unknown".
     */
    private static String formatName(String id) {
        if (id == null) return "Unknown";
        String[] words = id.toLowerCase().replace("_", " ").split(" ");
        StringBuilder sb = new StringBuilder();
        for (String w : words) {
            if (!w.isEmpty())
                sb.append(Character.toUpperCase(w.charAt(0))).append(w.substring(1)).append(' ');
        }
        return sb.toString().trim();
    }

    public UUID getOrderUuid() {
        return orderUuid;
    }

    public void setOrderUuid(UUID orderUuid) {
        this.orderUuid = orderUuid;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Material getMaterial() {
        return material;
    }

    public String getItemId() {
        return itemId;
    }

    public UUID getCreator() {
        return creator;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    public String getItemType() {
        return itemType;
    }

    public String getSubType() {
        return subType;
    }

    public Map<Enchantment, Integer> getEnchantments() {
        // Returns a copy, so callers can't change the order's enchantments through it.
        return new HashMap<>(enchantments);
    }

    public double getPricePerItem() {
        return pricePerItem;
    }

    public int getRequestedAmount() {
        return requestedAmount;
    }

    public void setRequestedAmount(int requestedAmount) {
        this.requestedAmount = requestedAmount;
    }

    public int getDeliveredAmount() {
        return deliveredAmount;
    }

    public void setDeliveredAmount(int deliveredAmount) {
        this.deliveredAmount = deliveredAmount;
    }

    public void addDeliveredAmount(int amount) {
        this.deliveredAmount += amount;
    }

    public int getCollectedAmount() {
        return collectedAmount;
    }

    public void setCollectedAmount(int collectedAmount) {
        this.collectedAmount = collectedAmount;
    }

    public void addCollectedAmount(int amount) {
        this.collectedAmount += amount;
    }

    public double getPaidAmount() {
        return paidAmount;
    }

    public void setPaidAmount(double paidAmount) {
        this.paidAmount = paidAmount;
    }

    public void addPaidAmount(double amount) {
        this.paidAmount += amount;
    }

    public double getRemainingPayment() {
        // Clamped at zero, so paying more than the total reads as nothing owed.
        return Math.max(0, getTotalPrice() - paidAmount);
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isExpiredNotified() {
        return expiredNotified;
    }

    public void setExpiredNotified(boolean expiredNotified) {
        this.expiredNotified = expiredNotified;
    }

    public boolean wasFullyDelivered() {
        return wasFullyDelivered;
    }

    public void setWasFullyDelivered(boolean wasFullyDelivered) {
        this.wasFullyDelivered = wasFullyDelivered;
    }

    public Date getExpireDate() {
        return expireDate;
    }

    public void setExpireDate(Date expireDate) {
        this.expireDate = expireDate;
    }

    public Date getDeletionDate() {
        return deletionDate;
    }

    public void setDeletionDate(Date deletionDate) {
        this.deletionDate = deletionDate;
    }

    /**
     * Returns the same value as getDisplayName.
     */
    public String getName() {
        return displayName;
    }
}
