package de.soldadex.mccinema.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.soldadex.mccinema.MCCinema;
import de.soldadex.mccinema.screen.MapColorUtil;
import de.soldadex.mccinema.screen.MapTile;
import de.soldadex.mccinema.screen.Screen;
import de.soldadex.mccinema.video.SubtitleSettingsManager;
import de.soldadex.mccinema.video.TestClips;
import de.soldadex.mccinema.video.VideoPlayer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.bytedeco.javacpp.Loader;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.host.Host;

/** Issue 7 (job 14): personal and screen subtitles typed into the stand-in host. */
class SubtitleCommandTest {

    @TempDir
    static Path dir;
    static Host host;
    static MCCinema plugin;
    static Screen screen;

    @BeforeAll
    static void start() throws Exception {
        Path videos = Files.createDirectories(dir.resolve("plugins/MCCinema/videos"));
        // A blue clip with an embedded English track, plus German and English sidecars.
        Files.writeString(dir.resolve("embedded.srt"), "1\n00:00:00,000 --> 00:01:00,000\nEmbedded English\n");
        ffmpeg("-f", "lavfi", "-i", "color=c=blue:s=160x90:r=10:d=60", "-i", dir.resolve("embedded.srt").toString(),
                "-map", "0", "-map", "1", "-c:v", "mpeg4", "-c:s", "mov_text", "-metadata:s:s:0", "language=eng",
                videos.resolve("clip.mp4").toString());
        Files.writeString(videos.resolve("clip.de.srt"), "1\n00:00:00,000 --> 00:01:00,000\nHallo Welt\n");
        Files.writeString(videos.resolve("clip.en.srt"), "1\n00:00:00,000 --> 00:01:00,000\nHello world\n");
        TestClips.make(videos.resolve("bars.mp4"), 4);
        startHost();
        host.as("alice", "/mcc create wall 16:9 2 1");
        screen = plugin.getScreenManager().getScreen("wall").orElseThrow();
    }

    static void startHost() throws Exception {
        host = Host.start(dir, null);
        plugin = (MCCinema) host.plugin();
        host.join("alice", "op");
    }

    @AfterAll
    static void stop() {
        host.stop();
    }

    @AfterEach
    void stopPlayback() {
        if (plugin.getVideoPlayer(screen) != null) host.console("/mcc subtitle wall global off");
        if (plugin.getVideoPlayer(screen) != null) host.console("/mcc stop wall");
        host.clearMessages("alice");
    }

    /** Plays the file and waits until its catalogue is built. */
    private static VideoPlayer play(String file) {
        host.console("/mcc play wall " + file);
        waitFor(() -> plugin.getVideoPlayer(screen) != null && plugin.getVideoPlayer(screen).getState() == VideoPlayer.State.PLAYING);
        return plugin.getVideoPlayer(screen);
    }

    @Test
    void subtitleListsTheTracks() {
        play("clip.mp4");
        host.as("alice", "/mcc subtitle wall");
        assertEquals(List.of("Subtitle tracks: eng, de, en", "Your action-bar subtitles: off",
                "Use /mcc subtitle wall on|off or select <track>."), host.messages("alice"));
    }

    @Test
    void selectShowsTheTrackInTheActionBarAndOffEndsIt() {
        VideoPlayer video = play("clip.mp4");
        host.as("alice", "/mcc subtitle wall select DE");
        assertEquals("Your subtitles: de", last("alice"));
        waitFor(() -> host.client("alice").actionBars().contains("Hallo Welt"));
        host.as("alice", "/mcc subtitle wall off");
        assertEquals("Your subtitles: off", last("alice"));
        assertNull(video.getPersonalSubtitleTrack(host.server().getPlayerExact("alice").getUniqueId()));
    }

    @Test
    void onPicksTheFirstTrack() {
        play("clip.mp4");
        host.as("alice", "/mcc subtitle wall on");
        assertEquals("Your subtitles: eng", last("alice"));
        waitFor(() -> host.client("alice").actionBars().contains("Embedded English"));
    }

    @Test
    void unknownTrackIsRefused() {
        VideoPlayer video = play("clip.mp4");
        host.as("alice", "/mcc subtitle wall select fr");
        assertEquals("Unknown subtitle track. Available: eng, de, en", last("alice"));
        host.console("/mcc subtitle wall global select fr");
        assertFalse(video.getSubtitleSetting().enabled());
    }

    @Test
    void globalSelectBurnsTheLineInAndOffRemovesIt() {
        VideoPlayer video = play("clip.mp4");
        byte white = MapColorUtil.matchColor(255, 255, 255);
        waitFor(() -> !contains(screen, white) && host.client("alice").maps().size() == 2);
        host.console("/mcc subtitle wall global select en");
        assertEquals("Screen subtitles: en (saved for this video).", last("CONSOLE"));
        waitFor(() -> contains(screen, white));
        host.console("/mcc subtitle wall global off");
        assertEquals(new SubtitleSettingsManager.Setting(false, "en"), video.getSubtitleSetting());
        waitFor(() -> !contains(screen, white));
    }

    /** global on overrides personal choices, and the setting is kept for the file across a restart. */
    @Test
    void globalOnWinsOverPersonalAndSurvivesARestart() throws Exception {
        VideoPlayer first = play("clip.mp4");
        host.console("/mcc subtitle wall global on");
        // The first track, or the one kept from an earlier "global select".
        String track = first.getSubtitleSetting().track();
        assertEquals("Screen subtitles: " + track + " (saved for this video).", last("CONSOLE"));
        host.stop();
        startHost();
        screen = plugin.getScreenManager().getScreen("wall").orElseThrow();
        VideoPlayer video = play("clip.mp4");
        assertEquals(new SubtitleSettingsManager.Setting(true, track), video.getSubtitleSetting());
        host.as("alice", "/mcc subtitle wall select de");
        assertEquals("Subtitles are displayed on this screen by an admin setting.", last("alice"));
        host.as("alice", "/mcc subtitle wall");
        assertTrue(host.messages("alice").contains("Screen subtitles: " + track + " (admin controlled)"), host.messages("alice").toString());
        waitFor(() -> contains(screen, MapColorUtil.matchColor(255, 255, 255)));
    }

    @Test
    void videoWithoutTextTracksHasNoSubtitles() {
        play("bars.mp4");
        host.as("alice", "/mcc subtitle wall on");
        assertEquals("This screen has no local video with text subtitle tracks.", last("alice"));
    }

    private static boolean contains(Screen screen, byte colour) {
        for (MapTile tile : screen.getTiles()) {
            byte[] shown = host.client("alice").maps().get(tile.getMapId());
            if (shown != null) for (byte b : shown) if (b == colour) return true;
        }
        return false;
    }

    private static String last(String receiver) {
        List<String> messages = host.messages(receiver);
        return messages.isEmpty() ? "" : messages.getLast();
    }

    static void waitFor(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out");
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the ffmpeg bundled with JavaCV. */
    static void ffmpeg(String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(Loader.load(org.bytedeco.ffmpeg.ffmpeg.class), "-v", "error", "-y"));
        command.addAll(List.of(args));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes());
        if (process.waitFor() != 0) throw new IllegalStateException("ffmpeg failed: " + output);
    }
}
