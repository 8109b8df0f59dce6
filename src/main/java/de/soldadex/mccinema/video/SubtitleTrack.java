/*
 * Holds one subtitle track as cues sorted by start time, and builds tracks from SRT text, from
 * text subtitle streams inside a video extracted by running ffmpeg, and from sidecar files.
 * parseSrt turns lines and inline tags into styled runs at bottom-centred positions. activeAt
 * reports the cues shown at a given time and can lift overlapping SRT cues above one another.
 * forVideo gathers every track into a SubtitleCatalog keyed by language name, embedded ones first.
 * A track never changes after construction.
 */
package de.soldadex.mccinema.video;

import de.soldadex.mccinema.download.ExternalProcess;
import de.soldadex.mccinema.download.YoutubeDownloadManager;

import java.awt.Color;
import java.awt.Font;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Timed subtitle cues with their layout and styles, as SubtitleRenderer draws them. Sizes are
 * for a 2048 pixel wide picture; positions are percentages of the picture, as in DCP subtitles.
 */
public final class SubtitleTrack {

    /**
     * Times are in microseconds; SRT cues have no fades.
     */
    public record Cue(long startUs, long endUs, long fadeUpUs, long fadeDownUs, List<Line> lines) {}

    /**
     * Positions are percentages; SRT lines are "center" at 0 horizontally and "bottom" with the
     * percentage above the bottom edge.
     */
    public record Line(List<Run> runs, String horizontalAlign, double horizontalPosition,
                       String verticalAlign, double verticalPosition) {}

    public record Run(String text, Style style) {}

    /** Effect is "none", "border" or "shadow"; effectSize is a fraction of the font size. */
    public record Style(Font font, int size, boolean bold, boolean italic, boolean underline, Color color,
                        String effect, Color effectColor, double effectSize, double aspectAdjust, double spacing) {}

    /**
     * Plain sans-serif base font; SRT runs pair it with size 64 in their Style.
     */
    static final Font DEFAULT_FONT = new Font(Font.SANS_SERIF, Font.PLAIN, 12);
    // SRT lines sit bottom-centred: the last line's baseline 8% above the bottom, each line above
    // it another 8% higher.
    private static final double SRT_BOTTOM = 8, SRT_LINE_STEP = 8;

    /**
     * Groups 1 to 4 are the start's hours, minutes, seconds and fraction, 5 to 8 the end's; find
     * rather than matches lets other text share the timing line.
     */
    private static final Pattern SRT_TIMING = Pattern.compile(
            "(\\d+):(\\d{1,2}):(\\d{1,2})[,.](\\d{1,3})\\s*-->\\s*(\\d+):(\\d{1,2}):(\\d{1,2})[,.](\\d{1,3})");
    /**
     * Group 1 is the closing slash and group 2 the b, i or u letter; font tags and {\...} blocks
     * match with group 2 null, so they are only cut out.
     */
    private static final Pattern SRT_TAG = Pattern.compile("<(/?)([biu])\\s*>|</?font[^>]*>|\\{\\\\[^}]*}",
            Pattern.CASE_INSENSITIVE);
    /**
     * Group 1 is the optional language in parentheses, group 2 the codec name in ffmpeg's stream
     * listing.
     */
    private static final Pattern FFMPEG_SUBTITLE_STREAM = Pattern.compile(
            "Stream #\\d+:\\d+(?:\\[\\w+])?(?:\\((\\w+)\\))?: Subtitle: (\\w+)");
    private static final Duration TOOL_TIMEOUT = Duration.ofMinutes(2);
    /**
     * Image-based subtitle codecs, which cannot be turned into SRT text and are skipped.
     */
    private static final Set<String> BITMAP_CODECS = Set.of("hdmv_pgs_subtitle", "dvd_subtitle", "dvb_subtitle",
            "xsub", "dvb_teletext");

    private final List<Cue> cues;
    private final boolean stackOverlaps;

    /** @param stackOverlaps move later overlapping cues up above earlier ones (for auto-positioned SRT cues) */
    SubtitleTrack(List<Cue> cues, boolean stackOverlaps) {
        // Sorting by start lets activeAt stop at the first cue that starts later.
        List<Cue> sorted = new ArrayList<>(cues);
        sorted.sort(Comparator.comparingLong(Cue::startUs));
        this.cues = List.copyOf(sorted);
        this.stackOverlaps = stackOverlaps;
    }

    public boolean isEmpty() {
        return cues.isEmpty();
    }

    /** Cues with startUs <= timeUs < endUs, in start order. */
    public List<Cue> activeAt(long timeUs) {
        List<Cue> active = new ArrayList<>();
        // Lift in percent accumulated from the earlier active cues, 8 per line.
        double shift = 0;
        for (Cue cue : cues) {
            if (cue.startUs() > timeUs) break;
            if (timeUs >= cue.endUs()) continue;
            // The first active cue keeps its place; if it has two lines, the next one is raised by
            // 16, its bottom line moving from 8% to 24%.
            if (stackOverlaps && shift > 0) cue = raised(cue, shift);
            active.add(cue);
            // Raising keeps the line count, so the raised cue adds the same amount.
            shift += cue.lines().size() * SRT_LINE_STEP;
        }
        return active;
    }

    private static Cue raised(Cue cue, double shift) {
        List<Line> lines = new ArrayList<>();
        for (Line line : cue.lines()) {
            lines.add(new Line(line.runs(), line.horizontalAlign(), line.horizontalPosition(),
                    line.verticalAlign(), line.verticalPosition() + shift));
        }
        return new Cue(cue.startUs(), cue.endUs(), cue.fadeUpUs(), cue.fadeDownUs(), List.copyOf(lines));
    }

    /**
     * Numbers are optional and timings may use ',' or '.' before the milliseconds. Cues without
     * text or with an end not after their start are dropped. &lt;b&gt;, &lt;i&gt; and &lt;u&gt;
     * style the text (also across lines); font tags and {\...} overrides are removed.
     */
    public static SubtitleTrack parseSrt(String text) {
        List<Cue> cues = new ArrayList<>();
        // Strips byte-order marks and turns CRLF and lone CR into LF before splitting.
        String[] lines = text.replace("\uFEFF", "").replace("\r\n", "\n").replace('\r', '\n').split("\n");
        // start < 0 means no cue is open, so text before the first timing line is ignored.
        long start = -1, end = -1;
        List<String> cueText = new ArrayList<>();
        for (String line : lines) {
            Matcher timing = SRT_TIMING.matcher(line);
            if (timing.find()) {
                // A cue number right before the next timing (no blank line between cues) is not text.
                if (!cueText.isEmpty() && cueText.getLast().strip().matches("\\d+")) cueText.removeLast();
                // A timing line closes any open cue even without a blank line between them.
                addSrtCue(cues, start, end, cueText);
                start = srtTime(timing, 1);
                end = srtTime(timing, 5);
                cueText.clear();
            } else if (line.isBlank()) {
                // A blank line ends the cue; end is left as is because start = -1 already makes
                // addSrtCue ignore it.
                addSrtCue(cues, start, end, cueText);
                start = -1;
                cueText.clear();
            } else if (start >= 0) {
                cueText.add(line);
            }
        }
        // Flushes the last cue, which need not be followed by a blank line.
        addSrtCue(cues, start, end, cueText);
        return new SubtitleTrack(cues, true);
    }

    private static long srtTime(Matcher matcher, int group) {
        long hours = Long.parseLong(matcher.group(group));
        long minutes = Long.parseLong(matcher.group(group + 1));
        long seconds = Long.parseLong(matcher.group(group + 2));
        // "5" and "50" after the comma both mean 500 ms.
        String fraction = (matcher.group(group + 3) + "00").substring(0, 3);
        // E.g. 00:01:02,045 gives 62,045,000 microseconds.
        return ((hours * 60 + minutes) * 60 + seconds) * 1_000_000L + Long.parseLong(fraction) * 1000L;
    }

    private static void addSrtCue(List<Cue> cues, long start, long end, List<String> text) {
        // Covers the no-open-cue case and zero-length or reversed timings.
        if (start < 0 || end <= start) return;
        // Tag state lives outside the line loop, so an <i> opened on one line keeps italics on the
        // next until closed.
        boolean bold = false, italic = false, underline = false;
        List<List<Run>> lineRuns = new ArrayList<>();
        for (String line : text) {
            List<Run> runs = new ArrayList<>();
            Matcher tag = SRT_TAG.matcher(line);
            int position = 0;
            while (true) {
                boolean found = tag.find();
                // The text before the next tag, or the rest of the line, becomes one run in the
                // current style; tags never appear in runs.
                String part = line.substring(position, found ? tag.start() : line.length());
                if (!part.isEmpty()) {
                    // Plain SRT text: white with a black border, size 64 on a 2048 pixel wide picture.
                    runs.add(new Run(part, new Style(DEFAULT_FONT, 64, bold, italic, underline, Color.WHITE,
                            "border", Color.BLACK, 0.12, 1.0, 0.0)));
                }
                if (!found) break;
                position = tag.end();
                if (tag.group(2) != null) {
                    // An empty slash group means an opening tag; a closing tag sets the flag false
                    // even when nothing was open.
                    boolean on = tag.group(1).isEmpty();
                    switch (tag.group(2).toLowerCase(Locale.ROOT)) {
                        case "b" -> bold = on;
                        case "i" -> italic = on;
                        // Only u reaches here, since group 2 matches only b, i or u.
                        default -> underline = on;
                    }
                }
            }
            // Lines that are empty or whitespace after tag removal are dropped and take no place
            // in the layout.
            if (runs.stream().anyMatch(run -> !run.text().isBlank())) lineRuns.add(runs);
        }
        if (lineRuns.isEmpty()) return;
        List<Line> lines = new ArrayList<>();
        for (int i = 0; i < lineRuns.size(); i++) {
            // The bottom line sits at 8% and each line above it 8 higher; e.g. three lines get 24,
            // 16 and 8.
            double fromBottom = SRT_BOTTOM + (lineRuns.size() - 1 - i) * SRT_LINE_STEP;
            lines.add(new Line(List.copyOf(lineRuns.get(i)), "center", 0, "bottom", fromBottom));
        }
        cues.add(new Cue(start, end, 0, 0, List.copyOf(lines)));
    }

    /**
     * Text subtitle tracks embedded in the video (named by their language tag) come first, then
     * the SRT sidecars SubtitleFiles finds (named by SubtitleFiles.language). Embedded tracks are
     * skipped when ffmpeg is not available; unreadable sidecars are skipped.
     */
    public static SubtitleCatalog forVideo(File video, YoutubeDownloadManager tools) {
        Map<String, SubtitleTrack> tracks = new LinkedHashMap<>();
        // Without the tools or an ffmpeg executable only sidecars are read.
        String ffmpeg = tools == null ? null : tools.ffmpegExecutable();
        if (ffmpeg != null && video.isFile()) {
            try {
                addEmbedded(video, tools, ffmpeg, tracks);
            } catch (IOException e) {
                // No embedded tracks then; sidecars still count.
            }
        }
        for (File sidecar : SubtitleFiles.find(video)) {
            try {
                SubtitleTrack track = parseSrt(decode(Files.readAllBytes(sidecar.toPath())));
                // putIfAbsent keeps an embedded track over a sidecar with the same language name;
                // empty sidecars add nothing.
                if (!track.isEmpty()) tracks.putIfAbsent(SubtitleFiles.language(video, sidecar), track);
            } catch (IOException ignored) {
                // An unreadable sidecar is left out.
            }
        }
        return new SubtitleCatalog(tracks);
    }

    private static void addEmbedded(File video, YoutubeDownloadManager tools, String ffmpeg,
                                    Map<String, SubtitleTrack> tracks) throws IOException {
        // "ffmpeg -i" without an output lists the streams and exits with an error.
        String info = ExternalProcess.run(List.of(ffmpeg, "-hide_banner", "-nostdin", "-i", video.getAbsolutePath()),
                TOOL_TIMEOUT, tools.ffmpegEnvironment()).output();
        Matcher stream = FFMPEG_SUBTITLE_STREAM.matcher(info);
        // index counts every subtitle stream, bitmap ones included, so it matches ffmpeg's 0:s:N
        // numbering.
        for (int index = 0; stream.find(); index++) {
            if (BITMAP_CODECS.contains(stream.group(2))) continue;
            // Converts that single stream to SRT on standard output and parses the text.
            String srt = ExternalProcess.run(List.of(ffmpeg, "-hide_banner", "-nostdin", "-loglevel", "error",
                    "-i", video.getAbsolutePath(), "-map", "0:s:" + index, "-f", "srt", "-"), TOOL_TIMEOUT, tools.ffmpegEnvironment()).output();
            SubtitleTrack track = parseSrt(srt);
            if (track.isEmpty()) continue;
            // "und" is the standard tag for an undetermined language.
            String language = stream.group(1) == null ? "und" : stream.group(1);
            // Two tracks with one tag (or none) are told apart by their subtitle stream number.
            if (tracks.containsKey(language)) language += "-" + (index + 1);
            // E.g. a second "eng" track at index 2 is stored as "eng-3".
            tracks.put(language, track);
        }
    }

    /** UTF-8, or Windows-1252 for older sidecars that are not valid UTF-8. */
    private static String decode(byte[] bytes) {
        try {
            // A fresh decoder reports malformed input instead of replacing it, which is what sends
            // invalid UTF-8 to the fallback.
            return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes)).toString();
        } catch (CharacterCodingException e) {
            return new String(bytes, Charset.forName("windows-1252"));
        }
    }
}
