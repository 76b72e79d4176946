// Stand-in for the Google Maps Android API v2 (no renderer): a lat/lng box, which may cross the 180th meridian.
package com.google.android.gms.maps.model;

public final class LatLngBounds {

	public final LatLng southwest;
	public final LatLng northeast;

	public LatLngBounds(LatLng southwest, LatLng northeast) {
		this.southwest = southwest;
		this.northeast = northeast;
	}

	public boolean contains(LatLng point) {
		double lng = point.longitude;
		return southwest.latitude <= point.latitude && point.latitude <= northeast.latitude
				&& (southwest.longitude <= northeast.longitude ? southwest.longitude <= lng && lng <= northeast.longitude
						: southwest.longitude <= lng || lng <= northeast.longitude);
	}

	public static Builder builder() {
		return new Builder();
	}

	public static final class Builder {

		private double mSouth = Double.POSITIVE_INFINITY, mNorth = Double.NEGATIVE_INFINITY;
		private double mWest = Double.POSITIVE_INFINITY, mEast = Double.NEGATIVE_INFINITY;

		public Builder include(LatLng point) {
			mSouth = Math.min(mSouth, point.latitude);
			mNorth = Math.max(mNorth, point.latitude);
			mWest = Math.min(mWest, point.longitude);
			mEast = Math.max(mEast, point.longitude);
			return this;
		}

		/**
		 * With no points this gives infinite corners, where the real build() throws; longitudes
		 * are a plain min and max.
		 */
		public LatLngBounds build() {
			return new LatLngBounds(new LatLng(mSouth, mWest), new LatLng(mNorth, mEast));
		}
	}
}
