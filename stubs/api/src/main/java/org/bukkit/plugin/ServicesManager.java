package org.bukkit.plugin;
/* Stand-in for the Paper API: only what FrozenOrders calls, doing the real work. Not the real server. */

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/** Services that plug-ins offer each other; the highest priority registration wins. */
public class ServicesManager {
    private final List<RegisteredServiceProvider<?>> registrations = new ArrayList<>();

    public synchronized <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        registrations.add(new RegisteredServiceProvider<>(service, provider, plugin, priority));
    }

    @SuppressWarnings("unchecked")
    public synchronized <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        return (RegisteredServiceProvider<T>) registrations.stream().filter(r -> r.service() == service)
                .max(Comparator.comparing(RegisteredServiceProvider::priority)).orElse(null);
    }

    public synchronized void unregisterAll(Plugin plugin) { registrations.removeIf(r -> r.plugin() == plugin); }
}
