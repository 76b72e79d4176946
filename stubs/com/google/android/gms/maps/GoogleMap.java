// Stand-in for the Google Maps Android API v2 (no renderer): keeps what the app sets, and lets tests fire the user's gestures.
package com.google.android.gms.maps;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

	public static final int MAP_TYPE_NONE = 0;
	public static final int MAP_TYPE_NORMAL = 1;
	public static final int MAP_TYPE_SATELLITE = 2;
	public static final int MAP_TYPE_TERRAIN = 3;

	private static final float MIN_ZOOM = 2;
	private static final float MAX_ZOOM = 21;

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnMapLongClickListener {
		void onMapLongClick(LatLng point);
	}

	public interface OnMarkerDragListener {
		void onMarkerDragStart(Marker marker);

		void onMarkerDrag(Marker marker);

		void onMarkerDragEnd(Marker marker);
	}

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	public interface CancelableCallback {
		void onFinish();

		void onCancel();
	}

	/** The map's view, set by SupportMapFragment; its size drives the projection. */
	View mView;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final UiSettings mUiSettings = new UiSettings();
	private final List<Marker> mMarkers = new ArrayList<Marker>();
	private final List<Polyline> mPolylines = new ArrayList<Polyline>();
	private final List<TileOverlay> mTileOverlays = new ArrayList<TileOverlay>();
	private CameraPosition mCamera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM, 0, 0);
	private int mMapType = MAP_TYPE_NORMAL;
	private LocationSource mLocationSource;
	private boolean mMyLocationEnabled;
	private Location mMyLocation;

	private OnCameraChangeListener mOnCameraChangeListener;
	private OnInfoWindowClickListener mOnInfoWindowClickListener;
	private OnMarkerClickListener mOnMarkerClickListener;
	private OnMapLongClickListener mOnMapLongClickListener;
	private OnMarkerDragListener mOnMarkerDragListener;
	private InfoWindowAdapter mInfoWindowAdapter;

	GoogleMap() {
	}

	public CameraPosition getCameraPosition() {
		return mCamera;
	}

	/** Jumps at once (zoom kept in 2..21); the camera-change listener is told from the main looper. */
	public void moveCamera(CameraUpdate update) {
		CameraPosition c = update.mStep.apply(mCamera, mView.getWidth(), mView.getHeight());
		// Zoom limits here are always 2 and 21, whereas the real map's limits depend on the map
		// type and the place shown.
		mCamera = new CameraPosition(c.target, Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, c.zoom)), c.tilt, c.bearing);
		mHandler.post(() -> {
			if (mOnCameraChangeListener != null) {
				mOnCameraChangeListener.onCameraChange(mCamera);
			}
		});
	}

	/**
	 * Jumps at once, just as moveCamera does, whereas the real map animates the move.
	 */
	public void animateCamera(CameraUpdate update) {
		moveCamera(update);
	}

	/**
	 * Ignores durationMs and always posts onFinish, never onCancel, unlike the real map, which
	 * animates and can cancel the move.
	 */
	public void animateCamera(CameraUpdate update, int durationMs, final CancelableCallback callback) {
		moveCamera(update);
		if (callback != null) {
			mHandler.post(callback::onFinish);
		}
	}

	public Projection getProjection() {
		return new Projection(mCamera, mView.getWidth(), mView.getHeight());
	}

	public UiSettings getUiSettings() {
		return mUiSettings;
	}

	public int getMapType() {
		return mMapType;
	}

	public void setMapType(int type) {
		mMapType = type;
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(mMarkers, options);
		mMarkers.add(marker);
		return marker;
	}

	public Polyline addPolyline(PolylineOptions options) {
		Polyline polyline = new Polyline(mPolylines, options);
		mPolylines.add(polyline);
		return polyline;
	}

	public TileOverlay addTileOverlay(TileOverlayOptions options) {
		TileOverlay overlay = new TileOverlay(mTileOverlays, options);
		mTileOverlays.add(overlay);
		return overlay;
	}

	/**
	 * The real GoogleMap has no such getter; this one hands out the live list, as do the two
	 * getters below.
	 */
	public List<Marker> getMarkers() {
		return mMarkers;
	}

	public List<Polyline> getPolylines() {
		return mPolylines;
	}

	public List<TileOverlay> getTileOverlays() {
		return mTileOverlays;
	}

	/** While my-location is on, the source is active and its fixes become getMyLocation(). */
	public void setLocationSource(LocationSource source) {
		boolean enabled = mMyLocationEnabled;
		setMyLocationEnabled(false);
		mLocationSource = source;
		setMyLocationEnabled(enabled);
	}

	/**
	 * Without a LocationSource this only sets the flag, and getMyLocation() stays null; the real
	 * map then uses its built-in provider.
	 */
	public void setMyLocationEnabled(boolean enabled) {
		if (mLocationSource != null && enabled != mMyLocationEnabled) {
			if (enabled) {
				mLocationSource.activate(location -> mMyLocation = location);
			} else {
				mLocationSource.deactivate();
			}
		}
		mMyLocationEnabled = enabled;
	}

	public boolean isMyLocationEnabled() {
		return mMyLocationEnabled;
	}

	public Location getMyLocation() {
		return mMyLocation;
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		mOnCameraChangeListener = listener;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		mOnInfoWindowClickListener = listener;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		mOnMarkerClickListener = listener;
	}

	public void setOnMapLongClickListener(OnMapLongClickListener listener) {
		mOnMapLongClickListener = listener;
	}

	public void setOnMarkerDragListener(OnMarkerDragListener listener) {
		mOnMarkerDragListener = listener;
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		mInfoWindowAdapter = adapter;
	}

	/** The view the adapter gives for the marker's info window; null means the default window. */
	public View renderInfoWindow(Marker marker) {
		if (mInfoWindowAdapter == null) {
			return null;
		}
		View view = mInfoWindowAdapter.getInfoWindow(marker);
		return view != null ? view : mInfoWindowAdapter.getInfoContents(marker);
	}

	/** A tap on the map closes the open info window. */
	public void performMapClick(LatLng point) {
		for (Marker marker : mMarkers) {
			marker.hideInfoWindow();
		}
	}

	public void performMapLongClick(LatLng point) {
		if (mOnMapLongClickListener != null) {
			mOnMapLongClickListener.onMapLongClick(point);
		}
	}

	/** Unless the listener consumes the click, the info window opens and the camera centres on the marker. */
	public boolean performMarkerClick(Marker marker) {
		if (mOnMarkerClickListener != null && mOnMarkerClickListener.onMarkerClick(marker)) {
			return true;
		}
		marker.showInfoWindow();
		animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
		return false;
	}

	public void performInfoWindowClick(Marker marker) {
		if (mOnInfoWindowClickListener != null) {
			mOnInfoWindowClickListener.onInfoWindowClick(marker);
		}
	}

	/** Drags a draggable marker to the point: start, move, end. */
	public void performMarkerDrag(Marker marker, LatLng to) {
		if (!marker.isDraggable()) {
			return;
		}
		if (mOnMarkerDragListener != null) {
			mOnMarkerDragListener.onMarkerDragStart(marker);
		}
		marker.setPosition(to);
		if (mOnMarkerDragListener != null) {
			mOnMarkerDragListener.onMarkerDrag(marker);
			mOnMarkerDragListener.onMarkerDragEnd(marker);
		}
	}
}
