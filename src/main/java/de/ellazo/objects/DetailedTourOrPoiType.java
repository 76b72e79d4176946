/*
 * Names the stored type values and tests a type string by exact, case-sensitive comparison; null
 * or unknown strings count as neither tour nor POI.
 */
package de.ellazo.objects;

/**
 * The values of TourOrPoi.type, spelled as stored.
 */
public enum DetailedTourOrPoiType {
	tour, routingTour, gpxtrack, skiresort, poi;

	/**
	 * Web tours, planned routes and GPX tracks are all lines.
	 */
	public static boolean isTour(String type) {
		return tour.name().equals(type) || routingTour.name().equals(type) || gpxtrack.name().equals(type);
	}

	public static boolean isPoi(String type) {
		return poi.name().equals(type);
	}
}
