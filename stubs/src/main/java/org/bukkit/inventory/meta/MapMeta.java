// Stand-in for the Paper API (org.bukkit): not the real server; only what MCCinema and bStats call.
package org.bukkit.inventory.meta;

import org.bukkit.map.MapView;

public class MapMeta extends ItemMeta {
    private MapView mapView;

    public boolean hasMapView() { return mapView != null; }
    public MapView getMapView() { return mapView; }
    public void setMapView(MapView map) { this.mapView = map; }
    public boolean hasMapId() { return mapView != null; }
    public int getMapId() { return mapView == null ? -1 : mapView.getId(); }

    @Override
    public MapMeta clone() {
        return (MapMeta) super.clone();
    }
}
