/*
 * Collects a line of text from a player by placing a temporary wall sign near them and opening its
 * editor. open records a session in a static map keyed by player UUID, puts the sign in place and
 * opens the editor a tick later through the scheduler. onSignChange or onQuit removes the session
 * and restores the original block, and the callback receives the trimmed text or null. A
 * SignInputHandler has to be constructed once, because that registers the listener that serves
 * every session.
 */
package me.torvirel.frozenorders.gui;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;

import me.torvirel.frozenorders.FrozenOrders;
import me.torvirel.frozenorders.utils.ColorUtil;
import me.torvirel.frozenorders.utils.SchedulerUtil;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.Sign;
import org.bukkit.block.sign.Side;
import org.bukkit.block.sign.SignSide;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public class SignInputHandler implements Listener {

    private final FrozenOrders plugin;

    // keyed by player UUID — one pending sign input per player
    private static final Map<UUID, SignSession> PENDING = new HashMap<>();

    public SignInputHandler(FrozenOrders plugin) {
        this.plugin = plugin;
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
    }

    // ------------------------------------------------------------------
    //  open()  — places a temporary sign and opens its editor
    // ------------------------------------------------------------------

    public static void open(FrozenOrders plugin, Player player,
                            String[] lines, int inputLine,
                            Consumer<String> callback) {
        Location virtual = findVirtualLocation(player);
        Block    block   = virtual.getBlock();
        // The original state, with its type, data and contents, is captured before the sign is
        // placed, so restoreBlock can put the block back.
        BlockState orig = block.getState();

        // The session is stored before the sign is placed so the SignChangeEvent can always find
        // it and the original block state.
        PENDING.put(player.getUniqueId(),
                new SignSession(orig, inputLine, callback));

        // Setting the type with physics off keeps a wall sign with no supporting block from
        // breaking at once.
        block.setType(Material.OAK_WALL_SIGN, false);

        BlockState state = block.getState();
        if (!(state instanceof Sign sign)) return;

        SignSide front = sign.getSide(Side.FRONT);
        for (int i = 0; i < 4 && i < lines.length; i++) {
            front.line(i, ColorUtil.color(lines[i]));
        }
        // A forced update without physics writes the lines to the world.
        sign.update(true, false);

        SchedulerUtil.runForPlayer(plugin, player, () -> {
            try {
                player.openSign(sign, Side.FRONT);
            } catch (NoSuchMethodError | Exception primary) {
                try {
                    player.openSign(sign);
                } catch (Exception fallback) {
                    plugin.getLogger().warning("[FrozenOrders] openSign failed: " + fallback.getMessage());
                    restoreBlock(orig);
                    PENDING.remove(player.getUniqueId());
                    callback.accept(null);
                }
            }
        });
    }

    // ------------------------------------------------------------------
    //  onSignChange  — fires when the client submits the sign
    // ------------------------------------------------------------------

    @EventHandler
    public void onSignChange(SignChangeEvent event) {
        Player player = event.getPlayer();
        // Removing the session here means each one is handled once, and sign edits by players with
        // no session pass through untouched.
        SignSession session = PENDING.remove(player.getUniqueId());
        if (session == null) return;

        // Cancel so the block is never permanently modified
        event.setCancelled(true);
        restoreBlock(session.originalState);

        // The chosen line can be null, which counts as empty, and empty or "cancel" in any case
        // both reach the callback as null.
        String input = Optional.ofNullable(event.getLine(session.inputLine)).orElse("").trim();

        // The callback runs on the player's scheduler, so it can open a new inventory.
        SchedulerUtil.runForPlayer(plugin, player, () -> {
            if (input.equalsIgnoreCase("cancel") || input.isEmpty()) {
                session.callback.accept(null);
            } else {
                session.callback.accept(input);
            }
        });
    }

    // ------------------------------------------------------------------
    //  onQuit  — player disconnects while sign is open
    // ------------------------------------------------------------------

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Without this the temporary sign would stay in the world after a disconnect.
        SignSession session = PENDING.remove(event.getPlayer().getUniqueId());
        if (session != null) {
            restoreBlock(session.originalState);
        }
    }

    // ------------------------------------------------------------------
    //  Helpers
    // ------------------------------------------------------------------

    private static void restoreBlock(BlockState state) {
        // Forced, so the sign is replaced by the original type; without physics, as when placed.
        state.update(true, false);
    }

    private static Location findVirtualLocation(Player player) {
        Location base = player.getLocation().clone();
        // Looks one block ahead along the view direction, at the floored height of that point,
        // then falls back to the block under the feet.
        Location front = base.clone().add(base.getDirection().normalize());
        front.setY(Math.floor(front.getY()));
        if (isSafe(front.getBlock())) return front;

        Location feet = player.getLocation().clone();
        feet.setY(Math.floor(feet.getY()) - 1);
        if (isSafe(feet.getBlock())) return feet;

        // This fallback is used even when the block below is not safe. The block it replaces is
        // restored from the session, contents included.
        return player.getLocation().clone().subtract(0, 1, 0);
    }

    private static boolean isSafe(Block block) {
        Material t = block.getType();
        // Besides air, only a non-solid, non-interactable block that has an item form, other than
        // lava or water, counts as safe to overwrite.
        if (t.isAir()) return true;
        return !t.isSolid()
                && !t.isInteractable()
                && t != Material.LAVA
                && t != Material.WATER
                && t.isItem();
    }

    // ------------------------------------------------------------------
    //  Session record
    // ------------------------------------------------------------------

    private static class SignSession {
        final BlockState originalState;
        final int       inputLine;
        final Consumer<String> callback;

        SignSession(BlockState state, int inputLine, Consumer<String> callback) {
            this.originalState    = state;
            this.inputLine        = inputLine;
            this.callback         = callback;
        }
    }
}
