/*
 * Estimates one whole-frame translation between the current frame and the reference by comparing a
 * sparse grid of pixels with the sum of absolute RGB differences. It first tries every even shift
 * within ±32, then refines one pixel around the best. It returns {dx, dy}, where current (x, y)
 * matches reference (x + dx, y + dy). The result is {0, 0} when the frame is nearly still or no
 * shift beats standing still clearly.
 */
package de.soldadex.mccinema.video.film;

final class FilmGlobalMotion {

    private FilmGlobalMotion() {
    }

    static int[] estimate(int[] current, int[] previous, int width, int height) {
        // The grid has roughly 24x14 samples spaced at least 8 pixels apart; a 1024-wide frame
        // gives a spacing of 42.
        int stepX = Math.max(8, width / 24);
        int stepY = Math.max(8, height / 14);
        long bestError = Long.MAX_VALUE;
        long stillError = sampledMotionError(current, previous, width, height, stepX, stepY, 0, 0);
        // Counts the grid points inside the 32-pixel margin: 1024x512 gives 23 * 13 = 299 samples
        // and a stillness threshold of 7176, that is 24 per sample summed over three channels.
        int samples = Math.max(0, (width - 64 + stepX - 1) / stepX)
                * Math.max(0, (height - 64 + stepY - 1) / stepY);
        if (stillError <= (long) samples * 24) {
            return new int[]{0, 0};
        }
        int bestX = 0;
        int bestY = 0;
        // The coarse pass tries 33 * 33 offsets, and on ties the first one scanned is kept.
        for (int y = -32; y <= 32; y += 2) {
            for (int x = -32; x <= 32; x += 2) {
                long error = sampledMotionError(current, previous, width, height, stepX, stepY, x, y);
                if (error < bestError) {
                    bestError = error;
                    bestX = x;
                    bestY = y;
                }
            }
        }
        int coarseX = bestX;
        int coarseY = bestY;
        // The refinement includes the coarse best, which cannot replace itself because its error
        // is not strictly lower.
        for (int y = Math.max(-32, coarseY - 1); y <= Math.min(32, coarseY + 1); y++) {
            for (int x = Math.max(-32, coarseX - 1); x <= Math.min(32, coarseX + 1); x++) {
                long error = sampledMotionError(current, previous, width, height, stepX, stepY, x, y);
                if (error < bestError) {
                    bestError = error;
                    bestX = x;
                    bestY = y;
                }
            }
        }
        // A shift is accepted only below 75% of the still error: a still error of 10000 needs a
        // best below 7500.
        return bestError * 4 < stillError * 3 ? new int[]{bestX, bestY} : new int[]{0, 0};
    }

    private static long sampledMotionError(int[] current, int[] reference, int width, int height, int stepX, int stepY,
                                           int motionX, int motionY) {
        long error = 0;
        // The 32-pixel margin keeps x + motionX and y + motionY inside the frame for any shift
        // within ±32.
        for (int y = 32; y < height - 32; y += stepY) {
            for (int x = 32; x < width - 32; x += stepX) {
                int sample = current[y * width + x];
                int referenceSample = reference[(y + motionY) * width + x + motionX];
                // Only the three colour bytes are compared; the top byte is ignored.
                error += Math.abs((sample & 0xff) - (referenceSample & 0xff));
                error += Math.abs(((sample >>> 8) & 0xff) - ((referenceSample >>> 8) & 0xff));
                error += Math.abs(((sample >>> 16) & 0xff) - ((referenceSample >>> 16) & 0xff));
            }
        }
        return error;
    }
}
