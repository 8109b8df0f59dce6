/*
 * Finds non-empty ".srt" files whose names start with the video's base name plus a dot, and
 * derives a language key from each file name. Files in the "subtitles" subfolder come first, then
 * those beside the video, each group sorted by name.
 */
package de.soldadex.mccinema.video;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public final class SubtitleFiles {

    private SubtitleFiles() {}

    public static List<File> find(File videoFile) {
        if (videoFile == null || videoFile.getParentFile() == null) {
            return List.of();
        }
        String videoName = videoFile.getName();
        int extension = videoName.lastIndexOf('.');
        // "movie.mp4" gives "movie."; a name whose only dot is at index 0 keeps the whole name.
        String prefix = (extension > 0 ? videoName.substring(0, extension) : videoName) + ".";

        List<File> subtitles = new ArrayList<>();
        addFrom(new File(videoFile.getParentFile(), "subtitles"), prefix, subtitles);
        addFrom(videoFile.getParentFile(), prefix, subtitles);
        return subtitles;
    }

    public static String language(File videoFile, File subtitleFile) {
        String videoName = videoFile.getName();
        int videoExtension = videoName.lastIndexOf('.');
        // Counts the base name plus its dot, matching the prefix built by find.
        int prefixLength = (videoExtension > 0 ? videoExtension : videoName.length()) + 1;
        String subtitleName = subtitleFile.getName();
        // Drops the four characters of ".srt".
        int end = subtitleName.length() - 4;
        // e.g. "movie.srt" for "movie.mp4" has no language part between prefix and extension
        String language = prefixLength <= end ? subtitleName.substring(prefixLength, end) : "";
        // "movie.en.srt" for "movie.mp4": prefix 6, end 8, giving "en"; an empty part becomes
        // "default".
        return language.isBlank() ? "default" : language.toLowerCase(Locale.ROOT);
    }

    private static void addFrom(File directory, String prefix, List<File> subtitles) {
        File[] files = directory.listFiles((dir, name) ->
                name.regionMatches(true, 0, prefix, 0, prefix.length())
                        && name.toLowerCase(Locale.ROOT).endsWith(".srt"));
        // listFiles returns null for a missing or unreadable directory, so that source is just
        // skipped.
        if (files == null) {
            return;
        }
        Arrays.sort(files, Comparator.comparing(File::getName));
        for (File file : files) {
            if (file.isFile() && file.length() > 0) {
                subtitles.add(file);
            }
        }
    }
}
