/*
 * Drives the crop editor through chat commands, hotbar slot changes and head turns on a running
 * host, then checks the player's transform and the map pixels a client received. One host with two
 * operators and a 2-by-1 custom screen is created for the class, along with two clips whose left
 * and right halves differ in colour. Each test stops playback before it finishes to leave the
 * screen free for the next. Hotbar steps change zoom by 0.25, turns move the focus, and save,
 * reset and cancel either end the session or keep it.
 */
package de.soldadex.mccinema.video;

import de.soldadex.mccinema.screen.MapColorUtil;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerMoveEvent;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.host.Host;

import static de.soldadex.mccinema.TestSupport.last;
import static de.soldadex.mccinema.TestSupport.play;
import static de.soldadex.mccinema.TestSupport.screen;
import static de.soldadex.mccinema.TestSupport.twoColourClip;
import static org.junit.jupiter.api.Assertions.*;

/** The crop editor through /mcc crop on the stand-in host. */
class VideoTransformEditorTest {

    static Host host;
    /**
     * The clips' two colours, snapped to palette entries so a client's map bytes can be matched
     * against them exactly.
     */
    static int left;
    static int right;

    @BeforeAll
    static void startHost() throws Exception {
        Path dir = Files.createTempDirectory("crop");
        host = Host.start(dir, null);
        int[] palette = MapColorUtil.paletteRgb();
        // matchColor returns a signed byte, hence the mask before indexing the palette.
        left = palette[MapColorUtil.matchColor(200, 40, 40) & 0xFF];
        right = palette[MapColorUtil.matchColor(40, 40, 200) & 0xFF];
        File videos = new File(host.plugin().getDataFolder(), "videos");
        // Both clips have the same colours and differ only in file name, so the save test can tell
        // a per-file crop from a shared one.
        twoColourClip(new File(videos, "a.mp4"), left, right);
        twoColourClip(new File(videos, "b.mp4"), left, right);
        host.join("alice", "op");
        host.join("bob", "op");
        // CUSTOM with 2 1 gives two tiles; the second is the right-hand map counted below.
        host.as("alice", "/mcc create s CUSTOM 2 1");
    }

    @AfterAll
    static void stopHost() {
        host.stop();
    }

    /** A head turn by the given angles, fired directly so that it may exceed the client's limits. */
    static void turn(String name, float yaw, float pitch) throws Exception {
        host.run(() -> {
            Player player = host.server().getPlayer(name);
            Location from = player.getLocation();
            Location to = from.clone();
            to.setYaw(from.getYaw() + yaw);
            to.setPitch(from.getPitch() + pitch);
            // Only the view angles change; the position stays as cloned.
            host.server().getPluginManager().callEvent(new PlayerMoveEvent(player, from, to));
            return null;
        });
    }

    /** Share of the right-hand map's pixels the client shows in the clip's left colour. */
    static double leftColourShareOfRightMap() throws Exception {
        // Tile 1 is the right half of the 2-by-1 screen, and its map id selects the client's
        // received canvas.
        int mapId = host.run(() -> screen(host, "s").getTiles().get(1).getMapId());
        byte[] canvas = host.client("alice").maps().get(mapId);
        // The left colour is split into channels and matched again to get the byte the client
        // stores for it.
        byte want = MapColorUtil.matchColor(left >> 16 & 0xFF, left >> 8 & 0xFF, left & 0xFF);
        int count = 0;
        for (byte b : canvas) if (b == want) count++;
        // Dividing by the canvas length gives a share from 0 to 1.
        return count / (double) canvas.length;
    }

    @Test
    void scrollAndTurnZoomLiveThenSaveAppliesOnNextPlayOfThatFileOnly() throws Exception {
        VideoPlayer video = play(host, "s", "a.mp4");
        host.waitTicks(10);
        // Before any crop, the right map shows the clip's right colour, so under 10 % is the left
        // one.
        assertTrue(leftColourShareOfRightMap() < 0.1);
        host.look("alice", 0, 0);
        host.as("alice", "/mcc crop s");
        assertTrue(last(host, "alice").contains("Scroll the hotbar"), last(host, "alice"));
        for (int i = 0; i < 4; i++) host.slot("alice", 8); // one slot back each time: zoom in
        host.look("alice", -90, 0); // a quarter turn left pans a whole picture width at zoom 1
        // Four steps take zoom from 1 to 2; focus x ends at 0.25, the lowest value zoom 2 allows
        // because the visible half-width is 1/(2*2), while y stays centred.
        assertEquals(new VideoTransform(2, .25, .5), video.getTransform());
        assertTrue(host.client("alice").actionBars().getLast().contains("zoom 2.00x, focus 0.25 / 0.50"));
        host.waitTicks(10);
        // At zoom 2 with focus 0.25, the screen shows only the picture's left half, so the right
        // map now shows mostly the left colour.
        assertTrue(leftColourShareOfRightMap() > 0.9, "the zoomed-in left half fills the screen");

        host.as("alice", "/mcc crop save");
        assertTrue(last(host, "alice").startsWith("Crop saved for a.mp4"), last(host, "alice"));
        // Saving writes video-transforms.yml into the plugin's data folder.
        assertTrue(new File(host.plugin().getDataFolder(), "video-transforms.yml").isFile());
        host.console("/mcc stop s");
        // Replaying a.mp4 picks up the saved transform, while b.mp4 keeps the default, so the
        // saved crop is tied to the file.
        assertEquals(new VideoTransform(2, .25, .5), play(host, "s", "a.mp4").getTransform());
        assertEquals(VideoTransform.DEFAULT, play(host, "s", "b.mp4").getTransform());
        host.console("/mcc stop s");
    }

    @Test
    void resetKeepsEditingAndCancelRestoresTheTransformFromBeforeStart() throws Exception {
        VideoPlayer video = play(host, "s", "b.mp4");
        VideoTransform before = new VideoTransform(3, .4, .6);
        // The transform set before editing starts is what cancel must bring back.
        video.setTransform(before);
        host.as("alice", "/mcc crop s");
        host.slot("alice", 1); // one slot forward: zoom out
        // One step out from zoom 3 gives 2.75.
        assertEquals(2.75, video.getTransform().zoom(), 1e-9);
        host.as("alice", "/mcc crop reset");
        // Reset returns to DEFAULT without ending the session.
        assertEquals(VideoTransform.DEFAULT, video.getTransform());
        host.slot("alice", 8);
        // From zoom 1, one step in gives 1.25, which shows the session is still open.
        assertEquals(1.25, video.getTransform().zoom(), 1e-9, "still editing after reset");
        host.as("alice", "/mcc crop cancel");
        assertEquals(before, video.getTransform());
        // A second cancel finds no session to end.
        host.as("alice", "/mcc crop cancel");
        assertEquals("You are not editing a video crop.", last(host, "alice"));
        host.console("/mcc stop s");
    }

    @Test
    void refusalsAndSessionEnds() throws Exception {
        host.as("alice", "/mcc crop s");
        // No video is playing yet, so the command is refused.
        assertTrue(last(host, "alice").startsWith("That screen is not currently playing a local video"));
        VideoPlayer video = play(host, "s", "b.mp4");
        host.as("alice", "/mcc crop s");
        // Running the command twice: the second is refused because a session is already open.
        host.as("alice", "/mcc crop s");
        assertTrue(last(host, "alice").startsWith("You are already editing a crop"));
        // The second operator can neither open an editor on a screen being edited nor save a
        // session it does not own.
        host.as("bob", "/mcc crop s");
        assertEquals("Another player is already editing that screen.", last(host, "bob"));
        host.as("bob", "/mcc crop save");
        assertEquals("You are not editing a video crop.", last(host, "bob"));

        host.slot("alice", 8);
        host.quit("alice"); // quitting cancels: the crop from before comes back
        // The zoom step made just before the quit is undone.
        assertEquals(VideoTransform.DEFAULT, video.getTransform());
        host.join("alice", "op");
        host.as("alice", "/mcc crop s");
        host.console("/mcc stop s");
        // Stopping playback ends the session and tells the editor why.
        assertEquals("Crop editing ended because playback stopped.", last(host, "alice"));
        // The session ended with playback, so there is nothing left to save.
        host.as("alice", "/mcc crop save");
        assertEquals("You are not editing a video crop.", last(host, "alice"));
    }

    @Test
    void zoomStaysWithinLimitsAndFocusInsideThePicture() throws Exception {
        // The constructor clamps: zoom 20 falls to 8, and focus is kept within 1/(2*zoom) of each
        // edge, which is 1/16 and 15/16 at zoom 8.
        assertEquals(new VideoTransform(8, 1 / 16.0, 15 / 16.0), new VideoTransform(20, -1, 2));
        // Zoom 0.5 rises to 1, where the only allowed focus is 0.5 on both axes.
        assertEquals(VideoTransform.DEFAULT, new VideoTransform(0.5, .9, .1));
        VideoPlayer video = play(host, "s", "b.mp4");
        host.as("alice", "/mcc crop s");
        for (int i = 0; i < 3; i++) host.slot("alice", 1);
        assertEquals(VideoTransform.DEFAULT, video.getTransform(), "zoom 1 at most out, focus centred");
        // Forty steps in would reach zoom 11, so zoom stops at 8.
        for (int i = 0; i < 40; i++) host.slot("alice", 8);
        // Five large turns push the focus well past the picture's corner, so the clamp shows on
        // both axes.
        for (int i = 0; i < 5; i++) turn("alice", 170, 80);
        assertEquals(new VideoTransform(8, 15 / 16.0, 15 / 16.0), video.getTransform(), "focus stops at the picture's corner");
        host.as("alice", "/mcc crop cancel");
        host.console("/mcc stop s");
    }
}
