// Stand-in for the Paper API (org.bukkit): not the real server; only what MCCinema and bStats call.
package org.bukkit.entity;

import java.util.Set;
import java.util.UUID;
import net.kyori.adventure.key.Key;
import org.bukkit.FluidCollisionMode;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.SoundCategory;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.util.RayTraceResult;

public interface Player extends Entity, CommandSender, OfflinePlayer {
    @Override
    String getName();

    @Override
    UUID getUniqueId();

    Location getEyeLocation();

    Block getTargetBlockExact(int maxDistance);

    Block getTargetBlockExact(int maxDistance, FluidCollisionMode fluidCollisionMode);

    RayTraceResult rayTraceBlocks(double maxDistance);

    RayTraceResult rayTraceBlocks(double maxDistance, FluidCollisionMode fluidCollisionMode);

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

    void removeResourcePacks();

    void playSound(Location location, String sound, float volume, float pitch);

    void playSound(Location location, String sound, SoundCategory category, float volume, float pitch);

    void playSound(Entity entity, String sound, SoundCategory category, float volume, float pitch);

    void stopSound(String sound);

    void stopSound(String sound, SoundCategory category);

    void stopAllSounds();

    PlayerInventory getInventory();

    void setOp(boolean op);
}
