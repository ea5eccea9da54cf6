package org.bukkit;
/* Stand-in for the Paper API: only what FrozenOrders calls, doing the real work. Not the real server. */

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.enchantments.Enchantment;

public final class Registry<T> {
    public static final Registry<Enchantment> ENCHANTMENT = new Registry<>(Enchantment.all());
    public static final Registry<Sound> SOUNDS = new Registry<>(Sound.all());

    private final Map<NamespacedKey, T> entries = new LinkedHashMap<>();

    private Registry(Map<NamespacedKey, T> entries) { this.entries.putAll(entries); }

    public T get(NamespacedKey key) { return entries.get(key); }
}
