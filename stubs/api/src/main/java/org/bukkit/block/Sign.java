package org.bukkit.block;
/* Stand-in for the Paper API: only what FrozenOrders calls, doing the real work. Not the real server. */

import net.kyori.adventure.text.Component;

import org.bukkit.block.sign.Side;
import org.bukkit.block.sign.SignSide;

/** Only the front side holds text in this stand-in; both sides are editable. */
public class Sign extends BlockState {
    private final SignSide front = new SignSide(), back = new SignSide();

    Sign(Block block) {
        super(block);
        for (int i = 0; i < 4; i++) front.line(i, block.signLines[i]);
    }

    public SignSide getSide(Side side) { return side == Side.FRONT ? front : back; }

    @Override
    public boolean update(boolean force, boolean applyPhysics) {
        for (int i = 0; i < 4; i++) block.signLines[i] = front.line(i);
        return true;
    }
}
