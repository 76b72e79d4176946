/*
 * Describes each map source the app can show. Constants with a tile URL pattern are tiled sources
 * with their own zoom range, while the Google constants have no pattern and use zoom 2 to 21. A
 * pattern takes a server number, zoom, x and y in that order. The constructors set every field
 * once, and only SWISSTOPO is flagged as using encrypted tiles.
 */
package de.ellazo.maps;

import de.ellazo.utils.Log;

public enum MapLayerType {
	OUTDOORACTIVE_SUMMER ("http://s%d.outdooractive.com/mobile/map/%d/%d/%d.png", 10, 17),
	OUTDOORACTIVE_WINTER ("http://s%d.outdooractive.com/portal/winter/%d/%d/%d.png", 10, 17),
	GOOGLE,
	GOOGLE_TERRAIN,
	GOOGLE_SATELLITE,
	SWISSTOPO ("https://s%d.outdooractive.com/ch/topo/%d/%d/%d.png", 10, 17, true),
	ALPSTEIN_OSM ("http://s%d.outdooractive.com/osm/OSMSummer/%d/%d/%d.png", 3, 17),
	ALPSTEIN_OSM_WINTER ("http://s%d.outdooractive.com/osm/OSMWinter/%d/%d/%d.png", 3, 17),
	OSM_CYCLE_WAYS_LAYER ("http://s%d.outdooractive.com/osm/radwege/%d/%d/%d.png", 10, 17),
	OA_CYCLE_WAYS_LAYER ("http://s%d.outdooractive.com/portal/radwege/%d/%d/%d.png", 10, 17),
	OA_HIKING_WAYS_LAYER ("http://s%d.outdooractive.com/portal/wanderwege/%d/%d/%d.png", 10, 17),
	OA_GRADIENT_DEGREES_LAYER ("http://s%d.outdooractive.com/portal/gradient/%d/%d/%d.png", 12, 17),
	OA_SKIRESORTS_LAYER ("http://s%d.outdooractive.com/portal/skilayer/%d/%d/%d.png", 12, 17),
	TOPO_LAYER ("http://s%d.outdooractive.com/mobile/topo/%d/%d/%d.png", 16, 17);

	private int mMinZoom;
	private int mMaxZoom;
	private boolean mUsesEncryptedTiles = false;
	/**
	 * average size for a saved tile
	 */
	public final static long tileSizeInBytes = 35480;

	private String baseUrl;
	private boolean isOSMTileSource;

	/**
	 * Used only by SWISSTOPO; it delegates to the three-argument constructor and then overrides
	 * the encryption flag that constructor cleared.
	 */
	private MapLayerType(final String pBaseUrl,int minZoom, int maxZoom,boolean encrypted) {
		this(pBaseUrl,minZoom,maxZoom);
		this.mUsesEncryptedTiles = encrypted;
	}

	private MapLayerType(final String pBaseUrl,int minZoom, int maxZoom) {
		this.baseUrl = pBaseUrl;
		this.isOSMTileSource = true;
		mUsesEncryptedTiles = false;
		this.mMinZoom = minZoom;
		this.mMaxZoom = maxZoom;
	}

	/**
	 * Google constants: baseUrl stays null, so getBaseUrl returns null and isOsmdroidLayer returns
	 * false.
	 */
	private MapLayerType() {
		this.mMinZoom = 2;
		this.mMaxZoom = 21;
		this.mUsesEncryptedTiles = false;
		this.isOSMTileSource = false;
	}

	public boolean isOsmdroidLayer() {
		return this.isOSMTileSource;
	}

	public int getMinZoom() {
		return this.mMinZoom;
	}

	public int getMaxZoom() {
		return this.mMaxZoom;
	}

	public String getBaseUrl() {
		return this.baseUrl;
	}

	public boolean usesEncryptedTiles() {
		return this.mUsesEncryptedTiles;
	}

	private String[] getFormattedBaseUrls() {
		if (this.isOSMTileSource) {
			// Cuts off the 12-character zoom/x/y tail so only the server placeholder remains, then
			// fills it with 0 to 3 to give one prefix per server host; for Google types the method
			// returns null.
			String t = baseUrl.substring(0,baseUrl.length() - 12);
			String[] result = new String[4];
			Log.e(this.getClass(),"getFormattedBaseUrls()");
			for (int i = 0; i < result.length; i++) {
				result[i] = String.format(t, i);
				Log.e(this.getClass(),result[i]);
			}
			return result;
		}
		return null;
	}
}
