// Stand-in for the Paper API (org.bukkit): not the real server; only what MCCinema and bStats call.
package org.bukkit.inventory.meta;

import org.bukkit.map.MapView;

public class MapMeta extends ItemMeta {
    private MapView mapView;

    public MapView getMapView() { return mapView; }
    public void setMapView(MapView map) { this.mapView = map; }

    @Override
    public MapMeta clone() {
        return (MapMeta) super.clone();
    }
}
