package org.bukkit.event.inventory;
/* Stand-in for the Paper API: only what FrozenOrders calls, doing the real work. Not the real server. */

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/**
 * Only a plain click or a shift-click is modelled, without the click type, action and slot type of
 * the real event, and there is no setCurrentItem.
 */
public class InventoryClickEvent extends Event.CancellableEvent {
    private static final HandlerList HANDLERS = new HandlerList();

    private final InventoryView view;
    private final int rawSlot;
    private final boolean shift;

    public InventoryClickEvent(InventoryView view, int rawSlot, boolean shift) {
        this.view = view; this.rawSlot = rawSlot; this.shift = shift;
    }

    public InventoryView getView() { return view; }
    public Inventory getInventory() { return view.getTopInventory(); }
    public HumanEntity getWhoClicked() { return view.getPlayer(); }
    public int getRawSlot() { return rawSlot; }
    public int getSlot() { return view.convertSlot(rawSlot); }
    public boolean isShiftClick() { return shift; }
    public Inventory getClickedInventory() { return view.getInventory(rawSlot); }
    public ItemStack getCursor() { return view.getPlayer().getItemOnCursor(); }

    public ItemStack getCurrentItem() {
        Inventory clicked = getClickedInventory();
        return clicked == null ? null : clicked.getItem(getSlot());
    }

    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
