/*
 * Drives the debug and quality subcommands on a fresh Host for each test. Each Host gets a temp
 * directory holding a two-colour clip, plus an operator alice who has created screen s. The tests
 * type commands, then check both the reply text and the settings on the running VideoPlayer's
 * FrameProcessor and PacketDispatcher. debug() returns only the newest reply, so each check reads
 * the line its own command produced. The quality test restarts the Host on the same directory to
 * show the chosen preset is stored and reused by a later playback.
 */
package de.soldadex.mccinema.commands;

import de.soldadex.mccinema.MCCinema;
import de.soldadex.mccinema.video.FrameProcessor;
import de.soldadex.mccinema.video.PacketDispatcher;
import de.soldadex.mccinema.video.VideoPlayer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.host.Host;

import static de.soldadex.mccinema.TestSupport.play;
import static de.soldadex.mccinema.TestSupport.screen;
import static de.soldadex.mccinema.TestSupport.twoColourClip;
import static org.junit.jupiter.api.Assertions.*;

/** /mcc debug and /mcc quality on the stand-in host. */
class DebugQualityCommandTest {

    /**
     * Kept as a field so the quality test can start a second Host on the same data after stopping
     * the first.
     */
    Path dir;
    Host host;

    @BeforeEach
    void startHost() throws Exception {
        dir = Files.createTempDirectory("debug");
        host = Host.start(dir, null);
        // Written into the plugin's videos folder before any play command, so the name a.mp4
        // resolves when a test plays it.
        twoColourClip(new File(host.plugin().getDataFolder(), "videos/a.mp4"), 0xC02020, 0x2020C0);
        host.join("alice", "op");
        // Screen s is the only screen here and is always addressed by name; CUSTOM 2 1 gives it
        // two map tiles.
        host.as("alice", "/mcc create s CUSTOM 2 1");
    }

    @AfterEach
    void stopHost() {
        // The quality test reassigns host after a restart, so this stops whichever instance is
        // current at the end.
        host.stop();
    }

    /**
     * Fills in the screen name s, so callers pass only an alias and an optional value. It returns
     * alice's last message, which assumes each debug command ends with exactly one reply line.
     */
    String debug(String args) {
        host.as("alice", "/mcc debug s " + args);
        return host.messages("alice").getLast();
    }

    /**
     * Sorts alice's maps by id and reduces each tile to Arrays.hashCode of its bytes. Two
     * snapshots are equal only when every tile shows the same pixels.
     */
    List<Integer> pictures() {
        return host.client("alice").maps().entrySet().stream().sorted(Map.Entry.comparingByKey())
                .map(map -> Arrays.hashCode(map.getValue())).toList();
    }

    @Test
    void showStatusReadAndSet() throws Exception {
        // With no player on s, the bare command reports that nothing is playing instead of listing
        // settings.
        host.as("alice", "/mcc debug s");
        assertTrue(host.messages("alice").getLast().startsWith("Nothing is playing on s"));
        VideoPlayer video = play(host, "s", "a.mp4");
        // Ten ticks let the player process frames, so show reports live values and not an empty
        // player.
        host.waitTicks(10);
        String show = debug("show");
        for (String title : List.of("temporal threshold", "patch mode", "patch block size", "full-update threshold",
                "error diffusion", "error threshold", "max patches", "min patch area", "dither mode")) {
            assertTrue(show.contains(title + " ["), title);
        }
        // Once a player runs, the bare command prints the same text as show.
        host.as("alice", "/mcc debug s");
        assertEquals(show, host.messages("alice").getLast());
        String status = debug("status");
        assertTrue(status.contains("timings: ") && status.contains("frames sent: ") && status.contains("bytes per viewer"), status);
        // Reading a setting without a value prints its current value and allowed range; 8 is the
        // value before any change in this test.
        assertEquals("temporal threshold: 8 (a whole number from 0 to 255)", debug("tt"));
        assertEquals("Temporal threshold set to 40 on s.", debug("tt 40"));
        assertEquals(40, video.getFrameProcessor().getTemporalThreshold());
        // Taken after the temporal threshold change and before the dither change, so any later
        // difference in the pictures comes from the dither mode.
        List<Integer> still = pictures();
        assertEquals("Dither mode set to ORDERED on s.", debug("dm ordered"));
        assertEquals(FrameProcessor.DitheringMode.ORDERED, video.getFrameProcessor().getDitheringMode());
        // Gives the player time to redraw the unchanged frame under ORDERED before the pictures
        // are compared.
        host.waitTicks(10);
        assertNotEquals(still, pictures(), "the still picture is dithered again in the new mode");
        assertEquals("Patch mode set to BOUNDING on s.", debug("pm bounding"));
        assertEquals(PacketDispatcher.PatchMode.BOUNDING, video.getPacketDispatcher().getPatchMode());
        assertEquals("Full-update threshold set to 0.25 on s.", debug("fut 0.25"));
        // Issued from the console so no player is left running when the Host stops.
        host.console("/mcc stop s");
    }

    @Test
    void everyAliasReachesItsSettingAndBadValuesAreRefused() throws Exception {
        play(host, "s", "a.mp4");
        // Each alias maps to the title its reply must begin with; the loop sends only the alias,
        // so every call is a read and changes nothing.
        Map<String, String> aliases = Map.ofEntries(Map.entry("temp", "temporal threshold"), Map.entry("temporal", "temporal threshold"),
                Map.entry("temporal-threshold", "temporal threshold"), Map.entry("tt", "temporal threshold"),
                Map.entry("patch", "patch mode"), Map.entry("patch-mode", "patch mode"), Map.entry("pm", "patch mode"),
                Map.entry("pbs", "patch block size"), Map.entry("patch-block-size", "patch block size"),
                Map.entry("fut", "full-update threshold"), Map.entry("full-update-threshold", "full-update threshold"),
                Map.entry("diffusion", "error diffusion"), Map.entry("error-diffusion", "error diffusion"), Map.entry("ed", "error diffusion"),
                Map.entry("threshold", "error threshold"), Map.entry("error-threshold", "error threshold"), Map.entry("et", "error threshold"),
                Map.entry("max-patches", "max patches"), Map.entry("mpl", "max patches"), Map.entry("patch-limit", "max patches"),
                Map.entry("min-patch-area", "min patch area"), Map.entry("mpa", "min patch area"),
                Map.entry("mode", "dither mode"), Map.entry("dither-mode", "dither mode"), Map.entry("dm", "dither mode"));
        for (Map.Entry<String, String> alias : aliases.entrySet()) {
            assertTrue(debug(alias.getKey()).startsWith(alias.getValue() + ": "), alias.getKey());
        }
        // The refused inputs cover a non-number, one past the upper bound, a fraction for a
        // whole-number setting, a value below the lower bound and unknown enum names. Each reply
        // quotes the bad input and the allowed range.
        assertEquals("Invalid temporal threshold 'abc'. Expected a whole number from 0 to 255.", debug("tt abc"));
        assertEquals("Invalid temporal threshold '256'. Expected a whole number from 0 to 255.", debug("tt 256"));
        assertEquals("Invalid error diffusion '1.5'. Expected a number from 0.0 to 1.0.", debug("ed 1.5"));
        assertEquals("Invalid patch block size '4'. Expected a whole number from 8 to 128.", debug("pbs 4"));
        assertEquals("Invalid max patches '2.5'. Expected a whole number from 1 to 64.", debug("mpl 2.5"));
        assertEquals("Invalid min patch area '0'. Expected a whole number from 1 to 16384.", debug("mpa 0"));
        assertEquals("Invalid patch mode 'nope'. Expected one of FULL, BOUNDING, BLOCKS.", debug("pm nope"));
        assertTrue(debug("dm nope").endsWith("Expected one of NONE, ORDERED, FLOYD_STEINBERG, FLOYD_STEINBERG_REDUCED."));
        // Read through host.run and the plugin's registry; 8 shows that none of the refused values
        // reached the frame processor.
        assertEquals(8, host.run(() -> MCCinema.getInstance().getVideoPlayer(screen(host, "s")).getFrameProcessor().getTemporalThreshold()));
        host.console("/mcc stop s");
    }

    @Test
    void qualityShowEachPresetAndSurvivingARestart() throws Exception {
        // Before any playback or change, screen s reports the balanced quality.
        host.console("/mcc quality s show");
        assertTrue(host.messages("CONSOLE").getLast().startsWith("Quality of s: balanced"));
        VideoPlayer video = play(host, "s", "a.mp4");
        // quality, q and preset all reach the same command, and each preset is applied at once to
        // the running player's dithering and patch settings.
        host.console("/mcc quality s high");
        assertEquals(FrameProcessor.DitheringMode.FLOYD_STEINBERG, video.getFrameProcessor().getDitheringMode());
        assertEquals(PacketDispatcher.PatchMode.BOUNDING, video.getPacketDispatcher().getPatchMode());
        host.console("/mcc q s balanced");
        assertEquals(FrameProcessor.DitheringMode.FLOYD_STEINBERG_REDUCED, video.getFrameProcessor().getDitheringMode());
        host.console("/mcc preset s performance");
        assertTrue(host.messages("CONSOLE").getLast().startsWith("Quality of s set to performance and applied to the current playback."));
        assertEquals(FrameProcessor.DitheringMode.ORDERED, video.getFrameProcessor().getDitheringMode());
        // The performance preset means block size 64, temporal threshold 20 and ORDERED dithering
        // on the live player.
        assertEquals(64, video.getPacketDispatcher().getPatchBlockSize());
        assertEquals(20, video.getFrameProcessor().getTemporalThreshold());
        host.console("/mcc stop s");

        // Stop and start on the same dir: the quality saved for s must be loaded again by the new
        // Host.
        host.stop();
        host = Host.start(dir, null);
        host.console("/mcc quality s status");
        assertTrue(host.messages("CONSOLE").getLast().startsWith("Quality of s: performance"));
        // The new Host starts with no players, so alice joins again before the next playback.
        host.join("alice", "op");
        assertEquals(FrameProcessor.DitheringMode.ORDERED, play(host, "s", "a.mp4").getFrameProcessor().getDitheringMode(),
                "a new playback takes the preset");
        host.console("/mcc stop s");
    }
}
