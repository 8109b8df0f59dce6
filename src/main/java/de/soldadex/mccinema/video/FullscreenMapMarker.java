/*
 * Stamps a fixed 16-value marker into a map frame, overriding four slots with the tile's grid
 * position and the overall width and height.
 */
package de.soldadex.mccinema.video;

import de.soldadex.mccinema.screen.MapTile;

final class FullscreenMapMarker {

    private static final int[] HEADER = {'M', 'C', 'C', 'F', 'I', 'L', 'M', 0x07, 0, 0, 0, 0, 0x1a, 3, 0x07, 0x62};

    private FullscreenMapMarker() {
    }

    static void mark(byte[] map, MapTile tile, int width, int height) {
        for (int i = 0; i < HEADER.length; i++) {
            int value = switch (i) {
                case 8 -> tile.getPixelOffsetX() / MapTile.SIZE;
                case 9 -> tile.getPixelOffsetY() / MapTile.SIZE;
                case 10 -> width;
                case 11 -> height;
                default -> HEADER[i];
            };
            // Values sit on a 16-pixel grid, eight per row; index 9 lands at x 31, y 31.
            int x = (i % 8) * 16 + 15;
            int y = (i / 8) * 16 + 15;
            map[y * MapTile.SIZE + x] = (byte) (value + 4);
        }
    }
}
