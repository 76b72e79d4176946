/*
 * Shows how much storage the offline data uses on external storage and in the app's internal
 * directories, and lets the user delete it. Each onResume starts one CalculateFileSizeTask per
 * location. Each task walks its path in the background and streams running totals to the TextView
 * picked by its mode. The delete button runs DeleteFileTask over all four locations, which clears
 * two preferences and then starts new size tasks so the labels show the reduced sizes.
 * api.deleteSaveOfflineSet runs at once on the UI thread and does not wait for the file deletion.
 */
package de.ellazo.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.ellazo.MyApplication;
import de.ellazo.OAApi;
import de.ellazo.outdoor.R;
import de.ellazo.saveoffline.FolderDeleter;
import de.ellazo.utils.DownloadProgressDialog;

import java.io.File;

public class OfflineSettingsFragment extends Fragment implements View.OnClickListener {
	private TextView mapsSD;
	private TextView imagesSD;
	private TextView contentPhone;
	private TextView imagesPhone;
	private Button deleteButton;
	private File cacheDirSD;
	private File mapCacheDirSD;
	private File cacheDir;
	private File internalDir;
	private OAApi api;
	/**
	 * These four strings are resolved once, when the class initializes, from the application
	 * context. Each is used as a String.format pattern with the readable size as its single
	 * argument.
	 */
	private static final String infoStringMapsSD = MyApplication.getAppContext().getString(R.string.Offline_Karten_belegen__s_Speicherplatz_);
	private static final String infoStringImagesSD = MyApplication.getAppContext().getString(R.string.Bilder_und_Medieninhalte_belegen__s_Speicherplatz_);
	private static final String infoStringContentPhone = MyApplication.getAppContext().getString(R.string.Inhalte_belegen__s_Speicherplatz_);
	private static final String infoStringImagesPhone = MyApplication.getAppContext().getString(R.string.Bilder_belegen__s_Speicherplatz_);

	@Override
	public void onCreate(Bundle instanceState) {
		super.onCreate(instanceState);
		api = OAApi.instance(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
		RelativeLayout relativeLayout = (RelativeLayout) inflater.inflate(R.layout.offlinesettings, null);
		mapsSD = (TextView) relativeLayout.findViewById(R.id.offlineSettingsSDMaps);
		imagesSD = (TextView) relativeLayout.findViewById(R.id.offlineSettingsSDImages);
		contentPhone = (TextView) relativeLayout.findViewById(R.id.offlineSettingsPhoneContent);
		imagesPhone = (TextView) relativeLayout.findViewById(R.id.offlineSettingsPhoneImages);
		deleteButton = (Button) relativeLayout.findViewById(R.id.offlineSettingsButton01);
		this.deleteButton.setOnClickListener(this);
		return relativeLayout;
	}

	@Override
	public void onResume() {

		// The SD paths are only set while external storage is mounted. Otherwise they keep
		// whatever value an earlier resume gave them, or stay null.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			// devices with sd card
			mapCacheDirSD = new File(Environment.getExternalStorageDirectory(), "AlpRegio/offline_tiles.sqlite");
			// This path is a single file, so getSizeExceptPattern adds its full length. Inside the
			// AlpRegio folder pass, the same file is skipped because its name contains
			// "offline_tiles", so it is not counted twice.
			new CalculateFileSizeTask().executeWrapped(CalculateFileSizeTask.MODE_MAPS_SD, mapCacheDirSD);
			cacheDirSD = new File(Environment.getExternalStorageDirectory(), "AlpRegio");
			new CalculateFileSizeTask().executeWrapped(CalculateFileSizeTask.MODE_IMAGES_SD, cacheDirSD);
		} else {
			// devices without sd card
			mapsSD.setText("Keine SD-Karte gefunden");
			imagesSD.setText("");
		}

		// Phone storage is measured on every resume, whether or not external storage is mounted.
		cacheDir = getActivity().getCacheDir();
		new CalculateFileSizeTask().executeWrapped(CalculateFileSizeTask.MODE_IMAGES_PHONE, cacheDir);
		internalDir = getActivity().getFilesDir();
		new CalculateFileSizeTask().executeWrapped(CalculateFileSizeTask.MODE_CONTENT_PHONE, internalDir);

		super.onResume();
	}

	@Override
	public void onClick(View v) {
		if (v == deleteButton) {
			// All four locations are passed. The two SD entries may be null if external storage
			// was not mounted during any resume.
			new DeleteFileTask().executeWrapped(new File[] { cacheDirSD, mapCacheDirSD, cacheDir, internalDir });
			api.deleteSaveOfflineSet();
		}
	}

	/**
	 * Deletes offline data in the background behind a cancelable progress dialog, then refreshes
	 * all four size labels.
	 */
	private class DeleteFileTask extends AsyncTask<File, Object, Void> {
		ProgressDialog myDialog;

		@SuppressLint("NewApi")
		public void executeWrapped(File... params) {
			// From Honeycomb on, execute() runs tasks one after another on a single thread, so the
			// thread-pool executor is used to let tasks run in parallel.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				executeOnExecutor(THREAD_POOL_EXECUTOR, params);
			} else {
				execute(params);
			}

		}

		@Override
		protected void onPreExecute() {
			// Cancelling only dismisses the dialog; the deletion keeps running.
			myDialog = ProgressDialog.show(getActivity(), "", " Wird gelöscht...", true, true, new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					dialog.dismiss();

				}
			});

		}

		@Override
		protected Void doInBackground(File... params) {
			// Both preference keys are removed before any files are deleted. commit() writes
			// synchronously, which is acceptable here because this runs off the UI thread.
			SharedPreferences prefs = MyApplication.getAppContext().getSharedPreferences("ApplicationPreferences", Activity.MODE_PRIVATE);
			SharedPreferences.Editor prefEditor = prefs.edit();
			prefEditor.remove("DontAskAgain");
			prefEditor.remove("DownloadPaused");
			prefEditor.commit();
			for (int i = 0; i < params.length; i++) {
				File toDelete = params[i];
				// The same "oids" and "lastmodified" patterns that the size count skips are passed
				// here.
				FolderDeleter.deleteFolderContentExceptPattern(toDelete, "oids", "lastmodified");
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (myDialog != null && myDialog.isShowing()) {
				myDialog.dismiss();
			}

			// A new task is created per location because an AsyncTask instance can execute only
			// once. Each task overwrites its label with the total after deletion.
			new CalculateFileSizeTask().executeWrapped(CalculateFileSizeTask.MODE_MAPS_SD, mapCacheDirSD);
			new CalculateFileSizeTask().executeWrapped(CalculateFileSizeTask.MODE_IMAGES_SD, cacheDirSD);
			new CalculateFileSizeTask().executeWrapped(CalculateFileSizeTask.MODE_CONTENT_PHONE, internalDir);
			new CalculateFileSizeTask().executeWrapped(CalculateFileSizeTask.MODE_IMAGES_PHONE, cacheDir);

		}

	}

	/**
	 * Measures one path. params[0] must be an Integer mode and params[1] a File, in that order.
	 * The mode picks which TextView receives the size. Totals build up in the instance field
	 * foldersize across the recursion, which is another reason each measurement needs its own
	 * instance.
	 */
	private class CalculateFileSizeTask extends AsyncTask<Object, Long, Long> {
		/**
		 * Set in doInBackground and read on the UI thread in the callbacks. Mode 0 matches no
		 * case, so no label changes.
		 */
		private int MODE = 0;
		private final static int MODE_MAPS_SD = 1;
		private final static int MODE_IMAGES_SD = 2;
		private final static int MODE_CONTENT_PHONE = 3;
		private final static int MODE_IMAGES_PHONE = 4;
		private long foldersize = 0;
		private File file;

		@SuppressLint("NewApi")
		public void executeWrapped(Object... params) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				executeOnExecutor(THREAD_POOL_EXECUTOR, params);
			} else {
				execute(params);
			}
		}

		@Override
		protected Long doInBackground(Object... params) {
			MODE = (Integer) params[0];
			file = (File) params[1];
			// For a null or missing path nothing is walked, and the task returns 0, which
			// onPostExecute still writes to the label.
			if (file != null && file.exists())
				getSizeExceptPattern(file, "oids", "lastmodified", "offline_tiles");

			return foldersize;
		}

		@Override
		protected void onProgressUpdate(Long... update) {
			// update[0] is the running total so far, not the size of one file.
			String currentSize = DownloadProgressDialog.bytesToString(update[0]);
			switch (MODE) {
			case MODE_MAPS_SD:
				mapsSD.setText(String.format(infoStringMapsSD, currentSize));
				break;
			case MODE_IMAGES_SD:
				imagesSD.setText(String.format(infoStringImagesSD, currentSize));
				break;
			case MODE_CONTENT_PHONE:
				contentPhone.setText(String.format(infoStringContentPhone, currentSize));
				break;
			case MODE_IMAGES_PHONE:
				imagesPhone.setText(String.format(infoStringImagesPhone, currentSize));
				break;
			default:
				break;
			}
		}

		@Override
		protected void onPostExecute(Long result) {

			// The final total is written even when no progress was published, for example for an
			// empty folder or a path that is a single file.
			String currentSize = DownloadProgressDialog.bytesToString(result);
			switch (MODE) {
			case MODE_MAPS_SD:
				mapsSD.setText(String.format(infoStringMapsSD, currentSize));
				break;
			case MODE_IMAGES_SD:
				imagesSD.setText(String.format(infoStringImagesSD, currentSize));
				break;
			case MODE_CONTENT_PHONE:
				contentPhone.setText(String.format(infoStringContentPhone, currentSize));
				break;
			case MODE_IMAGES_PHONE:
				imagesPhone.setText(String.format(infoStringImagesPhone, currentSize));
				break;
			default:
				break;
			}
		}

		/**
		 * The return value is not used by doInBackground; the result lives in foldersize. Example:
		 * a folder holding a.jpg (100 bytes), lastmodified (8 bytes) and sub/b.png (50 bytes)
		 * publishes 100, then 150, and ends at 150, because lastmodified is skipped.
		 */
		public long getSizeExceptPattern(File folder, String... pattern) {
			if (!folder.isFile()) {
				File[] filelist = folder.listFiles();

				// listFiles returns null when the path cannot be listed, and the loop guard treats
				// that as an empty folder.
				for (int i = 0; filelist != null && i < filelist.length; i++) {
					if (!filelist[i].isDirectory()) {
						// files whose names contain one of the patterns are not counted
						File file = filelist[i];
						boolean skip = false;
						for (int j = 0; j < pattern.length; j++) {
							// This is a case-sensitive substring match, so a name such as
							// "tile_oids.db" is also skipped.
							if (file.getName().contains(pattern[j])) {
								skip = true;
								break;
							}
						}
						if (!skip) {
							foldersize += file.length();

							publishProgress(foldersize);
						}
					} else {
						// Directory names are never matched against the patterns; only files are
						// skipped.
						getSizeExceptPattern(filelist[i], pattern);
					}
				}

			} else {
				// A path that is itself a file is counted in full, without any pattern check.
				foldersize += folder.length();
			}
			return foldersize;
		}
	}
}
