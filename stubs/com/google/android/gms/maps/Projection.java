// Stand-in for the Google Maps Android API v2 (no renderer): screen <-> lat/lng for a camera and view size (Web Mercator, 256-px tiles, no bearing/tilt).
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {

	static final int TILE_SIZE = 256;

	private final CameraPosition mCamera;
	private final int mWidth;
	private final int mHeight;

	Projection(CameraPosition camera, int width, int height) {
		mCamera = camera;
		mWidth = width;
		mHeight = height;
	}

	/** World pixel x at zoom 0. */
	static double x(double longitude) {
		return (longitude + 180) / 360 * TILE_SIZE;
	}

	/** World pixel y at zoom 0. */
	static double y(double latitude) {
		double sin = Math.sin(Math.toRadians(latitude));
		return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * TILE_SIZE;
	}

	static LatLng latLng(double x, double y) {
		return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / TILE_SIZE)))), x / TILE_SIZE * 360 - 180);
	}

	public Point toScreenLocation(LatLng location) {
		double scale = Math.pow(2, mCamera.zoom);
		return new Point((int) Math.round((x(location.longitude) - x(mCamera.target.longitude)) * scale + mWidth / 2.0),
				(int) Math.round((y(location.latitude) - y(mCamera.target.latitude)) * scale + mHeight / 2.0));
	}

	/**
	 * Longitude is not wrapped, so points beyond the world's edge give values past ±180, unlike
	 * the real projection.
	 */
	public LatLng fromScreenLocation(Point point) {
		double scale = Math.pow(2, mCamera.zoom);
		return latLng(x(mCamera.target.longitude) + (point.x - mWidth / 2.0) / scale, y(mCamera.target.latitude) + (point.y - mHeight / 2.0) / scale);
	}

	public VisibleRegion getVisibleRegion() {
		LatLng nearLeft = fromScreenLocation(new Point(0, mHeight));
		LatLng farRight = fromScreenLocation(new Point(mWidth, 0));
		return new VisibleRegion(nearLeft, fromScreenLocation(new Point(mWidth, mHeight)), fromScreenLocation(new Point(0, 0)), farRight,
				new LatLngBounds(nearLeft, farRight));
	}
}
