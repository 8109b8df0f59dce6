// Stand-in for the Paper API (org.bukkit): not the real server; only what MCCinema and bStats call.
package org.bukkit.entity;

import java.util.Set;
import java.util.UUID;
import net.kyori.adventure.key.Key;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.SoundCategory;
import org.bukkit.command.CommandSender;
import org.bukkit.util.RayTraceResult;

public interface Player extends Entity, CommandSender, OfflinePlayer {
    @Override
    String getName();

    @Override
    UUID getUniqueId();

    RayTraceResult rayTraceBlocks(double maxDistance);

    GameMode getGameMode();

    void setGameMode(GameMode mode);

    Entity getSpectatorTarget();

    void setSpectatorTarget(Entity entity);

    void saveData();

    int getProtocolVersion();

    /** Post-processing effects the client applies (client-side shader keys). */
    Set<Key> postEffects();

    void addResourcePack(UUID id, String url, byte[] hash, String prompt, boolean force);

    void removeResourcePack(UUID id);

    void playSound(Location location, String sound, SoundCategory category, float volume, float pitch);

    void stopSound(String sound, SoundCategory category);
}
