/*
 * Creates a 3×2 screen on one host, stops it, then starts a second host on the same folder and
 * checks that what the first run set up is back. The map ids are captured before the stop so the
 * restored screen can be compared by value. Frames, renderers, the quality preset, what a
 * rejoining client receives and the list output are all checked against it.
 */
package de.soldadex.mccinema;

import static de.soldadex.mccinema.TestSupport.screen;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.soldadex.mccinema.screen.MapColorUtil;
import de.soldadex.mccinema.screen.MapTile;
import de.soldadex.mccinema.screen.Screen;
import de.soldadex.mccinema.screen.ScreenMapRenderer;

import java.nio.file.Path;
import java.util.List;

import org.bukkit.entity.ItemFrame;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.host.Host;

/** Screens, their frames and their maps' renderers survive a restart of the host. */
class ScreenRestartTest {

    @Test
    void screensSurviveARestart(@TempDir Path dir) throws Exception {
        // The folder dir is the only link between the two runs; the second start below reads the
        // same folder.
        Host first = Host.start(dir, null);
        // Declared outside the try so the ids outlive the first host and can be compared after the
        // restart.
        List<Integer> maps;
        try {
            first.join("alice", "op");
            first.as("alice", "/mcc create kept 4:3 3 2");
            first.as("alice", "/mcc quality kept performance");
            maps = screen(first, "kept").getTiles().stream().map(MapTile::getMapId).toList();
        } finally {
            // The first host is always stopped before the second one starts on the same folder,
            // even when a command above throws.
            first.stop();
        }
        Host second = Host.start(dir, null);
        try {
            Screen kept = screen(second, "kept");
            // The same ids in the same order, so the restored screen keeps its maps rather than
            // taking new ones.
            assertEquals(maps, kept.getTiles().stream().map(MapTile::getMapId).toList());
            assertEquals("PERFORMANCE", kept.getQualityPreset());
            // 3 columns × 2 rows = 6 item frames, one per tile; frames spawned again on top of the
            // restored ones would push the count above 6.
            assertEquals(6, second.world().getEntitiesByClass(ItemFrame.class).size());
            for (MapTile tile : kept.getTiles()) {
                // The first renderer must again be the plug-in's, so the restored maps are drawn
                // by the screen.
                assertTrue(tile.getMapView().getRenderers().getFirst() instanceof ScreenMapRenderer);
            }
            second.join("alice");
            // A few ticks give the renderers time to send the maps to the client that just joined.
            second.waitTicks(3);
            // Byte 0 of every map the client received is the palette's visible black, so an idle
            // screen is drawn rather than an empty map.
            for (int id : maps) assertEquals(MapColorUtil.visibleBlack(), second.client("alice").maps().get(id)[0]);
            second.console("/mcc list");
            // The list line shows the size as columns×rows.
            assertTrue(String.join("\n", second.messages("CONSOLE")).contains("kept  3×2 maps"));
        } finally {
            second.stop();
        }
    }
}
