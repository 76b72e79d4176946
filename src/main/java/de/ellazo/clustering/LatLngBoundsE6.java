/*
 * Holds a latitude/longitude box in integer millionths of a degree, given by its southwest and
 * northeast corners. QuadTreeNode uses it to measure how wide a box is and whether a point lies
 * inside it.
 */
package de.ellazo.clustering;

public class LatLngBoundsE6 {
	protected LatLngE6 southwest;
	protected LatLngE6 northeast;
	
	public LatLngBoundsE6(LatLngE6 southwest, LatLngE6 northeast) {
		this.southwest = southwest;
		this.northeast = northeast;
	}
	
	public int getLatSpan()
	{
		return northeast.latitude - southwest.latitude;
	}
	
	public int getLngSpan() 
	{
		// When the box wraps across the antimeridian, the full 360 degrees (360000000 units) is
		// added. For example, southwest 170000000 and northeast -170000000 give 360000000 -
		// 170000000 - 170000000 = 20000000.
		return southwest.longitude > northeast.longitude ? 360000000 + northeast.longitude - southwest.longitude : northeast.longitude - southwest.longitude;
	}
	
	// handles boxes crossing the antimeridian (southwest longitude east of northeast longitude)
	public boolean contains(LatLngE6 pos) {
		// Edges are inclusive, so a point on a border shared by two boxes is contained in both.
		if (pos.latitude < southwest.latitude || pos.latitude > northeast.latitude)
			return false;
		if (southwest.longitude > northeast.longitude ? (southwest.longitude > pos.longitude && pos.longitude > northeast.longitude) : (southwest.longitude > pos.longitude || pos.longitude > northeast.longitude))
			return false;
		return true;
	}

}
