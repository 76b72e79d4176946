/*
 * Lets an object take part in quad-tree clustering by giving its position both as a map LatLng and
 * as integer coordinates scaled by one million.
 */
package de.ellazo.clustering;

import com.google.android.gms.maps.model.LatLng;

public interface IClusterable {
	public LatLng asLatLng();
	public LatLngE6 asLatLngE6();
}
