/*
 * Copies the server's map palette once at class load and precomputes, for every colour at 6 bits
 * per channel, the nearest drawable index. Matching a colour is then a single array read.
 */
package de.soldadex.mccinema.screen;

import java.awt.Color;

import org.bukkit.map.MapPalette;

/**
 * The map colour palette as the server knows it, with a fast nearest-colour lookup for dithering.
 */
public final class MapColorUtil {

    /**
     * Field order matters: PALETTE must exist before buildLookup reads it, and LOOKUP before
     * matchColor runs for VISIBLE_BLACK.
     */
    private static final int[] PALETTE = buildPalette();
    /** Nearest palette index for each colour quantised to 6 bits per channel. */
    private static final byte[] LOOKUP = buildLookup();
    private static final byte VISIBLE_BLACK = matchColor(0, 0, 0);

    private MapColorUtil() {}

    /** The darkest drawable colour; index 0 is transparent and would show the item frame. */
    public static byte visibleBlack() {
        return VISIBLE_BLACK;
    }

    /** Nearest drawable palette index for an sRGB colour (channels 0..255). */
    public static byte matchColor(int r, int g, int b) {
        // The top 6 bits of each clamped channel form an 18-bit index. For (255, 128, 0) that is
        // 63, 32 and 0, giving 63<<12 | 32<<6 = 260096.
        return LOOKUP[(clamp(r) >> 2) << 12 | (clamp(g) >> 2) << 6 | clamp(b) >> 2];
    }

    /**
     * Palette index (as an unsigned byte) to 0xRRGGBB; transparent or unused entries are -1. The
     * array is a copy.
     */
    public static int[] paletteRgb() {
        return PALETTE.clone();
    }

    @SuppressWarnings("deprecation")
    private static int[] buildPalette() {
        int[] palette = new int[256];
        for (int i = 0; i < 256; i++) {
            palette[i] = -1;
            try {
                Color color = MapPalette.getColor((byte) i);
                // Entries with alpha below 128 stay -1. Masking off the alpha keeps real colours
                // non-negative, so -1 cannot clash with one.
                if (color != null && color.getAlpha() >= 128) palette[i] = color.getRGB() & 0xFFFFFF;
            } catch (IndexOutOfBoundsException ignored) {
                // Past the end of the server's palette.
            }
        }
        return palette;
    }

    private static byte[] buildLookup() {
        byte[] lookup = new byte[64 * 64 * 64];
        for (int r = 0; r < 64; r++) {
            for (int g = 0; g < 64; g++) {
                for (int b = 0; b < 64; b++) {
                    // Each bucket is matched at its middle value: bucket 63 covers 252..255 and is
                    // matched at 254.
                    lookup[r << 12 | g << 6 | b] = nearest(r << 2 | 2, g << 2 | 2, b << 2 | 2);
                }
            }
        }
        return lookup;
    }

    /** Weighted ("redmean") RGB distance, close to perceived difference at little cost. */
    private static byte nearest(int r, int g, int b) {
        int best = 0;
        long bestDistance = Long.MAX_VALUE;
        for (int i = 0; i < 256; i++) {
            int rgb = PALETTE[i];
            // Transparent and unused entries are never chosen; if every entry were -1, index 0
            // would be returned.
            if (rgb < 0) continue;
            int pr = rgb >> 16 & 0xFF, pg = rgb >> 8 & 0xFF, pb = rgb & 0xFF;
            int mean = (r + pr) >> 1;
            int dr = r - pr, dg = g - pg, db = b - pb;
            // The shifts by 8 divide by 256, so red weighs 2 to 3 and blue 3 to 2 depending on the
            // mean red, against a fixed 4 for green.
            long distance = ((512 + mean) * dr * dr >> 8) + 4L * dg * dg + ((767 - mean) * db * db >> 8);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = i;
            }
        }
        return (byte) best;
    }

    private static int clamp(int value) {
        return value < 0 ? 0 : Math.min(value, 255);
    }
}
