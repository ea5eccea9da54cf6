/*
 * Loads the YAML layouts for the plugin's GUIs from a gui subfolder of the plugin data folder, one
 * file for each screen key in FILE_MAP. The constructor makes sure the folder exists and then
 * calls reload, which rebuilds the configs cache by passing each file name through load. get then
 * answers lookups from that cache. load copies the bundled default out of the plugin jar when a
 * file is missing, and attaches the bundled copy as defaults, so keys absent from an edited file
 * still resolve.
 */
package me.torvirel.frozenorders.manager;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import me.torvirel.frozenorders.FrozenOrders;

import org.bukkit.configuration.file.YamlConfiguration;

public class GuiConfigManager {

    private static final Map<String, String> FILE_MAP = new HashMap<>();
    static {
        FILE_MAP.put("main",                "MainGUI.yml");
        FILE_MAP.put("select-item",         "SelectItemGUI.yml");
        FILE_MAP.put("pick-enchantments",   "PickEnchantmentsGUI.yml");
        FILE_MAP.put("new-order",           "NewOrderGUI.yml");
        FILE_MAP.put("your-orders",         "YourOrderGUI.yml");
        FILE_MAP.put("edit-order",          "EditOrderGUI.yml");
        FILE_MAP.put("cancel-order",        "CancelOrderGUI.yml");
        FILE_MAP.put("deliver",             "DeliverGUI.yml");
        FILE_MAP.put("confirm-delivery",    "ConfirmDeliveryGUI.yml");
        FILE_MAP.put("collect-items",       "CollectItemsGUI.yml");
    }

    private final FrozenOrders plugin;
    private final File guiFolder;
    /**
     * Filled only by reload, with one config per FILE_MAP key.
     */
    private final Map<String, YamlConfiguration> configs = new HashMap<>();

    public GuiConfigManager(FrozenOrders plugin) {
        this.plugin = plugin;
        this.guiFolder = new File(plugin.getDataFolder(), "gui");
        if (!guiFolder.exists()) guiFolder.mkdirs();
        reload();
    }

    public void reload() {
        configs.clear();
        for (Map.Entry<String, String> entry : FILE_MAP.entrySet()) {
            configs.put(entry.getKey(), load(entry.getValue()));
        }
    }

    /**
     * The key is lowercased before lookup. An unknown key gets a fresh, uncached empty
     * configuration, so reads on it find no values.
     */
    public YamlConfiguration get(String key) {
        return configs.getOrDefault(key.toLowerCase(), new YamlConfiguration());
    }

    private YamlConfiguration load(String fileName) {
        File file = new File(guiFolder, fileName);
        if (!file.exists()) {
            try (InputStream in = plugin.getResource("gui/" + fileName)) {
                if (in == null) {
                    plugin.getLogger().warning("[FrozenOrders] gui/" + fileName + " not found in jar!");
                    return new YamlConfiguration();
                }
                // Passing false keeps an existing file from being overwritten; the copied file is
                // then read from disk below.
                plugin.saveResource("gui/" + fileName, false);
            } catch (Exception e) {
                plugin.getLogger().log(Level.WARNING, "[FrozenOrders] Failed to save gui/" + fileName, e);
                return new YamlConfiguration();
            }
        }
        YamlConfiguration cfg = YamlConfiguration.loadConfiguration(file);
        // Any failure while reading the bundled copy is ignored, which leaves cfg without
        // defaults.
        try (InputStream in = plugin.getResource("gui/" + fileName)) {
            if (in != null) {
                cfg.setDefaults(YamlConfiguration.loadConfiguration(
                        new InputStreamReader(in, StandardCharsets.UTF_8)));
            }
        } catch (Exception ignored) {}
        return cfg;
    }
}
