/*
 * Flattens near-uniform 4x4 blocks of a packed RGB frame in place. A block is flattened only when
 * each channel spans no more than channelRange, and it is then filled with its average colour
 * rounded to a multiple of colorStep. Blocks overlapping protectedArea are skipped, and partial
 * blocks at the right or bottom edge are never visited.
 */
package de.soldadex.mccinema.video.film;

import java.awt.Rectangle;
import java.util.Arrays;

final class FilmFlatPrefilter {

    private FilmFlatPrefilter() {
    }

    static void apply(int[] pixels, int width, int height, int channelRange, int colorStep) {
        apply(pixels, width, height, channelRange, colorStep, null);
    }

    /**
     * A colorStep of 1 or a channelRange of 0 turns the filter into a no-op.
     */
    static void apply(int[] pixels, int width, int height, int channelRange, int colorStep, Rectangle protectedArea) {
        if (channelRange <= 0 || colorStep <= 1) {
            return;
        }
        for (int blockY = 0; blockY + 4 <= height; blockY += 4) {
            for (int blockX = 0; blockX + 4 <= width; blockX += 4) {
                if (protectedArea != null && protectedArea.intersects(blockX, blockY, 4, 4)) {
                    continue;
                }
                int sumRed = 0;
                int sumGreen = 0;
                int sumBlue = 0;
                int minRed = 255;
                int minGreen = 255;
                int minBlue = 255;
                int maxRed = 0;
                int maxGreen = 0;
                int maxBlue = 0;
                for (int y = 0; y < 4; y++) {
                    for (int x = 0; x < 4; x++) {
                        // Only the low 24 bits are read, so any alpha byte is ignored and the
                        // colour written back has a zero top byte.
                        int color = pixels[(blockY + y) * width + blockX + x];
                        int red = (color >>> 16) & 0xff;
                        int green = (color >>> 8) & 0xff;
                        int blue = color & 0xff;
                        sumRed += red;
                        sumGreen += green;
                        sumBlue += blue;
                        minRed = Math.min(minRed, red);
                        maxRed = Math.max(maxRed, red);
                        minGreen = Math.min(minGreen, green);
                        maxGreen = Math.max(maxGreen, green);
                        minBlue = Math.min(minBlue, blue);
                        maxBlue = Math.max(maxBlue, blue);
                    }
                }
                // For example, with range 8 a block whose red values span 100..108 passes, but one
                // spanning 100..109 is left as it is.
                if (maxRed - minRed > channelRange || maxGreen - minGreen > channelRange || maxBlue - minBlue > channelRange) {
                    continue;
                }
                int color = (quantize(sumRed, colorStep) << 16)
                        | (quantize(sumGreen, colorStep) << 8)
                        | quantize(sumBlue, colorStep);
                for (int y = 0; y < 4; y++) {
                    Arrays.fill(pixels, (blockY + y) * width + blockX, (blockY + y) * width + blockX + 4, color);
                }
            }
        }
    }

    private static int quantize(int sum, int step) {
        // Rounds the 16-sample sum to the nearest multiple of step, since 8 * step is half of 16 *
        // step. A sum of 1630 (mean 101.875) with step 4 gives 1662 / 64 = 25, so 100; a mean of
        // 255 with step 8 would give 256 and is clamped to 255.
        return Math.min(255, (sum + 8 * step) / (16 * step) * step);
    }
}
