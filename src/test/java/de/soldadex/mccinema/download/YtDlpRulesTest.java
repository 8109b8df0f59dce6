/*
 * Exercises the parts of the download path that need no server: turning user input into a
 * fetchable URL, mapping the text yt-dlp prints to a failure reason, and running an external
 * command under a deadline. Each check calls a static entry point directly, so the tests share no
 * state and may run in any order.
 */
package de.soldadex.mccinema.download;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Rules that need no host: source normalisation, failure classification, process timeouts. */
class YtDlpRulesTest {

    @Test
    void normalizeSourceKeepsUrlsExpandsIdsAndGivesReasons() {
        // A bare 11-character ID is expanded to a watch URL; the surrounding spaces are trimmed
        // before the ID is recognised, or the 13-character input would fail the length rule.
        assertEquals("https://www.youtube.com/watch?v=dQw4w9WgXcQ", YoutubeDownloadManager.normalizeSource(" dQw4w9WgXcQ "));
        // A URL with scheme, host, port and path is returned exactly as given.
        assertEquals("http://127.0.0.1:8080/clip.mp4", YoutubeDownloadManager.normalizeSource("http://127.0.0.1:8080/clip.mp4"));
        // Each refused input is paired with a fragment its exception message must contain: a
        // 10-character string fails as an ID, ftp fails the scheme rule, and an empty authority
        // fails for lacking a host.
        Map<String, String> refused = Map.of(
                "", "empty",
                "dQw4w9WgXc", "11-character",
                "ftp://127.0.0.1/clip.mp4", "only http and https",
                "https:///clip.mp4", "no host");
        // assertThrows returns the exception so its message can be searched, and the source is
        // passed as the failure message to name the case that broke.
        refused.forEach((source, reason) -> assertTrue(
                assertThrows(IllegalArgumentException.class, () -> YoutubeDownloadManager.normalizeSource(source)).getMessage().contains(reason),
                source));
    }

    /** Each reason from a line yt-dlp prints in that situation. */
    @Test
    void failuresAreClassifiedFromYtDlpOutput() {
        // Two samples share the "Unable to download webpage" wording, so the 429 and 404 lines
        // show that the status code, not the prefix, picks the reason.
        Map<String, YtDlpException.Reason> samples = new LinkedHashMap<>();
        samples.put("ERROR: [twitch:stream] somechannel: The channel is not currently live", YtDlpException.Reason.OFFLINE);
        samples.put("ERROR: Unsupported URL: https://example.org/page", YtDlpException.Reason.UNSUPPORTED);
        // A WARNING line alone is enough to classify the failure, as this sample and the
        // cookie-file sample show.
        samples.put("WARNING: [youtube] dQw4w9WgXcQ: n challenge solving failed: Some formats may be missing.", YtDlpException.Reason.JAVASCRIPT_RUNTIME);
        // A shell error about a missing interpreter counts as the tool being unavailable, not as a
        // failed download.
        samples.put("/usr/bin/env: 'python3': No such file or directory", YtDlpException.Reason.TOOL_UNAVAILABLE);
        samples.put("ERROR: [youtube] dQw4w9WgXcQ: Unable to download webpage: HTTP Error 429: Too Many Requests", YtDlpException.Reason.RATE_LIMITED);
        samples.put("WARNING: skipping cookie file entry due to invalid length 1: 'junk\\n'", YtDlpException.Reason.COOKIES_INVALID);
        samples.put("ERROR: [youtube] dQw4w9WgXcQ: Sign in to confirm you’re not a bot. Use --cookies for the authentication.", YtDlpException.Reason.AUTHENTICATION_REQUIRED);
        samples.put("ERROR: [generic] None: Unable to download webpage: HTTP Error 404: File not found", YtDlpException.Reason.EXTRACTION_FAILED);
        // Every Result here is unsuccessful and not timed out, and the second argument is false,
        // so only the output text decides the reason.
        samples.forEach((output, reason) ->
                assertEquals(reason, YtDlpException.fromProcess(new ExternalProcess.Result(false, output, false), false).reason(), output));
        // With the timed-out flag set, the reason is TIMEOUT even though the output is only a
        // progress line.
        assertEquals(YtDlpException.Reason.TIMEOUT,
                YtDlpException.fromProcess(new ExternalProcess.Result(false, "[download]  12.0% of 3.00MiB", true), false).reason());
        // With the second argument true, a sign-in demand is worded as a rejection instead of a
        // request to sign in.
        assertTrue(YtDlpException.fromProcess(new ExternalProcess.Result(false, "ERROR: Sign in to confirm your age", false), true)
                .getMessage().contains("rejected or has expired"));
    }

    @Test
    void timeoutKillsTheProcessAndOutputIsMerged() throws Exception {
        // Wall time is measured to show the child is killed at the deadline rather than waited
        // for.
        long start = System.nanoTime();
        // The shell prints one line and then sleeps 30 s; with a 500 ms limit the run must end
        // early, and the line printed before the kill must still be in the output.
        ExternalProcess.Result slow = ExternalProcess.run(List.of("sh", "-c", "echo started; sleep 30"), Duration.ofMillis(500));
        assertTrue(slow.timedOut());
        assertFalse(slow.successful());
        assertTrue(slow.output().contains("started"));
        // Ten seconds is wide slack over the 500 ms limit, yet still fails if the 30 s sleep were
        // waited out.
        assertTrue(System.nanoTime() - start < 10_000_000_000L);
        // Standard output and standard error end up in one output string, and exit code 3 alone
        // makes the result unsuccessful.
        ExternalProcess.Result merged = ExternalProcess.run(List.of("sh", "-c", "echo out; echo err >&2; exit 3"), Duration.ofSeconds(10));
        assertFalse(merged.successful());
        assertTrue(merged.output().contains("out") && merged.output().contains("err"));
    }
}
