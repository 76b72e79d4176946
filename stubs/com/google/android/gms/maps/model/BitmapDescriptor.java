// Stand-in for the Google Maps Android API v2 (no renderer): keeps the marker image it was made from.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {

	final Bitmap mBitmap;
	final int mResourceId;

	BitmapDescriptor(Bitmap bitmap, int resourceId) {
		mBitmap = bitmap;
		mResourceId = resourceId;
	}
}
