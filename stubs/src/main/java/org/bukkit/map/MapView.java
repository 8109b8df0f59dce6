// Stand-in for the Paper API (org.bukkit): not the real server; only what MCCinema and bStats call.
package org.bukkit.map;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.bukkit.World;

public class MapView {
    public enum Scale { CLOSEST, CLOSE, NORMAL, FAR, FARTHEST }

    private final int id;
    private World world;
    private final List<MapRenderer> renderers = new CopyOnWriteArrayList<>();
    private Scale scale = Scale.NORMAL;
    private boolean locked;
    private boolean trackingPosition = true;
    private boolean unlimitedTracking;
    private int centerX;
    private int centerZ;

    public MapView(int id, World world) {
        this.id = id;
        this.world = world;
        renderers.add(new MapRenderer() {
            @Override
            public void render(MapView map, MapCanvas canvas, org.bukkit.entity.Player player) {
                // The world renderer: the stand-in world has no terrain to draw.
            }
        });
    }

    public int getId() { return id; }
    public World getWorld() { return world; }
    public void setWorld(World world) { this.world = world; }
    public List<MapRenderer> getRenderers() { return new ArrayList<>(renderers); }

    public void addRenderer(MapRenderer renderer) {
        if (!renderers.contains(renderer)) {
            renderers.add(renderer);
            renderer.initialize(this);
        }
    }

    public boolean removeRenderer(MapRenderer renderer) { return renderers.remove(renderer); }
    public Scale getScale() { return scale; }
    public void setScale(Scale scale) { this.scale = scale; }
    public boolean isLocked() { return locked; }
    public void setLocked(boolean locked) { this.locked = locked; }
    public boolean isTrackingPosition() { return trackingPosition; }
    public void setTrackingPosition(boolean trackingPosition) { this.trackingPosition = trackingPosition; }
    public boolean isUnlimitedTracking() { return unlimitedTracking; }
    public void setUnlimitedTracking(boolean unlimited) { this.unlimitedTracking = unlimited; }
    public int getCenterX() { return centerX; }
    public int getCenterZ() { return centerZ; }
    public void setCenterX(int x) { centerX = x; }
    public void setCenterZ(int z) { centerZ = z; }
    public boolean isVirtual() { return false; }
}
