/*
 * Bootstraps the plugin. On enable it records a static instance and detects Folia by class
 * presence. It then copies default files into the data folder, picks an economy provider, builds
 * the managers in dependency order and wires the order command. DataManager and OrderManager are
 * single shared instances handed to the managers that need them, and each manager is exposed
 * through getters and a static instance accessor. On disable the time checker is stopped before
 * the data manager is closed. Reload re-reads only the configuration-backed managers, and getLang
 * supplies built-in message text when a language key resolves to nothing.
 */
package me.torvirel.frozenorders;

import java.io.File;
import java.util.logging.Level;

import me.torvirel.frozenorders.command.OrderCommand;
import me.torvirel.frozenorders.economy.EconomyProvider;
import me.torvirel.frozenorders.economy.FrozenVaultEconomyProvider;
import me.torvirel.frozenorders.economy.VaultEconomyProvider;
import me.torvirel.frozenorders.gui.SignInputHandler;
import me.torvirel.frozenorders.manager.DataManager;
import me.torvirel.frozenorders.manager.GuiConfigManager;
import me.torvirel.frozenorders.manager.LangManager;
import me.torvirel.frozenorders.manager.MaterialsManager;
import me.torvirel.frozenorders.manager.OrderDeliveryManager;
import me.torvirel.frozenorders.manager.OrderManager;
import me.torvirel.frozenorders.manager.SoundManager;
import me.torvirel.frozenorders.manager.TimeChecker;

import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public final class FrozenOrders extends JavaPlugin {

    /**
     * Set at the start of onEnable and never cleared here, so getInstance returns null only before
     * the first enable.
     */
    private static FrozenOrders instance;

    private DataManager dataManager;
    private MaterialsManager materialsManager;
    private OrderManager orderManager;
    private OrderDeliveryManager orderDeliveryManager;
    private LangManager langManager;
    private SoundManager soundManager;
    private GuiConfigManager guiConfigManager;
    private TimeChecker timeChecker;
    private EconomyProvider economy;

    /**
     * Cached once at enable from detectFolia; isFolia reports this value rather than probing
     * again.
     */
    private boolean folia;

    public static FrozenOrders getInstance() { return instance; }

    @Override
    public void onEnable() {
        // Assigned first so that managers constructed further down can already reach the plugin
        // through getInstance.
        instance = this;
        folia = detectFolia();
        ensureDataFolder();

        // Config files must be on disk before setupEconomy runs, because it reads the
        // economy-provider key from config.yml.
        saveDefaultConfig();
        saveResourceIfAbsent("items.yml");
        saveResourceIfAbsent("enchantments.yml");
        saveResourceIfAbsent("messages.yml");
        saveResourceIfAbsent("sounds.yml");
        saveResourceIfAbsent("money-format.yml");
        saveResourceIfAbsent("money-provider.yml");
        saveResourceIfAbsent("order-expiry.yml");

        setupEconomy();

        // A missing provider only logs a warning: enabling continues, and OrderManager is
        // constructed with an economy that may be null.
        if (economy == null || !economy.isAvailable()) {
            getLogger().warning("[FrozenOrders] No economy provider found! Install Vault + an economy plugin, or FrozenVault.");
        } else {
            getLogger().info("[FrozenOrders] Economy provider: " + economy.getName());
        }

        langManager = new LangManager(this);
        soundManager = new SoundManager(this);
        guiConfigManager = new GuiConfigManager(this);

        // DataManager is created before OrderManager, which takes it and the chosen economy.
        // OrderDeliveryManager and TimeChecker in turn take that OrderManager, so this order must
        // be kept.
        dataManager = new DataManager(this);
        materialsManager = new MaterialsManager(this);
        orderManager = new OrderManager(this, dataManager, economy);
        orderDeliveryManager = new OrderDeliveryManager(this, orderManager);

        new SignInputHandler(this);

        timeChecker = new TimeChecker(this, orderManager);
        timeChecker.start();

        OrderCommand orderCommand = new OrderCommand(this);
        // getCommand returns null when plugin.yml declares no order command, and in that case no
        // executor or tab completer is attached.
        PluginCommand cmd = getCommand("order");
        if (cmd != null) {
            cmd.setExecutor(orderCommand);
            cmd.setTabCompleter(orderCommand);
        }

        getLogger().info("[FrozenOrders] Enabled! Running on " + (folia ? "Folia" : "Paper")
                + " | MC 1.21-1.21.10+ version-safe.");
    }

    @Override
    public void onDisable() {
        // The null checks cover an enable that failed before these fields were assigned. The
        // checker is stopped before the data manager is closed.
        if (timeChecker != null) timeChecker.stop();
        if (dataManager != null) dataManager.close();
        getLogger().info("[FrozenOrders] Disabled cleanly.");
    }

    /**
     * Re-reads config.yml and the language, sound, GUI and material managers. The economy
     * provider, DataManager and OrderManager stay as they were at enable.
     */
    public void reload() {
        reloadConfig();
        langManager.reload();
        soundManager.reload();
        guiConfigManager.reload();
        materialsManager.reload();
        getLogger().info("[FrozenOrders] Reloaded config, lang, sounds, GUI configs and items.");
    }

    private void setupEconomy() {
        // The mode falls back to VAULT when the key is absent and is then trimmed and upper-cased,
        // so " frozen_vault" selects the FrozenVault branch.
        String providerMode = getConfig().getString("economy-provider", "VAULT")
                .toUpperCase().trim();

        // Only an explicit FROZEN_VAULT mode tries that provider first. Any other value, including
        // a misspelled one, goes straight to Vault.
        if (providerMode.equals("FROZEN_VAULT")) {
            FrozenVaultEconomyProvider fv = new FrozenVaultEconomyProvider();
            if (fv.isAvailable()) { economy = fv; return; }
            getLogger().warning("[FrozenOrders] FrozenVault not found — falling back to Vault.");
        }

        VaultEconomyProvider vault = new VaultEconomyProvider();
        if (vault.isAvailable()) { economy = vault; return; }

        // Last resort when Vault is unavailable, whatever the mode. If this also fails, economy
        // stays null.
        FrozenVaultEconomyProvider fv = new FrozenVaultEconomyProvider();
        if (fv.isAvailable()) { economy = fv; }
    }

    private boolean detectFolia() {
        try {
            // The presence of this Folia-only class is the whole test; the loaded class is not
            // used further.
            Class.forName("io.papermc.paper.threadedregions.RegionizedServer");
            getLogger().info("[FrozenOrders] Folia detected — using region-aware scheduler.");
            return true;
        } catch (ClassNotFoundException ignored) {}
        return false;
    }

    private void ensureDataFolder() {
        if (!getDataFolder().exists()) getDataFolder().mkdirs();
    }

    private void saveResourceIfAbsent(String name) {
        // Existing files are left untouched so admin edits survive restarts. A resource missing
        // from the jar is logged as a warning instead of aborting enable.
        if (!new File(getDataFolder(), name).exists()) {
            try { saveResource(name, false); }
            catch (Exception e) { getLogger().log(Level.WARNING, "Could not save " + name, e); }
        }
    }

    public String getLang(String key) {
        String val = langManager.get(key);
        // A null language value, or one equal to its key, is treated as missing, and a built-in
        // English default is used instead. For example, if messages.invalid-amount is absent its
        // built-in text is returned, while an unknown key such as messages.foo comes back
        // unchanged. Placeholders like {max} or ${total} are left for callers to replace.
        return (val != null && !val.equals(key)) ? val : switch (key) {
            case "prefix" -> "&#D62020Orders &7»";
            case "messages.no-permission" -> "&#D62020Orders &7» &cYou don't have permission.";
            case "messages.player-only" -> "&#D62020Orders &7» &cThis command is for players only.";
            case "messages.no-economy" -> "&#D62020Orders &7» &cNo economy plugin found!";
            case "messages.cannot-afford" -> "&#D62020Orders &7» &cYou cannot afford this (${total}).";
            case "messages.order-limit-reached" -> "&#D62020Orders &7» &cYou've reached your order limit ({max}).";
            case "messages.order-cancelled" -> "&#D62020Orders &7» &aOrder cancelled. Refund processed.";
            case "messages.delivered" -> "&#D62020Orders &7» &aDelivered {amount}x {item} to {player}. Earned {reward}!";
            case "messages.received-online" -> "&#D62020Orders &7» &a{player} delivered {amount}x {item} to your order!";
            case "messages.items-collected" -> "&#D62020Orders &7» &aCollected {amount}x {item}!";
            case "messages.order-fulfilled" -> "&#D62020Orders &7» &aOrder fully completed!";
            case "messages.too-many-items" -> "&#D62020Orders &7» &cYou are delivering more than required.";
            case "messages.order-not-available" -> "&#D62020Orders &7» &cThis order is no longer available.";
            case "messages.no-items-to-collect" -> "&#D62020Orders &7» &cNo items ready to collect.";
            case "messages.invalid-amount" -> "&#D62020Orders &7» &cInvalid amount entered.";
            case "messages.price-too-low" -> "&#D62020Orders &7» &cPrice must be at least ${min}.";
            case "messages.price-too-high" -> "&#D62020Orders &7» &cPrice cannot exceed ${max}.";
            case "messages.amount-too-low" -> "&#D62020Orders &7» &cAmount must be at least {min}.";
            case "messages.amount-too-high" -> "&#D62020Orders &7» &cAmount cannot exceed {max}.";
            case "messages.order-expired" -> "&#D62020Orders &7» &cThis order has expired.";
            default -> key;
        };
    }

    /**
     * Delegates directly to GuiConfigManager, so it must not be called before onEnable has created
     * that manager.
     */
    public YamlConfiguration getGuiConfig(String key) {
        return guiConfigManager.get(key);
    }

    public boolean isFolia() { return folia; }

    public DataManager getDataManager() { return dataManager; }
    public MaterialsManager getMaterialsManager() { return materialsManager; }
    public OrderManager getOrderManager() { return orderManager; }
    public OrderDeliveryManager getOrderDeliveryManager() { return orderDeliveryManager; }
    public LangManager getLangManager() { return langManager; }
    public SoundManager getSoundManager() { return soundManager; }
    public GuiConfigManager getGuiConfigManager() { return guiConfigManager; }
    public EconomyProvider getEconomy() { return economy; }
}
