/*
 * Launches the system camera so it writes a photo into a chosen file, then hands that file's path
 * back to the caller as its result. onCreate picks the folder from an optional extra or a default
 * folder on external storage, names the file and starts the capture. onSaveInstanceState keeps the
 * path so that a recreated activity still reports the file the camera wrote.
 */
package de.ellazo;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.Toast;

import de.ellazo.outdoor.R;
import de.ellazo.utils.Log;

import java.io.File;

public class CameraActivity extends Activity {
	public static final String INTENT_EXTRA_CUSTOM_PATH = "extra_storage_path";
	protected static final String PHOTO_TAKEN = "photo_taken"; 
	private static final String OUT_FILE = "out_file";
	private boolean done = true;
	private File mOutFile;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			
			File storageDirectory;
			
			// The extra holds a directory path, and the photo's file name is still generated
			// below.
			if( getIntent().hasExtra(INTENT_EXTRA_CUSTOM_PATH) ){
				storageDirectory = new File(getIntent().getStringExtra(INTENT_EXTRA_CUSTOM_PATH));
			}else{
				// folder on external storage
				File mediaStorageDir = new File(Environment.getExternalStorageDirectory(), "AlpRegio");
				storageDirectory = new File(mediaStorageDir, "Camera");
			}
			
			if (!storageDirectory.exists()) {
				storageDirectory.mkdirs();
			}

			// When recreated during a capture, keep the file the camera is writing to.
			if (savedInstanceState != null && savedInstanceState.getString(OUT_FILE) != null) {
				mOutFile = new File(savedInstanceState.getString(OUT_FILE));
				// Returning here skips startCameraActivity, so a recreation does not open a second
				// camera while the first capture is pending.
				return;
			}

			// The millisecond clock keeps names apart, for example image12345.png for a clock
			// value of 12345.
			mOutFile = new File(storageDirectory, "image" + System.currentTimeMillis() + ".png");

			Log.d(getClass(), "Creating image storage file: " + mOutFile.getPath());
			startCameraActivity();
		} else {
			Toast.makeText(this, MyApplication.getAppContext().getResources().getString(R.string.Keine_SD_Karte_gefunden_), Toast.LENGTH_LONG).show();
			finish();
		} 
	}
	
	protected void startCameraActivity() {
		Uri uri = Uri.fromFile(mOutFile);
		Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		i.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		startActivityForResult(i, 5);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Intent i = new Intent();
		
		// Any result code other than RESULT_OK is reported as RESULT_CANCELED with an empty
		// intent. On success the path goes back under the extra key uri.
		if(resultCode==RESULT_OK) {
			i.putExtra("uri", mOutFile.getPath());
			Log.d(getClass(), mOutFile.getPath());
			setResult( RESULT_OK, i );
		}else{
			setResult( RESULT_CANCELED, i );
		}
		
		finish();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
	if (savedInstanceState.getBoolean(PHOTO_TAKEN)) {
		done=true;
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putBoolean(PHOTO_TAKEN, done);
		if (mOutFile != null) {
			outState.putString(OUT_FILE, mOutFile.getPath());
		}
	}
}
