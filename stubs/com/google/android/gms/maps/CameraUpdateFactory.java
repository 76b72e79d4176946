// Stand-in for the Google Maps Android API v2 (no renderer): camera changes computed in Web Mercator.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

	public static CameraUpdate newLatLng(final LatLng latLng) {
		return new CameraUpdate((from, width, height) -> new CameraPosition(latLng, from.zoom, from.tilt, from.bearing));
	}

	public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom) {
		return new CameraUpdate((from, width, height) -> new CameraPosition(latLng, zoom, from.tilt, from.bearing));
	}

	public static CameraUpdate zoomTo(final float zoom) {
		return new CameraUpdate((from, width, height) -> new CameraPosition(from.target, zoom, from.tilt, from.bearing));
	}

	public static CameraUpdate newCameraPosition(final CameraPosition cameraPosition) {
		return new CameraUpdate((from, width, height) -> cameraPosition);
	}

	/** Needs the map laid out, as the real one does. */
	public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
		return new CameraUpdate((from, width, height) -> {
			if (width == 0 || height == 0) {
				throw new IllegalStateException("Map size can't be 0. Most likely, layout has not yet occured for the map view.");
			}
			return fit(bounds, width, height, padding);
		});
	}

	public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int width, final int height, final int padding) {
		return new CameraUpdate((from, mapWidth, mapHeight) -> fit(bounds, width, height, padding));
	}

	/** Centres the bounds and takes the largest zoom at which they fit into the padded box; bearing and tilt become 0. */
	private static CameraPosition fit(LatLngBounds bounds, int width, int height, int padding) {
		double west = Projection.x(bounds.southwest.longitude), east = Projection.x(bounds.northeast.longitude);
		if (east < west) {
			east += Projection.TILE_SIZE;
		}
		double north = Projection.y(bounds.northeast.latitude), south = Projection.y(bounds.southwest.latitude);
		// The zoom is not capped: bounds of a single point give infinite zoom here, while Google
		// Maps keeps zoom within its maximum.
		double scale = Math.min((width - 2 * padding) / (east - west), (height - 2 * padding) / (south - north));
		return new CameraPosition(Projection.latLng((west + east) / 2, (north + south) / 2), (float) (Math.log(scale) / Math.log(2)), 0, 0);
	}
}
