package org.bukkit.entity;
/* Stand-in for the Paper API: only what FrozenOrders calls, doing the real work. Not the real server. */

/** Whoever can click in an inventory; here that is always a player. */
public abstract class HumanEntity {
}
