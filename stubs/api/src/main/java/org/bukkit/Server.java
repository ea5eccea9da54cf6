/*
 * Stands in for the server that hosts plug-ins, which the API reaches as an interface through
 * Bukkit. Here one class loads the jars, keeps a single world, the online players and their saved
 * inventories, and drives every scheduler from one clock that moves only when tick is called.
 */
package org.bukkit;
/* Stand-in for the Paper API: only what FrozenOrders calls, doing the real work. Not the real server. */

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import net.kyori.adventure.text.Component;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * The server's part for plug-ins: it loads the jars in its plugins folder, runs one tick clock
 * for every scheduler (ticks advance only when asked to, so a run can be repeated exactly), runs
 * async work on one worker thread, and keeps the players, the world and the commands.
 */
public class Server {
    private final File root;
    private final boolean folia;
    private final PrintStream out;
    private final List<String> output = Collections.synchronizedList(new ArrayList<>());
    private final PluginManager pluginManager = new PluginManager(this);
    private final ServicesManager servicesManager = new ServicesManager();
    private final BukkitScheduler scheduler = new BukkitScheduler(this);
    private final GlobalRegionScheduler globalRegionScheduler = new GlobalRegionScheduler(this);
    private final AsyncScheduler asyncScheduler = new AsyncScheduler(this);
    private final ConsoleCommandSender console = new ConsoleCommandSender();
    private final World world = new World("world");
    private final Map<UUID, Player> online = new LinkedHashMap<>();
    private final Map<UUID, String> knownNames = new LinkedHashMap<>();
    private final Map<UUID, ItemStack[]> savedInventories = new LinkedHashMap<>();
    private final List<PluginCommand> commands = new ArrayList<>();
    private final List<Task> tasks = new ArrayList<>();
    /**
     * Async work runs one piece at a time in the order it was handed over, where a real server
     * uses a pool of threads.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> new Thread(r, "async-worker"));
    private final AtomicInteger pendingAsync = new AtomicInteger();
    private final AtomicInteger taskIds = new AtomicInteger();
    private long currentTick;

    public Server(File root, boolean folia, PrintStream out) {
        this.root = root;
        this.folia = folia;
        this.out = out;
    }

    public boolean isFolia() { return folia; }
    public File getPluginsFolder() { return new File(root, "plugins"); }
    public PluginManager getPluginManager() { return pluginManager; }
    public ServicesManager getServicesManager() { return servicesManager; }
    public BukkitScheduler getScheduler() { return scheduler; }
    public GlobalRegionScheduler getGlobalRegionScheduler() { return globalRegionScheduler; }
    public AsyncScheduler getAsyncScheduler() { return asyncScheduler; }
    public ConsoleCommandSender getConsoleSender() { return console; }
    public World getWorld() { return world; }
    public List<String> getOutput() { return output; }
    public long getCurrentTick() { return currentTick; }

    /** Loads the jars in plugins/ and any further plug-in jars or folders, then enables them all. */
    public void start(File... extraPlugins) {
        Bukkit.setServer(this);
        getPluginsFolder().mkdirs();
        try {
            for (String line : Files.readAllLines(userCache().toPath())) knownNames.put(UUID.fromString(line.substring(0, 36)), line.substring(37));
        } catch (IOException ignored) {
        }
        List<File> sources = new ArrayList<>();
        File[] jars = getPluginsFolder().listFiles((dir, name) -> name.endsWith(".jar"));
        if (jars != null) sources.addAll(Arrays.stream(jars).sorted().toList());
        sources.addAll(Arrays.asList(extraPlugins));
        for (File source : sources) {
            try {
                pluginManager.load(source);
            } catch (Exception e) {
                log(Level.SEVERE, "Could not load " + source, e);
            }
        }
        pluginManager.enablePlugins();
        log("[INFO] Done: server running" + (folia ? " as Folia" : ""));
    }

    public void stop() {
        log("[INFO] Stopping the server");
        new ArrayList<>(online.values()).forEach(this::quit);
        pluginManager.disablePlugins();
        awaitAsync();
        worker.shutdown();
    }

    private File userCache() { return new File(root, "usercache.txt"); }

    // ---- players ----

    /** Offline-mode servers derive a player's UUID from the name. */
    public static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public Player join(String name, boolean op) {
        Player known = getPlayerExact(name);
        // A name that is already online returns that same player, where a real server kicks the
        // old session.
        if (known != null) return known;
        Player player = new Player(this, name, op, new Location(world, 0.5, 64, 0.5, 0, 0));
        ItemStack[] saved = savedInventories.getOrDefault(player.getUniqueId(), new ItemStack[0]);
        for (int i = 0; i < saved.length; i++) player.getInventory().setItem(i, saved[i]);
        online.put(player.getUniqueId(), player);
        if (knownNames.put(player.getUniqueId(), name) == null) {
            try {
                Files.writeString(userCache().toPath(), player.getUniqueId() + " " + name + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            } catch (IOException e) {
                log(Level.WARNING, "Could not write the user cache", e);
            }
        }
        log("[INFO] " + name + " joined the game" + (op ? " (operator)" : ""));
        return player;
    }

    /**
     * Leaving closes the open menu first, then PlayerQuitEvent is called, then the inventory is
     * saved for the next join; what changes after that is lost.
     */
    public void quit(Player player) {
        player.closeInventory(InventoryCloseEvent.Reason.DISCONNECT);
        pluginManager.callEvent(new PlayerQuitEvent(player));
        ItemStack[] saved = new ItemStack[player.getInventory().getSize()];
        for (int i = 0; i < saved.length; i++) {
            ItemStack item = player.getInventory().getItem(i);
            saved[i] = item == null ? null : item.clone();
        }
        savedInventories.put(player.getUniqueId(), saved);
        player.setOnline(false);
        online.remove(player.getUniqueId());
        log("[INFO] " + player.getName() + " left the game");
    }

    public Collection<Player> getOnlinePlayers() { return new ArrayList<>(online.values()); }
    public Player getPlayer(UUID uuid) { return online.get(uuid); }

    public Player getPlayerExact(String name) {
        return online.values().stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    public OfflinePlayer getOfflinePlayer(UUID uuid) {
        Player player = online.get(uuid);
        if (player != null) return player;
        String name = knownNames.get(uuid);
        return new OfflinePlayer() {
            @Override public String getName() { return name; }
            @Override public UUID getUniqueId() { return uuid; }
        };
    }

    // ---- commands ----

    public void addCommand(PluginCommand command) { commands.add(command); }

    public PluginCommand getPluginCommand(String name) {
        return commands.stream().filter(c -> c.getName().equalsIgnoreCase(name)
                || c.getAliases().stream().anyMatch(name::equalsIgnoreCase)).findFirst().orElse(null);
    }

    public boolean dispatchCommand(CommandSender sender, String line) {
        String[] parts = line.trim().replaceFirst("^/", "").split("\\s+");
        PluginCommand command = getPluginCommand(parts[0]);
        // A command whose plug-in is disabled is answered as unknown here, where the real
        // PluginCommand refuses it with an exception.
        if (command == null || command.getExecutor() == null || !command.getPlugin().isEnabled()) {
            sender.sendMessage(Component.text("Unknown command. Type \"/help\" for help."));
            return false;
        }
        try {
            return command.getExecutor().onCommand(sender, command, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        } catch (Throwable t) {
            // The sender gets no message, unlike a real server, which tells them an internal error
            // occurred.
            log(Level.SEVERE, "Unhandled exception executing command '" + line + "' in " + command.getPlugin().getName(), t);
            return false;
        }
    }

    /** The completions offered for the last word of a partly typed command line. */
    public List<String> tabComplete(CommandSender sender, String line) {
        String[] parts = line.replaceFirst("^/", "").split(" ", -1);
        PluginCommand command = getPluginCommand(parts[0]);
        if (command == null || command.getTabCompleter() == null || parts.length < 2) return List.of();
        List<String> result = command.getTabCompleter().onTabComplete(sender, command, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        return result == null ? List.of() : result;
    }

    // ---- the clock ----

    /** One scheduled piece of work, whichever scheduler it came from. */
    public final class Task implements BukkitTask, ScheduledTask {
        private final int id = taskIds.incrementAndGet();
        private final Plugin plugin;
        private final Consumer<ScheduledTask> work;
        private final long period;
        private final boolean async;
        private final Player owner;
        private final Runnable retired;
        private long due;
        private volatile boolean cancelled;

        private Task(Plugin plugin, Consumer<ScheduledTask> work, long due, long period, boolean async, Player owner, Runnable retired) {
            this.plugin = plugin; this.work = work; this.due = due; this.period = period;
            this.async = async; this.owner = owner; this.retired = retired;
        }

        @Override public int getTaskId() { return id; }
        @Override public void cancel() { cancelled = true; }

        private void run() {
            if (cancelled) return;
            if (async) {
                pendingAsync.incrementAndGet();
                worker.execute(() -> {
                    try {
                        execute();
                    } finally {
                        pendingAsync.decrementAndGet();
                    }
                });
            } else if (owner != null && !owner.isOnline()) {
                if (retired != null) retired.run();
            } else {
                execute();
            }
        }

        private void execute() {
            try {
                work.accept(this);
            } catch (Throwable t) {
                log(Level.SEVERE, "Task #" + id + " for " + plugin.getName() + " generated an exception", t);
            }
        }
    }

    /** Work due after delay ticks (async work with no delay starts at once), repeating if period > 0. */
    public Task schedule(Plugin plugin, Consumer<ScheduledTask> work, long delay, long period, boolean async, Player owner, Runnable retired) {
        // A real server throws IllegalPluginAccessException here, not IllegalStateException.
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register task while disabled");
        Task task = new Task(plugin, work, currentTick + Math.max(delay, async ? 0 : 1), period, async, owner, retired);
        if (async && delay <= 0 && period <= 0) {
            task.run();
        } else {
            synchronized (tasks) { tasks.add(task); }
        }
        return task;
    }

    public void cancelTask(int id) {
        synchronized (tasks) { tasks.stream().filter(t -> t.id == id).forEach(Task::cancel); }
    }

    public void cancelTasks(Plugin plugin) {
        synchronized (tasks) { tasks.stream().filter(t -> t.plugin == plugin).forEach(Task::cancel); }
    }

    public boolean hasTasks(Plugin plugin) {
        synchronized (tasks) { return tasks.stream().anyMatch(t -> t.plugin == plugin && !t.cancelled); }
    }

    /** Runs the clock forward: each tick runs the work due then, in order, and waits for async work. */
    public void tick(long count) {
        for (long i = 0; i < count; i++) {
            currentTick++;
            List<Task> due;
            synchronized (tasks) {
                tasks.removeIf(t -> t.cancelled);
                due = tasks.stream().filter(t -> t.due <= currentTick)
                        .sorted(Comparator.comparingLong((Task t) -> t.due).thenComparingInt(t -> t.id)).toList();
                for (Task t : due) {
                    if (t.period > 0) t.due += t.period;
                    else tasks.remove(t);
                }
            }
            due.forEach(Task::run);
            // Each tick blocks until the worker is idle, so async work never overlaps the next
            // tick as it can on a real server.
            awaitAsync();
        }
    }

    /** Waits until the worker thread has finished all the work handed to it. */
    public void awaitAsync() {
        while (pendingAsync.get() > 0) {
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    // ---- output ----

    public void log(String line) {
        output.add(line);
        out.println(line);
    }

    public void log(Level level, String message, Throwable thrown) {
        StringWriter trace = new StringWriter();
        if (thrown != null) thrown.printStackTrace(new PrintWriter(trace));
        log("[" + level + "] " + message + (thrown == null ? "" : "\n" + trace.toString().stripTrailing()));
    }

    public Logger createLogger(String name) {
        // The name is ignored and messages are passed on unformatted, so records carry no plug-in
        // prefix, unlike a real plug-in logger.
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override public void publish(LogRecord r) { log(r.getLevel(), r.getMessage(), r.getThrown()); }
            @Override public void flush() {}
            @Override public void close() {}
        });
        return logger;
    }
}
