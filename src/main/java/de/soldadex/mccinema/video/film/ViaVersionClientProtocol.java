/*
 * Returns the client protocol version that ViaVersion reports for a player, looked up by UUID.
 */
package de.soldadex.mccinema.video.film;

import com.viaversion.viaversion.api.Via;

import org.bukkit.entity.Player;

final class ViaVersionClientProtocol {

    private ViaVersionClientProtocol() {
    }

    static int get(Player player) {
        return Via.getAPI().getPlayerVersion(player.getUniqueId());
    }
}
