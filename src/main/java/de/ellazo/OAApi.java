/*
 * Serves as the single gateway between the app and a remote JSON API, its bundled asset cache and
 * the app's own storage. Category trees, object lists, details, icons and images are read through
 * layered fallbacks: the in-memory field, then internal storage, then gzip assets under ApiCache,
 * and for icons finally the web, with downloads written back to cache or internal files. The tour
 * and POI trees are shared JSON objects indexed by root and subcategory position, so
 * getPositionInTree, getCategoryID and the request builders must all use the same tree. Merkzettel
 * lists, the save-offline id set and category oid files are stored as JSON arrays and always
 * rewritten whole. Background threads update category files and preload the region tree into
 * shared fields that other methods read.
 */
package de.ellazo;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Environment;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import de.ellazo.adapters.TourOrPoiGsonAdapter;
import de.ellazo.comparators.TourOrPoiAlphabetComparator;
import de.ellazo.objects.CatTree;
import de.ellazo.objects.DetailedTourOrPoi;
import de.ellazo.objects.DetailedTourOrPoiType;
import de.ellazo.objects.DetailedWebTourOrPoi;
import de.ellazo.objects.GPXTrack;
import de.ellazo.objects.Region;
import de.ellazo.objects.TourOrPoi;
import de.ellazo.objects.WebTourOrPoi;
import de.ellazo.outdoor.R;
import de.ellazo.saveoffline.FolderDeleter;
import de.ellazo.utils.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The suppressed warnings cover the deprecated HTTP client classes, the single-argument
 * BitmapDrawable constructor and the purgeable bitmap option used below.
 */
@SuppressWarnings("deprecation")
public class OAApi {

	/**
	 * Default header name for the user agent; userAgentHeaderType starts with this value and is
	 * sent with every API request.
	 */
	public static final String USER_AGENT_HEADER_TYPE = "User-Agent";

	private static final String themenAppHostUrl = "http://www.outdooractive.com/api/";

	/**
	 * Both %s slots receive the same topic string in recieveThemenAppMapIcon.
	 */
	private static final String themenAppIconUrl = "http://res.oastatic.com/icons/alpstein/%s/maroon/%s.mapscreen.png";

	/**
	 * Every API request is built as this base, then projectId, then a request path starting with a
	 * slash; getFromWeb drops the project segment when the id is empty.
	 */
	private static final String hostUrl = "http://www.outdooractive.com/api/project/";

	/**
	 * Image requests append a slash, width, height, an optional fit segment, the image id and a
	 * trailing segment to this base.
	 */
	private static final String imageUrl = "http://www.outdooractive.com/img/";

	/**
	 * Bundled assets under ApiCache that are read as gzip streams carry this suffix; only the
	 * readers of those assets append it, and internal storage files have no suffix.
	 */
	public static final String apiCacheFileExtension = ".gz.ogg";

	/**
	 * The API key is appended at call time, so these request strings must end with key=.
	 */
	private static final String treeTourenRequest = "/category/tree/tour/pruned?lang=de&type=json&key=";

	private static final String treeTopTippsRequest = "/toptipps?display=verbose&type=json&key=";

	private static final String treePOIsRequest = "/category/tree/poi/pruned?lang=de&type=json&key=";

	private static final String regionTreeATRequest = "/region/tree?territory=-1762856307360895394&key=";

	private static final String regionTreeDERequest = "/region/tree?territory=-1762293082529569188&key=";

	private static final String regionTreeCHRequest = "/region/tree?territory=-1762222713785391522&key=";

	/**
	 * The same name is used for the internal storage copy and for the fallback asset under
	 * ApiCache, which is read uncompressed.
	 */
	private static final String regionTreeFilename = "regiontree";

	/**
	 * Shared by updateAndSaveTourTree for the internal file and by getCatTreeTouren for both the
	 * internal file and the gzip asset fallback.
	 */
	private static final String treeTourenFilename = "tourtree-full-de";

	private static final String treePOIsFilename = "poitree-full-de";

	/**
	 * Value for the Accept header; headerType holds the header name.
	 */
	private static final String header = "application/json";

	private static final String headerType = "Accept";

	private static final String TAG = "OAApi";

	/**
	 * Process-wide instance, created lazily by instance().
	 */
	private static OAApi unique = null;

	/**
	 * Lazily loaded trees; null means not loaded yet, so the next getter call tries storage again.
	 */
	private JSONObject catTreeTouren;

	private JSONObject catTreePOIs;

	/**
	 * Fetched from the web only and kept once a response has parsed.
	 */
	private JSONObject topTippsTree;

	/**
	 * Written by the preloader thread, by setRegionTree and by getRegionTree itself.
	 */
	private ArrayList<Region> regionTree;

	/**
	 * Held so that updateCategoryOids can refuse to start a second asynchronous update while this
	 * one is still alive.
	 */
	private Thread updateCategoryOidsThread;

	/**
	 * Joined by getRegionTree for up to five seconds before it reads regionTree.
	 */
	private Thread regionTreePreLoaderThread;

	private String projectId;

	private String apiKey;

	private Context context;

	private String userAgentHeaderType = USER_AGENT_HEADER_TYPE;

	/**
	 * Built on first use by getUserAgentHeaderValue and then reused unchanged.
	 */
	private String userAgentHeaderValue;

	/**
	 * Provides access on higher level to filed for Api access
	 * 
	 * @param context
	 *            used to open filed from assets and internal memory
	 */
	private OAApi(Context context) {
		projectId = null;
		this.context = context;
		// Both values come from string resources; an empty project id makes getFromWeb remove the
		// project path segment.
		projectId = context.getResources().getString(R.string.project_id);
		apiKey = context.getResources().getString(R.string.api_key);
	}

	/**
	 * Returns an instance of OAApi. If OAApi is not already there, it will be
	 * created
	 * 
	 * @param context
	 *            used to open files
	 * @return instance of OAApi
	 */

	public static OAApi instance(Context context) {
		// Only the application context is stored, so the long-lived singleton never keeps a
		// shorter-lived context such as an activity reachable; later calls ignore their argument.
		if (unique == null)
			unique = new OAApi(context.getApplicationContext());
		return unique;
	}

	/**
	 * Returns a JSONObject with the catTree of tours
	 * 
	 * @return the catTree
	 */
	public synchronized JSONObject getCatTreeTouren() {
		// Internal storage is tried first because updateAndSaveTourTree writes newer trees there;
		// the bundled asset serves only when no such file exists.
		if (catTreeTouren == null) {
			try {
				catTreeTouren = recieveJSONObjectFromInternalStorage(treeTourenFilename);
			} catch (FileNotFoundException e) {
				// If the asset also fails this stays null, and the next call repeats the whole
				// lookup.
				catTreeTouren = receiveJSONObjectFromFile(treeTourenFilename);
			} catch (Exception e) {
				// A file that exists but does not parse leaves the field null without trying the
				// asset.
				e.printStackTrace();
			}
		}
		return catTreeTouren;
	}

	/**
	 * Returns a JSONObject containing the catTree with points of interest
	 * 
	 * @return the catTree
	 */
	public synchronized JSONObject getCatTreePOIs() {
		// Same lookup order as getCatTreeTouren: the internal file written by
		// updateAndSavePOITree, then the gzip asset.
		if (catTreePOIs == null)
			try {
				catTreePOIs = recieveJSONObjectFromInternalStorage(treePOIsFilename);
			} catch (FileNotFoundException e) {
				catTreePOIs = receiveJSONObjectFromFile(treePOIsFilename);
			} catch (Exception e) {
				e.printStackTrace();
			}
		return catTreePOIs;
	}

	/**
	 * Returns a JSONObject containing the catTree of top tipps
	 * 
	 * @return the catTree
	 */
	private synchronized JSONObject getCatTreeTopTipps() {
		// A failed download returns null and is not cached, so each later call sends the request
		// again.
		if (topTippsTree == null)
			topTippsTree = recieveJSONObjectFromWeb(treeTopTippsRequest + apiKey);
		return topTippsTree;
	}

	/**
	 * Recieve general information in text form for an object.
	 * 
	 * @param idListe
	 *            for one object or comma separated Pair for more
	 * @return JSONObject or null if something goes wrong
	 */
	public JSONObject getObjectsDataForListFromWeb(String idListe) {
		// idListe goes into the path unchanged, so several ids must already be comma-separated;
		// display=list asks for the short form.
		String request = "/oois/" + idListe + "?display=list&key=" + apiKey;
		return recieveJSONObjectFromWeb(request);
	}

	/**
	 * Recieve information about how many Idpairs are in a catregory.
	 * 
	 * @param parentCategory
	 * @param category
	 * @param touren
	 * @return idlist of object in the given category, with maxNumber 20 each
	 */
	public String[] createObjectsRequestString(int parentCategory, int category, boolean touren) {
		JSONObject datalist;
		// The category is resolved by its tree position, see getObjectsIDDataListFromWeb; a null
		// result ends here.
		datalist = getObjectsIDDataListFromWeb(parentCategory, category, touren);
		if (datalist == null)
			return null;
		String[] listArray = null;
		try {
			JSONArray data = datalist.getJSONArray("data");
			// One chunk more than the number of full twenties: 45 ids give 3 chunks of 20, 20 and
			// 5; 40 ids also give 3, the last being an empty string, and an empty data array gives
			// one empty string.
			int parts = data.length() / 20 + 1;
			listArray = new String[parts];
			StringBuilder helpBuilder = new StringBuilder();
			for (int j = 0; j < parts; j++) {
				for (int i = j * 20; i < data.length() && i < (j + 1) * 20; i++) {
					helpBuilder.append(data.getJSONObject(i).getString("id"));
					// A comma follows every id except the last one overall and the last one of its
					// chunk, so no chunk ends with a comma.
					if (i < data.length() - 1 && i < (j + 1) * 20 - 1)
						helpBuilder.append(",");
				}
				listArray[j] = helpBuilder.toString();
				helpBuilder = new StringBuilder();
			}
		} catch (JSONException e) {
			// A missing data array leaves listArray null; a missing id later on leaves the
			// remaining entries null.
			e.printStackTrace();
		}
		return listArray;
	}

	/**
	 * Builds a comma separated list of the ids of all top tipps.
	 * 
	 * @return idlist of the top tipps, null if the top tipps tree could not be
	 *         loaded
	 */
	public String createObjectsRequestStringForTopTipps() {
		StringBuffer idListe = new StringBuffer();
		String s = null;
		// Reuses the cached top tipps tree, which is downloaded only until one request succeeds.
		JSONObject topTippsTree = getCatTreeTopTipps();
		if (topTippsTree != null) {
			try {
				// Ids are taken from tag[0].data[*].id and joined with commas, with no trailing
				// comma.
				JSONArray data = getCatTreeTopTipps().getJSONArray("tag").getJSONObject(0)
						.getJSONArray("data");
				for (int i = 0; i < data.length(); i++) {
					idListe.append(data.getJSONObject(i).getString("id"));
					if (i < data.length() - 1)
						idListe.append(",");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// A JSON error keeps whatever ids were appended before it.
			s = idListe.toString();
		}
		return s;
	}

	/**
	 * Recieve the url of an iconmap
	 * 
	 * @param categoryId
	 *            of the category, for recieving the corresponding url of the
	 *            icon
	 * @param touren
	 *            true for tours false for POI
	 * @return the url of the icon or null if not found
	 */

	public String getIconUrl(String categoryId, boolean touren) {
		// Only second-level categories are searched, so a root category id never matches; the
		// result is null when the tree cannot be loaded or no id equals categoryId.
		JSONArray cats;
		JSONArray catsCats;
		JSONObject tmp;

		try {
			if (touren) {
				tmp = getCatTreeTouren();
				if (tmp == null)
					return null;
				cats = tmp.getJSONArray("category");
			} else {
				tmp = getCatTreePOIs();
				if (tmp == null)
					return null;
				cats = tmp.getJSONArray("category");
			}
			for (int i = 0; i < cats.length(); i++) {
				catsCats = cats.getJSONObject(i).getJSONArray("category");
				for (int j = 0; j < catsCats.length(); j++) {
					tmp = catsCats.getJSONObject(j);
					if (tmp.getString("id").equals(categoryId)) {
						Log.d(getClass(), "getIconUrl(): iconUrl found in tree");
						String iconUrl = tmp.getString("iconMapUrl");
						return iconUrl.replace((char) 0x5c, (char) 0);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * searches for a category with a name in the tree and returns the position
	 * 
	 * @param category
	 * @param touren
	 * @return array with the position in the tree, first argument of the array
	 *         is the subcategory second the rootcategory
	 */

	public int[] getPositionInTree(String category, boolean touren) {
		JSONArray cats;
		JSONObject cat;
		JSONArray catsCats;
		// Result is {subcategory index, root index}; {-1, -1} means no match.
		int[] toReturn = { -1, -1 };

		try {
			if (touren)
				cats = getCatTreeTouren().getJSONArray("category");
			else
				cats = getCatTreePOIs().getJSONArray("category");

			for (int i = 0; i < cats.length(); i++) {
				cat = cats.optJSONObject(i);

				if (cat != null) {
					// A root-level name match returns at once with subcategory -1, before any of
					// its children are examined.
					if (cat.optString("name", "").equals(category)) {
						toReturn[1] = i;
						toReturn[0] = -1;
						return toReturn;
					} else {
						catsCats = cat.optJSONArray("category");
						if (catsCats != null)
							for (int j = 0; j < catsCats.length(); j++) {
								cat = catsCats.getJSONObject(j);
								if (cat != null && cat.optString("name", "").equals(category)) {
									toReturn[1] = i;
									toReturn[0] = j;
									return toReturn;
								}
							}
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return toReturn;
	}

	/**
	 * Getter for the categoryId from the category Tree
	 * 
	 * @param parentcategory
	 *            the position in the first level
	 * @param category
	 *            subcategory
	 * @param touren
	 *            true for tours false for POI
	 * @return id of the given category
	 */
	public String getCategoryID(int parentCategory, int category, boolean touren) {
		// Indices are positions as returned by getPositionInTree; an index out of range or a
		// missing field raises JSONException and yields null.
		JSONArray cats;
		JSONObject cat;
		JSONArray catsCats;
		String catId = null;
		try {
			if (touren) {
				cats = getCatTreeTouren().getJSONArray("category");
				cat = cats.getJSONObject(parentCategory);
			} else {
				cats = getCatTreePOIs().getJSONArray("category");
				cat = cats.getJSONObject(parentCategory);
			}
			catsCats = cat.getJSONArray("category");
			catId = catsCats.getJSONObject(category).getString("id");

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return catId;
	}

	/**
	 * recieves the actual cat tree of tours from the web and saves it in
	 * internal storage
	 * 
	 * @return true if saved or false if it fails
	 */
	public boolean updateAndSaveTourTree() {
		// The fresh tree is only written to disk; the in-memory catTreeTouren stays as it is until
		// setCatTreeTouren replaces it or a new process loads the file.
		boolean saved = false;
		JSONObject jsonToSave;
		jsonToSave = recieveJSONObjectFromWeb(treeTourenRequest + apiKey);
		if (jsonToSave != null) {
			// Mode 0 is Context.MODE_PRIVATE, so any earlier file is overwritten.
			writeJSONToInternalStorage(treeTourenFilename, 0, jsonToSave.toString().getBytes());
			saved = true;
		}
		return saved;

	}

	/**
	 * recieves the actual categorytree of POIs from the web and saves it in
	 * internal storage
	 * 
	 * @return true if saved or false if it fails
	 */
	public boolean updateAndSavePOITree() {
		boolean saved = false;
		JSONObject jsonToSave;
		jsonToSave = recieveJSONObjectFromWeb(treePOIsRequest + apiKey);
		if (jsonToSave != null) {
			writeJSONToInternalStorage(treePOIsFilename, 0, jsonToSave.toString().getBytes());
			saved = true;
		}
		return saved;
	}

	/**
	 * requests a list of OOids
	 * 
	 * @param parentCategory
	 * @param category
	 * @param touren
	 *            true for touren false for POI
	 * @return JSONObject with the ids of the objects in the category
	 */
	private JSONObject getObjectsIDDataListFromWeb(int parentCategory, int category, boolean touren) {
		// Positions are resolved against the tree of the chosen kind, so they must come from that
		// same tree; tours and POIs use different list endpoints.
		try {
			JSONArray cats;
			if (touren)
				cats = getCatTreeTouren().getJSONArray("category");
			else
				cats = getCatTreePOIs().getJSONArray("category");

			JSONArray catsCats = cats.getJSONObject(parentCategory).getJSONArray("category");
			String catId = catsCats.getJSONObject(category).getString("id");

			String request;
			if (touren)
				request = "/category/" + catId + "/tours?key=" + apiKey;
			else
				request = "/category/" + catId + "/pois?key=" + apiKey;

			// Network and parse failures come back as null, as does the JSON catch below.
			return recieveJSONObjectFromWeb(request);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * @param request
	 *            the request to send
	 * @return the JSONObject from the answer of the server
	 */
	private JSONObject recieveJSONObjectFromWeb(String request) {
		// A new client is created per call; the Accept and user agent headers match those sent by
		// getFromWeb.
		DefaultHttpClient httpClient = new DefaultHttpClient();
		// The key is masked only in the log line; the real URL is sent.
		Log.v(this.getClass(), "REQUEST: " + hideApiKey(hostUrl + projectId + request));
		HttpGet httpGet = new HttpGet(hostUrl + projectId + request);
		httpGet.addHeader(headerType, header);
		httpGet.addHeader(userAgentHeaderType, getUserAgentHeaderValue());
		try {
			HttpResponse response = httpClient.execute(httpGet);
			HttpEntity entity = response.getEntity();

			if (entity != null) {
				InputStream inputstream = entity.getContent();
				InputStreamReader inputstreamReader = new InputStreamReader(inputstream);
				BufferedReader breader = new BufferedReader(inputstreamReader);
				StringBuilder sbuilder = new StringBuilder();
				String line;
				// Lines are joined without their breaks, which JSON text does not need.
				while ((line = breader.readLine()) != null) {
					sbuilder.append(line);
				}

				JSONObject object = new JSONObject(sbuilder.toString());

				// Streams, entity, cookies and connection manager are released only on this
				// success path, after parsing.
				inputstream.close();
				inputstreamReader.close();
				breader.close();
				httpGet.abort();
				entity.consumeContent();
				httpClient.getCookieStore().clear();
				httpClient.getConnectionManager().shutdown();

				return object;
			}
		} catch (UnknownHostException e) {
			Log.d(getClass(), "recieveJSONObjectFromWeb: UnknownHostException catched");
			return null;
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			Log.d(getClass(), "recieveJSONObjectFromWeb: Recieved null from server");
			return null;
		}
		// Every failure ends in null, including an offline device, a body that is not JSON and a
		// response without entity.
		return null;
	}

	/**
	 * Downloads the bitmap of an icon for the mapview from the given URL,
	 * downsampled to a size of about 72 pixels.
	 * 
	 * @param requestUrl
	 *            URL of the image
	 * @return a bitmap of the image
	 * */

	public Bitmap receiveBitmapIconFromWeb(String requestUrl) {
		// A null URL and any failure both give null.
		Bitmap bitmap = null;

		if (requestUrl != null) {
			InputStream istream;
			try {
				URL url = new URL(requestUrl);
				istream = (InputStream) url.getContent();
				if (istream != null) {
					// Läd nur Bounds in BitmapFactory.options
					BitmapFactory.Options o = new BitmapFactory.Options();
					o.inJustDecodeBounds = true;
					// The bounds-only decode consumes the stream and returns no pixels, which is
					// why url.getContent() is called again for the real decode.
					BitmapFactory.decodeStream(istream, null, o);

					// Welche skalierung
					final int REQUIRED_SIZE = 72;

					// Halves while both halves stay at least 72: a 400x300 icon goes to 200x150
					// (scale 2), then 100x75 (scale 4), then 50x37 stops the loop, so it is
					// decoded at scale 4, about 100x75.
					int width_tmp = o.outWidth, height_tmp = o.outHeight;
					int scale = 1;
					while (true) {
						if (width_tmp / 2 < REQUIRED_SIZE || height_tmp / 2 < REQUIRED_SIZE) {
							break;
						}
						width_tmp /= 2;
						height_tmp /= 2;
						scale *= 2;
					}

					// Laden und skalieren
					BitmapFactory.Options o2 = new BitmapFactory.Options();
					// The scale is always a power of two, which inSampleSize uses exactly.
					o2.inPurgeable = true;
					o2.inSampleSize = scale;

					bitmap = BitmapFactory.decodeStream((InputStream) url.getContent(), null, o2);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return bitmap;
	}

	/**
	 * Reading a bitmap from the outdooractive web host using its imageid
	 * 
	 * @param imageId
	 *            the imageId to load the image from the host
	 * @param width
	 *            given in pixel
	 * @param height
	 *            given in pixel
	 * @param fit
	 *            True=shrinks the image to fit the given rectangle, false cuts
	 *            it into the rectangle
	 * @return bitmap of the image, null if imageid it not contained in the
	 *         host's database
	 */
	public Bitmap receiveBitmapWithIdFromWeb_safe(String imageId, int width, int height, boolean fit) {
		Bitmap bm = null;
		InputStream istream;
		String request;
		try {
			// fit selects a URL with a fit segment; otherwise that segment is empty and the path
			// has two slashes in a row.
			if (fit)
				request = imageUrl + "/" + width + "/" + height + "/fit/" + imageId + "/t";
			else
				request = imageUrl + "/" + width + "/" + height + "//" + imageId + "/t";

			URL url = new URL(request);
			istream = (InputStream) url.getContent();
			if (istream == null)
				return null;

			// Läd nur Bounds in BitmapFactory.options
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(istream, null, o);

			// Welche skalierung
			int REQUIRED_SIZE;
			// The target is the larger requested side: a 300x200 request for a 1200x800 source
			// halves once to 600x400 (scale 2) and stops, since 300x200 would fall below 300 in
			// height.
			if (width > height)
				REQUIRED_SIZE = width;
			else
				REQUIRED_SIZE = height;

			int width_tmp = o.outWidth, height_tmp = o.outHeight;
			int scale = 1;
			while (true) {
				if (width_tmp / 2 < REQUIRED_SIZE || height_tmp / 2 < REQUIRED_SIZE) {
					break;
				}
				width_tmp /= 2;
				height_tmp /= 2;
				scale *= 2;
			}

			// Laden und skalieren
			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inSampleSize = scale;
			o2.inPurgeable = true;

			// The image is downloaded a second time because the first stream was used up by the
			// bounds pass.
			istream = (InputStream) url.getContent();
			if (istream == null)
				return null;

			bm = BitmapFactory.decodeStream(istream, null, o2);
		} catch (Exception e) {
			// Any failure, including a malformed URL or a decode error, returns null without
			// logging.
			return null;
		}
		return bm;
	}

	/**
	 * Same as receiveBitmapWithIdFromWeb_safe except that imageId is used as the complete URL and
	 * fit is not read; width and height only set the downsampling target.
	 */
	public Bitmap receiveBitmapWithIdFromWeb_safeSkiresort(String imageId, int width, int height,
			boolean fit) {
		Bitmap bm = null;
		InputStream istream;

		try {
			URL url = new URL(imageId);
			istream = (InputStream) url.getContent();

			if (istream == null)
				return null;

			// Läd nur Bounds in BitmapFactory.options
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(istream, null, o);

			// Welche Skalierung
			int REQUIRED_SIZE;
			if (width > height)
				REQUIRED_SIZE = width;
			else
				REQUIRED_SIZE = height;

			int width_tmp = o.outWidth, height_tmp = o.outHeight;
			int scale = 1;
			while (true) {
				if (width_tmp / 2 < REQUIRED_SIZE || height_tmp / 2 < REQUIRED_SIZE) {
					break;
				}
				width_tmp /= 2;
				height_tmp /= 2;
				scale *= 2;
			}

			// Laden und skalieren
			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inSampleSize = scale;
			o2.inPurgeable = true;

			istream = (InputStream) url.getContent();
			if (istream == null)
				return null;

			bm = BitmapFactory.decodeStream(istream, null, o2);

		} catch (Exception e) {
			return null;
		}
		return bm;
	}

	/**
	 * returns a JSONOBject, recieved from a given file
	 * 
	 * @param the
	 *            name of the file
	 * @return JSONObject decoded from the file
	 */
	public JSONObject receiveJSONObjectFromFile(String filename) {
		// Reads the gzip asset ApiCache/<filename> plus the cache extension; I/O and parse errors
		// both return null, which callers treat as no data.
		try {
			BufferedReader breader = new BufferedReader(new InputStreamReader(new GZIPInputStream(
					context.getAssets().open("ApiCache/" + filename + apiCacheFileExtension))));
			StringBuilder sbuilder = new StringBuilder();

			String line;
			while ((line = breader.readLine()) != null) {
				sbuilder.append(line);
			}
			JSONObject object = new JSONObject(sbuilder.toString());
			breader.close();
			return object;
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Methode to get a drawable according to a category id. Not tested in all
	 * cases
	 * 
	 * @param category
	 *            id of the category the icon is needed
	 * @param touren
	 *            is category a tour
	 * @param iconMapUrl
	 *            iconMapUrl. Looked up in the category tree if null
	 * @return null if no icon could be loaded
	 */

	public Drawable recieveMapIcon_old(String category, boolean touren, String iconMapUrl, int apptype) {
		// apptype is not read. Looks in the cache directory, then the assets, then the web, and
		// saves a web result to the cache directory as icon-<category>; unlike recieveMapIcon the
		// download is not downsampled and a null category is not replaced.
		Bitmap bm;
		try {
			File in = new File(context.getCacheDir(), "icon-" + category);
			bm = BitmapFactory.decodeStream(new FileInputStream(in));
			Log.d(getClass(), "recieveMapIcon(): icon from cache.");
		} catch (IOException e) {
			Log.d(getClass(), "recieveMapIcon(): icon not in cache -> icon from apicache ");
			try {
				bm = BitmapFactory.decodeStream(context.getAssets().open("ApiCache/icon-" + category));
			} catch (IOException e2) {
				Log.v(getClass(), "recieveMapIcon(): icon not in apicahce -> icon from web");
				String request;
				if (iconMapUrl != null) {
					// A given iconMapUrl wins over the lookup in the category tree.
					bm = recieveBitmapFromWeb_old(iconMapUrl);
				} else {
					request = getIconUrl(category, touren);
					bm = recieveBitmapFromWeb_old(request);
				}
				if (bm != null) {
					try {
						File out = new File(context.getCacheDir(), "icon-" + category);
						FileOutputStream fos = new FileOutputStream(out);
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						boolean test = bm.compress(Bitmap.CompressFormat.PNG, 100, fos);
						byte[] bytes = baos.toByteArray();
						fos.write(bytes);
						fos.close();
						Log.d(getClass(), "recieveMapIcon(): icon saved? = " + test);
					} catch (IOException e1) {
						Log.e(getClass(), "recieveMapIcon(): Speicherfehler " + e1.getMessage());
					}
				}
			}
		}

		// This code piece changes icon's size
		BitmapDrawable drawable = null;
		if (bm != null) {
			float scale = context.getResources().getDisplayMetrics().density;
			int width = bm.getWidth();
			int height = bm.getHeight();
			float newWidth;
			float newHeight;

			// Enlarges by 1.2 and by the screen density, plus 0.5 for rounding: a 40-pixel icon at
			// density 2 becomes 96.5, a scale factor of about 2.41, so roughly 96 pixels.
			newWidth = width * 1.2f;
			newHeight = height * 1.2f;

			newWidth = newWidth * scale + 0.5f;
			newHeight = newHeight * scale + 0.5f;

			float scaleWidth = newWidth / width;
			float scaleHeight = newHeight / height;
			// CREATE A MATRIX FOR THE MANIPULATION
			Matrix matrix = new Matrix();
			// RESIZE THE BIT MAP
			matrix.postScale(scaleWidth, scaleHeight);

			// "RECREATE" THE NEW BITMAP
			Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, false);

			// The drawable wraps the enlarged copy, so the source bitmap can be recycled;
			// setTargetDensity makes the drawable draw at its pixel size on this display.
			drawable = new BitmapDrawable(resizedBitmap);
			bm.recycle();
			drawable.setTargetDensity(context.getResources().getDisplayMetrics());
		}

		return drawable;
	}

	/**
	 * Reading a bitmap from a given URL. Reads a bitmap only in the size it is,
	 * no resampling at all.
	 * 
	 * @param requestURL
	 *            the URL of the image
	 * @return The bitmap related to the given URL
	 * */

	public Bitmap recieveBitmapFromWeb_old(String requestUrl) {
		// Decodes the full-size image with no bounds pass; a null URL or any failure gives null.
		Bitmap bitmap = null;

		if (requestUrl != null) {
			InputStream istream;
			try {
				Log.d(getClass(), "recieveBitmapFromWeb(): RequestUrl: " + requestUrl);
				URL url = new URL(requestUrl);
				istream = (InputStream) url.getContent();
				bitmap = BitmapFactory.decodeStream(istream);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return bitmap;
	}

	/**
	 * Methode to get a drawable according to a category id. Not tested in all
	 * cases
	 * 
	 * @param category
	 *            id of the category the icon is needed
	 * @param touren
	 *            is category a tour
	 * @param iconMapUrl
	 *            iconMapUrl. Looked up in the category tree if null
	 * @return null if no icon could be loaded
	 */

	public Drawable recieveMapIcon(String category, boolean touren, String iconMapUrl, int apptype) {
		// apptype is not read. Lookup tiers are the cached file icon-<category> in the cache
		// directory, the asset ApiCache/icon-<category>, then a download targeted at 72 pixels
		// that is saved back as PNG under the cache name, so the next call stops at the first
		// tier.
		Bitmap bm;
		// A null category becomes empty, so all such icons share the file name icon-.
		if (category == null)
			category = "";
		try {
			File in = new File(context.getCacheDir(), "icon-" + category);
			bm = BitmapFactory.decodeStream(new FileInputStream(in));
		} catch (IOException e) {
			try {
				bm = BitmapFactory.decodeStream(context.getAssets().open("ApiCache/icon-" + category));
			} catch (IOException e2) {
				String request;
				// An explicit iconMapUrl is preferred; otherwise the URL is taken from the tour or
				// POI tree, and a null result there leads to a null bitmap.
				if (iconMapUrl != null)
					bm = receiveBitmapIconFromWeb(iconMapUrl);
				else {
					request = getIconUrl(category, touren);
					bm = receiveBitmapIconFromWeb(request);
				}

				if (bm != null) {
					try {
						File out = new File(context.getCacheDir(), "icon-" + category);
						FileOutputStream fos = new FileOutputStream(out);
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						bm.compress(Bitmap.CompressFormat.PNG, 100, fos);
						byte[] bytes = baos.toByteArray();
						fos.write(bytes);
						fos.close();
					} catch (IOException e1) {
						Log.e(this.getClass(), "recieveMapIcon(): Error saving map icon: "
								+ e1.getMessage());
					}
				}
			}
		}

		// This code piece changes icon's size
		BitmapDrawable drawable = null;
		if (bm != null) {
			final float scale = context.getResources().getDisplayMetrics().density;
			int width = bm.getWidth();
			int height = bm.getHeight();
			float newWidth;
			float newHeight;

			newWidth = width * 1.2f;
			newHeight = height * 1.2f;

			newWidth = newWidth * scale + 0.5f;
			newHeight = newHeight * scale + 0.5f;

			float scaleWidth = newWidth / width;
			float scaleHeight = newHeight / height;
			// CREATE A MATRIX FOR THE MANIPULATION
			Matrix matrix = new Matrix();
			// RESIZE THE BIT MAP
			matrix.postScale(scaleWidth, scaleHeight);

			// "RECREATE" THE NEW BITMAP
			Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, false);

			drawable = new BitmapDrawable(resizedBitmap);
			bm.recycle();
			drawable.setTargetDensity(context.getResources().getDisplayMetrics());
		}

		return drawable;
	}

	/**
	 * Provides the appropriate icon for the augmented reality, already scaled
	 * to the display density.
	 * 
	 * @param categoryId
	 *            id of the category the icon is needed
	 * @param touren
	 *            is category a tour
	 * @param iconMapUrl
	 *            iconMapUrl. Looked up in the category tree if null
	 * @return null if no icon could be loaded
	 */

	public Bitmap receiveARIcon(String categoryId, boolean touren, String iconMapUrl) {
		// Same three-tier lookup and cache files as recieveMapIcon, sharing its icon-<categoryId>
		// names, but the result is the enlarged bitmap instead of a drawable.
		Bitmap bm;
		Bitmap result = null;
		try {
			File in = new File(context.getCacheDir(), "icon-" + categoryId);
			bm = BitmapFactory.decodeStream(new FileInputStream(in));
		} catch (IOException e) {
			try {
				bm = BitmapFactory.decodeStream(context.getAssets().open("ApiCache/icon-" + categoryId));
			} catch (IOException e2) {
				if (iconMapUrl != null)
					bm = receiveBitmapIconFromWeb(iconMapUrl);
				else
					bm = receiveBitmapIconFromWeb(getIconUrl(categoryId, touren));

				if (bm != null) {
					try {
						File out = new File(context.getCacheDir(), "icon-" + categoryId);
						FileOutputStream fos = new FileOutputStream(out);
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						bm.compress(Bitmap.CompressFormat.PNG, 100, fos);
						byte[] bytes = baos.toByteArray();
						fos.write(bytes);
						fos.close();
					} catch (IOException e1) {
						Log.e(getClass(), "recieveARIcon(): Error saving AR icon: "
								+ e1.getMessage());
					}
				}
			}
		}

		// This code piece changes icon's size
		if (bm != null) {
			final float scale = context.getResources().getDisplayMetrics().density;
			int width = bm.getWidth();
			int height = bm.getHeight();
			float newWidth;
			float newHeight;

			newWidth = width * 1.2f;
			newHeight = height * 1.2f;

			newWidth = newWidth * scale + 0.5f;
			newHeight = newHeight * scale + 0.5f;

			float scaleWidth = newWidth / width;
			float scaleHeight = newHeight / height;
			// CREATE A MATRIX FOR THE MANIPULATION
			Matrix matrix = new Matrix();
			// RESIZE THE BIT MAP
			matrix.postScale(scaleWidth, scaleHeight);

			// "RECREATE" THE NEW BITMAP
			Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, false);

			BitmapDrawable drawable = new BitmapDrawable(resizedBitmap);
			bm.recycle();
			drawable.setTargetDensity(context.getResources().getDisplayMetrics());

			// Returns the enlarged bitmap; the source bm has already been recycled.
			result = drawable.getBitmap();
		}

		return result;
	}

	/**
	 * small helper class offering a method for receiving a JSONOBject from
	 * internal storage
	 * 
	 * @param file
	 *            containin a JSONOBject
	 * @return the JSONObject contained in the file named filename
	 * @throws JSONException
	 * @throws IOException
	 * @throws FileNotFoundException
	 */
	public JSONObject recieveJSONObjectFromInternalStorage(String filename)
			throws FileNotFoundException, IOException, JSONException {

		// A missing file surfaces as FileNotFoundException, which the tree getters and
		// getLastModified use to switch to the asset copy.
		FileInputStream fis = context.openFileInput(filename);
		InputStreamReader isr = new InputStreamReader(fis);
		BufferedReader breader = new BufferedReader(isr);
		StringBuilder sbuilder = new StringBuilder();

		String line;
		while ((line = breader.readLine()) != null) {
			sbuilder.append(line);
		}
		JSONObject tmp = new JSONObject(sbuilder.toString());
		breader.close();
		isr.close();
		fis.close();
		return tmp;
	}

	/**
	 * small helper class offering a method for receiving a JSONArray from
	 * internal storage
	 * 
	 * @param file
	 *            containin a JSONArray
	 * @return the JSONArray contained in the file named filename, null if it
	 *         cannot be parsed
	 * @throws IOException
	 */
	private JSONArray receiveJSONArrayFromInternalStorage(String filename) throws IOException {

		// A missing file propagates as IOException, while unparseable content returns null
		// instead.
		try {
			BufferedReader breader = new BufferedReader(new InputStreamReader(
					context.openFileInput(filename)));
			StringBuilder sbuilder = new StringBuilder();

			String line;
			while ((line = breader.readLine()) != null) {
				sbuilder.append(line);
			}
			JSONArray tmp = new JSONArray(sbuilder.toString());
			breader.close();
			return tmp;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Delegates to the shared array reader, so a missing file reaches the caller as IOException.
	 */
	public JSONArray receiveTopTippsJSONArray(String filename) throws IOException {
		return receiveJSONArrayFromInternalStorage(filename);
	}

	/**
	 * A missing file gives an empty array, but a file that does not parse still gives null.
	 */
	public JSONArray receiveMerkzettelJSONArray(String filename) {
		JSONArray merkzettel;
		try {
			merkzettel = receiveJSONArrayFromInternalStorage(filename);
		} catch (IOException e) {
			e.printStackTrace();
			merkzettel = new JSONArray();
		}
		return merkzettel;
	}

	/**
	 * writes an array of bytes into internal storage, containing a JSONObject
	 * or JSONArray
	 * 
	 * @param filename
	 *            the name of the file to write
	 * @param file
	 *            as array of bytes containing the JSONObject or JSONArray
	 */
	public void writeJSONToInternalStorage(String filename, int mode, byte[] file) {
		// mode is passed straight to openFileOutput; callers here pass 0, Context.MODE_PRIVATE,
		// which overwrites. Failures are only logged, so callers cannot tell whether the write
		// happened.
		FileOutputStream fos;
		try {
			fos = context.openFileOutput(filename, mode);
			fos.write(file);
			fos.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Receiving a cached Bitmap from the sd card, if exists
	 * 
	 * @param imageId
	 *            the imageId of the bitmap in cache
	 * @return The Bitmap of null if there is no bitmap with the given imageId
	 *         cached
	 */
	public Bitmap receiveCachedBitmap(String imageId, boolean forGallery) {
		// Path rules match cacheDrawableOrBitmap: a fixed folder on external storage when it is
		// mounted, otherwise the cache directory, with the prefix cachedForGallery- or cached-.
		Bitmap bitmap;
		String path;
		File sdCacheDir;
		// Downsamples toward 220 pixels per side.
		final int REQUIRED_SIZE = 220;

		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			sdCacheDir = new File(Environment.getExternalStorageDirectory(), "AlpRegio");
		} else {
			sdCacheDir = context.getCacheDir();
		}
		if (!sdCacheDir.exists())
			sdCacheDir.mkdirs();

		if (forGallery)
			path = sdCacheDir.getAbsolutePath() + File.separator + "cachedForGallery-" + imageId;
		else
			path = sdCacheDir.getAbsolutePath() + File.separator + "cached-" + imageId;

		try {
			InputStream istream = new FileInputStream(path);

			// Läd nur Bounds in BitmapFactory.options
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(istream, null, o);

			// Welche skalierung
			int width_tmp = o.outWidth, height_tmp = o.outHeight;
			// Example: a 1000x800 file halves once to 500x400 (scale 2) and stops, since 250x200
			// would fall below 220 in height.
			int scale = 1;
			while (true) {
				if (width_tmp / 2 < REQUIRED_SIZE || height_tmp / 2 < REQUIRED_SIZE) {
					break;
				}
				width_tmp /= 2;
				height_tmp /= 2;
				scale *= 2;
			}

			// Laden und skalieren

			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inPurgeable = true;
			o2.inSampleSize = scale;
			// A second stream is opened because the bounds pass consumed the first.
			final InputStream istream2 = new FileInputStream(path);
			bitmap = BitmapFactory.decodeStream(istream2, null, o2);

		} catch (FileNotFoundException e) {
			// A missing file is the normal cache miss and returns null.
			e.printStackTrace();
			bitmap = null;
		}
		return bitmap;
	}

	/**
	 * Saves a drawable to the sd card
	 * 
	 * @param draw
	 *            the drawable or bitmap to save
	 * @param imageId
	 *            the id for the bitmap
	 */
	public void cacheDrawableOrBitmap(final Object draw, String imageId, boolean forGallery) {
		// Writes JPEG at quality 100 to the same folder and under the same prefix that
		// receiveCachedBitmap reads.
		File sdCacheDir, out;

		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			sdCacheDir = new File(Environment.getExternalStorageDirectory(), "AlpRegio");

		} else {
			sdCacheDir = context.getCacheDir();
		}
		if (!sdCacheDir.exists())
			sdCacheDir.mkdirs();

		if (forGallery)
			out = new File(sdCacheDir, "cachedForGallery-" + imageId);
		else
			out = new File(sdCacheDir, "cached-" + imageId);

		try {
			FileOutputStream fos = new FileOutputStream(out);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			Bitmap bitmap;
			// Any Drawable is cast to BitmapDrawable, so that is the only Drawable subclass
			// accepted; other objects raise the IOException below, which is caught and logged.
			if (draw instanceof Drawable)
				bitmap = ((BitmapDrawable) draw).getBitmap();
			else if (draw instanceof Bitmap)
				bitmap = (Bitmap) draw;
			else
				throw new IOException("draw object must be a Drawable or a Bitmap");

			// The compressed bytes are collected in memory first and then written to the file in
			// one call.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
			byte[] bytes = baos.toByteArray();
			fos.write(bytes);
			fos.close();
		} catch (IOException e1) {
			e1.printStackTrace();
			Log.e(getClass(), "cacheDrawable(): sd -> error caching drawable");
		}
	}

	/**
	 * sets the actual catTree of tours
	 */

	public void setCatTreeTouren(JSONObject catTreeTouren) {
		// Setting null makes the next getCatTreeTouren call reload the tree from storage.
		this.catTreeTouren = catTreeTouren;
	}

	/**
	 * sets the actual catTree of POIs
	 */

	public void setCatTreePOIs(JSONObject catTreePOIs) {
		// Setting null makes the next getCatTreePOIs call reload the tree from storage.
		this.catTreePOIs = catTreePOIs;
	}

	/**
	 * sets the actual regionTree
	 */

	public void setRegionTree(ArrayList<Region> regionTree) {
		// Replaces the tree returned by getRegionTree; null makes getRegionTree load it again.
		this.regionTree = regionTree;
	}

	/**
	 * Flattens element i of oids into a small record with categoryid, type, coordinates, title, id
	 * and, when present, imageid and tour metrics. title and id are required and throw
	 * JSONException when missing; every other field falls back to a default or is left out.
	 */
	public JSONObject prepareJSONToSave(JSONArray oids, boolean dTouren, int i)
			throws JSONException {

		JSONObject toSave = new JSONObject();
		JSONObject tmp = oids.getJSONObject(i);
		JSONObject category = tmp.optJSONObject("category");
		// Without a category the string "null" is stored, not a JSON null.
		if (category == null)
			toSave.put("categoryid", "null");
		else
			toSave.put("categoryid", category.optString("id", "null"));

		if (dTouren) {
			toSave.put("type", "tour");
			// Tours take coordinates from startingPoint; if either value is missing, both become
			// "0".
			try {
				toSave.put("longitude", tmp.getJSONObject("startingPoint").getString("lon"));
				toSave.put("latitude", tmp.getJSONObject("startingPoint").getString("lat"));
			} catch (JSONException e) {
				toSave.put("longitude", "0");
				toSave.put("latitude", "0");
			}
			// difficulty, length and time.min are each optional and are simply omitted when
			// missing.
			try {
				toSave.put("difficulty", tmp.getJSONObject("rating").getInt("difficulty"));
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			try {
				toSave.put("length", tmp.getDouble("length"));
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			try {
				toSave.put("time", tmp.getJSONObject("time").getInt("min"));
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		} else {
			toSave.put("type", "poi");
			String longitude = "0", latitude = "0";
			// POI geometry is split at its first comma: "10.5,47.3" gives longitude "10.5" and
			// latitude "47.3"; without a geometry field both stay "0".
			try {
				String geometry = tmp.getString("geometry");
				int k = 0;
				while (geometry.charAt(k) != ',')
					k++;
				longitude = geometry.substring(0, k);
				latitude = geometry.substring(k + 1, geometry.length());
			} catch (JSONException e) {
				longitude = "0";
			}
			toSave.put("latitude", latitude);
			toSave.put("longitude", longitude);
		}
		toSave.put("title", tmp.getString("title"));
		toSave.put("id", tmp.getString("id"));
		try {
			// Objects without a primary image get no imageid key.
			toSave.put("imageid", tmp.getJSONObject("primaryImage").getString("id"));
		} catch (JSONException e2) {
			Log.e(getClass(), "prepareJSONToSave(): exception: " + e2.getMessage());
		}
		return toSave;
	}

	/**
	 * Returns the stored lastmodified value converted to whole milliseconds as a string, or null
	 * when neither internal storage nor the gzip asset yields one.
	 */
	public String getLastModified(String filename) {
		JSONObject tmp = null;
		try {
			tmp = recieveJSONObjectFromInternalStorage(filename);
		} catch (IOException e) {
			// Any IOException, not only a missing file, falls back to the bundled asset.
			tmp = receiveJSONObjectFromFile(filename);
			if (tmp == null)
				return null;
		} catch (JSONException e) {
			Log.e(getClass(), "getLastModifiedForCategory(): exception: " + e.getMessage());
		}
		try {
			// The stored value is in seconds with a fraction: "1234567890.123000" becomes
			// 1234567890123.
			return Long.toString(Math.round(tmp.getDouble("lastmodified") * 1000.));
		} catch (JSONException e) {
			Log.e(getClass(), "getLastModifiedForCategory(): exception: " + e.getMessage());
		}
		return null;
	}

	public void writeLastModifiedToInternalStorage(String categoryId) {

		// Writes the current time as seconds with a fractional part, the format getLastModified
		// reads: 1234567890123 ms becomes "1234567890.123000". The substrings expect a 13-digit
		// millisecond count.
		long currentTime = System.currentTimeMillis();
		JSONObject currentTimeStamp = new JSONObject();
		String timeStamp = Long.toString(currentTime).substring(0, 10) + "."
				+ Long.toString(currentTime).substring(10, 13) + "000";
		try {
			currentTimeStamp.put("lastmodified", timeStamp);
			// The file name is lastmodified-de- plus the id, the key that
			// buildRequestStringForThemenApp and updateCategoryOids look up.
			writeJSONToInternalStorage("lastmodified-de-" + categoryId, 0, currentTimeStamp
					.toString().getBytes());
		} catch (JSONException e) {
			Log.e(getClass(), "writeLastModifiedToInternalStorage(): failed: " + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Adds or replaces a TourOrPoi to the merkzettel
	 * 
	 * @param toAdd
	 *            the TourOrPoi to add
	 * @param tour
	 *            true if TourOrPoi is a tour, false otherwise
	 */
	public void addOrReplaceInMerkzettel(TourOrPoi toAdd, boolean tour) {

		// An equal element is removed by its index, then toAdd is appended and the list re-sorted,
		// so at most one equal entry remains and the order stays alphabetical.
		ArrayList<TourOrPoi> merkzettelElements = recieveMerkzettelListElements(tour);
		boolean isInMerkzettel = false;
		int i = 0;
		for (TourOrPoi t : merkzettelElements) {
			if (t.equals(toAdd)) {
				isInMerkzettel = true;
				break;
			}
			i++;
		}
		if (isInMerkzettel)
			merkzettelElements.remove(i);

		merkzettelElements.add(toAdd);
		Collections.sort(merkzettelElements, new TourOrPoiAlphabetComparator(false));

		// tour selects the merkzettel file, otherwise merkzettel-skiresort; the whole list is
		// rewritten.
		if (tour)
			cacheGsonsToInternalStorage("merkzettel", 0, merkzettelElements);
		else
			cacheGsonsToInternalStorage("merkzettel-skiresort", 0, merkzettelElements);
	}

	/**
	 * Adds a tour or POI to the merkzettel
	 * 
	 * @param toAdd
	 *            the tour or poi to add
	 * @param tour
	 *            true for tours, false for poi
	 */
	public void addToMerkzettel(TourOrPoi toAdd, boolean tour) {
		// Null objects, objects without id and gpx tracks are ignored; isInMerkzettel reports gpx
		// tracks as present anyway.
		if (toAdd == null || toAdd.getId() == null
				|| toAdd.getType().equals(DetailedTourOrPoiType.gpxtrack.name())) {
			return;
		}

		ArrayList<TourOrPoi> merkzettelElements = recieveMerkzettelListElements(tour);

		// remove(Object) drops only the first equal element, which is enough because loading has
		// already removed duplicates.
		if (merkzettelElements.contains(toAdd))
			merkzettelElements.remove(toAdd);
		merkzettelElements.add(toAdd);
		Collections.sort(merkzettelElements, new TourOrPoiAlphabetComparator(false));
		if (tour)
			cacheGsonsToInternalStorage("merkzettel", 0, merkzettelElements);
		else
			cacheGsonsToInternalStorage("merkzettel-skiresort", 0, merkzettelElements);

	}

	/**
	 * Adds a list of tours or POIs to the merkzettel
	 * 
	 * @param topsToAdd
	 *            the tours or pois to add
	 * @param tour
	 *            true for tours, false for poi
	 */
	public void addToMerkzettel(ArrayList<TourOrPoi> topsToAdd, boolean tour) {

		ArrayList<TourOrPoi> merkzettelElements = recieveMerkzettelListElements(tour);

		// Existing entries equal to any new element are dropped first; then new non-gpx elements
		// are appended unless an equal one was already added, so duplicates inside topsToAdd
		// collapse to the first.
		for (TourOrPoi t : topsToAdd)
			if (merkzettelElements.contains(t))
				merkzettelElements.remove(t);

		for (TourOrPoi top : topsToAdd)
			if (!top.getType().equals(DetailedTourOrPoiType.gpxtrack.name())
					&& !merkzettelElements.contains(top))
				merkzettelElements.add(top);

		Collections.sort(merkzettelElements, new TourOrPoiAlphabetComparator(false));
		if (tour)
			cacheGsonsToInternalStorage("merkzettel", 0, merkzettelElements);
		else
			cacheGsonsToInternalStorage("merkzettel-skiresort", 0, merkzettelElements);

	}

	/**
	 * Removes a tour or POI to the merkzettel
	 * 
	 * @param toRemove
	 *            the tour or poi to remove
	 * @param tour
	 *            true for tours, false for poi
	 */
	public void removeFromMerkzettel(TourOrPoi toRemove, boolean tour) {

		// Removes the first equal entry by its index and rewrites the list even when nothing
		// matched.
		ArrayList<TourOrPoi> merkzettelElements = recieveMerkzettelListElements(tour);
		int i = 0;
		boolean remove = false;

		for (TourOrPoi t : merkzettelElements) {
			if (t.equals(toRemove)) {
				remove = true;
				break;
			}
			i++;
		}
		if (remove)
			merkzettelElements.remove(i);

		// For gpx tracks the track files are deleted too, with generateFilename used as the track
		// title.
		if (toRemove.getType().equals(DetailedTourOrPoiType.gpxtrack.name()))
			removeFromMyTracks(toRemove.generateFilename());

		if (tour)
			cacheGsonsToInternalStorage("merkzettel", 0, merkzettelElements);
		else
			cacheGsonsToInternalStorage("merkzettel-skiresort", 0, merkzettelElements);
	}

	/**
	 * Checks if the TourOrPoi is in merkzettel
	 * 
	 * @param tourOrPoi
	 *            the TourOrPoi to be cheked
	 * @param tour
	 *            true for tours, false for poi
	 * @return boolean is true if the TourOrPoi is in the Merkzettel, false if
	 *         not
	 */
	public boolean isInMerkzettel(TourOrPoi tourOrPoi, boolean tour) {

		// gpx tracks always count as present; otherwise equality with any stored element decides,
		// and a null object or null id gives false.
		if (tourOrPoi != null) {
			if (tourOrPoi.getType().equals(DetailedTourOrPoiType.gpxtrack.name()))
				return true;
			if (tourOrPoi.getId() != null) {
				ArrayList<TourOrPoi> merkzettelElements = recieveMerkzettelListElements(tour);

				for (TourOrPoi mToP : merkzettelElements) {
					if (mToP.equals(tourOrPoi)) {
						return true;
					}
				}
			}
		}
		Log.d(getClass(), "isInMerkzettel(): object not in merkzettel");
		return false;
	}

	/**
	 * Inserts /Offline before the opening parenthesis: "App 1.2 (dev-model; ...)" becomes "App
	 * 1.2/Offline (dev-model; ...)". Every " (" in the value is replaced.
	 */
	public String getUserAgentOfflineHeaderValue() {
		return getUserAgentHeaderValue().replace(" (", "/Offline (");
	}

	/**
	 * Built once and cached in userAgentHeaderValue; later calls return the same string even if
	 * the locale changes meanwhile.
	 */
	public String getUserAgentHeaderValue() {
		if (userAgentHeaderValue == null) {
			String apptype = "AlpRegio";
			String versionName;
			try {
				// The ComponentName carries the context's own package name, so the version read is
				// this app's version name.
				ComponentName comp = new ComponentName(context, OAApi.class);
				PackageInfo pinfo = context.getPackageManager().getPackageInfo(comp.getPackageName(),
						0);
				versionName = pinfo.versionName;
			} catch (PackageManager.NameNotFoundException e) {
				versionName = "unknown version";
				e.printStackTrace();
			}

			String device = Build.DEVICE;
			if (device == null)
				device = "unknown device";

			String model = Build.MODEL;
			if (model == null)
				model = "unknown model";

			String osVersionString;
			int osVersion = Build.VERSION.SDK_INT;
			// Only SDK levels 3 to 11 have names; every other level, newer ones included, reports
			// unknown OS.
			if (osVersion == 3)
				osVersionString = "Android 1.5 Cupcake";
			else if (osVersion == 4)
				osVersionString = "Android 1.6 Donut";
			else if (osVersion == 5)
				osVersionString = "Android 2.0 Eclair";
			else if (osVersion == 6)
				osVersionString = "Android 2.0.1 Eclair";
			else if (osVersion == 7)
				osVersionString = "Android 2.1 Eclair";
			else if (osVersion == 8)
				osVersionString = "Android 2.2 Froyo";
			else if (osVersion == 9)
				osVersionString = "Android 2.3 Gingerbread";
			else if (osVersion == 10)
				osVersionString = "Android 2.3.3 Gingerbread";
			else if (osVersion == 11)
				osVersionString = "Android 3.0 Honeycomb";
			else
				osVersionString = "unknown OS";

			String locale = context.getResources().getConfiguration().locale.toString();

			// Result shape is apptype, version, then device-model, OS name and locale in
			// parentheses, for example "App 1.2 (dev-model; Android 2.2 Froyo; de_DE)".
			userAgentHeaderValue = apptype + " " + versionName + " (" + device + "-" + model + "; " + osVersionString
					+ "; " + locale + ")";
			return userAgentHeaderValue;
		} else {
			return userAgentHeaderValue;
		}
	}

	/**
	 * Adds the ids of the given elements to the save-offline-list.
	 * 
	 * @param elements
	 */
	public void addToSaveOfflineSet(ArrayList<TourOrPoi> elements) {
		// Reads the current set, adds the ids and rewrites the whole file as a JSON array of
		// strings; a missing file starts from an empty set.
		HashSet<String> saveOfflineSet = getSaveOfflineSet();
		for (TourOrPoi top : elements) {
			saveOfflineSet.add(top.getId());
		}
		FileOutputStream fos;
		try {
			// MODE_PRIVATE truncates, so the file always holds exactly the set written here, in no
			// fixed order since it comes from a HashSet.
			fos = context.openFileOutput("saveOfflineSet", Context.MODE_PRIVATE);
			JsonWriter writer = new JsonWriter(new OutputStreamWriter(fos, "UTF-8"));
			Gson gson = new Gson();
			writer.beginArray();
			for (String s : saveOfflineSet)
				gson.toJson(s, String.class, writer);
			writer.endArray();
			writer.close();
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Adds the given id to the save-offline-list.
	 * 
	 * @param id
	 */
	public void addToSaveOfflineSet(String id) {
		// Same read-modify-write as the list variant for a single id; adding an id already present
		// rewrites an unchanged set.
		HashSet<String> saveOfflineSet = getSaveOfflineSet();
		saveOfflineSet.add(id);
		FileOutputStream fos;
		try {
			fos = context.openFileOutput("saveOfflineSet", Context.MODE_PRIVATE);
			JsonWriter writer = new JsonWriter(new OutputStreamWriter(fos, "UTF-8"));
			Gson gson = new Gson();
			writer.beginArray();
			for (String s : saveOfflineSet)
				gson.toJson(s, String.class, writer);
			writer.endArray();
			writer.close();
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Checks, if the given id is in the save-offline-list
	 * 
	 * @param id
	 * @return boolean indicating, if the given id is in the save-offline-list
	 */
	public boolean isInSaveOfflineSet(String id) {
		HashSet<String> saveOfflineSet = getSaveOfflineSet();
		return saveOfflineSet.contains(id);
	}

	/**
	 * Removes the given id from the save-offline-list.
	 * 
	 * @param id
	 */
	public void removeFromSaveOfflineSet(String id) {
		// Removing an absent id still rewrites the file with the unchanged set.
		HashSet<String> saveOfflineSet = getSaveOfflineSet();
		saveOfflineSet.remove(id);
		FileOutputStream fos;
		try {
			fos = context.openFileOutput("saveOfflineSet", Context.MODE_PRIVATE);
			JsonWriter writer = new JsonWriter(new OutputStreamWriter(fos, "UTF-8"));
			Gson gson = new Gson();
			writer.beginArray();
			for (String s : saveOfflineSet)
				gson.toJson(s, String.class, writer);
			writer.endArray();
			writer.close();
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Provides the list of saved offline elements, empty if none is stored.
	 * 
	 * @return
	 */
	public HashSet<String> getSaveOfflineSet() {
		// Reads a JSON array of strings; a missing or unreadable file gives a new empty set,
		// discarding any ids read before the error.
		HashSet<String> saveOfflineSet = new HashSet<String>();
		JsonReader reader;
		try {
			reader = new JsonReader(new InputStreamReader(context.openFileInput("saveOfflineSet")));
			Gson gson = new Gson();
			reader.beginArray();
			while (reader.hasNext()) {
				String id = gson.fromJson(reader, String.class);
				saveOfflineSet.add(id);
			}
			reader.endArray();
			reader.close();
		} catch (IOException e) {
			Log.d(getClass(), "no offline-set found.");
			return new HashSet<String>();
		}
		return saveOfflineSet;
	}

	/**
	 * Deletes a file containing the save-offline-list. BE CAREFUL! This method
	 * deletes the complete save-offline-list!
	 * 
	 * @return boolean, indicating if the file was deleted
	 */
	public boolean deleteSaveOfflineSet() {
		// Deletes saveOfflineSet in the files directory, the same file openFileOutput writes;
		// afterwards getSaveOfflineSet returns an empty set.
		File toDelete = new File(context.getFilesDir().getAbsolutePath() + File.separator
				+ "saveOfflineSet");
		return toDelete.delete();
	}

	/**
	 * Provides a RegionTree, either from the preloader thread, received from
	 * storage or from asset
	 * 
	 * @return
	 */
	public ArrayList<Region> getRegionTree() {

		// Waits at most five seconds for the preloader, at raised priority, before reading
		// regionTree.
		if (regionTreePreLoaderThread != null)
			try {
				regionTreePreLoaderThread.setPriority(Thread.MAX_PRIORITY);
				regionTreePreLoaderThread.join(5000);
			} catch (InterruptedException e1) {
				regionTree = null; // if the thread hasnt finished here, im
									// loading it by hand
				e1.printStackTrace();
			}

		// Loads synchronously when no tree is present: the internal file first, then the
		// uncompressed asset.
		if (regionTree == null) {
			regionTree = new ArrayList<Region>();
			JsonReader reader;
			try {
				try {
					reader = new JsonReader(new InputStreamReader(
							context.openFileInput(regionTreeFilename)));
				} catch (FileNotFoundException e) {
					reader = new JsonReader(new InputStreamReader(context.getAssets().open(
							"ApiCache/" + regionTreeFilename)));
				}
				Gson gson = new Gson();
				reader.beginArray();
				while (reader.hasNext()) {
					Region region = gson.fromJson(reader, Region.class);
					regionTree.add(region);
				}
				reader.endArray();
				reader.close();
			} catch (Exception e) {
				// A broken file is deleted and the method calls itself, so the retry reads the
				// asset copy.
				e.printStackTrace();
				regionTree = null;
				context.deleteFile(regionTreeFilename);
				getRegionTree();
			}
		}
		return regionTree;
	}

	/**
	 * Turns a topic URL whose last segment looks like name[a=1][b=2] into
	 * "category/name?key=K&a=1&b=2", adding &lmf_d= with the stored lastmodified of that name and
	 * &proj= with the project id when present. The last segment must contain '[', since the name
	 * ends there.
	 */
	public String buildRequestStringForThemenApp(String topicUrl) {
		String toTransform = new String(topicUrl);
		int start = toTransform.lastIndexOf('/');
		String nakedUrl = toTransform.substring(start + 1, toTransform.length());
		String toReturn = new String();

		start = 0;
		int end = nakedUrl.indexOf('[');
		String cat = nakedUrl.substring(start, end);
		toReturn = toReturn.concat(cat);

		toReturn = toReturn.concat("?key=" + this.apiKey);

		// The timestamp file is keyed by the bare category name, the same key
		// writeLastModifiedToInternalStorage uses.
		String lastmodified = getLastModified("lastmodified-de-" + cat);
		String temp = new String(nakedUrl);

		// Each bracket pair adds its content as one query parameter; text outside brackets after
		// the name is dropped.
		while (temp.contains("[") && temp.contains("]")) {
			start = temp.indexOf('[');
			end = temp.indexOf(']');
			toReturn = toReturn.concat("&" + temp.substring(start + 1, end));
			temp = temp.substring(end + 1, temp.length());
		}
		if (lastmodified != null)
			toReturn = toReturn.concat("&lmf_d=" + lastmodified);

		if (projectId != null)
			toReturn = toReturn.concat("&proj=" + projectId);

		return "category/" + toReturn;
	}

	/**
	 * Collects the union of all region ids over the stored objects of a category, reading internal
	 * storage first and otherwise the uncompressed asset oids-de-<categoryId>, streaming instead
	 * of parsing the whole file at once.
	 */
	public HashSet<String> recieveRegionIdsOfTours(String categoryId) {
		HashSet<String> regionIds = new HashSet<String>();
		try {
			JsonReader reader;
			try {
				reader = new JsonReader(new InputStreamReader(context.openFileInput("oids-de-"
						+ categoryId)));
			} catch (FileNotFoundException e) {
				reader = new JsonReader(new InputStreamReader(context.getAssets().open(
						"ApiCache/" + "oids-de-" + categoryId)));
			}

			reader.beginArray();
			while (reader.hasNext()) {
				boolean hasRegions = true;
				reader.beginObject();
				// Fields before regions are skipped; if the object ends before a regions field
				// appears, hasRegions becomes false and the object is closed without reading ids.
				while (!reader.nextName().equals("regions")) {
					reader.skipValue();
					if (reader.peek() == JsonToken.END_OBJECT) {
						hasRegions = false;
						break;
					}
				}
				if (hasRegions) {
					reader.beginArray();
					while (reader.peek() != JsonToken.END_ARRAY) {
						String id = reader.nextString();
						regionIds.add(id);
					}
					reader.endArray();
					// Fields after regions are skipped so that endObject finds the reader at the
					// end of the object.
					while (reader.peek() != JsonToken.END_OBJECT) {
						reader.nextName();
						reader.skipValue();
					}
				}
				reader.endObject();
			}
			reader.endArray();
			reader.close();
		} catch (IOException e) {
			// On a read or format error the internal file is deleted, so the next read falls back
			// to the asset; ids gathered so far are still returned.
			e.printStackTrace();
			context.deleteFile("oids-de-" + categoryId);
		}
		return regionIds;

	}

	/**
	 * Returns the array positions of elements whose regions list contains any of the given ids,
	 * each at most once and in ascending order. Example: elements [{regions:[r1]},
	 * {regions:[r2,r3]}, {title:x}] with regions {r2} give [1]. Null arguments give null.
	 */
	public Vector<Integer> recieveTourPositionsInArrayForRegion(String filename, String[] regions)
			throws IOException {
		if (filename == null || regions == null)
			return null;
		Vector<Integer> positions = new Vector<Integer>();

		JsonReader reader;
		try {
			reader = new JsonReader(new InputStreamReader(context.openFileInput(filename)));
		} catch (FileNotFoundException e) {
			reader = new JsonReader(new InputStreamReader(context.getAssets().open(
					"ApiCache/" + filename)));
		}

		reader.beginArray();
		for (int i = 0; reader.hasNext(); i++) {
			boolean hasRegions = true;
			reader.beginObject();
			while (!reader.nextName().equals("regions")) {
				reader.skipValue();
				if (reader.peek() == JsonToken.END_OBJECT) {
					hasRegions = false;
					break;
				}
			}
			if (hasRegions) {
				reader.beginArray();
				boolean hit = false;
				while (reader.peek() != JsonToken.END_ARRAY) {
					// After the first hit the remaining ids are skipped, so a position is never
					// added twice.
					if (!hit) {
						String id = reader.nextString();
						for (int k = 0; k < regions.length; k++) {
							if (id.equals(regions[k])) {
								positions.add(i);
								hit = true;
								break;
							}
						}
					} else
						reader.skipValue();
				}
				reader.endArray();
				while (reader.peek() != JsonToken.END_OBJECT) {
					reader.nextName();
					reader.skipValue();
				}
			}
			reader.endObject();
		}
		reader.endArray();
		reader.close();

		return positions;
	}

	/**
	 * Returns everything after the last slash; a URL without a slash is returned whole.
	 */
	public String getThemenAppFilenameSuffix(String topicUrl) {
		String toTransform = new String(topicUrl);
		int start = toTransform.lastIndexOf('/');
		return toTransform.substring(start + 1, toTransform.length());
	}

	/**
	 * This methodos provides the themes app logos as well as changes their
	 * size!!
	 * 
	 * @param topicUrl
	 * @return
	 */
	public Drawable recieveThemenAppMapIcon(String topicUrl) {
		Bitmap bm;

		// The topic is the text from index 12 up to the first '[' of topicUrl; it names the cache
		// file icon-<topic> and fills both slots of themenAppIconUrl.
		String topic = topicUrl.substring(12, topicUrl.indexOf('['));
		try {
			// Lookup order matches recieveMapIcon: cache file, asset, then a download saved back
			// as PNG.
			File in = new File(context.getCacheDir(), "icon-" + topic);
			bm = BitmapFactory.decodeStream(new FileInputStream(in));
		} catch (IOException e) {
			try {
				bm = BitmapFactory.decodeStream(context.getAssets().open("ApiCache/icon-" + topic));
			} catch (IOException e2) {
				bm = receiveBitmapIconFromWeb(String.format(themenAppIconUrl, topic, topic));
				if (bm != null) {
					try {
						File out = new File(context.getCacheDir(), "icon-" + topic);
						FileOutputStream fos = new FileOutputStream(out);
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						bm.compress(Bitmap.CompressFormat.PNG, 100, fos);
						byte[] bytes = baos.toByteArray();
						fos.write(bytes);
						fos.close();
					} catch (IOException e1) {
						Log.e(this.getClass(), "recieveMapIcon(): Speicherfehler "
								+ e1.getMessage());
					}
				}
			}
		}

		// This code piece changes icon's size
		BitmapDrawable drawable = null;
		if (bm != null) {
			float scale = context.getResources().getDisplayMetrics().density;
			int width = bm.getWidth();
			int height = bm.getHeight();
			float newWidth;
			float newHeight;
			newWidth = width * 1.2f;
			newHeight = height * 1.2f;
			newWidth = newWidth * scale + 0.5f;
			newHeight = newHeight * scale + 0.5f;
			float scaleWidth = newWidth / width;
			float scaleHeight = newHeight / height;
			// CREATE A MATRIX FOR THE MANIPULATION
			Matrix matrix = new Matrix();
			// RESIZE THE BIT MAP
			matrix.postScale(scaleWidth, scaleHeight);

			// "RECREATE" THE NEW BITMAP
			Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, false);

			drawable = new BitmapDrawable(resizedBitmap);
			bm.recycle();
			drawable.setTargetDensity(context.getResources().getDisplayMetrics());
		}
		return drawable;
	}

	/**
	 * Recieves an ArrayList of TourOrPoi-Gons from an internal storage file
	 * 
	 * @param filename
	 *            containing tourorpois
	 * @return ArrayList of TourOrPoi containing gsons
	 * @throws IOException
	 */
	private ArrayList<TourOrPoi> receiveGsonsFromInternalStorage(String filename) throws Exception {

		// Expects a UTF-8 JSON array of TourOrPoi objects; a missing file or bad content throws,
		// which callers use to fall back or to return an empty list.
		ArrayList<TourOrPoi> elements = new ArrayList<TourOrPoi>();

		JsonReader reader = new JsonReader(new InputStreamReader(
				context.openFileInput(filename), "UTF-8"));
		Gson gson = new Gson();
		reader.beginArray();
		while (reader.hasNext()) {
			TourOrPoi tour = gson.fromJson(reader, TourOrPoi.class);
			elements.add(tour);
		}
		reader.endArray();
		reader.close();

		return elements;
	}

	/**
	 * Recieves an ArrayList of TourOrPoi-Gons from an asset file
	 * 
	 * @param filename
	 *            containing tourorpois
	 * @return ArrayList of TourOrPoi containing gsons
	 * @throws IOException
	 */
	private ArrayList<TourOrPoi> receiveGsonsFromApiCache(String filename) throws IOException {

		ArrayList<TourOrPoi> elements = new ArrayList<TourOrPoi>();

		// Asset variant: reads the gzip file ApiCache/<filename> plus the cache extension.
		JsonReader reader = new JsonReader(new InputStreamReader(new GZIPInputStream(
				context.getAssets().open("ApiCache/" + filename + apiCacheFileExtension)), "UTF-8"));

		Gson gson = new Gson();
		reader.beginArray();
		while (reader.hasNext()) {
			TourOrPoi tour = gson.fromJson(reader, TourOrPoi.class);
			elements.add(tour);
		}
		reader.endArray();
		reader.close();

		return elements;
	}

	/**
	 * Receives the current Data of a Category. It tries to load it from
	 * internal storage and falls back to the api cache in the assets.
	 */
	private ArrayList<TourOrPoi> receiveCurrentDataOfCategory(String categoryId) throws Exception {

		// Any failure reading the internal copy, not only a missing file, switches to the asset;
		// an asset failure propagates to the caller.
		ArrayList<TourOrPoi> toReturn;
		try {
			toReturn = receiveGsonsFromInternalStorage("oids-de-" + categoryId);
		} catch (Exception e) {
			toReturn = receiveGsonsFromApiCache("oids-de-" + categoryId);
		}
		return toReturn;
	}

	/**
	 * Reads oids-toptipps from internal storage only; any failure gives an empty list.
	 */
	public ArrayList<TourOrPoi> receiveTopTippsListElements() {
		ArrayList<TourOrPoi> listElements;
		try {
			listElements = receiveGsonsFromInternalStorage("oids-toptipps");
		} catch (Exception e) {
			listElements = new ArrayList<TourOrPoi>();
			e.printStackTrace();
		}
		return listElements;
	}

	/**
	 * Loads the merkzettel for tours or its skiresort variant and removes duplicates; any failure,
	 * including a missing file, yields an empty list.
	 */
	public ArrayList<TourOrPoi> recieveMerkzettelListElements(boolean tour) {
		ArrayList<TourOrPoi> listElements = new ArrayList<TourOrPoi>();
		try {
			if (tour)
				listElements = receiveGsonsFromInternalStorage("merkzettel");
			else
				listElements = receiveGsonsFromInternalStorage("merkzettel-skiresort");

			boolean change = false;
			// Removes duplicates keeping the first occurrence; j is decremented after a removal so
			// the element that slid into j is compared too, and [A, B, A, A] becomes [A, B].
			for (int i = 0; i < listElements.size(); i++) {
				for (int j = i + 1; j < listElements.size(); j++) {
					if (listElements.get(i).equals(listElements.get(j))) {
						listElements.remove(j);
						change = true;
						j--;
					}
				}
			}

			// The file is rewritten only when duplicates were found, which also refreshes
			// lastmodified-de-merkzettel or its skiresort counterpart.
			if (change)
				if (tour)
					cacheGsonsToInternalStorage("merkzettel", 0, listElements);
				else
					cacheGsonsToInternalStorage("merkzettel-skiresort", 0, listElements);

		} catch (Exception e) {
			// Any failure, a missing file included, gives an empty list.
			listElements = new ArrayList<TourOrPoi>();
		}

		return listElements;
	}

	/**
	 * TourOrPoi, including details, is loaded from internal storage
	 * 
	 * @param objectId
	 *            id of the TourOrPoi
	 * @return DetailedTourOrPoi
	 */
	public DetailedTourOrPoi receiveDetailedGsonFromInternalStorage(String objectId)
			throws Exception {
		// Reads details-de-<objectId> as written by cacheDetailedGsonToInternalStorage; a missing
		// file throws.
		DetailedTourOrPoi tour;
		String filename = "details-de-" + objectId;
		FileInputStream fis = context.openFileInput(filename);
		JsonReader reader = new JsonReader(new InputStreamReader(fis, "UTF-8"));
		Gson gson = new Gson();
		tour = gson.fromJson(reader, DetailedTourOrPoi.class);
		reader.close();
		fis.close();
		return tour;
	}

	/**
	 * Fetches verbose details for a comma-separated id list and converts each web object with
	 * transform(); failures yield an empty or partial set, never null.
	 */
	public Set<DetailedTourOrPoi> receiveDetailedTourOrPoisFromWeb(String idListe, int apptype) {
		Set<DetailedTourOrPoi> elements = new HashSet<DetailedTourOrPoi>();
		// Ids must be digits and commas: a list containing letters returns an empty set without
		// sending a request. apptype is only passed on.
		if (stringContainsLetters(idListe))
			return elements;

		String request = "/oois/" + idListe + "?display=verbose&categoryHandling=fallback&key="
				+ apiKey;
		InputStream inputstream = getFromWeb(request, apptype);

		if (inputstream != null) {
			try {
				JsonReader reader = new JsonReader(new InputStreamReader(inputstream, "UTF-8"));
				Gson gson = new Gson();
				// Expected response shape is an object whose first field holds the array of
				// objects; the field name is not checked.
				reader.beginObject();
				reader.nextName();
				reader.beginArray();
				while (reader.hasNext()) {
					DetailedWebTourOrPoi tourOrPoi = gson.fromJson(reader,
							DetailedWebTourOrPoi.class);
					elements.add(tourOrPoi.transform());
				}
				reader.endArray();
				reader.endObject();
				reader.close();
				inputstream.close();
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			} catch (IOException e1) {
				// A stream or format error returns what was parsed up to that point.
				Log.v(getClass(), "receiveDetailedTourORPoisFromWeb: no json format");
				return elements;
			} catch (Exception e) {
				e.printStackTrace();
				Log.e(getClass(), "catched Exception in receiveDetailedTourOrPoisFromWeb()");
			}
		} else {
			Log.d(getClass(), "receiveDetailedTourORPoisFromWeb: request failed");
		}
		return elements;
	}

	/**
	 * display=verbose returns full records; getMinimalDataGsonsFromWeb sends the same id list with
	 * display=minimal.
	 */
	public Set<TourOrPoi> getFullDataGsonsFromWeb(String idListe, int apptype) {
		String request = "/oois/" + idListe + "?display=verbose&categoryHandling=fallback&key="
				+ apiKey;
		return recieveTourOrPoisFromWeb(request, apptype);
	}

	public Set<TourOrPoi> getMinimalDataGsonsFromWeb(String idListe, int apptype) {
		String request = "/oois/" + idListe + "?display=minimal&categoryHandling=fallback&key="
				+ apiKey;
		return recieveTourOrPoisFromWeb(request, apptype);
	}

	/**
	 * Sending a request via http get to external host. Provides a set of
	 * TourOrPoiGsons
	 * 
	 * @param request
	 *            a String containing the request
	 * @param apptype
	 *            app type of the caller
	 * @return a Set of TourOrPois
	 */
	private Set<TourOrPoi> recieveTourOrPoisFromWeb(String request, int apptype) {

		// Same response shape as receiveDetailedTourOrPoisFromWeb; the result is a HashSet, so
		// equal objects collapse and order is lost.
		InputStream inputstream = getFromWeb(request, apptype);
		Set<TourOrPoi> elements = new HashSet<TourOrPoi>();

		if (inputstream != null) {
			try {
				JsonReader reader = new JsonReader(new InputStreamReader(inputstream, "UTF-8"));
				Gson gson = new Gson();
				reader.beginObject();
				reader.nextName();
				reader.beginArray();
				while (reader.hasNext()) {
					WebTourOrPoi tourOrPoi = gson.fromJson(reader, WebTourOrPoi.class);
					// Objects with a null or empty title are dropped.
					if (tourOrPoi.getTitle() == null || tourOrPoi.getTitle().equals(""))
						continue;
					elements.add(tourOrPoi.transform());
				}
				reader.endArray();
				reader.endObject();
				reader.close();
				inputstream.close();
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			} catch (IOException e1) {
				e1.printStackTrace();
				Log.v(getClass(), "recieveTourOrPoisFromWeb: no json format");
			} catch (Exception e) {
				e.printStackTrace();
				Log.e(getClass(), "Error - Exception catched");
			}
		} else {
			Log.d(getClass(), "recieveTourOrPoisFromWeb: Request failed");
		}
		return elements;
	}

	/**
	 * Methode saving handles json serialization of an array list of TourOrPoi
	 * elements to file. Merkzettel ids are used as filename directly, other
	 * category ids get the prefix "oids-de-".
	 * 
	 * @param categoryId
	 * @param mode
	 * @param array
	 */
	public void cacheGsonsToInternalStorage(String categoryId, int mode,
			ArrayList<TourOrPoi> array) {
		try {
			FileOutputStream fos;
			// Merkzettel names are used as file names and other ids get the oids-de- prefix; after
			// writing, a lastmodified-de-<categoryId> stamp is written in every case. Errors are
			// only logged.
			if (!categoryId.equals("merkzettel") && !categoryId.equals("merkzettel-skiresort"))
				fos = context.openFileOutput("oids-de-" + categoryId, mode);
			else
				fos = context.openFileOutput(categoryId, mode);
			JsonWriter writer = new JsonWriter(new OutputStreamWriter(fos, "UTF-8"));
			Gson gson = new Gson();
			Type listType = new TypeToken<ArrayList<TourOrPoi>>() {
			}.getType();
			// The explicit list type serializes every element as TourOrPoi.
			gson.toJson(array, listType, writer);
			writer.close();
			fos.close();
			writeLastModifiedToInternalStorage(categoryId);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Caches a DetailedTourORPoi to internal storage. Method completely
	 * overwrites an existing file.
	 * 
	 * @param objectId
	 *            the id of the
	 * @param mode
	 * @param tourOrPoi
	 */
	public void cacheDetailedGsonToInternalStorage(String objectId, int mode,
			DetailedTourOrPoi tourOrPoi) {
		try {
			// The name details-de-<objectId> matches receiveDetailedGsonFromInternalStorage and
			// removeDetailedGsonFromInternalStorage.
			FileOutputStream fos = context.openFileOutput("details-de-" + objectId, mode);
			JsonWriter writer = new JsonWriter(new OutputStreamWriter(fos, "UTF-8"));
			Gson gson = new Gson();
			gson.toJson(tourOrPoi, DetailedTourOrPoi.class, writer);
			writer.close();
			fos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void cacheDetailedGsonsToInternalStorage(Set<DetailedTourOrPoi> elements, int mode) {
		for (DetailedTourOrPoi tourOrPoi : elements) {
			// Each element is written with mode 0 under its own id, whatever mode was passed.
			cacheDetailedGsonToInternalStorage(tourOrPoi.getId(), 0, tourOrPoi);
		}
	}

	/**
	 * Sending a http get request to the host and receiving an InputStream
	 * 
	 * @param request
	 *            a String containing the request
	 * @param apptype
	 *            app type of the caller (not used)
	 * @return
	 */
	private InputStream getFromWeb(String request, int apptype) {
		// Returns the open response stream, or null on failure; the caller reads and closes it.
		// apptype is not read.
		InputStream stream = null;
		// A lang=de parameter is added or forced before sending.
		request = setLanguageInRequest(request);
		DefaultHttpClient httpClient = new DefaultHttpClient();

		String httpRequest = hostUrl + projectId + request;
		// With an empty project id the URL contains project//; removing that segment puts the
		// request directly under the api path.
		if (httpRequest.contains("project//"))
			httpRequest = httpRequest.replace("project//", "");

		HttpGet httpGet = new HttpGet(httpRequest);
		Log.d(getClass(), "getFromWeb: RequestString: " + hideApiKey(httpRequest));

		httpGet.addHeader(headerType, header);
		httpGet.addHeader(userAgentHeaderType, getUserAgentHeaderValue());
		try {
			HttpResponse response = httpClient.execute(httpGet);
			HttpEntity entity = response.getEntity();
			// The stream is returned whatever the HTTP status; the parsers decide whether the body
			// is usable.
			if (entity != null) {
				stream = entity.getContent();
			}
		} catch (UnknownHostException e) {
			Log.d(getClass(), "getFromWeb: UnknownHostException catched");
			stream = null;
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			stream = null;
		} catch (IOException e) {
			e.printStackTrace();
			stream = null;
		}

		return stream;
	}

	/**
	 * Search for the given string at the given category and return.
	 * 
	 * @param searchString
	 * @param categoryId
	 * @param apptype
	 * @return
	 */
	public ArrayList<String> searchOnWeb(String searchString, String categoryId, int apptype) {

		ArrayList<String> ids = new ArrayList<String>();
		InputStream is = getFromWeb("/search/" + categoryId + "?key=" + apiKey + "&q=" + searchString, apptype);
		try {
			if (is != null) {
				JsonReader reader = new JsonReader(new InputStreamReader(is, "UTF-8"));
				// searchString is appended as given after q=. The response is read as an object
				// whose first field holds an array of single-field objects, and the string value
				// of each is collected as an id.
				reader.beginObject();
				if (reader.hasNext()) {
					reader.nextName();
					reader.beginArray();
					while (reader.hasNext()) {
						reader.beginObject();
						reader.nextName();
						String id = reader.nextString();
						ids.add(id);
						reader.endObject();
					}
					reader.endArray();
				}
				reader.endObject();
				reader.close();
				is.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return ids;
	}

	/**
	 * Writes the region list as one JSON array under regionTreeFilename, the format getRegionTree
	 * and the preloader read; errors are only logged.
	 */
	public void cacheRegionTreeToInternalStorage(ArrayList<Region> regionTree, int mode) {
		try {
			FileOutputStream fos = context.openFileOutput(regionTreeFilename, mode);
			JsonWriter writer = new JsonWriter(new OutputStreamWriter(fos, "UTF-8"));
			Gson gson = new Gson();
			Type listType = new TypeToken<ArrayList<Region>>() {
			}.getType();
			gson.toJson(regionTree, listType, writer);
			writer.close();
			fos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Loads the Regiontree in a different thread to avoid performance loss
	 */
	public void preLoadRegionTree() {
		// Reads the region tree on a new thread into the shared regionTree field; getRegionTree
		// joins this thread before using the field. Each call starts a new thread and replaces the
		// stored reference.
		regionTreePreLoaderThread = new Thread(new Runnable() {

			public void run() {
				// The field is replaced at once and then filled element by element.
				regionTree = new ArrayList<Region>();
				JsonReader reader;
				try {
					reader = new JsonReader(new InputStreamReader(
							context.openFileInput(regionTreeFilename)));
				} catch (Exception e) {
					try {
						reader = new JsonReader(new InputStreamReader(context.getAssets().open(
								"ApiCache/" + regionTreeFilename)));
					} catch (Exception e2) {
						// When neither source opens, the internal file is deleted and the field
						// stays an empty list.
						context.deleteFile(regionTreeFilename);
						e2.printStackTrace();
						return;
					}
				}
				try {
					Gson gson = new Gson();
					reader.beginArray();
					while (reader.hasNext()) {
						Region region = gson.fromJson(reader, Region.class);
						regionTree.add(region);
					}
					reader.endArray();
					reader.close();
				} catch (Exception e) {
					// A parse error deletes the internal file; elements read so far remain in
					// regionTree.
					context.deleteFile(regionTreeFilename);
					e.printStackTrace();
				}
			}
		});
		regionTreePreLoaderThread.start();
	}

	/**
	 * this method updates Category oids and lastmodified, optionally in a
	 * different thread. Returns false if an asynchronous update was requested
	 * while another update thread is still running, true otherwise.
	 * 
	 * @param categoryId
	 *            the category to update
	 * @param doAsync
	 *            true to run the update in a background thread
	 */
	public boolean updateCategoryOids(String categoryId, boolean doAsync) {
		// Merges objects changed since the stored lastmodified into the oids-de-<categoryId> file.
		// Runs inline when doAsync is false; asynchronously at most one thread runs at a time, and
		// false is returned while one is still alive.
		boolean started = true;
		Runnable updateRunnable = new Runnable() {

			public void run() {
				JsonReader jReader; // json reader zum lesen des gespeicherten
				// arrays
				String filename, filename2; // dateinamen
				FileOutputStream fos; // outputStream mit Filename
				OutputStreamWriter fWriter; // outputStreamWriter mit
				// outputStream fuer
				// dateinamen
				JsonWriter jWriter; // jsonWriter mit outputStream
				filename = "oids-temp";
				filename2 = "oids-de-" + categoryId;

				int debugCatSize = 0;
				int alreadyContained = 0;
				// Without a stamp no lastModifiedAfter is added, so the request asks for the whole
				// category.
				String lastModified = getLastModified("lastmodified-de-" + categoryId);
				if (lastModified == null)
					lastModified = "";
				else
					lastModified = "&lastModifiedAfter=" + lastModified;

				String request = "/category/" + categoryId + "/oois?display=verbose&key="
						+ apiKey + lastModified;

				Log.d(getClass(), "updateCategory(): lastModified: " + hideApiKey(request));
				// The apptype argument is not read by getFromWeb; a failed request gives an empty
				// set, so nothing is written.
				Set<TourOrPoi> updateElements = recieveTourOrPoisFromWeb(request, 10);
				int debugUpdateSize = updateElements.size();

				if (updateElements != null && updateElements.size() > 0) {
					Log.v(getClass(), "updateCategory(): objects update length =  "
							+ updateElements.size());
					try {
						GsonBuilder builder = new GsonBuilder();
						// The registered adapter handles TourOrPoi in both the reads and the
						// writes of this merge.
						builder.registerTypeAdapter(TourOrPoi.class, new TourOrPoiGsonAdapter());
						Gson gson = builder.create();
						// The merged result goes to oids-temp first, so the existing file stays
						// intact until the merge has finished.
						fos = context.openFileOutput(filename, Context.MODE_PRIVATE);
						fWriter = new OutputStreamWriter(fos);

						jWriter = new JsonWriter(fWriter);
						// The current data comes from internal storage or, on any error, from the
						// gzip asset.
						try {
							jReader = new JsonReader(new InputStreamReader(
									context.openFileInput(filename2), "UTF-8"));
						} catch (Exception e) {
							jReader = new JsonReader(new InputStreamReader(new GZIPInputStream(
									context.getAssets().open(
											"ApiCache/" + "oids-de-" + categoryId
													+ apiCacheFileExtension)), "UTF-8"));
						}
						jReader.beginArray();
						jWriter.beginArray();

						// Updated objects are written first; each stored object is then copied
						// only if no equal object came in the update, so updates replace old
						// versions. Example: 3 updates and 10 stored objects, 2 of them updated,
						// give 11 entries.
						for (TourOrPoi top : updateElements) {
							gson.toJson(top, TourOrPoi.class, jWriter);
							debugCatSize++;
						}

						while (jReader.hasNext()) {
							TourOrPoi tour = (TourOrPoi) gson.fromJson(jReader, TourOrPoi.class);

							if (updateElements.contains(tour)) {
								alreadyContained++;
							} else {
								debugCatSize++;
								gson.toJson(tour, TourOrPoi.class, jWriter);
							}
						}

						jReader.endArray();
						jWriter.endArray();

						jReader.close();
						jWriter.close();
						Log.e(getClass(), "NewCatSize = " + debugCatSize + " updateElementsSize = "
								+ debugUpdateSize + " and alreadyContained = " + alreadyContained);

						// The old file is deleted and the temporary file renamed in its place; the
						// stamp is refreshed afterwards so the next update asks only for later
						// changes.
						File old = new File(context.getFilesDir(), filename2);
						old.delete();
						File neu = new File(context.getFilesDir(), filename);
						neu.renameTo(old);
						Log.d(getClass(), "updateCategory(): all saved : update sucessful");
						// last modified als JSONObject lastmodified-de-<categoryId>
						// im internal storage speichern
						writeLastModifiedToInternalStorage(categoryId);

					} catch (IOException e) {
						// An I/O failure before the rename leaves the old file and the old stamp
						// unchanged.
						e.printStackTrace();
					}
				} else {
					Log.d(getClass(), "updateCategory(): nothing saved: no update necessary");
				}
			}
		};
		// MIN_PRIORITY keeps the update behind interactive work; the stored thread lets later
		// calls detect that it is still running.
		if (doAsync) {
			if (updateCategoryOidsThread != null && updateCategoryOidsThread.isAlive())
				started = false;
			else {
				updateCategoryOidsThread = new Thread(updateRunnable);
				updateCategoryOidsThread.setPriority(Thread.MIN_PRIORITY);
				updateCategoryOidsThread.start();
			}
		} else
			updateRunnable.run();
		return started;
	}

	/**
	 * Getter for the categoryId from the category Tree
	 * 
	 * @param parentcategory
	 *            the position in the first level
	 * @param category
	 *            subcategory
	 * @param treeType
	 *            either TOUR, POI or TOPTIP
	 * @return id of the given category
	 */
	public String getCategoryID(int parentCategory, int category, CatTree.TreeType treeType) {
		JSONArray cats;
		JSONObject cat;
		JSONArray catsCats;
		String catId = null;
		// TOUR and POI use positions in their own trees; for any other type parentCategory is
		// ignored and category indexes the category array at the top of the top tipps tree.
		try {
			if (treeType == CatTree.TreeType.TOUR) {
				cats = getCatTreeTouren().getJSONArray("category");
				cat = cats.getJSONObject(parentCategory);
			} else if (treeType == CatTree.TreeType.POI) {
				cats = getCatTreePOIs().getJSONArray("category");
				cat = cats.getJSONObject(parentCategory);
			} else
				cat = getCatTreeTopTipps();

			catsCats = cat.getJSONArray("category");
			catId = catsCats.getJSONObject(category).getString("id");

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return catId;
	}

	/**
	 * Null until an asynchronous update has started; lets callers join or poll the last one.
	 */
	public Thread getUpdateCatgoryOidsThread() {
		return updateCategoryOidsThread;
	}

	/**
	 * Searches for a category with a name or id in the tree and returns the
	 * position. The first position of the returned array is the index of the
	 * subcategory (-1 if the match is a root category), the second position is
	 * the index of the root category.
	 * 
	 * @param categoryName
	 *            name of the category
	 * @param categoryId
	 *            id of the category
	 * @param treeType
	 *            either TOUR or POI, null is returned for TOPTIP
	 * @return array with the position in the tree
	 */
	public int[] getPositionInTree(String categoryName, String categoryId, CatTree.TreeType treeType) {
		// Matches by name or id. Unlike the boolean variant, a root match does not return:
		// scanning continues, a later root match overwrites it, and any subcategory match returns
		// at once with both indices. Types other than TOUR and POI return null; an unloaded tree
		// returns {-1, -1}.
		JSONArray cats = null;
		JSONObject cat;
		JSONArray catsCats;
		int[] tmp = { -1, -1 };

		try {
			if (treeType == CatTree.TreeType.TOUR) {
				if (getCatTreeTouren() != null)
					cats = getCatTreeTouren().getJSONArray("category");
			} else if (treeType == CatTree.TreeType.POI) {
				if (getCatTreePOIs() != null) {
					cats = getCatTreePOIs().getJSONArray("category");
				}
			}
			// TOPTIP
			else {
				Log.e(getClass(),
						"getPositionInTree() illegal argument: treeType == TOPTIP");
				return null;
			}
			if (cats != null) {
				for (int i = 0; i < cats.length(); i++) {
					cat = cats.optJSONObject(i);
					if (cat != null) {
						// A root match only records its position and falls through to check that
						// root's own subcategories.
						if ((cat.optString("name", "").equals(categoryName))
								|| (cat.optString("id", "").equals(categoryId))) {
							tmp[1] = i;
							tmp[0] = -1;
							Log.d(getClass(), "getPositionInTree, found in level one " + tmp[0]
									+ ", " + tmp[1]);
						}
						catsCats = cat.optJSONArray("category");
						if (catsCats != null)
							for (int j = 0; j < catsCats.length(); j++) {
								cat = catsCats.getJSONObject(j);
								if (cat != null
										&& ((cat.optString("name", "").equals(categoryName)) || (cat
												.optString("id", "").equals(categoryId)))) {
									tmp[1] = i;
									tmp[0] = j;
									return tmp;
								}
							}
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return tmp;
	}

	/**
	 * Removes a gpx track from the mytracks folder
	 * 
	 * @param trackTitle
	 *            must not contain .gpx at the end of the Title
	 */
	public void removeFromMyTracks(String trackTitle) {
		// Deletes <trackTitle>.gpx and the folder <trackTitle>.tour inside "<app name> Tracks" on
		// external storage; nothing happens when that folder does not exist, and errors are only
		// logged.
		try {
			File tracksDir = new File(Environment.getExternalStorageDirectory(),
					context.getString(R.string.app_name) + " Tracks");
			if (tracksDir.exists()) {
				File gpxFile = new File(tracksDir, trackTitle.concat(".gpx"));
				gpxFile.delete();
				File relatedDir = new File(tracksDir, trackTitle.concat(".tour"));
				FolderDeleter.deleteFolder(relatedDir);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Recieve information about how many Idpairs are in a catregory.
	 * 
	 * @param parentCategory
	 * @param category
	 * @param treeType
	 * @return idlist of object in the given category, with maxNumber 20 each
	 */
	public String[] createObjectsRequestString(int parentCategory, int category, CatTree.TreeType treeType) {
		// Same chunking as the boolean variant, comma lists of at most 20 ids, for example 45 ids
		// giving 20, 20 and 5. TOPTIP yields null because no id list is requested for it.
		JSONObject datalist;
		datalist = getObjectsIDDataListFromWeb(parentCategory, category, treeType);
		if (datalist == null)
			return null;
		String[] listArray = null;
		try {
			JSONArray data = datalist.getJSONArray("data");
			int parts = data.length() / 20 + 1;
			listArray = new String[parts];
			StringBuilder helpBuilder = new StringBuilder();
			for (int j = 0; j < parts; j++) {
				for (int i = j * 20; i < data.length() && i < (j + 1) * 20; i++) {
					helpBuilder.append(data.getJSONObject(i).getString("id"));
					if (i < data.length() - 1 && i < (j + 1) * 20 - 1)
						helpBuilder.append(",");
				}
				listArray[j] = helpBuilder.toString();
				helpBuilder = new StringBuilder();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return listArray;
	}

	/**
	 * requests a list of OOids
	 * 
	 * @param parentCategory
	 * @param category
	 * @param treeType
	 *            either TOUR, POI or TOPTIP
	 * @return JSONObject with the ids of the objects in the category
	 */
	private JSONObject getObjectsIDDataListFromWeb(int parentCategory, int category,
			CatTree.TreeType treeType) {
		// TOPTIP and any other type return null before any lookup.
		JSONObject object = null;
		try {
			JSONArray cats;
			if (treeType == CatTree.TreeType.TOUR)
				cats = getCatTreeTouren().getJSONArray("category");
			else if (treeType == CatTree.TreeType.POI)
				cats = getCatTreePOIs().getJSONArray("category");
			else
				return object;

			JSONArray catsCats = cats.getJSONObject(parentCategory).getJSONArray("category");
			String catId = catsCats.getJSONObject(category).getString("id");

			String request = null;
			if (treeType == CatTree.TreeType.TOUR)
				request = "/category/" + catId + "/tours?key=" + apiKey;
			else if (treeType == CatTree.TreeType.POI)
				request = "/category/" + catId + "/pois?key=" + apiKey;

			object = recieveJSONObjectFromWeb(request);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return object;
	}

	/**
	 * Reading a GPX Track from a JSONFormat stored on the sd-card.
	 * 
	 * @param file
	 *            the file object, containing the track
	 * @return
	 */
	public GPXTrack receiveGPXGsonFromFile(File file) throws Exception {
		// Reads one GPXTrack JSON object; Gson returns null for an empty file, which is turned
		// into an IOException so callers see a failure instead of null.
		GPXTrack tour;
		FileInputStream fis = new FileInputStream(file);
		JsonReader reader = new JsonReader(new InputStreamReader(fis, "UTF-8"));
		Gson gson = new Gson();
		tour = (GPXTrack) gson.fromJson(reader, GPXTrack.class);
		reader.close();
		fis.close();
		
		if (tour == null) {
			String error = "Gson returned null. GPXTrack was found, but its broken.";
			Log.e(getClass(), error);
			throw new IOException(error);
		}
		return tour;
	}

	/**
	 * Deletes the file first, then writes the track as JSON; a GPXTrack is written with its own
	 * class so its extra fields are included.
	 */
	public void cacheGPXTrackToFile(DetailedTourOrPoi track, File file) throws Exception {
		if (file.exists()) {
			file.delete();
		}
		FileOutputStream fos = new FileOutputStream(file);
		JsonWriter writer = new JsonWriter(new OutputStreamWriter(fos, "UTF-8"));
		GsonBuilder builder = new GsonBuilder();
		// Allows NaN and infinite numbers in the output instead of failing on them.
		builder.serializeSpecialFloatingPointValues();
		Gson gson = builder.create();
		if (track instanceof GPXTrack) {
			gson.toJson(track, GPXTrack.class, writer);
		} else {
			gson.toJson(track, DetailedTourOrPoi.class, writer);
		}
		writer.close();
		fos.close();
	}

	public void removeDetailedGsonFromInternalStorage(String objectId) {
		// Deletes details-de-<objectId> in the files directory; deleting a missing file does
		// nothing.
		File f = context.getFileStreamPath("details-de-" + objectId);
		if (f != null)
			f.delete();
	}

	/**
	 * Character.isLetter counts letters of any script; null and empty strings count as free of
	 * letters.
	 */
	private boolean stringContainsLetters(String string) {
		if (string == null || string.length() == 0) {
			return false;
		}

		boolean containsLetters = false;
		for (int i = 0; i < string.length(); i++) {
			if (Character.isLetter(string.charAt(i))) {
				return true;
			}
		}
		return containsLetters;
	}

	/**
	 * Forces German: "/x" becomes "/x?lang=de", "/x?key=k" becomes "/x?key=k&lang=de", and an
	 * existing lang= has its next two characters replaced, so "lang=en" becomes "lang=de".
	 */
	private String setLanguageInRequest(String request) {
		String requestWithLanguage = null;
		String language = "de";
		if (request.indexOf('?') == -1) {
			requestWithLanguage = request.concat("?lang=" + language);
		} else if (!request.contains("lang=")) {
			requestWithLanguage = request.concat("&lang=" + language);
		} else {
			// Only two characters after lang= are overwritten, so a longer existing code keeps its
			// remaining characters.
			int i = request.indexOf("lang=");
			StringBuffer buffer = new StringBuffer(request);
			buffer.replace(i + 5, i + 7, language);
			requestWithLanguage = buffer.toString();
		}
		Log.d(getClass(), "setLanguageinRequest(): " + hideApiKey(requestWithLanguage));
		return requestWithLanguage;
	}

	/**
	 * Hides the api key in strings that get logged
	 */
	private String hideApiKey(String toLog) {
		// Replaces every occurrence of the key with <api_key> for log output; with no key set the
		// text is returned unchanged.
		if (toLog == null || apiKey == null || apiKey.length() == 0)
			return toLog;
		return toLog.replace(apiKey, "<api_key>");
	}

}
