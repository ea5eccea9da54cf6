package me.torvirel.frozenvault;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Stand-in for FrozenVault, written from the calls that FrozenOrders makes by reflection alone:
 * getInstance, getBalance, has, withdraw and deposit, with balances kept in memory. The nested
 * plug-in, named "FrozenVault", makes the instance available while it is enabled. Not the real one.
 */
public final class FrozenVaultAPI {
    private static FrozenVaultAPI instance;

    private final Map<UUID, Double> balances = new ConcurrentHashMap<>();

    public static FrozenVaultAPI getInstance() { return instance; }

    public void setBalance(UUID player, double amount) { balances.put(player, amount); }
    public double getBalance(OfflinePlayer player) { return balances.getOrDefault(player.getUniqueId(), 0.0); }
    public boolean has(OfflinePlayer player, double amount) { return getBalance(player) >= amount; }

    /** A withdrawal beyond the balance takes nothing. */
    public boolean withdraw(OfflinePlayer player, double amount) {
        if (amount < 0 || !has(player, amount)) return false;
        balances.merge(player.getUniqueId(), -amount, Double::sum);
        return true;
    }

    public boolean deposit(OfflinePlayer player, double amount) {
        if (amount < 0) return false;
        balances.merge(player.getUniqueId(), amount, Double::sum);
        return true;
    }

    public static class Plugin extends JavaPlugin {
        @Override public void onEnable() { instance = new FrozenVaultAPI(); }
        @Override public void onDisable() { instance = null; }
    }
}
