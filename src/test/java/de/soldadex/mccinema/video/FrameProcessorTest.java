/*
 * Checks how images become map colour indexes and how changes between frames reach a client as map
 * packets. One host is started for the whole class, with an operator who creates a 2-by-1 wall, so
 * every test turns a 256x128 image into two 128x128 tiles. All tests share that host and the
 * operator's packet log, so patch assertions count only the packets added after a recorded
 * position.
 */
package de.soldadex.mccinema.video;

import static de.soldadex.mccinema.TestSupport.screen;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import de.soldadex.mccinema.screen.MapColorUtil;
import de.soldadex.mccinema.screen.Screen;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.network.protocol.game.ClientboundMapItemDataPacket;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.host.Host;

/** Dithering and patch rules, on a 2x1 screen (256x128) of the stand-in host. */
class FrameProcessorTest {

    @TempDir
    static Path dir;
    static Host host;
    static Screen screen;
    static Player alice;

    @BeforeAll
    static void start() throws Exception {
        // The host and the screen it creates are shared by every test in the class.
        host = Host.start(dir, null);
        alice = host.join("alice", "op");
        // The arguments 2 1 make two map tiles side by side, which the tile-count and tile-index
        // checks below rely on.
        host.as("alice", "/mcc create wall 16:9 2 1");
        screen = screen(host, "wall");
    }

    @AfterAll
    static void stop() {
        host.stop();
    }

    @Test
    void everyDitheringModeGivesPaletteColoursOnly() {
        BufferedImage image = new BufferedImage(256, 128, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 128; y++) {
            // Hue varies across x while saturation falls from 1 to about 0.5 and brightness rises
            // from 0.3 to about 0.94 down y, so each mode meets a wide spread of colours.
            for (int x = 0; x < 256; x++) image.setRGB(x, y, Color.HSBtoRGB(x / 256f, 1 - y / 256f, 0.3f + y / 200f));
        }
        int[] palette = MapColorUtil.paletteRgb();
        for (FrameProcessor.DitheringMode mode : FrameProcessor.DitheringMode.values()) {
            FrameProcessor.ProcessedFrame frame = new FrameProcessor(mode, false, false)
                    .process(image, screen, VideoTransform.DEFAULT, null, null);
            assertEquals(2, frame.tiles().length);
            for (byte[] tile : frame.tiles()) {
                // A -1 entry in paletteRgb is treated as an index outside the palette, so finding
                // one means the mode produced an invalid byte.
                for (byte b : tile) assertNotEquals(-1, palette[b & 255], mode + " gave index " + (b & 255));
            }
        }
    }

    @Test
    void unchangedFramesSendNothingAndLargeChangesGoWhole() {
        FrameProcessor processor = new FrameProcessor(FrameProcessor.DitheringMode.NONE, false, false);
        PacketDispatcher dispatcher = new PacketDispatcher();
        // BOUNDING sends one rectangle around a tile's changes; a threshold of 0.5 sends the whole
        // tile once a change covers more than half of it.
        dispatcher.setPatchMode(PacketDispatcher.PatchMode.BOUNDING);
        dispatcher.setFullUpdateThreshold(0.5);
        BufferedImage image = new BufferedImage(256, 128, BufferedImage.TYPE_INT_RGB);
        // The first send fills both tiles; its packets only set the baseline count.
        send(processor, dispatcher, image);
        int before = patches().size();
        long skipped = dispatcher.getFramesSkipped();
        // Sending the same image again must add no packet and count one skipped frame.
        send(processor, dispatcher, image);
        assertEquals(before, patches().size());
        assertEquals(skipped + 1, dispatcher.getFramesSkipped());

        // The 100x100 square covers 10000 of the left tile's 16384 pixels, about 61 %, above the
        // 0.5 threshold, so the whole 128x128 tile is sent.
        fill(image, 0, 0, 100, 100);
        send(processor, dispatcher, image);
        assertEquals(List.of("0,0 128x128"), describe(patches().subList(before, patches().size())));

        // At x 140 the 20x10 block lies in the right tile, whose x starts at 128, so its patch
        // starts at 12,30; it covers far less than half the tile, and sublist offset by one skips
        // the earlier whole-tile patch.
        fill(image, 140, 30, 20, 10);
        send(processor, dispatcher, image);
        assertEquals(List.of("12,30 20x10"), describe(patches().subList(before + 1, patches().size())));
    }

    @Test
    void blocksModeSendsOnlyTheChangedCells() {
        FrameProcessor processor = new FrameProcessor(FrameProcessor.DitheringMode.NONE, false, false);
        PacketDispatcher dispatcher = new PacketDispatcher();
        // BLOCKS splits each tile into 32x32 cells and sends only the cells that changed.
        dispatcher.setPatchMode(PacketDispatcher.PatchMode.BLOCKS);
        dispatcher.setPatchBlockSize(32);
        BufferedImage image = new BufferedImage(256, 128, BufferedImage.TYPE_INT_RGB);
        send(processor, dispatcher, image);
        int before = patches().size();
        // The square at 2,2 falls in the cell at 0,0 and the one at 100,100 in the cell at 96,96,
        // both in the left tile, so exactly two cells are sent.
        fill(image, 2, 2, 4, 4);
        fill(image, 100, 100, 4, 4);
        send(processor, dispatcher, image);
        assertEquals(List.of("0,0 32x32", "96,96 32x32"), describe(patches().subList(before, patches().size())));
    }

    @Test
    void fullDiffusionOfUnreachableColoursLeavesBlackAlone() {
        BufferedImage image = new BufferedImage(256, 128, BufferedImage.TYPE_INT_RGB);
        int[] unreachable = {0xFF00FF, 0x00FFFF, 0xFFFF00, 0xFF0000, 0x00FF00, 0x0000FF, 0xFFFFFF, 0xFF8000};
        // Eight colours fill the left tile in 16-pixel bands; the right tile keeps the image's
        // initial black.
        for (int y = 0; y < 128; y++) for (int x = 0; x < 128; x++) image.setRGB(x, y, unreachable[x / 16]);
        FrameProcessor processor = new FrameProcessor(FrameProcessor.DitheringMode.FLOYD_STEINBERG, false, false);
        // Full diffusion with no threshold passes on every pixel's error, so any error that
        // crossed the tile boundary would show up as colour.
        processor.setErrorDiffusion(1.0);
        processor.setErrorThreshold(0);
        // Tile 1 is the right tile, which received only black input; every index there must be the
        // palette's visible black.
        byte[] black = processor.process(image, screen, VideoTransform.DEFAULT, null, null).tiles()[1];
        int coloured = 0;
        for (byte index : black) if (index != MapColorUtil.visibleBlack()) coloured++;
        assertEquals(0, coloured, "coloured pixels where the frame is black");
    }

    private static void send(FrameProcessor processor, PacketDispatcher dispatcher, BufferedImage image) {
        // Each processed frame goes to the single operator, whose client records the packets.
        dispatcher.dispatch(processor.process(image, screen, VideoTransform.DEFAULT, null, null), List.of(alice), null);
    }

    private static void fill(BufferedImage image, int x, int y, int width, int height) {
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(Color.WHITE);
        // White differs strongly from the black background, so the filled area counts as changed.
        graphics.fillRect(x, y, width, height);
        graphics.dispose();
    }

    private static List<MapItemSavedData.MapPatch> patches() {
        // Collects the colour patch of every map packet the client has received, in arrival order;
        // orElseThrow fails the test if one carries no patch.
        return host.client("alice").packets().stream().filter(ClientboundMapItemDataPacket.class::isInstance)
                .map(packet -> ((ClientboundMapItemDataPacket) packet).colorPatch().orElseThrow()).toList();
    }

    private static List<String> describe(List<MapItemSavedData.MapPatch> patches) {
        // Formats each patch as "x,y WxH" in tile coordinates for a compact list comparison.
        return patches.stream().map(p -> p.startX() + "," + p.startY() + " " + p.width() + "x" + p.height()).toList();
    }
}
