package de.soldadex.mccinema.video;

import de.soldadex.mccinema.MCCinema;
import de.soldadex.mccinema.screen.MapColorUtil;
import de.soldadex.mccinema.screen.Screen;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.Java2DFrameConverter;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.host.Host;

import static org.junit.jupiter.api.Assertions.*;

/** Issue 9: the crop editor through /mcc crop on the stand-in host. */
public class VideoTransformEditorTest {

    static Host host;
    static int left;
    static int right;

    @BeforeAll
    static void startHost() throws Exception {
        Path dir = Files.createTempDirectory("crop");
        host = Host.start(dir, null);
        int[] palette = MapColorUtil.paletteRgb();
        left = palette[MapColorUtil.matchColor(200, 40, 40) & 0xFF];
        right = palette[MapColorUtil.matchColor(40, 40, 200) & 0xFF];
        File videos = new File(host.plugin().getDataFolder(), "videos");
        writeClip(new File(videos, "a.mp4"), left, right);
        writeClip(new File(videos, "b.mp4"), left, right);
        host.join("alice", "op");
        host.join("bob", "op");
        host.as("alice", "/mcc create s CUSTOM 2 1");
    }

    @AfterAll
    static void stopHost() {
        host.stop();
    }

    /** 256x128, the left half one palette colour and the right half another, 20 s at 5 fps. */
    public static void writeClip(File file, int leftRgb, int rightRgb) throws Exception {
        file.getParentFile().mkdirs();
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(256, 128, java.awt.image.BufferedImage.TYPE_3BYTE_BGR);
        for (int y = 0; y < 128; y++) for (int x = 0; x < 256; x++) image.setRGB(x, y, x < 128 ? leftRgb : rightRgb);
        try (FFmpegFrameRecorder recorder = new FFmpegFrameRecorder(file, 256, 128);
             Java2DFrameConverter converter = new Java2DFrameConverter()) {
            recorder.setFormat("mp4");
            recorder.setVideoCodec(avcodec.AV_CODEC_ID_MPEG4);
            recorder.setVideoQuality(1);
            recorder.setFrameRate(5);
            recorder.start();
            for (int i = 0; i < 100; i++) recorder.record(converter.convert(image));
        }
    }

    static VideoPlayer play(String file) throws Exception {
        host.console("/mcc play s " + file);
        for (int i = 0; i < 100; i++) {
            VideoPlayer video = host.run(() -> MCCinema.getInstance().getVideoPlayer(screen()));
            if (video != null && video.getState() == VideoPlayer.State.PLAYING) return video;
            host.waitTicks(2);
        }
        fail("clip did not start: " + host.messages("CONSOLE"));
        return null;
    }

    static Screen screen() {
        return MCCinema.getInstance().getScreenManager().getScreen("s").orElseThrow();
    }

    static String lastMessage(String player) {
        List<String> messages = host.messages(player);
        return messages.isEmpty() ? "" : messages.getLast();
    }

    /** A head turn by the given angles, fired directly so that it may exceed the client's limits. */
    static void turn(String name, float yaw, float pitch) throws Exception {
        host.run(() -> {
            Player player = host.server().getPlayer(name);
            Location from = player.getLocation();
            Location to = from.clone();
            to.setYaw(from.getYaw() + yaw);
            to.setPitch(from.getPitch() + pitch);
            host.server().getPluginManager().callEvent(new PlayerMoveEvent(player, from, to));
            return null;
        });
    }

    /** Share of the right-hand map's pixels the client shows in the clip's left colour. */
    static double leftColourShareOfRightMap() throws Exception {
        int mapId = host.run(() -> screen().getTiles().get(1).getMapId());
        byte[] canvas = host.client("alice").maps().get(mapId);
        byte want = MapColorUtil.matchColor(left >> 16 & 0xFF, left >> 8 & 0xFF, left & 0xFF);
        int count = 0;
        for (byte b : canvas) if (b == want) count++;
        return count / (double) canvas.length;
    }

    @Test
    void scrollAndTurnZoomLiveThenSaveAppliesOnNextPlayOfThatFileOnly() throws Exception {
        VideoPlayer video = play("a.mp4");
        host.waitTicks(10);
        assertTrue(leftColourShareOfRightMap() < 0.1);
        host.look("alice", 0, 0);
        host.as("alice", "/mcc crop s");
        assertTrue(lastMessage("alice").contains("Scroll the hotbar"), lastMessage("alice"));
        for (int i = 0; i < 4; i++) host.slot("alice", 8); // one slot back each time: zoom in
        host.look("alice", -90, 0); // a quarter turn left pans a whole picture width at zoom 1
        assertEquals(new VideoTransform(2, .25, .5), video.getTransform());
        assertTrue(host.client("alice").actionBars().getLast().contains("zoom 2.00x, focus 0.25 / 0.50"));
        host.waitTicks(10);
        assertTrue(leftColourShareOfRightMap() > 0.9, "the zoomed-in left half fills the screen");

        host.as("alice", "/mcc crop save");
        assertTrue(lastMessage("alice").startsWith("Crop saved for a.mp4"), lastMessage("alice"));
        assertTrue(new File(host.plugin().getDataFolder(), "video-transforms.yml").isFile());
        host.console("/mcc stop s");
        assertEquals(new VideoTransform(2, .25, .5), play("a.mp4").getTransform());
        assertEquals(VideoTransform.DEFAULT, play("b.mp4").getTransform());
        host.console("/mcc stop s");
    }

    @Test
    void resetKeepsEditingAndCancelRestoresTheTransformFromBeforeStart() throws Exception {
        VideoPlayer video = play("b.mp4");
        VideoTransform before = new VideoTransform(3, .4, .6);
        video.setTransform(before);
        host.as("alice", "/mcc crop s");
        host.slot("alice", 1); // one slot forward: zoom out
        assertEquals(2.75, video.getTransform().zoom(), 1e-9);
        host.as("alice", "/mcc crop reset");
        assertEquals(VideoTransform.DEFAULT, video.getTransform());
        host.slot("alice", 8);
        assertEquals(1.25, video.getTransform().zoom(), 1e-9, "still editing after reset");
        host.as("alice", "/mcc crop cancel");
        assertEquals(before, video.getTransform());
        host.as("alice", "/mcc crop cancel");
        assertEquals("You are not editing a video crop.", lastMessage("alice"));
        host.console("/mcc stop s");
    }

    @Test
    void refusalsAndSessionEnds() throws Exception {
        host.as("alice", "/mcc crop s");
        assertTrue(lastMessage("alice").startsWith("That screen is not currently playing a local video"));
        VideoPlayer video = play("b.mp4");
        host.as("alice", "/mcc crop s");
        host.as("alice", "/mcc crop s");
        assertTrue(lastMessage("alice").startsWith("You are already editing a crop"));
        host.as("bob", "/mcc crop s");
        assertEquals("Another player is already editing that screen.", lastMessage("bob"));
        host.as("bob", "/mcc crop save");
        assertEquals("You are not editing a video crop.", lastMessage("bob"));

        host.slot("alice", 8);
        host.quit("alice"); // quitting cancels: the crop from before comes back
        assertEquals(VideoTransform.DEFAULT, video.getTransform());
        host.join("alice", "op");
        host.as("alice", "/mcc crop s");
        host.console("/mcc stop s");
        assertEquals("Crop editing ended because playback stopped.", lastMessage("alice"));
        host.as("alice", "/mcc crop save");
        assertEquals("You are not editing a video crop.", lastMessage("alice"));
    }

    @Test
    void zoomStaysWithinLimitsAndFocusInsideThePicture() throws Exception {
        assertEquals(new VideoTransform(8, 1 / 16.0, 15 / 16.0), new VideoTransform(20, -1, 2));
        assertEquals(VideoTransform.DEFAULT, new VideoTransform(0.5, .9, .1));
        VideoPlayer video = play("b.mp4");
        host.as("alice", "/mcc crop s");
        for (int i = 0; i < 3; i++) host.slot("alice", 1);
        assertEquals(VideoTransform.DEFAULT, video.getTransform(), "zoom 1 at most out, focus centred");
        for (int i = 0; i < 40; i++) host.slot("alice", 8);
        for (int i = 0; i < 5; i++) turn("alice", 170, 80);
        assertEquals(new VideoTransform(8, 15 / 16.0, 15 / 16.0), video.getTransform(), "focus stops at the picture's corner");
        host.as("alice", "/mcc crop cancel");
        host.console("/mcc stop s");
    }
}
