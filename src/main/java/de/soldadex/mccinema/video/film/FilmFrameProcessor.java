/*
 * Converts each source image into per-tile map byte frames for a Screen, in one of two modes. In
 * normal mode each tile is encoded on its own, and the previously sent bytes are reused when the
 * tile's pixels match the last frame. In fullscreen mode the fitted frame is blanked in its
 * metadata cells, flat-filtered and checked for global motion, then encoded either as an anchor or
 * as a frame predicted from the decoder-side reconstruction, which is rebuilt here for the next
 * frame. recordBandwidth feeds measured throughput back into the temporal tolerance used by later
 * frames, and setFullscreen resets all reference state.
 */
package de.soldadex.mccinema.video.film;

import de.soldadex.mccinema.screen.MapTile;
import de.soldadex.mccinema.screen.Screen;
import de.soldadex.mccinema.video.FrameProcessor;
import de.soldadex.mccinema.video.PacketDispatcher;
import de.soldadex.mccinema.video.PerformanceMetrics;
import de.soldadex.mccinema.video.VideoTransform;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

public final class FilmFrameProcessor {

    /**
     * After this many predicted frames, the next fullscreen frame is forced to be an anchor.
     */
    private static final int MAX_ANCHOR_INTERVAL = 40;
    private static final int MIN_TEMPORAL_TOLERANCE = 4;
    private static final int MAX_TEMPORAL_TOLERANCE = 8;

    private final ExecutorService executor;
    private final long targetBytesPerSecond;
    private BufferedImage fitted;
    /**
     * In fullscreen these three buffers hold the last reconstruction, the one before it, and a
     * spare reconstruction target; process rotates them. Outside fullscreen, previousPixels is a
     * plain copy of the last fitted frame.
     */
    private int[] previousPixels;
    private int[] olderPixels;
    private int[] nextPixels;
    private boolean fullscreen;
    /**
     * Atomic so that a request made from another thread is consumed exactly once by the getAndSet
     * in process.
     */
    private final AtomicBoolean anchorRequested = new AtomicBoolean();
    private int framesSinceAnchor;
    private int lastFrameId;
    /**
     * The volatile settings can be changed from other threads; process reads each of them once per
     * frame.
     */
    private volatile int temporalTolerance = MAX_TEMPORAL_TOLERANCE;
    private volatile boolean highPrecision;
    private volatile int flatRange = 8;
    private volatile int flatColorStep = 4;
    private volatile double nativeZoom;
    private volatile double measuredBytesPerSecond;
    private long bandwidthWindowStart;
    private long bandwidthWindowBytes;

    public void setFullscreen(boolean fullscreen) {
        this.fullscreen = fullscreen;
        // Every reference and the frame id are dropped, so the next fullscreen frame becomes an
        // anchor with id 1.
        previousPixels = null;
        olderPixels = null;
        nextPixels = null;
        framesSinceAnchor = 0;
        lastFrameId = 0;
        anchorRequested.set(false);
        temporalTolerance = highPrecision ? 1 : MAX_TEMPORAL_TOLERANCE;
        measuredBytesPerSecond = 0;
        bandwidthWindowStart = 0;
        bandwidthWindowBytes = 0;
    }

    public FilmFrameProcessor(ExecutorService executor, long targetBytesPerSecond) {
        this.executor = executor;
        // The target is floored at 1 MiB per second.
        this.targetBytesPerSecond = Math.max(1024L * 1024L, targetBytesPerSecond);
    }

    public void recordBandwidth(long bytesPerViewer) {
        if (!fullscreen || bytesPerViewer <= 0) {
            return;
        }
        long now = System.nanoTime();
        // A start of zero means no window is open, so the first call opens one.
        if (bandwidthWindowStart == 0) {
            bandwidthWindowStart = now;
        }
        bandwidthWindowBytes += bytesPerViewer;
        long elapsed = now - bandwidthWindowStart;
        if (elapsed < 1_000_000_000L) {
            return;
        }
        // Bytes are accumulated over a window of at least one second: 3,000,000 bytes in 1.5 s
        // gives 2,000,000 B/s. Against a 1,500,000 target that is above 110%, so the tolerance
        // rises by 2 up to 8; below 75% it falls by 1 down to 4, and in between it stays the same.
        double bytesPerSecond = bandwidthWindowBytes * 1_000_000_000.0 / elapsed;
        measuredBytesPerSecond = bytesPerSecond;
        if (highPrecision) {
            temporalTolerance = 1;
        } else if (bytesPerSecond > targetBytesPerSecond * 1.10) {
            temporalTolerance = Math.min(MAX_TEMPORAL_TOLERANCE, temporalTolerance + 2);
        } else if (bytesPerSecond < targetBytesPerSecond * 0.75) {
            temporalTolerance = Math.max(MIN_TEMPORAL_TOLERANCE, temporalTolerance - 1);
        }
        bandwidthWindowStart = now;
        bandwidthWindowBytes = 0;
    }

    public int getTemporalTolerance() {
        // Outside fullscreen the reported tolerance is 0.
        return fullscreen ? temporalTolerance : 0;
    }

    public void setHighPrecision(boolean enabled) {
        highPrecision = enabled;
        // Enabling high precision pins the tolerance at 1, below the adaptive floor; disabling it
        // restarts adaptation from the maximum.
        temporalTolerance = enabled ? 1 : MAX_TEMPORAL_TOLERANCE;
    }

    public boolean isHighPrecision() {
        return highPrecision;
    }

    public void setFlatFilter(int channelRange, int colorStep) {
        // Clamps to range 0..16 and step 1..8, and a step of 1 makes the prefilter return without
        // changes.
        flatRange = Math.max(0, Math.min(16, channelRange));
        flatColorStep = Math.max(1, Math.min(8, colorStep));
    }

    public void setNativeZoom(double zoom) {
        // A non-positive, NaN or infinite zoom is stored as 0, which makes process fit with
        // FilmCodec.fitInto instead of the prescaled path.
        nativeZoom = zoom > 0 && Double.isFinite(zoom) ? zoom : 0;
    }

    public int getFlatRange() {
        return flatRange;
    }

    public int getFlatColorStep() {
        return flatColorStep;
    }

    public void requestAnchor() {
        if (fullscreen) {
            anchorRequested.set(true);
        }
    }

    public double getMeasuredBytesPerSecond() {
        return measuredBytesPerSecond;
    }

    public FrameProcessor.ProcessedFrame process(BufferedImage source, Screen screen, VideoTransform transform,
                                                 PerformanceMetrics metrics, Rectangle subtitleRefresh) {
        long upscalingStart = System.nanoTime();
        int targetW = screen.getPixelWidth();
        int targetH = screen.getPixelHeight();
        // The fitted image is reused while the screen size stays the same.
        if (fitted == null || fitted.getWidth() != targetW || fitted.getHeight() != targetH) {
            fitted = new BufferedImage(targetW, targetH, BufferedImage.TYPE_INT_RGB);
            // References of another size are dropped, so the next fullscreen frame is an anchor.
            previousPixels = null;
            olderPixels = null;
        }
        // Read once so that the refresh area and the fitting use the same zoom even if another
        // thread changes it meanwhile.
        double sourceZoom = nativeZoom;
        Rectangle refresh = fullscreen ? transformArea(subtitleRefresh, source.getWidth(), source.getHeight(),
                targetW, targetH, transform, sourceZoom) : null;
        int[] raw = sourceZoom > 0
                ? FilmImageFitter.fitPrescaledInto(source, fitted, transform.zoom() / sourceZoom,
                transform.focusX(), transform.focusY())
                : FilmCodec.fitInto(source, fitted, transform.zoom(), transform.focusX(), transform.focusY());
        if (fullscreen) {
            clearMetadataPixels(raw, targetW);
            // The refresh area is passed as the protected area, so flattening never touches it.
            FilmFlatPrefilter.apply(raw, targetW, targetH, flatRange, flatColorStep, refresh);
        }
        if (metrics != null) metrics.recordUpscaling(System.nanoTime() - upscalingStart);

        long encodingStart = System.nanoTime();
        List<MapTile> tiles = screen.getTiles();
        PacketDispatcher.TileUpdate[] updates = new PacketDispatcher.TileUpdate[tiles.size()];
        byte[][] frames = new byte[tiles.size()][];
        int[] motionBlocks = fullscreen ? new int[tiles.size()] : null;
        // The references are captured before encoding, because every tile task shares them while
        // the fields are rotated only afterwards.
        int[] anchor = previousPixels;
        int[] olderAnchor = olderPixels;
        int[] reconstructed = null;
        if (fullscreen) {
            if (nextPixels == null || nextPixels.length != raw.length) {
                nextPixels = new int[raw.length];
            }
            reconstructed = nextPixels;
        }
        // The manual request is consumed even when this frame would have been an anchor anyway.
        boolean manualAnchor = anchorRequested.getAndSet(false);
        boolean requestedAnchor = fullscreen && (anchor == null || manualAnchor);
        boolean scheduledAnchor = fullscreen && framesSinceAnchor >= MAX_ANCHOR_INTERVAL;
        // Non-fullscreen frames always count as anchors. A fullscreen anchor happens when there is
        // no reference, when one was requested, or after 40 predicted frames.
        boolean useAnchor = !fullscreen || requestedAnchor || scheduledAnchor;
        // Motion is estimated only for predicted frames; anchors use a shift of (0, 0).
        int[] motion = fullscreen && !useAnchor
                ? FilmGlobalMotion.estimate(raw, anchor, targetW, targetH)
                : new int[]{0, 0};
        int tolerance = temporalTolerance;
        boolean highPrecisionFrame = highPrecision;
        int[] tileTarget = reconstructed;
        // Fullscreen frame ids cycle through 1..2097151, so after 2097151 comes 2097151 % 2097151
        // + 1 = 1; the source id is 0 for anchors.
        int frameId = fullscreen ? lastFrameId % 2097151 + 1 : 0;
        int sourceFrameId = useAnchor ? 0 : lastFrameId;
        // With fewer than four tiles, encoding runs on the calling thread instead of the executor.
        if (tiles.size() < 4) {
            for (int i = 0; i < tiles.size(); i++) {
                encodeTile(tiles.get(i), raw, anchor, olderAnchor, targetW, targetH, screen.getMapWidth(), screen.getMapHeight(),
                        motion, useAnchor, tolerance, highPrecisionFrame, frameId, sourceFrameId, refresh, motionBlocks, tileTarget, updates, frames, i);
            }
        } else {
            Future<?>[] futures = new Future[tiles.size()];
            for (int i = 0; i < tiles.size(); i++) {
                int index = i;
                futures[i] = executor.submit(() -> encodeTile(tiles.get(index), raw, anchor, olderAnchor, targetW, targetH,
                        screen.getMapWidth(), screen.getMapHeight(), motion, useAnchor, tolerance, highPrecisionFrame,
                        frameId, sourceFrameId, refresh, motionBlocks, tileTarget, updates, frames, index));
            }
            // Waits for every tile, and the first failure found is rethrown wrapped in an
            // IllegalStateException.
            for (Future<?> future : futures) {
                try {
                    future.get();
                } catch (Exception exception) {
                    throw new IllegalStateException("Could not encode experimental film frame", exception);
                }
            }
        }
        if (fullscreen) {
            if (useAnchor) {
                framesSinceAnchor = 0;
            } else {
                framesSinceAnchor++;
            }
            // The new reconstruction becomes the reference, the old reference becomes the older
            // one, and the former older buffer becomes the next target, so no array is allocated
            // per frame. If it was null, a buffer is allocated on the next frame.
            olderPixels = anchor;
            previousPixels = reconstructed;
            nextPixels = olderAnchor;
            lastFrameId = frameId;
        } else {
            // A raw copy is kept so that tileUnchanged can compare the next frame exactly.
            if (previousPixels == null || previousPixels.length != raw.length) {
                previousPixels = new int[raw.length];
            }
            System.arraycopy(raw, 0, previousPixels, 0, raw.length);
        }
        if (metrics != null) metrics.recordDithering(System.nanoTime() - encodingStart);
        // The list keeps the tile list's order, matching the index each task wrote into.
        List<PacketDispatcher.TileUpdate> tileUpdates = new ArrayList<>(updates.length);
        for (PacketDispatcher.TileUpdate update : updates) {
            tileUpdates.add(update);
        }
        return new FrameProcessor.ProcessedFrame(tileUpdates, frames, new FrameProcessor.FrameContentStats(0, 0, 0));
    }

    private void encodeTile(MapTile tile, int[] raw, int[] referencePixels, int[] olderReference, int width, int height,
                            int mapTileWidth, int mapTileHeight, int[] motion, boolean useAnchor, int tolerance, boolean highPrecisionFrame,
                            int frameId, int referenceFrameId, Rectangle refresh, int[] motionBlocks,
                            int[] reconstructedPixels, PacketDispatcher.TileUpdate[] updates, byte[][] frames, int i) {
        // The last bytes stored for this tile are passed to the encoders and may be reused as they
        // are.
        byte[] previous = tile.getLastFrameData();
        byte[] frame;
        if (fullscreen) {
            // Tile position is passed in map tiles, as pixel offset divided by MapTile.SIZE.
            frame = FilmCodec.encodeFullscreenTile(raw, referencePixels, olderReference, width, height,
                    tile.getPixelOffsetX() / MapTile.SIZE, tile.getPixelOffsetY() / MapTile.SIZE, mapTileWidth, mapTileHeight,
                    previous, motion[0], motion[1], useAnchor, tolerance, frameId, referenceFrameId,
                    motionBlocks, i, refresh, highPrecisionFrame);
        } else if (referencePixels != null && referencePixels.length == raw.length
                && FilmCodec.isEncoded(previous) && tileUnchanged(tile, raw, referencePixels, width)) {
            // Reached only when the reference has the same size, the previous bytes pass
            // FilmCodec.isEncoded, and every pixel of the tile is unchanged.
            frame = previous;
        } else {
            frame = FilmCodec.encodeTile(raw, width, tile.getPixelOffsetX(), tile.getPixelOffsetY(), previous);
        }
        if (fullscreen) {
            FilmCodec.reconstructFullscreenTile(frame, referencePixels, reconstructedPixels, width, height,
                    tile.getPixelOffsetX(), tile.getPixelOffsetY());
        }
        // Frames are indexed by the tile's own index, while updates use its position in the list.
        frames[tile.getTileIndex()] = frame;
        MapTile.DirtyRegion carrierRefresh = fullscreen ? carrierRefresh(tile, frame, refresh) : null;
        updates[i] = new PacketDispatcher.TileUpdate(tile, tile.calculateDirtyRegionFromSent(frame, true), frame, carrierRefresh);
        // Stored after the update is built, so the next frame encodes against these bytes.
        tile.setLastFrameData(frame);
    }

    private static Rectangle transformArea(Rectangle area, int sourceWidth, int sourceHeight, int width, int height,
                                           VideoTransform transform, double sourceZoom) {
        if (area == null || area.isEmpty()) {
            return null;
        }
        // Without a native zoom, the scale is the fit-inside factor times the zoom: 1920x1080 into
        // 1024x512 gives min(0.533, 0.474) = 0.474. The offsets then put the focus point at the
        // centre, so with focusX 0.5 the offset is 512 - 455 = 57.
        double scale = sourceZoom > 0
                ? transform.zoom() / sourceZoom
                : Math.min((double) width / sourceWidth, (double) height / sourceHeight) * transform.zoom();
        double offsetX = width / 2.0 - sourceWidth * scale * transform.focusX();
        double offsetY = height / 2.0 - sourceHeight * scale * transform.focusY();
        // A 2-pixel margin is added and the result clamped to the frame; null is returned when
        // nothing remains.
        int left = Math.max(0, (int) Math.floor(offsetX + area.x * scale) - 2);
        int top = Math.max(0, (int) Math.floor(offsetY + area.y * scale) - 2);
        int right = Math.min(width, (int) Math.ceil(offsetX + (area.x + area.width) * scale) + 2);
        int bottom = Math.min(height, (int) Math.ceil(offsetY + (area.y + area.height) * scale) + 2);
        return right > left && bottom > top ? new Rectangle(left, top, right - left, bottom - top) : null;
    }

    private static MapTile.DirtyRegion carrierRefresh(MapTile tile, byte[] frame, Rectangle area) {
        if (area == null) {
            return null;
        }
        Rectangle tileArea = area.intersection(new Rectangle(tile.getPixelOffsetX(), tile.getPixelOffsetY(), MapTile.SIZE, MapTile.SIZE));
        if (tileArea.isEmpty()) {
            return null;
        }
        // Align the patch to the 16-pixel macroblock grid of the tile.
        int left = tileArea.x - tile.getPixelOffsetX() & ~15;
        int top = tileArea.y - tile.getPixelOffsetY() & ~15;
        int right = Math.min(MapTile.SIZE, tileArea.x + tileArea.width - tile.getPixelOffsetX() + 15 & ~15);
        int bottom = Math.min(MapTile.SIZE, tileArea.y + tileArea.height - tile.getPixelOffsetY() + 15 & ~15);
        int width = right - left;
        int height = bottom - top;
        byte[] data = new byte[width * height];
        for (int y = 0; y < height; y++) {
            // Rows are copied from the tile frame, which is MapTile.SIZE bytes wide.
            System.arraycopy(frame, (top + y) * MapTile.SIZE + left, data, y * width, width);
        }
        return new MapTile.DirtyRegion(left, top, width, height, data);
    }

    private static boolean tileUnchanged(MapTile tile, int[] current, int[] previous, int frameWidth) {
        int base = tile.getPixelOffsetY() * frameWidth + tile.getPixelOffsetX();
        for (int y = 0; y < MapTile.SIZE; y++) {
            int offset = base + y * frameWidth;
            // Arrays.mismatch returns -1 only when a whole row is equal.
            if (Arrays.mismatch(current, offset, offset + MapTile.SIZE, previous, offset, offset + MapTile.SIZE) >= 0) {
                return false;
            }
        }
        return true;
    }

    // Blanks the 16x8 metadata cells at x = 0, 48 and 96 in the top rows.
    private static void clearMetadataPixels(int[] pixels, int width) {
        for (int y = 0; y < 8; y++) {
            int row = y * width;
            for (int x = 0; x < 112; x += 48) {
                Arrays.fill(pixels, row + x, row + x + 16, 0);
            }
        }
    }
}
