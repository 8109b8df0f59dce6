/*
 * Passes Bukkit's join event straight to the plugin instance, which holds the actual join
 * handling; Bukkit only calls it once registered.
 */
package de.soldadex.mccinema;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

/**
 * Forwards player join events to the plugin.
 */
public class PlayerJoinListener implements Listener {

    private final MCCinema plugin;

    public PlayerJoinListener(MCCinema plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        plugin.onPlayerJoin(event);
    }
}
