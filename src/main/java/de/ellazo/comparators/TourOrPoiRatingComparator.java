/*
 * Orders tours or points of interest by their ranking, sorting higher rankings first.
 */
package de.ellazo.comparators;

import de.ellazo.objects.TourOrPoi;

import java.util.Comparator;

/**
 * Highest ranking first. A NaN ranking sorts after every other value.
 */
public class TourOrPoiRatingComparator implements Comparator<TourOrPoi> {

    public TourOrPoiRatingComparator() {

    }

    @Override
    public int compare(TourOrPoi o1, TourOrPoi o2) {
        
        int retVal = 0;
        
        
        double rank1 = o1.getRanking();
        double rank2 = o2.getRanking();
        
        if (Double.isNaN(rank1) || Double.isNaN(rank2)) {
            // Boolean.compare orders false before true. So a NaN rank1 against a number returns 1,
            // a number against a NaN returns -1, and two NaNs return 0.
            return Boolean.compare(Double.isNaN(rank1), Double.isNaN(rank2));
        }
        
        // The order is descending: a lower rank1 returns 1, which puts the higher-ranked item
        // first.
        if (rank1 < rank2) {
            retVal = 1;
        } else if (rank1 > rank2) {
            retVal = -1;
        }
        
        return retVal;
    }
}
