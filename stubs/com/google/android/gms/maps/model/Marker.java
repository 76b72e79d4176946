// Stand-in for the Google Maps Android API v2 (no renderer): a marker held in its map's list.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {

	private final List<Marker> mOwner;
	private final String mTitle;
	private final BitmapDescriptor mIcon;
	private final boolean mDraggable;
	private LatLng mPosition;
	private String mSnippet;
	private boolean mInfoWindowShown;

	public Marker(List<Marker> owner, MarkerOptions options) {
		mOwner = owner;
		mPosition = options.getPosition();
		mTitle = options.getTitle();
		mSnippet = options.getSnippet();
		mIcon = options.getIcon();
		mDraggable = options.isDraggable();
	}

	public LatLng getPosition() {
		return mPosition;
	}

	public void setPosition(LatLng position) {
		mPosition = position;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getSnippet() {
		return mSnippet;
	}

	public void setSnippet(String snippet) {
		mSnippet = snippet;
	}

	public BitmapDescriptor getIcon() {
		return mIcon;
	}

	public boolean isDraggable() {
		return mDraggable;
	}

	/** Only one info window is open at a time. */
	public void showInfoWindow() {
		for (Marker marker : mOwner) {
			marker.mInfoWindowShown = false;
		}
		mInfoWindowShown = true;
	}

	public void hideInfoWindow() {
		mInfoWindowShown = false;
	}

	public boolean isInfoWindowShown() {
		return mInfoWindowShown;
	}

	public void remove() {
		mInfoWindowShown = false;
		mOwner.remove(this);
	}
}
