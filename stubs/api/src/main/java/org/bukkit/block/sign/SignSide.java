package org.bukkit.block.sign;
/* Stand-in for the Paper API: only what FrozenOrders calls, doing the real work. Not the real server. */

import net.kyori.adventure.text.Component;

public class SignSide {
    private final Component[] lines = {Component.empty(), Component.empty(), Component.empty(), Component.empty()};

    public Component line(int index) { return lines[index]; }
    public void line(int index, Component line) { lines[index] = line; }
}
