/*
 * Read-only coordinates that read 0.0 when not provided.
 */
package de.ellazo.objects;

/**
 * Start of a web tour.
 */
public class StartingPoint {
	private double lat;
	private double lon;

	public double getLat() {
		return lat;
	}

	public double getLon() {
		return lon;
	}
}
