/*
 * Adds track contents and recording statistics to the detailed tour. Every statistic is stored as
 * callers set it; the class derives none of them and does not check that they agree, for instance
 * that minAltitude is at most maxAltitude. Waypoints and images sit in separate lists that may be
 * null, and getGpxItems joins them into one.
 */
package de.ellazo.objects;

import java.util.ArrayList;

/**
 * A recorded or imported GPX track with its waypoints, images and recording statistics. Stored
 * as "<name>.tour/tour" next to the exported "<name>.gpx".
 */
public class GPXTrack extends DetailedTourOrPoi {
	private ArrayList<GPXWaypoint> gpxWaypoints;
	private ArrayList<GPXImage> gpxImages;
	private String geometryTemplate;
	private int recordingTime; // s
	private int movementTime; // s
	private double totalAverageSpeed; // km/h
	private double averageSpeed; // km/h
	private float maxSpeed; // km/h
	private double minAltitude;
	private double maxAltitude;
	private float gpsTimestamp; // s since 1970

	public ArrayList<GPXWaypoint> getGpxWaypoints() {
		return gpxWaypoints;
	}

	public void setGpxWaypoints(ArrayList<GPXWaypoint> gpxWaypoints) {
		this.gpxWaypoints = gpxWaypoints;
	}

	public ArrayList<GPXImage> getGpxImages() {
		return gpxImages;
	}

	public void setGpxImages(ArrayList<GPXImage> gpxImages) {
		this.gpxImages = gpxImages;
	}

	/**
	 * A new list of all waypoints followed by all images; changing it leaves the track as it is.
	 */
	public ArrayList<GPXWaypoint> getGpxItems() {
		// Elements are the track's own objects, so changing an item, such as its checked flag,
		// also changes the track. Null lists add nothing: with two waypoints and a null image list
		// the result has size two, and with neither list it is empty.
		ArrayList<GPXWaypoint> items = new ArrayList<GPXWaypoint>();
		if (gpxWaypoints != null)
			items.addAll(gpxWaypoints);
		if (gpxImages != null)
			items.addAll(gpxImages);
		return items;
	}

	public String getGeometryTemplate() {
		return geometryTemplate;
	}

	public void setGeometryTemplate(String geometryTemplate) {
		this.geometryTemplate = geometryTemplate;
	}

	public int getRecordingTime() {
		return recordingTime;
	}

	public void setRecordingTime(int recordingTime) {
		this.recordingTime = recordingTime;
	}

	public int getMovementTime() {
		return movementTime;
	}

	public void setMovementTime(int movementTime) {
		this.movementTime = movementTime;
	}

	public double getTotalAverageSpeed() {
		return totalAverageSpeed;
	}

	public void setTotalAverageSpeed(double totalAverageSpeed) {
		this.totalAverageSpeed = totalAverageSpeed;
	}

	public double getAverageSpeed() {
		return averageSpeed;
	}

	public void setAverageSpeed(double averageSpeed) {
		this.averageSpeed = averageSpeed;
	}

	public float getMaxSpeed() {
		return maxSpeed;
	}

	public void setMaxSpeed(float maxSpeed) {
		this.maxSpeed = maxSpeed;
	}

	public double getMinAltitude() {
		return minAltitude;
	}

	public void setMinAltitude(double minAltitude) {
		this.minAltitude = minAltitude;
	}

	public double getMaxAltitude() {
		return maxAltitude;
	}

	public void setMaxAltitude(double maxAltitude) {
		this.maxAltitude = maxAltitude;
	}

	/**
	 * Ascent and descent are inherited fields written directly; this class declares no getters for
	 * them, so reading them goes through DetailedTourOrPoi.
	 */
	public void setAscent(int ascent) {
		this.ascent = ascent;
	}

	public void setDescent(int descent) {
		this.descent = descent;
	}

	public float getGpsTimestamp() {
		return gpsTimestamp;
	}

	public void setGpsTimestamp(float gpsTimestamp) {
		this.gpsTimestamp = gpsTimestamp;
	}
}
