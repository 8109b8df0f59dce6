/*
 * Encodes one 128x128 pixel area into a 16384-byte tile of 7-bit symbols and rebuilds pixels from
 * such tiles. encodeTile visits the 32x32 grid of 4x4 blocks in raster order. For each block it
 * first tries a motion copy from an anchor frame, then writes a spatial record (luma range,
 * chroma, slopes, 4-bit selectors), and may then replace that record with a residual over the
 * globally shifted anchor; whole 16x16 regions may instead be handed to FilmRegionPalette. Records
 * are built in a working layout whose 109 logical bits per block are placed by put, get and
 * planeBit, and toWire and toWorking convert to and from the transmitted plane layout.
 * encodeFullscreenTile adds a header holding the tile position, keyframe marker, global motion and
 * frame ids, and reconstructFullscreenTile decodes in two passes: per-block parameters go into
 * thread-local scratch, then pixels are produced with chroma blended across neighboring blocks.
 */
package de.soldadex.mccinema.video.film;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.Arrays;

/**
 * Encodes and reconstructs 128x128 film tiles. Each tile holds 1024 blocks of 4x4 pixels, grouped into 64 macro
 * blocks of 16 records each.
 *
 * <p>Every block is either a palette color, a motion block (optionally with a residual), or a fresh spatial block.</p>
 */
public final class FilmCodec {

    public static final int TILE_SIZE = 128;
    public static final int HEADER_SIZE = 16;
    /**
     * Logical bits per 4x4 block record in the working layout: 0-7 min luma or motion X, 8-15 max
     * luma or motion Y plus detail flag, 16-23 Cb or residual byte, 24-31 Cr, 32-95 sixteen 4-bit
     * selectors or 3-bit motion corrections, 96-107 chroma slopes, and 108 a flag bit that
     * planeBit maps onto the record's first control bit.
     */
    public static final int RECORD_BITS = 109;
    public static final int MACRO_SIZE = 16;
    /**
     * Each macro block has 256 symbol slots. Slots 0..254 carry 7 bits each (1785 bits in all, the
     * last being PALETTE_FLAG_BIT), and slot 255 is the macro's header symbol, which holds magic
     * and header values instead of record data.
     */
    public static final int MACRO_DATA_SYMBOLS = 255;
    /**
     * 16384 bytes, one per symbol: 64 macro blocks of 256 slots each, laid out by symbolIndex as a
     * 128x128 byte grid.
     */
    public static final int PAYLOAD_END = TILE_SIZE * (HEADER_SIZE + 112);

    // Frame ids are stored as three 7-bit symbols.
    public static final int FRAME_ID_MASK = (1 << (3 * 7)) - 1;

    // Largest per-channel difference allowed between the two reference frames after a skipped frame.
    private static final int SKIPPED_REFERENCE_TOLERANCE = 8;
    /**
     * Stored at header index 7, the header symbol of macro (7, 0); this value is what separates
     * spatial tiles from fullscreen tiles.
     */
    public static final int SPATIAL_VERSION = 6;
    public static final int FULLSCREEN_VERSION = 12;

    /**
     * Written one value per macro header symbol, at macro (i % 8, i / 8), so the 16 values fill
     * the top two macro rows. isEncoded requires all 16 to match; isFullscreenEncoded checks only
     * the first 7 plus FULLSCREEN_VERSION.
     */
    private static final int[] MAGIC = {77, 67, 67, 70, 73, 76, 77, SPATIAL_VERSION, 26, 2, 4, 4, 8, 8, 4, 96};
    /**
     * Wire plane offsets, in bits, within a non-palette macro block. Symbols 0-63 hold the high 7
     * bits of each record's four byte fields (448 bits), then come the 64 low bits, 3 control bits
     * per record from 512, 12 slope bits per record from 560, and 64 selector bits per record from
     * 752 up to bit 1775.
     */
    static final int WIRE_LOW_BITS = 448;
    static final int WIRE_CONTROLS = 512;
    static final int WIRE_SLOPES = 560;
    static final int WIRE_SELECTORS = 752;
    // Raw bit that marks a macro block as a palette region.
    private static final int PALETTE_FLAG_BIT = 1784;

    /**
     * Square-root (shadow) selector for a luma offset delta within a block range, indexed by
     * (range << 8) | delta and built once at class load.
     */
    private static final byte[] SHADOW_SELECTOR = createShadowSelectors();
    /**
     * Weight of the second of the two bracketing block centers, by pixel column or row 0..3 within
     * a block. For example, pixel 0 lies 2.5 from the left neighbor's center and 1.5 from its own,
     * so its own block, the second of the pair, gets 2.5 / 4 = 0.625.
     */
    private static final float[] CHROMA_FRACTION = {0.625f, 0.875f, 0.125f, 0.375f};
    /**
     * Offsets tried around a block's previous motion vector: the vector itself, then one step
     * right, left, down and up, in that order.
     */
    private static final int[] LOCAL_MOTION_X = {0, 1, -1, 0, 0};
    private static final int[] LOCAL_MOTION_Y = {0, 0, 0, 1, -1};
    /**
     * Each thread gets its own DecodeScratch, so reconstruction allocates no per-call block arrays
     * and calls on different threads do not share them.
     */
    private static final ThreadLocal<DecodeScratch> DECODE_SCRATCH = ThreadLocal.withInitial(DecodeScratch::new);
    private static final int RESIDUAL_LIMIT = (1 << 6) - 1;

    /**
     * Per-block decode parameters for one tile, indexed by by * 32 + bx. Only the fields the
     * block's mode needs are written, so other fields keep values from earlier blocks or tiles.
     * decodeFreshPixel skips motion and residual neighbors, and corners are read only for mode 2
     * blocks, which have just set them.
     */
    private static final class DecodeScratch {
        private static final int BLOCKS = 32 * 32;

        final int[] mode = new int[BLOCKS];
        final int[] low = new int[BLOCKS];
        final int[] high = new int[BLOCKS];
        final int[] cb = new int[BLOCKS];
        final int[] cr = new int[BLOCKS];
        final int[] detail = new int[BLOCKS];
        final int[] cbX = new int[BLOCKS];
        final int[] cbY = new int[BLOCKS];
        final int[] crX = new int[BLOCKS];
        final int[] crY = new int[BLOCKS];
        final int[] motionX = new int[BLOCKS];
        final int[] motionY = new int[BLOCKS];
        final int[] residual = new int[BLOCKS];
        final int[] motionDetailScale = new int[BLOCKS];
        final int[] paletteColor = new int[BLOCKS];
        final int[] corner00 = new int[BLOCKS];
        final int[] corner03 = new int[BLOCKS];
        final int[] corner30 = new int[BLOCKS];
        final int[] corner33 = new int[BLOCKS];
    }

    private FilmCodec() {
    }

    public static BufferedImage fit(BufferedImage source, int width, int height, double zoom, double focusX, double focusY) {
        return FilmImageFitter.fit(source, width, height, zoom, focusX, focusY);
    }

    public static int[] fitInto(BufferedImage source, BufferedImage fitted, double zoom, double focusX, double focusY) {
        return FilmImageFitter.fitInto(source, fitted, zoom, focusX, focusY);
    }

    /**
     * Spatial-only encoding with no earlier tile to reuse, no motion and no palette regions.
     */
    public static byte[] encodeTile(int[] rgb, int stride, int originX, int originY) {
        return encodeTile(rgb, stride, originX, originY, null);
    }

    /**
     * Spatial-only encoding. A previous spatial tile lets each block keep its old record when the
     * new one would look nearly the same; a fullscreen previous tile is converted but, without an
     * anchor, not reused.
     */
    public static byte[] encodeTile(int[] rgb, int stride, int originX, int originY, byte[] previous) {
        return encodeTile(rgb, stride, originX, originY, previous, null, null, 0, 0, 0, 0, false, null, 0, null, false);
    }

    /**
     * Builds the working-layout tile block by block and returns it in wire layout. A non-null
     * anchorPixels enables motion and residual blocks against that frame, and olderPixels adds the
     * skipped-frame check. refreshArea forces the blocks it touches to be coded spatially without
     * reuse, preciseSpatial turns off reuse of earlier spatial records and residual replacement,
     * and motionBlockCounts[tileIndex] grows by one per motion block.
     */
    private static byte[] encodeTile(
            int[] rgb, int stride, int originX, int originY, byte[] previous,
            int[] anchorPixels, int[] olderPixels, int height, int motionX, int motionY, int temporalTolerance,
            boolean paletteEnabled, int[] motionBlockCounts, int tileIndex, Rectangle refreshArea, boolean preciseSpatial
    ) {
        // Earlier tiles arrive in wire layout, while the comparisons and the cloned result below
        // need the working layout; toWorking keeps the header symbols, so the magic checks still
        // pass afterwards.
        if (isEncoded(previous) || isFullscreenEncoded(previous)) previous = toWorking(previous);
        boolean reusePrevious = isEncoded(previous);
        // A fullscreen previous tile is reused only when there is an anchor. Its clone becomes the
        // result, so carried-over palette regions and motion padding keep their earlier bits.
        boolean reuseFullscreen = anchorPixels != null && isFullscreenEncoded(previous);
        byte[] result = reuseFullscreen ? previous.clone() : new byte[PAYLOAD_END];
        // Byte 4 stores symbol value 0 (setSymbol adds 4), so a fresh tile starts with every field
        // and flag cleared.
        if (!reuseFullscreen) Arrays.fill(result, (byte) 4);

        int[] luma = new int[MACRO_SIZE];
        int[] shadowSelectors = new int[MACRO_SIZE];
        double[] cbValues = new double[MACRO_SIZE];
        double[] crValues = new double[MACRO_SIZE];
        // One entry per 16x16 region, 8 x 8 = 64 in all, allocated only when palette coding is
        // enabled.
        boolean[] paletteRegions = paletteEnabled ? new boolean[(TILE_SIZE / MACRO_SIZE) * (TILE_SIZE / MACRO_SIZE)] : null;
        boolean[] previousPalette = paletteEnabled ? new boolean[paletteRegions.length] : null;
        int[] spatialRegions = paletteEnabled ? new int[paletteRegions.length] : null;

        // Regions that were palette-coded in the previous fullscreen tile are re-examined first. A
        // region touched by refreshArea, or whose pixels no longer yield a palette, is cleared;
        // otherwise the new palette is written and the block loop skips that region.
        if (paletteEnabled && reuseFullscreen) {
            for (int my = 0; my < TILE_SIZE / MACRO_SIZE; my++) for (int mx = 0; mx < TILE_SIZE / MACRO_SIZE; mx++) {
                int region = my * (TILE_SIZE / MACRO_SIZE) + mx;
                if (FilmRegionPalette.isPalette(previous, mx, my)) {
                    previousPalette[region] = true;
                    if (refreshArea != null && refreshArea.intersects(originX + mx * MACRO_SIZE, originY + my * MACRO_SIZE, MACRO_SIZE, MACRO_SIZE)) {
                        FilmRegionPalette.clear(result, mx, my);
                        continue;
                    }
                    int[] palette = FilmRegionPalette.find(rgb, stride, originX, originY, mx, my);
                    if (palette == null) {
                        FilmRegionPalette.clear(result, mx, my);
                    } else {
                        FilmRegionPalette.write(result, mx, my, palette);
                        paletteRegions[region] = true;
                    }
                }
            }
        }

        // One packed local vector per 16x16 region, unpacked in writeMotionBlock as X from the
        // high byte and Y from the low byte, each minus 64, with 0 meaning none.
        int[] localVectors = anchorPixels == null ? null : FilmLocalMotion.estimateTile(
                rgb, anchorPixels, stride, height, originX, originY, motionX, motionY, paletteRegions);

        // Blocks are visited row by row, left to right. When a block is coded, its left and upper
        // neighbors in result already hold this frame's records, which writeMotionBlock offers as
        // vector candidates.
        for (int by = 0; by < TILE_SIZE / 4; by++) for (int bx = 0; bx < TILE_SIZE / 4; bx++) {
            int macroX = bx / 4;
            int macroY = by / 4;
            int region = macroY * (TILE_SIZE / MACRO_SIZE) + macroX;
            if (paletteEnabled && paletteRegions[region]) continue;
            boolean priorPalette = paletteEnabled && previousPalette[region];
            // Bit offset of this block's record inside its macro: record index (by & 3) * 4 + (bx
            // & 3), times 109. For example, block (5, 6) is record 9 of macro (1, 1) and starts at
            // bit 981.
            int recordBit = ((by & 3) * 4 + (bx & 3)) * RECORD_BITS;
            boolean refreshBlock = refreshArea != null
                    && refreshArea.intersects(originX + bx * 4, originY + by * 4, 4, 4);
            // Motion is tried first unless the block is being refreshed. The previous tile's
            // records are offered as candidates only when the clone came from a fullscreen tile
            // and the region was not palette-coded there.
            if (!refreshBlock && anchorPixels != null && writeMotionBlock(
                    result, previous, reuseFullscreen && !priorPalette, rgb, anchorPixels, olderPixels, stride, height,
                    originX, originY, bx, by, motionX, motionY, localVectors[macroY * (TILE_SIZE / MACRO_SIZE) + macroX],
                    temporalTolerance)) {
                if (motionBlockCounts != null) motionBlockCounts[tileIndex]++;
                continue;
            }

            // Spatial path: gather the luma extremes, the luma sum and per-pixel Cb/Cr of the 16
            // pixels.
            int min = 255, max = 0, lumaSum = 0; double cb = 0, cr = 0;
            for (int y = 0; y < 4; y++) for (int x = 0; x < 4; x++) {
                int color = rgb[(originY + by * 4 + y) * stride + originX + bx * 4 + x];
                int r = (color >>> 16) & 255, g = (color >>> 8) & 255, b = color & 255;
                // BT.601 luma weights; the decode paths below invert them with the same 1.402,
                // 0.344136, 0.714136 and 1.772 factors.
                double brightness = 0.299 * r + 0.587 * g + 0.114 * b;
                int value = clamp((int) Math.round(brightness));
                int pixel = y * 4 + x;
                luma[pixel] = value;
                lumaSum += value;
                min = Math.min(min, value);
                max = Math.max(max, value);
                cbValues[pixel] = (b - brightness) / 1.772;
                crValues[pixel] = (r - brightness) / 1.402;
                cb += cbValues[pixel];
                cr += crValues[pixel];
            }
            double averageCb = cb / MACRO_SIZE, averageCr = cr / MACRO_SIZE;
            // Mean chroma offset by 128 and clamped to a byte; for example, an average Cb of -12.4
            // stores 116.
            int cbByte = clamp((int) Math.round(128 + averageCb));
            int crByte = clamp((int) Math.round(128 + averageCr));
            // Replaces luma[] in place with 4-bit selectors spanning min..max; the returned shadow
            // flag reaches detail bit 12 through encodeDetail.
            boolean shadowCurve = selectLumaCurve(luma, shadowSelectors, min, max, lumaSum);
            writeBlock(result, macroX, macroY, recordBit, min, max, cbByte, crByte);
            encodeDetail(result, macroX, macroY, recordBit, cbValues, crValues, averageCb, averageCr, shadowCurve);
            // Parsed as reusePrevious || (reuseFullscreen && !priorPalette && previous mode != 3).
            // An earlier spatial record exists for spatial previous tiles, or for fullscreen ones
            // where the block was neither palette nor motion/residual coded.
            boolean previousSpatial = reusePrevious || reuseFullscreen && !priorPalette && mode(previous, macroX, macroY, recordBit) != 3;
            selectBlockMode(result, macroX, macroY, recordBit, min, max, shadowCurve, luma);
            // If the new record differs in bits but decodes to nearly the same pixels, the earlier
            // record is restored, so the tile's bits stay unchanged for this block.
            if (!refreshBlock && !preciseSpatial && previousSpatial && !sameBlock(result, previous, macroX, macroY, recordBit)
                    && visuallyEquivalent(result, previous, macroX, macroY, recordBit)) {
                copyRecord(previous, result, macroX, macroY, recordBit);
            }
            // A residual over the globally shifted anchor may then overwrite the spatial record
            // when it codes the block at least as well.
            if (!refreshBlock && !preciseSpatial && anchorPixels != null) {
                writeResidualBlock(result, rgb, anchorPixels, olderPixels, stride, height, originX, originY,
                        bx, by, motionX, motionY, temporalTolerance);
            }
            // Counts blocks that left the motion path, residual ones included, for the palette
            // threshold below.
            if (paletteEnabled) spatialRegions[region]++;
        }

        // Second palette pass over regions not already palette-coded. Each region first gets
        // clearFlag, then is tried for a palette unless it touches refreshArea, has fewer than 8
        // of its 16 blocks off the motion path, or, for an inter tile over a fullscreen previous,
        // changedSymbols reports fewer than 40.
        if (paletteEnabled) {
            for (int my = 0; my < TILE_SIZE / MACRO_SIZE; my++) for (int mx = 0; mx < TILE_SIZE / MACRO_SIZE; mx++) {
                int region = my * (TILE_SIZE / MACRO_SIZE) + mx;
                if (paletteRegions[region]) continue;
                FilmRegionPalette.clearFlag(result, mx, my);
                if (refreshArea != null
                        && refreshArea.intersects(originX + mx * MACRO_SIZE, originY + my * MACRO_SIZE, MACRO_SIZE, MACRO_SIZE)) continue;
                if (spatialRegions[region] < 8) continue;
                if (anchorPixels != null && reuseFullscreen
                        && FilmRegionPalette.changedSymbols(result, previous, mx, my) < 40) continue;
                int[] palette = FilmRegionPalette.find(rgb, stride, originX, originY, mx, my);
                if (palette != null) FilmRegionPalette.write(result, mx, my, palette);
            }
        }

        // Header slots receive the spatial magic; encodeFullscreenTile overwrites these 16 values
        // with its own header after this returns.
        for (int i = 0; i < MAGIC.length; i++) setSymbol(result, i % 8, i / 8, MACRO_DATA_SYMBOLS, MAGIC[i]);
        // The result is in wire layout; when it is passed back later as previous, it is converted
        // to the working layout again at the top.
        return toWire(result);
    }

    /**
     * Convenience overload without olderPixels, block counting, refreshArea or precise mode.
     */
    public static byte[] encodeFullscreenTile(int[] rgb, int[] referencePixels, int stride, int height, int tileX, int tileY,
                                              int tilesWide, int tilesHigh, byte[] previousTile, int motionX, int motionY,
                                              boolean keyframe, int temporalTolerance, int frameId, int referenceId) {
        return encodeFullscreenTile(rgb, referencePixels, stride, height, tileX, tileY, tilesWide, tilesHigh,
                previousTile, motionX, motionY, keyframe, temporalTolerance, frameId, referenceId, null, 0);
    }

    public static byte[] encodeFullscreenTile(int[] rgb, int[] referencePixels, int stride, int height, int tileX, int tileY,
                                              int tilesWide, int tilesHigh, byte[] previousTile, int motionX, int motionY,
                                              boolean keyframe, int temporalTolerance, int frameId, int referenceId,
                                              int[] motionBlockCounts, int tileIndex) {
        return encodeFullscreenTile(rgb, referencePixels, null, stride, height, tileX, tileY, tilesWide, tilesHigh,
                previousTile, motionX, motionY, keyframe, temporalTolerance, frameId, referenceId,
                motionBlockCounts, tileIndex);
    }

    public static byte[] encodeFullscreenTile(int[] rgb, int[] referencePixels, int[] olderPixels, int stride, int height,
                                              int tileX, int tileY, int tilesWide, int tilesHigh,
                                              byte[] previousTile, int motionX, int motionY,
                                              boolean keyframe, int temporalTolerance, int frameId, int referenceId,
                                              int[] motionBlockCounts, int tileIndex) {
        return encodeFullscreenTile(rgb, referencePixels, olderPixels, stride, height, tileX, tileY, tilesWide, tilesHigh,
                previousTile, motionX, motionY, keyframe, temporalTolerance, frameId, referenceId,
                motionBlockCounts, tileIndex, null);
    }

    public static byte[] encodeFullscreenTile(int[] rgb, int[] referencePixels, int[] olderPixels, int stride, int height,
                                              int tileX, int tileY, int tilesWide, int tilesHigh,
                                              byte[] previousTile, int motionX, int motionY,
                                              boolean keyframe, int temporalTolerance, int frameId, int referenceId,
                                              int[] motionBlockCounts, int tileIndex, Rectangle refreshArea) {
        return encodeFullscreenTile(rgb, referencePixels, olderPixels, stride, height, tileX, tileY, tilesWide, tilesHigh,
                previousTile, motionX, motionY, keyframe, temporalTolerance, frameId, referenceId,
                motionBlockCounts, tileIndex, refreshArea, false);
    }

    /**
     * Encodes tile (tileX, tileY) of a frame of the given stride and height. A keyframe drops the
     * reference, so blocks are coded only spatially or by palette; otherwise motion and residual
     * blocks refer to referencePixels. The header records the version, tile position, grid size,
     * keyframe marker and global motion, and only tile (0, 0) also carries the frame and reference
     * ids.
     */
    public static byte[] encodeFullscreenTile(int[] rgb, int[] referencePixels, int[] olderPixels, int stride, int height,
                                              int tileX, int tileY, int tilesWide, int tilesHigh,
                                              byte[] previousTile, int motionX, int motionY,
                                              boolean keyframe, int temporalTolerance, int frameId, int referenceId,
                                              int[] motionBlockCounts, int tileIndex, Rectangle refreshArea,
                                              boolean preciseSpatial) {
        int originX = tileX * TILE_SIZE, originY = tileY * TILE_SIZE;
        // Palette coding is always on here. A keyframe also nulls the anchor, which turns off
        // cloning of the previous tile.
        byte[] data = encodeTile(rgb, stride, originX, originY, previousTile, keyframe ? null : referencePixels, olderPixels,
                height, motionX, motionY, temporalTolerance, true, motionBlockCounts, tileIndex, refreshArea, preciseSpatial);
        // Sixteen header values placed like MAGIC at macro (i % 8, i / 8). Index 7 is
        // FULLSCREEN_VERSION, 8-11 are the tile position and grid size, and index 15 at macro (7,
        // 1) is the marker (100 for keyframes) that isFullscreenAnchor tests.
        int[] header = {77, 67, 67, 70, 73, 76, 77, FULLSCREEN_VERSION, tileX, tileY, tilesWide, tilesHigh,
                26, 3, 12, keyframe ? 100 : 99};
        for (int i = 0; i < header.length; i++) setSymbol(data, i % 8, i / 8, MACRO_DATA_SYMBOLS, header[i]);
        // Global motion goes into the header slots of macros (6, 2) and (7, 2) as value + 64, so a
        // keyframe stores 64, which decodes to a zero vector.
        setSymbol(data, 6, 2, MACRO_DATA_SYMBOLS, (keyframe ? 0 : motionX) + 64);
        setSymbol(data, 7, 2, MACRO_DATA_SYMBOLS, (keyframe ? 0 : motionY) + 64);
        // Ids are split into 7-bit pieces, low first, in macros (0..2, 2) and (3..5, 2); for
        // example, frameId 200 stores 72, 1 and 0. Bits above 21 are dropped, matching
        // FRAME_ID_MASK.
        if (tileX == 0 && tileY == 0) {
            for (int i = 0; i < 3; i++) {
                setSymbol(data, i, 2, MACRO_DATA_SYMBOLS, (frameId >>> (7 * i)) & 127);
                setSymbol(data, i + 3, 2, MACRO_DATA_SYMBOLS, (referenceId >>> (7 * i)) & 127);
            }
        }
        return data;
    }

    /**
     * Tries to code the block as a copy from anchorPixels and returns false when no candidate
     * fits. Candidates in order: zero vector at full tolerance, the global vector, the previous
     * record's vector and its one-step neighbors, the left and upper blocks' vectors, the region's
     * local vector, and finally FilmMotionDetail fits at zero, then along the global vector.
     */
    private static boolean writeMotionBlock(byte[] data, byte[] previous, boolean reusePrevious, int[] rgb, int[] anchorPixels, int[] olderPixels, int stride,
                                            int height, int originX, int originY, int bx, int by, int globalX, int globalY,
                                            int localVector, int tolerance) {
        int x = originX + bx * 4;
        int y = originY + by * 4;
        // A block that matches at the zero vector is stationary and skips the whole search;
        // Integer.MIN_VALUE from motionResidual means no match.
        int residual = motionResidual(rgb, anchorPixels, stride, height, x, y, 0, 0, tolerance);
        long detailed = -1;
        boolean stationary = residual != Integer.MIN_VALUE;
        int dx = stationary ? 0 : globalX;
        int dy = stationary ? 0 : globalY;
        int mx = bx / 4;
        int my = by / 4;
        int base = ((by & 3) * 4 + (bx & 3)) * RECORD_BITS;
        if (!stationary) {
            // Moving matches get half the tolerance, but at least 2; for example, 12 becomes 6 and
            // 3 becomes 2.
            int movingTolerance = Math.max(2, tolerance / 2);
            // A zero global vector was already tested above at full tolerance, so it is not
            // retried.
            residual = dx == 0 && dy == 0 ? Integer.MIN_VALUE
                    : motionResidual(rgb, anchorPixels, stride, height, x, y, dx, dy, movingTolerance);
            boolean matched = residual != Integer.MIN_VALUE;

            // The previous tile's vector at this position: X from the first byte, Y from the low 7
            // bits of the second, since bit 7 there is the detail flag.
            if (!matched && reusePrevious && isMotionRecord(previous, mx, my, base)) {
                int priorX = get(previous, mx, my, base, 8) - 64;
                int priorY = (get(previous, mx, my, base + 8, 8) & 127) - 64;
                for (int i = 0; i < LOCAL_MOTION_X.length; i++) {
                    int candidateX = priorX + LOCAL_MOTION_X[i];
                    int candidateY = priorY + LOCAL_MOTION_Y[i];
                    // Candidates outside the 7-bit range, the zero vector, the already-failed (dx,
                    // dy) and vectors whose source block leaves the frame are skipped; the first
                    // that matches wins.
                    if (candidateX < -64 || candidateX > 63 || candidateY < -64 || candidateY > 63
                            || (candidateX == 0 && candidateY == 0) || candidateX == dx && candidateY == dy
                            || !motionInBounds(stride, height, x, y, candidateX, candidateY)) continue;
                    int candidateResidual = motionResidual(rgb, anchorPixels, stride, height, x, y, candidateX, candidateY, movingTolerance);
                    if (candidateResidual == Integer.MIN_VALUE) continue;
                    dx = candidateX;
                    dy = candidateY;
                    residual = candidateResidual;
                    matched = true;
                    break;
                }
            }
            // Neighbors 0 and 1 are the left and upper blocks in this frame's result, and 2 and 3
            // the same positions in the previous tile, tried only when reusePrevious. Blocks on
            // the tile's top or left edge lack the matching neighbor.
            for (int neighbor = 0; !matched && neighbor < 4 && (neighbor < 2 || reusePrevious); neighbor++) {
                int nx = bx - ((neighbor & 1) == 0 ? 1 : 0);
                int ny = by - ((neighbor & 1) == 1 ? 1 : 0);
                if (nx < 0 || ny < 0) continue;
                byte[] carrier = neighbor < 2 ? data : previous;
                int neighborMx = nx / 4, neighborMy = ny / 4;
                // Palette blocks carry no motion vectors.
                if (FilmRegionPalette.isPalette(carrier, neighborMx, neighborMy)) continue;
                int neighborBase = ((ny & 3) * 4 + (nx & 3)) * RECORD_BITS;
                if (!isMotionRecord(carrier, neighborMx, neighborMy, neighborBase)) continue;
                int candidateX = get(carrier, neighborMx, neighborMy, neighborBase, 8) - 64;
                int candidateY = (get(carrier, neighborMx, neighborMy, neighborBase + 8, 8) & 127) - 64;
                if ((candidateX == 0 && candidateY == 0) || candidateX == dx && candidateY == dy
                        || !motionInBounds(stride, height, x, y, candidateX, candidateY)) continue;
                int candidateResidual = motionResidual(rgb, anchorPixels, stride, height, x, y, candidateX, candidateY, movingTolerance);
                if (candidateResidual != Integer.MIN_VALUE) {
                    dx = candidateX;
                    dy = candidateY;
                    residual = candidateResidual;
                    matched = true;
                }
            }
            // The region's local vector is tried only when it differs from the global vector and
            // its source block stays inside the frame.
            if (!matched && localVector != 0) {
                int localX = (localVector >>> 8) - 64;
                int localY = (localVector & 255) - 64;
                if ((localX != globalX || localY != globalY)
                        && motionInBounds(stride, height, x, y, localX, localY)) {
                    int candidateResidual = motionResidual(rgb, anchorPixels, stride, height, x, y,
                            localX, localY, movingTolerance);
                    if (candidateResidual != Integer.MIN_VALUE) {
                        dx = localX;
                        dy = localY;
                        residual = candidateResidual;
                        matched = true;
                    }
                }
            }
            if (!matched) {
                // Fall back to a per-pixel corrected fit, first without motion, then along the global vector.
                detailed = FilmMotionDetail.fit(rgb, anchorPixels, stride, height, x, y, 0, 0, tolerance);
                if (detailed >= 0) {
                    dx = 0;
                    dy = 0;
                } else if (globalX != 0 || globalY != 0) {
                    detailed = FilmMotionDetail.fit(rgb, anchorPixels, stride, height, x, y, globalX, globalY, movingTolerance);
                    dx = globalX;
                    dy = globalY;
                }
                // With neither fit possible, encodeTile codes the block spatially; a zero global
                // vector gets only the zero-vector fit.
                if (detailed < 0) return false;
                // The DC part of the detailed fit becomes the stored offset; the per-pixel
                // corrections are written below.
                residual = FilmMotionDetail.dc(detailed);
            }
        }

        // With an older frame given, the anchor's source area must match olderPixels within
        // SKIPPED_REFERENCE_TOLERANCE per channel, stationary blocks included, or the block is not
        // motion coded.
        if (olderPixels != null && !safeAfterSkippedFrame(anchorPixels, olderPixels, stride, x, y, dx, dy)) return false;

        // Parsed as ((bit 7 of the previous vertical byte != 0) != (detailed >= 0)). Padding is
        // cleared unless the previous tile already held a plain motion record here with the same
        // detail flag.
        if (!reusePrevious || !isMotionRecord(previous, mx, my, base)
                || (get(previous, mx, my, base + 8, 8) & 0x80) != 0 != (detailed >= 0)) {
            FilmCarrierMasks.clearMotionPadding(data, mx, my, base / RECORD_BITS);
        }
        // Components are stored as value + 64, so -64..63 maps to 0..127 and leaves bit 7 of the
        // vertical byte for the detail flag.
        put(data, mx, my, base, 8, dx + 64);
        put(data, mx, my, base + 8, 8, (dy + 64) | (detailed >= 0 ? 0x80 : 0));
        // Plain records store the offset + 128; for example, -5 is stored as 123. Detailed records
        // store offset + 32 in the low 6 bits and log2 of the scale in the top 2, read back as 1
        // << (byte >>> 6).
        int residualByte = detailed >= 0 ? (residual + 32) | (Long.numberOfTrailingZeros(FilmMotionDetail.scale(detailed)) << 6)
                : residual + 128;
        put(data, mx, my, base + 16, 8, residualByte);
        if (detailed >= 0) {
            // Sixteen 3-bit corrections at base + 32, stored as correction + 4 and decoded as
            // (stored - 4) * scale added to the offset.
            for (int pixel = 0; pixel < 16; pixel++) put(data, mx, my, base + 32 + pixel * 3, 3,
                    FilmMotionDetail.correction(detailed, pixel) + 4);
        }
        // Control bits 1 and 2 of the record receive mode 3.
        putRaw(data, mx, my, 1736 + (base / RECORD_BITS) * 3 + 1, 2, 3);
        return true;
    }

    /**
     * A mode-3 record without the residual flag, that is, one carrying a motion vector.
     */
    private static boolean isMotionRecord(byte[] data, int mx, int my, int base) {
        return mode(data, mx, my, base) == 3 && !isResidualRecord(data, mx, my, base);
    }

    /**
     * planeBit maps record bit 108 onto control bit 0, the same bit that is the shadow flag
     * (detail 0x1000) in spatial records; only in mode 3 does it mean residual.
     */
    private static boolean isResidualRecord(byte[] data, int mx, int my, int base) {
        return get(data, mx, my, base + 108, 1) != 0;
    }

    // Packs a signed per-channel residual (-64..63 each) into 7 bits per channel.
    static int residualRgb(int low, int high, int selector, int cbByte, int crByte, int slopes, int localX, int localY) {
        // Luma interpolates linearly between low and high, with no shadow curve, and is then
        // centered on zero; chroma adds the 3-bit signed slopes at the pixel's offset from the
        // block center (-1.5..1.5).
        float luma = low == high ? low : low + (high - low) * (selector / 15f);
        luma -= 128;
        float lx = localX - 1.5f, ly = localY - 1.5f;
        float cb = cbByte - 128 + signedGradient(slopes & 7) * lx + signedGradient((slopes >> 3) & 7) * ly;
        float cr = crByte - 128 + signedGradient((slopes >> 6) & 7) * lx
                + signedGradient((slopes >> 9) & 7) * ly;
        // Inverse BT.601 back to RGB differences, each clamped to -64..63 and rounded.
        int red = residualChannel(luma + 1.402f * cr);
        int green = residualChannel(luma - 0.344136f * cb - 0.714136f * cr);
        int blue = residualChannel(luma + 1.772f * cb);
        // Each channel is biased by 64 into 7 bits and packed red, green, blue from bit 14 down;
        // for example, (+3, 0, -2) packs as 67 << 14 | 64 << 7 | 62.
        return ((red + 64) << 14) | ((green + 64) << 7) | (blue + 64);
    }

    /**
     * floor(x + 0.5) rounds halves upward, negatives included; for example, -2.5 gives -2.
     */
    private static int residualChannel(float value) {
        return (int) Math.floor(Math.max(-64f, Math.min(63f, value)) + 0.5f);
    }

    /**
     * Unpacks the three 7-bit residuals, removes the 64 bias, adds them to the prediction's
     * channels and clamps each to 0..255.
     */
    static int applyResidualRgb(int prediction, int residual) {
        int red = clamp((prediction >>> 16 & 255) + (residual >>> 14 & 127) - 64);
        int green = clamp((prediction >>> 8 & 255) + (residual >>> 7 & 127) - 64);
        int blue = clamp((prediction & 255) + (residual & 127) - 64);
        return red << 16 | green << 8 | blue;
    }

    /**
     * Considers replacing the spatial record just written with a residual over anchor pixels
     * shifted by the global vector, coded like a spatial block on the difference signal and marked
     * with the flag bit and mode 3. Returns unchanged when the shifted block leaves the frame, the
     * skipped-frame check fails, the record is in mode 3, the difference overflows the byte
     * fields, or the residual decodes worse.
     */
    private static void writeResidualBlock(byte[] data, int[] rgb, int[] reference, int[] older, int stride, int height,
                                           int originX, int originY, int bx, int by, int globalX, int globalY, int tolerance) {
        int x = originX + bx * 4, y = originY + by * 4;
        if (!motionInBounds(stride, height, x, y, globalX, globalY)) return;
        if (older != null && !safeAfterSkippedFrame(reference, older, stride, x, y, globalX, globalY)) return;
        int mx = bx / 4, my = by / 4, base = ((by & 3) * 4 + (bx & 3)) * RECORD_BITS;
        if (mode(data, mx, my, base) == 3) return;

        // The spatial record's fields are read back so the residual can be judged against what
        // that record decodes to.
        int spatialMin = get(data, mx, my, base, 8), spatialMax = get(data, mx, my, base + 8, 8);
        double spatialCb = get(data, mx, my, base + 16, 8) - 128;
        double spatialCr = get(data, mx, my, base + 24, 8) - 128;
        int spatialDetail = get(data, mx, my, base + 96, 13);
        int[] source = new int[MACRO_SIZE], prediction = new int[MACRO_SIZE], residualLuma = new int[MACRO_SIZE];
        double[] residualCb = new double[MACRO_SIZE], residualCr = new double[MACRO_SIZE];
        double cbSum = 0, crSum = 0;
        long spatialError = 0;
        int spatialPeak = 0;
        int low = 255, high = 0;
        for (int pixel = 0; pixel < MACRO_SIZE; pixel++) {
            int px = pixel & 3, py = pixel >> 2;
            int s = rgb[(y + py) * stride + x + px];
            int p = reference[(y + py + globalY) * stride + x + px + globalX];
            source[pixel] = s;
            prediction[pixel] = p;
            int dr = (s >>> 16 & 255) - (p >>> 16 & 255);
            int dg = (s >>> 8 & 255) - (p >>> 8 & 255);
            int db = (s & 255) - (p & 255);
            double dy = 0.299 * dr + 0.587 * dg + 0.114 * db;
            // Luma of the difference, biased by 128; a value outside 0..255 cannot be stored in a
            // byte, so the block stays spatial.
            int lumaByte = (int) Math.round(dy) + 128;
            if (lumaByte < 0 || lumaByte > 255) return;
            residualLuma[pixel] = lumaByte;
            low = Math.min(low, lumaByte);
            high = Math.max(high, lumaByte);
            residualCb[pixel] = (db - dy) / 1.772;
            residualCr[pixel] = (dr - dy) / 1.402;
            cbSum += residualCb[pixel];
            crSum += residualCr[pixel];

            // Decodes the spatial record from its own fields, without neighbor chroma blending,
            // and passes it through FilmPixelMath.quantizeSpatialRed to measure total and peak
            // error against the source.
            double luma = decodeLuma(data, mx, my, base, pixel, spatialMin, spatialMax, spatialDetail);
            double cb = decodeChroma(spatialCb, spatialDetail, px, py, 0);
            double cr = decodeChroma(spatialCr, spatialDetail, px, py, 6);
            int decoded = FilmPixelMath.quantizeSpatialRed(clamp((int) Math.round(luma + 1.402 * cr)) << 16
                    | clamp((int) Math.round(luma - 0.344136 * cb - 0.714136 * cr)) << 8
                    | clamp((int) Math.round(luma + 1.772 * cb)));
            spatialError += squaredError(s, decoded);
            spatialPeak = Math.max(spatialPeak, peakError(s, decoded));
        }
        double averageCb = cbSum / MACRO_SIZE, averageCr = crSum / MACRO_SIZE;
        int cbByte = (int) Math.round(128 + averageCb), crByte = (int) Math.round(128 + averageCr);
        // The mean residual chroma must stay within 64 of 128.
        if (cbByte < 64 || cbByte > 192 || crByte < 64 || crByte > 192) return;
        int range = high - low;
        // A luma range of at most 2 is flattened to the rounded midpoint; for example, 127..129
        // becomes 128, leaving every selector at 0.
        if (range <= 2) low = high = (low + high + 1) / 2;
        int[] selectors = new int[MACRO_SIZE];
        if (low != high) for (int pixel = 0; pixel < MACRO_SIZE; pixel++) {
            // Linear 4-bit selectors rounded to nearest; for example, low 120, high 140 and value
            // 130 give (150 + 10) / 20 = 8.
            selectors[pixel] = ((residualLuma[pixel] - low) * 15 + range / 2) / range;
        }
        int cbX = quantizeSlope(slope(residualCb, true)), cbY = quantizeSlope(slope(residualCb, false));
        int crX = quantizeSlope(slope(residualCr, true)), crY = quantizeSlope(slope(residualCr, false));
        // Slopes are kept only when they cut the squared chroma error by more than 10% plus 4, the
        // same rule encodeDetail applies.
        boolean useful = error(residualCb, averageCb, cbX, cbY) + error(residualCr, averageCr, crX, crY)
                + 4 < 0.9 * (error(residualCb, averageCb, 0, 0) + error(residualCr, averageCr, 0, 0));
        int slopes = useful ? cbX & 7 | (cbY & 7) << 3 | (crX & 7) << 6 | (crY & 7) << 9 : 0;
        long residualError = 0;
        int residualPeak = 0;
        for (int pixel = 0; pixel < MACRO_SIZE; pixel++) {
            int decoded = applyResidualRgb(prediction[pixel],
                    residualRgb(low, high, selectors[pixel], cbByte, crByte, slopes, pixel & 3, pixel >> 2));
            residualError += squaredError(source[pixel], decoded);
            residualPeak = Math.max(residualPeak, peakError(source[pixel], decoded));
        }
        // The residual replaces the spatial block only when it is at least as accurate in total and peak error,
        // or when it is flat and stays within the allowed error.
        boolean moreAccurate = residualError <= spatialError && residualPeak <= spatialPeak;
        // A flat residual may also be taken when its peak error stays within allowedError, using
        // the full tolerance for a zero global vector and the halved one otherwise.
        int limit = allowedError(source, globalX == 0 && globalY == 0 ? tolerance : Math.max(2, tolerance / 2));
        if (!moreAccurate && !(low == high && residualPeak <= limit)) return;

        writeBlock(data, mx, my, base, low, high, cbByte, crByte);
        // Bit 12 of the detail field is the residual-record flag.
        put(data, mx, my, base + 96, 13, slopes | 0x1000);
        // All 16 selectors are written, overwriting whatever the spatial mode left in those bits.
        for (int pixel = 0; pixel < MACRO_SIZE; pixel++) put(data, mx, my, base + 32 + pixel * 4, 4, selectors[pixel]);
        // Mode 3 together with the flag set by the detail write marks a residual record for the
        // decoder.
        putRaw(data, mx, my, 1736 + (base / RECORD_BITS) * 3 + 1, 2, 3);
    }

    /**
     * Caps the tolerance for smooth blocks. A largest per-channel range up to 20 caps it at 4, and
     * up to 40 at 8; larger ranges keep it. For example, tolerance 12 with range 30 gives 8.
     */
    private static int allowedError(int[] source, int tolerance) {
        int minRed = 255, maxRed = 0, minGreen = 255, maxGreen = 0, minBlue = 255, maxBlue = 0;
        for (int color : source) {
            int red = color >>> 16 & 255, green = color >>> 8 & 255, blue = color & 255;
            minRed = Math.min(minRed, red); maxRed = Math.max(maxRed, red);
            minGreen = Math.min(minGreen, green); maxGreen = Math.max(maxGreen, green);
            minBlue = Math.min(minBlue, blue); maxBlue = Math.max(maxBlue, blue);
        }
        int range = Math.max(maxRed - minRed, Math.max(maxGreen - minGreen, maxBlue - minBlue));
        return range <= 20 ? Math.min(tolerance, 4) : range <= 40 ? Math.min(tolerance, 8) : tolerance;
    }

    /**
     * Largest absolute difference over the three channels.
     */
    private static int peakError(int a, int b) {
        return Math.max(Math.abs((a >>> 16 & 255) - (b >>> 16 & 255)),
                Math.max(Math.abs((a >>> 8 & 255) - (b >>> 8 & 255)), Math.abs((a & 255) - (b & 255))));
    }

    /**
     * Sum of squared channel differences, in long to keep the totals exact.
     */
    private static long squaredError(int a, int b) {
        int dr = (a >>> 16 & 255) - (b >>> 16 & 255);
        int dg = (a >>> 8 & 255) - (b >>> 8 & 255);
        int db = (a & 255) - (b & 255);
        return (long) dr * dr + (long) dg * dg + (long) db * db;
    }

    /**
     * Decodes one wire-layout fullscreen tile into reconstructed at (originX, originY). The first
     * pass assigns each block a decoder-only mode (4 palette, 5 residual, 3 motion, 0-2 spatial)
     * and its parameters. The second pass builds pixels, since spatial chroma blends neighbors
     * whose parameters must already be known. Motion and residual blocks throw
     * IllegalStateException without anchorPixels.
     */
    public static void reconstructFullscreenTile(byte[] data, int[] anchorPixels, int[] reconstructed, int stride,
                                                 int height, int originX, int originY) {
        data = toWorking(data);
        DecodeScratch scratch = DECODE_SCRATCH.get();
        // Only a tile placed at the frame origin is treated as the metadata tile whose reserved
        // pixels are zeroed below.
        boolean metadataBlock = originX == 0 && originY == 0;
        // Global motion from the header slots of macros (6, 2) and (7, 2), minus the 64 bias.
        int globalX = getSymbol(data, 6, 2, MACRO_DATA_SYMBOLS) - 64;
        int globalY = getSymbol(data, 7, 2, MACRO_DATA_SYMBOLS) - 64;

        for (int by = 0; by < 32; by++) for (int bx = 0; bx < 32; bx++) {
            int index = by * 32 + bx;
            int mx = bx / 4, my = by / 4;
            int base = ((by & 3) * 4 + (bx & 3)) * RECORD_BITS;
            // Palette blocks are expanded to luma and chroma so that neighboring spatial blocks
            // can blend chroma from them; their own pixels use the palette color directly.
            if (FilmRegionPalette.isPalette(data, mx, my)) {
                int color = FilmRegionPalette.color(data, mx, my, (by & 3) * 4 + (bx & 3));
                scratch.mode[index] = 4;
                scratch.paletteColor[index] = color;
                int red = color >>> 16 & 255, green = color >>> 8 & 255, blue = color & 255;
                double luma = 0.299 * red + 0.587 * green + 0.114 * blue;
                scratch.low[index] = scratch.high[index] = clamp((int) Math.round(luma));
                scratch.cb[index] = clamp((int) Math.round(128 + (blue - luma) / 1.772)) - 128;
                scratch.cr[index] = clamp((int) Math.round(128 + (red - luma) / 1.402)) - 128;
                scratch.cbX[index] = scratch.cbY[index] = scratch.crX[index] = scratch.crY[index] = scratch.detail[index] = 0;
                continue;
            }

            int mode = mode(data, mx, my, base);
            scratch.mode[index] = mode;
            // Residual records keep raw Cb and Cr bytes, because residualRgb removes the 128 bias
            // itself, and keep only the 12 slope bits of detail, without the flag.
            if (mode == 3 && isResidualRecord(data, mx, my, base)) {
                scratch.mode[index] = 5;
                scratch.low[index] = get(data, mx, my, base, 8);
                scratch.high[index] = get(data, mx, my, base + 8, 8);
                scratch.cb[index] = get(data, mx, my, base + 16, 8);
                scratch.cr[index] = get(data, mx, my, base + 24, 8);
                scratch.detail[index] = get(data, mx, my, base + 96, 12);
                continue;
            }
            // Motion records: vector components minus 64, with the offset decoded according to the
            // detail flag in bit 7 of the vertical byte.
            if (mode == 3) {
                scratch.motionX[index] = get(data, mx, my, base, 8) - 64;
                int vertical = get(data, mx, my, base + 8, 8);
                int residualByte = get(data, mx, my, base + 16, 8);
                scratch.motionY[index] = (vertical & 127) - 64;
                // Bit 7 of the vertical byte marks per-pixel detail; the residual byte then holds
                // a 6-bit offset and a 2-bit scale exponent.
                scratch.motionDetailScale[index] = (vertical & 128) == 0 ? 0 : 1 << (residualByte >>> 6);
                scratch.residual[index] = (vertical & 128) == 0 ? residualByte - 128 : (residualByte & 63) - 32;
                continue;
            }

            // Spatial records: Cb and Cr centered on zero, 3-bit signed slopes unpacked from
            // detail bits 0-11, and bit 12 left in detail as the shadow flag.
            int min = get(data, mx, my, base, 8), max = get(data, mx, my, base + 8, 8);
            scratch.low[index] = min;
            scratch.high[index] = max;
            scratch.cb[index] = get(data, mx, my, base + 16, 8) - 128;
            scratch.cr[index] = get(data, mx, my, base + 24, 8) - 128;
            scratch.detail[index] = get(data, mx, my, base + 96, 13);
            int detail = scratch.detail[index];
            scratch.cbX[index] = signedGradient(detail & 7);
            scratch.cbY[index] = signedGradient((detail >> 3) & 7);
            scratch.crX[index] = signedGradient((detail >> 6) & 7);
            scratch.crY[index] = signedGradient((detail >> 9) & 7);
            // Mode 2 keeps only the four corner selectors, in the first four selector slots.
            if (mode == 2) {
                scratch.corner00[index] = get(data, mx, my, base + 32, 4);
                scratch.corner03[index] = get(data, mx, my, base + 36, 4);
                scratch.corner30[index] = get(data, mx, my, base + 40, 4);
                scratch.corner33[index] = get(data, mx, my, base + 44, 4);
            }
        }

        for (int by = 0; by < 32; by++) for (int bx = 0; bx < 32; bx++) {
            int index = by * 32 + bx;
            for (int iy = 0; iy < 4; iy++) {
                int py = by * 4 + iy;
                int y = originY + py;
                for (int ix = 0; ix < 4; ix++) {
                    int px = bx * 4 + ix;
                    int x = originX + px;
                    // In the metadata tile, rows 0-7 of pixel columns 0-15, 48-63 and 96-111 are
                    // written as 0 whatever their records hold.
                    if (metadataBlock && py < 8 && (px < 16 || px >= 48 && px < 64 || px >= 96 && px < 112)) {
                        reconstructed[y * stride + x] = 0;
                        continue;
                    }
                    if (scratch.mode[index] == 4) {
                        reconstructed[y * stride + x] = FilmPixelMath.quantizeSpatialRed(scratch.paletteColor[index]);
                        continue;
                    }
                    if (scratch.mode[index] == 3) {
                        if (anchorPixels == null) throw new IllegalStateException("Temporal block without anchor");
                        // The source pixel is clamped to the frame, so vectors reaching past an
                        // edge repeat the border pixel.
                        int sourceX = clamp(x + scratch.motionX[index], 0, stride - 1);
                        int sourceY = clamp(y + scratch.motionY[index], 0, height - 1);
                        int color = anchorPixels[sourceY * stride + sourceX];
                        int residual = scratch.residual[index];
                        if (scratch.motionDetailScale[index] != 0) {
                            int base = ((by & 3) * 4 + (bx & 3)) * RECORD_BITS;
                            int pixel = iy * 4 + ix;
                            // Detailed motion adds the pixel's 3-bit correction, centered by -4
                            // and multiplied by the block scale; for example, stored 6 with scale
                            // 2 adds 4.
                            residual += (get(data, bx / 4, by / 4, base + 32 + pixel * 3, 3) - 4)
                                    * scratch.motionDetailScale[index];
                        }
                        reconstructed[y * stride + x] = FilmPixelMath.applyResidual(color, residual);
                        continue;
                    }
                    if (scratch.mode[index] == 5) {
                        if (anchorPixels == null) throw new IllegalStateException("Residual block without anchor");
                        // Residual blocks predict from the global vector, the same vector
                        // writeResidualBlock used.
                        int sourceX = clamp(x + globalX, 0, stride - 1);
                        int sourceY = clamp(y + globalY, 0, height - 1);
                        int selector = get(data, bx / 4, by / 4,
                                ((by & 3) * 4 + (bx & 3)) * RECORD_BITS + 32 + (iy * 4 + ix) * 4, 4);
                        reconstructed[y * stride + x] = applyResidualRgb(anchorPixels[sourceY * stride + sourceX],
                                residualRgb(scratch.low[index], scratch.high[index], selector, scratch.cb[index],
                                        scratch.cr[index], scratch.detail[index], ix, iy));
                        continue;
                    }
                    // Spatial pixels go through the same quantizeSpatialRed step that
                    // writeResidualBlock used when measuring spatial error.
                    reconstructed[y * stride + x] = FilmPixelMath.quantizeSpatialRed(decodeFreshPixel(data, scratch, index, bx, by, px, py));
                }
            }
        }
    }

    /**
     * Decodes one pixel of a spatial block, with px and py as pixel coordinates within the tile.
     * Luma comes from the block alone; chroma comes from a weighted bilinear blend of the four
     * nearest block centers.
     */
    private static int decodeFreshPixel(byte[] data, DecodeScratch s, int index, int bx, int by, int px, int py) {
        int detail = s.detail[index];
        float low = s.low[index], high = s.high[index], luma;
        // Mode 1 is flat at the midpoint of low and high, mode 2 interpolates the four corner
        // lumas bilinearly, and any other mode reads the pixel's own selector.
        if (s.mode[index] == 1) {
            luma = (low + high) * 0.5f;
        } else if (s.mode[index] == 2) {
            float a = selectorLuma(s.corner00[index], low, high, detail);
            float b = selectorLuma(s.corner03[index], low, high, detail);
            float c = selectorLuma(s.corner30[index], low, high, detail);
            float d = selectorLuma(s.corner33[index], low, high, detail);
            float x = (px & 3) / 3f;
            float y = (py & 3) / 3f;
            luma = (a + (b - a) * x) * (1 - y) + (c + (d - c) * x) * y;
        } else {
            int base = ((by & 3) * 4 + (bx & 3)) * RECORD_BITS;
            int selector = get(data, bx / 4, by / 4, base + 32 + ((py & 3) * 4 + (px & 3)) * 4, 4);
            luma = selectorLuma(selector, low, high, detail);
        }

        float cb = 0, cr = 0;
        boolean blended = false;
        // Near-black blocks keep their own chroma instead of blending with neighbors.
        if (high > 1) {
            // The block columns (and rows) whose centers bracket the pixel: for the left half of a
            // block, the left neighbor and the block itself; for the right half, the block and its
            // right neighbor.
            int firstX = bx + ((px & 3) < 2 ? -1 : 0), firstY = by + ((py & 3) < 2 ? -1 : 0);
            float fx = CHROMA_FRACTION[px & 3], fy = CHROMA_FRACTION[py & 3];
            float sumCb = 0, sumCr = 0, total = 0;
            float guide = (low + high) * 0.5f;
            // Blending spans a wider luma difference (32) for blocks with mean below 72 and for
            // shadow-curve blocks; otherwise the span is 20.
            float blendRange = !(guide < 72f) && (detail & 0x1000) == 0 ? 20f : 32f;
            for (int dy = 0; dy < 2; dy++) for (int dx = 0; dx < 2; dx++) {
                // At tile edges the clamp folds the missing neighbor onto the block itself, so
                // that block's weight counts twice.
                int neighborX = clamp(firstX + dx, 0, 31), neighborY = clamp(firstY + dy, 0, 31);
                int neighbor = neighborY * 32 + neighborX;
                // Motion and residual neighbors are skipped, since their scratch fields hold no
                // spatial chroma.
                if (s.mode[neighbor] == 3 || s.mode[neighbor] == 5) continue;
                float spatial = (dx == 0 ? 1 - fx : fx) * (dy == 0 ? 1 - fy : fy);
                // Down-weight neighbors whose mean luma differs strongly, so chroma does not bleed across edges.
                float mean = (s.low[neighbor] + s.high[neighbor]) * 0.5f;
                float difference = Math.abs(mean - guide) / blendRange;
                // Weight falls off with luma difference; for example, guide 100, neighbor mean 140
                // and span 20 give difference 2 and weight spatial / 17.
                float weight = spatial / (1f + 4f * difference * difference);
                // Each neighbor's chroma is extrapolated with its slopes to this pixel, with the
                // offset from that neighbor's center clamped to ±2.
                float localX = Math.max(-2f, Math.min(2f, px + 0.5f - (neighborX * 4f + 2f)));
                float localY = Math.max(-2f, Math.min(2f, py + 0.5f - (neighborY * 4f + 2f)));
                sumCb += (s.cb[neighbor] + s.cbX[neighbor] * localX + s.cbY[neighbor] * localY) * weight;
                sumCr += (s.cr[neighbor] + s.crX[neighbor] * localX + s.crY[neighbor] * localY) * weight;
                total += weight;
            }
            // The block itself is always one of the four, with weight at least 0.39, so whenever
            // high > 1 the blend succeeds; the unblended path serves blocks whose high luma is 0
            // or 1.
            if (total >= 0.0001f) {
                cb = sumCb / total;
                cr = sumCr / total;
                blended = true;
            }
        }
        if (!blended) {
            float localX = px + 0.5f - (bx * 4f + 2f);
            float localY = py + 0.5f - (by * 4f + 2f);
            cb = s.cb[index] + s.cbX[index] * localX + s.cbY[index] * localY;
            cr = s.cr[index] + s.crX[index] * localX + s.crY[index] * localY;
        }

        // Inverse BT.601, each channel rounded and clamped to a byte.
        int red = clamp(Math.round(luma + 1.402f * cr));
        int green = clamp(Math.round(luma - 0.344136f * cb - 0.714136f * cr));
        int blue = clamp(Math.round(luma + 1.772f * cb));
        return red << 16 | green << 8 | blue;
    }

    /**
     * Float counterpart of the encoder's selectorLuma, taking the shadow flag from detail bit 12.
     */
    private static float selectorLuma(int selector, float low, float high, int detail) {
        float fraction = selector / 15f;
        if ((detail & 0x1000) != 0) fraction *= fraction;
        return low + (high - low) * fraction;
    }

    /**
     * Tests whether the 4x4 block at (x, y) matches the previous frame at offset (dx, dy). Returns
     * 0 for a direct match, a shared offset when adding it to every channel fixes the block, or
     * Integer.MIN_VALUE for no match or a source outside the frame.
     */
    private static int motionResidual(int[] current, int[] previous, int stride, int height, int x, int y,
                                      int dx, int dy, int tolerance) {
        if (!motionInBounds(stride, height, x, y, dx, dy)) return Integer.MIN_VALUE;
        int minRed = 255, maxRed = 0, minGreen = 255, maxGreen = 0, minBlue = 255, maxBlue = 0;
        int differenceSum = 0;
        int zeroResidualError = 0;
        for (int row = 0; row < 4; row++) for (int col = 0; col < 4; col++) {
            int a = current[(y + row) * stride + x + col];
            int b = previous[(y + row + dy) * stride + x + col + dx];
            int red = a >>> 16 & 255, green = a >>> 8 & 255, blue = a & 255;
            minRed = Math.min(minRed, red); maxRed = Math.max(maxRed, red);
            minGreen = Math.min(minGreen, green); maxGreen = Math.max(maxGreen, green);
            minBlue = Math.min(minBlue, blue); maxBlue = Math.max(maxBlue, blue);
            int redDelta = red - (b >>> 16 & 255);
            int greenDelta = green - (b >>> 8 & 255);
            int blueDelta = blue - (b & 255);
            differenceSum += redDelta + greenDelta + blueDelta;
            zeroResidualError = Math.max(zeroResidualError, Math.max(Math.abs(redDelta),
                    Math.max(Math.abs(greenDelta), Math.abs(blueDelta))));
        }
        int localRange = Math.max(maxRed - minRed, Math.max(maxGreen - minGreen, maxBlue - minBlue));
        // Same smoothness tiers as allowedError.
        int allowed = localRange <= 20 ? Math.min(tolerance, 4) : localRange <= 40 ? Math.min(tolerance, 8) : tolerance;
        if (zeroResidualError <= allowed) return 0;

        // One shared offset is applied to all three channels.
        int residual = clamp(Math.round(differenceSum / 48f), -128, 127);
        int largestDifference = 0;
        for (int row = 0; row < 4; row++) for (int col = 0; col < 4; col++) {
            int a = current[(y + row) * stride + x + col];
            int b = previous[(y + row + dy) * stride + x + col + dx];
            int red = a >>> 16 & 255, green = a >>> 8 & 255, blue = a & 255;
            largestDifference = Math.max(largestDifference,
                    Math.max(Math.abs(red - clamp((b >>> 16 & 255) + residual)),
                            Math.max(Math.abs(green - clamp((b >>> 8 & 255) + residual)),
                                    Math.abs(blue - clamp((b & 255) + residual)))));
            // Stops at the first pixel whose offset-corrected channel misses by more than allowed.
            if (largestDifference > allowed) return Integer.MIN_VALUE;
        }
        return residual;
    }

    /**
     * True when every channel of the 4x4 area at (x + dx, y + dy) differs by at most 8 between
     * previous and older. It indexes directly, so the area must lie inside the frame.
     */
    private static boolean safeAfterSkippedFrame(int[] previous, int[] older, int stride, int x, int y, int dx, int dy) {
        for (int row = 0; row < 4; row++) {
            int offset = (y + row + dy) * stride + x + dx;
            for (int col = 0; col < 4; col++) {
                int a = previous[offset + col], b = older[offset + col];
                if (Math.abs((a >>> 16 & 255) - (b >>> 16 & 255)) > SKIPPED_REFERENCE_TOLERANCE
                        || Math.abs((a >>> 8 & 255) - (b >>> 8 & 255)) > SKIPPED_REFERENCE_TOLERANCE
                        || Math.abs((a & 255) - (b & 255)) > SKIPPED_REFERENCE_TOLERANCE) return false;
            }
        }
        return true;
    }

    /**
     * True when the whole 4x4 source block at (x + dx, y + dy) lies inside a frame stride pixels
     * wide and height pixels tall.
     */
    private static boolean motionInBounds(int stride, int height, int x, int y, int dx, int dy) {
        return x + dx >= 0 && x + dx + 4 <= stride && y + dy >= 0 && y + dy + 4 <= height;
    }

    // Working storage keeps each record's fields together; the wire layout splits them into separate planes
    // (high 7 bits per symbol, low bits, controls, slopes, selectors). Palette macro blocks are copied as-is.
    static byte[] toWire(byte[] working) {
        // The wire copy starts as all-zero symbols, so plane bits a macro does not use read as
        // zero.
        byte[] wire = new byte[PAYLOAD_END];
        Arrays.fill(wire, (byte) 4);
        for (int my = 0; my < 8; my++) for (int mx = 0; mx < 8; mx++) {
            int header = symbolIndex(mx, my, MACRO_DATA_SYMBOLS);
            wire[header] = working[header];
            // Palette macros are copied symbol for symbol; for other macros, each record is split
            // across the planes.
            if (getRaw(working, mx, my, PALETTE_FLAG_BIT, 1) != 0) {
                for (int symbol = 0; symbol < MACRO_DATA_SYMBOLS; symbol++) {
                    int index = symbolIndex(mx, my, symbol);
                    wire[index] = working[index];
                }
                continue;
            }
            for (int record = 0; record < 16; record++) {
                int base = record * RECORD_BITS;
                /**
                 * For each of the four byte fields, the high 7 bits become symbol field * 16 +
                 * record and the low bit goes to the low-bit plane; for example, record 5's max
                 * byte lands in symbol 21.
                 */
                for (int field = 0; field < 4; field++) {
                    int value = get(working, mx, my, base + field * 8, 8);
                    setSymbol(wire, mx, my, field * 16 + record, value >> 1);
                    putRaw(wire, mx, my, WIRE_LOW_BITS + field * 16 + record, 1, value & 1);
                }
                /**
                 * Three control bits: the flag bit (residual or shadow) and the 2-bit mode.
                 */
                putRaw(wire, mx, my, WIRE_CONTROLS + record * 3, 3,
                        getRaw(working, mx, my, 1736 + record * 3, 3));
                /**
                 * Only the 12 slope bits are copied; detail bit 12 travels as the first control
                 * bit.
                 */
                putRaw(wire, mx, my, WIRE_SLOPES + record * 12, 12, get(working, mx, my, base + 96, 12));
                for (int bit = 0; bit < 64; bit += 8) {
                    putRaw(wire, mx, my, WIRE_SELECTORS + record * 64 + bit, 8, get(working, mx, my, base + 32 + bit, 8));
                }
            }
        }
        return wire;
    }

    /**
     * Inverse of toWire: rebuilds working records from the planes, copying header symbols and
     * palette macros unchanged.
     */
    static byte[] toWorking(byte[] wire) {
        byte[] working = new byte[PAYLOAD_END];
        Arrays.fill(working, (byte) 4);
        for (int my = 0; my < 8; my++) for (int mx = 0; mx < 8; mx++) {
            int header = symbolIndex(mx, my, MACRO_DATA_SYMBOLS);
            working[header] = wire[header];
            if (getRaw(wire, mx, my, PALETTE_FLAG_BIT, 1) != 0) {
                for (int symbol = 0; symbol < MACRO_DATA_SYMBOLS; symbol++) {
                    int index = symbolIndex(mx, my, symbol);
                    working[index] = wire[index];
                }
                continue;
            }
            for (int record = 0; record < 16; record++) {
                int base = record * RECORD_BITS;
                for (int field = 0; field < 4; field++) {
                    int value = (getSymbol(wire, mx, my, field * 16 + record) << 1)
                            | getRaw(wire, mx, my, WIRE_LOW_BITS + field * 16 + record, 1);
                    put(working, mx, my, base + field * 8, 8, value);
                }
                putRaw(working, mx, my, 1736 + record * 3, 3,
                        getRaw(wire, mx, my, WIRE_CONTROLS + record * 3, 3));
                put(working, mx, my, base + 96, 12, getRaw(wire, mx, my, WIRE_SLOPES + record * 12, 12));
                for (int bit = 0; bit < 64; bit += 8) {
                    put(working, mx, my, base + 32 + bit, 8,
                            getRaw(wire, mx, my, WIRE_SELECTORS + record * 64 + bit, 8));
                }
            }
        }
        return working;
    }

    /**
     * Mode of a block read straight from the wire planes: 4 for a palette macro, otherwise the
     * 2-bit mode from the record's controls.
     */
    static int wireMode(byte[] wire, int blockX, int blockY) {
        int mx = blockX / 4, my = blockY / 4;
        if (getRaw(wire, mx, my, PALETTE_FLAG_BIT, 1) != 0) return 4;
        return getRaw(wire, mx, my, WIRE_CONTROLS + (((blockY & 3) * 4 + (blockX & 3)) * 3) + 1, 2);
    }

    /**
     * Wire-plane form of isResidualRecord: mode 3 with control bit 0 set.
     */
    static boolean wireResidual(byte[] wire, int blockX, int blockY) {
        int mx = blockX / 4, my = blockY / 4;
        int record = (blockY & 3) * 4 + (blockX & 3);
        return wireMode(wire, blockX, blockY) == 3 && getRaw(wire, mx, my, WIRE_CONTROLS + record * 3, 1) != 0;
    }

    /**
     * True for a plain motion record whose vertical byte has bit 7 set; in the wire, that bit is
     * 0x40 of the byte's high-7-bit symbol, 16 + record.
     */
    static boolean wireMotionDetail(byte[] wire, int blockX, int blockY) {
        int mx = blockX / 4, my = blockY / 4;
        int record = (blockY & 3) * 4 + (blockX & 3);
        return wireMode(wire, blockX, blockY) == 3 && !wireResidual(wire, blockX, blockY)
                && (getSymbol(wire, mx, my, 16 + record) & 0x40) != 0;
    }

    /**
     * Checks the byte length, the first seven magic values and FULLSCREEN_VERSION at header index
     * 7; the later header values vary per tile.
     */
    public static boolean isFullscreenEncoded(byte[] bytes) {
        if (bytes == null || bytes.length != PAYLOAD_END) return false;
        for (int i = 0; i < 7; i++) if (getSymbol(bytes, i % 8, i / 8, MACRO_DATA_SYMBOLS) != MAGIC[i]) return false;
        return getSymbol(bytes, 7, 0, MACRO_DATA_SYMBOLS) == FULLSCREEN_VERSION;
    }

    /**
     * A fullscreen tile whose header index 15 holds the keyframe marker 100.
     */
    public static boolean isFullscreenAnchor(byte[] bytes) {
        return isFullscreenEncoded(bytes) && getSymbol(bytes, 7, 1, MACRO_DATA_SYMBOLS) == 100;
    }

    /**
     * Picks the luma mode. Mode 1 is used when the range is at most 2, mode 2 when a bilinear
     * blend of the four corner selector lumas reproduces every pixel's selector luma within 1.0,
     * and mode 0 otherwise.
     */
    private static void selectBlockMode(byte[] data, int mx, int my, int base, int min, int max,
                                        boolean shadow, int[] selectors) {
        int mode = 0;
        if (max - min <= 2) {
            mode = 1;
        } else {
            double a = selectorLuma(selectors[0], min, max, shadow);
            double b = selectorLuma(selectors[3], min, max, shadow);
            double c = selectorLuma(selectors[12], min, max, shadow);
            double d = selectorLuma(selectors[15], min, max, shadow);
            boolean fits = true;
            for (int y = 0; y < 4 && fits; y++) for (int x = 0; x < 4; x++) {
                double upper = a + (b - a) * x / 3.0;
                double lower = c + (d - c) * x / 3.0;
                double reconstructed = upper + (lower - upper) * y / 3.0;
                if (Math.abs(reconstructed - selectorLuma(selectors[y * 4 + x], min, max, shadow)) > 1.0) {
                    fits = false;
                    break;
                }
            }
            if (fits) mode = 2;
        }
        // Mode 0 stores all 16 selectors, mode 1 is flat, mode 2 interpolates the four corner selectors.
        putRaw(data, mx, my, 1736 + (base / RECORD_BITS) * 3 + 1, 2, mode);
        if (mode == 2) {
            put(data, mx, my, base + 32, 4, selectors[0]);
            put(data, mx, my, base + 36, 4, selectors[3]);
            put(data, mx, my, base + 40, 4, selectors[12]);
            put(data, mx, my, base + 44, 4, selectors[15]);
        } else if (mode == 0) {
            for (int i = 0; i < MACRO_SIZE; i++) put(data, mx, my, base + 32 + i * 4, 4, selectors[i]);
        }
        // Unused selector slots are zeroed, so bits left from a cloned earlier tile do not remain
        // and make sameBlock see a difference.
        if (mode != 0) for (int i = mode == 1 ? 0 : 4; i < MACRO_SIZE; i++) put(data, mx, my, base + 32 + i * 4, 4, 0);
    }

    /**
     * Luma that a selector stands for: linear over min..max, or the squared fraction on the shadow
     * curve. For example, selector 9 over 0..20 gives 12 linear and 7.2 on the shadow curve.
     */
    private static double selectorLuma(int selector, int min, int max, boolean shadow) {
        double fraction = selector / 15.0;
        if (shadow) fraction *= fraction;
        return min + (max - min) * fraction;
    }

    /**
     * Decides whether the earlier record may stand in for the new one. Stored fields must be close
     * first (min and max within 4, Cb and Cr within 3). Then every pixel's decoded, unclamped R, G
     * and B must agree within 3 for blocks with min at least 32 and range at most 64, else within
     * 1.
     */
    private static boolean visuallyEquivalent(byte[] current, byte[] previous, int macroX, int macroY, int recordBit) {
        int currentMin = get(current, macroX, macroY, recordBit, 8);
        int previousMin = get(previous, macroX, macroY, recordBit, 8);
        int currentMax = get(current, macroX, macroY, recordBit + 8, 8);
        int previousMax = get(previous, macroX, macroY, recordBit + 8, 8);
        double currentCb = get(current, macroX, macroY, recordBit + 16, 8) - 128;
        double previousCb = get(previous, macroX, macroY, recordBit + 16, 8) - 128;
        double currentCr = get(current, macroX, macroY, recordBit + 24, 8) - 128;
        double previousCr = get(previous, macroX, macroY, recordBit + 24, 8) - 128;
        int currentDetail = get(current, macroX, macroY, recordBit + 96, 13);
        int previousDetail = get(previous, macroX, macroY, recordBit + 96, 13);
        double tolerance = currentMin >= 32 && currentMax - currentMin <= 64 ? 3.0 : 1.0;
        if (Math.abs(currentMin - previousMin) > 4 || Math.abs(currentMax - previousMax) > 4
                || Math.abs(currentCb - previousCb) > 3 || Math.abs(currentCr - previousCr) > 3) return false;
        for (int pixel = 0; pixel < MACRO_SIZE; pixel++) {
            int x = pixel & 3, y = pixel >> 2;
            double currentY = decodeLuma(current, macroX, macroY, recordBit, pixel, currentMin, currentMax, currentDetail);
            double previousY = decodeLuma(previous, macroX, macroY, recordBit, pixel, previousMin, previousMax, previousDetail);
            double currentPixelCb = decodeChroma(currentCb, currentDetail, x, y, 0);
            double previousPixelCb = decodeChroma(previousCb, previousDetail, x, y, 0);
            double currentPixelCr = decodeChroma(currentCr, currentDetail, x, y, 6);
            double previousPixelCr = decodeChroma(previousCr, previousDetail, x, y, 6);
            if (Math.abs(currentY + 1.402 * currentPixelCr - (previousY + 1.402 * previousPixelCr)) > tolerance
                    || Math.abs(currentY - 0.344136 * currentPixelCb - 0.714136 * currentPixelCr
                    - (previousY - 0.344136 * previousPixelCb - 0.714136 * previousPixelCr)) > tolerance
                    || Math.abs(currentY + 1.772 * currentPixelCb - (previousY + 1.772 * previousPixelCb)) > tolerance) {
                return false;
            }
        }
        return true;
    }

    /**
     * Same control mode and all 109 record bits, compared in eight 13-bit chunks and one 5-bit
     * chunk.
     */
    private static boolean sameBlock(byte[] current, byte[] previous, int macroX, int macroY, int recordBit) {
        if (mode(current, macroX, macroY, recordBit) != mode(previous, macroX, macroY, recordBit)) return false;
        for (int bit = 0; bit < RECORD_BITS; bit += 13) {
            int count = Math.min(13, RECORD_BITS - bit);
            if (get(current, macroX, macroY, recordBit + bit, count)
                    != get(previous, macroX, macroY, recordBit + bit, count)) return false;
        }
        return true;
    }

    /**
     * Copies the mode and all 109 bits, flag bit included, from source's record into target's.
     */
    private static void copyRecord(byte[] source, byte[] target, int macroX, int macroY, int recordBit) {
        putRaw(target, macroX, macroY, 1736 + (recordBit / RECORD_BITS) * 3 + 1, 2,
                mode(source, macroX, macroY, recordBit));
        for (int bit = 0; bit < RECORD_BITS; bit += 13) {
            int count = Math.min(13, RECORD_BITS - bit);
            put(target, macroX, macroY, recordBit + bit, count, get(source, macroX, macroY, recordBit + bit, count));
        }
    }

    /**
     * Luma of one pixel of a spatial record, following its mode and the shadow flag in detail bit
     * 12.
     */
    private static double decodeLuma(byte[] data, int macroX, int macroY, int recordBit, int pixel, int min, int max, int detail) {
        int mode = mode(data, macroX, macroY, recordBit);
        if (mode == 1) return (min + max) * 0.5;
        if (mode == 2) {
            boolean shadow = (detail & 0x1000) != 0;
            double a = selectorLuma(get(data, macroX, macroY, recordBit + 32, 4), min, max, shadow);
            double b = selectorLuma(get(data, macroX, macroY, recordBit + 36, 4), min, max, shadow);
            double c = selectorLuma(get(data, macroX, macroY, recordBit + 40, 4), min, max, shadow);
            double d = selectorLuma(get(data, macroX, macroY, recordBit + 44, 4), min, max, shadow);
            double x = (pixel & 3) / 3.0, y = (pixel >> 2) / 3.0;
            return (a + (b - a) * x) * (1 - y) + (c + (d - c) * x) * y;
        }
        double selector = get(data, macroX, macroY, recordBit + 32 + pixel * 4, 4) / 15.0;
        if ((detail & 0x1000) != 0) selector *= selector;
        return min + (max - min) * selector;
    }

    /**
     * Chroma at pixel (x, y) of a block: shift 0 reads the Cb slopes from detail bits 0-5, shift 6
     * the Cr slopes from bits 6-11.
     */
    private static double decodeChroma(double average, int detail, int x, int y, int shift) {
        int slopeX = signedGradient((detail >> shift) & 7);
        int slopeY = signedGradient((detail >> (shift + 3)) & 7);
        return average + slopeX * (x - 1.5) + slopeY * (y - 1.5);
    }

    /**
     * Reads a 3-bit two's complement value: 0..3 stay, and 4..7 become -4..-1.
     */
    private static int signedGradient(int value) {
        return value >= 4 ? value - 8 : value;
    }

    /**
     * Converts luma values into selectors in place and returns true when the square-root shadow
     * curve is chosen; a zero range makes every selector 0.
     */
    private static boolean selectLumaCurve(int[] luma, int[] shadowSelectors, int min, int max, int lumaSum) {
        int range = max - min;
        if (range == 0) {
            Arrays.fill(luma, 0);
            return false;
        }

        // Errors stay exact integers, scaled by 15 (linear) and 225 (shadow) per pixel, so the
        // test below reads: shadow squared error under 98% of linear squared error, for blocks
        // whose mean luma is below 96 (sum 1536). For example, range 20 and delta 7 give linear
        // selector 5 (6.67) and shadow selector 9 (7.2).
        long linearError = 0;
        long shadowError = 0;
        for (int i = 0; i < MACRO_SIZE; i++) {
            int delta = luma[i] - min;
            int linear = (delta * 15 + range / 2) / range;
            int shadow = SHADOW_SELECTOR[(range << 8) | delta] & 255;
            shadowSelectors[i] = shadow;

            long linearDifference = delta * 15L - (long) range * linear;
            long shadowDifference = delta * 225L - (long) range * shadow * shadow;
            linearError += linearDifference * linearDifference;
            shadowError += shadowDifference * shadowDifference;
            luma[i] = linear;
        }
        // The quadratic curve is only used for dark blocks and only when it is clearly better.
        boolean useShadow = lumaSum < 1536 && shadowError * 100 < linearError * 15 * 15 * 98L;
        if (useShadow) System.arraycopy(shadowSelectors, 0, luma, 0, MACRO_SIZE);
        return useShadow;
    }

    /**
     * Shadow selectors for every range 1..255 and delta 0..range at index (range << 8) | delta;
     * entries for range 0 stay 0.
     */
    private static byte[] createShadowSelectors() {
        byte[] selectors = new byte[256 * 256];
        for (int range = 1; range < 256; range++) for (int delta = 0; delta <= range; delta++) {
            selectors[(range << 8) | delta] = (byte) Math.min(15, Math.round((float) (Math.sqrt((double) delta / range) * 15)));
        }
        return selectors;
    }

    /**
     * Also used for residual records, where min and max bound the difference luma.
     */
    private static void writeBlock(byte[] result, int macroX, int macroY, int recordBit, int min, int max, int cb, int cr) {
        put(result, macroX, macroY, recordBit, 8, min);
        put(result, macroX, macroY, recordBit + 8, 8, max);
        put(result, macroX, macroY, recordBit + 16, 8, cb);
        put(result, macroX, macroY, recordBit + 24, 8, cr);
    }

    /**
     * Fits least-squares chroma slopes and stores them only when they cut the squared error by
     * more than 10% plus 4 below the flat fit; the shadow flag goes into detail bit 12 either way.
     */
    private static void encodeDetail(byte[] result, int macroX, int macroY, int recordBit, double[] cb, double[] cr, double averageCb, double averageCr, boolean shadowCurve) {
        int cbX = quantizeSlope(slope(cb, true)), cbY = quantizeSlope(slope(cb, false));
        int crX = quantizeSlope(slope(cr, true)), crY = quantizeSlope(slope(cr, false));
        double flatError = error(cb, averageCb, 0, 0) + error(cr, averageCr, 0, 0);
        double gradientError = error(cb, averageCb, cbX, cbY) + error(cr, averageCr, crX, crY);
        boolean useful = gradientError + 4.0 < 0.9 * flatError;
        int detail = shadowCurve ? 0x1000 : 0;
        if (useful) detail |= cbX & 7 | (cbY & 7) << 3 | (crX & 7) << 6 | (crY & 7) << 9;
        put(result, macroX, macroY, recordBit + 96, 13, detail);
    }

    /**
     * Least-squares slope along one axis: the weights -1.5..1.5 have a squared sum of 20 over the
     * 16 pixels, so values equal to their column give slope 1.
     */
    private static double slope(double[] values, boolean horizontal) {
        double sum = 0;
        for (int y = 0; y < 4; y++) for (int x = 0; x < 4; x++) sum += values[y * 4 + x] * ((horizontal ? x : y) - 1.5);
        return sum / 20;
    }

    /**
     * Rounds to the 3-bit signed range -4..3.
     */
    private static int quantizeSlope(double slope) {
        return Math.max(-4, Math.min(3, (int) Math.round(slope)));
    }

    /**
     * Sum of squared errors left after removing the mean and a plane with the given slopes.
     */
    private static double error(double[] values, double average, double slopeX, double slopeY) {
        double sum = 0;
        for (int y = 0; y < 4; y++) for (int x = 0; x < 4; x++) {
            double difference = values[y * 4 + x] - average - slopeX * (x - 1.5) - slopeY * (y - 1.5);
            sum += difference * difference;
        }
        return sum;
    }

    /**
     * Spatial tile check: correct length and all 16 magic values, including SPATIAL_VERSION, so
     * fullscreen tiles fail it.
     */
    public static boolean isEncoded(byte[] bytes) {
        if (bytes == null || bytes.length != PAYLOAD_END) return false;
        for (int i = 0; i < MAGIC.length; i++) {
            if (getSymbol(bytes, i % 8, i / 8, MACRO_DATA_SYMBOLS) != MAGIC[i]) return false;
        }
        return true;
    }

    /**
     * Writes count bits of value starting at logical record bit bit, splitting at segment
     * boundaries (16, 32, 96, 108) because planeBit sends each segment elsewhere. A 13-bit detail
     * write stores 12 bits in the slope area and its top bit as control bit 0.
     */
    private static void put(byte[] data, int macroX, int macroY, int bit, int count, int value) {
        int record = bit / RECORD_BITS;
        int field = bit % RECORD_BITS;
        int available = field < 16 ? 16 - field
                : field < 32 ? 32 - field
                : field < 96 ? 96 - field
                : field < 108 ? 108 - field : 1;
        int first = Math.min(count, available);
        putRaw(data, macroX, macroY, planeBit(record, field), first, value);
        if (first < count) put(data, macroX, macroY, bit + first, count - first, value >>> first);
    }

    /**
     * Reads the way put writes, joining the segments lowest first.
     */
    private static int get(byte[] data, int macroX, int macroY, int bit, int count) {
        int record = bit / RECORD_BITS;
        int field = bit % RECORD_BITS;
        int available = field < 16 ? 16 - field
                : field < 32 ? 32 - field
                : field < 96 ? 96 - field
                : field < 108 ? 108 - field : 1;
        int first = Math.min(count, available);
        int value = getRaw(data, macroX, macroY, planeBit(record, field), first);
        if (first < count) value |= get(data, macroX, macroY, bit + first, count - first) << first;
        return value;
    }

    /**
     * Maps a record's logical bit to a raw bit in the macro block: bits 0-15 into 16-bit slots
     * from 0, bits 16-31 and 96-107 into a shared 28-bit slot per record from 259, bits 32-95 into
     * 64-bit slots from 707, and bit 108 to control bit 0 at 1736 + 3 * record.
     */
    private static int planeBit(int record, int field) {
        if (field < 16) return record * 16 + field;
        if (field < 32) return 259 + record * 28 + field - 16;
        if (field < 96) return 707 + record * 64 + field - 32;
        if (field < 108) return 259 + record * 28 + 16 + field - 96;
        return 1736 + record * 3;
    }

    /**
     * Mode is bits 1-2 of the record's three control bits.
     */
    private static int mode(byte[] data, int mx, int my, int base) {
        return getRaw(data, mx, my, 1736 + (base / RECORD_BITS) * 3 + 1, 2);
    }

    /**
     * Read-modify-write of count bits at raw position bit, spanning as many 7-bit symbols as
     * needed; for example, 12 bits at bit 560 start at bit 0 of symbol 80 and cover two symbols.
     */
    private static void putRaw(byte[] data, int macroX, int macroY, int bit, int count, int value) {
        int firstSymbol = bit / 7;
        int shift = bit % 7;
        int symbolCount = (shift + count + 6) / 7;
        int packed = 0;
        for (int i = 0; i < symbolCount; i++) {
            packed |= getSymbol(data, macroX, macroY, firstSymbol + i) << (i * 7);
        }
        int valueMask = (1 << count) - 1;
        int mask = valueMask << shift;
        packed = (packed & ~mask) | ((value & valueMask) << shift);
        for (int i = 0; i < symbolCount; i++) {
            setSymbol(data, macroX, macroY, firstSymbol + i, (packed >>> (i * 7)) & 127);
        }
    }

    /**
     * Uses the same symbol span as putRaw and returns the bits shifted down and masked.
     */
    private static int getRaw(byte[] data, int macroX, int macroY, int bit, int count) {
        int firstSymbol = bit / 7;
        int shift = bit % 7;
        int symbolCount = (shift + count + 6) / 7;
        int packed = 0;
        for (int i = 0; i < symbolCount; i++) {
            packed |= getSymbol(data, macroX, macroY, firstSymbol + i) << (i * 7);
        }
        return (packed >>> shift) & ((1 << count) - 1);
    }

    /**
     * Symbols are stored biased by 4, so a byte of 4 holds value 0.
     */
    private static void setSymbol(byte[] data, int macroX, int macroY, int symbol, int value) {
        data[symbolIndex(macroX, macroY, symbol)] = (byte) (value + 4);
    }

    private static int getSymbol(byte[] data, int macroX, int macroY, int symbol) {
        return (data[symbolIndex(macroX, macroY, symbol)] & 255) - 4;
    }

    /**
     * Macro (mx, my) owns a 16x16 byte square of the 128-wide grid, with symbols laid 16 per row.
     * For example, header symbol 255 of macro (1, 0) is byte 15 * 128 + 16 + 15 = 1951.
     */
    private static int symbolIndex(int macroX, int macroY, int symbol) {
        return (macroY * 16 + symbol / 16) * (MACRO_SIZE * 8) + macroX * MACRO_SIZE + symbol % 16;
    }

    private static int clamp(int value) {
        return Math.max(0, Math.min(255, value));
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}
