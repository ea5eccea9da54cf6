package org.bukkit.event;
/* Stand-in for the Paper API: only what FrozenOrders calls, doing the real work. Not the real server. */

/** Handlers run from LOWEST to MONITOR. */
public enum EventPriority { LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR }
