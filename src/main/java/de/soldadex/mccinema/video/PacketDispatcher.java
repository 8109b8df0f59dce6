/*
 * Turns each processed frame's tile updates into map-data patch packets and sends every patch to
 * every viewer. dispatch asks plan for each changed tile's regions. plan picks the whole tile, the
 * bounding box, the film planner or the grid split, depending on the patch mode and on how much
 * changed. Any refresh area is then appended. Once all viewers are sent, each tile's last-sent
 * data is replaced, and planBlocks and the film planner diff against that data, so sending must
 * come before marking. The tuning fields are volatile so setters can change them while the
 * playback thread dispatches; the atomic counters give the sent and skipped statistics.
 */
package de.soldadex.mccinema.video;

import de.soldadex.mccinema.screen.MapTile;
import de.soldadex.mccinema.screen.Screen;
import de.soldadex.mccinema.video.film.FilmCodec;
import de.soldadex.mccinema.video.film.FilmFrameProcessor;
import de.soldadex.mccinema.video.film.FilmPatchPlanner;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.network.protocol.game.ClientboundMapItemDataPacket;
import net.minecraft.world.level.saveddata.maps.MapId;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;

import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.entity.Player;

/**
 * Sends processed tiles to viewers as map-data patches on the players' connections, and keeps
 * each tile's last-sent data (what ScreenMapRenderer draws) up to date.
 */
public final class PacketDispatcher {

    /** FULL sends every changed tile whole; BOUNDING the changed bounding box; BLOCKS splits it on a grid. */
    public enum PatchMode { FULL, BOUNDING, BLOCKS }

    /** refresh is an extra area to send even when unchanged (film carrier refresh), or null. */
    public record TileUpdate(MapTile tile, MapTile.DirtyRegion region, byte[] data, MapTile.DirtyRegion refresh) {
    }

    /** Estimated bytes of one map packet besides its colours. */
    private static final int PACKET_OVERHEAD = 16;

    /**
     * Read once per tile in plan, so a change takes effect from the next tile planned.
     */
    private volatile PatchMode patchMode = PatchMode.BLOCKS;
    /**
     * Grid cell edge in pixels for BLOCKS; cells are aligned to multiples of it inside the tile,
     * not to the bounding box.
     */
    private volatile int patchBlockSize = 32;
    /**
     * Fraction of a tile's pixels whose change makes plan send the whole tile in any mode; at 0.6,
     * a tile with 60% of its pixels changed goes whole.
     */
    private volatile double fullUpdateThreshold = 0.6;
    /**
     * Cap on patches per tile, used by planBlocks and handed to the film planner; beyond it
     * planBlocks falls back to the bounding box.
     */
    private volatile int maxPatches = 16;
    /**
     * Bounding boxes with less area than this are sent as they are instead of being split on the
     * grid.
     */
    private volatile int minPatchArea = 64;
    private final AtomicLong framesSent = new AtomicLong();
    private final AtomicLong framesSkipped = new AtomicLong();
    /**
     * Colour bytes of the last dispatched frame summed over its patches, i.e. what each single
     * viewer received; 0 after a skipped frame.
     */
    private volatile long lastBytesPerViewer;

    public PatchMode getPatchMode() {
        return patchMode;
    }

    public void setPatchMode(PatchMode patchMode) {
        this.patchMode = patchMode;
    }

    public int getPatchBlockSize() {
        return patchBlockSize;
    }

    public void setPatchBlockSize(int patchBlockSize) {
        this.patchBlockSize = patchBlockSize;
    }

    public double getFullUpdateThreshold() {
        return fullUpdateThreshold;
    }

    public void setFullUpdateThreshold(double fullUpdateThreshold) {
        this.fullUpdateThreshold = fullUpdateThreshold;
    }

    public int getMaxPatches() {
        return maxPatches;
    }

    public void setMaxPatches(int maxPatches) {
        this.maxPatches = maxPatches;
    }

    public int getMinPatchArea() {
        return minPatchArea;
    }

    public void setMinPatchArea(int minPatchArea) {
        this.minPatchArea = minPatchArea;
    }

    public long getFramesSent() {
        return framesSent.get();
    }

    /** Frames dropped for lateness or with nothing to send. */
    public long getFramesSkipped() {
        return framesSkipped.get();
    }

    public long getLastBytesPerViewer() {
        return lastBytesPerViewer;
    }

    /**
     * Lets VideoPlayer count frames it drops for lateness before they are processed.
     */
    void recordSkipped() {
        framesSkipped.incrementAndGet();
    }

    /**
     * Plans patches for each changed tile, sends them to every viewer, then marks the tile's data
     * as sent. With no viewers nothing is marked, so a later viewer still gets the changes.
     */
    void dispatch(FrameProcessor.ProcessedFrame frame, Collection<? extends Player> viewers, FilmFrameProcessor film) {
        List<Patch> patches = new ArrayList<>();
        List<TileUpdate> sent = new ArrayList<>();
        for (TileUpdate update : frame.updates()) {
            // Null entries are passed over.
            if (update == null) continue;
            // Without a change region only the refresh area, if any, is sent; the list must be
            // mutable because the refresh region is appended next, and plan likewise returns an
            // ArrayList.
            List<MapTile.DirtyRegion> regions = update.region() == null ? new ArrayList<>() : plan(update);
            if (update.refresh() != null) regions.add(update.refresh());
            // A tile with neither change nor refresh is neither sent nor marked as sent.
            if (regions.isEmpty()) continue;
            for (MapTile.DirtyRegion region : regions) patches.add(new Patch(update.tile().getMapId(), region));
            sent.add(update);
        }
        // An empty frame or an empty audience counts as skipped, and no tile's last-sent data
        // moves.
        if (patches.isEmpty() || viewers.isEmpty()) {
            framesSkipped.incrementAndGet();
            lastBytesPerViewer = 0;
            return;
        }
        long bytes = 0;
        // Only colour bytes are counted, not packet overhead; the same total goes to every viewer.
        for (Patch patch : patches) bytes += patch.region().data().length;
        for (Player viewer : viewers) {
            for (Patch patch : patches) send(viewer, patch.mapId(), patch.region());
        }
        // Last-sent data advances only after every viewer was sent the patches, so the next frame
        // is diffed against what was sent.
        for (TileUpdate update : sent) update.tile().setLastSentData(update.data());
        framesSent.incrementAndGet();
        lastBytesPerViewer = bytes;
        // The film processor is told how many bytes one viewer received for this frame.
        if (film != null) film.recordBandwidth(bytes);
    }

    /** Sends every tile's last-sent picture whole, e.g. to a viewer who just arrived. */
    public void sendLastFrameToPlayer(Player player, Screen screen) {
        for (MapTile tile : screen.getTiles()) {
            byte[] data = tile.getLastSentData();
            // Tiles never sent yet, or whose data is not a full tile, are left out rather than
            // sent in part.
            if (data != null && data.length == MapTile.SIZE * MapTile.SIZE) {
                send(player, tile.getMapId(), new MapTile.DirtyRegion(0, 0, MapTile.SIZE, MapTile.SIZE, data));
            }
        }
    }

    private List<MapTile.DirtyRegion> plan(TileUpdate update) {
        MapTile.DirtyRegion bounding = update.region();
        byte[] current = update.data();
        List<MapTile.DirtyRegion> regions = new ArrayList<>();
        PatchMode mode = patchMode;
        // This check comes first, so FULL mode or a large enough change sends the whole current
        // tile even for film-encoded data.
        if (mode == PatchMode.FULL || bounding.changedPixelCount() >= fullUpdateThreshold * MapTile.SIZE * MapTile.SIZE) {
            regions.add(new MapTile.DirtyRegion(0, 0, MapTile.SIZE, MapTile.SIZE, current));
        } else if (FilmCodec.isEncoded(current) || FilmCodec.isFullscreenEncoded(current)) {
            regions.addAll(FilmPatchPlanner.planCompressed(current, update.tile().getLastSentData(), bounding,
                    maxPatches, PACKET_OVERHEAD));
        } else if (mode == PatchMode.BLOCKS) {
            // BLOCKS splits the box on the grid; BOUNDING reaches the else branch and sends the
            // box as given.
            regions.addAll(planBlocks(current, update.tile().getLastSentData(), bounding));
        } else {
            regions.add(bounding);
        }
        return regions;
    }

    /**
     * Splits the bounding box into grid cells of the block size and sends the changed cells,
     * joined into horizontal runs and then stacked runs of the same span. The bounding box is sent
     * instead when it is smaller than the minimum patch area, when nothing was sent before, or when
     * the split needs more patches than allowed.
     */
    private List<MapTile.DirtyRegion> planBlocks(byte[] current, byte[] previous, MapTile.DirtyRegion bounding) {
        int size = patchBlockSize;
        // Without a previous picture there is nothing to diff against, and boxes below the minimum
        // area are not split.
        if (previous == null || bounding.width() * bounding.height() < minPatchArea) return List.of(bounding);
        // Grid origin is the box's corner rounded down to a multiple of the block size; e.g. x=40
        // with size 32 gives left=32.
        int left = bounding.x() / size * size;
        int top = bounding.y() / size * size;
        // Ceiling division over the span from the grid origin to the box's far edge; e.g. x=40,
        // width=30, left=32, size=32 gives (70-32+31)/32 = 2 columns.
        int columns = (bounding.x() + bounding.width() - left + size - 1) / size;
        int rows = (bounding.y() + bounding.height() - top + size - 1) / size;
        boolean[][] dirty = new boolean[rows][columns];
        for (int y = bounding.y(); y < bounding.y() + bounding.height(); y++) {
            for (int x = bounding.x(); x < bounding.x() + bounding.width(); x++) {
                // A cell is dirty when any pixel inside both the box and the cell differs from the
                // last-sent data; both arrays are row-major with rows MapTile.SIZE long.
                if (current[y * MapTile.SIZE + x] != previous[y * MapTile.SIZE + x]) dirty[(y - top) / size][(x - left) / size] = true;
            }
        }
        // Runs as {firstColumn, lastColumn, firstRow, lastRow}; a run continues the one above it
        // when both span the same columns.
        List<int[]> runs = new ArrayList<>();
        List<int[]> open = new ArrayList<>();
        for (int row = 0; row < rows; row++) {
            List<int[]> nextOpen = new ArrayList<>();
            for (int column = 0; column < columns; column++) {
                if (!dirty[row][column]) continue;
                // Extends the run rightwards over consecutive dirty cells.
                int end = column;
                while (end + 1 < columns && dirty[row][end + 1]) end++;
                int[] run = null;
                // A run from the row above with exactly the same first and last column grows
                // downward; any other span starts a new rectangle.
                for (int[] above : open) {
                    if (above[0] == column && above[1] == end) run = above;
                }
                if (run == null) {
                    run = new int[]{column, end, row, row};
                    runs.add(run);
                }
                // Marks this row as the run's last one, so a run stops growing once a row has no
                // matching span.
                run[3] = row;
                nextOpen.add(run);
                // Jumps to the run's end; the loop increment then moves to the first cell after
                // it.
                column = end;
            }
            // Only runs touched in this row may continue into the next row.
            open = nextOpen;
        }
        // The cap is checked once all runs are built; over it, one bounding box replaces them all.
        if (runs.size() > maxPatches) return List.of(bounding);
        List<MapTile.DirtyRegion> regions = new ArrayList<>(runs.size());
        for (int[] run : runs) {
            int x = left + run[0] * size;
            int y = top + run[2] * size;
            // Cells along the tile's right or bottom edge are clipped to MapTile.SIZE, since whole
            // cells from the grid origin can reach past the tile.
            int width = Math.min(MapTile.SIZE, left + (run[1] + 1) * size) - x;
            int height = Math.min(MapTile.SIZE, top + (run[3] + 1) * size) - y;
            // The rectangle is copied from the current frame, so each patch carries current
            // colours for all its pixels, unchanged ones included.
            regions.add(region(current, x, y, width, height));
        }
        return regions;
    }

    private static MapTile.DirtyRegion region(byte[] frame, int x, int y, int width, int height) {
        byte[] data = new byte[width * height];
        for (int row = 0; row < height; row++) {
            // Copied row by row because source rows are MapTile.SIZE apart while patch rows are
            // packed width apart.
            System.arraycopy(frame, (y + row) * MapTile.SIZE + x, data, row * width, width);
        }
        return new MapTile.DirtyRegion(x, y, width, height, data);
    }

    /**
     * Writes the packet directly to the player's server connection: scale 0, not locked, no
     * decorations, only the colour patch.
     */
    private static void send(Player player, int mapId, MapTile.DirtyRegion region) {
        ((CraftPlayer) player).getHandle().connection.send(new ClientboundMapItemDataPacket(new MapId(mapId), (byte) 0, false,
                Optional.empty(), Optional.of(new MapItemSavedData.MapPatch(region.x(), region.y(), region.width(), region.height(), region.data()))));
    }

    /**
     * Pairs a region with its map id so all viewers get the same planned list.
     */
    private record Patch(int mapId, MapTile.DirtyRegion region) {
    }
}
