// Stand-in for the Paper API (com.destroystokyo.paper): not the real server; only what MCCinema calls.
package com.destroystokyo.paper.event.player;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.player.PlayerEvent;

/**
 * Unlike Paper's event, this declares no getHandlers or static getHandlerList.
 */
public class PlayerStopSpectatingEntityEvent extends PlayerEvent implements Cancellable {
    private final Entity spectatorTarget;
    private boolean cancelled;

    public PlayerStopSpectatingEntityEvent(Player player, Entity spectatorTarget) {
        super(player);
        this.spectatorTarget = spectatorTarget;
    }

    public Entity getSpectatorTarget() { return spectatorTarget; }

    @Override
    public boolean isCancelled() { return cancelled; }

    public void setCancelled(boolean cancel) { cancelled = cancel; }
}
