package org.bukkit.inventory;
/* Stand-in for the Paper API: only what FrozenOrders calls, doing the real work. Not the real server. */

public interface InventoryHolder {
}
