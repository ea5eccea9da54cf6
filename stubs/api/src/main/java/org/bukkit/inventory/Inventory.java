package org.bukkit.inventory;
/* Stand-in for the Paper API: only what FrozenOrders calls, doing the real work. Not the real server. */

import java.util.HashMap;

public class Inventory {
    private final ItemStack[] contents;
    private final String title;

    public Inventory(int size, String title) {
        this.contents = new ItemStack[size];
        this.title = title;
    }

    public int getSize() { return contents.length; }
    public String getTitle() { return title; }
    public ItemStack getItem(int slot) { return contents[slot]; }
    public void clear() { java.util.Arrays.fill(contents, null); }

    public void setItem(int slot, ItemStack item) {
        contents[slot] = item == null || item.getType().isAir() ? null : item;
    }

    /**
     * Fills stacks of the same item first, then empty slots, up to the material's stack size.
     * Returns what did not fit, keyed by the argument's index.
     */
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            ItemStack item = items[i].clone();
            int max = item.getMaxStackSize();
            for (int pass = 0; pass < 2 && item.getAmount() > 0; pass++) {
                for (int s = 0; s < contents.length && item.getAmount() > 0; s++) {
                    ItemStack here = contents[s];
                    if (pass == 0 && here != null && here.isSimilar(item) && here.getAmount() < max) {
                        int move = Math.min(max - here.getAmount(), item.getAmount());
                        here.setAmount(here.getAmount() + move);
                        item.setAmount(item.getAmount() - move);
                    } else if (pass == 1 && here == null) {
                        ItemStack put = item.clone();
                        put.setAmount(Math.min(max, item.getAmount()));
                        contents[s] = put;
                        item.setAmount(item.getAmount() - put.getAmount());
                    }
                }
            }
            if (item.getAmount() > 0) left.put(i, item);
        }
        return left;
    }
}
