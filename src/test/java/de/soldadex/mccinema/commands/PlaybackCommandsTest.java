/*
 * Checks the playback commands against one Host shared by all tests. @BeforeAll starts it in a
 * JUnit temp directory, writes an 8-second colour-bar clip, joins alice and bob as operators and
 * creates the 2 by 1 screen wall. Because the Host and screen persist across tests, @AfterEach
 * stops any playback and clears the console, so each test starts idle and last() sees only its own
 * replies. Results are read from the map packets and map bytes each client has received, from
 * VideoPlayer state and time, and from console lines.
 */
package de.soldadex.mccinema.commands;

import static de.soldadex.mccinema.TestSupport.barsClip;
import static de.soldadex.mccinema.TestSupport.last;
import static de.soldadex.mccinema.TestSupport.play;
import static de.soldadex.mccinema.TestSupport.screen;
import static de.soldadex.mccinema.TestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.soldadex.mccinema.MCCinema;
import de.soldadex.mccinema.screen.MapColorUtil;
import de.soldadex.mccinema.screen.MapTile;
import de.soldadex.mccinema.screen.Screen;
import de.soldadex.mccinema.video.VideoPlayer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.network.protocol.game.ClientboundMapItemDataPacket;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.host.Host;

/** Video listing, info while playing, play, pause, resume, stop and seek typed into the stand-in host. */
class PlaybackCommandsTest {

    @TempDir
    static Path dir;
    static Host host;
    static MCCinema plugin;
    static Screen screen;

    @BeforeAll
    static void start() throws Exception {
        host = Host.start(dir, null);
        plugin = (MCCinema) host.plugin();
        // The 8 matches the 0:08 length that the seek and info tests expect in replies.
        barsClip(plugin.getDataFolder().toPath().resolve("videos/bars.mp4"), 8);
        host.join("alice", "op");
        host.join("bob", "op");
        host.as("alice", "/mcc create wall 16:9 2 1");
        // Looked up once as a Screen object, so tests can read its tiles and ask the plugin for
        // its player.
        screen = screen(host, "wall");
    }

    @AfterAll
    static void stop() {
        host.stop();
    }

    @AfterEach
    void stopPlayback() {
        // Stops only when a player exists; clearing the console afterwards keeps this test's lines
        // out of the next test's checks.
        if (plugin.getVideoPlayer(screen) != null) host.console("/mcc stop wall");
        host.clearMessages("CONSOLE");
    }

    @Test
    void playShowsTheBarsOnTheMaps() {
        // Tab completion after the screen name offers the clips found in the videos folder.
        assertTrue(host.suggest("alice", "/mcc play wall ").contains("bars.mp4"));
        host.console("/mcc play wall bars.mp4");
        assertTrue(last(host, "CONSOLE").contains("Playing bars.mp4 on wall"), last(host, "CONSOLE"));
        // Waiting for PLAYING and more than four map packets means the tiles hold decoded frames
        // rather than the first blank updates.
        waitFor(host, () -> state() == VideoPlayer.State.PLAYING && mapPackets("alice") > 4);
        int[] palette = MapColorUtil.paletteRgb();
        Set<Byte> colours = new HashSet<>();
        for (MapTile tile : screen.getTiles()) {
            byte[] shown = host.client("alice").maps().get(tile.getMapId());
            // b & 255 turns the signed byte into an index from 0 to 255. The assertion fails if a
            // shown byte points at a palette entry that paletteRgb holds as -1.
            for (byte b : shown) assertNotEquals(-1, palette[b & 255]);
            for (byte b : shown) colours.add(b);
        }
        // More than eight distinct map bytes across both tiles shows the bars arrived as many
        // colours, not a single fill.
        assertTrue(colours.size() > 8, "colour bars expected, got " + colours.size() + " colours");
    }

    @Test
    void pauseFreezesAndResumeContinues() {
        play(host, "wall", "bars.mp4");
        waitFor(host, () -> mapPackets("alice") > 0);
        host.console("/mcc pause wall");
        assertTrue(last(host, "CONSOLE").startsWith("⏸ Paused at 0:0"), last(host, "CONSOLE"));
        assertEquals(VideoPlayer.State.PAUSED, state());
        // Two ticks let packets already in flight arrive before the frozen count is taken. Ten
        // further ticks must then change neither the count nor the time.
        host.waitTicks(2);
        long frozen = mapPackets("alice");
        long time = plugin.getVideoPlayer(screen).getCurrentTimeMs();
        host.waitTicks(10);
        assertEquals(frozen, mapPackets("alice"));
        assertEquals(time, plugin.getVideoPlayer(screen).getCurrentTimeMs());

        host.console("/mcc resume wall");
        assertTrue(last(host, "CONSOLE").startsWith("▶ Resumed at"), last(host, "CONSOLE"));
        // Resume is proven by both more packets and a later playback time than at the pause.
        waitFor(host, () -> mapPackets("alice") > frozen && plugin.getVideoPlayer(screen).getCurrentTimeMs() > time);
    }

    @Test
    void seekJumpsAndRefusesTimesPastTheEnd() {
        play(host, "wall", "bars.mp4");
        // seek takes m:ss here and plain seconds below; 60 seconds is shown as 1:00 and refused
        // because the clip ends at 0:08.
        host.console("/mcc seek wall 0:05");
        assertEquals("⏩ Jumped to 0:05", last(host, "CONSOLE"));
        waitFor(host, () -> plugin.getVideoPlayer(screen).getCurrentTimeMs() >= 5000);

        host.console("/mcc seek wall 60");
        assertEquals("1:00 is past the end of the video (0:08).", last(host, "CONSOLE"));
    }

    @Test
    void stopEndsPlaybackAndPauseThenHasNothing() {
        VideoPlayer video = play(host, "wall", "bars.mp4");
        host.console("/mcc stop wall");
        assertEquals("⏹ Stopped playback", last(host, "CONSOLE"));
        // Stop removes the player from the plugin, while the reference kept from play still
        // reports STOPPED.
        assertNull(plugin.getVideoPlayer(screen));
        assertEquals(VideoPlayer.State.STOPPED, video.getState());

        host.console("/mcc pause wall");
        assertEquals("No video player for this screen!", last(host, "CONSOLE"));
    }

    @Test
    void infoShowsProgressWhilePlaying() {
        VideoPlayer video = play(host, "wall", "bars.mp4");
        waitFor(host, () -> video.getCurrentTimeMs() > 0);
        host.console("/mcc info wall");
        // info replies over several lines, so they are joined and the checks run on the whole
        // text.
        String info = String.join("\n", host.messages("CONSOLE"));
        assertTrue(info.contains("Status: PLAYING") && info.contains(" / 0:08") && info.contains("frames)"), info);
    }

    @Test
    void listVideosProbesAndCachesTheClip() throws Exception {
        host.console("/mcc list videos");
        waitFor(host, () -> host.messages("CONSOLE").stream().anyMatch(line -> line.contains("bars.mp4")));
        // Listing probes each clip and writes its details to a JSON cache in the videos folder;
        // the check looks for the probed width and codec there.
        String cache = Files.readString(plugin.getDataFolder().toPath().resolve("videos/.mcc-video-info-cache.json"));
        assertTrue(cache.contains("\"width\":160") && cache.contains("mpeg4"), cache);
    }

    @Test
    void onlyTargetPlayersReceiveTheVideo() {
        // Bob's count is taken before playing to alice only, so any later rise would mean he got
        // frames.
        long bobBefore = mapPackets("bob");
        host.console("/mcc play wall bars.mp4 alice");
        assertTrue(last(host, "CONSOLE").endsWith("for 1 player(s)"), last(host, "CONSOLE"));
        long aliceBefore = mapPackets("alice");
        waitFor(host, () -> mapPackets("alice") > aliceBefore + 5);
        assertEquals(bobBefore, mapPackets("bob"));
        // The map renderer blanks bob's maps on its next pass.
        byte black = MapColorUtil.visibleBlack();
        // A missing tile counts as blank, because bob may never have been sent that map.
        waitFor(host, () -> screen.getTiles().stream().map(tile -> host.client("bob").maps().get(tile.getMapId()))
                .allMatch(seen -> seen == null || Arrays.equals(seen, filled(black))));
    }

    @Test
    void unknownTargetsAndMissingFilesAreReported() {
        // The unknown target is reported although the file exists, and the --dither option between
        // file and target is accepted as part of the command.
        host.console("/mcc play wall bars.mp4 --dither ORDERED carol");
        assertEquals("Unknown or offline player(s): carol", last(host, "CONSOLE"));
        host.console("/mcc play wall missing.mp4");
        assertTrue(last(host, "CONSOLE").startsWith("Video not found: missing.mp4"), last(host, "CONSOLE"));
        // Neither failed play leaves a player on wall.
        assertNull(plugin.getVideoPlayer(screen));
    }

    /**
     * 128 by 128 is one map's pixel buffer, so this builds the bytes of a tile filled with a
     * single colour.
     */
    private static byte[] filled(byte value) {
        byte[] data = new byte[128 * 128];
        Arrays.fill(data, value);
        return data;
    }

    /**
     * Null when nothing plays, so waitFor conditions can call it before play has created a player
     * or after stop.
     */
    private static VideoPlayer.State state() {
        VideoPlayer video = plugin.getVideoPlayer(screen);
        return video == null ? null : video.getState();
    }

    /**
     * Counts every map data packet the client has received so far; the count only grows, so tests
     * compare it before and after an action.
     */
    private static long mapPackets(String player) {
        return host.client(player).packets().stream().filter(ClientboundMapItemDataPacket.class::isInstance).count();
    }
}
