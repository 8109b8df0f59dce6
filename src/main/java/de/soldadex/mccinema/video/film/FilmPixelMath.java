/*
 * Static helpers on packed 0xRRGGBB colors: one adds a signed residual to every channel, clamped
 * to 0..255, and the other rounds red through a 7-bit level and back.
 */
package de.soldadex.mccinema.video.film;

final class FilmPixelMath {

    private FilmPixelMath() {
    }

    static int applyResidual(int color, int residual) {
        int red = clamp((color >>> 16 & 0xff) + residual);
        int green = clamp((color >>> 8 & 0xff) + residual);
        int blue = clamp((color & 0xff) + residual);
        return red << 16 | green << 8 | blue;
    }

    static int quantizeSpatialRed(int color) {
        int red = color >>> 16 & 0xff;
        // Red 200 maps to round(99.61)=100 and decodes to round(200.79)=201, so red may drift by
        // one while green and blue stay untouched.
        int sevenBits = Math.round(red * 127.0f / 255.0f);
        int decoded = Math.round(sevenBits * 255.0f / 127.0f);
        return decoded << 16 | color & 0xffff;
    }

    private static int clamp(int value) {
        return Math.max(0, Math.min(255, value));
    }
}
