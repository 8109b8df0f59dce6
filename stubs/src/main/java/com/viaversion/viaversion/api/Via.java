// Stand-in for the ViaVersion API (com.viaversion.viaversion.api): only what MCCinema calls.
package com.viaversion.viaversion.api;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public final class Via {
    private Via() {
    }

    /** Answers with the protocol each stand-in player joined with. */
    public static ViaAPI<Player> getAPI() {
        return uuid -> {
            Player player = Bukkit.getPlayer(uuid);
            return player == null ? -1 : player.getProtocolVersion();
        };
    }
}
