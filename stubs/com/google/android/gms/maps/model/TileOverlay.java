// Stand-in for the Google Maps Android API v2 (no renderer): a tile layer held in its map's list.
package com.google.android.gms.maps.model;

import java.util.List;

public final class TileOverlay {

	private final List<TileOverlay> mOwner;
	private final TileProvider mTileProvider;
	private final float mZIndex;

	public TileOverlay(List<TileOverlay> owner, TileOverlayOptions options) {
		mOwner = owner;
		mTileProvider = options.getTileProvider();
		mZIndex = options.getZIndex();
	}

	public TileProvider getTileProvider() {
		return mTileProvider;
	}

	public float getZIndex() {
		return mZIndex;
	}

	public void remove() {
		mOwner.remove(this);
	}
}
