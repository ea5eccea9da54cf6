package net.milkbowl.vault.economy;
/* Stand-in for Vault's economy API: only what FrozenOrders calls. Not the real Vault. */

import org.bukkit.OfflinePlayer;

/** Stand-in for Vault's economy service: the members FrozenOrders calls. */
public interface Economy {
    double getBalance(OfflinePlayer player);
    boolean has(OfflinePlayer player, double amount);
    EconomyResponse withdrawPlayer(OfflinePlayer player, double amount);
    EconomyResponse depositPlayer(OfflinePlayer player, double amount);
}
