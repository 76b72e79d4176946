package de.ellazo.maps;

import com.google.android.gms.maps.model.LatLng;

/**
 * Diese Klasse stellt ein Polygon dar, dass durch die auteren Punkte aufgespannt wird
 *
 */

public class Polygon {

	private int[] mLatitudesE6;
	private int[] mLongitudesE6;
	private int mPolygonSides;

	/**
	 * The arrays must hold at least pPolygonSides entries. They are stored as given, not copied.
	 */
	public Polygon(int[] pLatitudesE6, int[] pLongitudesE6, int pPolygonSides) {

		this.mLatitudesE6 = pLatitudesE6;
		this.mLongitudesE6 = pLongitudesE6;
		this.mPolygonSides = pPolygonSides;
	}

	/**
	 * Even-odd ray test. Each edge that spans the point's longitude and crosses it south of the
	 * point flips the result, and zero sides gives false.
	 */
	public boolean contains(final int pLatitudeE6, final int pLongitudeE6) {

		boolean oddTransitions = false;

		for (int i = 0, j = this.mPolygonSides - 1; i < this.mPolygonSides; j = i++) {
			// One end is strictly below and the other at or above, so a shared vertex is counted
			// once and the divisor is never zero.
			if ((this.mLongitudesE6[i] < pLongitudeE6 && this.mLongitudesE6[j] >= pLongitudeE6) || (this.mLongitudesE6[j] < pLongitudeE6 && this.mLongitudesE6[i] >= pLongitudeE6)) {
				// multiply before dividing so the edge interpolation is not truncated to zero
				if (this.mLatitudesE6[i] + (long) (pLongitudeE6 - this.mLongitudesE6[i]) * (this.mLatitudesE6[j] - this.mLatitudesE6[i]) / (this.mLongitudesE6[j] - this.mLongitudesE6[i]) < pLatitudeE6) {
					oddTransitions = !oddTransitions;
				}
			}
		}
		return oddTransitions;
	}

	public boolean contains(final LatLng pLocation) {
		// The cast truncates toward zero, e.g. 48.1234567 becomes 48123456.
		return this.contains((int) (pLocation.latitude * 1E6), (int) (pLocation.longitude * 1E6));
	}
}
