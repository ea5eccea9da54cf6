package org.bukkit.event;
/* Stand-in for the Paper API: only what FrozenOrders calls, doing the real work. Not the real server. */

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.bukkit.plugin.Plugin;

/** The handlers of one event class, called in priority order, then in order of registration. */
public class HandlerList {
    private static final List<HandlerList> ALL = new ArrayList<>();

    private final List<Registered> handlers = new ArrayList<>();

    public HandlerList() {
        synchronized (ALL) { ALL.add(this); }
    }

    public record Registered(Listener listener, Method method, EventPriority priority, Plugin plugin) {}

    public synchronized void register(Registered handler) {
        handlers.add(handler);
        handlers.sort(Comparator.comparing(Registered::priority));
    }

    public synchronized void unregister(Listener listener) { handlers.removeIf(h -> h.listener() == listener); }

    public synchronized void unregister(Plugin plugin) { handlers.removeIf(h -> h.plugin() == plugin); }

    /** A snapshot, so handlers may (un)register others while an event is being called. */
    public synchronized List<Registered> getRegisteredListeners() { return new ArrayList<>(handlers); }

    public static void unregisterAll(Plugin plugin) {
        synchronized (ALL) { ALL.forEach(list -> list.unregister(plugin)); }
    }
}
