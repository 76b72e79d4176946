/*
 * Adds a heading to a waypoint and inherits id, title, position and altitude; GPXTrack keeps these
 * in their own list, apart from plain waypoints.
 */
package de.ellazo.objects;

/**
 * A photo taken on a GPX track. Its id is the "file://" URL of the picture.
 */
public class GPXImage extends GPXWaypoint {
	private int heading = Integer.MAX_VALUE; // degrees, Integer.MAX_VALUE when unknown

	public int getHeading() {
		return heading;
	}

	public void setHeading(int heading) {
		this.heading = heading;
	}
}
