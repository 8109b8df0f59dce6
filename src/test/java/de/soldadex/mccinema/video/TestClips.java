package de.soldadex.mccinema.video;

import java.io.File;
import java.nio.file.Path;
import java.util.List;

import org.bytedeco.javacpp.Loader;

/** Makes short moving colour-bar clips with the ffmpeg bundled with JavaCV. */
public final class TestClips {

    private TestClips() {}

    public static File make(Path file, int seconds) throws Exception {
        String ffmpeg = Loader.load(org.bytedeco.ffmpeg.ffmpeg.class);
        file.getParent().toFile().mkdirs();
        Process process = new ProcessBuilder(List.of(ffmpeg, "-v", "error", "-y", "-f", "lavfi", "-i",
                "testsrc=size=160x90:rate=25:duration=" + seconds, "-pix_fmt", "yuv420p", file.toString()))
                .redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes());
        if (process.waitFor() != 0) throw new IllegalStateException("ffmpeg failed: " + output);
        return file.toFile();
    }
}
