/*
 * Chooses how to split the changed bytes of a map tile into rectangular regions that carry the
 * current bytes, so that sending them costs as little as possible. plan collects per-row runs of
 * changed bytes and merges them by least added area. It also tries aligned cells merged pairwise,
 * then keeps the cheapest of cells, rows or the bounding region, counting raw bytes plus a
 * per-region overhead. planCompressed runs plan with one or two region limits and compares the
 * results by deflated size against the single bounding region. The Deflater and its output buffer
 * are kept per thread, so concurrent callers never share them.
 */
package de.soldadex.mccinema.video.film;

import de.soldadex.mccinema.screen.MapTile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.Deflater;

/** Splits the changed area of a map tile into dirty regions that are cheap to send. */
public final class FilmPatchPlanner {

    /**
     * Payloads shorter than this are counted at their raw length without deflating.
     */
    private static final int COMPRESSION_THRESHOLD = 256;
    private static final int COMPRESSION_LEVEL = 6;

    /**
     * Each thread reuses one Deflater, which is reset before every estimate.
     */
    private static final ThreadLocal<Deflater> DEFLATER = ThreadLocal.withInitial(() -> new Deflater(COMPRESSION_LEVEL));
    /**
     * The buffer only receives output that is thrown away. Its size bounds each deflate call, and
     * the loop keeps calling until the input is finished.
     */
    private static final ThreadLocal<byte[]> DEFLATE_BUFFER = ThreadLocal.withInitial(() -> new byte[MapTile.SIZE * MapTile.SIZE + 1024]);

    private FilmPatchPlanner() {}

    /**
     * Compares the estimated compressed packet cost of the bounding region against split plans
     * and returns the cheapest one.
     */
    public static List<MapTile.DirtyRegion> planCompressed(byte[] current, byte[] previous,
                                                           MapTile.DirtyRegion bounding,
                                                           int limit, int overhead) {
        List<MapTile.DirtyRegion> best = List.of(bounding);
        // Without a comparable previous frame, or with a limit of at most 1, the bounding region
        // is the only option.
        if (limit <= 1 || previous == null || previous.length != current.length) return best;
        int bestCost = wireSize(best, overhead);
        // A limit above 8 tries both 8 and the limit. For example, 20 gives {8, 20}, while 5 gives
        // {5}.
        int[] limits = limit > 8 ? new int[]{8, limit} : new int[]{limit};
        for (int candidateLimit : limits) {
            List<MapTile.DirtyRegion> candidate = plan(current, previous, bounding,
                    candidateLimit, overhead);
            // Candidates of a single region are not compared against the bounding baseline.
            if (candidate.size() <= 1) continue;
            int cost = wireSize(candidate, overhead);
            // The comparison is strict, so ties keep the bounding region or the earlier candidate.
            if (cost < bestCost) {
                best = candidate;
                bestCost = cost;
            }
        }
        return best;
    }

    static int wireSize(List<MapTile.DirtyRegion> regions, int overhead) {
        int total = 0;
        for (MapTile.DirtyRegion region : regions) {
            // Every region pays the fixed overhead on top of its estimated payload.
            total += compressedSize(region.data()) + overhead;
        }
        return total;
    }

    /** Estimates the sent size of a payload: raw below the threshold, deflated otherwise. */
    static int compressedSize(byte[] payload) {
        if (payload.length < COMPRESSION_THRESHOLD) return payload.length;
        Deflater deflater = DEFLATER.get();
        byte[] buffer = DEFLATE_BUFFER.get();
        deflater.reset();
        deflater.setInput(payload);
        deflater.finish();
        int total = 0;
        while (!deflater.finished()) total += deflater.deflate(buffer);
        return total;
    }

    public static List<MapTile.DirtyRegion> plan(byte[] current, byte[] previous, MapTile.DirtyRegion bounding,
                                                 int limit, int overhead) {
        // The default cell size for the aligned-cell plan is 32.
        return plan(current, previous, bounding, limit, overhead, 32);
    }

    static List<MapTile.DirtyRegion> plan(byte[] current, byte[] previous, MapTile.DirtyRegion bounding,
                                          int limit, int overhead, int cellSize) {
        // Splitting is not tried when the bounding payload is no larger than one overhead, or when
        // at least 85% of its bytes changed. For example, a 64x64 region of 4096 bytes is kept
        // whole from 3482 changed bytes upward.
        if (limit <= 1 || previous == null || previous.length != current.length
                || bounding.getDataSize() <= overhead || bounding.changedPixelCount() >= bounding.getDataSize() * 0.85) {
            return List.of(bounding);
        }

        // Collect the changed run of each row, extending the previous region when the run is identical.
        int[] left = new int[MapTile.SIZE], right = new int[MapTile.SIZE], top = new int[MapTile.SIZE], bottom = new int[MapTile.SIZE];
        int count = 0;
        int endX = bounding.x() + bounding.width();
        for (int y = bounding.y(); y < bounding.y() + bounding.height(); y++) {
            int row = y * MapTile.SIZE;
            // mismatch returns the first differing index relative to the range start, or -1 when
            // the row is identical inside the bounds.
            int first = Arrays.mismatch(current, row + bounding.x(), row + endX, previous, row + bounding.x(), row + endX);
            if (first < 0) continue;
            int x = bounding.x() + first;
            int last = endX - 1;
            while (last > x && current[row + last] == previous[row + last]) last--;
            // A row extends the previous region only when it directly follows it and has the same
            // left and right edges. Regions therefore stay ordered top to bottom without overlap.
            if (count > 0 && bottom[count - 1] == y && left[count - 1] == x && right[count - 1] == last + 1) {
                bottom[count - 1] = y + 1;
            } else {
                left[count] = x;
                right[count] = last + 1;
                top[count] = y;
                bottom[count] = y + 1;
                count++;
            }
        }
        // An empty list means nothing inside the bounds changed.
        if (count == 0) return List.of();

        while (count > 1) {
            int best = -1;
            int bestExtra = Integer.MAX_VALUE;
            // Only neighbours in row order are considered, so the merged box spans from top[i] to
            // bottom[i+1]. For example, runs [10,20) on row 0 and [12,30) on row 1 merge into 20x2
            // = 40 bytes, minus 10 and 18, for an extra 12.
            for (int i = 0; i + 1 < count; i++) {
                int merged = (Math.max(right[i], right[i + 1]) - Math.min(left[i], left[i + 1]))
                        * (bottom[i + 1] - top[i]);
                int extra = merged - (right[i] - left[i]) * (bottom[i] - top[i])
                        - (right[i + 1] - left[i + 1]) * (bottom[i + 1] - top[i + 1]);
                if (extra < bestExtra) {
                    best = i;
                    bestExtra = extra;
                }
            }
            // Within the limit, keep merging only while a merge adds less than one packet's overhead.
            if (count <= limit && bestExtra >= overhead) break;
            // The merged region takes the union of the horizontal edges and keeps top[best], since
            // entry best comes first.
            left[best] = Math.min(left[best], left[best + 1]);
            right[best] = Math.max(right[best], right[best + 1]);
            bottom[best] = bottom[best + 1];
            // Shifts every entry after best+1 down by one to remove the absorbed region.
            int remaining = count - best - 2;
            System.arraycopy(left, best + 2, left, best + 1, remaining);
            System.arraycopy(right, best + 2, right, best + 1, remaining);
            System.arraycopy(top, best + 2, top, best + 1, remaining);
            System.arraycopy(bottom, best + 2, bottom, best + 1, remaining);
            count--;
        }

        int payload = 0;
        for (int i = 0; i < count; i++) payload += (right[i] - left[i]) * (bottom[i] - top[i]);
        // Both costs count uncompressed bytes plus one overhead per region.
        int boundingCost = bounding.getDataSize() + overhead;
        int rowCost = payload + count * overhead;
        // Aligned cells are used only when strictly cheaper than both row runs and the bounding region.
        List<MapTile.DirtyRegion> cells = planCells(current, previous, bounding, limit, overhead,
                Math.min(rowCost, boundingCost), cellSize);
        if (cells != null) return cells;
        // Ties go to the bounding region.
        return rowCost < boundingCost ? materialize(current, left, right, top, bottom, count) : List.of(bounding);
    }

    /** Bounds the changed pixels of each aligned cell, then merges cells by the same extra-area metric as row runs. */
    private static List<MapTile.DirtyRegion> planCells(byte[] current, byte[] previous,
                                                       MapTile.DirtyRegion bounding, int limit,
                                                       int overhead, int bestCost, int cellSize) {
        // capacity is the number of cells in the whole tile, which bounds how many cells a
        // bounding region can touch.
        int capacity = (MapTile.SIZE / cellSize) * (MapTile.SIZE / cellSize);
        int[] left = new int[capacity], right = new int[capacity];
        int[] top = new int[capacity], bottom = new int[capacity];
        int count = 0;
        int endX = bounding.x() + bounding.width();
        int endY = bounding.y() + bounding.height();
        // Visits every cell the bounding region overlaps, with each cell's range clipped to the
        // bounds.
        for (int cellY = bounding.y() / cellSize; cellY <= (endY - 1) / cellSize; cellY++) {
            for (int cellX = bounding.x() / cellSize; cellX <= (endX - 1) / cellSize; cellX++) {
                int minX = MapTile.SIZE, minY = MapTile.SIZE, maxX = -1, maxY = -1;
                int y0 = Math.max(bounding.y(), cellY * cellSize);
                int y1 = Math.min(endY, (cellY + 1) * cellSize);
                int x0 = Math.max(bounding.x(), cellX * cellSize);
                int x1 = Math.min(endX, (cellX + 1) * cellSize);
                for (int y = y0; y < y1; y++) {
                    int row = y * MapTile.SIZE;
                    int first = Arrays.mismatch(current, row + x0, row + x1, previous, row + x0, row + x1);
                    if (first < 0) continue;
                    int x = x0 + first;
                    int last = x1 - 1;
                    while (last > x && current[row + last] == previous[row + last]) last--;
                    minX = Math.min(minX, x);
                    maxX = Math.max(maxX, last + 1);
                    minY = Math.min(minY, y);
                    // Rows are visited in ascending order, so the latest changed row is the cell's
                    // bottom.
                    maxY = y + 1;
                }
                if (maxX < 0) continue;
                left[count] = minX;
                right[count] = maxX;
                top[count] = minY;
                bottom[count] = maxY;
                count++;
            }
        }
        // With fewer than two changed cells, null tells the caller to use rows or the bounding
        // region.
        if (count <= 1) return null;

        while (count > 1) {
            int bestA = -1;
            int bestB = -1;
            int bestExtra = Integer.MAX_VALUE;
            // Any pair may merge, not just neighbours, and the merged box is the union of both
            // rectangles on both axes.
            for (int a = 0; a < count; a++) for (int b = a + 1; b < count; b++) {
                int area = (Math.max(right[a], right[b]) - Math.min(left[a], left[b]))
                        * (Math.max(bottom[a], bottom[b]) - Math.min(top[a], top[b]));
                int extra = area - (right[a] - left[a]) * (bottom[a] - top[a])
                        - (right[b] - left[b]) * (bottom[b] - top[b]);
                if (extra < bestExtra) {
                    bestA = a;
                    bestB = b;
                    bestExtra = extra;
                }
            }
            if (count <= limit && bestExtra >= overhead) break;
            left[bestA] = Math.min(left[bestA], left[bestB]);
            right[bestA] = Math.max(right[bestA], right[bestB]);
            top[bestA] = Math.min(top[bestA], top[bestB]);
            bottom[bestA] = Math.max(bottom[bestA], bottom[bestB]);
            // bestA is always less than bestB, so removing bestB leaves the merged entry at its
            // index.
            int remaining = count - bestB - 1;
            System.arraycopy(left, bestB + 1, left, bestB, remaining);
            System.arraycopy(right, bestB + 1, right, bestB, remaining);
            System.arraycopy(top, bestB + 1, top, bestB, remaining);
            System.arraycopy(bottom, bestB + 1, bottom, bestB, remaining);
            count--;
        }

        int payload = 0;
        for (int i = 0; i < count; i++) payload += (right[i] - left[i]) * (bottom[i] - top[i]);
        // The cell plan must be strictly cheaper than bestCost, which is already the cheaper of
        // rows and bounding.
        if (payload + count * overhead >= bestCost) return null;
        return materialize(current, left, right, top, bottom, count);
    }

    private static List<MapTile.DirtyRegion> materialize(byte[] current, int[] left, int[] right,
                                                         int[] top, int[] bottom, int count) {
        List<MapTile.DirtyRegion> result = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            int width = right[i] - left[i];
            int height = bottom[i] - top[i];
            // Each region gets its own copy of its rows, taken from the current tile bytes.
            byte[] data = new byte[width * height];
            for (int row = 0; row < height; row++)
                System.arraycopy(current, (top[i] + row) * MapTile.SIZE + left[i], data, row * width, width);
            result.add(new MapTile.DirtyRegion(left[i], top[i], width, height, data));
        }
        return result;
    }
}
