/*
 * Builds small Digital Cinema Packages under the host's videos folder from ffmpeg-made MXF files
 * and hand-written XML, then plays and lists them. The two-reel package tiny has, per reel, a JPEG
 * 2000 picture, 24-bit PCM sound and an English subtitle file, tied together by a composition
 * playlist and an asset map. A second package, one, has a single reel whose playlist keeps only
 * the middle second. All tests share one host and the screen wall, and read results back from the
 * player, the client's maps and the video info cache.
 */
package de.soldadex.mccinema.commands;

import static de.soldadex.mccinema.TestSupport.ffmpeg;
import static de.soldadex.mccinema.TestSupport.play;
import static de.soldadex.mccinema.TestSupport.startLocalHost;
import static de.soldadex.mccinema.TestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.soldadex.mccinema.screen.MapColorUtil;
import de.soldadex.mccinema.video.VideoPlayer;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.host.Host;

/** A two-reel Digital Cinema Package under videos/, listed and played. */
class DcpPlaybackTest {

    @TempDir
    static Path dir;
    static Host host;

    @BeforeAll
    static void start() throws Exception {
        // The package files are written before the host starts.
        Path dcp = Files.createDirectories(dir.resolve("plugins/MCCinema/videos/tiny"));
        StringBuilder reels = new StringBuilder(), map = new StringBuilder();
        for (int reel = 1; reel <= 2; reel++) {
            // 1 s at 24 fps is 24 frames per reel, matching Duration 24 at EditRate 24 1 in the
            // playlist.
            ffmpeg("-f", "lavfi", "-i", "testsrc=size=128x54:rate=24:duration=1", "-c:v", "jpeg2000", "-f", "mxf",
                    dcp.resolve("p" + reel + ".mxf").toString());
            // mxf_opatom holds one track per file; the audio edit rate of 24 matches the picture's
            // 24 frames per second.
            ffmpeg("-f", "lavfi", "-i", "sine=sample_rate=48000:duration=1", "-c:a", "pcm_s24le", "-f", "mxf_opatom",
                    "-mxf_audio_edit_rate", "24", dcp.resolve("s" + reel + ".mxf").toString());
            // Each reel's subtitle shows "Reel N" for its whole second; the playback test waits
            // for "Reel 2".
            Files.writeString(dcp.resolve("t" + reel + ".xml"), "<DCSubtitle><Language>English</Language><Font>"
                    + "<Subtitle TimeIn=\"00:00:00:000\" TimeOut=\"00:00:01:000\"><Text>Reel " + reel + "</Text></Subtitle>"
                    + "</Font></DCSubtitle>");
            reels.append("<Reel><AssetList>").append(asset("MainPicture", "p" + reel)).append(asset("MainSound", "s" + reel))
                    .append(asset("MainSubtitle", "t" + reel)).append("</AssetList></Reel>");
            // Asset map entries for the reel's three files; the playlist's own entry is added once
            // after the loop.
            for (String id : new String[] {"p" + reel + ".mxf", "s" + reel + ".mxf", "t" + reel + ".xml"}) map.append(entry(id));
        }
        Files.writeString(dcp.resolve("cpl.xml"), "<CompositionPlaylist><ReelList>" + reels + "</ReelList></CompositionPlaylist>");
        Files.writeString(dcp.resolve("ASSETMAP"), "<AssetMap><AssetList>" + map + entry("cpl.xml") + "</AssetList></AssetMap>");
        host = startLocalHost(dir);
        host.join("alice", "op");
        host.as("alice", "/mcc create wall 16:9 2 1");
    }

    private static String asset(String kind, String id) {
        // The Id is urn:uuid: plus the bare name, as entry builds it from the file name, so
        // playlist and asset map match by id. Duration 24 at EditRate 24 1 is 1 s.
        return "<" + kind + "><Id>urn:uuid:" + id + "</Id><EditRate>24 1</EditRate><Duration>24</Duration></" + kind + ">";
    }

    private static String entry(String file) {
        // Cuts at the first dot, so p1.mxf gives the id p1, the same id asset gets for p1.
        return "<Asset><Id>urn:uuid:" + file.substring(0, file.indexOf('.')) + "</Id><ChunkList><Chunk><Path>" + file
                + "</Path></Chunk></ChunkList></Asset>";
    }

    @AfterAll
    static void stop() {
        host.stop();
    }

    @Test
    void playShowsBothReelsWithSoundAndOffersTheSubtitles() {
        VideoPlayer video = play(host, "wall", "tiny --audio");
        // Two reels of 1 s each make 2000 ms, within 100 ms.
        assertEquals(2000, video.getTotalDurationMs(), 100);
        host.as("alice", "/mcc subtitle wall select english");
        assertEquals("Your subtitles: english", host.messages("alice").getLast());
        // Reel 2's subtitle in the action bar shows that the second reel was reached; any sound
        // shows that the --audio track plays.
        waitFor(host, () -> host.client("alice").actionBars().contains("Reel 2") && !host.client("alice").sounds().isEmpty());
        // One map per tile of the 2×1 screen.
        assertEquals(2, host.client("alice").maps().size());
    }

    @Test
    void oneReelPlaysOnlyWhatItsPlaylistKeeps() throws Exception {
        // Three seconds, red, green, blue; the playlist keeps the green one.
        Path dcp = Files.createDirectories(dir.resolve("plugins/MCCinema/videos/one"));
        // concat joins the three 1 s colour sources into 3 s, or 72 frames; lime is pure green.
        ffmpeg("-f", "lavfi", "-i", "color=red:size=128x54:rate=24:duration=1", "-f", "lavfi", "-i", "color=lime:size=128x54:rate=24:duration=1",
                "-f", "lavfi", "-i", "color=blue:size=128x54:rate=24:duration=1", "-filter_complex", "concat=n=3",
                "-c:v", "jpeg2000", "-f", "mxf", dcp.resolve("p.mxf").toString());
        // EntryPoint 24 skips the first 24 frames, which are red, and Duration 24 keeps the next
        // 24, which are green, so blue is never reached.
        Files.writeString(dcp.resolve("cpl.xml"), "<CompositionPlaylist><ReelList><Reel><AssetList>"
                + asset("MainPicture", "p").replace("<Duration>", "<EntryPoint>24</EntryPoint><Duration>") + "</AssetList></Reel></ReelList></CompositionPlaylist>");
        Files.writeString(dcp.resolve("ASSETMAP"), "<AssetMap><AssetList>" + entry("p.mxf") + entry("cpl.xml") + "</AssetList></AssetMap>");
        // Stops any earlier playback on wall, since test order is not fixed.
        host.console("/mcc stop wall");
        VideoPlayer video = play(host, "wall", "one");
        // Only the kept second counts, within 50 ms.
        assertEquals(1000, video.getTotalDurationMs(), 50);
        waitFor(host, () -> video.getState() != VideoPlayer.State.PLAYING);
        // 24 frames decoded, give or take one, so decoding ends with the kept second instead of
        // going on into the blue one.
        assertEquals(24, video.getPerformanceMetrics().getFramesDecoded(), 1);
        // 64 * 128 + 64 is the pixel at row 64, column 64 of a 128-wide map; & 255 turns the
        // signed byte into the palette index that picks the RGB.
        int last = MapColorUtil.paletteRgb()[host.client("alice").maps().values().iterator().next()[64 * 128 + 64] & 255];
        // Green sits in bits 8–15 and must exceed both red (bits 16–23) and blue (bits 0–7).
        assertTrue((last >> 8 & 255) > (last >> 16 & 255) && (last >> 8 & 255) > (last & 255), "the last frame shown is green");
    }

    @Test
    void listShowsTheMergedDetails() throws Exception {
        host.console("/mcc list videos");
        // The cache file is read only after tiny's list line has appeared.
        waitFor(host, () -> host.messages("CONSOLE").stream().anyMatch(line -> line.startsWith("  tiny  DCP")));
        // The details the line's hover shows: picture, sound and subtitles merged.
        String cache = Files.readString(dir.resolve("plugins/MCCinema/videos/.mcc-video-info-cache.json"));
        assertTrue(cache.contains("\"durationMs\":2000") && cache.contains("\"videoCodec\":\"jpeg2000\"")
                && cache.contains("\"audioCodec\":\"pcm_s24le\"") && cache.contains("\"subtitles\":[\"english\"]"), cache);
        // The reels' own rate, not that of the few bytes of the concat lists naming them.
        assertTrue(Long.parseLong(cache.replaceFirst("(?s).*\"bitRate\":(\\d+).*", "$1")) > 100_000, cache);
    }
}
