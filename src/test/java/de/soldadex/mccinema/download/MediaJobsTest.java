/*
 * Exercises media tool setup, consent, downloads, cookie checks and stream resolution on one Host
 * from startLocalHost. A local HTTP server serves files generated in @BeforeAll. Tests run in
 * @Order because state carries over. The --accept in test 2 gives the consent that later downloads
 * and the Ready status rely on, and test 6 changes the tool config, so it comes last. awaitMessage
 * polls the console until a reply appears.
 */
package de.soldadex.mccinema.download;

import static de.soldadex.mccinema.TestSupport.ffmpeg;
import static de.soldadex.mccinema.TestSupport.serve;
import static de.soldadex.mccinema.TestSupport.startLocalHost;
import static de.soldadex.mccinema.TestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import de.soldadex.mccinema.MCCinema;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import standin.host.Host;

/**
 * On the stand-in host: media status, consent, download, stream resolution and setup
 * retry, against Debian's yt-dlp and an HTTP server on 127.0.0.1. Consent persists, so the order
 * matters.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MediaJobsTest {

    static Host host;
    static MCCinema plugin;
    static YoutubeDownloadManager tools;
    static HttpServer server;
    static String base;

    @BeforeAll
    static void start() throws Exception {
        // Static setup cannot use a @TempDir parameter, so the directory is created by hand.
        Path dir = Files.createTempDirectory("media");
        host = startLocalHost(dir);
        plugin = (MCCinema) host.plugin();
        // The plugin's download manager, queried directly for consent, readiness, probe results
        // and cookie status.
        tools = plugin.getYoutubeDownloadManager();

        // A clip, a page with the clip and an English track, a live HLS playlist, a yt-dlp "release".
        Path www = Files.createDirectories(dir.resolve("www"));
        // A 2-second 25 fps clip with audio, and below it a 1-second 50 fps red clip whose
        // differing frame rate shows up when it replaces the first download.
        ffmpeg("-f", "lavfi", "-i", "testsrc=size=160x90:rate=25:duration=2", "-f", "lavfi", "-i", "sine=duration=2",
                "-c:v", "mpeg4", "-c:a", "aac", "-shortest", www.resolve("clip.mp4").toString());
        ffmpeg("-f", "lavfi", "-i", "color=red:size=160x90:rate=50:duration=1", "-c:v", "mpeg4", www.resolve("red50.mp4").toString());
        Files.writeString(www.resolve("sub.vtt"), "WEBVTT\n\n00:00.000 --> 00:01.500\nHello\n");
        Files.writeString(www.resolve("page.html"), "<html><head><title>Page</title></head><body><video src=\"clip.mp4\">"
                + "<track kind=\"subtitles\" srclang=\"en\" src=\"sub.vtt\"></video></body></html>");
        Files.createDirectories(www.resolve("live"));
        // hls_list_size 0 keeps every segment, and omit_endlist leaves out the end tag, so the
        // playlist reads as still open.
        ffmpeg("-f", "lavfi", "-i", "testsrc=size=160x90:rate=25:duration=4", "-c:v", "mpeg4", "-f", "hls", "-hls_time", "2",
                "-hls_list_size", "0", "-hls_flags", "omit_endlist", www.resolve("live/index.m3u8").toString());
        Files.createDirectories(www.resolve("stable"));
        // The system yt-dlp is copied into a folder named stable, so the server can serve it as a
        // release for the channel stable.
        Files.copy(Path.of("/usr/bin/yt-dlp"), www.resolve("stable/yt-dlp"));
        server = serve(www);
        // Ends with a slash so file paths can be appended directly.
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @AfterAll
    static void stop() {
        // Null checks let cleanup run even if setup failed before both were created.
        if (host != null) host.stop();
        if (server != null) server.stop(0);
    }

    @Test
    @Order(1)
    void withoutConsentNothingIsFetchedAndTheSenderLearnsHowToAccept() {
        // Before consent, the tools report as unavailable and yt-dlp as not available.
        host.console("/mcc media");
        assertTrue(host.messages("CONSOLE").contains("Status: Unavailable"), host.messages("CONSOLE").toString());
        assertTrue(host.messages("CONSOLE").contains("yt-dlp: Not available"));
        host.clearMessages("CONSOLE");
        host.console("/mcc download " + base + "clip.mp4 Clip");
        assertTrue(host.messages("CONSOLE").stream().anyMatch(line -> line.contains("--accept")), host.messages("CONSOLE").toString());
        // The reply repeats the command with --accept appended, so the sender can resend it as
        // given.
        host.console("/mcc download " + base + "clip.mp4 Clip --no-convert");
        assertTrue(host.messages("CONSOLE").getLast().endsWith("/mcc download " + base + "clip.mp4 Clip --no-convert --accept"));
        // Retrying setup is refused as well while consent is missing.
        host.console("/mcc media retry");
        assertTrue(host.messages("CONSOLE").getLast().contains("have not been accepted"));
        assertFalse(tools.hasUserConsent());
        assertFalse(new File(plugin.getDataFolder(), "videos/Clip.mp4").exists());
    }

    @Test
    @Order(2)
    void downloadSavesUnderTheCustomNameWithSubtitles() throws Exception {
        host.clearMessages("CONSOLE");
        // --accept gives consent and starts the download in one command. The custom name with a
        // space becomes both the video file name and the prefix of the saved .en.srt.
        host.console("/mcc download " + base + "page.html My Clip --accept");
        List<String> messages = awaitMessage("Downloaded");
        assertTrue(messages.contains("Downloading... 100%"), messages.toString());
        assertTrue(messages.contains("Saved subtitles: en"), messages.toString());
        assertTrue(messages.stream().anyMatch(line -> line.startsWith("Converting to a steady 25 fps")), messages.toString());
        File video = new File(plugin.getDataFolder(), "videos/My Clip.mp4");
        assertTrue(new File(plugin.getDataFolder(), "videos/My Clip.en.srt").isFile());
        YoutubeDownloadManager.MediaDetails details = tools.probeMedia(video);
        assertEquals(160, details.width());
        assertEquals(25.0, details.frameRate(), 0.01);
        assertTrue(tools.hasUserConsent() && tools.isReady());

        host.clearMessages("CONSOLE");
        // No --accept this time, because consent from the previous download persists.
        host.console("/mcc download " + base + "red50.mp4 My Clip");
        awaitMessage("Downloaded");
        assertEquals(30.0, tools.probeMedia(video).frameRate(), 0.01, "the second download under the name replaces the first");
    }

    @Test
    @Order(3)
    void mediaStatusShowsVersionsAndCookies() throws Exception {
        host.clearMessages("CONSOLE");
        host.console("/mcc media");
        List<String> messages = host.messages("CONSOLE");
        assertTrue(messages.contains("Status: Ready"), messages.toString());
        // The version reported by the manager must appear in the status and look like a date-based
        // release number.
        assertTrue(messages.contains("yt-dlp: " + tools.ytDlpVersion()) && tools.ytDlpVersion().matches("\\d{4}\\.\\d{2}\\.\\d{2}.*"));
        assertTrue(messages.contains("YouTube cookies: Not configured"));
        // A JavaScript runtime is optional, so null passes; otherwise the version must name
        // Node.js or Deno.
        assertTrue(tools.jsRuntimeVersion() == null || tools.jsRuntimeVersion().matches("(Node\\.js v|Deno )\\d.*"));
    }

    @Test
    @Order(4)
    void cookieFileIsJudgedOnEachUse() throws Exception {
        Path cookies = plugin.getDataFolder().toPath().resolve("youtube_cookies.txt");
        // Cookie expiry is in epoch seconds: past is an hour ago, future an hour ahead.
        long past = Instant.now().getEpochSecond() - 3600, future = past + 7200;
        String header = "# Netscape HTTP Cookie File\n";
        Files.writeString(cookies, header + ".youtube.com\tTRUE\t/\tTRUE\t" + past + "\tSID\tabc\n");
        // The file is rewritten between calls and the status follows each time, so it is read
        // again on every use.
        assertTrue(tools.cookieStatusDescription().startsWith("Expired"));
        host.clearMessages("CONSOLE");
        host.console("/mcc media");
        assertTrue(host.messages("CONSOLE").stream().anyMatch(line -> line.startsWith("Export fresh YouTube cookies")));
        Files.writeString(cookies, header + ".youtube.com TRUE / TRUE " + future + " SID abc\n");
        assertTrue(tools.cookieStatusDescription().startsWith("Malformed (line 2"), tools.cookieStatusDescription());
        assertFalse(tools.hasUsableCookies());
        // A line starting with #HttpOnly_ counts as a cookie, not a comment, so this file is
        // usable.
        Files.writeString(cookies, header + "#HttpOnly_.youtube.com\tTRUE\t/\tTRUE\t" + future + "\tSID\tabc\n");
        assertTrue(tools.hasUsableCookies());
        Files.delete(cookies);
        assertEquals("Not configured", tools.cookieStatusDescription());
    }

    @Test
    @Order(5)
    void resolvedStreamsAreFlaggedLiveOnlyForAnOpenPlaylist() throws Exception {
        // Only the playlist without an end tag is flagged live; its URL comes back unchanged.
        YoutubeDownloadManager.ResolvedStream live = tools.resolveStream(base + "live/index.m3u8");
        assertTrue(live.live());
        assertEquals(base + "live/index.m3u8", live.url());
        YoutubeDownloadManager.ResolvedStream clip = tools.resolveStream(base + "clip.mp4");
        assertFalse(clip.live());
        // The title of the plain file is its name without the extension.
        assertEquals("clip", clip.title());
    }

    @Test
    @Order(6)
    void failedSetupIsReportedAndRetriedWithAManagedCopy() throws Exception {
        // Changed in memory only; the retry then fails because the configured path does not exist.
        plugin.getConfig().set("youtube.tools.yt-dlp-path", "/nonexistent/yt-dlp");
        host.clearMessages("CONSOLE");
        host.console("/mcc media retry");
        awaitMessage("Media setup failed");
        host.console("/mcc media");
        List<String> messages = host.messages("CONSOLE");
        assertTrue(messages.contains("Status: Unavailable"), messages.toString());
        assertTrue(messages.stream().anyMatch(line -> line.startsWith("Last setup error: The configured yt-dlp")), messages.toString());

        // An empty path and a release URL with a {channel} placeholder make the retry fetch a
        // managed copy from the server's stable folder.
        plugin.getConfig().set("youtube.tools.yt-dlp-path", "");
        plugin.getConfig().set("youtube.tools.yt-dlp-release-url", base + "{channel}/yt-dlp");
        host.clearMessages("CONSOLE");
        host.console("/mcc media retry");
        awaitMessage("Media tools are ready.");
        assertTrue(tools.isReady() && tools.initializationFailure() == null);
        Path managed = plugin.getDataFolder().toPath().resolve("tools");
        assertTrue(Files.isExecutable(managed.resolve("yt-dlp")));
        // The managed copy is stored under tools with a side file that records the channel it came
        // from.
        assertEquals("stable", Files.readString(managed.resolve("yt-dlp.channel")).strip());
    }

    /** Waits until a console line contains the text; a failed download ends the wait at once. */
    private static List<String> awaitMessage(String text) {
        // Throwing inside the condition stops the wait at once with the whole console in the
        // message, instead of waiting for a timeout.
        waitFor(host, () -> {
            List<String> messages = host.messages("CONSOLE");
            if (messages.stream().anyMatch(line -> line.contains(text))) return true;
            if (messages.stream().anyMatch(line -> line.startsWith("Download failed"))) throw new AssertionError(messages.toString());
            return false;
        });
        // Read again after the wait, so callers get every console line up to and including the
        // awaited one.
        return host.messages("CONSOLE");
    }
}
