/*
 * Lists map modes, pairing each tiled mode with a URL pattern and turning it into an osmdroid
 * XYTileSource, while the Google modes carry no pattern and yield no tile source.
 */
package de.ellazo.maps;

import org.osmdroid.ResourceProxy;
import org.osmdroid.tileprovider.tilesource.XYTileSource;

public enum MapMode {

	OUTDOORACTIVE_SUMMER ("http://s%d.outdooractive.com/mobile/map/%d/%d/%d.png"),
	OUTDOORACTIVE_WINTER ("http://s%d.outdooractive.com/winter/ortovox/%d/%d/%d.png"),
	GOOGLE,		
	GOOGLE_SATELLITE,	
	SWISSTOPO ("http://s%d.outdooractive.com/ch/topo/%d/%d/%d.png"),
	ALPSTEIN_OSM ("http://s%d.outdooractive.com/osm/map/%d/%d/%d.png"),
	CYCLE_WAYS_LAYER ("http://s%d.outdooractive.com/osm/radwege/%d/%d/%d.png");

	/** average size for a saved tile */
	public final static long tileSizeInBytes = 35480;

	private String baseUrl;
	private boolean isOSMTileSource;

	private MapMode(final String pBaseUrl) {
		this.baseUrl = pBaseUrl;
		this.isOSMTileSource = true;
	}

	private MapMode() {
		this.isOSMTileSource = false;
	}

	public boolean isOSMMapMode() {
		return this.isOSMTileSource;
	} 

	public String getBaseUrl() {
		return this.baseUrl;
	}

	private String[] getFormattedBaseUrls() {
		if (this.isOSMTileSource) {
			// Drops the 12-character zoom/x/y suffix and formats the server placeholder with 0 to
			// 3, giving the four base URLs passed to XYTileSource.
			String t = baseUrl.substring(0,baseUrl.length() - 12);
			String[] result = new String[4];
			for (int i = 0; i < result.length; i++) 
				result[i] = String.format(t, i);
			return result;
		}
		return null;
	}

	/**
	 * erzeugt fuer OSM-Modi eine neue XYTileSource mit Zoomlevel (10,17)
	 * @return die TileSource, oder null fuer Nicht-OSM-Modi
	 */
	public static XYTileSource createXYTileSourceFromMode(MapMode mapMode) {

		// Every OSM mode gets the same zoom range of 10 to 17 and 256-pixel PNG tiles, and the
		// enum name becomes the source name.
		return (mapMode.isOSMTileSource) ? 
				new XYTileSource(mapMode.name(),ResourceProxy.string.online_mode, 10, 17, 256, ".png", mapMode.getFormattedBaseUrls())
		: 
			null; 
	}

}
