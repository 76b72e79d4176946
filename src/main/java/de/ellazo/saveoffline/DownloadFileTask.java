/*
 * Downloads a list of URLs one after another on a background thread into a fixed folder on
 * external storage, and shows the progress in a dialog. params[0] is a type tag, and the URLs
 * start at index 1. When the task resumes an additional-media download, the starting index comes
 * from a saved preference. doInBackground sends tagged progress tuples to onProgressUpdate.
 * onPostExecute reports the result string and deletes a failed file. onCancelled deletes the
 * interrupted file and, on pause, saves the position and posts a resume notification.
 */
package de.ellazo.saveoffline;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.widget.Toast;

import de.ellazo.MainActivity;
import de.ellazo.MyApplication;
import de.ellazo.outdoor.R;
import de.ellazo.utils.AppProperties;
import de.ellazo.utils.DownloadProgressDialog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class DownloadFileTask extends AsyncTask<String, Object, String> {

	/**
	 * Context used for the dialog, the preferences, the notification and the toasts.
	 */
	private Context activity;
	private DownloadProgressDialog progressDialog;
	/**
	 * Only the file currently being written; on failure or cancel it is deleted, while files
	 * finished earlier are kept.
	 */
	private File destinationFile;
	/**
	 * paused tells onCancelled whether the task was paused or cancelled, since both paths go
	 * through cancel.
	 */
	private boolean additionalMediaDownload, paused = false;
	/**
	 * Index into params of the file in progress; it is saved as the resume point when the task
	 * pauses.
	 */
	private int currentFilePosition;	
	private String thisType;
	
	public static final String TYPE_ADDITIONAL_MEDIA_DOWNLOAD = "audio";

	/**
	 * First element of every progress update; it decides which payload shape onProgressUpdate
	 * reads.
	 */
	private static final int RESET_PROGRESSBAR = 0, PUBLISH_TO_USER = 1;
	
	
	/**
	 * additionalMediaDownload enables the Pause button, the resume from the saved index and the
	 * pause notification.
	 */
	public DownloadFileTask(Context activity, boolean additionalMediaDownload) {
		super();
		this.activity = activity;
		this.additionalMediaDownload = additionalMediaDownload;
	}

	@SuppressLint("NewApi")
	public void executeWrapped(String... params) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
		    executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
		} else {
			super.execute(params);
		}
	}

	/**
	 * Runs on the UI thread before doInBackground, so the dialog exists before any progress update
	 * arrives.
	 */
	protected void onPreExecute() {
		progressDialog = new DownloadProgressDialog(activity, MyApplication.getAppContext().getString(R.string.Datei_wird_heruntergeladen___), false);
		if(additionalMediaDownload)
			progressDialog.setButton(AlertDialog.BUTTON_POSITIVE, MyApplication.getAppContext().getString(R.string.Pause), new DialogInterface.OnClickListener() {	    		
		        @Override
		        public void onClick(DialogInterface dialog, int which) {
		        	dialog.dismiss();
		        	// Set before cancel so that onCancelled, which runs afterwards, takes the
		        	// pause branch.
		        	paused = true;
					// cancel(false) does not interrupt the thread; the download loops stop at
					// their next isCancelled check.
					cancel(false);		        	
		        }
			});
		// Cancel leaves paused false, so no resume index is saved.
		progressDialog.setButton(AlertDialog.BUTTON_NEGATIVE, MyApplication.getAppContext().getString(R.string.Abbrechen), new DialogInterface.OnClickListener() {	    		
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	        	dialog.dismiss();
	        	cancel(false);		        	
	        }
		});
		progressDialog.show();
	}
	

    @Override
	protected String doInBackground(String... params) {

		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			
			// Every file goes flat into this one folder under the external storage root.
			File cacheDir = new File(Environment.getExternalStorageDirectory(), "AlpRegio");
						
			
			if(additionalMediaDownload) {
				SharedPreferences prefs = activity.getSharedPreferences("ApplicationPreferences", Context.MODE_PRIVATE);				    
				// The default 1 is the first URL; for example, a task paused at 3 with five params
				// continues with params[3].
				currentFilePosition = prefs.getInt("DownloadPaused", 1); 						
			} else {
				// parameters[0] = type of download
				currentFilePosition = 1;
			}
			
			thisType = params[0];
			
			// Index 0 is skipped because it holds the type tag, not a URL.
			while(currentFilePosition < params.length && !isCancelled()) {
				// For example, index 2 with params.length 4 is shown as file 2 of 3.
				publishProgress(RESET_PROGRESSBAR, currentFilePosition, params.length);
				String urlToFile = params[currentFilePosition];			
				
				HttpURLConnection connection = null;
				try {
					String encoded = URLEncoder.encode(urlToFile, "utf-8");
					destinationFile = new File(cacheDir + File.separator + encoded.replace("+", "%20"));
					destinationFile.createNewFile();
					
					URL serverUrl = new URL(urlToFile.replace(" ", "%20"));
					connection = (HttpURLConnection) serverUrl.openConnection();					
					connection.setRequestMethod("GET");
					connection.setDoInput(true);
					connection.setUseCaches(false); 
					connection.connect(); 

					long bytesToLoad = connection.getContentLength();
					progressDialog.setBytesToLoad(connection.getContentLength());
					
					// Returns before any byte is written; the empty file created above is then
					// deleted in onPostExecute because the result is not success.
					if(Util.bytesAvailableOnSdCard() < bytesToLoad) {
						return MyApplication.getAppContext().getString(R.string.Download_fehlgeschlagen__Nicht_genuegend_Speicherplatz_auf_der_SD_Karte_);
					}
					
					
					BufferedInputStream in = new BufferedInputStream(connection.getInputStream());

					FileOutputStream fos = new FileOutputStream(destinationFile);			
					BufferedOutputStream bout = new BufferedOutputStream(fos, 1024);

					long totalBytes = 0;
					byte[] data = new byte[1024];
					int byteCount = 0;
					// Reads 1 KB chunks until end of stream or cancel; the running total is boxed
					// as a Long, which onProgressUpdate casts back.
					while ((byteCount = in.read(data, 0, 1024)) >= 0 && !isCancelled()) {
						bout.write(data, 0, byteCount);
						publishProgress(PUBLISH_TO_USER, totalBytes += byteCount);						
					}

					// Closing the buffered stream flushes its last buffered bytes to the file.
					bout.close();				
					in.close();	
					connection.disconnect();


				} catch (Exception e) {
					if(connection != null) connection.disconnect();
					e.printStackTrace();
					return MyApplication.getAppContext().getString(R.string.Download_fehlgeschlagen_);				
				}
				// Breaking before the increment keeps the interrupted index, so a resume downloads
				// that file again.
				if(isCancelled()) break;
				currentFilePosition++;
			}
			// After a cancel, AsyncTask calls onCancelled instead of onPostExecute, so this
			// success text is shown only after a full run.
			return MyApplication.getAppContext().getString(R.string.Download_erfolgreich_);
		}
		else {
			return MyApplication.getAppContext().getString(R.string.Download_fehlgeschlagen__Es_konnte_keine_SD_Karte_gefunden_werden_);
		}		
	}    

    protected void onProgressUpdate(Object... update) {  
    	Integer updateType = (Integer)update[0];
    	
    	switch(updateType) {
    		case PUBLISH_TO_USER:
    			progressDialog.setLoadedBytes((Long)update[1], 1);
    		break;    
    		case RESET_PROGRESSBAR:
    			progressDialog.resetProgressOne();
    			Integer currentFile = (Integer)update[1];
    			// Subtracts 1 for the type tag; the counter text appears only when more than one
    			// file is queued.
    			Integer totalFileCount = ((Integer)update[2])-1;
    			if(totalFileCount > 1)
					progressDialog.getDialogMessage().setText(MyApplication.getAppContext().getString(R.string.Datei_) + currentFile.toString() 
																+ MyApplication.getAppContext().getString(R.string._von_) + totalFileCount.toString() 
																+ MyApplication.getAppContext().getString(R.string._wird_heruntergeladen___));
    		break;
    	}
    }
    
    @Override
    protected void onPostExecute(String result) {
        if (progressDialog != null && progressDialog.isShowing()) {        	
        	progressDialog.dismiss();
        }
        
        // Success is detected by comparing with the localized success string; any other result
        // counts as a failure.
        if (result.equals(MyApplication.getAppContext().getString(R.string.Download_erfolgreich_))) {
	    	if(additionalMediaDownload) {
			    SharedPreferences prefs = activity.getSharedPreferences("ApplicationPreferences", Context.MODE_PRIVATE);
				SharedPreferences.Editor prefEditor = prefs.edit();
				prefEditor.putBoolean("DontAskAgain", true);
				// Clearing the saved index makes the next additional download start again at 1.
				if(prefs.contains("DownloadPaused"))
					prefEditor.remove("DownloadPaused");
				prefEditor.commit();
							
			}

		} else {
			if(destinationFile != null) {
				destinationFile.delete();
			}
		}
        
        Toast.makeText(activity, result, Toast.LENGTH_LONG).show();
    }
    
    @Override
    protected void onCancelled() {
    	if (progressDialog != null && progressDialog.isShowing()) {
    		progressDialog.dismiss();
        }
    	if(destinationFile != null) {
			destinationFile.delete();
		}
    	String incompleteDownloadNotice;
    	// Only a pause of an additional-media download saves progress and posts a notification;
    	// other cancels just show a toast.
    	if(additionalMediaDownload && paused) {
    		incompleteDownloadNotice = MyApplication.getAppContext().getString(R.string.Download_pausiert_);
	    	SharedPreferences prefs = activity.getSharedPreferences("ApplicationPreferences", Context.MODE_PRIVATE);
	    	SharedPreferences.Editor prefEditor = prefs.edit();
	    	prefEditor.putInt("DownloadPaused", currentFilePosition);
	    	prefEditor.commit();
	    	NotificationManager notificationManager = (NotificationManager)activity.getSystemService(Context.NOTIFICATION_SERVICE);
	    	Notification notification = new Notification();
	    	notification.defaults = Notification.DEFAULT_ALL;
	    	notification.flags |= Notification.FLAG_AUTO_CANCEL;
			Intent notificationIntent = new Intent(activity, MainActivity.class);
			// The extra carries the resume index to MainActivity.
			notificationIntent.putExtra("DownloadPaused", currentFilePosition);
			String title;
			// The title depends on AppProperties.includeAudioGuide: the audio-content title when
			// it is true, the video-content title otherwise.
			if(AppProperties.includeAudioGuide()) {
				title = MyApplication.getAppContext().getString(R.string.Zusaetzliche_Audioinhalte);
			} else {
				title = MyApplication.getAppContext().getString(R.string.Zusaetzliche_Videoinhalte);
			}
			notification.setLatestEventInfo(activity, title, MyApplication.getAppContext().getString(R.string.Download_unterbrochen___Jetzt_fortsetzen___),
											PendingIntent.getActivity(activity, 0, notificationIntent, 0));
			// An Integer's hash is its value, so the ID equals the position; a later pause at the
			// same index replaces that notification.
			int notificationID = new Integer(currentFilePosition).hashCode();
			notificationManager.notify(notificationID, notification);
    	}
    	else incompleteDownloadNotice = MyApplication.getAppContext().getString(R.string.Download_abgebrochen_);
    	Toast.makeText(activity, incompleteDownloadNotice, Toast.LENGTH_LONG).show();    	
    }
    
    /**
     * Gives callers outside the dialog the same effect as the Pause button.
     */
    public void pause() {
    	paused = true;
    	cancel(false);
    }

}
