// Stand-in for the Paper API (org.bukkit): not the real server; only what MCCinema and bStats call.
package org.bukkit.map;

/** One player's drawing surface for one map; the host copies changed pixels to that player's client. */
public class MapCanvas {
    private final byte[] buffer = new byte[128 * 128];

    public void setPixel(int x, int y, byte color) {
        if (x < 0 || y < 0 || x >= 128 || y >= 128) return;
        buffer[y * 128 + x] = color;
    }

    /** The canvas pixels, row-major; for the host. */
    public byte[] getBuffer() { return buffer; }
}
