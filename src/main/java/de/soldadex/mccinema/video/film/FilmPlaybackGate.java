/*
 * Holds a VideoPlayer back until its playback viewers report the matching decoder pack as loaded,
 * or until a 180-second deadline passes. beforePlay starts a scheduler task that runs tick every
 * 10 ticks, and tick requests the pack for each viewer and counts ready and pending viewers. In
 * fullscreen mode, tick also adds ready viewers to a shared spectator camera. Once it releases
 * startup and calls video.play(), beforePlay returns true, but the task keeps running to request
 * packs, resend paused frames and narrow the fullscreen target list. cancel stops the task and
 * resets all of this state so a new wait can begin.
 */
package de.soldadex.mccinema.video.film;

import de.soldadex.mccinema.MCCinema;
import de.soldadex.mccinema.video.VideoPlayer;

import java.util.Collection;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import net.kyori.adventure.key.Key;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

/**
 * Holds playback back until viewers have loaded a matching decoder pack, or the wait times out.
 */
public final class FilmPlaybackGate {

    /**
     * Measured against System.nanoTime through deadline; the cancellation message quotes this
     * value.
     */
    private static final int PACK_LOAD_TIMEOUT_SECONDS = 180;

    private final MCCinema plugin;
    private final VideoPlayer video;
    private final CommandSender sender;
    private final boolean fullscreen;
    /**
     * Created lazily for the first fullscreen viewer whose pack is loaded, shared by later
     * viewers, and closed only in cancel.
     */
    private FilmSpectatorCamera camera;
    /**
     * Non-null while a wait or a released playback is being monitored; beforePlay uses it to avoid
     * scheduling a second task.
     */
    private volatile BukkitTask monitor;
    private volatile boolean startupReleased;
    private long deadline;
    /**
     * Viewer id to the load generation for which the last frame was already resent, so a paused
     * screen is redrawn once per pack load.
     */
    private final Map<UUID, Long> pausedViewers = new ConcurrentHashMap<>();

    public FilmPlaybackGate(MCCinema plugin, VideoPlayer video, CommandSender sender, boolean fullscreen) {
        this.plugin = plugin;
        this.video = video;
        this.sender = sender;
        this.fullscreen = fullscreen;
    }

    /**
     * Returns true only after tick has released startup; any call while the monitor is running
     * returns false without side effects.
     */
    public boolean beforePlay() {
        if (startupReleased) {
            return true;
        }
        if (monitor != null) {
            return false;
        }
        video.getScreen().updateViewerCache();
        for (Player viewer : video.getPlaybackViewers()) {
            // Clears stale requests and unsupported marks, so the first tick sends the pack again
            // to viewers who have not loaded it.
            plugin.getFilmResourcePack().allowRetry(viewer);
        }
        deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(PACK_LOAD_TIMEOUT_SECONDS);
        sender.sendMessage((fullscreen ? "Fullscreen playback" : "Experimental film") + ": waiting for the client-specific resource pack.");
        // No initial delay, so the first request goes out on the next server tick.
        monitor = plugin.getServer().getScheduler().runTaskTimer(plugin, this::tick, 0L, 10L);
        return false;
    }

    private void tick() {
        // Another player now owns the screen, so this gate stops monitoring and releases its
        // camera.
        if (plugin.getVideoPlayer(video.getScreen()) != video) {
            cancel();
            return;
        }
        video.getScreen().updateViewerCache();
        Collection<Player> viewers = video.getPlaybackViewers();
        int ready = 0;
        int pending = 0;
        for (Player viewer : viewers) {
            boolean experimental = video.getFrameProcessor().isExperimentalFilm();
            // Called on every tick; FilmResourcePack returns early when this viewer already has
            // the same pack requested, so repeats are cheap.
            plugin.getFilmResourcePack().request(viewer, fullscreen, video.getScreen(), experimental);
            boolean loaded = plugin.getFilmResourcePack().isLoaded(viewer, fullscreen, video.getScreen(), experimental);
            if (loaded) {
                ready++;
                if (fullscreen) {
                    try {
                        if (camera == null) {
                            camera = new FilmSpectatorCamera(plugin, video.getScreen(), Key.key("mcc", "fullscreen"));
                        }
                        camera.add(viewer);
                    } catch (RuntimeException failure) {
                        sender.sendMessage("Could not start the fullscreen camera: " + failure.getMessage());
                        // A camera failure stops the video and abandons the rest of this tick.
                        video.stop();
                        return;
                    }
                }
            } else if (!plugin.getFilmResourcePack().isUnsupported(viewer)) pending++;
            if (video.getState() == VideoPlayer.State.PAUSED) {
                long generation = plugin.getFilmResourcePack().loadedGeneration(viewer);
                // put returns the previous generation: a first load of generation 5 returns null
                // and triggers a resend, while the next tick returns 5 and skips it.
                if (generation != 0 && !Objects.equals(
                        pausedViewers.put(viewer.getUniqueId(), generation), generation)) {
                    video.getPacketDispatcher().sendLastFrameToPlayer(viewer, video.getScreen());
                }
            }
        }
        // Limit fullscreen playback to the current viewers once at least one has the pack loaded.
        if (fullscreen && ready > 0 && !video.hasTargetPlayerLimit()) {
            video.setTargetPlayerIds(viewers.stream().map(OfflinePlayer::getUniqueId).toList());
        }
        // After release, only the per-viewer work above continues; the start and timeout decisions
        // are skipped.
        if (startupReleased) {
            return;
        }
        boolean timedOut = System.nanoTime() >= deadline;
        // One ready viewer starts playback as soon as nobody is pending, or at the deadline even
        // if others are still pending; zero ready at the deadline stops the video.
        if (ready > 0 && (pending == 0 || timedOut)) {
            startupReleased = true;
            sender.sendMessage((fullscreen ? "Fullscreen playback" : "Experimental film playback") + " starting for " + ready
                    + " viewer(s) with the resource pack loaded.");
            video.play();
        } else if (timedOut) {
            sender.sendMessage((fullscreen ? "Fullscreen playback" : "Experimental playback") + " cancelled: no viewer loaded the resource pack within "
                    + PACK_LOAD_TIMEOUT_SECONDS + " seconds.");
            video.stop();
        }
    }

    /**
     * Safe to call repeatedly: a null monitor or camera is skipped, and the fields are reset so
     * beforePlay schedules afresh.
     */
    public void cancel() {
        if (monitor != null) {
            monitor.cancel();
        }
        monitor = null;
        startupReleased = false;
        pausedViewers.clear();
        if (camera != null) camera.close();
        camera = null;
    }
}
