/*
 * Shared helpers for the plug-in tests: starting a host with a config adjusted for local use,
 * looking up screens, polling a condition, starting playback and waiting for it, serving a folder
 * over HTTP, and making short clips with ffmpeg. Waiting always advances the host tick by tick, so
 * its scheduled work keeps running while a test polls.
 */
package de.soldadex.mccinema;

import com.sun.net.httpserver.HttpServer;

import de.soldadex.mccinema.screen.Screen;
import de.soldadex.mccinema.video.VideoPlayer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.javacpp.Loader;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.Java2DFrameConverter;

import standin.host.Host;

/** Helpers the plug-in tests share: hosts, clips made with the ffmpeg bundled with JavaCV, waiting. */
public final class TestSupport {

    /**
     * Only static helpers; the class is never instantiated.
     */
    private TestSupport() {}

    /**
     * Starts a host in dir. A config.yml written first, when there is none, is the default one with
     * the pack server on a free port of 127.0.0.1, then each (regex, replacement) pair applied once.
     */
    public static Host startLocalHost(Path dir, String... configEdits) throws Exception {
        Path config = dir.resolve("plugins/MCCinema/config.yml");
        // An existing config is left as it is, so a host restarted in the same dir keeps the first
        // run's settings, and configEdits are then ignored.
        if (!Files.exists(config)) {
            Files.createDirectories(config.getParent());
            String text = new String(TestSupport.class.getResourceAsStream("/config.yml").readAllBytes(), StandardCharsets.UTF_8)
                    .replace("port: 8765", "port: 0").replace("bind-address: 0.0.0.0", "bind-address: 127.0.0.1");
            // Edits come in (regex, replacement) pairs, so configEdits needs an even length.
            // replaceFirst changes only the first match and allows $1-style groups in the
            // replacement.
            for (int i = 0; i < configEdits.length; i += 2) text = text.replaceFirst(configEdits[i], configEdits[i + 1]);
            Files.writeString(config, text);
        }
        return Host.start(dir, null);
    }

    public static Screen screen(Host host, String name) {
        // orElseThrow makes a missing screen fail the test at the lookup with
        // NoSuchElementException.
        return ((MCCinema) host.plugin()).getScreenManager().getScreen(name).orElseThrow();
    }

    /** The last message the receiver got, or "" when there is none. */
    public static String last(Host host, String receiver) {
        List<String> messages = host.messages(receiver);
        return messages.isEmpty() ? "" : messages.getLast();
    }

    /**
     * Checks the condition once a tick, for at most 120 s, until it holds. Waiting for ticks rather
     * than time lets the host run its map renderers between checks.
     */
    public static void waitFor(Host host, BooleanSupplier condition) {
        // The deadline is wall-clock time, so a slow host gets fewer checks within the same 120 s.
        long deadline = System.currentTimeMillis() + 120_000;
        // The condition is tested before any tick, so a condition that already holds returns at
        // once without advancing the host.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out");
            host.waitTicks(1);
        }
    }

    /** Types /mcc play for the screen and waits until its player is playing. */
    public static VideoPlayer play(Host host, String screen, String arguments) {
        host.console("/mcc play " + screen + " " + arguments);
        MCCinema plugin = (MCCinema) host.plugin();
        Screen target = screen(host, screen);
        // The null check covers the ticks before the command has created a player; the state check
        // waits through any earlier state until PLAYING.
        waitFor(host, () -> plugin.getVideoPlayer(target) != null && plugin.getVideoPlayer(target).getState() == VideoPlayer.State.PLAYING);
        return plugin.getVideoPlayer(target);
    }

    /** Serves the folder's files over HTTP on a free port of 127.0.0.1. */
    public static HttpServer serve(Path folder) throws IOException {
        // Port 0 lets the system pick a free port, which callers read from getAddress(); backlog 0
        // means the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The leading slash is dropped so the path resolves inside folder, and normalize folds
            // any .. segments before the containment check.
            Path file = folder.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            // A path that leaves folder after normalizing, or that names a directory or nothing,
            // gets no body. For example, /../x normalizes outside folder and gets a 404.
            byte[] body = file.startsWith(folder) && Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
            // A length of -1 tells the server there is no body; otherwise the exact byte count is
            // announced.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) exchange.getResponseBody().write(body);
            // Closing ends the exchange, so the client sees a complete response.
            exchange.close();
        });
        server.start();
        return server;
    }

    /** Runs the ffmpeg bundled with JavaCV quietly, overwriting outputs. */
    public static void ffmpeg(String... arguments) throws Exception {
        // Loader.load returns the path of the bundled ffmpeg binary. -v error limits the output to
        // errors, and -y overwrites existing outputs instead of asking.
        List<String> command = new ArrayList<>(List.of(Loader.load(org.bytedeco.ffmpeg.ffmpeg.class), "-v", "error", "-y"));
        command.addAll(List.of(arguments));
        // stderr is merged into stdout so a single read drains everything; reading to the end
        // before waitFor keeps ffmpeg from stalling on a full pipe.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // A non-zero exit becomes an exception carrying ffmpeg's own error text.
        if (process.waitFor() != 0) throw new IllegalStateException("ffmpeg failed: " + output);
    }

    /** A 160x90 clip of moving colour bars at 25 fps. */
    public static void barsClip(Path file, int seconds) throws Exception {
        Files.createDirectories(file.getParent());
        // testsrc draws the moving bars; yuv420p sets the pixel format of the output.
        ffmpeg("-f", "lavfi", "-i", "testsrc=size=160x90:rate=25:duration=" + seconds, "-pix_fmt", "yuv420p", file.toString());
    }

    /** 256x128, the left half one colour and the right half another, 20 s at 5 fps. */
    public static void twoColourClip(File file, int leftRgb, int rightRgb) throws Exception {
        file.getParentFile().mkdirs();
        BufferedImage image = new BufferedImage(256, 128, BufferedImage.TYPE_3BYTE_BGR);
        // x < 128 splits the 256 columns into two halves of 128.
        for (int y = 0; y < 128; y++) for (int x = 0; x < 256; x++) image.setRGB(x, y, x < 128 ? leftRgb : rightRgb);
        try (FFmpegFrameRecorder recorder = new FFmpegFrameRecorder(file, 256, 128);
             Java2DFrameConverter converter = new Java2DFrameConverter()) {
            recorder.setFormat("mp4");
            recorder.setVideoCodec(avcodec.AV_CODEC_ID_MPEG4);
            // A low quality value means fine quantization, which keeps the two colours close to
            // the given RGB after encoding.
            recorder.setVideoQuality(1);
            recorder.setFrameRate(5);
            recorder.start();
            // 100 frames at 5 fps gives the 20 s.
            for (int i = 0; i < 100; i++) recorder.record(converter.convert(image));
        }
    }
}
