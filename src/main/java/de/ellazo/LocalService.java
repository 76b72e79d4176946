package de.ellazo;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.os.Binder;
import android.os.IBinder;

import de.ellazo.objects.DetailedTourOrPoi;
import de.ellazo.outdoor.R;
import de.ellazo.utils.Log;

import java.util.Iterator;
import java.util.Set;

/**
 * Tracks the user against a set of points and posts one notification per point once a precise fix
 * lands within 50 m of it.
 */
public class LocalService extends Service implements LocationManagement.OnNewLocationListener {

	// This is the object that receives interactions from clients.
	private final LocalBinder localBinder = new LocalBinder();
	/** The notification manager */
	private NotificationManager notificationManager;
	/** The notification being shown */
	private Notification notification;
	private Intent notificationIntent;
	private Set<DetailedTourOrPoi> elements;
	private int NOTIFICATION_ICON;
	private ServiceCallback callbackListener;

	/**
	 * Class for clients to access. Because we know this service always runs in
	 * the same process as its clients, we don't need to deal with IPC.
	 */
	public class LocalBinder extends Binder {
		public LocalService getService() {
			return LocalService.this;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		notification = new Notification();
		notificationIntent = new Intent(this, MainActivity.class);

		if (MyApplication.getAppContext().getResources().getBoolean(R.bool.winter)) {
			NOTIFICATION_ICON = R.drawable.app_icon_winter;
		} else {
			NOTIFICATION_ICON = R.drawable.app_icon;
		}

		notification.icon = NOTIFICATION_ICON;
		notification.defaults = Notification.DEFAULT_ALL;
		notification.when = System.currentTimeMillis();
		// Tapping the notification dismisses it.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
	}

	@Override
	public void onDestroy() {
		// Unregisters from the singleton so it stops calling a destroyed service. This also ends
		// this service's share of accurate tracking.
		LocationManagement.instance().removeOnNewLocationListener(this);
		super.onDestroy();
	}

	/**
	 * When binding to the service, we return the local binder giving access
	 * to this service.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return localBinder;
	}
	
	/**
	 * To enable the gps - externaly
	 */
	public void startProximityAlert(Set<DetailedTourOrPoi> mediaPoisWithGpx, int thisCase, String topicUrl) {
		// prepare notification
		notificationIntent.putExtra("ACTIVITY_MODE", thisCase);
		notificationIntent.putExtra("topicUrl", topicUrl);
		// register for location updates
		if (mediaPoisWithGpx != null  && mediaPoisWithGpx.size() > 0) {
			Log.d(getClass(), mediaPoisWithGpx.size() + " mediapois prepared");
			// The set is kept by reference and reached points are removed from it, so the caller's
			// set shrinks too.
			this.elements = mediaPoisWithGpx;
			// enable gps; drop any earlier registration first so this service is listed only once
			LocationManagement.instance().removeOnNewLocationListener(this);
			LocationManagement.instance().setOnNewLocationListener(this);
			// Must come after setOnNewLocationListener, because enableAccurateTracking ignores
			// callers that are not registered.
			LocationManagement.instance().enableAccurateTracking(this);
			LocationManagement.instance().isGpsProviderEnabled();
		} else {
			if(callbackListener != null) {
				callbackListener.unbindMe();
			}
			// eventuell einen Hinweis das kein ort geladen wurde, oder geometrie falsch ist
		}
	}

	/**
	 * interface methods for gps location listener
	 */
	@Override
	public void onNewGPSLocation(Location location) {
		// Fixes without an accuracy, or with a radius above 20 m, are ignored entirely.
		if (location.hasAccuracy() && location.getAccuracy() <= 20) {
			// check if a proximity alert is given
			Iterator<DetailedTourOrPoi> it = elements.iterator();
			while (it.hasNext()) {
				DetailedTourOrPoi mediaPoi = it.next();
				Location tmpLoc = new Location("");
				tmpLoc.setLatitude(mediaPoi.getLatitude());
				tmpLoc.setLongitude(mediaPoi.getLongitude());
				// distanceTo is in meters, so this is a 50 m radius.
				if (location.distanceTo(tmpLoc) <= 50) {
					// TODO: in liste merken, aktualisieren und prüfen ob der radius verlassen wird
					it.remove();
					// notify user
					notificationIntent.putExtra("objectId", mediaPoi.getId());
					notificationIntent.putExtra("headerText", mediaPoi.getTitle());
					// The id hash serves as both request code and notification id. Each point then
					// gets its own PendingIntent with its own extras and its own notification
					// instead of replacing the previous one.
					int requestId = mediaPoi.getId().hashCode();
					int notificationID = mediaPoi.getId().hashCode();
					PendingIntent contentIntent = PendingIntent.getActivity(this, requestId, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
					// trigger notification
					notification.setLatestEventInfo(this, mediaPoi.getTitle(), "", contentIntent); // TODO: header "POI"
					notificationManager.notify(notificationID, notification);
				}
			}
			// Once every point has been reached, the client is asked to unbind.
			if(elements.size()==0) {
				// user hat alles erreicht
				if(callbackListener != null) {
					callbackListener.unbindMe();
				}
			}
		}
	}

	@Override
	public void onNewNetworkLocation(Location location) {

	}
	
	/**
	 * Implemented by the binding client, which unbinds when the service has nothing left to track.
	 */
	public interface ServiceCallback {
		public void unbindMe();
	}
	
	public void registerCallback(ServiceCallback callback) {
		callbackListener = callback;
	}
	
	public void unregisterCallback() {
		callbackListener = null;
	}
}
