// Stand-in host: starts a stand-in server, loads the plug-in through its paper-plugin.yml, reads commands; not the real server.
package standin.host;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.command.brigadier.Commands;
import io.papermc.paper.plugin.bootstrap.PluginProviderContext;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager;
import io.papermc.paper.plugin.lifecycle.event.handler.LifecycleEventHandler;
import io.papermc.paper.plugin.lifecycle.event.registrar.ReloadableRegistrarEvent;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEventType;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;
import io.papermc.paper.plugin.loader.PluginClasspathBuilder;
import io.papermc.paper.plugin.loader.PluginLoader;
import io.papermc.paper.plugin.loader.library.ClassPathLibrary;
import io.papermc.paper.plugin.loader.library.impl.MavenLibraryResolver;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import javax.imageio.ImageIO;
import net.kyori.adventure.text.Component;
import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.BlockFace;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.craftbukkit.entity.CraftEntity;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.MapMeta;
import org.bukkit.map.MapCanvas;
import org.bukkit.map.MapPalette;
import org.bukkit.map.MapRenderer;
import org.bukkit.map.MapView;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The stand-in host: a small server (one world "world" with a stone wall at z=8, x -32..32,
 * y 60..90; players join at (0.5, 64, 0.5) looking at it along +z), one main thread at 20 ticks
 * a second, and the plug-in loaded through its paper-plugin.yml.
 *
 * <h2>Harness API (for JUnit tests of the plug-in)</h2>
 * <pre>
 * Host host = Host.start(Path serverDir, File pluginJarOrNull); // null: plug-in classes from the classpath
 *     // runs the paper-plugin.yml loader (libraries are recorded and printed, never downloaded),
 *     // constructs main, onLoad, onEnable, then fires LifecycleEvents.COMMANDS.
 *     // Writes plugins/bStats/config.yml with enabled: false first. Data folder: serverDir/plugins/&lt;name&gt;.
 * host.console("/mcc list")            // run as the console on the main thread; waits; returns the command's result (0 on error)
 * host.as("alice", "/mcc create a")    // same, as an online player (sender and executor)
 * Player p = host.join("alice", "op")  // options: op, deop, protocol=N (default 777), decline (refuses resource packs)
 * host.quit("alice")
 * host.look("alice", yaw, pitch)       // turn the player (fires PlayerMoveEvent; applied unless cancelled)
 * host.slot("alice", n)                // change held slot (fires PlayerItemHeldEvent)
 * host.teleport("alice", x, y, z)     // move the player (fires PlayerMoveEvent)
 * host.sneak("alice")                 // a spectator tries to leave its target (PlayerStopSpectatingEntityEvent)
 * host.suggest("alice" | "CONSOLE", "/mcc info ") // tab-completion texts for the last word
 * host.saveMaps("alice", Path folder)  // map_&lt;id&gt;.png (128x128) + map_&lt;id&gt;.bin (raw indices) per map the client holds; returns the PNGs
 * host.client("alice")                 // the stand-in client: maps(), messages(), actionBars(), sounds(), packs(), packets()
 * host.messages("alice" | "CONSOLE")   // plain text of every message sent to that receiver, in order
 * host.clearMessages(name)
 * host.requestedLibraries()            // "group:artifact[:classifier]:version" the loader asked for
 * host.logs()                          // log lines ("[LEVEL] [logger] message")
 * host.plugin()                        // the plug-in instance; host.server(); host.world()
 * host.run(() -> ...)                  // run code on the main thread and wait for its result
 * host.waitTicks(n)                    // wait n server ticks
 * host.stop()                          // quits players, disables the plug-in, saves world entities + map ids; idempotent
 * host.crash()                         // stops ticking at once: no quit events, no onDisable, no world save
 * </pre>
 * Every message sent to any receiver is also printed to stdout as "[receiver] plain text".
 * New players are not op; op/deop, place, game mode and persistent data are kept in
 * serverDir/playerdata. hasPermission follows the descriptor's permission defaults (op by default);
 * the console has every permission. Item frames and map ids are kept in serverDir/standin-world.yml.
 * Each tick, maps in item frames within 64 blocks of a player are drawn by their renderers into that
 * player's canvas, and changed pixels reach the client (as the real server does); map-data packets
 * sent on CraftPlayer.getHandle().connection reach the client too.
 *
 * <h2>Program</h2>
 * {@code java -jar stubs/target/mccinema-stubs-1.0.0.jar <plugin.jar> [serverDir]} then lines on
 * stdin: {@code /mcc ...} (console), {@code as <player> /mcc ...}, {@code join <player> [op|deop|protocol=N|decline]},
 * {@code quit <player>}, {@code look <player> <yaw> <pitch>}, {@code slot <player> <n>},
 * {@code tp <player> <x> <y> <z>}, {@code sneak <player>}, {@code save-maps <player> <folder>}, {@code wait <ticks>}, {@code stop}.
 */
public final class Host {
    private static final PrintStream OUT = System.out;

    private final Path serverDir;
    private final Server server;
    private final World world;
    private final Logger logger;
    private final List<String> logs = new CopyOnWriteArrayList<>();
    private final List<String> libraries = new CopyOnWriteArrayList<>();
    private final Map<String, Client> clients = new ConcurrentHashMap<>();
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    private final List<LifecycleEventHandler<? super ReloadableRegistrarEvent<Commands>>> commandHandlers = new CopyOnWriteArrayList<>();
    private final Console console = new Console();
    private volatile boolean running = true;
    private volatile long tick;
    private final Thread mainThread;
    private JavaPlugin plugin;
    private URLClassLoader jarLoader;

    private Host(Path serverDir) {
        this.serverDir = serverDir.toAbsolutePath();
        this.logger = logger("StandIn");
        this.server = new Server(logger);
        Bukkit.setServer(server);
        server.setConsoleSender(console);
        world = new World("world");
        for (int x = -32; x <= 32; x++) {
            for (int y = 60; y <= 90; y++) world.setType(x, y, 8, Material.STONE);
        }
        server.addWorld(world);
        mainThread = new Thread(this::loop, "Server thread");
        mainThread.setDaemon(true);
        server.setMainThread(mainThread);
    }

    // ---------------------------------------------------------------- start / stop

    public static Host start(Path serverDir, File pluginJar) throws Exception {
        Files.createDirectories(serverDir);
        Host host = new Host(serverDir);
        host.loadWorld();
        host.writeBStatsConfig();
        host.mainThread.start();
        host.loadPlugin(pluginJar);
        return host;
    }

    private void writeBStatsConfig() throws IOException {
        Path file = serverDir.resolve("plugins/bStats/config.yml");
        Files.createDirectories(file.getParent());
        YamlConfiguration config = YamlConfiguration.loadConfiguration(file.toFile());
        config.set("enabled", false);
        if (!config.isSet("serverUuid")) config.set("serverUuid", UUID.randomUUID().toString());
        config.save(file.toFile());
    }

    private void loadPlugin(File jar) throws Exception {
        ClassLoader loader;
        if (jar != null) {
            if (!jar.isFile()) throw new IllegalArgumentException("plug-in jar not found: " + jar);
            jarLoader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, Host.class.getClassLoader());
            loader = jarLoader;
        } else {
            loader = Host.class.getClassLoader();
        }
        URL descriptorUrl = jarLoader != null ? jarLoader.findResource("paper-plugin.yml") : loader.getResource("paper-plugin.yml");
        if (descriptorUrl == null) throw new IllegalStateException("paper-plugin.yml not found in " + (jar != null ? jar : "the classpath"));
        YamlConfiguration descriptor = new YamlConfiguration();
        try (InputStream in = descriptorUrl.openStream()) {
            descriptor.loadFromString(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        String name = descriptor.getString("name");
        PluginDescriptionFile description = new PluginDescriptionFile(name, descriptor.getString("version", "0"), descriptor.getString("main"));
        ConfigurationSection permissions = descriptor.getConfigurationSection("permissions");
        if (permissions != null) {
            for (String permission : permissions.getKeys(false)) {
                server.setPermissionDefault(permission, permissions.getString(permission + ".default", "op"));
            }
        }
        File dataFolder = serverDir.resolve("plugins").resolve(name).toFile();
        Logger pluginLogger = logger(name);

        String loaderClass = descriptor.getString("loader");
        if (loaderClass != null) {
            PluginLoader pluginLoader = (PluginLoader) Class.forName(loaderClass, true, loader).getDeclaredConstructor().newInstance();
            pluginLoader.classloader(new ClasspathBuilder(pluginLogger));
            if (libraries.isEmpty()) print("[host] " + name + " loader requested no libraries");
        }

        LifecycleEventManager<Plugin> lifecycle = new LifecycleEventManager<>() {
            @Override
            @SuppressWarnings("unchecked")
            public <E extends io.papermc.paper.plugin.lifecycle.event.LifecycleEvent> void registerEventHandler(
                    LifecycleEventType<? super Plugin, E, ?> eventType, LifecycleEventHandler<? super E> handler) {
                if (eventType == LifecycleEvents.COMMANDS) {
                    commandHandlers.add((LifecycleEventHandler<? super ReloadableRegistrarEvent<Commands>>) handler);
                }
            }
        };
        Class<?> mainClass = Class.forName(description.getMain(), true, loader);
        run(() -> {
            JavaPlugin.prepare(new JavaPlugin.Setup(server, description, dataFolder, loader, pluginLogger, lifecycle));
            plugin = (JavaPlugin) mainClass.getDeclaredConstructor().newInstance();
            server.getPluginManager().addPlugin(plugin);
            plugin.onLoad();
            plugin.setEnabled(true);
            ReloadableRegistrarEvent<Commands> event = () -> new Registrar();
            // The COMMANDS handlers run once, right after onEnable. On Paper they run again when
            // the server reloads its data, so reload re-registration is never exercised here.
            for (var handler : commandHandlers) handler.run(event);
            return null;
        });
        print("[host] enabled " + description.getFullName());
    }

    /** Quits every player, disables the plug-in, saves the world; safe to call twice. */
    public void stop() {
        if (!running) return;
        try {
            runUnchecked(() -> {
                for (Player player : List.copyOf(server.getOnlinePlayers())) quitNow((CraftPlayer) player);
                if (plugin != null) {
                    plugin.setEnabled(false);
                    server.getScheduler().cancelTasks(plugin);
                    server.getPluginManager().unregisterAll(plugin);
                }
                saveWorld();
                return null;
            });
        } finally {
            halt();
            if (jarLoader != null) {
                try {
                    jarLoader.close();
                } catch (IOException ignored) {
                    // closing is best effort
                }
            }
            if (Bukkit.getServer() == server) Bukkit.setServer(null);
            print("[host] stopped");
        }
    }

    /**
     * Simulates a crash: the main thread and scheduler stop at once; no quit events, no onDisable,
     * nothing saved beyond what was already written (player data is written by saveData, on join
     * and on quit). The plug-in's own threads and sockets stay open in this JVM.
     */
    public void crash() {
        halt();
        if (Bukkit.getServer() == server) Bukkit.setServer(null);
        print("[host] crashed");
    }

    /** Stops the main thread and the scheduler. */
    private void halt() {
        running = false;
        try {
            mainThread.join(2000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        server.getScheduler().shutdown();
    }

    // ---------------------------------------------------------------- main thread

    private void loop() {
        long next = System.nanoTime();
        while (running) {
            tick++;
            try {
                // When a tick overruns its 50 ms slot, the loop in the lines below resets its
                // schedule instead of running extra ticks. Vanilla also gives up catching up once
                // it is far behind, but it does run a few quick ticks for short overruns, which
                // never happens here.
                server.getScheduler().tick(tick);
                renderMaps();
            } catch (RuntimeException e) {
                logger.log(Level.SEVERE, "Tick " + tick + " failed", e);
            }
            synchronized (this) {
                notifyAll();
            }
            next += 50_000_000L;
            long sleep = next - System.nanoTime();
            if (sleep > 0) {
                try {
                    TimeUnit.NANOSECONDS.sleep(sleep);
                } catch (InterruptedException e) {
                    return;
                }
            } else {
                next = System.nanoTime();
            }
        }
    }

    /** Like the server does for maps in item frames a player can see: renderers draw, changed pixels go out. */
    private void renderMaps() {
        for (Player player : server.getOnlinePlayers()) {
            CraftPlayer craft = (CraftPlayer) player;
            Location at = craft.getLocation();
            for (ItemFrame frame : craft.getWorld().getEntitiesByClass(ItemFrame.class)) {
                // This is a plain 64-block sphere around the player. The real server sends map
                // updates through its entity tracker, whose range depends on the entity type and
                // server settings, and so may differ.
                if (frame.getLocation().distanceSquared(at) > 64 * 64) continue;
                ItemStack item = frame.getItem();
                if (item.getType() != Material.FILLED_MAP || !(item.getItemMeta() instanceof MapMeta meta) || meta.getMapView() == null) continue;
                MapView view = meta.getMapView();
                // One canvas per player and map is shared by every renderer of the view, so
                // renderers draw over each other in list order. CraftBukkit instead keeps a
                // separate canvas for each renderer (per player only for contextual ones) and
                // merges them. Non-contextual renderers here are also called again for every
                // player on every tick.
                MapCanvas canvas = craft.canvases().computeIfAbsent(view.getId(), id -> new MapCanvas());
                for (MapRenderer renderer : view.getRenderers()) {
                    try {
                        renderer.render(view, canvas, player);
                    } catch (RuntimeException e) {
                        logger.log(Level.WARNING, "Map renderer failed for map " + view.getId(), e);
                    }
                }
                craft.client().applyCanvas(view.getId(), canvas.getBuffer());
            }
        }
    }

    /** Runs code on the main thread (directly when already on it) and waits for its result. */
    public <T> T run(Callable<T> task) throws Exception {
        if (server.isPrimaryThread()) return task.call();
        if (!running) throw new IllegalStateException("host stopped");
        try {
            // The scheduler is passed no plug-in for these tasks. Bukkit's CraftScheduler rejects
            // a null plug-in, so the task is owned by no plug-in, and cancelTasks(plugin) in stop
            // never removes it.
            return server.getScheduler().callSyncMethod(null, task).get(120, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            if (e.getCause() instanceof Exception ex) throw ex;
            throw e;
        } catch (TimeoutException e) {
            throw new IllegalStateException("the main thread did not answer within 120 s", e);
        }
    }

    private <T> T runUnchecked(Callable<T> task) {
        try {
            return run(task);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public void waitTicks(long ticks) {
        long until = tick + ticks;
        synchronized (this) {
            while (running && tick < until) {
                try {
                    wait(100);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    // ---------------------------------------------------------------- commands

    private final class Registrar implements Commands {
        @Override
        public Set<String> register(LiteralCommandNode<CommandSourceStack> node, String description, Collection<String> aliases) {
            // Only the plain label is added to the root. Paper also registers a namespaced label
            // (the plug-in's namespace, a colon, then the label), so "/<namespace>:mcc" resolves
            // on Paper but fails to parse here. The returned set also lacks that namespaced label.
            dispatcher.getRoot().addChild(node);
            for (String alias : aliases) {
                // Each alias is a separate literal node that copies the command, the requirement
                // and the children present at this moment. Children added to the original node
                // later never reach the alias.
                LiteralCommandNode<CommandSourceStack> copy = new LiteralCommandNode<>(alias, node.getCommand(), node.getRequirement());
                for (CommandNode<CommandSourceStack> child : node.getChildren()) copy.addChild(child);
                dispatcher.getRoot().addChild(copy);
            }
            Set<String> names = new java.util.LinkedHashSet<>();
            names.add(node.getName());
            names.addAll(aliases);
            return names;
        }
    }

    private record Source(CommandSender sender, Entity executor) implements CommandSourceStack {
        @Override public CommandSender getSender() { return sender; }
        @Override public Entity getExecutor() { return executor; }
    }

    /** Runs a command line as the console; waits for it. Returns the command's result, 0 when it failed. */
    public int console(String line) {
        return execute(console, line);
    }

    /** Runs a command line as an online player; waits for it. */
    public int as(String player, String line) {
        return execute(player(player), line);
    }

    private int execute(CommandSender sender, String line) {
        String input = line.startsWith("/") ? line.substring(1) : line;
        print("[host] " + sender.getName() + " issued: /" + input);
        return runUnchecked(() -> {
            Source source = new Source(sender, sender instanceof Player p ? p : null);
            try {
                return dispatcher.execute(input, source);
            } catch (CommandSyntaxException e) {
                // Only the exception message is sent. The vanilla server also sends a second line
                // showing the input up to the error position with a "<--[HERE]" marker.
                sender.sendMessage(e.getMessage());
            } catch (RuntimeException e) {
                logger.log(Level.SEVERE, "Command /" + input + " failed", e);
                // The message is sent as a plain string. The vanilla server sends this text
                // translated and coloured, and it also logs the exception there.
                sender.sendMessage("An internal error occurred while attempting to perform this command");
            }
            return 0;
        });
    }

    /** Suggestions for the end of a command line, as a client would show them. */
    public List<String> suggest(String sender, String line) {
        CommandSender who = "CONSOLE".equals(sender) ? console : player(sender);
        String input = line.startsWith("/") ? line.substring(1) : line;
        return runUnchecked(() -> {
            Source source = new Source(who, who instanceof Player p ? p : null);
            List<String> result = new ArrayList<>();
            dispatcher.getCompletionSuggestions(dispatcher.parse(input, source)).join().getList().forEach(s -> result.add(s.getText()));
            return result;
        });
    }

    // ---------------------------------------------------------------- players

    private static UUID uuidOf(String name) {
        // This always gives the UUID an offline-mode server derives from the name. An online-mode
        // server would use the account's UUID, so the same name gives another playerdata file
        // there.
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public Player join(String name, String... options) {
        return runUnchecked(() -> {
            if (server.getPlayer(name) != null) throw new IllegalStateException(name + " is already online");
            boolean decline = false;
            int protocol = Server.PROTOCOL_VERSION;
            Boolean op = null;
            for (String option : options) {
                if (option.equals("op")) op = true;
                else if (option.equals("deop")) op = false;
                else if (option.equals("decline")) decline = true;
                else if (option.startsWith("protocol=")) protocol = Integer.parseInt(option.substring(9));
                else throw new IllegalArgumentException("unknown join option " + option);
            }
            UUID uuid = uuidOf(name);
            Client client = new Client(name, decline, Host::print);
            clients.put(name.toLowerCase(java.util.Locale.ROOT), client);
            CraftPlayer player = new CraftPlayer(name, uuid, new Location(world, 0.5, 64, 0.5, 0, 0), protocol, client);
            File dataFile = serverDir.resolve("playerdata").resolve(uuid + ".yml").toFile();
            loadPlayer(player, dataFile);
            if (op != null) player.setOp(op);
            player.setSaver(() -> savePlayer(player, dataFile));
            player.getWorld().addEntity(player);
            server.addPlayer(player);
            print("[host] " + name + " joined" + (player.isOp() ? " (op)" : "") + " protocol " + protocol);
            server.getPluginManager().callEvent(new PlayerJoinEvent(player));
            player.saveData();
            return player;
        });
    }

    public void quit(String name) {
        CraftPlayer player = player(name);
        runUnchecked(() -> {
            quitNow(player);
            return null;
        });
    }

    private void quitNow(CraftPlayer player) {
        server.getPluginManager().callEvent(new PlayerQuitEvent(player));
        player.saveData();
        player.setOnline(false);
        player.getWorld().removeEntity(player);
        server.removePlayer(player);
        print("[host] " + player.getName() + " left");
    }

    private CraftPlayer player(String name) {
        Player player = server.getPlayer(name);
        if (player == null) throw new IllegalArgumentException(name + " is not online");
        return (CraftPlayer) player;
    }

    /** Turns the player as its client would: fires PlayerMoveEvent and applies it unless cancelled. */
    public void look(String name, float yaw, float pitch) {
        CraftPlayer player = player(name);
        Location to = player.getLocation();
        to.setYaw(yaw);
        to.setPitch(pitch);
        move(player, to);
    }

    /** Moves the player as its client would (fires PlayerMoveEvent). */
    public void teleport(String name, double x, double y, double z) {
        CraftPlayer player = player(name);
        Location from = player.getLocation();
        move(player, new Location(from.getWorld(), x, y, z, from.getYaw(), from.getPitch()));
    }

    private void move(CraftPlayer player, Location to) {
        runUnchecked(() -> {
            PlayerMoveEvent event = new PlayerMoveEvent(player, player.getLocation(), to);
            server.getPluginManager().callEvent(event);
            if (!event.isCancelled() && event.getTo() != null) player.teleport(event.getTo());
            return null;
        });
    }

    /** Sneaks as a spectating client does to leave its target; the event may keep it there. */
    public void sneak(String name) {
        CraftPlayer player = player(name);
        runUnchecked(() -> {
            if (player.getSpectatorTarget() != null) player.setSpectatorTarget(null);
            return null;
        });
    }

    public void slot(String name, int slot) {
        CraftPlayer player = player(name);
        runUnchecked(() -> {
            PlayerItemHeldEvent event = new PlayerItemHeldEvent(player, player.getInventory().getHeldItemSlot(), slot);
            server.getPluginManager().callEvent(event);
            if (!event.isCancelled()) player.setHeldSlot(slot);
            return null;
        });
    }

    public Client client(String name) {
        Client client = clients.get(name.toLowerCase(java.util.Locale.ROOT));
        if (client == null) throw new IllegalArgumentException(name + " never joined");
        return client;
    }

    public List<String> messages(String name) {
        if ("CONSOLE".equalsIgnoreCase(name)) return console.messages();
        return client(name).messages();
    }

    public void clearMessages(String name) {
        if ("CONSOLE".equalsIgnoreCase(name)) console.clear();
        else client(name).clearMessages();
    }

    /**
     * Writes map_<id>.png (128x128, map palette colours, transparent as alpha 0) per map the client
     * holds, and map_<id>.bin (its 16384 raw colour indices); returns the PNG files.
     */
    public List<Path> saveMaps(String name, Path folder) throws IOException {
        Files.createDirectories(folder);
        List<Path> files = new ArrayList<>();
        for (Map.Entry<Integer, byte[]> map : new java.util.TreeMap<>(client(name).maps()).entrySet()) {
            BufferedImage image = new BufferedImage(128, 128, BufferedImage.TYPE_INT_ARGB);
            byte[] colours = map.getValue();
            for (int i = 0; i < colours.length; i++) {
                int argb;
                try {
                    // Colour indices outside the palette become fully transparent pixels here, and
                    // so do the transparent indices MapPalette itself maps to alpha 0. Either way
                    // they look the same in the PNG, and only the .bin file keeps the raw index.
                    argb = MapPalette.getColor(colours[i]).getRGB();
                } catch (IndexOutOfBoundsException e) {
                    argb = 0;
                }
                image.setRGB(i % 128, i / 128, argb);
            }
            Path file = folder.resolve("map_" + map.getKey() + ".png");
            ImageIO.write(image, "png", file.toFile());
            Files.write(folder.resolve("map_" + map.getKey() + ".bin"), colours);
            files.add(file);
        }
        print("[host] saved " + files.size() + " map(s) of " + name + " to " + folder);
        return files;
    }

    public List<String> requestedLibraries() { return List.copyOf(libraries); }
    public List<String> logs() { return List.copyOf(logs); }
    public JavaPlugin plugin() { return plugin; }
    public Server server() { return server; }
    public World world() { return world; }
    public Path serverDir() { return serverDir; }

    // ---------------------------------------------------------------- persistence

    private void loadPlayer(CraftPlayer player, File file) throws IOException, InvalidConfigurationException {
        if (!file.exists()) return;
        YamlConfiguration data = new YamlConfiguration();
        data.load(file);
        player.setOp(data.getBoolean("op", false));
        World w = server.getWorld(data.getString("world", "world"));
        if (w != null) {
            player.teleport(new Location(w, data.getDouble("x"), data.getDouble("y"), data.getDouble("z"),
                    (float) data.getDouble("yaw"), (float) data.getDouble("pitch")));
        }
        // This default applies only when a saved file lacks the key; a player with no file keeps
        // whatever game mode the CraftPlayer starts with. The real server takes a missing player's
        // mode from the server's default game mode, which is survival unless configured.
        player.setGameMode(GameMode.valueOf(data.getString("gamemode", "CREATIVE")));
        ConfigurationSection pdc = data.getConfigurationSection("data");
        if (pdc != null) {
            for (String key : pdc.getKeys(false)) {
                player.getPersistentDataContainer().entries().put(NamespacedKey.fromString(key.replace('|', ':')), pdc.get(key));
            }
        }
    }

    private void savePlayer(CraftPlayer player, File file) {
        YamlConfiguration data = new YamlConfiguration();
        Location l = player.getLocation();
        data.set("name", player.getName());
        data.set("op", player.isOp());
        data.set("world", l.getWorld().getName());
        data.set("x", l.getX());
        data.set("y", l.getY());
        data.set("z", l.getZ());
        data.set("yaw", (double) l.getYaw());
        data.set("pitch", (double) l.getPitch());
        data.set("gamemode", player.getGameMode().name());
        for (Map.Entry<NamespacedKey, Object> entry : player.getPersistentDataContainer().entries().entrySet()) {
            data.set("data." + entry.getKey().toString().replace(':', '|'), entry.getValue());
        }
        try {
            data.save(file);
        } catch (IOException e) {
            throw new IllegalStateException("Could not save player data: " + e.getMessage(), e);
        }
    }

    private File worldFile() { return serverDir.resolve("standin-world.yml").toFile(); }

    private void saveWorld() throws IOException {
        YamlConfiguration data = new YamlConfiguration();
        List<Integer> ids = new ArrayList<>();
        for (MapView view : server.getMaps()) ids.add(view.getId());
        ids.sort(null);
        data.set("maps", ids);
        List<Map<String, Object>> entities = new ArrayList<>();
        for (Entity entity : world.getEntities()) {
            if (!(entity instanceof ItemFrame frame) || !entity.isPersistent()) continue;
            Location l = frame.getLocation();
            Map<String, Object> e = new java.util.LinkedHashMap<>();
            e.put("uuid", frame.getUniqueId().toString());
            e.put("x", l.getX());
            e.put("y", l.getY());
            e.put("z", l.getZ());
            e.put("facing", frame.getFacing().name());
            e.put("visible", frame.isVisible());
            e.put("fixed", frame.isFixed());
            e.put("invulnerable", frame.isInvulnerable());
            if (frame.getItem().getItemMeta() instanceof MapMeta meta && meta.getMapView() != null) e.put("map", meta.getMapView().getId());
            entities.add(e);
        }
        data.set("item-frames", entities);
        data.save(worldFile());
    }

    private void loadWorld() throws IOException, InvalidConfigurationException {
        if (!worldFile().exists()) return;
        YamlConfiguration data = new YamlConfiguration();
        data.load(worldFile());
        for (int id : data.getIntegerList("maps")) server.restoreMap(id);
        for (Map<?, ?> e : data.getMapList("item-frames")) {
            Location l = new Location(world, ((Number) e.get("x")).doubleValue(), ((Number) e.get("y")).doubleValue(), ((Number) e.get("z")).doubleValue());
            ItemFrame frame = new CraftEntity.CraftItemFrame(l, UUID.fromString((String) e.get("uuid")));
            frame.setFacingDirection(BlockFace.valueOf((String) e.get("facing")), true);
            frame.setVisible(Boolean.TRUE.equals(e.get("visible")));
            frame.setFixed(Boolean.TRUE.equals(e.get("fixed")));
            frame.setInvulnerable(Boolean.TRUE.equals(e.get("invulnerable")));
            if (e.get("map") instanceof Number id && server.getMap(id.intValue()) != null) {
                ItemStack item = new ItemStack(Material.FILLED_MAP);
                MapMeta meta = (MapMeta) item.getItemMeta();
                meta.setMapView(server.getMap(id.intValue()));
                item.setItemMeta(meta);
                frame.setItem(item);
            }
            world.addEntity(frame);
        }
    }

    // ---------------------------------------------------------------- console, logging, loader

    private final class Console implements ConsoleCommandSender {
        private final List<String> messages = new ArrayList<>();

        @Override
        public void sendMessage(String message) {
            send(message, message);
        }

        @Override public void sendMessage(Component message) { send(Client.plain(message), Client.shown(message)); }

        private void send(String message, String printed) {
            synchronized (messages) {
                messages.add(message);
            }
            print("[CONSOLE] " + printed);
        }
        @Override public String getName() { return "CONSOLE"; }
        @Override public boolean hasPermission(String name) { return true; }

        List<String> messages() { synchronized (messages) { return List.copyOf(messages); } }
        void clear() { synchronized (messages) { messages.clear(); } }
    }

    private final class ClasspathBuilder implements PluginClasspathBuilder {
        private final Logger pluginLogger;

        ClasspathBuilder(Logger pluginLogger) {
            this.pluginLogger = pluginLogger;
        }

        @Override
        public PluginClasspathBuilder addLibrary(ClassPathLibrary library) {
            if (library instanceof MavenLibraryResolver resolver) {
                for (var dependency : resolver.getDependencies()) {
                    var a = dependency.getArtifact();
                    String coordinates = a.getGroupId() + ":" + a.getArtifactId()
                            + (a.getClassifier().isEmpty() ? "" : ":" + a.getClassifier()) + ":" + a.getVersion();
                    libraries.add(coordinates);
                    print("[host] loader requested library " + coordinates + " (not downloaded by the stand-in)");
                }
            }
            return this;
        }

        @Override
        public PluginProviderContext getContext() {
            return new PluginProviderContext() {
                @Override
                public Logger getLogger() {
                    return new Logger() {
                        @Override public void warn(String m, Object... a) { pluginLogger.warning(Logger.format(m, a)); }
                    };
                }
            };
        }
    }

    private Logger logger(String name) {
        Logger log = Logger.getLogger("standin." + name + "." + System.identityHashCode(this));
        log.setUseParentHandlers(false);
        log.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                String line = "[" + record.getLevel() + "] [" + name + "] " + record.getMessage();
                if (record.getThrown() != null) line += " (" + record.getThrown() + ")";
                logs.add(line);
                print(line);
                if (record.getThrown() != null) record.getThrown().printStackTrace(OUT);
            }

            @Override public void flush() { }
            @Override public void close() { }
        });
        return log;
    }

    static void print(String line) {
        synchronized (OUT) {
            OUT.println(line);
        }
    }

    // ---------------------------------------------------------------- program

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: java -jar mccinema-stubs.jar <plugin.jar> [serverDir]");
            System.exit(2);
        }
        Host host = start(Path.of(args.length > 1 ? args[1] : "server"), new File(args[0]));
        Runtime.getRuntime().addShutdownHook(new Thread(host::stop));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.strip();
            if (line.isEmpty() || line.startsWith("#")) continue;
            try {
                if (!host.handle(line)) break;
            } catch (RuntimeException | IOException e) {
                print("[host] " + e.getMessage());
            }
        }
        host.stop();
        System.exit(0);
    }

    /** One stdin line; false on "stop". */
    private boolean handle(String line) throws IOException {
        String[] words = line.split("\\s+");
        switch (words[0]) {
            case "stop" -> { return false; }
            case "join" -> join(words[1], java.util.Arrays.copyOfRange(words, 2, words.length));
            case "quit" -> quit(words[1]);
            case "as" -> as(words[1], line.substring(line.indexOf(words[1], 2) + words[1].length()).strip());
            case "look" -> look(words[1], Float.parseFloat(words[2]), Float.parseFloat(words[3]));
            case "slot" -> slot(words[1], Integer.parseInt(words[2]));
            case "sneak" -> sneak(words[1]);
            case "tp" -> teleport(words[1], Double.parseDouble(words[2]), Double.parseDouble(words[3]), Double.parseDouble(words[4]));
            case "save-maps" -> saveMaps(words[1], Path.of(words[2]));
            case "wait" -> waitTicks(Long.parseLong(words[1]));
            default -> {
                if (line.startsWith("/")) console(line);
                else print("[host] unknown input; try /mcc ..., as <player> /mcc ..., join <player> [op|deop|protocol=N|decline], quit <player>, look <player> <yaw> <pitch>, slot <player> <n>, tp <player> <x> <y> <z>, sneak <player>, save-maps <player> <folder>, wait <ticks>, stop");
            }
        }
        return true;
    }
}
