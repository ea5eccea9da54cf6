package org.bukkit.plugin;
/* Stand-in for the Paper API: only what FrozenOrders calls, doing the real work. Not the real server. */

public record RegisteredServiceProvider<T>(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
    public T getProvider() { return provider; }
    public Plugin getPlugin() { return plugin; }
}
