/*
 * Orders tours or points of interest by straight-line distance from the device location, read once
 * when the comparator is built. Nearest comes first unless reversed. Items missing coordinates go
 * last, or first when reversed.
 */
package de.ellazo.comparators;

import android.location.Location;

import de.ellazo.LocationManagement;
import de.ellazo.objects.TourOrPoi;

import java.util.Comparator;

public class TourOrPoiDistanceComparator implements Comparator<TourOrPoi> {
	/**
	 * The reference is read once in the constructor, so later replacing
	 * LocationManagement.CURRENT_LOCATION does not affect this comparator. If it is null, every
	 * pair compares equal.
	 */
	private Location currentLocation = null;
	private double latitude1;
	private double longitude1;
	private double latitude2;
	private double longitude2;
	/**
	 * tmp1 and tmp2 are overwritten on every call, so one instance must not be used by two sorts
	 * at the same time.
	 */
	private Location tmp1;
	private Location tmp2;
	private boolean reverse;

	public TourOrPoiDistanceComparator(boolean reverse) {
		currentLocation = LocationManagement.CURRENT_LOCATION;
		tmp1 = new Location("Temporary1");
		tmp2 = new Location("Temporary2");
		this.reverse = reverse;
	}

	@Override
	public int compare(TourOrPoi object1, TourOrPoi object2) {
		
		int retVal = 0;
		
		if (currentLocation == null) return retVal;
		
		latitude1 = object1.getLatitude();
		longitude1 = object1.getLongitude();
		latitude2 = object2.getLatitude();
		longitude2 = object2.getLongitude();
		
		// a coordinate of 0 counts as missing position
		if ( (latitude1 == 0 || longitude1 == 0) &&
			 (latitude2 == 0 || longitude2 == 0) )
		{
			return retVal;
		}
		
		// Example: an item with latitude 0 against a located item returns 1, so it sorts after the
		// located one unless reversed.
		if (latitude1 == 0 || longitude1 == 0) return reverse ? -1 : 1;
		if (latitude2 == 0 || longitude2 == 0) return reverse ? 1 : -1;
		
		tmp1.setLatitude(latitude1);
		tmp1.setLongitude(longitude1);
		
		tmp2.setLatitude(latitude2);
		tmp2.setLongitude(longitude2);
		
		// Equal float distances give 0.
		if (currentLocation.distanceTo(tmp1) < currentLocation.distanceTo(tmp2)) {
			retVal = reverse ? 1 : -1;
		} else if (currentLocation.distanceTo(tmp1) == currentLocation.distanceTo(tmp2)) {
			retVal = 0;
		} else {
			retVal = reverse ? -1 : 1;
		}
		
		return retVal;
	}
}
