/*
 * Loads messages.yml from the plugin data folder at construction and on each reload, then answers
 * lookups by key. A missing file gives an empty configuration, so every lookup returns the key
 * itself.
 */
package me.torvirel.frozenorders.manager;

import java.io.File;

import me.torvirel.frozenorders.FrozenOrders;

import org.bukkit.configuration.file.YamlConfiguration;

public class LangManager {

    private final FrozenOrders plugin;
    private YamlConfiguration messages;

    public LangManager(FrozenOrders plugin) {
        this.plugin = plugin;
        reload();
    }

    public void reload() {
        File file = new File(plugin.getDataFolder(), "messages.yml");
        if (file.exists()) {
            messages = YamlConfiguration.loadConfiguration(file);
        } else {
            messages = new YamlConfiguration();
        }
    }

    public String get(String key) {
        if (messages == null) return key;
        // Passing the key as the default means an absent entry echoes the key back.
        String val = messages.getString(key, key);
        return val != null ? val : key;
    }

    public String getRaw(String key) {
        return get(key);
    }
}
