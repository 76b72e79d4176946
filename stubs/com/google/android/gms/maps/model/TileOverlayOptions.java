// Stand-in for the Google Maps Android API v2 (no renderer): keeps what the app sets.
package com.google.android.gms.maps.model;

public final class TileOverlayOptions {

	private TileProvider mTileProvider;
	private float mZIndex;

	public TileOverlayOptions tileProvider(TileProvider tileProvider) {
		mTileProvider = tileProvider;
		return this;
	}

	public TileProvider getTileProvider() {
		return mTileProvider;
	}

	public TileOverlayOptions zIndex(float zIndex) {
		mZIndex = zIndex;
		return this;
	}

	public float getZIndex() {
		return mZIndex;
	}
}
