/*
 * Adapts a Vault Economy service to EconomyProvider. It is available only when the Vault plugin is
 * loaded and an Economy service is registered; otherwise every method returns zero or false.
 */
package me.torvirel.frozenorders.economy;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.RegisteredServiceProvider;

public class VaultEconomyProvider implements EconomyProvider {

    private Economy economy;
    private boolean available = false;

    public VaultEconomyProvider() { setup(); }

    private void setup() {
        if (Bukkit.getPluginManager().getPlugin("Vault") == null) return;
        RegisteredServiceProvider<Economy> rsp = Bukkit.getServer().getServicesManager()
                .getRegistration(Economy.class);
        // Vault can be loaded with no economy registered. Then there is no registration, and the
        // provider stays unavailable.
        if (rsp == null) return;
        economy = rsp.getProvider();
        available = (economy != null);
    }

    @Override public boolean isAvailable() { return available; }
    @Override public String getName() { return "Vault"; }

    @Override
    public double getBalance(OfflinePlayer player) {
        return available ? economy.getBalance(player) : 0;
    }

    @Override
    public boolean has(OfflinePlayer player, double amount) {
        return available && economy.has(player, amount);
    }

    @Override
    public boolean withdraw(OfflinePlayer player, double amount) {
        if (!available) return false;
        // Reports the transaction's own success flag, so a withdrawal the economy rejects returns
        // false.
        return economy.withdrawPlayer(player, amount).transactionSuccess();
    }

    @Override
    public boolean deposit(OfflinePlayer player, double amount) {
        if (!available) return false;
        return economy.depositPlayer(player, amount).transactionSuccess();
    }
}
