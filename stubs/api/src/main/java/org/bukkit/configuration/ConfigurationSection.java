package org.bukkit.configuration;
/* Stand-in for the Paper API: only what FrozenOrders calls, doing the real work. Not the real server. */

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A tree of values addressed by dotted paths. Getters without a default fall back to the
 * defaults section; getters with one return it when this section lacks the path.
 */
public class ConfigurationSection {
    protected Map<String, Object> data;
    protected ConfigurationSection defaults;

    protected ConfigurationSection(Map<String, Object> data, ConfigurationSection defaults) {
        this.data = data;
        this.defaults = defaults;
    }

    private Object raw(String path) {
        Object current = data;
        for (String part : path.split("\\.")) {
            if (!(current instanceof Map<?, ?> map)) return null;
            current = map.get(part);
        }
        return current;
    }

    @SuppressWarnings("unchecked")
    public Object get(String path, Object def) {
        Object value = raw(path);
        if (value == null) return def;
        if (value instanceof Map<?, ?> map) {
            return new ConfigurationSection((Map<String, Object>) map,
                    defaults == null ? null : defaults.getConfigurationSection(path));
        }
        return value;
    }

    public Object get(String path) { return get(path, defaults == null ? null : defaults.get(path)); }

    private static boolean scalar(Object v) { return v instanceof String || v instanceof Number || v instanceof Boolean || v instanceof Character; }

    public String getString(String path, String def) {
        Object v = get(path, def);
        return scalar(v) ? v.toString() : def;
    }

    public int getInt(String path, int def) { return get(path, def) instanceof Number n ? n.intValue() : def; }
    public double getDouble(String path, double def) { return get(path, def) instanceof Number n ? n.doubleValue() : def; }
    public boolean getBoolean(String path, boolean def) { return get(path, def) instanceof Boolean b ? b : def; }

    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        if (get(path) instanceof List<?> list) for (Object o : list) if (scalar(o)) out.add(o.toString());
        return out;
    }

    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection s ? s : null;
    }

    public boolean isConfigurationSection(String path) { return get(path) instanceof ConfigurationSection; }

    /** The keys directly in this section (deep listing is not used by the plug-in). */
    public Set<String> getKeys(boolean deep) { return new LinkedHashSet<>(data.keySet()); }
}
