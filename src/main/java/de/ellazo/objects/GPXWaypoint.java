/*
 * Holds a point's identity, position and altitude plus a list selection flag. Latitude and
 * longitude default to 0.0, a real position, so unlike altitude they carry no marker for a missing
 * value.
 */
package de.ellazo.objects;

/**
 * A named point of a GPX track. Its id is its title.
 */
public class GPXWaypoint {
	private String id;
	private String title;
	private double latitude;
	private double longitude;
	private int altitude = Integer.MAX_VALUE; // m, Integer.MAX_VALUE when unknown
	/**
	 * Transient, so Gson and Java serialization skip it; a waypoint read back from storage starts
	 * unchecked.
	 */
	private transient boolean checkedInListView;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public int getAltitude() {
		return altitude;
	}

	public void setAltitude(int altitude) {
		this.altitude = altitude;
	}

	public boolean isCheckedInListView() {
		return checkedInListView;
	}

	public void setCheckedInListView(boolean checkedInListView) {
		this.checkedInListView = checkedInListView;
	}
}
