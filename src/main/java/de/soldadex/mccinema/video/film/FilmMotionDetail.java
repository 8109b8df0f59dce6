/*
 * Tries to express a 4x4 block of the current frame as the motion-shifted previous block plus one
 * shared offset and small per-pixel corrections, packed into a long. fit derives the offset from
 * the mean difference, then tries scales 1, 2, 4 and 8 in turn and keeps the first one that
 * reconstructs every channel within the allowed error. It returns -1 when none fits. dc, scale and
 * correction read the fields back.
 */
package de.soldadex.mccinema.video.film;

final class FilmMotionDetail {

    private FilmMotionDetail() {}

    static long fit(int[] current, int[] previous, int stride, int height,
                    int x, int y, int dx, int dy, int tolerance) {
        // The shifted 4x4 block must lie fully inside the previous frame.
        if (x + dx < 0 || x + dx + 4 > stride || y + dy < 0 || y + dy + 4 > height) return -1;
        int minRed = 255, maxRed = 0;
        int minGreen = 255, maxGreen = 0;
        int minBlue = 255, maxBlue = 0;
        int sum = 0;
        for (int iy = 0; iy < 4; iy++) {
            for (int ix = 0; ix < 4; ix++) {
                int a = current[(y + iy) * stride + x + ix];
                int b = previous[(y + iy + dy) * stride + x + ix + dx];
                int red = a >>> 16 & 255;
                int green = a >>> 8 & 255;
                int blue = a & 255;
                minRed = Math.min(minRed, red);
                maxRed = Math.max(maxRed, red);
                minGreen = Math.min(minGreen, green);
                maxGreen = Math.max(maxGreen, green);
                minBlue = Math.min(minBlue, blue);
                maxBlue = Math.max(maxBlue, blue);
                sum += (red - (b >>> 16 & 255)) + (green - (b >>> 8 & 255)) + (blue - (b & 255));
            }
        }

        int range = Math.max(maxRed - minRed, Math.max(maxGreen - minGreen, maxBlue - minBlue));
        // Flat blocks get a tighter limit. A range up to 20 caps the error at 4, and a range up to
        // 40 caps it at 8.
        int allowed = range <= 20 ? Math.min(tolerance, 4) : range <= 40 ? Math.min(tolerance, 8) : tolerance;
        // sum covers 16 pixels times 3 channels, so dividing by 48 gives the mean per-channel
        // difference. Only -32..31 is accepted, although the field stores 8 bits biased by 128.
        int dc = Math.max(-128, Math.min(127, Math.round(sum / 48f)));
        if (dc < -32 || dc > 31) return -1;
        for (int scaleIndex = 0; scaleIndex < 4; scaleIndex++) {
            int scale = 1 << scaleIndex;
            // Layout: bits 0-7 hold dc + 128, bits 8-9 hold the scale index, and from bit 10 each
            // of the 16 pixels takes 3 bits, ending at bit 57.
            long packed = dc + 128L | (long) scaleIndex << 8;
            boolean fits = true;
            // break leaves only the inner loop, and the fits test in the outer condition then
            // stops the rows.
            for (int iy = 0; iy < 4 && fits; iy++) for (int ix = 0; ix < 4; ix++) {
                int a = current[(y + iy) * stride + x + ix];
                int b = previous[(y + iy + dy) * stride + x + ix + dx];
                int difference = (a >>> 16 & 255) - (b >>> 16 & 255)
                        + (a >>> 8 & 255) - (b >>> 8 & 255) + (a & 255) - (b & 255);
                // Rounds the pixel's mean channel difference minus dc to a step count and clamps
                // it to -4..3. For example, difference 30 (10 per channel) with dc 2 and scale 2
                // gives 4, which is clamped to 3, for a residual of 8.
                int correction = Math.max(-4, Math.min(3, Math.round((difference / 3f - dc) / scale)));
                int residual = dc + correction * scale;
                if (residual < -128 || residual > 127) {
                    fits = false;
                    break;
                }
                // The same residual is added to all three channels and clamped to 0..255 before
                // comparing with the actual pixel.
                int decodedRed = Math.max(0, Math.min(255, (b >>> 16 & 255) + residual));
                int decodedGreen = Math.max(0, Math.min(255, (b >>> 8 & 255) + residual));
                int decodedBlue = Math.max(0, Math.min(255, (b & 255) + residual));
                if (Math.abs((a >>> 16 & 255) - decodedRed) > allowed
                        || Math.abs((a >>> 8 & 255) - decodedGreen) > allowed
                        || Math.abs((a & 255) - decodedBlue) > allowed) {
                    fits = false;
                    break;
                }
                // + binds tighter than <<, so the shift is 10 + pixelIndex * 3, and the stored
                // value is correction + 4 in 0..7.
                packed |= (long) (correction + 4) << 10 + (iy * 4 + ix) * 3;
            }
            if (fits) return packed;
        }
        return -1;
    }

    static int dc(long packed) {
        // Reverses the +128 bias of the low byte.
        return ((int) packed & 255) - 128;
    }

    static int scale(long packed) {
        return 1 << (int) (packed >>> 8 & 3);
    }

    static int correction(long packed, int pixel) {
        // As in fit, the shift is 10 + pixel * 3, and 4 is subtracted to restore -4..3.
        return (int) (packed >>> 10 + pixel * 3 & 7) - 4;
    }
}
