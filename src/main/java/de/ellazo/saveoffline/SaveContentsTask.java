/*
 * Downloads selected tours and POIs for offline use on a background thread, in four phases shown
 * by a three-part progress dialog: details for each item, details of linked POIs suggested by
 * tours, images through the shared image loader, and map tiles stored in an SQLite file on
 * external storage. Phase one fills the shared lists and tile set that the later phases drain, so
 * items must be processed before images and tiles. Before each phase a byte estimate is checked
 * against free SD card space and then given to the dialog as its total. Each phase stops early
 * once the dialog's cancel button marks the task cancelled.
 */
package de.ellazo.saveoffline;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import de.ellazo.MainActivity;
import de.ellazo.MyApplication;
import de.ellazo.OAApi;
import de.ellazo.maps.MapLayer;
import de.ellazo.maps.MapLayerType;
import de.ellazo.objects.DetailedTourOrPoi;
import de.ellazo.objects.DetailedTourOrPoiType;
import de.ellazo.objects.ElevationProfile;
import de.ellazo.objects.Images;
import de.ellazo.objects.Pois;
import de.ellazo.objects.TourOrPoi;
import de.ellazo.outdoor.R;
import de.ellazo.utils.CryptoUtils;
import de.ellazo.utils.DownloadProgressDialog;
import de.ellazo.utils.ImageLoaderManager;
import de.ellazo.utils.ImageLoaderManager.ImageToLoad;
import de.ellazo.utils.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class SaveContentsTask extends AsyncTask<TourOrPoi, Integer, String> {
	/**
	 * Estimated storage for one detailed item, 10*4096 = 40960 bytes. It is used for both the
	 * space check and the progress total, so three items reserve 122,880 bytes.
	 */
	private static final long DETAILED_TOURORPOI_SIZE_IN_BYTES=10*4096;
	/**
	 * Estimated bytes per queued image (102,400). An item with a featured image and two gallery
	 * images queues five images, estimated at 512,000 bytes.
	 */
	private static final long AVERAGE_IMAGE_SIZE_IN_BYTES=100*1024;
	/**
	 * Inclusive zoom range for which tiles are queued around every point, seven levels in all.
	 */
	private static final int ZOOM_MIN=10;
	private static final int ZOOM_MAX=16;
	
	/**
	 * Step codes sent as the first progress value; IMAGES, TILES and DATA are also used as tokens
	 * in the later positions.
	 */
	private static final int PROGRESS_RESET=0;
	private static final int PROGRESS_LOADING_DATA=1;
	private static final int PROGRESS_LOADING_IMAGES=2;
	private static final int PROGRESS_LOADING_TILES=3;
	
	/**
	 * Looper of the worker thread, set in doInBackground. The cancel button and the image
	 * listeners quit it to end the wait in the image phase.
	 */
	private Looper mLooper;

	private Activity activity;
	
	private DownloadProgressDialog progressDialog;

	private OAApi api;
	
	/**
	 * Phase one fills these and later phases read them: items from the execute arguments, plus
	 * image requests and linked POI ids collected from the item details.
	 */
	private ArrayList<TourOrPoi> elementsToLoad;
	private ArrayList<ImageToLoad> imagesToLoad;
	private ArrayList<String> linkedPois;
	
	/**
	 * Tiles still to fetch. Entries are removed once found in the database or requested without an
	 * I/O error, so the set drains during the tile phase.
	 */
	private HashSet<TileInfo> tilesSet;
	
	/**
	 * App type passed to every web request for item details.
	 */
	private int thisCase;
	
	private ArrayList<MapLayer> mapLayers;
	
	/**
	 * Stays null if the instance cannot be obtained; it is only used for layer types with
	 * encrypted tiles.
	 */
	private CryptoUtils mCryptoUtils;
	
	private File cacheDir;
	
	/**
	 * Cycles 0,1,2,3,0,... across tile requests and is passed as the first format argument of each
	 * layer's base URL.
	 */
	private int counter=0;
	
	public SaveContentsTask(Activity activity, ArrayList<MapLayer> mapLayers, int apptype) {
		this.activity = activity;
		this.mapLayers = mapLayers;
		
		api = OAApi.instance(activity);
		thisCase = apptype;
		
		try {
			mCryptoUtils = CryptoUtils.getInstance();
		} catch (Exception e) {
			e.printStackTrace();
		}

		elementsToLoad = new ArrayList<TourOrPoi>();
		linkedPois=new ArrayList<String>();
		imagesToLoad = new ArrayList<ImageToLoad>();
		
		tilesSet=new HashSet<TileInfo>();
	}

	/**
	 * Starts the task with the given items, which become the item list in doInBackground.
	 */
	public void executeWrapped(TourOrPoi... item) {
		this.execute(item);
	}

	@Override
	protected void onPreExecute() {
		// Runs on the UI thread before doInBackground, so the dialog exists before any progress
		// update or byte total reaches it.
		progressDialog = new DownloadProgressDialog(activity, "", true);
		progressDialog.setButton(DialogInterface.BUTTON_NEUTRAL,
				MyApplication.getAppContext().getString(R.string.Abbrechen),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						
						// Quitting the worker looper ends a wait for images. cancel(false) does
						// not interrupt the thread; the phase loops notice it through isCancelled.
						if (mLooper!=null){
							mLooper.quit();
						}
						
						cancel(false);
					}
				});
		progressDialog.getPartOneTextView().setText(MyApplication.getAppContext().getString(R.string.Download_des_Inhalts));
		progressDialog.getPartTwoTextView().setText(MyApplication.getAppContext().getString(R.string.Download_der_Bilder));
		progressDialog.getPartThreeTextView().setText(MyApplication.getAppContext().getString(R.string.Download_der_Karte));
		progressDialog.show();
	}

	@Override
	protected String doInBackground(TourOrPoi... paramsItems) {
		// Prepares a looper on the worker thread if it has none, so the image phase can block in
		// Looper.loop until a listener quits it.
		if (Looper.myLooper() == null) {
			Looper.prepare();
		}
		mLooper=Looper.myLooper();	
		
		// Without mounted external storage no phase runs and the no-SD-card message is returned.
		if (Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED)) {
			// create cache folder if it's needed
			cacheDir = new File(Environment.getExternalStorageDirectory(), "AlpRegio");
			if(!cacheDir.exists()) {
				cacheDir.mkdirs();
			}
			
			// if we have items to fetch store them in array list
			for(int j = 0; j < paramsItems.length; j++) {
				elementsToLoad.add(paramsItems[j]);
			}

			// Tiles are stored in offline_tiles.sqlite inside the folder created above, opened
			// through SaveMapTilesTask.
			String database_name=Environment.getExternalStorageDirectory()+File.separator+"AlpRegio"+File.separator+"offline_tiles.sqlite";
			SQLiteDatabase database=SaveMapTilesTask.openOrCreateDatabase(database_name);
			
			long bytesNeeded = 0;
			
			// An empty argument list ends the task with the no-selection message before any space
			// check.
			if(elementsToLoad.size()==0) {
				return MyApplication.getAppContext().getString(R.string.Sie_haben_keine_Auswahl_getroffen_);
			}
			
			bytesNeeded = elementsToLoad.size() * DETAILED_TOURORPOI_SIZE_IN_BYTES;
			
			// Each phase repeats this pattern: estimate bytes, compare with free SD space, and on
			// success give the dialog its new total.
			if(Util.bytesAvailableOnSdCard() < bytesNeeded) {
				return MyApplication.getAppContext().getString(R.string.Download_fehlgeschlagen__Nicht_genuegend_Speicherplatz_auf_der_SD_Karte_);
			}
			else {
				progressDialog.setBytesToLoad(bytesNeeded);
			}
				
			DetailedTourOrPoi tl;
			// Phase one: a null result for any item aborts the whole task with the connectivity
			// message. Otherwise its tiles, linked POIs and images are queued for the later
			// phases.
			for (int i = 0; i < elementsToLoad.size(); i++) {
				if (isCancelled()) {
					break;
				}
				TourOrPoi item = elementsToLoad.get(i);
				tl = downloadDetailedTourOrPoi(item);
				if (tl == null) {
					return MyApplication.getAppContext().getString(R.string.Download_fehlgeschlagen__Bitte_ueberpruefen_Sie_Ihre_Internetverbindung);
				} else {
					// parse map tile cords, ...
					addMapTilesOfTourOrPoi(tl);
					
					// parse elevation profile and other stuff for linked pois 
					addAdditionalDataOfTour(tl);
					
					// parse image urls, ...
					addImagesOfTour(tl);
				}
				
				// Reports i+1 items done; onProgressUpdate turns this into loaded bytes, so 2
				// items give 81,920.
				publishProgress(PROGRESS_LOADING_DATA, i+1, PROGRESS_LOADING_IMAGES);
			}
			
			// Linked POIs are only collected during phase one, so their total is known only now.
			bytesNeeded = linkedPois.size() * DETAILED_TOURORPOI_SIZE_IN_BYTES;
			if(Util.bytesAvailableOnSdCard() < bytesNeeded) {
				return MyApplication.getAppContext().getString(R.string.Download_fehlgeschlagen__Nicht_genuegend_Speicherplatz_auf_der_SD_Karte_);
			}
			else {
				progressDialog.setBytesToLoad(bytesNeeded);
			}
			publishProgress(PROGRESS_RESET);
			
			// Phase two queues only the tiles around each linked POI's coordinates; its images and
			// geometry are not collected.
			for(int h = 0; h < linkedPois.size(); h++) {
				if(isCancelled()) {
					break;
				}
				String linkedElement=linkedPois.get(h);
				DetailedTourOrPoi linkedPoiDeets=downloadLinkedPoi(linkedElement);
				
				if(linkedPoiDeets==null) {
					return MyApplication.getAppContext().getString(R.string.Download_fehlgeschlagen__Bitte_ueberpruefen_Sie_Ihre_Internetverbindung);
				} else {
					// parse map tile cords, ...
					addMapTilesOfTourOrPoi(linkedPoiDeets);
				}
				
				publishProgress(PROGRESS_LOADING_DATA, h+1, PROGRESS_LOADING_DATA);
			}
			
			bytesNeeded = imagesToLoad.size() * AVERAGE_IMAGE_SIZE_IN_BYTES;
			if(Util.bytesAvailableOnSdCard() < bytesNeeded) {
				return MyApplication.getAppContext().getString(R.string.Download_fehlgeschlagen__Nicht_genuegend_Speicherplatz_auf_der_SD_Karte_);
			}
			else {
				progressDialog.setBytesToLoad(bytesNeeded);
			}
			// Marks data as done and images as current in the dialog.
			publishProgress(PROGRESS_RESET, PROGRESS_LOADING_IMAGES);
			
			// loading images
			String url;
			
			Log.e(getClass(), "iterating images");
			
			// With no images the wait is skipped, because entering Looper.loop with nothing queued
			// would block until the dialog is cancelled.
			if (imagesToLoad.size() > 0) {
				for (int l = 0; l < imagesToLoad.size(); l++) {
					if (isCancelled()) {
						break;
					}
					ImageToLoad img = imagesToLoad.get(l);
					final int imageIndex = l;
					// Each listener captures its own index. Only the listener of the last queued
					// image quits the looper, on completion, failure or cancellation, so the wait
					// ends when that image's callback fires.
					final int lastImage = imagesToLoad.size() - 1;
					
					ImageLoaderManager.getImageLoaderInstance(activity).loadImage(img.getUrl(), new ImageLoadingListener() {
	
						@Override
						public void onLoadingCancelled(String imageUri, View view) {
							if (imageIndex == lastImage) {
								mLooper.quit();
							}
						}
	
						@Override
						public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
							// Only successful loads report progress, counted by index, so image 4
							// of 10 completing reports 4 even if image 3 failed.
							publishProgress(PROGRESS_LOADING_IMAGES, imageIndex +1, PROGRESS_LOADING_DATA);
							if (imageIndex == lastImage) {
								mLooper.quit();
							}
						}
	
						@Override
						public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
							if (imageIndex == lastImage) {
								mLooper.quit();
							}
						}

						@Override
						public void onLoadingStarted(String imageUri, View view) {
						}
					});
	
				}
	
				// the listeners quit this looper once the last image is handled
				Log.e(getClass(), "Waiting for ImageLoader...");
				// Blocks this worker thread, dispatching messages, until mLooper.quit() is called
				// by a listener or the cancel button.
				Looper.loop();
				Log.e(getClass(), "ImageLoader has done its work, continue in task");
			}
			
			// loading tiles
			int tilesInSet=tilesSet.size();
			
			bytesNeeded = tilesSet.size() * MapLayerType.tileSizeInBytes;
			if (Util.bytesAvailableOnSdCard() < bytesNeeded) {
				return MyApplication.getAppContext().getString(R.string.Download_fehlgeschlagen__Nicht_genuegend_Speicherplatz_auf_der_SD_Karte_);
			} else {
				progressDialog.setBytesToLoad(bytesNeeded);
			}
			publishProgress(PROGRESS_RESET, PROGRESS_LOADING_TILES);
			
			Iterator<TileInfo> iter=tilesSet.iterator();
			TileInfo elem;
			
			// Failed tiles stay in the set. When the iterator runs out it is replaced with a fresh
			// one, so passes repeat until the set is empty or the task is cancelled.
			while(tilesSet.size() > 0 && !(isCancelled()) && iter.hasNext()) {
				elem = iter.next();
				
				long zoom = elem.zoom;
				long x = elem.x;
				long y = elem.y;
				// Packs zoom, x and y into one key: zoom 10, x 3, y 5 gives ((10240+3)<<10)+5 =
				// 10,488,837.
				long mapTileNumber = (((zoom << zoom) + x) << zoom) + y;
				
				String layerName=elem.mapLayer.getLayerType().name();
				
				// check and query db for map tile
				String query_string = "key = " + mapTileNumber + " AND provider = '" + layerName + "'";
				// A tile counts as stored only if both key and layer name match, so the same
				// position is kept once per layer.
				Cursor cursor = database.query("tiles", new String[] { "key" }, query_string, null, null, null, null);
				int storedCount = cursor.getCount();
				cursor.close();
				
				// Tiles that are already stored are dropped without a request and still counted as
				// progress.
				if(storedCount > 0) {
					Log.v(getClass(), "tile " + elem + " already in database -> no need to download");
					iter.remove();
					
					publishProgress(PROGRESS_LOADING_TILES, tilesInSet-tilesSet.size(), PROGRESS_LOADING_DATA);
					// Needed here too because continue skips the restart at the end of the loop.
					if (!iter.hasNext()) {
						iter=tilesSet.iterator();
					}
					continue;
				}

				// download map tile
				ByteArrayOutputStream baOutputStream = null;
				InputStream inputStream = null;  
				try {
					baOutputStream=new ByteArrayOutputStream();

					boolean is_encrypted = elem.mapLayer.getLayerType().usesEncryptedTiles();
					
					String getUrl=elem.mapLayer.getLayerType().getBaseUrl();
					// The base URL is a format string that takes the rotating counter, then zoom,
					// x and y.
					url = String.format(getUrl, counter, elem.zoom, elem.x, elem.y);
					
					if(counter==3) {
						counter=0;
					}
					else {
						counter++;
					}
					
		        	DefaultHttpClient httpClient = new DefaultHttpClient();  
		        	HttpGet httpGet = new HttpGet(url);
		        	
		        	httpGet.addHeader("User-Agent", OAApi.instance(activity).getUserAgentOfflineHeaderValue());
		        	
		        	HttpResponse httpResponse = null;  
		        	httpResponse = httpClient.execute(httpGet);
		        	HttpEntity httpEntity = httpResponse.getEntity(); 
		        	// The body is read whatever the status; only a 200 response leads to an
		        	// insert.
		        	boolean statusOk = httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK;
		        	inputStream = httpEntity.getContent();
		        	
		        	byte[] byteBuffer = new byte[8192];
		        	int len;
		            while ((len = inputStream.read(byteBuffer)) > 0) {
		                baOutputStream.write(byteBuffer, 0, len);
		            }

		            byteBuffer = baOutputStream.toByteArray();
		            
		            // Encryption runs on the fully buffered body, and the encrypted bytes are what
		            // get stored.
		            if(is_encrypted) {
		            	byteBuffer=mCryptoUtils.encryptData(byteBuffer);
		            }

		            // A null buffer or a status other than 200 means nothing is inserted for this
		            // tile.
		            if(byteBuffer != null && statusOk) {
		            	ContentValues newTile = new ContentValues(3);
		            	newTile.put("key", mapTileNumber); 
		            	newTile.put("provider", layerName);
		            	newTile.put("tile", byteBuffer);
		            	
		            	database.insert("tiles", null, newTile);	        
		            	Log.v(getClass(), "tile " + elem + " downloaded and stored in db");
		            }
		            
		            // Reached after any request that did not throw, including a status other than
		            // 200, so those tiles leave the set; only an IOException keeps a tile for
		            // another pass.
		            iter.remove();
				}
				catch(IOException e) {
					Log.e(getClass(), "Error downloading: '" + elem);
					e.printStackTrace();
				}
				finally {
					try {
						if(baOutputStream != null) {
							baOutputStream.close();
						}
						
						if(inputStream != null) {
							inputStream.close();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

				// Reported after each attempt, so a failed tile leaves the count unchanged.
				publishProgress(PROGRESS_LOADING_TILES, tilesInSet-tilesSet.size(), PROGRESS_LOADING_DATA);
				
				// start over with the tiles that failed to download
				if (!iter.hasNext()) {
					iter=tilesSet.iterator();
				}				
				
			}
			database.close();
			
			// Only an uncancelled run passes the items to addToMerkzettel and addToSaveOfflineSet;
			// a cancelled run returns the generic failure message.
			if(!isCancelled()) {
				api.addToMerkzettel(elementsToLoad, true);
				
				// register the downloaded tours as saved offline
				api.addToSaveOfflineSet(elementsToLoad);
				
				return MyApplication.getAppContext().getString(R.string.Download_erfolgreich_);
			}
			else {
				return MyApplication.getAppContext().getString(R.string.Download_fehlgeschlagen_);
			}
		}
		// Marks the task cancelled before returning the no-SD-card message.
		cancel(false);
		return MyApplication.getAppContext().getString(R.string.Download_fehlgeschlagen__Es_konnte_keine_SD_Karte_gefunden_werden_);
	}

	// 0 - step, 1 - downloaded items count, 2 - token
	@Override
	protected void onProgressUpdate(Integer... update) {
		int tilesDownloaded=0;
		
		// update[0] selects the step. For loading steps update[1] is the done count and update[2]
		// is passed on to setLoadedBytes; RESET with a token moves the checkmark and bold
		// highlight to the next part.
		switch(update[0]) {
			case PROGRESS_RESET:
				// when we have reset for some step
				progressDialog.resetProgressOne();
				if(update.length > 1) {
					int token=update[1];
					
					if(token==PROGRESS_LOADING_IMAGES) {
						progressDialog.getPartOneTextView().setChecked(true);
						progressDialog.getPartOneTextView().setTypeface(null, Typeface.NORMAL);
						progressDialog.getPartTwoTextView().setTypeface(null, Typeface.BOLD);
						// Clears the secondary bar value when the image part starts.
						progressDialog.getProgressBar().setSecondaryProgress(0);
					}
					
					if(token==PROGRESS_LOADING_TILES) {
						progressDialog.getPartTwoTextView().setChecked(true);
						progressDialog.getPartTwoTextView().setTypeface(null, Typeface.NORMAL);
						progressDialog.getPartThreeTextView().setTypeface(null, Typeface.BOLD);
					}
				}
				break;
			case PROGRESS_LOADING_DATA:
				tilesDownloaded=update[1];
				// Counts become bytes through the same per-unit estimate used for the total, so
				// the bar fills in step with the earlier space check.
				progressDialog.setLoadedBytes(tilesDownloaded * DETAILED_TOURORPOI_SIZE_IN_BYTES, update[2]);
				break;	
			case PROGRESS_LOADING_IMAGES:
				tilesDownloaded=update[1];
				progressDialog.setLoadedBytes(tilesDownloaded * AVERAGE_IMAGE_SIZE_IN_BYTES, update[2]);
				break;
			case PROGRESS_LOADING_TILES:
				tilesDownloaded=update[1];
				progressDialog.setLoadedBytes(tilesDownloaded * MapLayerType.tileSizeInBytes, update[2]);
				break;
		}
	}

	@Override
	protected void onPostExecute(String result) {
		// Dismisses only if the dialog is still shown, since the cancel button may already have
		// dismissed it.
		if (progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		
		if (result.equals(MyApplication.getAppContext().getString(R.string.Download_erfolgreich_))) {
			if (activity instanceof MainActivity) {
				MainActivity mainActivity = (MainActivity) activity;
			}
		}
		Toast.makeText(activity, result, Toast.LENGTH_LONG).show();
	}

	/**
	 * Picks the source by the item's type string: routed tours come from internal storage, GPX
	 * tracks from a tour file on external storage, and anything else from the web. Null means
	 * failure, which aborts phase one.
	 */
	private DetailedTourOrPoi downloadDetailedTourOrPoi(TourOrPoi tl) {
		DetailedTourOrPoi deets = null;
		
		// routed tour - load from internal storage
		if(tl.getType().equals(DetailedTourOrPoiType.routingTour.name())) {
			try {
				deets=api.receiveDetailedGsonFromInternalStorage(tl.getId());
			} catch(Exception e) {
				deets=null;
				e.printStackTrace();
			}
		}
		// gpx tracks
		else if(tl.getType().equals(DetailedTourOrPoiType.gpxtrack.name())) {

			try {
				// Expects the path <app_name> Tracks/<generated filename>.tour/tour; if any part
				// is missing, deets stays null.
				File alprfolder = new File(Environment.getExternalStorageDirectory(), activity.getString(R.string.app_name)+" Tracks");

				File maindir=new File(alprfolder, tl.generateFilename().concat(".tour"));
				File tour=new File(maindir, "tour");

				if(maindir.exists() && maindir.isDirectory() && tour.exists() && tour.isFile()) {
					deets=api.receiveGPXGsonFromFile(tour);	
				}
			} catch(Exception e) {
				deets=null;
				e.printStackTrace();
			}
		}
		else {
			// Only the first element of the returned set is used, and an empty set leaves the
			// result null. A web result is also cached to internal storage under the item id.
			Set<DetailedTourOrPoi> set=api.receiveDetailedTourOrPoisFromWeb(tl.getId(), thisCase);	

			if(set.size() > 0) {
				Iterator<DetailedTourOrPoi> iter=set.iterator();
				deets = iter.next();	
			}

			if(deets != null) {
				api.cacheDetailedGsonToInternalStorage(tl.getId(), 0, deets);
			}
		}

		return deets;
	}
	
	/**
	 * Same web lookup as the default case above, but the result is cached under the id of the
	 * returned details rather than the requested id.
	 */
	private DetailedTourOrPoi downloadLinkedPoi(String linkedPoi) {
		Set<DetailedTourOrPoi> set=api.receiveDetailedTourOrPoisFromWeb(linkedPoi, thisCase);
		
		DetailedTourOrPoi dtp = null;
		if(set.size() > 0) {
			Iterator<DetailedTourOrPoi> iter=set.iterator();
			dtp=iter.next();
		}

		if(dtp != null) {
			api.cacheDetailedGsonToInternalStorage(dtp.getId(), 0, dtp);
		}

		return dtp;
	}
	
	/**
	 * Queues a 3x3 block centred on the item's tile at each zoom from 10 to 16 for every layer: 63
	 * positions per layer, or 126 entries with two layers.
	 */
	private void addMapTilesOfTourOrPoi(DetailedTourOrPoi tl) {	
		TileInfo ti;
		for(int z = ZOOM_MIN; z <= ZOOM_MAX; z++) {
			double thisLatitude=tl.getLatitude();
			double thisLongitude=tl.getLongitude();
			
			ti = Util.getMapTileFromCoordinates(thisLatitude, thisLongitude, z);
			
			for(int x = ti.x - 1; x <= ti.x + 1; x++) {
				for(int y = ti.y - 1; y <= ti.y + 1; y++) {
					for(MapLayer mapProv : mapLayers) {
						tilesSet.add(new TileInfo(x, y, z, mapProv));
					}
				}
			}
		}
	}

	/**
	 * Only tours add linked POIs, an elevation profile image and geometry tiles; for other types
	 * nothing is added.
	 */
	private void addAdditionalDataOfTour(DetailedTourOrPoi tl) {
		// load additional data aside from images of a particular tour
		if(DetailedTourOrPoiType.isTour(tl.getType())) {
			int defprofsize=activity.getResources().getDimensionPixelSize(R.dimen.profile_template_default_width);
			
			// parsing and trying to fetch contents from linked pois...
			Pois pois=tl.getPois();
			if (pois != null) {
				ArrayList<Pois.Poi> poi = pois.getPoi();

				if (poi != null) {
					for (Pois.Poi item : poi) {
						// Only POIs marked as suggested links are queued for phase two, by id.
						if (item.isLinkSuggested()) {
							linkedPois.add(item.getId());
						}
					}
				}
			}
			
			// elev profile
			ElevationProfile prf=tl.getElevationProfile();
			if(prf != null) {
				String profimg=prf.getId();
				if(profimg != null) {
					// The profile image is requested at the default profile width in pixels.
					imagesToLoad.add(new ImageToLoad(profimg, defprofsize));		
				}
			}
			
			// geometry
			String geometry=tl.getGeometry();
			if(geometry != null) {
				// Geometry is a space-separated list of points, each read as longitude,latitude.
				String[] splittedGeometry = geometry.split(" ");
				String[] linecoord;
				
				double lon;
				double lat;
				
				// reduction of geometry when too big
				int alter = 1;
				// Above 1000 points only every alter-th point is used. For example, 2500 points
				// give alter 2 and 1250 samples, so the count stays near 1000 but can go over it.
				if(splittedGeometry.length > 1000) {
					alter = splittedGeometry.length / 1000;
				}

				for(int a = 0; a < splittedGeometry.length; a+=alter) {
					// Checked for every point, since each sample adds up to 63 tiles per layer.
					if(isCancelled()) {
						break;
					}
					linecoord = splittedGeometry[a].split(",");
					
					lat=Double.valueOf(linecoord[1]);
					lon=Double.valueOf(linecoord[0]);
					
					TileInfo ti;
					for(int z = ZOOM_MIN; z <= ZOOM_MAX; z++) {
						ti = Util.getMapTileFromCoordinates(lat, lon, z);
						
						for(int x = ti.x - 1; x <= ti.x + 1; x++) {
							for(int y = ti.y - 1; y <= ti.y + 1; y++) {
								for(MapLayer layer : mapLayers) {
									tilesSet.add(new TileInfo(x, y, z, layer));
								}
							}
						}
					}
				}
			}	
		}
	}
	
	private void addImagesOfTour(DetailedTourOrPoi tl) {
		// calculating image size for target platform
		int imgthumbsize=activity.getResources().getDimensionPixelSize(R.dimen.image_thumbnail_size);
		DisplayMetrics metrics=activity.getResources().getDisplayMetrics();
		int imgfullsize;
		
		int resulted_screen_size=metrics.heightPixels;
		if(resulted_screen_size < metrics.widthPixels) {
			resulted_screen_size=metrics.widthPixels;
		}
		imgfullsize=resulted_screen_size;
		
		// featured image
		String imageid=tl.getImageid();
		// The featured image is fetched as a thumbnail only.
		if(imageid != null) {
			// thumb image
			imagesToLoad.add(new ImageToLoad(imageid, imgthumbsize));
		}
		
		// gallery images - thumb and full
		Images imgs=tl.getImages();
		if(imgs != null) {
			ArrayList<Images.Image> image = imgs.getImage();
			if (image != null && image.size() > 0) {
				for(Images.Image item : image) {
					String id=item.getId();
					if(id != null) {
						// Gallery images are queued twice, once at each size.
						imagesToLoad.add(new ImageToLoad(id, imgthumbsize));		
						imagesToLoad.add(new ImageToLoad(id, imgfullsize));
					}
				}
			}
		}

	}
}
