/*
 * Tests sound end to end on a host: ffmpeg makes a three-second tone clip and a silent clip, and a
 * screen s is created. The tests play with chunked audio, unpack the zip each client receives, and
 * count Ogg sample frames to check that the chunks add up to the source. They also check the pack
 * URL and its removal on stop. All tests share one host and one screen, so those that start
 * playback stop it and quit the players they added.
 */
package de.soldadex.mccinema.audio;

import de.soldadex.mccinema.MCCinema;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import com.sun.net.httpserver.HttpServer;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.host.Client;
import standin.host.Host;

import static de.soldadex.mccinema.TestSupport.ffmpeg;
import static de.soldadex.mccinema.TestSupport.screen;
import static de.soldadex.mccinema.TestSupport.serve;
import static de.soldadex.mccinema.TestSupport.startLocalHost;
import static de.soldadex.mccinema.TestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.*;

/** Sound through a hosted resource pack, on the stand-in host. */
class AudioTrackTest {

    /**
     * Shared by every test; created once in startHost and stopped in stopHost.
     */
    static Host host;
    static MCCinema plugin;
    /**
     * tone has a picture and a 440 Hz sine; mute has a picture only, for the no-track case.
     */
    static File tone;
    static File mute;

    @TempDir
    static Path dir;

    @BeforeAll
    static void startHost() throws Exception {
        host = startLocalHost(dir);
        plugin = (MCCinema) host.plugin();
        File videos = new File(plugin.getDataFolder(), "videos");
        videos.mkdirs();
        tone = new File(videos, "tone.mp4");
        mute = new File(videos, "mute.mp4");
        // -shortest ends the file with the shorter stream. +faststart puts the index first, so the
        // file can be read as it downloads when the URL test serves it over HTTP.
        ffmpeg("-f", "lavfi", "-i", "color=c=red:s=256x128:r=10:d=3", "-f", "lavfi", "-i", "sine=frequency=440:duration=3",
                "-c:v", "mpeg4", "-c:a", "aac", "-shortest", "-movflags", "+faststart", tone.getPath());
        ffmpeg("-f", "lavfi", "-i", "color=c=blue:s=256x128:r=10:d=1", "-c:v", "mpeg4", mute.getPath());
        // alice joins with op and runs the commands; carol joins with decline, and the first test
        // checks that she hears nothing.
        host.join("alice", "op");
        host.join("carol", "decline");
        host.as("alice", "/mcc create s CUSTOM 2 1");
    }

    @AfterAll
    static void stopHost() {
        host.stop();
    }

    static List<String> plays(String player) {
        // Only play events are kept and stop events are dropped, so list positions follow chunk
        // order.
        return host.client(player).sounds().stream().filter(sound -> sound.startsWith("play ")).toList();
    }

    /** The one pack the client holds, as zip entry name to bytes. */
    static Map<String, byte[]> loadedPack(Client client) throws Exception {
        // The pack reaches the client some ticks after the command, so the read waits for it.
        waitFor(host, () -> !client.packs().isEmpty());
        // Exactly one pack is expected, which is what lets values().iterator().next() stand for it
        // here and below.
        assertEquals(1, client.packs().size());
        Map<String, byte[]> entries = new HashMap<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(client.packs().values().iterator().next()))) {
            // Each entry is read in full before getNextEntry moves on to the next one.
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) entries.put(entry.getName(), zip.readAllBytes());
        }
        return entries;
    }

    /** The granule position of the last Ogg page: the sample frames the chunk plays. */
    static long samples(byte[] ogg) {
        // Stays -1 for empty input, where no page is read.
        long granule = -1;
        for (int position = 0; position < ogg.length; ) {
            // Byte 26 of an Ogg page header is the segment count; the header is 27 bytes plus one
            // lacing byte per segment.
            int segments = ogg[position + 26] & 0xff;
            int length = 27 + segments;
            // Adding the lacing values gives the page length. For example, segments of 255, 255
            // and 10 make 27 + 3 + 520 = 550 bytes.
            for (int i = 0; i < segments; i++) length += ogg[position + 27 + i] & 0xff;
            granule = 0;
            // Bytes 6 to 13 hold the 64-bit little-endian granule; reading from index 7 down
            // shifts the high byte in first. It is reset on every page, so the last page wins.
            for (int i = 7; i >= 0; i--) granule = granule << 8 | (ogg[position + 6 + i] & 0xff);
            position += length;
        }
        return granule;
    }

    /** The sample frames of tone.mp4's sound at 48 kHz. */
    static long toneSamples() throws IOException {
        // Decodes the first audio stream to mono signed 16-bit little-endian at 48 kHz, the rate
        // the chunks' granules count in.
        ProcessBuilder decode = new ProcessBuilder(plugin.getYoutubeDownloadManager().ffmpegExecutable(), "-v", "error",
                "-i", tone.getPath(), "-map", "0:a:0", "-ac", "1", "-ar", "48000", "-f", "s16le", "-");
        // Applied before start, because a ProcessBuilder's settings affect only processes started
        // afterwards.
        plugin.getYoutubeDownloadManager().configureFfmpeg(decode);
        // Two bytes per mono s16le sample frame; a 3 s tone at 48 kHz would give 144000 frames.
        return decode.start().getInputStream().readAllBytes().length / 2;
    }

    static int status(String url) throws Exception {
        // The body is discarded; only the status code matters.
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url)).build(),
                HttpResponse.BodyHandlers.discarding()).statusCode();
    }

    @Test
    void playWithAudioLoadsThePackAndPlaysChunksInStepThenStopRemovesIt() throws Exception {
        host.as("alice", "/mcc play s tone.mp4 --audio 1");
        long chunk0At = 0;
        long chunk1At = 0;
        // At most 400 ticks, ending once a second play is heard. Wall-clock times let the gap
        // between the first two chunks be measured.
        for (int i = 0; i < 400 && chunk1At == 0; i++) {
            host.waitTicks(1);
            List<String> plays = plays("alice");
            if (chunk0At == 0 && !plays.isEmpty()) chunk0At = System.nanoTime();
            if (plays.size() >= 2) chunk1At = System.nanoTime();
        }
        List<String> plays = plays("alice");
        assertTrue(plays.size() >= 2, "heard " + plays);
        // Extracts the hex id; if the first play is not chunk_0, the replace leaves the whole line
        // and the check below fails.
        String id = plays.get(0).replaceFirst("play mccinema:([0-9a-f]+)\\.chunk_0", "$1");
        assertEquals("play mccinema:" + id + ".chunk_1", plays.get(1));
        // More than 0.5 s passes between chunk 0 and chunk 1, so chunk 1 starts with the picture
        // rather than being queued right after chunk 0.
        assertTrue(chunk1At - chunk0At > 500_000_000L, "chunk 1 follows the picture, not chunk 0 at once");

        Map<String, byte[]> pack = loadedPack(host.client("alice"));
        // A 3 s tone in 1 s chunks gives chunks 0 to 2.
        for (int chunk = 0; chunk < 3; chunk++) {
            assertTrue(pack.containsKey("assets/mccinema/sounds/" + id + "/chunk_" + chunk + ".ogg"), pack.keySet().toString());
        }
        assertTrue(new String(pack.get("assets/mccinema/sounds.json")).contains(
                "\"" + id + ".chunk_1\":{\"sounds\":[{\"name\":\"mccinema:" + id + "/chunk_1\",\"stream\":true}]}"));
        assertTrue(pack.containsKey("pack.mcmeta"));
        assertFalse(plays("carol").contains("play mccinema:" + id + ".chunk_1"), "carol declined the pack");

        // The pack is served at a URL naming its SHA-1; the client checked the hash before keeping it.
        byte[] zip = host.client("alice").packs().values().iterator().next();
        // The configured port is 0, so the real port is read from the last log line announcing the
        // server; the regex keeps the digits after the final colon.
        String port = host.logs().stream().filter(line -> line.contains("Serving resource packs on"))
                .reduce((a, b) -> b).orElseThrow().replaceFirst(".*:(\\d+)$", "$1");
        String url = "http://127.0.0.1:" + port + "/packs/"
                + HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(zip)) + "/audio_" + id + ".zip";
        assertEquals(200, status(url));

        host.as("alice", "/mcc stop s");
        assertTrue(host.client("alice").sounds().getLast().startsWith("stop mccinema:" + id + ".chunk_"));
        assertTrue(host.client("alice").packs().isEmpty());
        // After the stop the pack is no longer served at that URL.
        assertEquals(404, status(url));
    }

    @Test
    void singleGivesOneChunkAndTrimmedChunksAddUpToTheSourceSamples() throws Exception {
        long sourceSamples = toneSamples();
        // A chunk length of 0 must give a single chunk; 1000 ms must give at least 3 chunks for
        // the 3 s tone.
        for (int chunkMs : new int[] {0, 1000}) {
            // A fresh player each round, so loadedPack sees only this round's pack.
            Player dave = host.join("dave");
            AudioTrack track = AudioTrack.prepare(plugin, tone.getPath(), Map.of(), chunkMs, screen(host, "s"));
            // host.run takes a callable, hence the return null.
            host.run(() -> {
                track.start(List.of(dave));
                return null;
            });
            Map<String, byte[]> pack = loadedPack(host.client("dave"));
            List<byte[]> chunks = pack.entrySet().stream().filter(entry -> entry.getKey().endsWith(".ogg"))
                    .map(Map.Entry::getValue).toList();
            if (chunkMs == 0) assertEquals(1, chunks.size());
            else assertTrue(chunks.size() >= 3, chunks.size() + " chunks");
            // The trimmed chunks add up exactly to the decoded source, so there is no padding or
            // overlap at chunk borders.
            assertEquals(sourceSamples, chunks.stream().mapToLong(AudioTrackTest::samples).sum());
            host.run(() -> {
                track.stop();
                return null;
            });
            // dave leaves so the next round joins a new dave holding no pack.
            host.quit("dave");
        }
    }

    @Test
    void aUrlPlaysWithItsSoundAndALiveStreamTellsItHasNone() throws Exception {
        // An HLS playlist written with omit_endlist has no end tag. It sits next to tone.mp4 so
        // one server serves both.
        ffmpeg("-f", "lavfi", "-i", "testsrc=size=160x90:rate=25:duration=6", "-f", "lavfi", "-i", "sine=duration=6", "-c:v", "mpeg4",
                "-c:a", "aac", "-f", "hls", "-hls_time", "2", "-hls_list_size", "0", "-hls_flags", "omit_endlist",
                new File(tone.getParentFile(), "index.m3u8").getPath());
        HttpServer server = serve(tone.getParentFile().toPath());
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            // Earlier tests on the shared host have already added plays, so the wait counts from
            // here.
            int before = plays("alice").size();
            host.console("/mcc play s " + base + "tone.mp4 --audio 1 --accept-tools");
            waitFor(host, () -> plays("alice").size() >= before + 2);
            assertTrue(plays("alice").get(before + 1).endsWith(".chunk_1"), plays("alice").toString());
            List<Long> chunks = loadedPack(host.client("alice")).entrySet().stream().filter(entry -> entry.getKey().endsWith(".ogg"))
                    .sorted(Map.Entry.comparingByKey()).map(entry -> samples(entry.getValue())).toList();
            assertEquals(toneSamples(), chunks.stream().mapToLong(Long::longValue).sum());
            // A full chunk of 1 s at 48 kHz is 48000 sample frames.
            assertEquals(List.of(48000L, 48000L), chunks.subList(0, 2), "the URL's sound in chunks of 1 s");
            assertTrue(host.messages("CONSOLE").contains("▶ Playing tone on s with sound"), host.messages("CONSOLE").toString());

            host.console("/mcc play s " + base + "index.m3u8 --audio");
            // A playlist without an end tag, played with --audio, falls back to the picture alone,
            // and the console message says so.
            waitFor(host, () -> host.messages("CONSOLE").contains("A live stream's sound cannot be prepared ahead; playing the picture only."));
            assertTrue(host.messages("CONSOLE").contains("▶ Playing index on s"), host.messages("CONSOLE").toString());
            host.console("/mcc stop s");
        } finally {
            // stop(0) closes the server without waiting for exchanges in progress.
            server.stop(0);
        }
    }

    @Test
    void viewersWhoArriveDuringPlaybackAreOfferedThePackAndHearTheNextChunk() {
        int before = plays("alice").size();
        host.as("alice", "/mcc play s tone.mp4 --audio 1");
        waitFor(host, () -> plays("alice").size() > before);
        // bob arrives during playback, and alice quits and rejoins, so both are viewers who joined
        // late.
        host.join("bob");
        host.quit("alice");
        host.join("alice", "op");
        waitFor(host, () -> !plays("bob").isEmpty() && !plays("alice").isEmpty());
        for (String viewer : List.of("bob", "alice")) {
            assertEquals(1, host.client(viewer).packs().size(), viewer);
            // A late viewer starts with a chunk after the first, chunk_1 or chunk_2 depending on
            // timing.
            assertTrue(plays(viewer).getFirst().matches("play mccinema:[0-9a-f]+\\.chunk_[12]"), viewer + " heard " + plays(viewer));
        }
        host.as("alice", "/mcc stop s");
        host.quit("bob");
    }

    @Test
    void aFileWithoutSoundHasNoTrack() throws IOException {
        // prepare returns null for a file with no sound.
        assertNull(AudioTrack.prepare(plugin, mute.getPath(), Map.of(), 1000, screen(host, "s")));
    }
}
