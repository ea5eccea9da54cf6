package org.bukkit.event.inventory;
/* Stand-in for the Paper API: only what FrozenOrders calls, doing the real work. Not the real server. */

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

public class InventoryCloseEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();

    /** Why the view closed: a player leaving the server, or anything else. */
    public enum Reason { UNKNOWN, DISCONNECT }

    private final InventoryView view;
    private final Reason reason;

    public InventoryCloseEvent(InventoryView view, Reason reason) { this.view = view; this.reason = reason; }

    public InventoryView getView() { return view; }
    public Reason getReason() { return reason; }
    public Inventory getInventory() { return view.getTopInventory(); }
    public HumanEntity getPlayer() { return view.getPlayer(); }

    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
