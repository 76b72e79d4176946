// Stand-in for the Google Maps Android API v2 (no renderer): a camera change, applied to the map's camera and size.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {

	interface Step {
		CameraPosition apply(CameraPosition from, int width, int height);
	}

	final Step mStep;

	CameraUpdate(Step step) {
		mStep = step;
	}
}
