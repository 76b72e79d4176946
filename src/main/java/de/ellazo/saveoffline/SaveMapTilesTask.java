/*
 * Downloads map tiles for a bounding box into a local SQLite database in the background, while a
 * progress dialog shows the estimated bytes loaded. createQueue expands the box into one entry per
 * tile, for each zoom level from 10 to 16 and each layer. doInBackground checks storage, then
 * polls that queue, skips tiles already stored under the same key and layer type, fetches the rest
 * over HTTP and inserts them. onPreExecute must run first, because it creates the dialog that
 * doInBackground and onProgressUpdate use. The result string becomes a toast in onPostExecute.
 */
package de.ellazo.saveoffline;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import de.ellazo.MyApplication;
import de.ellazo.OAApi;
import de.ellazo.maps.MapLayer;
import de.ellazo.maps.MapLayerType;
import de.ellazo.outdoor.R;
import de.ellazo.utils.CryptoUtils;
import de.ellazo.utils.DownloadProgressDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class SaveMapTilesTask extends AsyncTask<Object, Integer, String> {

	private static final int PROGRESS_RESET = 0;
	private static final int PROGRESS_LOADING = 1;

	private static final int ZOOM_MIN = 10;
	private static final int ZOOM_MAX = 16;

	private Context activity;
	/**
	 * Cycles through 0, 1, 2 and 3 across requests and is passed as the first argument when
	 * formatting the layer's base URL.
	 */
	private int counter = 0;
	private ArrayList<MapLayer> mapLayers;
	private DownloadProgressDialog progressDialog;
	private CryptoUtils mCryptoUtils;
	
    public static final String TILES_TABLE_NAME = "tiles";
    /**
     * Used by openOrCreateDatabase only when it has to create the file; rows are found by the
     * packed key from doInBackground together with the layer type name stored in provider.
     */
    private static final String CREATE_TILES_TABLE = "CREATE TABLE tiles (id INTEGER PRIMARY KEY AUTOINCREMENT, key INTEGER, provider TEXT, tile BLOB)";
	
	public SaveMapTilesTask(Context activity, ArrayList<MapLayer> mapLayers) {
		this.activity = activity;
		this.mapLayers = mapLayers;
		// If getInstance throws, the exception is only printed and mCryptoUtils stays null.
		try {
			mCryptoUtils = CryptoUtils.getInstance();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void executeWrapped(Object... params) {
		execute(params);
	}

	@Override
	protected void onPreExecute() {
		progressDialog = new DownloadProgressDialog(activity,
				MyApplication.getAppContext().getString(R.string.Karte_wird_heruntergeladen___), false);
		progressDialog.setButton(DialogInterface.BUTTON_NEUTRAL, MyApplication.getAppContext().getString(R.string.Abbrechen), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // cancel(false) does not interrupt the worker thread; the download loop
                        // checks isCancelled only before each tile, so the tile in progress still
                        // finishes.
                        cancel(false);
                    }
                }
    );
		progressDialog.show();
	}

	@Override
	protected String doInBackground(Object... params) {
		String message;

		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			message = MyApplication.getAppContext().getString(R.string.Download_fehlgeschlagen__Es_konnte_keine_SD_Karte_gefunden_werden_);
		} else {
			// params must be four Double values in the order north, west, east, south; any other
			// type fails the cast.
			double north = (Double) params[0];
			double west = (Double) params[1];
			double east = (Double) params[2];
			double south = (Double) params[3];

			LinkedBlockingQueue<TileInfo> queue = createQueue(mapLayers, ZOOM_MIN, ZOOM_MAX, north, west, east, south);
			int expectedFileCount = queue.size();
			// This is only an estimate: every tile is assumed to take
			// MapLayerType.tileSizeInBytes, and tiles already in the database are still counted.
			long bytesToLoad = MapLayerType.tileSizeInBytes * expectedFileCount;

			Log.v("SaveMapTiles->ExpectedFilecount", "Count "+expectedFileCount);

			Log.v("SaveMapTiles->bytesToLoad", "Bytes "+bytesToLoad);

			if (Util.bytesAvailableOnSdCard() < bytesToLoad) {
				message = MyApplication.getAppContext().getString(R.string.Download_fehlgeschlagen__Nicht_genuegend_Speicherplatz_auf_der_SD_Karte_);
			} else {
				progressDialog.setBytesToLoad(bytesToLoad);
			 	publishProgress(PROGRESS_RESET);
				
		    	File path = new File(Environment.getExternalStorageDirectory(), "AlpRegio");
		    	if(!path.exists()){
		    		path.mkdir();
		    	}
		    	// Open database
		    	SQLiteDatabase database = SaveMapTilesTask.openOrCreateDatabase(Environment.getExternalStorageDirectory() + File.separator + "AlpRegio" + File.separator+"offline_tiles.sqlite");
		    	
				while (queue.size() > 0 && !isCancelled()) {
					Log.v("SaveMapTilesTask", "tilesToLoad: queue.size(): " + queue.size());
					TileInfo toLoad = queue.poll();

					// database key of the tile
	                long key = (toLoad.zoom << toLoad.zoom) + toLoad.x;
	                key = (key << toLoad.zoom) + toLoad.y;
	                String provider = toLoad.mapLayer.getLayerType().name();
	                
	                // Only the row count is used: a tile counts as stored when any row has this
	                // key and layer type name.
	                Cursor c = database.query(TILES_TABLE_NAME, new String[]{"key"}, "key = " + key + " AND provider = '" + provider + "'", null, null, null, null);
                    int count = c.getCount();
                    c.close();

                    // no need to download it again if it's already in the database
                    if (count > 0) {
						Log.v("SaveMapTilesTaskDB", "tile " + toLoad + " already in database -> no need to download");
						continue;
                    }
	                
					ByteArrayOutputStream baOutputStream = new ByteArrayOutputStream();
					InputStream inputStream = null;
					try {
						try {
							boolean dataEncrypted = toLoad.mapLayer.getLayerType().usesEncryptedTiles();

							String downloadUrlString = String.format(toLoad.mapLayer.getLayerType().getBaseUrl(), counter, toLoad.zoom, toLoad.x, toLoad.y);
							counter = counter == 3 ? 0 : counter + 1;

							DefaultHttpClient httpClient = new DefaultHttpClient();
							HttpGet httpGet = new HttpGet(downloadUrlString);

							httpGet.addHeader("User-Agent", OAApi.instance(activity).getUserAgentOfflineHeaderValue());

							HttpResponse httpResponse = httpClient.execute(httpGet);
							// A non-200 response is still read in full, but it is neither stored
							// nor queued again.
							boolean statusOk = httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK;
							inputStream = httpResponse.getEntity().getContent();

							int readed;
							byte[] buff = new byte[8192];
							while ((readed = inputStream.read(buff)) > 0) {
								baOutputStream.write(buff,0,readed);
							}

							byte[] data = baOutputStream.toByteArray();

							if (dataEncrypted) {
								// Encryption happens after the download, so for layers that use
								// encrypted tiles the database holds the encrypted bytes.
								data = mCryptoUtils.encryptData(data);
							}
							
							if (data != null && statusOk) {
								ContentValues values = new ContentValues(3);
								values.put("key", key);
								values.put("provider", provider);
								values.put("tile", data);
								database.insert(TILES_TABLE_NAME, null, values);
							}
							
						} catch (IOException e) {
							Log.e("SaveMapTilesTaskDB", "Error downloading: '" + toLoad);
							// The failed tile goes to the back of the queue and is tried again
							// after the others; because poll and add cancel out, the queue size
							// and so the reported progress stay unchanged.
							queue.add(toLoad);
							e.printStackTrace();
						}
					} finally {
						try {
							if (baOutputStream != null) {
								baOutputStream.close();
							}
							if(inputStream != null)
								inputStream.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					
					Log.v("SaveMapTilesTask", "Tile downloaded. remaining tiles: count: " + queue.size());
					// Progress comes from the queue size rather than a counter. For example, with
					// 120 expected and 30 left, it reports 90 tiles. Tiles skipped as already
					// stored publish nothing themselves, but they show up in the next update.
					publishProgress(PROGRESS_LOADING, expectedFileCount - queue.size());
				}
								
				database.close();
				
				if (!isCancelled()) {
					message = MyApplication.getAppContext().getString(R.string.Download_erfolgreich_);
				} else {
					message = MyApplication.getAppContext().getString(R.string.Download_fehlgeschlagen_);
				}
			}
		}
		return message;
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
		switch (progress[0]) {
			case PROGRESS_RESET:
				progressDialog.resetProgressOne();
				break;
			case PROGRESS_LOADING:
				int doneFileCount = progress[1];
				// Turns the tile count back into bytes with the same per-tile estimate given to
				// setBytesToLoad, so the dialog reaches the total when the queue is empty.
				progressDialog.setLoadedBytes(doneFileCount * MapLayerType.tileSizeInBytes, 1);
				break;
		}
	}

	@Override
	protected void onPostExecute(String result) {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		Toast.makeText(activity, result, Toast.LENGTH_LONG).show();
	}

	@Override
	protected void onCancelled() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	/**
	 * Any SQLiteException from the read-write open is taken to mean the file is missing; the file
	 * is then opened with CREATE_IF_NECESSARY and the tiles table is created.
	 */
	public static SQLiteDatabase openOrCreateDatabase(String path) {
        SQLiteDatabase database = null;
        try {
            database = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE);
        } catch (SQLiteException e) {
            // database does not exist
            database = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.CREATE_IF_NECESSARY);
            database.execSQL(CREATE_TILES_TABLE);
        }
        return database;
    }
    
	/**
	 * The parameters shadow the class constants. For each zoom, the north-west and south-east
	 * corners give an inclusive tile rectangle, and each tile in it is added once per layer. For
	 * example, x 545 to 546 and y 355 to 356 with two layers adds 8 entries for that zoom.
	 */
	private LinkedBlockingQueue<TileInfo> createQueue(ArrayList<MapLayer> mapLayers, final int ZOOM_MIN, final int ZOOM_MAX, double north, double west, double east, double south) {
		LinkedBlockingQueue<TileInfo> queue = new LinkedBlockingQueue<TileInfo>();

		for (int zoom = ZOOM_MIN; zoom <= ZOOM_MAX; zoom++) {

			TileInfo upperLeft = Util.getMapTileFromCoordinates(north, west, zoom);
			TileInfo lowerRight = Util.getMapTileFromCoordinates(south, east, zoom);

			for (int x = upperLeft.x; x <= lowerRight.x; x++) {
				for (int y = upperLeft.y; y <= lowerRight.y; y++) {
					for (MapLayer mapLayer : mapLayers) {
						queue.add(new TileInfo(x, y, zoom, mapLayer));
					}
				}
			}
		}

		return queue;
	}
}
