/*
 * Puts players into spectator mode, locked onto an empty text-display anchor in front of a screen,
 * and later returns them to where they were. The constructor works out a viewing distance from the
 * screen's size, shortens it to keep clear of walls, spawns the anchor and registers this instance
 * as a listener. add stores the player's location, game mode and spectator target in memory and
 * also as a string marker in persistent data that is saved to disk before the player is moved.
 * remove, quit handling and close restore that state and delete the marker. A marker left behind
 * by a failed restore or a crash is applied by the static restoreMarkedViewer.
 */
package de.soldadex.mccinema.video.film;

import com.destroystokyo.paper.event.player.PlayerStopSpectatingEntityEvent;

import de.soldadex.mccinema.MCCinema;
import de.soldadex.mccinema.screen.Screen;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.text.Component;

import org.bukkit.FluidCollisionMode;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

/**
 * Moves playable viewers into spectator mode in front of a normal in-world screen.
 *
 * <p>The camera is framed outward from the screen facing with a fixed field of view, so 16:9
 * films fill the screen without requiring an extra per-screen camera setup.
 */
public final class FilmSpectatorCamera implements Listener {

    // Minecraft's default vertical field of view.
    private static final double REFERENCE_VERTICAL_FOV = Math.toRadians(70);
    // 16:9 reference aspect ratio.
    private static final double REFERENCE_ASPECT_RATIO = 16.0d / 9.0d;
    // Upper bound for how far the camera backs away from the screen.
    private static final double MAX_CAMERA_DISTANCE = 16.0d;
    // A small forward offset prevents the center ray from immediately hitting the screen itself.
    private static final double SCREEN_RAY_OFFSET = 0.25d;
    // Distance kept between the camera and the first blocking wall.
    private static final double WALL_CLEARANCE = 0.75d;
    /**
     * Fixed post-effect key used by the static restore path, which has no camera instance to take
     * the key from.
     */
    private static final String POST_EFFECT = "mcc:fullscreen";

    private final MCCinema plugin;
    private final Key postEffect;
    private final TextDisplay anchor;
    /**
     * Maps each attached viewer's UUID to the state they had before joining. An entry exists only
     * while the viewer is attached.
     */
    private final Map<UUID, PreviousView> viewers = new HashMap<>();
    private boolean closed;

    /**
     * spectatorTarget is null when the player was not spectating an entity.
     */
    private record PreviousView(Location location, GameMode gameMode, UUID spectatorTarget) {}

    public FilmSpectatorCamera(MCCinema plugin, Screen screen, Key postEffect) {
        this.plugin = plugin;
        this.postEffect = postEffect;
        Location screenCenter = screen.getCenterLocation();
        if (screenCenter == null || screenCenter.getWorld() == null || screen.getFacing() == null) {
            throw new IllegalArgumentException("Screen has no camera position");
        }
        Vector toViewer = screen.getFacing().getOppositeFace().getDirection();
        // The distance at which an extent fills the view is extent / (2·tan(fov/2)); for width,
        // the horizontal extent is divided by the aspect ratio as well. Example: width 4, height 3
        // gives tan(35°)≈0.700, widthDistance≈4/2.49≈1.61 and heightDistance≈3/1.40≈2.14, so
        // usableDistance is 2.14.
        double tangent = Math.tan(REFERENCE_VERTICAL_FOV / 2);
        double widthDistance = screen.getMapWidth()
                / (2 * tangent * REFERENCE_ASPECT_RATIO);
        double heightDistance = screen.getMapHeight() / (2 * tangent);
        // The larger distance is used so both dimensions fit. It is floored at 1.25 and capped at
        // MAX_CAMERA_DISTANCE.
        double usableDistance = Math.min(
                MAX_CAMERA_DISTANCE,
                Math.max(1.25d, Math.max(widthDistance, heightDistance)));
        Location rayOrigin = screenCenter.clone().add(toViewer.clone().multiply(SCREEN_RAY_OFFSET));
        RayTraceResult hit = screenCenter.getWorld().rayTraceBlocks(
                rayOrigin,
                toViewer,
                usableDistance + WALL_CLEARANCE,
                FluidCollisionMode.NEVER,
                true);
        if (hit != null) {
            // The distance is measured from the screen center, not from the offset ray origin.
            // With usableDistance 2.14 and a wall 2.0 away, the result is 2.0−0.75=1.25.
            double wallDistance = hit.getHitPosition().distance(screenCenter.toVector());
            usableDistance = Math.min(usableDistance, wallDistance - WALL_CLEARANCE);
        }
        // A wall closer than 1.25 leaves less than 0.5, and construction fails before any entity
        // is spawned.
        if (usableDistance < 0.5d) {
            throw new IllegalArgumentException("No clear space in front of the screen for a camera");
        }

        // multiply changes toViewer in place. This is harmless because toViewer is not read again.
        Location cameraLocation = screenCenter.clone().add(toViewer.multiply(usableDistance));
        // Points the camera back at the screen center.
        cameraLocation.setDirection(screenCenter.toVector().subtract(cameraLocation.toVector()));
        // A lightweight anchor entity used as the player's spectator target.
        this.anchor = screenCenter.getWorld().spawn(cameraLocation, TextDisplay.class, display -> {
            display.text(Component.empty());
            // Not persistent, so the anchor is not saved with the chunk. close removes it
            // explicitly.
            display.setPersistent(false);
            display.setInvulnerable(true);
            display.setGravity(false);
        });
        // close unregisters this listener again.
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
    }

    /**
     * Saves and replaces the viewer's current camera state for the lifetime of this camera.
     *
     * <p>The previous state is written to the player's file immediately. Normal completion removes
     * it; if restoring fails or the server stops unexpectedly, it is retained for restoration on the
     * next login.
     */
    public void add(Player player) {
        // Joining a closed camera, or joining twice, does nothing.
        if (closed || viewers.containsKey(player.getUniqueId())) {
            return;
        }
        NamespacedKey returnKey = returnKey(plugin);
        // A leftover marker from an earlier session must be applied first. If that fails, or the
        // marker is still present afterwards, joining is refused so the older return data is not
        // overwritten.
        if (player.getPersistentDataContainer().has(returnKey, PersistentDataType.STRING)
                && (!restoreMarkedViewer(plugin, player)
                || player.getPersistentDataContainer().has(returnKey, PersistentDataType.STRING))) {
            throw new IllegalStateException("Could not restore the previous fullscreen camera session");
        }
        Entity previousTarget = player.getSpectatorTarget();
        PreviousView previous = new PreviousView(
                player.getLocation().clone(),
                player.getGameMode(),
                previousTarget == null ? null : previousTarget.getUniqueId());
        // The marker is written and saved before anything changes, so a crash mid-session still
        // leaves return data on disk.
        player.getPersistentDataContainer().set(
                returnKey,
                PersistentDataType.STRING,
                serialize(previous));
        try {
            player.saveData();
        } catch (RuntimeException exception) {
            // If the save fails, the marker is dropped so no stale return point outlives the
            // failed join.
            player.getPersistentDataContainer().remove(returnKey);
            throw exception;
        }
        // Registered before moving the player so that remove in the catch block finds the entry
        // and undoes partial changes.
        viewers.put(player.getUniqueId(), previous);
        try {
            if (!player.teleport(anchor.getLocation())) {
                throw new IllegalStateException("Camera teleport was cancelled");
            }
            player.setGameMode(GameMode.SPECTATOR);
            player.setSpectatorTarget(anchor);
            player.postEffects().add(postEffect);
        } catch (RuntimeException exception) {
            // No viewer remains attached to this camera after the original failure is reported.
            try {
                remove(player);
            } catch (RuntimeException removalFailure) {
                exception.addSuppressed(removalFailure);
            }
            throw exception;
        }
    }

    public void remove(Player player) {
        // The entry is removed before restoring so that onStopSpectating no longer cancels the
        // detach done inside restore.
        PreviousView previous = viewers.remove(player.getUniqueId());
        if (previous == null) {
            return;
        }
        try {
            restore(player, previous, plugin, postEffect);
        } catch (RuntimeException exception) {
            // Put back on failure so a later remove or close can retry.
            viewers.put(player.getUniqueId(), previous);
            throw exception;
        }
    }

    /**
     * Applies a pending return saved in the player's data.
     *
     * @return {@code true} when a saved return was applied; {@code false} when none was saved or
     *         restoring failed, which leaves the saved marker in place for the next login
     */
    public static boolean restoreMarkedViewer(MCCinema plugin, Player player) {
        NamespacedKey key = returnKey(plugin);
        String serialized = player.getPersistentDataContainer().get(key, PersistentDataType.STRING);
        if (serialized == null) {
            return false;
        }
        try {
            // Any parse error from deserialize is a RuntimeException and lands in the catch below,
            // keeping the marker.
            restore(player, deserialize(plugin, player, serialized),
                    plugin, Key.key(POST_EFFECT));
            plugin.getLogger().info("Restored fullscreen camera state for " + player.getName());
            return true;
        } catch (RuntimeException exception) {
            plugin.getLogger().warning("Could not restore fullscreen camera for " + player.getName()
                    + "; return marker retained: " + exception.getMessage());
            return false;
        }
    }

    private static void restore(Player player, PreviousView previous, MCCinema plugin, Key postEffect) {
        if (player.getGameMode() == GameMode.SPECTATOR) {
            player.setSpectatorTarget(null);
        }
        if (!player.teleport(previous.location())) {
            throw new IllegalStateException("Return teleport was cancelled");
        }
        player.setGameMode(previous.gameMode());
        // The player only re-spectates the earlier target if they were spectating before and the
        // entity is still loaded and valid. Otherwise they stay free in their restored mode.
        if (previous.gameMode() == GameMode.SPECTATOR && previous.spectatorTarget() != null) {
            Entity target = plugin.getServer().getEntity(previous.spectatorTarget());
            if (target != null && target.isValid()) {
                player.setSpectatorTarget(target);
            }
        }
        player.postEffects().remove(postEffect);
        NamespacedKey key = returnKey(plugin);
        // The old marker value is kept so it can be written back if saving fails, which lets the
        // next login retry.
        String marker = player.getPersistentDataContainer().get(key, PersistentDataType.STRING);
        player.getPersistentDataContainer().remove(key);
        try {
            player.saveData();
        } catch (RuntimeException exception) {
            if (marker != null) {
                player.getPersistentDataContainer().set(key, PersistentDataType.STRING, marker);
            }
            throw exception;
        }
    }

    private static NamespacedKey returnKey(MCCinema plugin) {
        return new NamespacedKey(plugin, "fullscreen_camera_return");
    }

    private static String serialize(PreviousView previous) {
        Location location = previous.location();
        // Format: version|worldUID|x|y|z|yaw|pitch|GAMEMODE|target, always 9 fields. The last
        // field is empty when there is no target.
        return "1|" + location.getWorld().getUID() + "|" + location.getX() + "|" + location.getY()
                + "|" + location.getZ() + "|" + location.getYaw() + "|" + location.getPitch()
                + "|" + previous.gameMode().name() + "|"
                + (previous.spectatorTarget() == null ? "" : previous.spectatorTarget());
    }

    private static PreviousView deserialize(MCCinema plugin, Player player, String serialized) {
        // The limit -1 keeps the trailing empty field, so a marker without a target still splits
        // into 9 parts.
        String[] parts = serialized.split("\\|", -1);
        if (parts.length != 9 || !parts[0].equals("1")) {
            throw new IllegalArgumentException("Invalid fullscreen camera return marker");
        }
        World world = plugin.getServer().getWorld(UUID.fromString(parts[1]));
        Location location;
        // If the saved world is not loaded, the player goes to the spawn of the world they are in
        // now.
        if (world == null) {
            location = player.getWorld().getSpawnLocation();
            plugin.getLogger().warning("Original fullscreen camera world is unavailable for "
                    + player.getName() + "; returning to the current world spawn");
        } else {
            location = new Location(
                    world,
                    Double.parseDouble(parts[2]),
                    Double.parseDouble(parts[3]),
                    Double.parseDouble(parts[4]),
                    Float.parseFloat(parts[5]),
                    Float.parseFloat(parts[6]));
        }
        UUID target = parts[8].isEmpty() ? null : UUID.fromString(parts[8]);
        return new PreviousView(location, GameMode.valueOf(parts[7]), target);
    }

    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        HandlerList.unregisterAll(this);
        // Iterates over a copy because remove modifies viewers.
        for (UUID uuid : List.copyOf(viewers.keySet())) {
            Player player = plugin.getServer().getPlayer(uuid);
            // Offline viewers are skipped. Their saved marker stays on disk for their next login.
            if (player != null && player.isOnline()) {
                try {
                    remove(player);
                } catch (RuntimeException exception) {
                    plugin.getLogger().warning("Fullscreen camera return failed for "
                            + player.getName() + "; the saved marker will retry on login: "
                            + exception.getMessage());
                }
            }
        }
        // Failed removals put entries back, so the map is cleared here regardless.
        viewers.clear();
        anchor.remove();
    }

    @EventHandler
    public void onStopSpectating(PlayerStopSpectatingEntityEvent event) {
        // Stops an attached viewer from leaving the anchor. Only spectating of this camera's
        // anchor is held.
        if (!closed && viewers.containsKey(event.getPlayer().getUniqueId())
                && event.getSpectatorTarget().getUniqueId().equals(anchor.getUniqueId())) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        try {
            // This does nothing for players who are not viewers of this camera.
            remove(event.getPlayer());
        } catch (RuntimeException exception) {
            plugin.getLogger().warning("Fullscreen camera return failed for "
                    + event.getPlayer().getName() + "; the saved marker will retry on login: "
                    + exception.getMessage());
        }
    }
}
