// Stand-in for the Google Maps Android API v2 (no renderer): the app's feed of my-location fixes.
package com.google.android.gms.maps;

import android.location.Location;

public interface LocationSource {

	interface OnLocationChangedListener {
		void onLocationChanged(Location location);
	}

	void activate(OnLocationChangedListener listener);

	void deactivate();
}
