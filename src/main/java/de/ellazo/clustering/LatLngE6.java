/*
 * An immutable coordinate pair stored as integer degrees times one million, which converts to and
 * from a map LatLng.
 */
package de.ellazo.clustering;

import com.google.android.gms.maps.model.LatLng;

public class LatLngE6 {

	public final int latitude;
	public final int longitude;
	
	public LatLngE6(int latE6, int lngE6) {
		this.latitude = latE6;
		this.longitude = lngE6;
	}
	
	public LatLngE6(LatLng pos) {
		// The cast truncates toward zero, so 48.1234567 becomes 48123456 and any precision below a
		// millionth of a degree is lost.
		this.latitude = (int) (pos.latitude * 1E6);
		this.longitude = (int) (pos.longitude * 1E6);
	}
	
	protected LatLng toLatLng() {
		return new LatLng(latitude / 1E6, longitude / 1E6);
	}
}
