package org.bukkit.inventory;
/* Stand-in for the Paper API: only what FrozenOrders calls, doing the real work. Not the real server. */

/** A player's 36 storage slots: 0-8 the hotbar, 9-35 the main inventory. */
public class PlayerInventory extends Inventory {
    public PlayerInventory() { super(36, "Inventory"); }
}
