/*
 * Tests subtitle commands on one shared Host. Before the Host starts, setup writes a 60-second
 * blue clip with an embedded English text track, German and English .srt sidecars, and a 4-second
 * bars clip with no text tracks, so the plugin finds them all in its videos folder. Personal
 * subtitles are checked through alice's action bar, and screen subtitles by looking for white
 * pixels in the map bytes she receives. @AfterEach turns screen subtitles off and stops playback.
 * One test restarts the Host to show the screen setting is kept per video file.
 */
package de.soldadex.mccinema.commands;

import static de.soldadex.mccinema.TestSupport.barsClip;
import static de.soldadex.mccinema.TestSupport.ffmpeg;
import static de.soldadex.mccinema.TestSupport.last;
import static de.soldadex.mccinema.TestSupport.play;
import static de.soldadex.mccinema.TestSupport.screen;
import static de.soldadex.mccinema.TestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.soldadex.mccinema.MCCinema;
import de.soldadex.mccinema.screen.MapColorUtil;
import de.soldadex.mccinema.screen.MapTile;
import de.soldadex.mccinema.screen.Screen;
import de.soldadex.mccinema.video.SubtitleSettingsManager;
import de.soldadex.mccinema.video.VideoPlayer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.host.Host;

/** Personal and screen subtitles typed into the stand-in host. */
class SubtitleCommandTest {

    @TempDir
    static Path dir;
    static Host host;
    static MCCinema plugin;
    static Screen screen;

    @BeforeAll
    static void start() throws Exception {
        // Created under plugins/MCCinema in dir before the Host starts, so it is the videos folder
        // the plugin reads.
        Path videos = Files.createDirectories(dir.resolve("plugins/MCCinema/videos"));
        // A blue clip with an embedded English track, plus German and English sidecars.
        Files.writeString(dir.resolve("embedded.srt"), "1\n00:00:00,000 --> 00:01:00,000\nEmbedded English\n");
        // The .srt is muxed as a mov_text track tagged eng, which the plugin lists first, ahead of
        // the sidecar tracks de and en.
        ffmpeg("-f", "lavfi", "-i", "color=c=blue:s=160x90:r=10:d=60", "-i", dir.resolve("embedded.srt").toString(),
                "-map", "0", "-map", "1", "-c:v", "mpeg4", "-c:s", "mov_text", "-metadata:s:s:0", "language=eng",
                videos.resolve("clip.mp4").toString());
        Files.writeString(videos.resolve("clip.de.srt"), "1\n00:00:00,000 --> 00:01:00,000\nHallo Welt\n");
        Files.writeString(videos.resolve("clip.en.srt"), "1\n00:00:00,000 --> 00:01:00,000\nHello world\n");
        barsClip(videos.resolve("bars.mp4"), 4);
        startHost();
        host.as("alice", "/mcc create wall 16:9 2 1");
        screen = screen(host, "wall");
    }

    /**
     * Reassigns host and plugin so the restart test and later tests use the new instance; alice
     * has to join again each time.
     */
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
        // The screen setting is saved per video and survives a restart, so it is switched off
        // before stopping to keep it out of later tests.
        if (plugin.getVideoPlayer(screen) != null) host.console("/mcc subtitle wall global off");
        if (plugin.getVideoPlayer(screen) != null) host.console("/mcc stop wall");
        // The listing test compares alice's whole message list, so earlier lines must be gone.
        host.clearMessages("alice");
    }

    @Test
    void subtitleListsTheTracks() {
        play(host, "wall", "clip.mp4");
        host.as("alice", "/mcc subtitle wall");
        // Tracks are listed with the embedded one first, then the sidecars named by their file
        // suffix.
        assertEquals(List.of("Subtitle tracks: eng, de, en", "Your action-bar subtitles: off",
                "Use /mcc subtitle wall on|off or select <track>."), host.messages("alice"));
    }

    @Test
    void selectShowsTheTrackInTheActionBarAndOffEndsIt() {
        VideoPlayer video = play(host, "wall", "clip.mp4");
        // DE selects the track named de, so the track name is matched without regard to case.
        host.as("alice", "/mcc subtitle wall select DE");
        assertEquals("Your subtitles: de", last(host, "alice"));
        waitFor(host, () -> host.client("alice").actionBars().contains("Hallo Welt"));
        host.as("alice", "/mcc subtitle wall off");
        assertEquals("Your subtitles: off", last(host, "alice"));
        // Off clears alice's personal track on the player, which is looked up by her UUID.
        assertNull(video.getPersonalSubtitleTrack(host.server().getPlayerExact("alice").getUniqueId()));
    }

    @Test
    void onPicksTheFirstTrack() {
        play(host, "wall", "clip.mp4");
        // On without a name picks the first listed track, the embedded eng.
        host.as("alice", "/mcc subtitle wall on");
        assertEquals("Your subtitles: eng", last(host, "alice"));
        waitFor(host, () -> host.client("alice").actionBars().contains("Embedded English"));
    }

    @Test
    void unknownTrackIsRefused() {
        VideoPlayer video = play(host, "wall", "clip.mp4");
        host.as("alice", "/mcc subtitle wall select fr");
        assertEquals("Unknown subtitle track. Available: eng, de, en", last(host, "alice"));
        // A refused global select leaves screen subtitles disabled.
        host.console("/mcc subtitle wall global select fr");
        assertFalse(video.getSubtitleSetting().enabled());
    }

    @Test
    void globalSelectBurnsTheLineInAndOffRemovesIt() {
        VideoPlayer video = play(host, "wall", "clip.mp4");
        // The palette entry closest to pure white; the burned-in line is detected by this byte
        // appearing in the tiles.
        byte white = MapColorUtil.matchColor(255, 255, 255);
        // Waits until alice has both tiles and neither holds white, so white seen later can only
        // come from the subtitle line.
        waitFor(host, () -> !contains(screen, white) && host.client("alice").maps().size() == 2);
        host.console("/mcc subtitle wall global select en");
        assertEquals("Screen subtitles: en (saved for this video).", last(host, "CONSOLE"));
        waitFor(host, () -> contains(screen, white));
        host.console("/mcc subtitle wall global off");
        // Off clears only the enabled flag and keeps the chosen track name in the setting.
        assertEquals(new SubtitleSettingsManager.Setting(false, "en"), video.getSubtitleSetting());
        waitFor(host, () -> !contains(screen, white));
    }

    /** global on overrides personal choices, and the setting is kept for the file across a restart. */
    @Test
    void globalOnWinsOverPersonalAndSurvivesARestart() throws Exception {
        VideoPlayer first = play(host, "wall", "clip.mp4");
        host.console("/mcc subtitle wall global on");
        // The first track, or the one kept from an earlier "global select".
        String track = first.getSubtitleSetting().track();
        assertEquals("Screen subtitles: " + track + " (saved for this video).", last(host, "CONSOLE"));
        // After the restart, the screen must be looked up again, because the new Host holds new
        // objects.
        host.stop();
        startHost();
        screen = screen(host, "wall");
        VideoPlayer video = play(host, "wall", "clip.mp4");
        assertEquals(new SubtitleSettingsManager.Setting(true, track), video.getSubtitleSetting());
        // While screen subtitles are on, a personal select is refused with this reply.
        host.as("alice", "/mcc subtitle wall select de");
        assertEquals("Subtitles are displayed on this screen by an admin setting.", last(host, "alice"));
        host.as("alice", "/mcc subtitle wall");
        assertTrue(host.messages("alice").contains("Screen subtitles: " + track + " (admin controlled)"), host.messages("alice").toString());
        waitFor(host, () -> contains(screen, MapColorUtil.matchColor(255, 255, 255)));
    }

    @Test
    void videoWithoutTextTracksHasNoSubtitles() {
        play(host, "wall", "bars.mp4");
        host.as("alice", "/mcc subtitle wall on");
        assertEquals("This screen has no local video with text subtitle tracks.", last(host, "alice"));
    }

    /**
     * Scans every tile alice has received for the byte. Tiles she has not been sent yet are null
     * and skipped, so this is false until a tile with the colour arrives.
     */
    private static boolean contains(Screen screen, byte colour) {
        for (MapTile tile : screen.getTiles()) {
            byte[] shown = host.client("alice").maps().get(tile.getMapId());
            if (shown != null) for (byte b : shown) if (b == colour) return true;
        }
        return false;
    }
}
