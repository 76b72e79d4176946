/*
 * Single-callback contract through which tracking tab children receive each new GPXTrack.
 */
package de.ellazo.fragments;

import de.ellazo.objects.GPXTrack;

/**
 * Child of TrackingTabFragment that is told whenever the recorded or loaded track changes.
 */
public interface ITrackingFragment {

	public void onNewTrackData(GPXTrack newTrackData);
}
