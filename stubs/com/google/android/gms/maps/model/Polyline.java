// Stand-in for the Google Maps Android API v2 (no renderer): a line held in its map's list.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {

	private final List<Polyline> mOwner;
	private final int mColor;
	private final float mZIndex;
	private List<LatLng> mPoints;
	private boolean mVisible = true;

	public Polyline(List<Polyline> owner, PolylineOptions options) {
		mOwner = owner;
		mPoints = new ArrayList<LatLng>(options.getPoints());
		mColor = options.getColor();
		mZIndex = options.getZIndex();
	}

	public List<LatLng> getPoints() {
		return new ArrayList<LatLng>(mPoints);
	}

	public void setPoints(List<LatLng> points) {
		mPoints = new ArrayList<LatLng>(points);
	}

	public int getColor() {
		return mColor;
	}

	public float getZIndex() {
		return mZIndex;
	}

	public boolean isVisible() {
		return mVisible;
	}

	public void setVisible(boolean visible) {
		mVisible = visible;
	}

	public void remove() {
		mOwner.remove(this);
	}
}
