/*
 * Keeps the named screens, builds new ones in the world, tears them down, and stores them in a
 * YAML file. Creation spawns frames and fresh maps; both creation and loading pass each map
 * through attach, which binds the map to its tile and installs ScreenMapRenderer. Tiles are then
 * blanked and sent to nearby players. Every change rewrites the whole file from the in-memory map.
 */
package de.soldadex.mccinema.screen;

import de.soldadex.mccinema.MCCinema;
import de.soldadex.mccinema.video.PacketDispatcher;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.ItemFrame;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.MapMeta;
import org.bukkit.map.MapRenderer;
import org.bukkit.map.MapView;

/**
 * Creates, deletes and remembers screens. Screens are kept in screens.yml in the data folder;
 * on load their maps get a {@link ScreenMapRenderer} again.
 */
public class ScreenManager {

    private static final String DEFAULT_QUALITY = "BALANCED";

    private final MCCinema plugin;
    private final File dataFile;
    /** Keyed by lower-case name: names are unique regardless of case. */
    private final Map<String, Screen> screens = Collections.synchronizedMap(new LinkedHashMap<>());

    public ScreenManager(MCCinema plugin) {
        this.plugin = plugin;
        this.dataFile = new File(plugin.getDataFolder(), "screens.yml");
        loadScreens();
    }

    public Collection<Screen> getAllScreens() {
        synchronized (screens) {
            // Iterating a synchronized map needs its lock, so the copy is taken while holding it.
            return List.copyOf(screens.values());
        }
    }

    public Optional<Screen> getScreen(String name) {
        return Optional.ofNullable(screens.get(name.toLowerCase(Locale.ROOT)));
    }

    /**
     * Builds a screen on the {@code face} side of the {@code wall} block: centred on it, its
     * bottom row level with it, one invisible, fixed item frame per map, each holding a map that
     * only this screen draws on. The screen is blanked and saved.
     */
    public Screen createScreen(String name, Block wall, BlockFace face, int width, int height, AspectRatio aspect) {
        // The frames sit in the block on the clicked side, and the screen faces back into the
        // wall.
        BlockFace facing = face.getOppositeFace();
        BlockFace right = Screen.rightOf(facing);
        // Width 5 gives -2, so the screen spans -2..2. Width 4 gives -1, so the extra column goes
        // to the right.
        int left = -(width - 1) / 2;
        // The origin is raised by height - 1 because it is the top-left frame and the wall block
        // is level with the bottom row.
        Location origin = wall.getRelative(face).getLocation().add(right.getModX() * left, height - 1, right.getModZ() * left);
        Screen screen = new Screen(name, origin, facing, width, height, aspect, DEFAULT_QUALITY);
        World world = origin.getWorld();
        for (int row = 0; row < height; row++) {
            for (int column = 0; column < width; column++) {
                MapView view = Bukkit.createMap(world);
                // Without position tracking, the map shows no player markers.
                view.setTrackingPosition(false);
                // Maps are created row by row, so each tile index equals row * width + column,
                // matching getTiles.
                attach(screen, view, view.getId(), row * width + column);
                ItemStack item = new ItemStack(Material.FILLED_MAP);
                MapMeta meta = (MapMeta) item.getItemMeta();
                meta.setMapView(view);
                item.setItemMeta(meta);
                // The consumer configures the frame before it is added to the world, so it never
                // appears unconfigured.
                ItemFrame frame = world.spawn(screen.getFrameLocation(column, row), ItemFrame.class, spawned -> {
                    // The frame faces out of the wall towards the viewer; true places it even if
                    // it would not otherwise fit there.
                    spawned.setFacingDirection(facing.getOppositeFace(), true);
                    spawned.setItem(item, false);
                    spawned.setVisible(false);
                    spawned.setFixed(true);
                });
                screen.getFrameIds().add(frame.getUniqueId());
            }
        }
        // Stored before saving, because saveScreens writes only the screens in the map.
        screens.put(key(name), screen);
        fillScreenWithBlankColor(screen);
        saveScreens();
        return screen;
    }

    /** Removes the screen's frames and renderers and forgets it. */
    public void deleteScreen(Screen screen) {
        for (UUID id : screen.getFrameIds()) {
            // Frames the server cannot find are skipped.
            Entity frame = plugin.getServer().getEntity(id);
            if (frame != null) frame.remove();
        }
        for (MapTile tile : screen.getTiles()) {
            MapView view = tile.getMapView();
            // A null view comes from a map that was missing at load time.
            if (view == null) continue;
            // The renderers are copied because removing from the list being iterated would fail.
            for (MapRenderer renderer : new ArrayList<>(view.getRenderers())) {
                if (renderer instanceof ScreenMapRenderer) view.removeRenderer(renderer);
            }
        }
        screens.remove(key(screen.getName()));
        saveScreens();
    }

    /**
     * Sets every tile to visible black and sends it whole to the viewers: the maps' renderer only
     * draws what changed on its own canvas, and frames sent as patches passed it by.
     */
    public void fillScreenWithBlankColor(Screen screen) {
        for (MapTile tile : screen.getTiles()) {
            // Each tile gets its own array, but frame and sent data share it, so the next
            // comparison sees no change until the frame differs.
            byte[] black = new byte[MapTile.SIZE * MapTile.SIZE];
            Arrays.fill(black, MapColorUtil.visibleBlack());
            tile.setLastFrameData(black);
            tile.setLastSentData(black);
        }
        // The cache is refreshed first so that blanking reaches current viewers even off the main
        // thread.
        screen.updateViewerCache();
        PacketDispatcher packets = new PacketDispatcher();
        for (Player viewer : screen.getViewers()) packets.sendLastFrameToPlayer(viewer, screen);
    }

    public void saveScreens() {
        // Built from scratch each time, so deleted screens disappear from the file.
        YamlConfiguration config = new YamlConfiguration();
        for (Screen screen : getAllScreens()) {
            // The name keeps its original case here; only the in-memory key is lower-cased.
            String path = "screens." + screen.getName();
            Location origin = screen.getOrigin();
            config.set(path + ".world", screen.getWorld().getName());
            config.set(path + ".x", origin.getBlockX());
            config.set(path + ".y", origin.getBlockY());
            config.set(path + ".z", origin.getBlockZ());
            config.set(path + ".facing", screen.getFacing().name());
            config.set(path + ".width", screen.getMapWidth());
            config.set(path + ".height", screen.getMapHeight());
            config.set(path + ".aspect", screen.getAspectRatio().name());
            config.set(path + ".quality", screen.getQualityPreset());
            config.set(path + ".maps", screen.getTiles().stream().map(MapTile::getMapId).toList());
            config.set(path + ".frames", screen.getFrameIds().stream().map(UUID::toString).toList());
        }
        try {
            config.save(dataFile);
        } catch (IOException e) {
            plugin.getLogger().log(Level.SEVERE, "Could not save screens to " + dataFile, e);
        }
    }

    @SuppressWarnings("deprecation")
    private void loadScreens() {
        // This runs from the constructor, so only worlds already loaded can take part.
        if (!dataFile.isFile()) return;
        ConfigurationSection section = YamlConfiguration.loadConfiguration(dataFile).getConfigurationSection("screens");
        if (section == null) return;
        for (String name : section.getKeys(false)) {
            ConfigurationSection entry = section.getConfigurationSection(name);
            // An entry that is not a section ends up with a null world and is skipped with the
            // same warning.
            World world = entry == null ? null : Bukkit.getWorld(entry.getString("world", ""));
            if (world == null) {
                plugin.getLogger().warning("Skipping screen " + name + ": its world is not loaded.");
                continue;
            }
            try {
                // Missing numbers read as 0. An unknown or missing facing or aspect makes valueOf
                // throw, and the catch skips the screen.
                Screen screen = new Screen(name, new Location(world, entry.getInt("x"), entry.getInt("y"), entry.getInt("z")),
                        BlockFace.valueOf(entry.getString("facing")), entry.getInt("width"), entry.getInt("height"),
                        AspectRatio.valueOf(entry.getString("aspect")), entry.getString("quality", DEFAULT_QUALITY));
                List<Integer> maps = entry.getIntegerList("maps");
                for (int index = 0; index < maps.size(); index++) {
                    MapView view = Bukkit.getMap(maps.get(index));
                    if (view == null) plugin.getLogger().warning("Map #" + maps.get(index) + " of screen " + name + " is missing.");
                    // A missing map still gets a tile, with a null view, so later maps keep their
                    // row and column.
                    attach(screen, view, maps.get(index), index);
                }
                for (String id : entry.getStringList("frames")) screen.getFrameIds().add(UUID.fromString(id));
                fillScreenWithBlankColor(screen);
                // Blanking comes before the screen is registered, so a screen whose blanking
                // throws is skipped.
                screens.put(key(name), screen);
            } catch (RuntimeException e) {
                plugin.getLogger().log(Level.WARNING, "Skipping screen " + name + ": " + e.getMessage(), e);
            }
        }
    }

    /** Adds the tile for a map and makes the map draw only through this screen. */
    private static MapTile attach(Screen screen, MapView view, int mapId, int index) {
        // Width 4 and index 6 give column 2, row 1.
        MapTile tile = new MapTile(index, index % screen.getMapWidth(), index / screen.getMapWidth(), view, mapId);
        if (view != null) {
            // Every existing renderer, including the server's default one, is removed so that only
            // ScreenMapRenderer draws this map.
            for (MapRenderer renderer : new ArrayList<>(view.getRenderers())) view.removeRenderer(renderer);
            view.addRenderer(new ScreenMapRenderer(tile, screen));
        }
        screen.getTiles().add(tile);
        return tile;
    }

    private static String key(String name) {
        // Locale.ROOT keeps lower-casing the same on every system locale.
        return name.toLowerCase(Locale.ROOT);
    }
}
