/*
 * Decides what in the videos folder can be played: folders count when DcpComposition recognises
 * them as a DCP, files when their last extension, case-insensitive, is in a fixed list.
 */
package de.soldadex.mccinema.video;

import java.io.File;
import java.util.Locale;
import java.util.Set;

/** Decides which entries of the videos folder can be played. */
public final class VideoFileTypes {

    private static final Set<String> EXTENSIONS = Set.of("mp4", "m4v", "mkv", "webm", "mov", "avi", "flv", "wmv",
            "mpg", "mpeg", "ts", "m2ts", "ogv", "3gp", "gif");

    private VideoFileTypes() {}

    /** A regular file with a known video extension, or a Digital Cinema Package folder. */
    public static boolean isPlayable(File file) {
        if (file.isDirectory()) return DcpComposition.isDcp(file);
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        // dot > 0 leaves out names whose only dot is the first character, such as ".mp4".
        return file.isFile() && dot > 0 && EXTENSIONS.contains(name.substring(dot + 1).toLowerCase(Locale.ROOT));
    }
}
