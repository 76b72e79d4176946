// Stand-in for the Google Maps Android API v2 (no renderer): keeps what the app sets.
package com.google.android.gms.maps;

public final class UiSettings {

	private boolean mZoomControlsEnabled = true;
	private boolean mMyLocationButtonEnabled = true;
	private boolean mCompassEnabled = true;

	UiSettings() {
	}

	public void setZoomControlsEnabled(boolean enabled) {
		mZoomControlsEnabled = enabled;
	}

	public boolean isZoomControlsEnabled() {
		return mZoomControlsEnabled;
	}

	public void setMyLocationButtonEnabled(boolean enabled) {
		mMyLocationButtonEnabled = enabled;
	}

	public boolean isMyLocationButtonEnabled() {
		return mMyLocationButtonEnabled;
	}

	public void setCompassEnabled(boolean enabled) {
		mCompassEnabled = enabled;
	}

	public boolean isCompassEnabled() {
		return mCompassEnabled;
	}
}
