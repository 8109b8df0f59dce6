/*
 * Drives MCCinema's film playback end to end through chat commands. Each test starts a host over
 * its own temporary folder and joins players with client options such as a protocol number or
 * declining the resource pack. It then runs /mcc create and /mcc play and waits until the map
 * bytes each client holds for the screen's tiles pass a check. Decoder modes are judged with
 * FilmCodec's encoding checks, fullscreen with the header written into every map, and refused
 * clients by chat messages or all-black maps. The host field is shared so that @AfterEach can stop
 * whichever host a test left running, including the second one the crash test starts.
 */
package de.soldadex.mccinema.video.film;

import de.soldadex.mccinema.MCCinema;
import de.soldadex.mccinema.screen.MapColorUtil;
import de.soldadex.mccinema.screen.MapTile;
import de.soldadex.mccinema.video.VideoPlayer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Predicate;

import net.kyori.adventure.key.Key;

import org.bukkit.GameMode;
import org.bukkit.NamespacedKey;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.host.Host;

import static de.soldadex.mccinema.TestSupport.barsClip;
import static de.soldadex.mccinema.TestSupport.screen;
import static de.soldadex.mccinema.TestSupport.startLocalHost;
import static de.soldadex.mccinema.TestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.*;

/** --experimental, --fullscreen and both through /mcc play on the stand-in host. */
class FilmPlaybackTest {

    /**
     * A fresh folder per test; plugins/ and playerdata/ live under it, so a host restarted on the
     * same folder finds the first host's clip and saved players.
     */
    @TempDir
    Path dir;
    Host host;

    @AfterEach
    void stopHost() {
        // Null when start failed before a host existed.
        if (host != null) host.stop();
    }

    /** A host whose pack server listens on a free local port, with a clip in videos/. */
    static Host start(Path dir) throws Exception {
        Path clip = dir.resolve("plugins/MCCinema/videos/bars.mp4");
        // Only written when absent, so the restart in the crash test reuses the clip from the
        // first start.
        if (!Files.exists(clip)) barsClip(clip, 8);
        return startLocalHost(dir);
    }

    VideoPlayer play(String sender, String flags) {
        host.as(sender, "/mcc create s CUSTOM 2 1");
        host.as(sender, "/mcc play s bars.mp4 " + flags);
        // Looked up after both commands ran, so this is the player the play command set up for
        // screen "s".
        return ((MCCinema) host.plugin()).getVideoPlayer(screen(host, "s"));
    }

    /** True when every map of the screen, as this client holds it, passes the check. */
    boolean tiles(String player, VideoPlayer video, Predicate<byte[]> check) {
        for (MapTile tile : video.getScreen().getTiles()) {
            // Stops at the first tile whose bytes, looked up by its map id in this client's maps,
            // fail the check; waitFor polls this until every tile passes.
            if (!check.test(host.client(player).maps().get(tile.getMapId()))) return false;
        }
        return true;
    }

    static boolean black(byte[] map) {
        // Every byte must equal MapColorUtil.visibleBlack().
        for (byte colour : map) if (colour != MapColorUtil.visibleBlack()) return false;
        return true;
    }

    /** FullscreenMapMarker's header "MCCFILM" 7, one value (+4) per 16-pixel cell. */
    static boolean marked(byte[] map) {
        int[] header = {'M', 'C', 'C', 'F', 'I', 'L', 'M', 7};
        // Byte i of the header plus 4 must sit at row 15, column i*16+15, of the 128-wide map. For
        // i = 0 that is index 1920 + 15 = 1935, holding 'M' + 4 = 81; for the final value 7 it is
        // index 2047, holding 11, the last byte of row 15.
        for (int i = 0; i < header.length; i++) if (map[15 * 128 + i * 16 + 15] != (byte) (header[i] + 4)) return false;
        return true;
    }

    boolean returnMarker(Player player) {
        // Present while the plugin holds a point to return the player to after fullscreen.
        return player.getPersistentDataContainer().has(new NamespacedKey(host.plugin(), "fullscreen_camera_return"));
    }

    @Test
    void experimentalWaitsForThePackThenSendsEncodedTilesWhileOtherClientsAreRefusedAndSeeBlack() throws Exception {
        host = start(dir);
        host.join("alice", "op", "decline");
        host.join("bob", "protocol=775");
        VideoPlayer video = play("alice", "--experimental");
        waitFor(host, () -> host.messages("bob").contains("Decoder playback supports Minecraft 26.2 and 26.3 clients (protocol 775 detected)."));
        waitFor(host, () -> host.messages("alice").contains("Video playback is unavailable until its decoder pack loads."));
        // Two more seconds at 20 ticks per second show that playback stays LOADING rather than
        // starting without a viewer who loaded the pack.
        host.waitTicks(40);
        assertEquals(VideoPlayer.State.LOADING, video.getState());

        // Back with a client that loads the pack: the gate releases playback for her.
        host.quit("alice");
        // Rejoining without "decline" loads the pack, which releases the gate.
        host.join("alice");
        waitFor(host, () -> tiles("alice", video, FilmCodec::isEncoded));
        assertEquals(1, host.client("alice").packs().size());
        // Bob's client was refused, so his copies of the same maps stay black.
        assertTrue(tiles("bob", video, FilmPlaybackTest::black), "bob has no pack and sees black");
    }

    /** The gate's wait is a fixed 180 s, so this test takes three minutes. */
    @Test
    void playbackStopsWhenNobodyLoadsThePackInTime() throws Exception {
        host = start(dir);
        host.join("alice", "op", "decline");
        VideoPlayer video = play("alice", "--experimental");
        // 183 * 20 = 3660 ticks, three seconds past the 180 s wait.
        host.waitTicks(183 * 20);
        assertTrue(host.messages("alice").contains(
                "Experimental playback cancelled: no viewer loaded the resource pack within 180 seconds."), host.messages("alice").toString());
        assertEquals(VideoPlayer.State.STOPPED, video.getState());
    }

    @Test
    void fullscreenMovesTheViewerToTheCameraWithMarkedTilesAndStopReturnsHer() throws Exception {
        host = start(dir);
        Player alice = host.join("alice", "op");
        // Set on the server thread so that the later return to SURVIVAL proves her mode was
        // restored, not just left at a default.
        host.run(() -> { alice.setGameMode(GameMode.SURVIVAL); return null; });
        // Protocol 776 is refused fullscreen, as the next wait checks.
        host.join("bob", "protocol=776");
        VideoPlayer video = play("alice", "--fullscreen");
        waitFor(host, () -> host.messages("bob").contains("Fullscreen playback requires a Minecraft 26.3 client."));
        waitFor(host, () -> tiles("alice", video, FilmPlaybackTest::marked));
        assertEquals(GameMode.SPECTATOR, alice.getGameMode());
        assertInstanceOf(TextDisplay.class, alice.getSpectatorTarget());
        assertTrue(alice.postEffects().contains(Key.key("mcc:fullscreen")));
        assertTrue(returnMarker(alice));
        // Sneaking, which would end spectating, must not free her from the camera.
        host.sneak("alice");
        assertInstanceOf(TextDisplay.class, alice.getSpectatorTarget(), "the camera keeps her");

        host.as("alice", "/mcc stop s");
        // Stopping must undo every fullscreen change: game mode, camera, position, post effect and
        // return marker.
        assertEquals(GameMode.SURVIVAL, alice.getGameMode());
        assertNull(alice.getSpectatorTarget());
        assertEquals(0.5, alice.getLocation().getZ());
        assertTrue(alice.postEffects().isEmpty());
        assertFalse(returnMarker(alice));

        // Refused fullscreen, bob's 26.2 client still gets the film pack when he comes by later.
        host.teleport("bob", 500, 64, 500);
        // Bob was moved to 500, 64, 500 first, so the encoded tiles he gets after coming back
        // prove he is served on arrival.
        VideoPlayer film = play("alice", "--experimental");
        waitFor(host, () -> tiles("alice", film, FilmCodec::isEncoded));
        host.teleport("bob", 0.5, 64, 0.5);
        waitFor(host, () -> tiles("bob", film, FilmCodec::isEncoded));
    }

    @Test
    void experimentalFullscreenSendsFullscreenTilesAndTheNextJoinAfterACrashRestoresTheView() throws Exception {
        host = start(dir);
        Player alice = host.join("alice", "op");
        host.run(() -> { alice.setGameMode(GameMode.SURVIVAL); return null; });
        VideoPlayer video = play("alice", "--experimental --fullscreen");
        waitFor(host, () -> tiles("alice", video, FilmCodec::isFullscreenEncoded));
        assertEquals(GameMode.SPECTATOR, alice.getGameMode());

        // The server saves her at the camera (as an autosave would), then dies.
        host.run(() -> { alice.saveData(); return null; });
        // Saved while still spectating, so the file on disk holds the camera state.
        host.crash();
        ((CraftPlayer) alice).setOnline(false);
        Path data = dir.resolve("playerdata/" + alice.getUniqueId() + ".yml");
        // The disk really holds SPECTATOR, so the SURVIVAL after rejoining can only come from the
        // plugin's restore.
        assertTrue(Files.readString(data).contains("gamemode: SPECTATOR"));

        // A second host on the same folder, standing for the server coming back up.
        host = start(dir);
        video.stop(); // the crashed server's playback thread ends without returning anyone
        Player back = host.join("alice");
        assertEquals(GameMode.SURVIVAL, back.getGameMode());
        assertEquals(0.5, back.getLocation().getZ());
        assertFalse(returnMarker(back));
        assertTrue(host.logs().stream().anyMatch(line -> line.contains("Restored fullscreen camera state for alice")));
        // The return marker is also gone from the saved file, not only from the live player.
        assertFalse(Files.readString(data).contains("fullscreen_camera_return"));
    }
}
