// Stand-in for the Google Maps Android API v2 (no renderer): keeps what the app sets.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolylineOptions {

	private final List<LatLng> mPoints = new ArrayList<LatLng>();
	private int mColor = 0xff000000;
	private float mZIndex;

	public PolylineOptions addAll(Iterable<LatLng> points) {
		for (LatLng point : points) {
			mPoints.add(point);
		}
		return this;
	}

	public PolylineOptions color(int color) {
		mColor = color;
		return this;
	}

	public PolylineOptions zIndex(float zIndex) {
		mZIndex = zIndex;
		return this;
	}

	public List<LatLng> getPoints() {
		return mPoints;
	}

	public int getColor() {
		return mColor;
	}

	public float getZIndex() {
		return mZIndex;
	}
}
