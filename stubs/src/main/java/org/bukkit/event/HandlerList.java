// Stand-in for the Paper API (org.bukkit): not the real server; only what MCCinema and bStats call.
package org.bukkit.event;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public class HandlerList {
    public static void unregisterAll(Listener listener) {
        Bukkit.getPluginManager().unregisterAll(listener);
    }

    public static void unregisterAll(Plugin plugin) {
        Bukkit.getPluginManager().unregisterAll(plugin);
    }
}
