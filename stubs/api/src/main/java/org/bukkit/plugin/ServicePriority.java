package org.bukkit.plugin;
/* Stand-in for the Paper API: only what FrozenOrders calls, doing the real work. Not the real server. */

public enum ServicePriority { Lowest, Low, Normal, High, Highest }
