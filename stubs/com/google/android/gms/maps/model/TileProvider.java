// Stand-in for the Google Maps Android API v2 (no renderer): a source of tile images.
package com.google.android.gms.maps.model;

public interface TileProvider {

	Tile NO_TILE = new Tile(-1, -1, null);

	Tile getTile(int x, int y, int zoom);
}
