/*
 * Children of a details tab receive the loaded DetailedTourOrPoi through onNewDetailedData; the
 * enum lists the kinds of such tabs.
 */
package de.ellazo.fragments;

import de.ellazo.objects.DetailedTourOrPoi;

/**
 * Child of a details tab. The enum name is the child's fragment tag and its "IDetailsFragment-tabtype"
 * argument.
 */
public interface IDetailsFragment {

	public enum DetailsTabType {
		DETAILS, ELEVATIONPROFILE, IMAGES, MAP, WEATHER, OFFLINE, WAYPOINTS, TRACK_STATISTIC
	}

	public void onNewDetailedData(DetailedTourOrPoi detailedData);
}
