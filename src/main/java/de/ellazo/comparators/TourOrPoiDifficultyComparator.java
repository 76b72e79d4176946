/*
 * Orders tours or points of interest by their integer difficulty, easiest first, or hardest first
 * when reverse is set.
 */
package de.ellazo.comparators;

import de.ellazo.objects.TourOrPoi;

import java.util.Comparator;

public class TourOrPoiDifficultyComparator implements Comparator<TourOrPoi> {
    
    private boolean reverse;
    public TourOrPoiDifficultyComparator(boolean reverse) {
        this.reverse = reverse;
    }

    @Override
    public int compare(TourOrPoi o1, TourOrPoi o2) {
        
        int retVal = 0;
        
        
        int dif1 = o1.getDifficulty();
        int dif2 = o2.getDifficulty();
        
        
        // Example: difficulty 2 against 5 gives -1, or 1 when reversed.
        if (dif1 < dif2) {
        	retVal = reverse ? 1 : -1;
        } else if (dif1 == dif2) {
        	retVal = 0;
        } else {
        	retVal = reverse ? -1 : 1;
        }
        
        return retVal;
    }
}
