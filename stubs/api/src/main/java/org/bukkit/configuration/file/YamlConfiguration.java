package org.bukkit.configuration.file;
/* Stand-in for the Paper API: only what FrozenOrders calls, doing the real work. Not the real server. */

import java.io.File;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends ConfigurationSection {

    public YamlConfiguration() { super(new LinkedHashMap<>(), null); }

    /** A missing or broken file gives an empty configuration; a broken one is logged. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        if (!file.exists()) return config;
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            config.load(reader);
        } catch (Exception e) {
            if (Bukkit.getServer() != null) Bukkit.getServer().log("[SEVERE] Cannot load " + file + ": " + e.getMessage());
        }
        return config;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(reader);
        } catch (Exception e) {
            if (Bukkit.getServer() != null) Bukkit.getServer().log("[SEVERE] Cannot load configuration: " + e.getMessage());
        }
        return config;
    }

    public void load(Reader reader) {
        Object root = new Yaml().load(reader);
        data = root instanceof Map<?, ?> map ? strings(map) : new LinkedHashMap<>();
    }

    /** YAML allows keys such as true or 5; paths are strings. */
    private static Map<String, Object> strings(Map<?, ?> map) {
        Map<String, Object> out = new LinkedHashMap<>();
        map.forEach((k, v) -> out.put(String.valueOf(k), v instanceof Map<?, ?> m ? strings(m) : v));
        return out;
    }

    public void setDefaults(ConfigurationSection defaults) { this.defaults = defaults; }
}
