/*
 * The common contract the plugin uses for balance checks, withdrawals and deposits, whichever
 * economy backend is active.
 */
package me.torvirel.frozenorders.economy;

import org.bukkit.OfflinePlayer;

public interface EconomyProvider {
    boolean isAvailable();
    double getBalance(OfflinePlayer player);
    boolean has(OfflinePlayer player, double amount);
    boolean withdraw(OfflinePlayer player, double amount);
    boolean deposit(OfflinePlayer player, double amount);
    String getName();
}
