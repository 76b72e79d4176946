/*
 * Immutable tile address made of x, y, zoom and map layer; it is queued for download and also
 * returned by coordinate conversion with a null layer.
 */
package de.ellazo.saveoffline;

import de.ellazo.maps.MapLayer;

/**
 * Tuple to store Map-Tile-Coordinates.
 */
public class TileInfo {

    public TileInfo(int x, int y, int zoom, MapLayer mapLayer) {
        this.x = x;
        this.y = y;
        this.zoom = zoom;
        this.mapLayer = mapLayer;        
    }
    
    public final int x;
    public final int y;
    public final int zoom;
    public final MapLayer mapLayer;
    
    @Override
    public int hashCode() {
        // Puts x in the top 13 bits, y in the next 13 and zoom in the low 6. For example, x 3, y
        // 5, zoom 10 gives 1572864 | 320 | 10 = 1573194.
        return ((x << 19) & 0xFFF80000) | ((y << 6) & 0x0007FFC0) | zoom;
    }
    
    @Override
    public boolean equals(Object o) {
        if (o != null && o instanceof TileInfo) {
            TileInfo location = (TileInfo) o;
            return (location.x == x && location.y == y && location.zoom == zoom && location.mapLayer.getLayerType() == mapLayer.getLayerType());
        }
        return super.equals(o);
    }

    @Override
    public String toString() {
        return "z=" + zoom + " x=" + x + " y=" + y;
    }
}
