/*
 * Covers parsing SubRip text into timed cues made of lines and styled runs, looking cues up at a
 * moment and stacking overlaps, a renderer reporting changed frames through a fade, and gathering
 * sidecar subtitle files beside a video into a catalogue. Times are microseconds throughout, and
 * each test builds its own track, so nothing is shared.
 */
package de.soldadex.mccinema.video;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SubtitleTrackTest {

    @Test
    void parsesSrtTimingAndTags() {
        // The text opens with a byte-order mark and uses CRLF endings; the two-digit fraction "25"
        // must read as 250 ms, and the second cue uses a dot instead of a comma.
        SubtitleTrack track = SubtitleTrack.parseSrt("\uFEFF1\r\n00:00:01,500 --> 00:00:03,25\r\n<i>Hello <b>big</b></i>\r\n"
                + "<u>world</u> <font color=\"red\">x</font>\r\n\r\n2\r\n01:00:00.000 --> 01:00:01.000\r\nLater\r\n"
                + "3\r\n01:00:02,000 --> 01:00:01,000\r\nEnds before it starts\r\n");
        // 2 s falls inside the first cue, which runs from 1.5 s to 3.25 s.
        SubtitleTrack.Cue cue = track.activeAt(2_000_000).getFirst();
        assertEquals(1_500_000, cue.startUs());
        assertEquals(3_250_000, cue.endUs());
        assertEquals(2, cue.lines().size());
        List<SubtitleTrack.Run> first = cue.lines().getFirst().runs();
        assertEquals(List.of("Hello ", "big"), first.stream().map(SubtitleTrack.Run::text).toList());
        assertTrue(first.get(0).style().italic() && !first.get(0).style().bold());
        assertTrue(first.get(1).style().italic() && first.get(1).style().bold());
        List<SubtitleTrack.Run> second = cue.lines().get(1).runs();
        // Joining the runs checks the text without depending on how many runs the font tag
        // produces; only the first run is underlined.
        assertEquals("world x", second.stream().map(SubtitleTrack.Run::text).reduce("", String::concat));
        assertTrue(second.getFirst().style().underline() && !second.getLast().style().underline());
        SubtitleTrack.Line bottom = cue.lines().get(1);
        assertEquals("center", bottom.horizontalAlign());
        assertEquals("bottom", bottom.verticalAlign());
        // The earlier line sits above the bottom line, which here shows as a larger vertical
        // position.
        assertTrue(cue.lines().getFirst().verticalPosition() > bottom.verticalPosition());
        // No tag in the text sets an effect, yet the run carries border.
        assertEquals("border", second.getFirst().style().effect());
        // The cue number "3" (no blank line before it) is not text of cue 2, and cue 3 is dropped.
        SubtitleTrack.Cue later = track.activeAt(3_600_500_000L).getFirst();
        // 3 600 500 000 us is one hour and 0.5 s, inside cue 2, whose only text is "Later".
        assertEquals(List.of("Later"), later.lines().stream().map(line -> line.runs().getFirst().text()).toList());
        // One hour and 1.5 s lies between cue 3's two times, so an empty result shows that cue was
        // dropped, not swapped.
        assertTrue(track.activeAt(3_601_500_000L).isEmpty());
    }

    @Test
    void activeAtIncludesStartExcludesEndAndStacksOverlaps() {
        // Cue 2 lies wholly inside cue 1, so both are active from 2 s to 3 s.
        SubtitleTrack track = SubtitleTrack.parseSrt("1\n00:00:01,000 --> 00:00:04,000\nFirst\n\n"
                + "2\n00:00:02,000 --> 00:00:03,000\nSecond\n");
        // The start is inclusive: one microsecond before 1 s shows nothing, and 1 s shows one cue.
        assertTrue(track.activeAt(999_999).isEmpty());
        assertEquals(1, track.activeAt(1_000_000).size());
        List<SubtitleTrack.Cue> both = track.activeAt(2_000_000);
        assertEquals(2, both.size());
        assertEquals("First", both.get(0).lines().getFirst().runs().getFirst().text());
        // The later cue moves above the earlier one instead of covering it.
        assertTrue(both.get(1).lines().getFirst().verticalPosition() > both.get(0).lines().getFirst().verticalPosition());
        // At 3 s cue 2 is gone because the end is exclusive.
        assertEquals(1, track.activeAt(3_000_000).size());
        assertTrue(track.activeAt(4_000_000).isEmpty());
        // Text with no timing line gives an empty track, not an error.
        assertTrue(SubtitleTrack.parseSrt("no cues here\n").isEmpty());
    }

    @Test
    void aFadingCueIsReportedChangedOnEveryFrameOfItsFade() {
        // Only the parsed lines are reused; the cue is rebuilt with a 500 ms fade-up and no
        // fade-down.
        SubtitleTrack.Cue cue = SubtitleTrack.parseSrt("1\n00:00:00,000 --> 00:00:02,000\nFade\n").activeAt(0).getFirst();
        SubtitleRenderer renderer = new SubtitleRenderer();
        renderer.setTrack(new SubtitleTrack(List.of(new SubtitleTrack.Cue(0, 2_000_000, 500_000, 0, cue.lines())), false));
        BufferedImage frame = new BufferedImage(320, 180, BufferedImage.TYPE_INT_RGB);
        // 25 frames a second: the fade up lasts frames 0 to 12, and three more follow it.
        for (int i = 0; i <= 15; i++) assertNotNull(renderer.render(frame, i * 40_000L), "frame " + i);
        // At frame 16, 640 ms, render returns null, meaning nothing has changed since the previous
        // frame.
        assertNull(renderer.render(frame, 16 * 40_000L));
    }

    @Test
    void catalogueFromSidecarsOrEmpty(@TempDir Path dir) throws IOException {
        File video = dir.resolve("clip.mp4").toFile();
        // Before any sidecar file exists, the catalogue is empty.
        assertTrue(SubtitleTrack.forVideo(video, null).isEmpty());
        Files.writeString(dir.resolve("clip.en.srt"), "1\n00:00:00,000 --> 00:00:01,000\nHello\n");
        // Not valid UTF-8: read as Windows-1252.
        Files.write(dir.resolve("clip.de.srt"), "1\n00:00:00,000 --> 00:00:01,000\nGr\u00FC\u00DFe\n".getBytes("windows-1252"));
        // A file with no timing line parses to no cues and is left out of the names.
        Files.writeString(dir.resolve("clip.fr.srt"), "no timing\n");
        SubtitleCatalog catalog = SubtitleTrack.forVideo(video, null);
        // Names come from the part between the video's base name and .srt, sorted, with fr absent
        // because its file had no cues.
        assertEquals(List.of("de", "en"), catalog.names());
        // The umlaut and sharp s survive the fallback decoding.
        assertEquals("Gr\u00FC\u00DFe", catalog.get("de").activeAt(0).getFirst().lines().getFirst().runs().getFirst().text());
        assertFalse(catalog.get("en").isEmpty());
    }
}
