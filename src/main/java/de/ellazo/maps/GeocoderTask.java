/*
 * Runs a Geocoder lookup off the UI thread, either a reverse lookup from a Location or a search by
 * text, while showing a delayed progress dialog. params[0] must be TYPE_FROM_LOCATION or
 * TYPE_FROM_STRING, and params[1] must be the matching Location or String. onPreExecute arms a
 * timer that shows a cancellable loading dialog only if the lookup is still running after
 * PROGRESS_TIMER ms. onPostExecute stops the timer and hides the dialog. Because the lifecycle
 * methods are final, subclasses hook in through doInBackgroundWrapped and onPostExecuteWrapped.
 */
package de.ellazo.maps;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;

import de.ellazo.MyApplication;
import de.ellazo.outdoor.R;
import de.ellazo.utils.Log;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class GeocoderTask extends AsyncTask<Object, Void, List<Address>> {


	public static final int TYPE_FROM_LOCATION = 0;
	public static final int TYPE_FROM_STRING = 1;
	
	protected List<Address> geocodingResult = null;
	protected Location inputLocation;
	protected String inputString;
	
	private Activity owner;
	private Geocoder geocoder;

	private ProgressDialog progressDialog;
	private Timer progressTimer;
	
	private int type = -1;
	private final int PROGRESS_TIMER = 400;
	/**
	 * Set while the lookup runs; the timer checks it so that the dialog is not opened after the
	 * result has arrived.
	 */
	private boolean ON_PROGRESS = false;
	
	public GeocoderTask(Activity owner) {
		this.owner = owner;
		geocoder = new Geocoder(owner, Locale.getDefault());
	}
	
	@SuppressLint("NewApi")
	public void executeWrapped(Object ... params) {
		// From Honeycomb on, plain execute runs tasks one after another; the thread pool executor
		// lets several lookups run in parallel.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
		} else {
			this.execute(params);
		}
	}
	
	@Override
	protected final void onPreExecute() {
		ON_PROGRESS = true;
		progressTimer = new Timer();
		// The delay means lookups finishing within 400 ms never show the dialog.
		progressTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				if (ON_PROGRESS) {
					// The timer fires on its own thread, so the dialog is created on the UI
					// thread.
					owner.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Cancelling only dismisses the dialog; the lookup keeps running and
							// onPostExecute still follows.
							progressDialog = ProgressDialog.show(owner, "", MyApplication.getAppContext().getString(R.string._Wird_geladen_____), true, true, new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {
									dialog.dismiss();
								}
							});
						}
					});
				}
			}
		}, PROGRESS_TIMER);
	}

	@Override
	protected final List<Address> doInBackground(Object... params) {
		// A type other than the two constants matches no case, so addresses stays null.
		this.type = (Integer) params[0];
		List<Address> addresses = null;
		
		switch (type) {
			case TYPE_FROM_LOCATION:
				// type should be 0
				inputLocation = (Location) params[1];
				try {
					// Asks for at most one address; on IOException the trace is printed and the
					// result stays null.
					addresses = geocoder.getFromLocation(inputLocation.getLatitude(), inputLocation.getLongitude(), 1);
				} catch (IOException e) {
					e.printStackTrace();
				}
				break;		
			case TYPE_FROM_STRING:
				// type should be 1
				inputString = (String) params[1];
				Log.e(getClass(), "inputstring: " + inputString);
				try { 
					// Asks for up to ten matching addresses for the text.
					addresses = geocoder.getFromLocationName(inputString, 10);
					Log.e(getClass(), "got addresses: size = " + addresses.size());
				} catch (IOException e) {
					e.printStackTrace();
				}
				break;		
		}
		
		// The result is stored before the hook runs so that doInBackgroundWrapped can read it on
		// the background thread.
		geocodingResult = addresses;
		doInBackgroundWrapped();
		
		return addresses;
	}

	/**
	 * Empty hook, called on the background thread after geocodingResult is set.
	 */
	protected void doInBackgroundWrapped() {
	}

	@Override
	protected final void onPostExecute(List<Address> result) {
		// cancel timer
		progressTimer.cancel();
		ON_PROGRESS = false;
		
		// hide loading dialog
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		
		onPostExecuteWrapped(result);
	}

	/**
	 * Empty hook on the UI thread; result is null when the lookup failed or the type was unknown.
	 */
	protected void onPostExecuteWrapped(List<Address> result) {
	}
}
