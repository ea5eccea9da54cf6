/*
 * Talks to the FrozenVault API entirely by reflection, so there is no compile-time dependency on
 * it. Setup runs once in the constructor, and every operation returns zero or false when setup
 * failed.
 */
package me.torvirel.frozenorders.economy;

import java.lang.reflect.Method;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;

public class FrozenVaultEconomyProvider implements EconomyProvider {

    private Object api;
    private boolean available = false;

    public FrozenVaultEconomyProvider() { setup(); }

    private void setup() {
        try {
            // Checked first so the class lookup is not attempted when the plugin is not loaded.
            // Any reflection failure below leaves the provider unavailable.
            if (Bukkit.getPluginManager().getPlugin("FrozenVault") == null) return;
            Class<?> apiClass = Class.forName("me.torvirel.frozenvault.FrozenVaultAPI");
            Method getInstance = apiClass.getMethod("getInstance");
            // getInstance is static, hence the null receiver.
            api = getInstance.invoke(null);
            available = (api != null);
        } catch (Exception ignored) {
            available = false;
        }
    }

    @Override public boolean isAvailable() { return available; }
    @Override public String getName() { return "FrozenVault"; }

    @Override
    public double getBalance(OfflinePlayer player) {
        if (!available) return 0;
        try {
            // The method is looked up again on each call. A missing method or a non-double result
            // falls into the catch and yields zero.
            Method m = api.getClass().getMethod("getBalance", OfflinePlayer.class);
            return (double) m.invoke(api, player);
        } catch (Exception e) { return 0; }
    }

    @Override
    public boolean has(OfflinePlayer player, double amount) {
        if (!available) return false;
        try {
            Method m = api.getClass().getMethod("has", OfflinePlayer.class, double.class);
            return (boolean) m.invoke(api, player, amount);
        } catch (Exception e) { return false; }
    }

    @Override
    public boolean withdraw(OfflinePlayer player, double amount) {
        if (!available) return false;
        try {
            Method m = api.getClass().getMethod("withdraw", OfflinePlayer.class, double.class);
            // Success means only that the call did not throw; any value the API returns is
            // ignored.
            m.invoke(api, player, amount);
            return true;
        } catch (Exception e) { return false; }
    }

    @Override
    public boolean deposit(OfflinePlayer player, double amount) {
        if (!available) return false;
        try {
            Method m = api.getClass().getMethod("deposit", OfflinePlayer.class, double.class);
            // As with withdraw, true only means the invocation did not throw.
            m.invoke(api, player, amount);
            return true;
        } catch (Exception e) { return false; }
    }
}
