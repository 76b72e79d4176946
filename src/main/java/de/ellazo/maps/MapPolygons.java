/*
 * Turns fixed lat/lon outlines into Polygon objects in integer microdegrees. getArea picks the
 * outline by layer type, and the public methods wrap it as a positive, negative, inner or outer
 * area. Every call builds new Polygon objects, and null is returned for layers without an outline.
 */
package de.ellazo.maps;

/**
 * Coarse area outlines (lat/lon pairs in degrees) that limit layers bound to a region.
 */
public class MapPolygons {

	// Germany, Austria, Switzerland and South Tyrol/Trentino, covered by the own summer and winter maps
	private static final double[] ALPS_REGION = {
		54.91, 8.60, 54.45, 11.05, 54.70, 13.40, 53.95, 14.25, 52.50, 14.65, 51.05, 15.05,
		50.85, 14.30, 50.30, 12.10, 49.30, 12.60, 48.80, 13.80, 48.95, 15.00, 48.80, 16.95,
		48.00, 17.15, 47.00, 16.50, 46.65, 16.00, 46.40, 14.55, 46.60, 12.55, 46.10, 11.95,
		45.70, 11.00, 45.85, 10.45, 46.30, 9.40, 45.82, 9.03, 45.93, 7.87, 45.92, 7.04,
		46.13, 6.80, 46.13, 5.96, 46.80, 6.45, 47.50, 6.90, 47.59, 7.59, 48.97, 8.23,
		49.15, 6.60, 49.50, 6.37, 50.10, 6.10, 50.75, 6.00, 51.80, 5.90, 52.40, 7.00,
		53.30, 7.20, 53.70, 7.00 };

	// Switzerland and Liechtenstein, covered by swisstopo
	private static final double[] SWITZERLAND = {
		47.59, 7.59, 47.81, 8.65, 47.66, 9.17, 47.48, 9.56, 47.27, 9.53, 47.05, 9.62,
		46.95, 9.87, 46.99, 10.39, 46.87, 10.47, 46.62, 10.49, 46.36, 10.16, 46.23, 10.16,
		46.30, 9.40, 46.00, 9.00, 45.82, 9.03, 46.00, 8.75, 46.10, 8.45, 45.93, 7.87,
		45.92, 7.04, 46.13, 6.80, 46.13, 5.96, 46.38, 6.15, 46.80, 6.45, 47.08, 6.95,
		47.50, 6.95, 47.50, 7.50 };

	private static Polygon toPolygon(double[] latLon) {
		// Values are flattened as lat, lon pairs, so 2n values give n corners; a stray last value
		// is dropped.
		int sides = latLon.length / 2;
		int[] lat = new int[sides];
		int[] lon = new int[sides];
		for (int i = 0; i < sides; i++) {
			// Converts degrees to microdegrees: 46.5 becomes 46500000, and the cast drops any
			// remaining fraction.
			lat[i] = (int) (latLon[2 * i] * 1E6);
			lon[i] = (int) (latLon[2 * i + 1] * 1E6);
		}
		return new Polygon(lat, lon, sides);
	}

	/**
	 * The bounding box of an outline, widened by margin degrees on every side.
	 */
	private static Polygon toBox(double[] latLon, double margin) {
		// Starts from the opposite extremes so the first point sets all four bounds.
		double s = 90, n = -90, w = 180, e = -180;
		for (int i = 0; i < latLon.length; i += 2) {
			s = Math.min(s, latLon[i]);
			n = Math.max(n, latLon[i]);
			w = Math.min(w, latLon[i + 1]);
			e = Math.max(e, latLon[i + 1]);
		}
		// Corners run south-west, north-west, north-east, south-east. For SWITZERLAND with margin
		// 1.0, the box spans 44.82 to 48.81 latitude and 4.96 to 11.49 longitude.
		return toPolygon(new double[] { s - margin, w - margin, n + margin, w - margin, n + margin, e + margin, s - margin, e + margin });
	}

	private static double[] getArea(MapLayerType type) {
		switch (type) {
		case OUTDOORACTIVE_SUMMER:
		case OUTDOORACTIVE_WINTER:
			return ALPS_REGION;
		case SWISSTOPO:
			return SWITZERLAND;
		default:
			return null;
		}
	}

	/**
	 * Areas where tiles of the sub layer are not served because the main layer covers them.
	 */
	public static Polygon[] getNegativePolygons(MapLayerType main, MapLayerType sub) {
		double[] area = getArea(main);
		// Only the two OSM sub layers are cut out, and only where the main layer has an outline.
		// For example, main SWISSTOPO with sub ALPSTEIN_OSM gives the Swiss outline.
		if (area == null || (sub != MapLayerType.ALPSTEIN_OSM && sub != MapLayerType.ALPSTEIN_OSM_WINTER)) {
			return null;
		}
		return new Polygon[] { toPolygon(area) };
	}

	/**
	 * Areas outside of which tiles of the layer are not served.
	 */
	public static Polygon[] getPositivePolygons(MapLayerType type) {
		// Only SWISSTOPO is confined; every other type gets null.
		return type == MapLayerType.SWISSTOPO ? new Polygon[] { toPolygon(SWITZERLAND) } : null;
	}

	/**
	 * Areas shown with the layer's own tiles only.
	 */
	public static Polygon[] getInnerPolygons(MapLayerType type) {
		double[] area = getArea(type);
		return area == null ? null : new Polygon[] { toPolygon(area) };
	}

	/**
	 * Areas around the inner ones where the layer's own tiles and OSM tiles are mixed.
	 */
	public static Polygon[] getOuterPolygons(MapLayerType type) {
		double[] area = getArea(type);
		// The box encloses every outline point with a one-degree margin, so the inner outline
		// always lies inside the outer one.
		return area == null ? null : new Polygon[] { toBox(area, 1.0) };
	}
}
