/*
 * Draws one tile of a screen onto Bukkit map canvases for each viewing player, copying bytes from
 * the tile's latest buffer. Each player either sees that buffer or a shared all-black buffer,
 * depending on whether it is encoded and whether the screen's video player may send to them. Two
 * weak maps keyed by canvas remember the last source array and the bytes last drawn. Only pixels
 * that differ get set, and a canvas whose source array is unchanged is skipped entirely.
 */
package de.soldadex.mccinema.screen;

import de.soldadex.mccinema.MCCinema;
import de.soldadex.mccinema.video.VideoPlayer;
import de.soldadex.mccinema.video.film.FilmCodec;

import java.util.Arrays;
import java.util.Map;
import java.util.WeakHashMap;

import org.bukkit.entity.Player;
import org.bukkit.map.MapCanvas;
import org.bukkit.map.MapRenderer;
import org.bukkit.map.MapView;
import org.jetbrains.annotations.NotNull;

/**
 * Renders a Screen's tile onto map canvases, only redrawing pixels that changed
 */
public class ScreenMapRenderer extends MapRenderer {

    private final MapTile tile;
    private final Screen screen;
    /**
     * Weak keys let per-canvas state disappear once Bukkit drops a canvas, so no explicit cleanup
     * is needed.
     */
    private final Map<MapCanvas, byte[]> lastRenderedData = new WeakHashMap<>();
    private final Map<MapCanvas, byte[]> lastSourceData = new WeakHashMap<>();
    /**
     * One shared array for every canvas, so the identity check in render also skips repeated black
     * frames.
     */
    private static final byte[] BLACK = new byte[MapTile.SIZE * MapTile.SIZE];

    static {
        Arrays.fill(BLACK, MapColorUtil.visibleBlack());
    }

    public ScreenMapRenderer(MapTile tile, Screen screen) {
        // A contextual renderer gets a separate canvas per player, which the per-canvas maps rely
        // on.
        super(true);
        this.tile = tile;
        this.screen = screen;
    }

    @Override
    public void render(@NotNull MapView mapView, @NotNull MapCanvas mapCanvas, @NotNull Player player) {
        byte[] buf = tile.getLastSentData();
        // Encoded data needs the resource pack, so viewers without it, or excluded by the player,
        // see black.
        if (FilmCodec.isEncoded(buf) || FilmCodec.isFullscreenEncoded(buf) || FilmCodec.isEncoded(tile.getLastFrameData()) || FilmCodec.isFullscreenEncoded(tile.getLastFrameData())) {
            MCCinema plugin = MCCinema.getInstance();
            VideoPlayer vp = plugin.getVideoPlayer(screen);
            boolean canDecode = plugin.getFilmResourcePack().isLoaded(player)
                    && (vp == null || vp.canSendTo(player));
            if (!canDecode) {
                buf = BLACK;
            }
        } else {
            VideoPlayer vp = MCCinema.getInstance().getVideoPlayer(screen);
            // Plain frames are blanked only when the player restricts its audience and this viewer
            // is outside it.
            if (vp != null && vp.hasTargetPlayerLimit() && !vp.canSendTo(player)) {
                buf = BLACK;
            }
        }
        if (buf == null || buf.length != MapTile.SIZE * MapTile.SIZE) return;
        // Compares array identity, not contents: the same instance as last time means nothing new
        // to draw.
        if (buf == lastSourceData.get(mapCanvas)) return;

        byte[] lastRendered = lastRenderedData.get(mapCanvas);
        boolean firstRender = lastRendered == null;
        // A fresh canvas has nothing cached, so every pixel is written once.
        if (firstRender) {
            lastRendered = new byte[MapTile.SIZE * MapTile.SIZE];
            lastRenderedData.put(mapCanvas, lastRendered);
        }

        for (int y = 0; y < MapTile.SIZE; y++) {
            int offset = y * MapTile.SIZE;
            for (int x = 0; x < MapTile.SIZE; x++) {
                int idx = offset + x;
                byte newVal = buf[idx];
                if (firstRender || lastRendered[idx] != newVal) {
                    mapCanvas.setPixel(x, y, newVal);
                    lastRendered[idx] = newVal;
                }
            }
        }
        lastSourceData.put(mapCanvas, buf);
    }
}
