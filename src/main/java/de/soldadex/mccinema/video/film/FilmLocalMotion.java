/*
 * Estimates motion vectors for an 8x8 grid of 16-pixel blocks, a 128x128 area at a given origin,
 * by comparing packed RGB current and reference frames that share one stride. Each block is
 * compared on a sparse 3x3 sample grid. The search runs coarsely around zero, then around the
 * supplied global vector if one is given, and is then refined at single-pixel steps. A vector is
 * kept only when it clearly beats standing still, and it is packed into one int per block.
 */
package de.soldadex.mccinema.video.film;

final class FilmLocalMotion {

    /**
     * Samples sit at offsets 1, 7 and 13 inside each block, and error's bounds test relies on 1
     * and 13 being the extremes.
     */
    private static final int[] SAMPLE = {1, 7, 13};
    private static final int MIN_TEXTURE_RANGE = 24;

    private FilmLocalMotion() {}

    static int[] estimateTile(int[] current, int[] reference, int stride, int height,
                              int originX, int originY, int globalX, int globalY, boolean[] skip) {
        // Entries stay 0 for blocks that are skipped, flat, unchanged, or without a clearly better
        // match.
        int[] vectors = new int[64];
        for (int my = 0; my < 8; my++) for (int mx = 0; mx < 8; mx++) {
            // skip is indexed the same way as the result, row-major as my * 8 + mx.
            if (skip != null && skip[my * 8 + mx]) continue;
            int x = originX + mx * 16;
            int y = originY + my * 16;
            // Blocks whose sampled colour range is below MIN_TEXTURE_RANGE keep no vector.
            if (!textured(current, stride, x, y)) continue;
            int still = error(current, reference, stride, height, x, y, 0, 0, Integer.MAX_VALUE);
            // 108 over 27 channel samples is an average difference of 4 per channel. Below that,
            // the block counts as unchanged.
            if (still < 108) continue;
            int best = still;
            int bestX = 0;
            int bestY = 0;
            // Pass 0 searches plus or minus 8 around zero and pass 1 searches plus or minus 4
            // around the global vector, both in steps of 2. Pass 1 is skipped when the global
            // vector is zero, since it would only repeat pass 0.
            for (int center = 0; center < 2; center++) {
                if (center == 1 && globalX == 0 && globalY == 0) continue;
                int cx = center == 0 ? 0 : globalX;
                int cy = center == 0 ? 0 : globalY;
                int radius = center == 0 ? 8 : 4;
                for (int dy = cy - radius; dy <= cy + radius; dy += 2)
                    for (int dx = cx - radius; dx <= cx + radius; dx += 2) {
                    if (dx == 0 && dy == 0) continue;
                    // Passing best as the bound lets error stop early once a candidate can no
                    // longer win.
                    int candidate = error(current, reference, stride, height, x, y, dx, dy, best);
                    if (candidate < best) {
                        best = candidate;
                        bestX = dx;
                        bestY = dy;
                    }
                }
            }
            if (bestX == 0 && bestY == 0) continue;
            int coarseX = bestX;
            int coarseY = bestY;
            // The coarse search tests only even offsets relative to its centre, so this 3x3 pass
            // also tries the odd neighbours of the winner.
            for (int dy = coarseY - 1; dy <= coarseY + 1; dy++)
                for (int dx = coarseX - 1; dx <= coarseX + 1; dx++) {
                int candidate = error(current, reference, stride, height, x, y, dx, dy, best);
                if (candidate < best) {
                    best = candidate;
                    bestX = dx;
                    bestY = dy;
                }
            }
            // A vector is kept only if its error is below three quarters of the still error. For
            // example, still 200 requires best below 150. Each component must also lie in -64..63
            // so that it fits the packing below.
            if (best * 4L >= still * 3L || bestX < -64 || bestX > 63 || bestY < -64 || bestY > 63) continue;
            // Each component is stored biased by 64 in its own byte. For example, (3, -2) packs as
            // 67 << 8 | 62 = 17214.
            vectors[my * 8 + mx] = (bestX + 64) << 8 | bestY + 64;
        }
        return vectors;
    }

    private static boolean textured(int[] pixels, int stride, int x, int y) {
        int minR = 255, minG = 255, minB = 255;
        int maxR = 0, maxG = 0, maxB = 0;
        for (int sy : SAMPLE) for (int sx : SAMPLE) {
            int color = pixels[(y + sy) * stride + x + sx];
            int r = color >>> 16 & 255;
            int g = color >>> 8 & 255;
            int b = color & 255;
            minR = Math.min(minR, r);
            minG = Math.min(minG, g);
            minB = Math.min(minB, b);
            maxR = Math.max(maxR, r);
            maxG = Math.max(maxG, g);
            maxB = Math.max(maxB, b);
        }
        return Math.max(maxR - minR, Math.max(maxG - minG, maxB - minB)) >= MIN_TEXTURE_RANGE;
    }

    private static int error(int[] current, int[] reference, int stride, int height,
                             int x, int y, int dx, int dy, int bound) {
        // Offsets outside -64..63, or sample points that would fall outside the frame, return
        // MAX_VALUE so they never win.
        if (dx < -64 || dx > 63 || dy < -64 || dy > 63
                || x + dx + 1 < 0 || x + dx + 13 >= stride || y + dy + 1 < 0 || y + dy + 13 >= height) {
            return Integer.MAX_VALUE;
        }
        int error = 0;
        // Sums absolute per-channel differences over the nine samples, and returns as soon as the
        // sum reaches the bound.
        for (int sy : SAMPLE) for (int sx : SAMPLE) {
            int a = current[(y + sy) * stride + x + sx];
            int b = reference[(y + sy + dy) * stride + x + sx + dx];
            error += Math.abs((a >>> 16 & 255) - (b >>> 16 & 255));
            error += Math.abs((a >>> 8 & 255) - (b >>> 8 & 255));
            error += Math.abs((a & 255) - (b & 255));
            if (error >= bound) return error;
        }
        return error;
    }
}
