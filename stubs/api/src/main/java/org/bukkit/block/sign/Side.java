package org.bukkit.block.sign;
/* Stand-in for the Paper API: only what FrozenOrders calls, doing the real work. Not the real server. */

public enum Side { FRONT, BACK }
