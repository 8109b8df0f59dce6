// Stand-in for the Paper API (org.bukkit): not the real server; only what MCCinema and bStats call.
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.map.MapView;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

/** The server's state; the stand-in host fills it and runs its main thread. */
public class Server {
    public static final int PROTOCOL_VERSION = 777;

    private final Logger logger;
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler;
    private final List<World> worlds = new CopyOnWriteArrayList<>();
    private final Map<UUID, Player> players = new ConcurrentHashMap<>();
    private final Map<Integer, MapView> maps = new ConcurrentHashMap<>();
    private final AtomicInteger nextMapId = new AtomicInteger();
    private final Map<String, String> permissionDefaults = new ConcurrentHashMap<>();
    private ConsoleCommandSender console;
    private volatile Thread mainThread;

    public Server(Logger logger) {
        this.logger = logger;
        this.scheduler = new BukkitScheduler(logger);
    }

    public String getName() { return "StandIn"; }
    public String getVersion() { return "stand-in (MC: 26.3)"; }
    /**
     * Fixed at false, unlike Bukkit, which reports the server's online-mode setting.
     */
    public boolean getOnlineMode() { return false; }
    public Logger getLogger() { return logger; }
    public PluginManager getPluginManager() { return pluginManager; }
    public BukkitScheduler getScheduler() { return scheduler; }
    public ConsoleCommandSender getConsoleSender() { return console; }
    public void setConsoleSender(ConsoleCommandSender console) { this.console = console; }
    public void setMainThread(Thread thread) { mainThread = thread; }
    public boolean isPrimaryThread() { return Thread.currentThread() == mainThread; }

    public void addWorld(World world) { worlds.add(world); }

    public World getWorld(String name) {
        for (World w : worlds) if (w.getName().equals(name)) return w;
        return null;
    }

    public World getWorld(UUID id) {
        for (World w : worlds) if (w.getUID().equals(id)) return w;
        return null;
    }

    public Collection<? extends Player> getOnlinePlayers() { return List.copyOf(players.values()); }
    public Player getPlayer(UUID id) { return players.get(id); }

    /**
     * Bukkit's getPlayer(String) also falls back to an online player whose name starts with the
     * given text; here only a whole name, ignoring case, is found.
     */
    public Player getPlayer(String name) {
        for (Player p : players.values()) if (p.getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    public Player getPlayerExact(String name) { return getPlayer(name); }
    public void addPlayer(Player player) { players.put(player.getUniqueId(), player); }
    public void removePlayer(Player player) { players.remove(player.getUniqueId()); }

    public Entity getEntity(UUID id) {
        for (World w : worlds) for (Entity e : w.getEntities()) if (e.getUniqueId().equals(id)) return e;
        return null;
    }

    public MapView createMap(World world) {
        // The world argument is ignored, whereas Bukkit ties the new map to that world.
        MapView view = new MapView(nextMapId.getAndIncrement());
        maps.put(view.getId(), view);
        return view;
    }

    public MapView getMap(int id) { return maps.get(id); }

    public Collection<MapView> getMaps() { return List.copyOf(maps.values()); }

    /** Host: recreates a saved map under its old id. */
    public MapView restoreMap(int id) {
        MapView view = new MapView(id);
        maps.put(id, view);
        nextMapId.accumulateAndGet(id + 1, Math::max);
        return view;
    }

    /** Permission defaults from the plug-in descriptor: true, false, op or "not op". */
    public void setPermissionDefault(String permission, String value) { permissionDefaults.put(permission, value); }

    public boolean permissionDefault(String permission, boolean op) {
        String value = permissionDefaults.get(permission);
        if (value == null) return op;
        // Bukkit's PermissionDefault also accepts spellings such as "notadmin", "isop" or "not_op"
        // and rejects unknown values; here those fall to the default branch and give op.
        return switch (value.toLowerCase(java.util.Locale.ROOT)) {
            case "true" -> true;
            case "false" -> false;
            case "not op", "!op", "notop" -> !op;
            default -> op;
        };
    }
}
