package de.soldadex.mccinema.video;

import de.soldadex.mccinema.MCCinema;
import de.soldadex.mccinema.screen.MapColorUtil;
import de.soldadex.mccinema.screen.MapTile;
import de.soldadex.mccinema.screen.Screen;
import de.soldadex.mccinema.video.film.FilmCodec;
import de.soldadex.mccinema.video.film.FilmFrameProcessor;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ForkJoinPool;

/**
 * Turns decoded frames into one 128x128 map-colour tile per map of a screen: contain-fit with the
 * crop transform, dithering to the map palette, temporal stability, and the dirty region of each
 * tile against what was last sent. Experimental film frames are handed to FilmFrameProcessor.
 */
public final class FrameProcessor {

    /**
     * NONE takes the nearest colour; ORDERED adds a 4x4 Bayer pattern scaled by the error
     * diffusion strength; FLOYD_STEINBERG diffuses the error to four neighbours (7/3/5/1 sixteenths);
     * FLOYD_STEINBERG_REDUCED only to the right and lower neighbours (7 and 5 sixteenths), which
     * smears less and crawls less between frames. Both Floyd-Steinberg modes scale the error by
     * the diffusion strength and drop errors within the error threshold.
     */
    public enum DitheringMode { NONE, ORDERED, FLOYD_STEINBERG, FLOYD_STEINBERG_REDUCED }

    public record ProcessedFrame(List<PacketDispatcher.TileUpdate> updates, byte[][] tiles, FrameContentStats stats) {
    }

    /** Tiles with a dirty region, changed pixels against the last sent data, and all pixels. */
    public record FrameContentStats(int changedTiles, int changedPixels, int totalPixels) {
    }

    /** Per-viewer byte budget the film encoder adapts its temporal tolerance to. */
    private static final long FILM_TARGET_BYTES_PER_SECOND = 2L * 1024 * 1024;
    private static final int[] PALETTE = MapColorUtil.paletteRgb();
    private static final int[] BAYER = {0, 8, 2, 10, 12, 4, 14, 6, 3, 11, 1, 9, 15, 7, 13, 5};

    private volatile DitheringMode ditheringMode;
    private volatile int temporalThreshold = 8;
    private volatile double errorDiffusion = 0.85;
    private volatile int errorThreshold = 8;
    private final boolean fullscreen;
    private final FilmFrameProcessor film;

    private BufferedImage fitted;
    private byte[] indices;
    /** The fitted colour each kept index was chosen for; temporal stability compares against it. */
    private int[] chosenFrom;
    /** False until the first frame and after any settings change: the next frame is dithered afresh. */
    private volatile boolean hasPrevious;

    public FrameProcessor(DitheringMode ditheringMode, boolean experimental, boolean fullscreen) {
        this.ditheringMode = ditheringMode;
        this.fullscreen = fullscreen;
        this.film = experimental ? new FilmFrameProcessor(ForkJoinPool.commonPool(), FILM_TARGET_BYTES_PER_SECOND) : null;
        if (film != null) film.setFullscreen(fullscreen);
    }

    /** The mode config.yml's dithering.mode names; FLOYD_STEINBERG_REDUCED when it names none. */
    public static DitheringMode configuredMode() {
        try {
            return DitheringMode.valueOf(MCCinema.getInstance().getConfig().getString("dithering.mode", "FLOYD_STEINBERG_REDUCED").toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException unknown) {
            return DitheringMode.FLOYD_STEINBERG_REDUCED;
        }
    }

    public DitheringMode getDitheringMode() {
        return ditheringMode;
    }

    public void setDitheringMode(DitheringMode ditheringMode) {
        this.ditheringMode = ditheringMode;
        hasPrevious = false;
    }

    public int getTemporalThreshold() {
        return temporalThreshold;
    }

    public void setTemporalThreshold(int temporalThreshold) {
        this.temporalThreshold = temporalThreshold;
        hasPrevious = false;
    }

    public double getErrorDiffusion() {
        return errorDiffusion;
    }

    public void setErrorDiffusion(double errorDiffusion) {
        this.errorDiffusion = errorDiffusion;
        hasPrevious = false;
    }

    public int getErrorThreshold() {
        return errorThreshold;
    }

    public void setErrorThreshold(int errorThreshold) {
        this.errorThreshold = errorThreshold;
        hasPrevious = false;
    }

    public boolean isExperimentalFilm() {
        return film != null;
    }

    public FilmFrameProcessor getFilmFrameProcessor() {
        return film;
    }

    /**
     * Processes one decoded frame. subtitleRefresh is the area (in source pixels) where burned-in
     * subtitles changed; temporal stability is not applied there, so text appears and vanishes
     * exactly. Runs on the playback thread only.
     */
    public ProcessedFrame process(BufferedImage source, Screen screen, VideoTransform transform,
                                  PerformanceMetrics metrics, Rectangle subtitleRefresh) {
        if (film != null) return film.process(source, screen, transform, metrics, subtitleRefresh);

        long start = System.nanoTime();
        int width = screen.getPixelWidth();
        int height = screen.getPixelHeight();
        if (fitted == null || fitted.getWidth() != width || fitted.getHeight() != height) {
            fitted = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            indices = new byte[width * height];
            chosenFrom = new int[width * height];
            hasPrevious = false;
        }
        int[] pixels = FilmCodec.fitInto(source, fitted, transform.zoom(), transform.focusX(), transform.focusY());
        if (metrics != null) metrics.recordUpscaling(System.nanoTime() - start);

        start = System.nanoTime();
        dither(pixels, width, height, screenArea(subtitleRefresh, source, width, height, transform));

        List<MapTile> tiles = screen.getTiles();
        List<PacketDispatcher.TileUpdate> updates = new ArrayList<>(tiles.size());
        byte[][] frames = new byte[tiles.size()][];
        int changedTiles = 0;
        int changedPixels = 0;
        for (MapTile tile : tiles) {
            byte[] frame = new byte[MapTile.SIZE * MapTile.SIZE];
            for (int y = 0; y < MapTile.SIZE; y++) {
                System.arraycopy(indices, (tile.getPixelOffsetY() + y) * width + tile.getPixelOffsetX(), frame, y * MapTile.SIZE, MapTile.SIZE);
            }
            if (fullscreen) FullscreenMapMarker.mark(frame, tile, screen.getMapWidth(), screen.getMapHeight());
            MapTile.DirtyRegion region = tile.calculateDirtyRegionFromSent(frame, true);
            if (region != null) {
                changedTiles++;
                changedPixels += region.changedPixelCount();
            }
            tile.setLastFrameData(frame);
            frames[tile.getTileIndex()] = frame;
            updates.add(new PacketDispatcher.TileUpdate(tile, region, frame, null));
        }
        if (metrics != null) metrics.recordDithering(System.nanoTime() - start);
        return new ProcessedFrame(updates, frames, new FrameContentStats(changedTiles, changedPixels, width * height));
    }

    private void dither(int[] pixels, int width, int height, Rectangle exact) {
        DitheringMode mode = ditheringMode;
        int temporal = hasPrevious ? temporalThreshold : 0;
        hasPrevious = true;
        double strength = errorDiffusion;
        int threshold = errorThreshold;
        boolean diffuse = mode == DitheringMode.FLOYD_STEINBERG || mode == DitheringMode.FLOYD_STEINBERG_REDUCED;
        boolean full = mode == DitheringMode.FLOYD_STEINBERG;
        double orderedSpread = mode == DitheringMode.ORDERED ? 40 * strength / 16 : 0;
        float[] current = new float[(width + 2) * 3];
        float[] next = new float[(width + 2) * 3];

        for (int y = 0; y < height; y++) {
            float[] swap = current;
            current = next;
            next = swap;
            java.util.Arrays.fill(next, 0f);
            for (int x = 0; x < width; x++) {
                int i = y * width + x;
                int colour = pixels[i];
                float r = colour >> 16 & 255;
                float g = colour >> 8 & 255;
                float b = colour & 255;
                int e = (x + 1) * 3;
                if (diffuse) {
                    r += current[e];
                    g += current[e + 1];
                    b += current[e + 2];
                } else if (orderedSpread > 0) {
                    float offset = (float) ((BAYER[(y & 3) * 4 + (x & 3)] - 7.5) * orderedSpread);
                    r += offset;
                    g += offset;
                    b += offset;
                }
                int cr = clamp(r), cg = clamp(g), cb = clamp(b);
                int index;
                if (temporal > 0 && !(exact != null && exact.contains(x, y)) && close(colour, chosenFrom[i], temporal)) {
                    index = indices[i] & 255;
                } else {
                    index = MapColorUtil.matchColor(cr, cg, cb) & 255;
                    indices[i] = (byte) index;
                    chosenFrom[i] = colour;
                }
                if (!diffuse) continue;
                int chosen = PALETTE[index];
                float er = cr - (chosen >> 16 & 255);
                float eg = cg - (chosen >> 8 & 255);
                float eb = cb - (chosen & 255);
                if (Math.abs(er) <= threshold && Math.abs(eg) <= threshold && Math.abs(eb) <= threshold) continue;
                float s = (float) strength / 16f;
                er *= s;
                eg *= s;
                eb *= s;
                current[e + 3] += er * 7;
                current[e + 4] += eg * 7;
                current[e + 5] += eb * 7;
                next[e] += er * 5;
                next[e + 1] += eg * 5;
                next[e + 2] += eb * 5;
                if (full) {
                    next[e - 3] += er * 3;
                    next[e - 2] += eg * 3;
                    next[e - 1] += eb * 3;
                    next[e + 3] += er;
                    next[e + 4] += eg;
                    next[e + 5] += eb;
                }
            }
        }
    }

    private static boolean close(int a, int b, int threshold) {
        return Math.abs((a >> 16 & 255) - (b >> 16 & 255)) < threshold
                && Math.abs((a >> 8 & 255) - (b >> 8 & 255)) < threshold
                && Math.abs((a & 255) - (b & 255)) < threshold;
    }

    private static int clamp(float value) {
        return value <= 0 ? 0 : value >= 255 ? 255 : (int) value;
    }

    /** Maps a source-pixel area onto the screen with the same placement FilmCodec.fitInto uses. */
    private static Rectangle screenArea(Rectangle area, BufferedImage source, int width, int height, VideoTransform transform) {
        if (area == null || area.isEmpty()) return null;
        double scale = Math.min((double) width / source.getWidth(), (double) height / source.getHeight()) * transform.zoom();
        double left = width / 2.0 - source.getWidth() * scale * transform.focusX();
        double top = height / 2.0 - source.getHeight() * scale * transform.focusY();
        int x = (int) Math.floor(left + area.x * scale) - 1;
        int y = (int) Math.floor(top + area.y * scale) - 1;
        return new Rectangle(x, y, (int) Math.ceil(area.width * scale) + 3, (int) Math.ceil(area.height * scale) + 3);
    }
}
