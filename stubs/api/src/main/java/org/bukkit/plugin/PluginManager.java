/*
 * Loads plug-ins from plugin.yml, noting their commands, permission defaults and dependencies,
 * then enables them in turn, each after those it lists unless a cycle forces the first one left; a
 * plug-in that throws on enable is disabled again. Handlers are found and called by reflection.
 */
package org.bukkit.plugin;
/* Stand-in for the Paper API: only what FrozenOrders calls, doing the real work. Not the real server. */

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

/** Loads plug-ins by their plugin.yml, enables them in dependency order, and calls events. */
public class PluginManager {
    private final Server server;
    private final Map<String, JavaPlugin> plugins = new LinkedHashMap<>();
    private final Map<String, List<String>> dependencies = new HashMap<>();
    private final Map<String, String> permissionDefaults = new HashMap<>();

    public PluginManager(Server server) { this.server = server; }

    public JavaPlugin getPlugin(String name) { return plugins.get(name); }
    public List<JavaPlugin> getPlugins() { return new ArrayList<>(plugins.values()); }

    /** Loads a plug-in jar, or a folder laid out like one, without enabling it. */
    public JavaPlugin load(File source) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[]{source.toURI().toURL()}, getClass().getClassLoader());
        URL yml = loader.findResource("plugin.yml");
        if (yml == null) throw new IllegalArgumentException(source + " has no plugin.yml");
        Map<String, Object> desc;
        try (InputStream in = yml.openStream()) {
            desc = new Yaml().load(in);
        }
        String name = (String) desc.get("name");
        JavaPlugin plugin = (JavaPlugin) Class.forName((String) desc.get("main"), true, loader).getDeclaredConstructor().newInstance();
        // Hard and soft dependencies are merged and only order enabling, so a missing depend never
        // stops a plug-in, unlike Bukkit, which refuses to load it.
        List<String> deps = new ArrayList<>(list(desc.get("depend")));
        deps.addAll(list(desc.get("softdepend")));
        add(plugin, name, loader, deps);
        map(desc.get("commands")).forEach((command, props) ->
                server.addCommand(new PluginCommand(command, list(map(props).get("aliases")), plugin)));
        // Permission nodes hold dots, so plugin.yml is read as plain maps rather than by paths.
        map(desc.get("permissions")).forEach((node, props) ->
                permissionDefaults.put(node, String.valueOf(map(props).getOrDefault("default", "op"))));
        return plugin;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object o) { return o instanceof Map<?, ?> m ? (Map<String, Object>) m : Map.of(); }

    private static List<String> list(Object o) {
        return o instanceof List<?> l ? l.stream().map(String::valueOf).toList() : o == null ? List.of() : List.of(String.valueOf(o));
    }

    /** Adds a plug-in that the server itself provides. */
    public void add(JavaPlugin plugin, String name, URLClassLoader jar, List<String> deps) {
        plugin.init(server, name, new File(server.getPluginsFolder(), name), jar);
        plugins.put(name, plugin);
        dependencies.put(name, deps);
    }

    /** Whether plugin.yml gives the node to players who are not operators. */
    public boolean isDefaultForNonOps(String node) {
        String def = permissionDefaults.getOrDefault(node, "false");
        return def.equalsIgnoreCase("true") || def.equalsIgnoreCase("not op");
    }

    /** Each plug-in is enabled after those that it depends or soft-depends on. */
    public void enablePlugins() {
        List<String> left = new ArrayList<>(plugins.keySet());
        while (!left.isEmpty()) {
            String next = left.stream().filter(n -> dependencies.get(n).stream().noneMatch(left::contains))
                    .findFirst().orElse(left.get(0));
            left.remove(next);
            JavaPlugin plugin = plugins.get(next);
            server.log("[INFO] Enabling " + next);
            try {
                plugin.setEnabled(true);
                plugin.onEnable();
            } catch (Throwable t) {
                server.log(Level.SEVERE, "Error occurred while enabling " + next, t);
                disable(plugin);
            }
        }
    }

    public void disablePlugins() {
        List<JavaPlugin> list = getPlugins();
        for (int i = list.size() - 1; i >= 0; i--) if (list.get(i).isEnabled()) disable(list.get(i));
    }

    private void disable(JavaPlugin plugin) {
        server.log("[INFO] Disabling " + plugin.getName());
        try {
            plugin.onDisable();
        } catch (Throwable t) {
            server.log(Level.SEVERE, "Error occurred while disabling " + plugin.getName(), t);
        }
        plugin.setEnabled(false);
        HandlerList.unregisterAll(plugin);
        server.getServicesManager().unregisterAll(plugin);
        server.cancelTasks(plugin);
    }

    /** Finds the listener's @EventHandler methods and registers each with its event's HandlerList. */
    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods are scanned and a disabled plug-in is accepted, whereas Bukkit also
        // reads declared methods and throws for a plug-in that is not enabled.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            if (handler == null || method.getParameterCount() != 1) continue;
            try {
                HandlerList list = (HandlerList) method.getParameterTypes()[0].getMethod("getHandlerList").invoke(null);
                list.register(new HandlerList.Registered(listener, method, handler.priority(), plugin));
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("No HandlerList for " + method, e);
            }
        }
    }

    public <T extends Event> T callEvent(T event) {
        for (HandlerList.Registered handler : event.getHandlers().getRegisteredListeners()) {
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (InvocationTargetException e) {
                server.log(Level.SEVERE, "Could not pass event " + event.getClass().getSimpleName() + " to "
                        + handler.plugin().getName(), e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return event;
    }
}
