package de.ellazo.comparators;

import de.ellazo.objects.TourOrPoi;

import java.util.Comparator;

/**
 * Comparator for {@link TourOrPoi} objects based on their 
 * time value.
 */
public class TourOrPoiTimeComparator implements Comparator<TourOrPoi> {

	/**
	 * Set the boolean value to true for descending ordering
	 */	
	private boolean reverse;
	
	/**
	 * Creates a new instance
	 * @param reverse	true for descending order, false for ascending order
	 */
	public TourOrPoiTimeComparator(boolean reverse) {
		this.reverse = reverse;
	}
	
	@Override
	public int compare(TourOrPoi tourOrPoi1, TourOrPoi tourOrPoi2) {
		int result = 0;
		
		int time1 = tourOrPoi1.getTime();
		int time2 = tourOrPoi2.getTime();
		
        // A time of 0 ranks above every other time, so it sorts last in ascending order and first
        // in descending order. Two zeros compare equal.
        if (time1 == 0 && time2 == 0)
			result = 0;
        else {
            if (time1 == 0)
                result = reverse ? -1 : 1;
            else if (time2 == 0)
                result = reverse ? 1 : -1;
			else if (time1 < time2)
                result = reverse ? 1 : -1;
			else if (time1 != time2)
                result = reverse ? -1 : 1;
        }
		
		return result;
	}
}
