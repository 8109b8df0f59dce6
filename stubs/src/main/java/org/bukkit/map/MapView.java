// Stand-in for the Paper API (org.bukkit): not the real server; only what MCCinema and bStats call.
package org.bukkit.map;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MapView {
    private final int id;
    private final List<MapRenderer> renderers = new CopyOnWriteArrayList<>();

    public MapView(int id) {
        this.id = id;
        renderers.add(new MapRenderer() {
            @Override
            public void render(MapView map, MapCanvas canvas, org.bukkit.entity.Player player) {
                // The world renderer: the stand-in world has no terrain to draw.
            }
        });
    }

    public int getId() { return id; }
    public List<MapRenderer> getRenderers() { return new ArrayList<>(renderers); }

    public void addRenderer(MapRenderer renderer) {
        if (!renderers.contains(renderer)) {
            renderers.add(renderer);
            renderer.initialize(this);
        }
    }

    public boolean removeRenderer(MapRenderer renderer) { return renderers.remove(renderer); }
    /**
     * Does nothing here; on the real server it decides whether player markers show on the map.
     */
    public void setTrackingPosition(boolean trackingPosition) { }
}
