// Stand-in for the Paper API (org.bukkit): not the real server; only what MCCinema and bStats call.
package org.bukkit;

import java.util.Collection;
import java.util.UUID;
import java.util.logging.Logger;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.map.MapView;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {
    /**
     * Bukkit's setServer refuses to replace a server once one is set; this stub's setter
     * overwrites or clears it at any time.
     */
    private static Server server;

    private Bukkit() {
    }

    public static Server getServer() { return server; }

    /** Set by the stand-in host when it starts (and cleared when it stops). */
    public static void setServer(Server server) { Bukkit.server = server; }

    public static String getName() { return server.getName(); }
    public static String getVersion() { return server.getVersion(); }
    public static boolean getOnlineMode() { return server.getOnlineMode(); }
    public static Collection<? extends Player> getOnlinePlayers() { return server.getOnlinePlayers(); }
    public static Player getPlayer(UUID id) { return server.getPlayer(id); }
    public static Player getPlayerExact(String name) { return server.getPlayerExact(name); }
    public static World getWorld(String name) { return server.getWorld(name); }
    public static BukkitScheduler getScheduler() { return server.getScheduler(); }
    public static PluginManager getPluginManager() { return server.getPluginManager(); }
    public static MapView createMap(World world) { return server.createMap(world); }
    public static MapView getMap(int id) { return server.getMap(id); }
    public static Logger getLogger() { return server.getLogger(); }
    public static ConsoleCommandSender getConsoleSender() { return server.getConsoleSender(); }
    public static boolean isPrimaryThread() { return server.isPrimaryThread(); }
}
