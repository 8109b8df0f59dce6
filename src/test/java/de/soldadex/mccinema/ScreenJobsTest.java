/*
 * Drives MCCinema through /mcc commands on a Host started once for the whole class, then checks
 * screens, frames, client maps, messages and plugin state. All tests share one server, one
 * temporary directory and the op player who joins at start, so screens pile up across tests. Each
 * test therefore uses its own screen names, and the list and metrics checks compare against the
 * live screen count rather than fixed numbers. A few checks reach private metrics members by
 * reflection.
 */
package de.soldadex.mccinema;

import static de.soldadex.mccinema.TestSupport.barsClip;
import static de.soldadex.mccinema.TestSupport.last;
import static de.soldadex.mccinema.TestSupport.play;
import static de.soldadex.mccinema.TestSupport.screen;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.soldadex.mccinema.metrics.MCCMetrics;
import de.soldadex.mccinema.screen.AspectRatio;
import de.soldadex.mccinema.screen.MapColorUtil;
import de.soldadex.mccinema.screen.MapTile;
import de.soldadex.mccinema.screen.Screen;
import de.soldadex.mccinema.video.FrameProcessor;
import de.soldadex.mccinema.screen.ScreenMapRenderer;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.Player;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.host.Host;

/**
 * Help, screen create, delete, list and info, reload, player join, metrics and library loading, and
 * the rules they rest on, typed through /mcc in the stand-in host.
 */
class ScreenJobsTest {

    /**
     * Static so the BeforeAll method can start the Host in it; JUnit removes it after the class.
     */
    @TempDir
    static Path dir;
    static Host host;

    @BeforeAll
    static void start() throws Exception {
        host = Host.start(dir, null);
        // This op player is used by most tests and stays joined throughout. The way it faces
        // matters, because create needs a wall in view.
        host.join("alice", "op");
    }

    @AfterAll
    static void stop() {
        // Guards against a failed start that left host unset.
        if (host != null) host.stop();
    }

    private static MCCinema plugin() {
        return (MCCinema) host.plugin();
    }

    /**
     * Finds the item frames in the world whose map item shows one of the screen's map ids, so a
     * test can check their placement or removal.
     */
    private static List<ItemFrame> frames(Screen screen) {
        List<Integer> ids = screen.getTiles().stream().map(MapTile::getMapId).toList();
        return host.world().getEntitiesByClass(ItemFrame.class).stream()
                .filter(f -> f.getItem().getItemMeta() instanceof org.bukkit.inventory.meta.MapMeta m
                        && m.getMapView() != null && ids.contains(m.getMapView().getId()))
                .toList();
    }

    @Test
    void help() {
        // Bare /mcc and both help aliases must print the same help and return 1.
        for (String line : List.of("/mcc", "/mcc help", "/mcc ?")) {
            assertEquals(1, host.console(line));
            assertTrue(last(host, "CONSOLE").startsWith("MCCinema Commands"), line);
            assertTrue(last(host, "CONSOLE").contains("plugins/MCCinema/videos/"));
        }
    }

    @Test
    void createPlacesFramesOnTheWallAndBlanksTheMaps() {
        host.as("alice", "/mcc create lobby");
        // Default create picks 16:9 at 8×5 maps, and 8 by 5 tiles of 128 pixels give 1024×640.
        assertTrue(last(host, "alice").startsWith("Created screen lobby (8×5 maps, 1024×640 pixels, 16:9)"), last(host, "alice"));
        Screen lobby = screen(host, "lobby");
        assertEquals(BlockFace.SOUTH, lobby.getFacing());
        List<ItemFrame> frames = frames(lobby);
        assertEquals(40, frames.size());
        for (ItemFrame frame : frames) {
            Location at = frame.getLocation();
            // The wall is at z = 8; the player looks at block (0, 65, 8): bottom centre.
            assertEquals(7, at.getBlockZ());
            // Eight columns from x -4 to 3 and five rows from y 65 to 69, one block in front of
            // the wall.
            assertTrue(at.getBlockY() >= 65 && at.getBlockY() <= 69 && at.getBlockX() >= -4 && at.getBlockX() <= 3, at.toString());
            assertEquals(BlockFace.NORTH, frame.getFacing());
            assertFalse(frame.isVisible());
            assertTrue(frame.isFixed());
        }
        // Each map must have exactly one renderer, and it must be the plugin's ScreenMapRenderer.
        assertTrue(lobby.getTiles().stream().allMatch(t -> t.getMapView().getRenderers().size() == 1
                && t.getMapView().getRenderers().getFirst() instanceof ScreenMapRenderer));
        assertTrue(lobby.getViewers().stream().anyMatch(p -> p.getName().equals("alice")));
        // Waits a few ticks so map data reaches the client, then every received pixel must be the
        // visible black used for an idle screen.
        host.waitTicks(3);
        Map<Integer, byte[]> maps = host.client("alice").maps();
        for (MapTile tile : lobby.getTiles()) {
            byte[] seen = maps.get(tile.getMapId());
            for (byte pixel : seen) assertEquals(MapColorUtil.visibleBlack(), pixel);
        }
    }

    @Test
    void createWithEachRatioAndSize() {
        // Each row is a command, the expected map size and the expected ratio label. The rows also
        // cover the add and new aliases, a named ratio (cinemascope gives 7×3 at 21:9), custom
        // sizes and long thin screens.
        String[][] cases = {
                {"/mcc add r43 4:3", "4×3", "4:3"}, {"/mcc new r11 1:1", "4×4", "1:1"}, {"/mcc create r21 2:1", "6×3", "2:1"},
                {"/mcc create r169 16:9 4 2", "4×2", "16:9"}, {"/mcc create scope cinemascope", "7×3", "21:9"},
                {"/mcc create cust custom 5 2", "5×2", "Custom"}, {"/mcc add big square 64 1", "64×1", "1:1"}, {"/mcc add tall square 1 32", "1×32", "1:1"}};
        for (String[] c : cases) {
            host.as("alice", c[0]);
            assertTrue(last(host, "alice").contains(c[1] + " maps") && last(host, "alice").contains(c[2] + ")"), c[0] + " -> " + last(host, "alice"));
        }
        assertEquals(AspectRatio.CUSTOM, screen(host, "cust").getAspectRatio());
        assertEquals(64, frames(screen(host, "big")).size());
        // A custom screen with no size is refused and creates nothing.
        host.as("alice", "/mcc create cust2 custom");
        assertTrue(last(host, "alice").startsWith("A custom screen needs a size"));
        assertTrue(plugin().getScreenManager().getScreen("cust2").isEmpty());
    }

    @Test
    void deleteRemovesFramesAndForgets() {
        host.as("alice", "/mcc create gone 1:1 2 2");
        Screen gone = screen(host, "gone");
        assertEquals(4, frames(gone).size());
        host.console("/mcc rm gone");
        assertEquals("Deleted screen gone", last(host, "CONSOLE"));
        // After delete the frames are gone, the manager forgets the name and the old map views
        // lose their renderers; deleting again reports not found.
        assertTrue(frames(gone).isEmpty());
        assertTrue(plugin().getScreenManager().getScreen("gone").isEmpty());
        assertTrue(gone.getTiles().getFirst().getMapView().getRenderers().isEmpty());
        host.console("/mcc delete gone");
        assertEquals("Screen 'gone' not found.", last(host, "CONSOLE"));
    }

    @Test
    void listScreens() {
        host.as("alice", "/mcc create listed 2:1 2 1");
        // /mcc list and /mcc ls screens must agree. The expected count is read from the manager,
        // since earlier tests may have added screens.
        for (String line : List.of("/mcc list", "/mcc ls screens")) {
            host.console(line);
            String said = String.join("\n", host.messages("CONSOLE"));
            assertTrue(said.contains("Screens (" + plugin().getScreenManager().getAllScreens().size() + ")"));
            assertTrue(said.contains("listed  2×1 maps"), said);
        }
    }

    @Test
    void infoOfAnIdleScreen() {
        host.as("alice", "/mcc create shown 4:3 4 3");
        host.console("/mcc info shown");
        String info = last(host, "CONSOLE");
        assertTrue(info.startsWith("Screen shown"), info);
        // A 4×3 screen at 128 pixels per map gives 512×384; one viewer is expected, the op player.
        for (String part : List.of("Maps: 4×3 (12 total)", "Resolution: 512×384", "Aspect ratio: 4:3", "Quality: balanced",
                "Facing: SOUTH", "Viewers: 1", "Status: Idle")) {
            assertTrue(info.contains(part), part + " in " + info);
        }
        // An unknown name gives the same not-found message as delete.
        host.console("/mcc stats nowhere");
        assertEquals("Screen 'nowhere' not found.", last(host, "CONSOLE"));
    }

    @Test
    void reloadRereadsTheConfig() throws Exception {
        Path config = host.serverDir().resolve("plugins/MCCinema/config.yml");
        // Edits the config text in place; if the file lacks that exact line, replace changes
        // nothing and the later assertion fails.
        Files.writeString(config, Files.readString(config).replace("mode: FLOYD_STEINBERG_REDUCED", "mode: ORDERED"));
        host.console("/mcc reload");
        assertEquals("MCCinema configuration reloaded.", last(host, "CONSOLE"));
        // The next playback on a screen with the default (balanced) quality dithers as configured.
        barsClip(plugin().getDataFolder().toPath().resolve("videos/bars.mp4"), 2);
        host.as("alice", "/mcc create reloaded 16:9 2 1");
        assertEquals(FrameProcessor.DitheringMode.ORDERED, play(host, "reloaded", "bars.mp4").getFrameProcessor().getDitheringMode());
        // Stops the playback so no playback stays active for later tests, such as the metrics one
        // that expects none.
        host.console("/mcc stop reloaded");
    }

    @Test
    void joinRestoresAFullscreenCameraMarker() throws Exception {
        // A second op player, so the main player's state is left untouched.
        Player bob = host.join("bob", "op");
        NamespacedKey key = new NamespacedKey(plugin(), "fullscreen_camera_return");
        host.run(() -> {
            // Writes the return marker and puts the player in spectator mode; after rejoining the
            // test expects survival mode and X 3.5, Z -2.5.
            bob.getPersistentDataContainer().set(key, PersistentDataType.STRING,
                    "1|" + host.world().getUID() + "|3.5|64.0|-2.5|90.0|0.0|SURVIVAL|");
            bob.setGameMode(GameMode.SPECTATOR);
            return null;
        });
        // Quitting and rejoining runs the join handling, which must restore the game mode and
        // position and then delete the marker.
        host.quit("bob");
        Player back = host.join("bob");
        assertEquals(GameMode.SURVIVAL, back.getGameMode());
        assertEquals(3.5, back.getLocation().getX());
        assertEquals(-2.5, back.getLocation().getZ());
        assertFalse(back.getPersistentDataContainer().has(key, PersistentDataType.STRING));
        host.quit("bob");
    }

    @Test
    @SuppressWarnings("unchecked")
    void metricsChartsComputeFromLiveState() throws Exception {
        MCCMetrics metrics = plugin().getMetrics();
        host.as("alice", "/mcc create charted 16:9 2 1");
        // countScreens is private, so it is called by reflection with a function that groups
        // screens by ratio name; the counts must sum to all screens.
        Method count = MCCMetrics.class.getDeclaredMethod("countScreens", Function.class);
        count.setAccessible(true);
        Map<String, Integer> aspects = (Map<String, Integer>) count.invoke(metrics,
                (Function<Screen, String>) s -> s.getAspectRatio().getDisplayName());
        assertTrue(aspects.get("16:9") >= 1);
        assertEquals(plugin().getScreenManager().getAllScreens().size(), aspects.values().stream().mapToInt(i -> i).sum());
        // Records one playback, after which the source tally is expected to hold a single DCP
        // entry.
        metrics.recordPlayback(false, true, false, false, true, 1080);
        java.lang.reflect.Field sources = MCCMetrics.class.getDeclaredField("playbackSources");
        sources.setAccessible(true);
        Method drain = MCCMetrics.class.getDeclaredMethod("drain", Map.class);
        drain.setAccessible(true);
        // drain is static and invoked on the field's map. The first call returns the tally and the
        // second returns an empty map, showing drain clears what it hands back.
        assertEquals(Map.of("DCP", 1), drain.invoke(null, sources.get(metrics)));
        assertEquals(Map.of(), drain.invoke(null, sources.get(metrics)));
        Method setup = MCCMetrics.class.getDeclaredMethod("ytDlpSetup");
        setup.setAccessible(true);
        // No yt-dlp has been set up on this server, so the chart must report Not set up.
        assertEquals("Not set up", setup.invoke(metrics));
        assertEquals(0, plugin().getActivePlaybackCount());
    }

    @Test
    void loaderRequestsNothingWhenJavaCvIsBundled() {
        // The loader must not have asked the Host for any libraries.
        assertEquals(List.of(), host.requestedLibraries());
    }

    @Test
    void rules() {
        // Create from the console is refused with the player-executor message.
        host.console("/mcc create x");
        assertEquals("This command requires a Player executor!", last(host, "CONSOLE"));
        host.as("alice", "/mcc create x wrongratio");
        assertTrue(last(host, "alice").contains("Unknown aspect ratio: wrongratio"), last(host, "alice"));
        // 65×10 and a custom height of 0 are both refused; the check is that no screen x exists
        // afterwards.
        host.as("alice", "/mcc create x 16:9 65 10");
        host.as("alice", "/mcc create x custom 10 0");
        assertTrue(plugin().getScreenManager().getScreen("x").isEmpty());
        host.as("alice", "/mcc create dup 1:1 1 1");
        // Names clash without regard to case, so DUP is refused after dup.
        host.as("alice", "/mcc create DUP 1:1 1 1");
        assertEquals("A screen named DUP already exists.", last(host, "alice"));
        // A deop player gets the permission message for list and cannot create.
        host.join("carol", "deop");
        host.as("carol", "/mcc list");
        assertEquals("You don't have permission to use this command.", last(host, "carol"));
        host.as("carol", "/mcc create mine");
        assertTrue(plugin().getScreenManager().getScreen("mine").isEmpty());
        host.quit("carol");
        // Facing away finds no wall within 32 blocks. The look is then put back so later create
        // calls still face the wall.
        host.look("alice", 180, 0);
        host.as("alice", "/mcc create nowhere");
        assertTrue(last(host, "alice").startsWith("Look at a wall within 32 blocks"), last(host, "alice"));
        host.look("alice", 0, 0);
    }
}
