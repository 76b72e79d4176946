/*
 * Keeps one shared location source for the app. It registers for GPS and network updates, stores
 * the newest accepted fix in CURRENT_LOCATION, and forwards it to one map LocationSource listener
 * and to a list of OnNewLocationListener objects. GPS normally runs at a five-minute minimum
 * interval. While at least one registered caller requests accurate tracking, GPS runs at one
 * second. Callers must register with setOnNewLocationListener before enableAccurateTracking.
 */
package de.ellazo;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.google.android.gms.maps.LocationSource;

import de.ellazo.utils.Log;

import java.util.ArrayList;

public class LocationManagement implements LocationSource {
	
	/**
	 * Minimum gap in ms between accepted GPS fixes, enforced in the GPS listener on top of the
	 * provider's own interval.
	 */
	private static final long GPS_INTERVALL = 500; //anpassen? in ms
	private static final long MINTIME_SHORT = 1000;  // 1s
	private static final long MINTIME_LONG = 300000; // 5min
	
	/**
	 * Created lazily by instance(). Creating it starts location updates, so the application
	 * context must already be available.
	 */
	private static LocationManagement unique = null;
	private LocationManager locationManager;
	private LocationListener gpsLocationListener;
	private LocationListener networkLocationListener;
	private long lastGpsFix = -1;
	private ArrayList<OnNewLocationListener> onNewLocationListeners;
	private ArrayList<OnNewLocationListener> accurateListeners;
	private OnLocationChangedListener onLocationChangedListener;
	public static Location CURRENT_LOCATION =  null;

	private LocationManagement() {
		super();
		onNewLocationListeners = new ArrayList<OnNewLocationListener>();
		accurateListeners = new ArrayList<OnNewLocationListener>();
		startLocationObserving();
	}
	
	public static LocationManagement instance() {
		if(unique == null) {
			unique = new LocationManagement();
		} 
		return unique;
	}
	
	private void startLocationObserving() {
		locationManager = (LocationManager) MyApplication.getAppContext().getSystemService(Context.LOCATION_SERVICE);
		gpsLocationListener = new LocationListener() {
			public void onLocationChanged(Location location) {
				// allow only an intervall of 0,5s between each locationupdate 
				// and maybe squaremean of the last accurateness
				// write own locationProvider that cumulates these changes TODO: !!!
				if(lastGpsFix < System.currentTimeMillis() - GPS_INTERVALL) {
					lastGpsFix = System.currentTimeMillis();
					Log.e(LocationManagement.class, "Debug: intervall passed, accepting new gps fix");
					CURRENT_LOCATION = location;
					// publish to all listeners
					if(onLocationChangedListener != null) {
						onLocationChangedListener.onLocationChanged(CURRENT_LOCATION);
					}
					// publish to all OnNewLocationListener
					for (OnNewLocationListener listener : new ArrayList<OnNewLocationListener>(onNewLocationListeners)) {
						if(listener != null) {
							listener.onNewGPSLocation(location);
							listener.onNewNetworkLocation(location);
						}
					}
				}
			}
			public void onProviderDisabled(String provider) {}			
			public void onProviderEnabled(String provider) {}
			public void onStatusChanged(String provider, int status, Bundle extras) {}
		};
		
		networkLocationListener = new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				// A network fix replaces the current location only if there is none yet, if it has
				// an accuracy and the current one has none, or if its accuracy radius is smaller.
				// With a current fix of 30 m, a 25 m fix replaces it and a 40 m fix is ignored.
				// GPS fixes replace it whatever their accuracy.
				if(CURRENT_LOCATION == null
						|| (location.hasAccuracy() && !CURRENT_LOCATION.hasAccuracy())
						|| (location.hasAccuracy() && CURRENT_LOCATION.hasAccuracy() && location.getAccuracy() < CURRENT_LOCATION.getAccuracy()) ) {
					CURRENT_LOCATION = location;
					// publish to all listeners
					if(onLocationChangedListener != null) {
						onLocationChangedListener.onLocationChanged(CURRENT_LOCATION);
					}
					// publish to all OnNewLocationListener
					for (OnNewLocationListener listener : new ArrayList<OnNewLocationListener>(onNewLocationListeners)) {
						if(listener != null) {
							listener.onNewNetworkLocation(location);
						}
					}
				}
			}
			public void onProviderDisabled(String provider) {}			
			public void onProviderEnabled(String provider) {}
			public void onStatusChanged(String provider, int status, Bundle extras) {}
		};
		
		// Both providers start on the slow interval. A provider missing on the device throws
		// IllegalArgumentException, which is printed so that the other provider still registers.
		try {
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MINTIME_LONG, 0, gpsLocationListener);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		
		try {
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, MINTIME_LONG, 0, networkLocationListener);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}

	}
	
	public boolean enableAccurateTracking(OnNewLocationListener caller) {
		// Callers not in the listener list get false and change nothing. The caller is added
		// without a duplicate check, so two calls need two disableAccurateTracking calls before
		// GPS slows down.
		if(onNewLocationListeners.contains(caller)) {
			// announce me
			accurateListeners.add(caller);
			// Only the first accurate caller re-registers GPS at 1 s, and later callers share that
			// rate.
			if(accurateListeners.size() == 1) {
				// gps anschalten, read from listener
				locationManager.removeUpdates(gpsLocationListener);
				try {
					locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MINTIME_SHORT, 0, gpsLocationListener);
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				}
			}
			// The result only tells whether GPS is switched on, not whether a fix exists.
			return isGpsProviderEnabled();
		}
		return false;
	}

	public void disableAccurateTracking(OnNewLocationListener caller) {
		// GPS returns to the five-minute interval only when the last accurate caller leaves. A
		// caller not in the list changes nothing.
		if(accurateListeners.remove(caller) && accurateListeners.size() == 0) {
			// back to slow gps updates
			locationManager.removeUpdates(gpsLocationListener);
			try {
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MINTIME_LONG, 0, gpsLocationListener);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * return the last known location
	 */
	public Location getLastKnownLocation() {
		Location lastKnownLocation;
		// Prefers the fix this class accepted, then the platform's last GPS fix, then its last
		// network fix. Returns null if none of them exists.
		if(CURRENT_LOCATION != null) {
			lastKnownLocation = CURRENT_LOCATION;
		} else {
			// receive last known gps
			lastKnownLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if(lastKnownLocation == null) {
				// fall back to last known network location
				lastKnownLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			}
		}
		return lastKnownLocation;
	}
	
	public boolean isGpsProviderEnabled() {
		return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	/**
	 * Add a listener that is fired if a new gps location arrives. If only accurate location is needed, use
	 * {@link #enableAccurateTracking(OnNewLocationListener caller)}
	 */
	public void setOnNewLocationListener(OnNewLocationListener onNewLocationListener) {
		onNewLocationListeners.add(onNewLocationListener);
	}

	public void removeOnNewLocationListener(OnNewLocationListener onNewLocationListener) {
		// Disabling first lets the GPS rate drop if this was the last accurate caller.
		disableAccurateTracking(onNewLocationListener);
		onNewLocationListeners.remove(onNewLocationListener);
	}
	
	/**
	 * removes and destroys location listeners - ALL other 
	 */
	public void removeAllOnNewLocationListeners() {
		// Clears both lists and forces GPS back to the slow interval. The map listener set through
		// activate stays.
		onNewLocationListeners.clear();
		accurateListeners.clear();
		locationManager.removeUpdates(gpsLocationListener);
		try {
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MINTIME_LONG, 0, gpsLocationListener);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
	}

	public String getCoordinateDegreesString(double coordinate) {
		// converts decimal degrees into a degrees/minutes/seconds string
		double direction = coordinate < 0 ? -1 : 1;
		coordinate = Math.abs(coordinate);
		double degrees = Math.floor(coordinate);
		String degreeString = (direction < 0 ? "-" : "") + Integer.toString((int) degrees);
		degreeString += "° ";
		double coordinaterest = coordinate - degrees;
		coordinaterest = coordinaterest - Math.floor(coordinaterest);
		double minutes = Math.floor(coordinaterest * 60);
		coordinaterest = ((coordinaterest * 60) - minutes);
		degreeString += Integer.toString((int) minutes);
		degreeString += "' ";
		double seconds = (coordinaterest * 60);
		degreeString += Integer.toString((int) seconds);
		degreeString += "\"";
		return degreeString;
	}

	public interface OnNewLocationListener {

		public void onNewGPSLocation(Location location);
		public void onNewNetworkLocation(Location location);
		
	}

	/**
	 * Called when a map starts using this source. It pushes the last known location at once, if
	 * there is one, so the map need not wait for the next fix.
	 */
	public void activate(OnLocationChangedListener listener) {
		onLocationChangedListener = listener;
		Location l = getLastKnownLocation();
		if(l != null) {
			onLocationChangedListener.onLocationChanged(l);
		}
	}

	public void deactivate() {
		onLocationChangedListener = null;
	}
}
