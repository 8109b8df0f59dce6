/*
 * Runs the plug-in's start-up and shutdown and keeps the registry of video players, one per
 * screen. onEnable sets the static instance first and then builds the managers, listeners,
 * commands and metrics in order. onDisable stops every registered player and then shuts down pack
 * hosting and the download manager. Commands and other code reach the managers through getInstance
 * and the getters. They create, look up and forget a screen's player through createVideoPlayer,
 * getVideoPlayer and removeVideoPlayer.
 */
package de.soldadex.mccinema;

import de.soldadex.mccinema.commands.MCCCommandBrigadier;
import de.soldadex.mccinema.download.YoutubeDownloadManager;
import de.soldadex.mccinema.metrics.MCCMetrics;
import de.soldadex.mccinema.resourcepack.ResourcePackManager;
import de.soldadex.mccinema.screen.Screen;
import de.soldadex.mccinema.screen.ScreenManager;
import de.soldadex.mccinema.video.SubtitleSettingsManager;
import de.soldadex.mccinema.video.VideoPlayer;
import de.soldadex.mccinema.video.VideoTransformEditor;
import de.soldadex.mccinema.video.film.FilmResourcePack;
import de.soldadex.mccinema.video.film.FilmSpectatorCamera;

import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The plug-in: owns the managers, the command tree and one video player per playing screen.
 */
public final class MCCinema extends JavaPlugin {

    /**
     * Null until onEnable runs. The command classes read it in their field initialisers, so they
     * must be created after this is set.
     */
    private static MCCinema instance;

    /**
     * A concurrent map, because players are looked up, added and removed outside the enable and
     * disable callbacks. It holds at most one player per screen, since createVideoPlayer replaces
     * any earlier one.
     */
    private final Map<Screen, VideoPlayer> videoPlayers = new ConcurrentHashMap<>();
    private ScreenManager screenManager;
    private YoutubeDownloadManager youtubeDownloadManager;
    private SubtitleSettingsManager subtitleSettingsManager;
    private VideoTransformEditor videoTransformEditor;
    private FilmResourcePack filmResourcePack;
    private ResourcePackManager resourcePackManager;
    private MCCMetrics metrics;

    public static MCCinema getInstance() {
        return instance;
    }

    @Override
    public void onEnable() {
        // Set before anything else so that any code run during the rest of enabling, such as
        // command registration, sees the instance.
        instance = this;
        saveDefaultConfig();
        screenManager = new ScreenManager(this);
        youtubeDownloadManager = new YoutubeDownloadManager(this);
        youtubeDownloadManager.start();
        subtitleSettingsManager = new SubtitleSettingsManager(this);
        videoTransformEditor = new VideoTransformEditor(this);
        getServer().getPluginManager().registerEvents(videoTransformEditor, this);
        filmResourcePack = new FilmResourcePack(this);
        getServer().getPluginManager().registerEvents(filmResourcePack, this);
        // When this is disabled the field stays null. AudioTrack.prepare then refuses to prepare
        // sound, and onDisable skips its shutdown.
        if (getConfig().getBoolean("resourcepack.enabled", true)) {
            resourcePackManager = new ResourcePackManager(this);
        }
        getServer().getPluginManager().registerEvents(new PlayerJoinListener(this), this);
        getLifecycleManager().registerEventHandler(LifecycleEvents.COMMANDS,
                event -> MCCCommandBrigadier.register(event.registrar()));
        metrics = new MCCMetrics(this);
        metrics.start();
        getLogger().info("Loaded " + screenManager.getAllScreens().size() + " screen(s).");
    }

    @Override
    public void onDisable() {
        // Iterates over a snapshot of the values, so changes to the map while players are stopping
        // do not affect the loop.
        for (VideoPlayer player : List.copyOf(videoPlayers.values())) {
            player.stop();
        }
        // Null checks cover the disabled resource-pack setting and an onEnable that did not reach
        // these assignments.
        if (resourcePackManager != null) resourcePackManager.shutdown();
        if (youtubeDownloadManager != null) youtubeDownloadManager.shutdown();
    }

    /**
     * Restores a fullscreen camera left over from a crash or disconnect. A playing screen sends
     * its picture to a new viewer by itself.
     */
    public void onPlayerJoin(PlayerJoinEvent event) {
        FilmSpectatorCamera.restoreMarkedViewer(this, event.getPlayer());
    }

    /** The screen's player, or null when nothing was started on it. */
    public VideoPlayer getVideoPlayer(Screen screen) {
        return videoPlayers.get(screen);
    }

    /** Stops the screen's current player, if any, and registers a new one for it. */
    public VideoPlayer createVideoPlayer(Screen screen) {
        // Stops the old player before it is replaced, so two players never draw on one screen
        // through this method.
        VideoPlayer previous = videoPlayers.get(screen);
        if (previous != null) previous.stop();
        VideoPlayer player = new VideoPlayer(this, screen);
        videoPlayers.put(screen, player);
        return player;
    }

    /** Forgets the player if it is still the one registered for its screen. */
    public void removeVideoPlayer(VideoPlayer player) {
        // The two-argument remove only removes the entry if it still maps to this exact player. A
        // player stopping after createVideoPlayer replaced it therefore cannot unregister its
        // successor.
        videoPlayers.remove(player.getScreen(), player);
    }

    /** Players that are loading, playing or paused. */
    public int getActivePlaybackCount() {
        // Other states are not counted, so a finished player still in the map does not count
        // towards the total.
        int count = 0;
        for (VideoPlayer player : videoPlayers.values()) {
            VideoPlayer.State state = player.getState();
            if (state == VideoPlayer.State.LOADING || state == VideoPlayer.State.PLAYING || state == VideoPlayer.State.PAUSED) count++;
        }
        return count;
    }

    public ScreenManager getScreenManager() {
        return screenManager;
    }

    public YoutubeDownloadManager getYoutubeDownloadManager() {
        return youtubeDownloadManager;
    }

    public SubtitleSettingsManager getSubtitleSettingsManager() {
        return subtitleSettingsManager;
    }

    public VideoTransformEditor getVideoTransformEditor() {
        return videoTransformEditor;
    }

    public FilmResourcePack getFilmResourcePack() {
        return filmResourcePack;
    }

    /** Null when resourcepack.enabled is false. */
    public ResourcePackManager getResourcePackManager() {
        return resourcePackManager;
    }

    public MCCMetrics getMetrics() {
        return metrics;
    }
}
