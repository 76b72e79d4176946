/*
 * Orders tours or points of interest by length, shortest first unless reversed. NaN lengths are
 * placed last, or first when reversed.
 */
package de.ellazo.comparators;

import de.ellazo.objects.TourOrPoi;

import java.util.Comparator;

public class TourOrPoiLengthComparator implements Comparator<TourOrPoi> {

	boolean reverse;
	public TourOrPoiLengthComparator(boolean reverse) {
		this.reverse = reverse;
		
	}

	@Override
	public int compare(TourOrPoi object1, TourOrPoi object2) {
        
        int retVal = 0;
        
        
        double length1 = object1.getLength();
        double length2 = object2.getLength();
        
        // NaN has to be handled before < and ==, because every comparison with NaN is false and
        // would fall into the final else branch.
        if (Double.isNaN(length1) && Double.isNaN(length2)) {
            return retVal;
        }
        if (Double.isNaN(length1)) return reverse ? -1 : 1;
        if (Double.isNaN(length2)) return reverse ? 1 : -1;
        
        // Example: 4.5 against 12.0 gives -1, or 1 when reversed.
        if (length1 < length2) {
            retVal = reverse ? 1 : -1;
        } else if (length1 == length2) {
            retVal = 0;
        } else {
            retVal = reverse ? -1 : 1;
        }
        
        return retVal;
    }

}
