// Stand-in game server (no registry serves one): plug-in loading, commands, permissions, events, scheduler and players.
package standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventException;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.PrepareAnvilEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerKickEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFactory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredListener;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.scoreboard.Scoreboard;
import org.yaml.snakeyaml.Yaml;

public final class StServer implements Server, PluginManager, BukkitScheduler {
    private static final Logger LOG = Logger.getLogger("Server");
    private static StServer instance;
    private final File folder;
    private final StWorld world;
    private final List<StPlayer> players = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, UUID> knownPlayers = Collections.synchronizedMap(new LinkedHashMap<>());
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Map<String, String> permissionDefaults = new HashMap<>();
    private final Map<UUID, Map<String, Boolean>> grants = new HashMap<>();
    private final List<Task> tasks = new ArrayList<>();
    /**
     * A single worker runs all async work one job at a time in submission order; the real
     * scheduler hands async tasks to a thread pool, where they can overlap.
     */
    private final ExecutorService async = Executors.newSingleThreadExecutor();
    private final int[] pendingAsync = {0};
    private final StItemFactory itemFactory = new StItemFactory();
    private final StScoreboard scoreboard = new StScoreboard();
    private long tick;
    private int nextTaskId = 1;

    /** A server keeping its players and plug-in data under the folder. */
    public StServer(File folder) {
        this.folder = folder;
        instance = this;
        Bukkit.setServer(this);
        world = new StWorld(this, "world");
        File known = new File(folder, "players.txt");
        try {
            if (known.exists()) {
                for (String line : Files.readAllLines(known.toPath())) knownPlayers.put(line, offlineId(line));
            }
        } catch (IOException e) {
            LOG.log(Level.WARNING, "Could not read " + known, e);
        }
    }

    public static StServer get() { return instance; }

    public StWorld getMainWorld() { return world; }

    public long getTick() { return tick; }

    public List<StPlayer> players() { return players; }

    // ---- Plug-ins ----

    /** Loads a plug-in jar as the server does: plugin.yml, main class, data folder, commands and permissions. */
    public JavaPlugin loadPlugin(File jar) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, getClass().getClassLoader());
        return loadPlugin(loader);
    }

    /** Loads the plug-in whose plugin.yml the class loader serves. */
    @SuppressWarnings("unchecked")
    public JavaPlugin loadPlugin(ClassLoader loader) throws Exception {
        Map<String, Object> desc;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            if (in == null) throw new IllegalArgumentException("No plugin.yml");
            desc = new Yaml().load(in);
        }
        JavaPlugin plugin = (JavaPlugin) Class.forName((String) desc.get("main"), true, loader).getDeclaredConstructor().newInstance();
        register(plugin, (String) desc.get("name"));
        Map<String, Map<String, Object>> cmds = (Map<String, Map<String, Object>>) desc.getOrDefault("commands", Map.of());
        for (Map.Entry<String, Map<String, Object>> e : cmds.entrySet()) {
            Map<String, Object> c = e.getValue() == null ? Map.of() : e.getValue();
            PluginCommand command = new PluginCommand(e.getKey(), plugin);
            if (c.get("usage") != null) command.setUsage((String) c.get("usage"));
            command.setPermission((String) c.get("permission"));
            Object aliases = c.get("aliases");
            List<String> names = new ArrayList<>();
            if (aliases instanceof List) names.addAll((List<String>) aliases);
            else if (aliases != null) names.add(aliases.toString());
            command.setAliases(names);
            // Only the bare label and its aliases are registered; the real command map also
            // registers each under the plug-in's lowercase name and a colon, a form that dispatch
            // and getPluginCommand here do not know.
            commands.putIfAbsent(e.getKey().toLowerCase(), command);
            for (String alias : names) commands.putIfAbsent(alias.toLowerCase(), command);
        }
        Map<String, Map<String, Object>> perms = (Map<String, Map<String, Object>>) desc.getOrDefault("permissions", Map.of());
        for (Map.Entry<String, Map<String, Object>> e : perms.entrySet()) {
            Object def = e.getValue() == null ? null : e.getValue().get("default");
            // Unknown default values, and spellings such as notoperator or !admin, fall to op
            // here; the real loader accepts those spellings and rejects an unknown value.
            permissionDefaults.put(e.getKey(), def == null ? "op" : def.toString().toLowerCase());
        }
        return plugin;
    }

    /** Registers a plug-in under a name with its data folder; enable it with enable(). */
    public <T extends JavaPlugin> T register(T plugin, String name) {
        plugin.init(this, name, new File(new File(folder, "plugins"), name));
        plugins.add(plugin);
        return plugin;
    }

    public void enable(JavaPlugin plugin) {
        try {
            plugin.setEnabled(true);
        } catch (Throwable t) {
            LOG.log(Level.SEVERE, "Error enabling " + plugin.getName(), t);
        }
    }

    /** Stops as a server does: plug-ins disabled in reverse order, their tasks dropped, then the players leave. */
    public void stop() {
        for (int i = plugins.size() - 1; i >= 0; i--) {
            JavaPlugin plugin = plugins.get(i);
            try {
                plugin.setEnabled(false);
            } catch (Throwable t) {
                LOG.log(Level.SEVERE, "Error disabling " + plugin.getName(), t);
            }
            synchronized (tasks) {
                tasks.removeIf(t -> t.plugin == plugin);
            }
        }
        for (StPlayer p : new ArrayList<>(players)) quit(p, null);
        async.shutdown();
        try {
            async.awaitTermination(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        for (HandlerList list : handlerLists.values()) for (JavaPlugin p : plugins) list.unregister(p);
    }

    @Override
    public boolean isPluginEnabled(String name) {
        Plugin p = getPlugin(name);
        return p != null && p.isEnabled();
    }

    @Override
    public Plugin getPlugin(String name) {
        for (JavaPlugin p : plugins) if (p.getName().equals(name)) return p;
        return null;
    }

    // ---- Events ----

    private final Map<Class<?>, HandlerList> handlerLists = new HashMap<>();

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Listeners are accepted here from a disabled plug-in too; the real plug-in manager throws
        // IllegalPluginAccessException when the plug-in is not enabled.
        List<Method> methods = new ArrayList<>(Arrays.asList(listener.getClass().getMethods()));
        for (Method m : listener.getClass().getDeclaredMethods()) if (!methods.contains(m)) methods.add(m);
        for (Method m : methods) {
            EventHandler eh = m.getAnnotation(EventHandler.class);
            if (eh == null || m.isBridge() || m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) continue;
            HandlerList list = handlerList(m.getParameterTypes()[0]);
            list.register(new RegisteredListener(listener, m, eh.priority(), plugin, eh.ignoreCancelled()));
        }
    }

    /** The list getHandlerList() of the class, or of the nearest superclass declaring one, gives. */
    private HandlerList handlerList(Class<?> eventClass) {
        for (Class<?> c = eventClass; c != null && Event.class.isAssignableFrom(c); c = c.getSuperclass()) {
            try {
                Method m = c.getDeclaredMethod("getHandlerList");
                m.setAccessible(true);
                HandlerList list = (HandlerList) m.invoke(null);
                handlerLists.put(c, list);
                return list;
            } catch (NoSuchMethodException ignored) {
                // look further up
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException("Unable to find handler list for event " + eventClass.getName());
    }

    @Override
    public void callEvent(Event event) {
        // Listeners are called straight away with no lock or thread check; the real plug-in
        // manager fires synchronous events while holding its own lock.
        for (RegisteredListener l : event.getHandlers().getRegisteredListeners()) {
            if (!l.getPlugin().isEnabled()) continue;
            try {
                l.callEvent(event);
            } catch (EventException e) {
                LOG.log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to " + l.getPlugin().getName(), e.getCause());
            }
        }
    }

    // ---- Scheduler ----

    private final class Task implements BukkitTask {
        final int id = nextTaskId++;
        final Plugin plugin;
        final Runnable runnable;
        final long period;
        final boolean isAsync;
        long due;
        volatile boolean cancelled;

        Task(Plugin plugin, Runnable runnable, long delay, long period, boolean isAsync) {
            this.plugin = plugin;
            this.runnable = runnable;
            this.period = period;
            this.isAsync = isAsync;
            this.due = tick + Math.max(1, delay);
        }

        @Override
        public int getTaskId() { return id; }

        @Override
        public void cancel() { cancelled = true; }

        void run() {
            try {
                runnable.run();
            } catch (Throwable t) {
                LOG.log(Level.WARNING, "Task #" + id + " for " + plugin.getName() + " generated an exception", t);
            }
        }
    }

    /**
     * No check that the plug-in is enabled; the real scheduler throws IllegalPluginAccessException
     * for a task registered while its plug-in is disabled.
     */
    private BukkitTask schedule(Plugin plugin, Runnable r, long delay, long period, boolean isAsync) {
        Task t;
        synchronized (tasks) {
            t = new Task(plugin, r, delay, period, isAsync);
            tasks.add(t);
        }
        return t;
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) { return schedule(plugin, task, 1, -1, false); }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        Task t;
        synchronized (tasks) {
            t = new Task(plugin, task, 0, -1, true);
        }
        runAsync(() -> {
            if (!t.cancelled) t.run();
        });
        return t;
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) { return schedule(plugin, task, delay, -1, false); }

    /**
     * A negative period becomes 1 here, so the task repeats every tick; the real scheduler turns 0
     * into 1 but any negative period into a single run.
     */
    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) { return schedule(plugin, task, delay, Math.max(1, period), false); }

    @Override
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, delay, Math.max(1, period), true);
    }

    /** Lets ticks pass on the calling thread: due tasks run, then the world moves. */
    public void tick(int count) {
        for (int i = 0; i < count; i++) {
            tick++;
            List<Task> due = new ArrayList<>();
            synchronized (tasks) {
                tasks.removeIf(t -> t.cancelled);
                for (Task t : tasks) if (t.due <= tick) due.add(t);
            }
            for (Task t : due) {
                if (t.cancelled) continue;
                if (t.isAsync) runAsync(t::run);
                else t.run();
                if (t.period > 0) t.due = tick + t.period;
                else t.cancelled = true;
            }
            world.tick();
        }
        awaitAsync();
    }

    /** Waits until the async tasks submitted so far have run. */
    public void awaitAsync() {
        long end = System.currentTimeMillis() + 10_000;
        synchronized (pendingAsync) {
            while (pendingAsync[0] > 0 && System.currentTimeMillis() < end) {
                try {
                    pendingAsync.wait(100);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    /** Async work is counted until it has run, so awaitAsync also waits for tasks that async tasks queue. */
    private void runAsync(Runnable r) {
        synchronized (pendingAsync) {
            pendingAsync[0]++;
        }
        async.execute(() -> {
            try {
                r.run();
            } finally {
                synchronized (pendingAsync) {
                    pendingAsync[0]--;
                    pendingAsync.notifyAll();
                }
            }
        });
    }

    // ---- Players, commands and permissions ----

    public static UUID offlineId(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /** A player joins: the server remembers them and fires PlayerJoinEvent. */
    public StPlayer join(String name, boolean op) {
        StPlayer p = new StPlayer(this, world, name, offlineId(name));
        p.setOp(op);
        players.add(p);
        if (knownPlayers.put(name, p.getUniqueId()) == null) {
            try {
                folder.mkdirs();
                synchronized (knownPlayers) {
                    Files.write(new File(folder, "players.txt").toPath(), knownPlayers.keySet());
                }
            } catch (IOException e) {
                LOG.log(Level.WARNING, "Could not save players.txt", e);
            }
        }
        callEvent(new PlayerJoinEvent(p, name + " joined the game"));
        return p;
    }

    public void quit(StPlayer player, String kickReason) {
        if (!players.contains(player)) return;
        if (kickReason != null) {
            PlayerKickEvent kick = new PlayerKickEvent(player, kickReason, player.getName() + " left the game");
            callEvent(kick);
            if (kick.isCancelled()) return;
        }
        player.closeInventory();
        callEvent(new PlayerQuitEvent(player, player.getName() + " left the game"));
        players.remove(player);
        player.remove();
    }

    /** Runs a typed command line (without the slash) for the sender, as the server's command map does. */
    public boolean dispatch(CommandSender sender, String line) {
        String[] parts = line.trim().split(" ", -1);
        String label = parts[0].toLowerCase();
        PluginCommand command = commands.get(label);
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        try {
            return command.execute(sender, label, Arrays.copyOfRange(parts, 1, parts.length));
        } catch (Throwable t) {
            LOG.log(Level.SEVERE, "Unhandled exception executing '" + line + "' in " + command.getPlugin().getName(), t);
            sender.sendMessage("\u00A7cAn internal error occurred while attempting to perform this command");
            return false;
        }
    }

    /** Tab completion for a partly typed line: command names first, then the command's completer. */
    public List<String> tabComplete(CommandSender sender, String line) {
        int space = line.indexOf(' ');
        if (space < 0) {
            List<String> names = new ArrayList<>();
            for (String name : commands.keySet()) if (name.startsWith(line.toLowerCase())) names.add(name);
            Collections.sort(names);
            return names;
        }
        String[] parts = line.split(" ", -1);
        PluginCommand command = commands.get(parts[0].toLowerCase());
        if (command == null) return new ArrayList<>();
        List<String> result = command.tabComplete(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        return result == null ? new ArrayList<>() : result;
    }

    @Override
    public PluginCommand getPluginCommand(String name) { return commands.get(name.toLowerCase()); }

    /** A grant (or denial) of a node to one player, above plugin.yml's defaults. */
    public void grant(Player player, String node, boolean value) {
        grants.computeIfAbsent(player.getUniqueId(), k -> new HashMap<>()).put(node, value);
    }

    /** Grants first; then the declared default (true, false, op, not op); undeclared nodes are held by ops. */
    public boolean hasPermission(StPlayer player, String node) {
        // Nodes are matched case-sensitively and children are not read; the real permission system
        // lowercases node names and passes a parent's value on to the children it lists.
        Boolean granted = grants.getOrDefault(player.getUniqueId(), Map.of()).get(node);
        if (granted != null) return granted;
        String def = permissionDefaults.getOrDefault(node, "op");
        switch (def) {
            case "true": return true;
            case "false": return false;
            case "not op": case "!op": case "notop": return !player.isOp();
            default: return player.isOp();
        }
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() { return new ArrayList<>(players); }

    @Override
    public Player getPlayer(String name) {
        Player found = null;
        for (StPlayer p : new ArrayList<>(players)) {
            // The first prefix match in join order wins here; the real server picks the prefix
            // match whose name is closest in length to the one given.
            if (p.getName().equalsIgnoreCase(name)) return p;
            if (found == null && p.getName().toLowerCase().startsWith(name.toLowerCase())) found = p;
        }
        return found;
    }

    @Override
    public OfflinePlayer getOfflinePlayer(String name) {
        Player online = getPlayer(name);
        if (online != null && online.getName().equalsIgnoreCase(name)) return online;
        String known = null;
        synchronized (knownPlayers) {
            for (String n : knownPlayers.keySet()) if (n.equalsIgnoreCase(name)) known = n;
        }
        boolean played = known != null;
        String shown = played ? known : name;
        UUID id = offlineId(shown);
        return new OfflinePlayer() {
            @Override
            public String getName() { return shown; }

            @Override
            public UUID getUniqueId() { return id; }

            @Override
            public boolean hasPlayedBefore() { return played; }

            @Override
            public boolean isOnline() { return false; }
        };
    }

    /** What an anvil shows for the first item renamed: the result after PrepareAnvilEvent. */
    public ItemStack prepareAnvil(StPlayer player, ItemStack first, String rename) {
        StInventory anvil = new StInventory(null, 3, "Repair & Name");
        anvil.setItem(0, first);
        ItemStack result = first.clone();
        ItemMeta meta = result.getItemMeta();
        meta.setDisplayName(rename);
        result.setItemMeta(meta);
        PrepareAnvilEvent event = new PrepareAnvilEvent(new StView(anvil, (StPlayerInventory) player.getInventory(), player, "Repair & Name"), result);
        callEvent(event);
        return event.getResult();
    }

    // ---- World, items and the rest of the API ----

    @Override
    public PluginManager getPluginManager() { return this; }

    @Override
    public BukkitScheduler getScheduler() { return this; }

    /**
     * List.of gives an unmodifiable list, while the real server returns a new mutable list of its
     * worlds.
     */
    @Override
    public List<World> getWorlds() { return List.of(world); }

    @Override
    public BlockData createBlockData(Material material) { return StBlockData.create(material); }

    @Override
    public BlockData createBlockData(String data) { return StBlockData.parse(data); }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, String title) { return new StInventory(owner, size, title); }

    public Scoreboard getMainScoreboard() { return scoreboard; }

    @Override
    public ItemFactory getItemFactory() { return itemFactory; }
}
