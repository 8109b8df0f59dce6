/*
 * Models a screen's geometry in the world and caches the players near it. Column and row positions
 * are turned into block locations through the facing and the direction to its right. The tiles and
 * frame ids are live lists that ScreenManager fills.
 */
package de.soldadex.mccinema.screen;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;

/**
 * A wall of maps in item frames. The origin is the block holding the top-left frame; the facing
 * is the direction a viewer looks in to see the screen (into the wall).
 */
public class Screen {

    /** Players within this many blocks of the screen's centre are its viewers. */
    private static final double VIEW_DISTANCE = 64;
    /**
     * How long a viewer list is reused before a main-thread read rebuilds it.
     */
    private static final long VIEWER_CACHE_MS = 1000;

    private final String name;
    private final Location origin;
    private final BlockFace facing;
    private final int mapWidth;
    private final int mapHeight;
    private final AspectRatio aspectRatio;
    private final List<MapTile> tiles = new ArrayList<>();
    private final List<UUID> frameIds = new ArrayList<>();
    private volatile String qualityPreset;
    /**
     * Always replaced by a fresh unmodifiable list, so a reader can iterate it while another
     * thread installs a new one.
     */
    private volatile List<Player> viewers;
    private volatile long viewersUpdated;

    public Screen(String name, Location origin, BlockFace facing, int mapWidth, int mapHeight,
                  AspectRatio aspectRatio, String qualityPreset) {
        this.name = name;
        this.origin = origin;
        this.facing = facing;
        this.mapWidth = mapWidth;
        this.mapHeight = mapHeight;
        this.aspectRatio = aspectRatio;
        this.qualityPreset = qualityPreset;
    }

    BlockFace getRight() {
        return rightOf(facing);
    }

    /** The direction a viewer looking towards {@code facing} calls right. */
    static BlockFace rightOf(BlockFace facing) {
        // Facing NORTH, right is EAST. WEST and any non-horizontal face give NORTH.
        return switch (facing) {
            case NORTH -> BlockFace.EAST;
            case EAST -> BlockFace.SOUTH;
            case SOUTH -> BlockFace.WEST;
            default -> BlockFace.NORTH;
        };
    }

    /** The block that holds the frame of the given column and row (row 0 at the top). */
    Location getFrameLocation(int column, int row) {
        BlockFace right = getRight();
        // Columns step to the right and rows step down. Facing NORTH, column 3, row 1 is origin +
        // (3, -1, 0).
        return origin.clone().add(right.getModX() * column, -row, right.getModZ() * column);
    }

    /** The middle of the picture, on the wall surface. */
    public Location getCenterLocation() {
        BlockFace right = getRight();
        // Width 5 gives 2.0 blocks across, and width 4 gives 1.5, which lands between two frames.
        double across = (mapWidth - 1) / 2.0;
        double down = (mapHeight - 1) / 2.0;
        // From the block's centre, 7/16 towards the wall reaches 1/16 short of it, where the frame
        // surface lies.
        double inset = 0.5 - 1 / 16.0;
        return origin.clone().add(
                0.5 + right.getModX() * across + facing.getModX() * inset,
                0.5 - down,
                0.5 + right.getModZ() * across + facing.getModZ() * inset);
    }

    /**
     * Players in the screen's world within {@value #VIEW_DISTANCE} blocks of its centre. Refreshed
     * by {@link #updateViewerCache()}, and on the main thread at most once a second when read.
     */
    public List<Player> getViewers() {
        // Off the main thread the list is built only on the first read; after that the cached list
        // is returned however old it is.
        if (viewers == null || Bukkit.isPrimaryThread() && System.currentTimeMillis() - viewersUpdated > VIEWER_CACHE_MS) {
            updateViewerCache();
        }
        return viewers;
    }

    public void updateViewerCache() {
        List<Player> nearby = new ArrayList<>();
        Location center = getCenterLocation();
        World world = getWorld();
        if (world != null) {
            for (Player player : world.getPlayers()) {
                // Comparing squared distances against 64² = 4096 avoids a square root.
                if (player.getLocation().distanceSquared(center) <= VIEW_DISTANCE * VIEW_DISTANCE) nearby.add(player);
            }
        }
        viewers = List.copyOf(nearby);
        // The list is set before the timestamp, so a fresh timestamp never pairs with an old list.
        viewersUpdated = System.currentTimeMillis();
    }

    public String getName() {
        return name;
    }

    public int getMapWidth() {
        return mapWidth;
    }

    public int getMapHeight() {
        return mapHeight;
    }

    public int getTotalMaps() {
        return mapWidth * mapHeight;
    }

    public int getPixelWidth() {
        return mapWidth * MapTile.SIZE;
    }

    public int getPixelHeight() {
        return mapHeight * MapTile.SIZE;
    }

    public AspectRatio getAspectRatio() {
        return aspectRatio;
    }

    public String getQualityPreset() {
        return qualityPreset;
    }

    /** The caller saves the screens afterwards. */
    public void setQualityPreset(String qualityPreset) {
        this.qualityPreset = qualityPreset;
    }

    public Location getOrigin() {
        return origin;
    }

    public BlockFace getFacing() {
        return facing;
    }

    public World getWorld() {
        return origin.getWorld();
    }

    /** Row-major: index = row * mapWidth + column, row 0 at the top. */
    public List<MapTile> getTiles() {
        // This is the live list; attach appends to it in index order.
        return tiles;
    }

    /** The item frames showing this screen's maps. */
    List<UUID> getFrameIds() {
        return frameIds;
    }
}
