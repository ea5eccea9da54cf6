package org.bukkit.event.block;
/* Stand-in for the Paper API: only what FrozenOrders calls, doing the real work. Not the real server. */

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * The real event also has setLine, but this one does not, so a listener here can only read the
 * four typed lines or cancel the edit.
 */
public class SignChangeEvent extends Event.CancellableEvent {
    private static final HandlerList HANDLERS = new HandlerList();

    private final Block block;
    private final Player player;
    private final String[] lines;

    public SignChangeEvent(Block block, Player player, String[] lines) {
        this.block = block; this.player = player; this.lines = lines;
    }

    public Block getBlock() { return block; }
    public Player getPlayer() { return player; }
    public String getLine(int index) { return lines[index]; }

    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
