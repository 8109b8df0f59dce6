/*
 * Runs one playback of a file, DCP or stream on a screen, from setup to end. The setters come
 * first, then play starts a daemon thread. It opens the FFmpeg grabber, loads subtitles and sound,
 * and waits for the sound's pack. Then it paces decoded frames by their timestamps into render,
 * which burns in subtitles, processes the picture and hands it to the PacketDispatcher. A
 * main-thread ticker keeps sound in step, gives late viewers the whole picture and shows
 * action-bar subtitles. pause, resume, seek and stop change shared state under lock and wake the
 * playback thread; when that thread ends by itself it schedules stop.
 */
package de.soldadex.mccinema.video;

import de.soldadex.mccinema.MCCinema;
import de.soldadex.mccinema.audio.AudioTrack;
import de.soldadex.mccinema.download.YoutubeDownloadManager;
import de.soldadex.mccinema.screen.Screen;
import de.soldadex.mccinema.video.film.FilmPlaybackGate;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.Java2DFrameConverter;

/**
 * Plays one source on one screen. A playback thread decodes with FFmpeg, waits for each frame's
 * timestamp, and sends the processed tiles; a main-thread task drives sound, personal subtitles
 * and viewers who arrive late. Configured by PlayCommand between creation and {@link #play()}.
 */
public final class VideoPlayer {

    public enum State { IDLE, LOADING, PLAYING, PAUSED, STOPPED }

    private static final MiniMessage MM = MiniMessage.miniMessage();
    /** A frame this late is dropped instead of shown, so a slow screen keeps the video's pace. */
    private static final long LATE_DROP_NANOS = 150_000_000L;

    private final MCCinema plugin;
    private final Screen screen;
    private final PacketDispatcher packetDispatcher = new PacketDispatcher();
    private final PerformanceMetrics performanceMetrics = new PerformanceMetrics();
    private final SubtitleRenderer subtitleRenderer = new SubtitleRenderer();
    /**
     * Player to track name for action-bar subtitles; a concurrent map, so it can change while tick
     * iterates over it.
     */
    private final Map<UUID, String> personalSubtitles = new ConcurrentHashMap<>();
    /**
     * Last action-bar text per player, compared by showPersonalSubtitles to send only changes;
     * stop clears it.
     */
    private final Map<UUID, String> actionBarShown = new HashMap<>();
    /**
     * Viewers seen at the previous one-second check; only tick reads and writes it.
     */
    private final Set<UUID> knownViewers = new HashSet<>();
    /**
     * Guards paused, pendingSeekMs and state changes, and is the monitor the playback thread waits
     * on for pacing, pauses and seeks.
     */
    private final Object lock = new Object();

    private volatile State state = State.IDLE;
    private volatile FrameProcessor frameProcessor;
    private volatile VideoTransform transform = VideoTransform.DEFAULT;
    /**
     * Null means no audience limit.
     */
    private volatile Set<UUID> targetPlayerIds;
    private volatile SubtitleCatalog subtitleCatalog = new SubtitleCatalog(Map.of());
    private volatile SubtitleSettingsManager.Setting subtitleSetting = SubtitleSettingsManager.Setting.DEFAULT;
    private volatile long totalDurationMs;
    /**
     * Playback position in ms, set by the playback thread per frame and by seek; the sound and
     * action-bar subtitles follow it.
     */
    private volatile long currentTimeMs;

    private File videoFile;
    private File mediaFile;
    /** A file's path or a URL; null when there is no sound. */
    private String soundSource;
    private DcpComposition dcp;
    private String streamUrl;
    private Map<String, String> streamHeaders = Map.of();
    private String sourceName;
    private boolean liveStream;
    private int audioChunkMs = -1;
    /**
     * Set by the playback thread in prepareAudio and read by the ticker and the control methods.
     */
    private volatile AudioTrack audio;
    private boolean experimental;
    private boolean fullscreen;
    private FilmPlaybackGate gate;
    private CommandSender requester;

    /**
     * Non-null once play started the thread, which keeps play from starting a second one.
     */
    private Thread thread;
    private BukkitTask ticker;
    private long ticks;
    private boolean paused;
    /**
     * -1 means no seek is pending; seek sets it and decode consumes it.
     */
    private long pendingSeekMs = -1;
    /**
     * Set once by stop and never cleared; every loop and callback checks it to end without
     * reporting errors.
     */
    private volatile boolean stopRequested;

    public VideoPlayer(MCCinema plugin, Screen screen) {
        this.plugin = plugin;
        this.screen = screen;
        // Configured dithering without film or fullscreen; setFilm replaces this processor.
        this.frameProcessor = new FrameProcessor(FrameProcessor.configuredMode(), false, false);
    }

    /** Plays a local file; its saved crop and subtitle setting apply. */
    public void setLocalFile(File file) {
        videoFile = file;
        mediaFile = file;
        soundSource = file.getAbsolutePath();
        sourceName = file.getName();
        transform = plugin.getVideoTransformEditor().saved(file);
        subtitleSetting = plugin.getSubtitleSettingsManager().get(file, SubtitleSettingsManager.Setting.DEFAULT);
    }

    /** Plays a Digital Cinema Package: its picture, its sound and its subtitle tracks. */
    public void setDcp(File folder, DcpComposition composition) {
        // setLocalFile first takes name, transform and subtitle setting from the folder; the
        // composition's picture, sound and subtitles then replace the file-based values.
        setLocalFile(folder);
        dcp = composition;
        mediaFile = composition.picture();
        soundSource = composition.sound() == null ? null : composition.sound().getAbsolutePath();
        subtitleCatalog = composition.subtitles();
        // The track is chosen here because run skips subtitle loading for DCPs.
        applySubtitleTrack();
    }

    /** Plays a resolved stream URL and its sound's URL, sending the given HTTP headers with each request. */
    public void setStream(String url, String audioUrl, Map<String, String> headers, String title, boolean live) {
        streamUrl = url;
        soundSource = audioUrl;
        // An immutable copy, so later changes to the caller's map do not reach the grabber.
        streamHeaders = headers == null ? Map.of() : Map.copyOf(headers);
        sourceName = title == null || title.isBlank() ? url : title;
        liveStream = live;
    }

    /** Plays the source's sound too, in chunks of this length (0 = one chunk). */
    public void setAudio(int chunkDurationMs) {
        audioChunkMs = chunkDurationMs;
    }

    /** Experimental film colour and/or fullscreen; playback then waits for the decoder pack. */
    public void setFilm(boolean experimental, boolean fullscreen) {
        this.experimental = experimental;
        this.fullscreen = fullscreen;
        FrameProcessor previous = frameProcessor;
        // The dithering mode carries over; the film flags are only taken by building a new
        // processor.
        frameProcessor = new FrameProcessor(previous.getDitheringMode(), experimental, fullscreen);
    }

    /** Who is told about loading problems and the film gate's progress. */
    public void setRequester(CommandSender sender) {
        requester = sender;
    }

    /**
     * Starts playback. Film and fullscreen playback first waits in FilmPlaybackGate, which calls
     * play again once viewers have the pack. Does nothing once started or stopped.
     */
    public synchronized void play() {
        // Repeated calls after start, and any call after stop, are ignored, so the gate may call
        // play again without a second thread starting.
        if (thread != null || state == State.STOPPED) return;
        if (experimental || fullscreen) {
            // Created once and reused by the gate's repeat call.
            if (gate == null) gate = new FilmPlaybackGate(plugin, this, requester == null ? Bukkit.getConsoleSender() : requester, fullscreen);
            // While viewers are not ready, state shows LOADING until the gate calls play again.
            if (!gate.beforePlay()) {
                state = State.LOADING;
                return;
            }
        }
        state = State.LOADING;
        thread = new Thread(this::run, "MCCinema playback " + screen.getName());
        // A daemon thread never keeps the JVM alive.
        thread.setDaemon(true);
        thread.start();
        // The ticker runs on the main thread every tick, starting on the next one.
        ticker = Bukkit.getScheduler().runTaskTimer(plugin, this::tick, 1L, 1L);
    }

    public void pause() {
        synchronized (lock) {
            if (state != State.PLAYING) return;
            paused = true;
            state = State.PAUSED;
            // Wakes a thread waiting for a frame's due time, so it drops that frame and parks.
            lock.notifyAll();
        }
        AudioTrack track = audio;
        if (track != null) track.pause();
    }

    public void resume() {
        synchronized (lock) {
            if (state != State.PAUSED) return;
            paused = false;
            state = State.PLAYING;
            lock.notifyAll();
        }
        AudioTrack track = audio;
        // Sound resumes at the shown frame's time; decode re-anchors its clock on the next frame
        // because it saw the pause.
        if (track != null) track.resume(currentTimeMs);
    }

    /**
     * Jumps to a time within the video (SeekCommand checks it); false when not playing or paused.
     * A paused video shows the new frame and stays paused.
     */
    public boolean seek(long ms) {
        synchronized (lock) {
            if (state != State.PLAYING && state != State.PAUSED) return false;
            // Both are set together, so the ticker and action-bar text use the target before the
            // new frame is decoded.
            pendingSeekMs = ms;
            currentTimeMs = ms;
            lock.notifyAll();
        }
        AudioTrack track = audio;
        if (track != null) track.seek(ms);
        return true;
    }

    /**
     * Ends playback: the playback thread frees the decoder, sound and film gate stop, and the
     * player leaves the plug-in. Waits for a frame being sent, so a caller may blank the screen
     * right after.
     */
    public void stop() {
        synchronized (lock) {
            // Only the first call gets past this check, so the cleanup below runs once.
            if (state == State.STOPPED) return;
            state = State.STOPPED;
            stopRequested = true;
            lock.notifyAll();
        }
        // Same monitor as play, which creates the gate and ticker.
        synchronized (this) {
            if (gate != null) gate.cancel();
            if (ticker != null) ticker.cancel();
        }
        AudioTrack track = audio;
        if (track != null) track.stop();
        plugin.removeVideoPlayer(this);
        plugin.getVideoTransformEditor().stopEditing(screen);
        // The playback thread holds the render lock while it sends a frame.
        synchronized (frameProcessor) {
            actionBarShown.clear();
        }
    }

    private void run() {
        FFmpegFrameGrabber grabber = null;
        try {
            // A stream URL takes precedence; otherwise the media file, which for a DCP is its
            // picture.
            grabber = streamUrl != null ? new FFmpegFrameGrabber(streamUrl) : new FFmpegFrameGrabber(mediaFile);
            if (!streamHeaders.isEmpty()) {
                // FFmpeg's headers option takes the headers as lines.
                grabber.setOption("headers", YoutubeDownloadManager.headerLines(streamHeaders));
            }
            grabber.start();
            if (!grabber.hasVideo()) throw new IllegalStateException("the source has no picture");
            // getLengthInTime is in microseconds; live streams get 0, as getTotalDurationMs
            // documents.
            totalDurationMs = liveStream ? 0 : Math.max(0, grabber.getLengthInTime() / 1000);
            // Embedded and sidecar tracks are looked up only for local files; a DCP already set
            // its catalog.
            if (videoFile != null && dcp == null && !stopRequested) {
                subtitleCatalog = SubtitleTrack.forVideo(videoFile, plugin.getYoutubeDownloadManager());
                applySubtitleTrack();
            }
            // audioChunkMs stays -1 unless setAudio was called, so sound is only prepared when
            // asked for.
            if (audioChunkMs >= 0 && soundSource != null && !stopRequested) prepareAudio();
            plugin.getMetrics().recordPlayback(liveStream, dcp != null, experimental, fullscreen, audio != null, grabber.getImageHeight());
            AudioTrack track = audio;
            if (track != null) {
                // The picture starts once the viewers have loaded (or refused) the sound's pack.
                Bukkit.getScheduler().runTask(plugin, () -> {
                    // Skipped if playback was stopped before the task ran.
                    if (!stopRequested) track.start(getPlaybackViewers());
                });
                track.awaitPacks();
            }
            // Checked under lock, so a stop either comes first and ends here, or sees PLAYING and
            // is caught by decode.
            synchronized (lock) {
                if (stopRequested) {
                    // A stop during the sound's preparation found no track to remove.
                    if (audio != null) audio.stop();
                    return;
                }
                state = State.PLAYING;
            }
            decode(grabber);
        } catch (Exception failure) {
            // Errors after a stop are not reported.
            if (!stopRequested) {
                plugin.getLogger().log(Level.WARNING, "Playback on " + screen.getName() + " failed", failure);
                tell("<red>Could not play <white>" + MM.escapeTags(String.valueOf(sourceName)) + "</white>: "
                        + MM.escapeTags(String.valueOf(failure.getMessage())));
            }
        } finally {
            if (grabber != null) {
                try {
                    grabber.release();
                } catch (Exception ignored) {
                    // Nothing more can be done with a decoder that failed to close.
                }
            }
            // An end by input or failure still goes through stop on the main thread; after a stop,
            // or with the plug-in disabled, nothing is scheduled.
            if (!stopRequested && plugin.isEnabled()) Bukkit.getScheduler().runTask(plugin, this::stop);
        }
    }

    private void prepareAudio() {
        if (liveStream) {
            tell("<yellow>A live stream's sound cannot be prepared ahead; playing the picture only.");
            return;
        }
        try {
            // A null track means the source has no sound; failures cost the sound but not the
            // picture.
            audio = AudioTrack.prepare(plugin, soundSource, streamHeaders, audioChunkMs, screen);
            if (audio == null) tell("<yellow>This video has no sound; playing the picture only.");
        } catch (Exception failure) {
            tell("<yellow>Playing without sound: " + MM.escapeTags(String.valueOf(failure.getMessage())));
        }
    }

    private void decode(FFmpegFrameGrabber grabber) throws Exception {
        Java2DFrameConverter converter = new Java2DFrameConverter();
        long baseNanos = 0;
        // baseUs < 0 makes the next frame re-anchor the clock: it is shown at once and later
        // frames are due relative to it.
        long baseUs = -1;
        while (true) {
            long seekMs;
            boolean wasPaused;
            synchronized (lock) {
                // A pause seen before waiting is remembered so the clock re-anchors after it.
                wasPaused = paused;
                while (paused && pendingSeekMs < 0 && !stopRequested) lock.wait();
                if (stopRequested) return;
                seekMs = pendingSeekMs;
                pendingSeekMs = -1;
            }
            // After a pause the old anchor would leave every following frame over the late limit,
            // so all would be dropped.
            if (wasPaused) baseUs = -1;
            boolean stillFrame = false;
            if (seekMs >= 0) {
                grabber.setTimestamp(seekMs * 1000);
                baseUs = -1;
                // A seek while paused decodes and shows one frame, and currentTimeMs keeps the
                // seek target instead of that frame's timestamp.
                stillFrame = paused;
            }
            long decodeStart = System.nanoTime();
            Frame frame = grabber.grabImage();
            if (frame == null) {
                // End of input before any decoded frame is a failure; later it is the normal end.
                if (performanceMetrics.getFramesDecoded() == 0) throw new IllegalStateException("no picture could be decoded");
                return;
            }
            performanceMetrics.recordDecode(System.nanoTime() - decodeStart);
            // Negative timestamps are clamped to 0.
            long timestampUs = Math.max(0, frame.timestamp);
            if (baseUs < 0) {
                baseUs = timestampUs;
                baseNanos = System.nanoTime();
            } else {
                // Due time is the anchor plus this frame's distance from the anchor frame, from
                // microseconds to nanoseconds; a frame 40000 µs after the anchor is due 40 ms
                // after it.
                long due = baseNanos + (timestampUs - baseUs) * 1000;
                synchronized (lock) {
                    long remaining;
                    // The timed wait can be cut short by the notifyAll in pause, seek and stop.
                    while (!stopRequested && !paused && pendingSeekMs < 0 && (remaining = due - System.nanoTime()) > 0) {
                        lock.wait(remaining / 1_000_000, (int) (remaining % 1_000_000));
                    }
                    if (stopRequested) return;
                    // Paused while waiting: this frame is dropped, so the picture and time stay
                    // on the frame already shown.
                    if (pendingSeekMs >= 0 || paused) continue;
                }
                // A dropped frame still advances the time, so sound and subtitles keep the video's
                // pace.
                if (System.nanoTime() - due > LATE_DROP_NANOS) {
                    packetDispatcher.recordSkipped();
                    currentTimeMs = timestampUs / 1000;
                    continue;
                }
            }
            if (!stillFrame) currentTimeMs = timestampUs / 1000;
            BufferedImage image = converter.convert(frame);
            // Frames the converter cannot turn into an image are skipped unsent.
            if (image != null) render(image, timestampUs);
        }
    }

    /** Subtitles, processing and sending of one frame; stop() waits for it to finish. */
    private void render(BufferedImage image, long timestampUs) {
        FrameProcessor processor = frameProcessor;
        // The monitor stop takes after cleanup, so stop returns only once a frame in progress is
        // sent.
        synchronized (processor) {
            // Checked inside the lock, so no frame is sent once stop has taken it.
            if (stopRequested) return;
            // The area subtitles changed is passed to process as the refresh area.
            Rectangle refresh = subtitleRenderer.render(image, timestampUs);
            FrameProcessor.ProcessedFrame processed = processor.process(image, screen, transform, performanceMetrics, refresh);
            long sendStart = System.nanoTime();
            packetDispatcher.dispatch(processed, frameViewers(), processor.getFilmFrameProcessor());
            performanceMetrics.recordSend(System.nanoTime() - sendStart);
        }
    }

    /** Main thread, every tick: sound, late viewers (each second) and personal subtitles. */
    private void tick() {
        if (stopRequested) return;
        AudioTrack track = audio;
        // Sound is kept in step only while playing, from the picture's current time.
        if (state == State.PLAYING && track != null) track.update(currentTimeMs);
        // Every 20th tick, starting with the first.
        if (ticks++ % 20 == 0) {
            screen.updateViewerCache();
            // Viewers who arrived since are offered the sound's pack and hear from the next chunk on.
            if (track != null) track.start(getPlaybackViewers());
            Set<UUID> current = new HashSet<>();
            // A viewer who newly arrives (or newly loads the film pack) gets the whole picture,
            // and fullscreen film restarts from an anchor it can decode.
            for (Player viewer : frameViewers()) {
                current.add(viewer.getUniqueId());
                // Only counted as new while playing or paused; viewers seen during loading are
                // recorded without a full picture.
                if (!knownViewers.contains(viewer.getUniqueId()) && (state == State.PLAYING || state == State.PAUSED)) {
                    packetDispatcher.sendLastFrameToPlayer(viewer, screen);
                    if (frameProcessor.getFilmFrameProcessor() != null) frameProcessor.getFilmFrameProcessor().requestAnchor();
                }
            }
            // Replaced with this round's viewers, so one who leaves and comes back counts as new
            // again.
            knownViewers.clear();
            knownViewers.addAll(current);
        }
        // Every 5 ticks, with a refresh every 40; ticks was already incremented above.
        if (ticks % 5 == 0) showPersonalSubtitles(ticks % 40 == 0);
    }

    /** Sends each player's chosen track as action-bar text when it changes, and every 2 s to keep it up. */
    private void showPersonalSubtitles(boolean refresh) {
        // Action-bar text is used only while burned-in subtitles are off.
        if (subtitleSetting.enabled()) return;
        for (Map.Entry<UUID, String> entry : personalSubtitles.entrySet()) {
            Player player = Bukkit.getPlayer(entry.getKey());
            SubtitleTrack track = subtitleCatalog.get(entry.getValue());
            if (player == null || track == null || !canSendTo(player)) continue;
            // The time goes in as microseconds; cue lines join with spaces and runs without,
            // dropping styles.
            String text = track.activeAt(currentTimeMs * 1000).stream()
                    .flatMap(cue -> cue.lines().stream())
                    .map(line -> line.runs().stream().map(SubtitleTrack.Run::text).collect(Collectors.joining()))
                    .collect(Collectors.joining(" "));
            // put returns the previous text, which decides whether anything changed.
            String shown = actionBarShown.put(entry.getKey(), text);
            // Sent when the text changed, including to empty, which clears the bar, or on refresh
            // ticks when not empty.
            if (refresh && !text.isEmpty() || !text.equals(shown == null ? "" : shown)) {
                player.sendActionBar(Component.text(text));
            }
        }
    }

    private void applySubtitleTrack() {
        SubtitleSettingsManager.Setting setting = subtitleSetting;
        // A missing or unknown track name falls back to the catalog's first track.
        String track = setting.track() == null || subtitleCatalog.get(setting.track()) == null ? subtitleCatalog.firstName() : setting.track();
        // A disabled setting removes burned-in subtitles.
        subtitleRenderer.setTrack(setting.enabled() ? subtitleCatalog.get(track) : null);
    }

    private void tell(String miniMessage) {
        CommandSender sender = requester;
        if (sender == null) return;
        // Scheduled onto the main thread; the playback thread calls this too.
        Bukkit.getScheduler().runTask(plugin, () -> sender.sendMessage(MM.deserialize(miniMessage)));
    }

    public State getState() {
        return state;
    }

    public Screen getScreen() {
        return screen;
    }

    /** The local file or DCP folder; null for a URL. */
    public File getVideoFile() {
        return videoFile;
    }

    public boolean isLiveStream() {
        return liveStream;
    }

    public String getSourceName() {
        return sourceName;
    }

    /** 0 when unknown or live. */
    public long getTotalDurationMs() {
        return totalDurationMs;
    }

    public long getCurrentTimeMs() {
        return currentTimeMs;
    }

    public FrameProcessor getFrameProcessor() {
        return frameProcessor;
    }

    public PacketDispatcher getPacketDispatcher() {
        return packetDispatcher;
    }

    public PerformanceMetrics getPerformanceMetrics() {
        return performanceMetrics;
    }

    public VideoTransform getTransform() {
        return transform;
    }

    public void setTransform(VideoTransform transform) {
        this.transform = transform;
    }

    /** Limits the audience to these players; null or empty removes the limit. */
    public void setTargetPlayerIds(List<UUID> ids) {
        // An immutable copy swapped in whole, so readers see either the old set or the new one.
        targetPlayerIds = ids == null || ids.isEmpty() ? null : Set.copyOf(ids);
    }

    public boolean hasTargetPlayerLimit() {
        return targetPlayerIds != null;
    }

    public boolean canSendTo(Player player) {
        Set<UUID> targets = targetPlayerIds;
        return targets == null || targets.contains(player.getUniqueId());
    }

    /** Viewers frames go to: for experimental film only those with its decoder pack loaded. */
    private List<Player> frameViewers() {
        List<Player> viewers = getPlaybackViewers();
        if (!experimental) return viewers;
        // Only experimental film filters on its pack; fullscreen alone does not.
        return viewers.stream().filter(viewer -> plugin.getFilmResourcePack().isLoaded(viewer, fullscreen, screen, true)).toList();
    }

    /** The screen's viewers this playback may send to. */
    public List<Player> getPlaybackViewers() {
        return screen.getViewers().stream().filter(this::canSendTo).toList();
    }

    public SubtitleCatalog getSubtitleCatalog() {
        return subtitleCatalog;
    }

    public String getPersonalSubtitleTrack(UUID player) {
        return personalSubtitles.get(player);
    }

    /** A null track turns the player's action-bar subtitles off. */
    public void setPersonalSubtitleTrack(UUID player, String track) {
        if (track == null) personalSubtitles.remove(player);
        else personalSubtitles.put(player, track);
    }

    public SubtitleSettingsManager.Setting getSubtitleSetting() {
        return subtitleSetting;
    }

    /** Burns the setting's track into the picture when enabled (the first track when it names none). */
    public void setGlobalSubtitleSetting(SubtitleSettingsManager.Setting setting) {
        subtitleSetting = setting;
        applySubtitleTrack();
    }

    /** "M:SS" below an hour, else "H:MM:SS"; e.g. 65000 gives "1:05" and 3725000 gives "1:02:05". */
    public static String formatDuration(long ms) {
        // Negative times show as 0:00.
        long seconds = Math.max(0, ms) / 1000;
        long hours = seconds / 3600;
        long minutes = seconds / 60 % 60;
        return hours > 0 ? String.format(java.util.Locale.ROOT, "%d:%02d:%02d", hours, minutes, seconds % 60)
                : String.format(java.util.Locale.ROOT, "%d:%02d", minutes, seconds % 60);
    }
}
