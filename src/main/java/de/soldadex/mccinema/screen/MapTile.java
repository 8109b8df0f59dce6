/*
 * Holds one map's share of a screen and the frame data last computed and last sent for it.
 * Comparing a new frame with the sent data yields the rectangle that needs sending.
 */
package de.soldadex.mccinema.screen;

import org.bukkit.map.MapView;

/**
 * One 128×128 map of a screen: its place in the screen's picture, its map, and the last frame
 * data computed for it and sent to viewers.
 */
public class MapTile {

    public static final int SIZE = 128;

    private final int tileIndex;
    private final int pixelOffsetX;
    private final int pixelOffsetY;
    private final int mapId;
    private final MapView mapView;
    /**
     * Volatile publishes each new array reference to other threads; callers replace arrays rather
     * than editing them.
     */
    private volatile byte[] lastFrameData;
    private volatile byte[] lastSentData;

    public MapTile(int tileIndex, int column, int row, MapView mapView, int mapId) {
        this.tileIndex = tileIndex;
        // For example, column 2, row 1 starts at pixel (256, 128) of the screen's picture.
        this.pixelOffsetX = column * SIZE;
        this.pixelOffsetY = row * SIZE;
        this.mapView = mapView;
        this.mapId = mapId;
    }

    /**
     * A changed rectangle of a tile. {@code data} holds its pixels row by row ({@code width} per
     * row); {@code changedPixelCount} is how many of them differ from what was sent (all of them
     * when not known).
     */
    public record DirtyRegion(int x, int y, int width, int height, byte[] data, int changedPixelCount) {

        public DirtyRegion(int x, int y, int width, int height, byte[] data) {
            // With no count given, every pixel of the rectangle counts as changed.
            this(x, y, width, height, data, width * height);
        }

        public int getDataSize() {
            return data.length;
        }
    }

    /**
     * The bounding box of the pixels of {@code frame} that differ from the last sent data, or null
     * when nothing differs. When nothing was sent yet the whole tile is dirty. Without
     * {@code exact}, any change makes the whole tile dirty (cheaper to find, and what a full
     * update sends anyway).
     */
    public DirtyRegion calculateDirtyRegionFromSent(byte[] frame, boolean exact) {
        // Read once, so a concurrent setLastSentData cannot swap the array mid-comparison.
        byte[] sent = lastSentData;
        if (sent == null || sent.length != frame.length) {
            // The frame is copied so that later writes to it do not alter the region.
            return new DirtyRegion(0, 0, SIZE, SIZE, frame.clone());
        }
        int minX = SIZE, minY = SIZE, maxX = -1, maxY = -1, changed = 0;
        for (int y = 0; y < SIZE; y++) {
            int row = y * SIZE;
            for (int x = 0; x < SIZE; x++) {
                // Indexing assumes frame holds SIZE × SIZE bytes, row by row.
                if (frame[row + x] != sent[row + x]) {
                    if (!exact) return new DirtyRegion(0, 0, SIZE, SIZE, frame.clone());
                    changed++;
                    if (x < minX) minX = x;
                    if (x > maxX) maxX = x;
                    if (y < minY) minY = y;
                    // Rows are scanned top to bottom, so the latest changed row is always the
                    // largest.
                    maxY = y;
                }
            }
        }
        if (changed == 0) return null;
        int width = maxX - minX + 1;
        int height = maxY - minY + 1;
        byte[] data = new byte[width * height];
        for (int y = 0; y < height; y++) {
            System.arraycopy(frame, (minY + y) * SIZE + minX, data, y * width, width);
        }
        // For example, changes only at (10,5) and (12,7) give x=10, y=5, a 3×3 rectangle of 9
        // bytes, and changedPixelCount 2.
        return new DirtyRegion(minX, minY, width, height, data, changed);
    }

    public int getTileIndex() {
        return tileIndex;
    }

    public int getPixelOffsetX() {
        return pixelOffsetX;
    }

    public int getPixelOffsetY() {
        return pixelOffsetY;
    }

    public MapView getMapView() {
        return mapView;
    }

    public int getMapId() {
        return mapId;
    }

    public byte[] getLastFrameData() {
        return lastFrameData;
    }

    public void setLastFrameData(byte[] lastFrameData) {
        this.lastFrameData = lastFrameData;
    }

    public byte[] getLastSentData() {
        return lastSentData;
    }

    public void setLastSentData(byte[] lastSentData) {
        this.lastSentData = lastSentData;
    }
}
