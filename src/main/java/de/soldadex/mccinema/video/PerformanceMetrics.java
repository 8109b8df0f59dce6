/*
 * Keeps running per-frame timings of one playback for the decode, upscaling, dithering and send
 * stages, and formats them into a one-line summary. Each stage holds an atomic sample count and a
 * smoothed average; recording synchronises per stage, so summary reads whole values at any time.
 */
package de.soldadex.mccinema.video;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Per-playback stage timings. Each stage keeps a smoothed average (new samples weigh 1/16) and a
 * sample count; the decode count is the number of frames decoded.
 */
public final class PerformanceMetrics {

    private final Stage decode = new Stage();
    private final Stage upscaling = new Stage();
    private final Stage dithering = new Stage();
    private final Stage send = new Stage();

    public void recordDecode(long nanos) {
        decode.record(nanos);
    }

    public void recordUpscaling(long nanos) {
        upscaling.record(nanos);
    }

    public void recordDithering(long nanos) {
        dithering.record(nanos);
    }

    public void recordSend(long nanos) {
        send.record(nanos);
    }

    /**
     * One sample per recordDecode call.
     */
    public long getFramesDecoded() {
        return decode.count.get();
    }

    /**
     * One line for info and debug, e.g. "decode 1.2 ms, scale 0.4 ms, dither 3.1 ms, send 0.2 ms
     * (250 frames)".
     */
    public String summary() {
        return String.format(Locale.ROOT, "decode %.1f ms, scale %.1f ms, dither %.1f ms, send %.1f ms (%d frames)",
                decode.millis(), upscaling.millis(), dithering.millis(), send.millis(), decode.count.get());
    }

    private static final class Stage {
        private final AtomicLong count = new AtomicLong();
        private volatile double averageNanos;

        synchronized void record(long nanos) {
            // The first sample sets the average, so it does not start from zero; later ones move
            // it 1/16 of the way, e.g. an average of 1.0 ms and a 2.6 ms sample give 1.1 ms.
            // Synchronised because this reads and then writes averageNanos.
            averageNanos = count.getAndIncrement() == 0 ? nanos : averageNanos + (nanos - averageNanos) / 16.0;
        }

        double millis() {
            return averageNanos / 1_000_000.0;
        }
    }
}
