/*
 * Sorts tours or points of interest by total snowfall at the top, deepest first. Items without a
 * ski resort or without snow data are placed ahead of those with data.
 */
package de.ellazo.comparators;

import de.ellazo.objects.Skiresort;
import de.ellazo.objects.TourOrPoi;

import java.util.Comparator;

public class TourOrPoiDepthOfSnowComparator implements Comparator<TourOrPoi> {

    public TourOrPoiDepthOfSnowComparator() {

    }

    @Override
    public int compare(TourOrPoi object1, TourOrPoi object2) {
        
        int retVal = 0;
        
        Skiresort skiresort1 = object1.getSkiresort();
        Skiresort skiresort2 = object2.getSkiresort();
        
        // Missing data is checked in two stages, resort and then snow. At both stages a missing
        // value sorts before a present one.
        if (skiresort1 == null && skiresort2 == null) 
            return retVal;
        if (skiresort1 == null)
            return -1;
        if (skiresort2 == null)
            return 1;
        
        Skiresort.Snow snow1 = skiresort1.getSnow();
        Skiresort.Snow snow2 = skiresort2.getSnow();
        
        if (snow1 == null && snow2 == null) 
            return retVal;
        if (snow1 == null)
            return -1;
        if (snow2 == null)
            return 1;
        
        // Equal heights leave retVal at 0.
        int snowHeight1 = snow1.getSnowfallTotalTop();
        int snowHeight2 = snow2.getSnowfallTotalTop();
        
        // deeper snow first
        if (snowHeight1 > snowHeight2) {
            retVal = -1;
        } else if (snowHeight1 < snowHeight2) {
            retVal = 1;
        }
        
        return retVal;
    }
}
