/*
 * Registers bStats charts and keeps the counters that recordPlayback and recordDownload feed. Some
 * charts are computed from current state each time bStats asks for them: the config, the screen
 * manager and the download manager. The event charts instead report counts collected since the
 * previous request, because reading them also resets them through getAndSet or drain. The counters
 * are atomic integers held in concurrent maps, so recording and draining can interleave across
 * threads. start() registers everything once, and the suppliers run later when bStats collects
 * data.
 */
package de.soldadex.mccinema.metrics;

import de.soldadex.mccinema.MCCinema;
import org.bstats.bukkit.Metrics;
import org.bstats.charts.AdvancedPie;
import org.bstats.charts.SimplePie;
import org.bstats.charts.SingleLineChart;
import de.soldadex.mccinema.download.YoutubeDownloadManager;
import de.soldadex.mccinema.screen.Screen;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

/**
 * Collects the plugin's bStats metrics.
 */
public final class MCCMetrics {

    private final MCCinema plugin;
    /**
     * Number of playbacks since the chart last read it. The chart resets it to zero.
     */
    private final AtomicInteger playbacks = new AtomicInteger();
    private final AtomicInteger downloads = new AtomicInteger();
    /**
     * One counter per category label. The keys come only from the fixed strings used in
     * recordPlayback.
     */
    private final Map<String, AtomicInteger> playbackSources = new ConcurrentHashMap<>();
    private final Map<String, AtomicInteger> playbackModes = new ConcurrentHashMap<>();
    private final Map<String, AtomicInteger> playbackFilm = new ConcurrentHashMap<>();
    private final Map<String, AtomicInteger> playbackFullscreen = new ConcurrentHashMap<>();
    private final Map<String, AtomicInteger> playbackAudio = new ConcurrentHashMap<>();
    private final Map<String, AtomicInteger> playbackVideoResolutions = new ConcurrentHashMap<>();

    public MCCMetrics(MCCinema plugin) {
        this.plugin = plugin;
    }

    /**
     * Each lambda runs when bStats gathers data, not now, so it sees the state at collection time.
     */
    public void start() {
        Metrics metrics = new Metrics(plugin, SERVICE_ID);
        metrics.addCustomChart(new SingleLineChart("screens", () -> screens().size()));
        metrics.addCustomChart(new AdvancedPie("screen_resolution", () ->
                countScreens(screen -> resolutionClass(screen.getPixelHeight()))));
        metrics.addCustomChart(new AdvancedPie("screen_aspect_ratio", () ->
                countScreens(screen -> screen.getAspectRatio().getDisplayName())));
        metrics.addCustomChart(new SimplePie("dithering_mode", () ->
                plugin.getConfig().getString("dithering.mode", "FLOYD_STEINBERG_REDUCED")));
        // Reports "Disabled" when the resource pack is turned off.
        metrics.addCustomChart(new SimplePie("resource_pack_mode", () ->
                plugin.getConfig().getBoolean("resourcepack.enabled", true)
                        ? plugin.getConfig().getString("resourcepack.mode", "MCPACKS") : "Disabled"));
        // Null when the download manager does not exist yet.
        metrics.addCustomChart(new SimplePie("ffmpeg_source", () -> {
            YoutubeDownloadManager downloadManager = plugin.getYoutubeDownloadManager();
            return downloadManager == null ? null : downloadManager.ffmpegSource();
        }));
        metrics.addCustomChart(new SimplePie("yt_dlp_setup", this::ytDlpSetup));
        metrics.addCustomChart(new SimplePie("yt_dlp_channel", () -> {
            YoutubeDownloadManager downloadManager = plugin.getYoutubeDownloadManager();
            return downloadManager != null && downloadManager.isReady()
                    ? plugin.getConfig().getString("youtube.tools.yt-dlp-channel", "stable").toLowerCase(Locale.ROOT)
                    : null;
        }));
        metrics.addCustomChart(new SimplePie("javascript_runtime", this::javaScriptRuntime));
        // getAndSet reads and clears in one atomic step, so an increment cannot fall between the
        // read and the reset.
        metrics.addCustomChart(new SingleLineChart("playbacks", () -> playbacks.getAndSet(0)));
        // The current number of active playbacks, which is not reset after reading.
        metrics.addCustomChart(new SingleLineChart("active_playbacks", plugin::getActivePlaybackCount));
        metrics.addCustomChart(new SingleLineChart("downloads", () -> downloads.getAndSet(0)));
        metrics.addCustomChart(new AdvancedPie("playback_source", () -> drain(playbackSources)));
        metrics.addCustomChart(new AdvancedPie("playback_mode", () -> drain(playbackModes)));
        metrics.addCustomChart(new AdvancedPie("playback_film", () -> drain(playbackFilm)));
        metrics.addCustomChart(new AdvancedPie("playback_fullscreen", () -> drain(playbackFullscreen)));
        metrics.addCustomChart(new AdvancedPie("playback_audio", () -> drain(playbackAudio)));
        metrics.addCustomChart(new AdvancedPie("playback_video_resolution", () -> drain(playbackVideoResolutions)));
    }

    /**
     * Each call adds one to the total and one to every category map. The resolution map is the
     * exception and is skipped when videoHeight is 0 or negative.
     */
    public void recordPlayback(boolean liveStream, boolean dcp, boolean film, boolean fullscreen,
                               boolean audio, int videoHeight) {
        playbacks.incrementAndGet();
        // liveStream takes priority over dcp. A call with both flags set counts as "Livestream".
        increment(playbackSources, liveStream ? "Livestream" : dcp ? "DCP" : "Video file");
        // The nested ternaries map film and fullscreen to four labels. For example, film=false
        // with fullscreen=true gives "Fullscreen maps".
        String mode = film ? fullscreen ? "Fullscreen film" : "Film" : fullscreen ? "Fullscreen maps" : "Maps";
        increment(playbackModes, mode);
        increment(playbackFilm, film ? "Experimental film" : "Dithered maps");
        increment(playbackFullscreen, fullscreen ? "Fullscreen" : "In-world screen");
        increment(playbackAudio, audio ? "With audio" : "Without audio");
        if (videoHeight > 0) increment(playbackVideoResolutions, resolutionClass(videoHeight));
    }

    public void recordDownload() {
        downloads.incrementAndGet();
    }

    /** Classifies the yt-dlp setup state for metrics. */
    private String ytDlpSetup() {
        YoutubeDownloadManager downloadManager = plugin.getYoutubeDownloadManager();
        if (downloadManager == null || !downloadManager.hasUserConsent()) return "Not set up";
        if (downloadManager.isReady()) return "Set up";
        if (downloadManager.isInitializing()) return "Setting up";
        return downloadManager.initializationFailure() == null ? "Not set up" : "Setup failed";
    }

    /**
     * Null when no ready manager exists. Otherwise the label is chosen by the version string's
     * prefix, so a string starting with "Node" becomes "Node.js".
     */
    private String javaScriptRuntime() {
        YoutubeDownloadManager downloadManager = plugin.getYoutubeDownloadManager();
        if (downloadManager == null || !downloadManager.isReady()) return null;
        String version = downloadManager.jsRuntimeVersion();
        if (version == null) return "None";
        if (version.startsWith("Deno")) return "Deno";
        if (version.startsWith("Node")) return "Node.js";
        return "Other";
    }

    private Collection<Screen> screens() {
        // An empty list when the screen manager is missing, so both screen charts report nothing
        // instead of failing.
        return plugin.getScreenManager() == null ? List.of() : plugin.getScreenManager().getAllScreens();
    }

    /**
     * merge adds 1 under each screen's label, so the counts sum to the number of screens.
     */
    private Map<String, Integer> countScreens(Function<Screen, String> classifier) {
        Map<String, Integer> counts = new HashMap<>();
        for (Screen screen : screens()) {
            counts.merge(classifier.apply(screen), 1, Integer::sum);
        }
        return counts;
    }

    /**
     * Upper bounds are inclusive. For example, 1080 gives "1080p" and 1081 gives "1440p".
     */
    private static String resolutionClass(int height) {
        if (height <= 480) return "480p or less";
        if (height <= 720) return "720p";
        if (height <= 1080) return "1080p";
        if (height <= 1440) return "1440p";
        if (height <= 2160) return "4K";
        return "Above 4K";
    }

    private static void increment(Map<String, AtomicInteger> counters, String key) {
        // computeIfAbsent on a ConcurrentHashMap creates each key's counter only once, even when
        // several threads record at the same time.
        counters.computeIfAbsent(key, ignored -> new AtomicInteger()).incrementAndGet();
    }

    /**
     * Resets each counter but keeps its key. Categories with a zero count are left out, so the pie
     * shows only labels seen since the last read.
     */
    private static Map<String, Integer> drain(Map<String, AtomicInteger> counters) {
        Map<String, Integer> snapshot = new HashMap<>();
        counters.forEach((key, value) -> {
            int count = value.getAndSet(0);
            if (count > 0) snapshot.put(key, count);
        });
        return snapshot;
    }

    /**
     * The bStats service identifier passed to Metrics in start().
     */
    private static final int SERVICE_ID = 35814;
}
