/*
 * Loads, caches and serves outdoor event lists and weather forecasts for the app, plus per-event
 * detail pages fetched by event id. The resource flag winter picks the event source: an XML feed
 * cached as plain JSON in EventsWinter, or a gzipped JSON feed saved as Events that also carries
 * start days. getEvents and getWeatherDay compare a timestamp kept through OAApi with the clock,
 * trigger a download when stale, then read the local files. getWeather streams the gzipped Weather
 * file into WeatherObject entries that getWeatherDay searches by distance. All state lives in one
 * instance, so callers must go through instance() to share the cached lists.
 */
package de.ellazo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import de.ellazo.comparators.StringAlphabetComparator;
import de.ellazo.objects.Event;
import de.ellazo.objects.Partner;
import de.ellazo.objects.StartDay;
import de.ellazo.objects.WeatherDay;
import de.ellazo.objects.WeatherObject;
import de.ellazo.outdoor.R;
import de.ellazo.utils.Log;
import de.ellazo.utils.XMLParser;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Every cache and guard flag is an instance field, so one object returned by instance() holds the
 * only copy of the event list and the weather list.
 */
public class SSApi {
	/**
	 * Created on the first instance() call and kept for the life of the process.
	 */
	private static SSApi unique = null;
	/**
	 * Wall-clock millis written after each events download in receiveEventsfromWeb.
	 */
	private long lastModifiedEvents = 0;
	/**
	 * Wall-clock millis written after each weather download in receiveWeatherFromWebAndSave.
	 */
	private long lastModifiedWeather = 0;
	private static final String PREFERENCE_LASTMODIFIED_EVENTS = "LASTMODIFIED_EVENTS";
	private static final String PREFERENCE_LASTMODIFIED_WEATHER = "LASTMODIFIED_WEATHER";
	/**
	 * Retry guard for getWeather: the first missing Weather file sets it and triggers one download
	 * plus a recursive retry; a second miss clears it and returns null, which stops the recursion.
	 */
	private boolean loadCount = false;
	private final static String uriWeather = "http://weather.example/skiresort/exported_weather.json.gz";
	private final static String uriWeatherOld = "http://files.example/skiresort/exported_weather.json.gz";
	private final static String imageURL = "http://images.example/images/tiny_mce_files/images/";

	private final static String eventInfoXml = "http://portal.example/sport/wintersport/events/%s.xml";
	private final static String eventPartnerXml = "http://portal.example/sport/wintersport/events/%s/info/partner.xml";
	private final static String eventGalleryXml = "http://portal.example/sport/wintersport/events/%s/galerie.xml";
	private final static String eventInfoAndDateXml = "http://portal.example/sport/wintersport/events/%s/info/infos_and_dates.xml";
	private final static String eventTermsAndConditionsXml = "http://portal.example/sport/wintersport/events/%s/info/terms_and_conditions.xml";
	private final static String eventInfoSignUpXml = "http://portal.example/sport/wintersport/events/%s/info/signup.xml";
	
	private final static String uriEvents = "http://files.example/skiresort/outdoor_events.json.gz";
	
	/**
	 * Read once when the singleton is built; true selects the XML event feed and its plain-JSON
	 * cache, false selects the gzipped JSON feed with start days.
	 */
	private boolean winter = MyApplication.getAppContext().getResources().getBoolean(R.bool.winter);
	
	/**
	 * Event list shared by all event methods; loaders replace it as a whole rather than merging
	 * into it.
	 */
	private ArrayList<Event> elements = new ArrayList<Event>();
	private Context context;
	/**
	 * Re-entry guard for receiveEventsfromWeb; it stays true while a download and parse are
	 * running, and a call made during that time does nothing.
	 */
	private boolean allreadyExecuted = false;
	/**
	 * Weather cache filled by getWeather; null or empty means the next getWeather call rereads the
	 * Weather file.
	 */
	private ArrayList<WeatherObject> weather;
	
	/** URL der Winter-Eventliste (XML) */
	private final static String uriEventsWinter = "http://portal.example/sport/wintersport/events-2.xml";
	/*Google Wetter*/
	private final static String googleURL = "http://www.google.com/ig/api?weather=,,,";
	/**
	 * Appended after the "lat,lon" pair in getGoogleWeather to build the full request URL.
	 */
	private final static String googleURLEnd = "&hl=de&format=xml";

	/**
	 * All later file reads, file writes and OAApi calls use this application context.
	 */
	private SSApi() {
		context = MyApplication.getAppContext();
		Log.d(this.getClass(), MyApplication.getAppContext().getFilesDir()
				.getAbsolutePath());
	}

	/**
	 * First call creates the object; later calls return that same object and so the same cached
	 * lists.
	 */
	public static SSApi instance() {
		if (unique != null)
			return unique;

		unique = new SSApi();
		return unique;
	}

	/**
	 * Rebuilds elements from the locally saved event file; when the file is missing it delegates
	 * to the matching web loader instead.
	 */
	public void receiveEventsFromFile() {

		ArrayList<Event> array = new ArrayList<Event>();
		try {
			InputStreamReader fis = null;
			// The winter cache is plain JSON written by cacheGsonsToInternalStorage, while the
			// other file is the raw gzipped download, hence the extra GZIPInputStream.
			if (winter) {
				fis = new InputStreamReader(MyApplication.getAppContext()
						.openFileInput("EventsWinter"), "UTF-8");
			} else {
				fis = new InputStreamReader(
						new GZIPInputStream(MyApplication.getAppContext()
								.openFileInput("Events")), "UTF-8");
			}
			Log.d(this.getClass(), "Event File is found");

			// The whole file is read into one string in 10,000-char chunks because JSONArray needs
			// the complete text.
			String input = "";
			char[] buff = new char[10 * 1000];
			while (true) {
				int size = fis.read(buff);
				if (size == -1)
					break;
				input = input.concat(new String(buff, 0, size));
			}
			fis.close();

			Gson gson = new Gson();

			JSONArray eventsJson = new JSONArray(input);
			Log.d(this.getClass(), "JSON-String in JSONObject");
			int i = 0;
			// i is declared outside the loop so the log below can report how many array slots were
			// visited.
			for (; i < eventsJson.length(); i++) {
				// A malformed entry is dropped by the inner catch, and the remaining events still
				// load.
				try {
					JSONObject jObjekt = eventsJson.getJSONObject(i);
					Event event = gson.fromJson(jObjekt.toString(),
							Event.class);
					array.add(event);
					if (!winter) {

						// Start days sit under eventsList in an array stored under that object's
						// first key; only that first key is read, and an eventsList with no keys
						// leaves the event without start days.
						JSONObject obj = jObjekt.getJSONObject("eventsList");

						if (obj.names() != null) {
							JSONArray startDaysJson = obj.optJSONArray(obj.names()
									.getString(0));
							if (startDaysJson != null) {
								ArrayList<StartDay> arrayStartDays = new ArrayList<StartDay>();
								for (int j = 0; j < startDaysJson.length(); j++) {
									StartDay startday = gson.fromJson(startDaysJson
											.getJSONObject(j).toString(),
											StartDay.class);
									arrayStartDays.add(startday);
								}
								// array.get(i) is meant to reach the event added a few lines
								// above, which holds while each visited index has added exactly
								// one event.
								array.get(i).setStartDays(arrayStartDays);
							}
						}
					}
				} catch (JSONException ex2) {
				}
			}
			Log.d(this.getClass(), "Anzahl Events in JSON Datei: " + i);
		} catch (FileNotFoundException ex) {
			ex.printStackTrace();
			// The web loaders assign elements themselves, so the method returns here and the
			// still-empty local array never overwrites their result.
			if (winter) {
				getEventsListWinterFromWeb();
			} else {
				receiveEventsfromWeb();
			}
			return;
		} catch (IOException ioex) {
			ioex.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// After an IO or JSON error this still stores whatever events were parsed before the
		// failure.
		elements = array;
	}

	/**
	 * Downloads the gzipped JSON feed into Events, then parses it the same way as the non-winter
	 * branch of receiveEventsFromFile, with start days read for every event.
	 */
	public void receiveEventsfromWeb() {
		Log.d(this.getClass(), "in receiveEventsfromWeb");
		if (!allreadyExecuted) {
			allreadyExecuted = true;
			ArrayList<Event> array = new ArrayList<Event>();
			String destinationFile = "Events";
			// If the download fails, getFromWebAndSave leaves the previous Events file in place,
			// and that older file is parsed below.
			getFromWebAndSave(uriEvents, destinationFile);

			try {
				InputStreamReader fis = new InputStreamReader(new GZIPInputStream(
						MyApplication.getAppContext().openFileInput(destinationFile)), "UTF-8");
				
				String input = "";
				char[] buff = new char[10 * 1000];
				while (true) {
					int size = fis.read(buff);
					if (size == -1)
						break;
					input = input.concat(new String(buff, 0, size));
				}
				fis.close();

				Gson gson = new Gson();

				JSONArray eventsJson = new JSONArray(input);
				Log.d(this.getClass(), "JSON-String in JSONObject");
				int i = 0;
				for (; i < eventsJson.length(); i++) {
					try {
						JSONObject jObjekt = eventsJson.getJSONObject(i);
						Event event = gson.fromJson(jObjekt.toString(),
								Event.class);
						array.add(event);
						JSONObject obj = jObjekt.getJSONObject("eventsList");
						if (obj.names() != null) {
							JSONArray startDaysJson = obj.optJSONArray(obj.names()
									.getString(0));
							if (startDaysJson != null) {
								ArrayList<StartDay> arrayStartDays = new ArrayList<StartDay>();
								for (int j = 0; j < startDaysJson.length(); j++) {
									StartDay startday = gson.fromJson(startDaysJson
											.getJSONObject(j).toString(),
											StartDay.class);
									arrayStartDays.add(startday);
								}
								array.get(i).setStartDays(arrayStartDays);
							}
						}
					} catch (JSONException ex2) {
					}
				}
				Log.d(this.getClass(), "Anzahl Events in JSON Datei: " + i);
				allreadyExecuted = false;
			} catch (UnsupportedEncodingException unsupill) {
				unsupill.printStackTrace();
			} catch (IOException ioex) {
				ioex.printStackTrace();
			} catch (JSONException jsonEx) {
				jsonEx.printStackTrace();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			// The list is assigned and the timestamp written even when download or parsing failed;
			// in that case elements may be empty or partial.
			elements = array;
			OAApi.instance(context).writeLastModifiedToInternalStorage("events");
			lastModifiedEvents = System.currentTimeMillis();
			allreadyExecuted = false;
		}
	}

	/**
	 * Downloads an image from the URL given as imageId and decodes it subsampled by a power of two
	 * so its smaller side stays at least the larger requested dimension; any exception yields
	 * null.
	 */
	public Bitmap receiveBitmapWithIdFromWeb_safe(String imageId, int width, int height) {
		Bitmap bm = null;

		InputStream in = null;

		try {
			URL url = new URL(imageId);


			in = (InputStream) url.getContent();

			// The first pass reads only the image dimensions into o, without allocating pixels.
			if (in != null) {
				// Erst nur die Bildgröße lesen, um die Skalierung zu bestimmen
				BitmapFactory.Options o = new BitmapFactory.Options();
				o.inJustDecodeBounds = true;
				BitmapFactory.decodeStream(in, null, o);
				// Both sides are compared against the larger of the requested width and height.
				final int REQUIRED_SIZE;
				if (width > height)
					REQUIRED_SIZE = width;
				else
					REQUIRED_SIZE = height;
				int width_tmp = o.outWidth;
				int height_tmp = o.outHeight;
				int scale = 1;
				// Halves while both halves stay at or above the target; e.g. a 2000x1500 image
				// with target 400 goes to 1000x750 (scale 2), then stops because 750/2=375 < 400.
				while (true) {
					if (width_tmp / 2 < REQUIRED_SIZE || height_tmp / 2 < REQUIRED_SIZE) {
						break;
					}
					width_tmp /= 2;
					height_tmp /= 2;
					scale *= 2;
				}
				// The bounds pass consumed the first stream, so the content is fetched a second
				// time for the real decode.
				BitmapFactory.Options o2 = new BitmapFactory.Options();
				o2.inSampleSize = scale;
				o2.inPurgeable = true;
				in = (InputStream) url.getContent();
				if (in != null)
					bm = BitmapFactory.decodeStream(in, null, o2);
			}
		} catch (Exception ex) {
		}
		return bm;
	}

	/**
	 * Linear search returning the first event whose title equals the argument, or null when none
	 * matches.
	 */
	public Event receiveEventWithTitle(String title) {
		for (Event e : elements) {
			if (e.getTitle().equals(title))
				return e;
		}
		return null;
	}

	/**
	 * Synchronized so concurrent callers do not refresh and re-sort the shared list at the same
	 * time.
	 */
	public synchronized ArrayList<Event> getEvents() {
		long lastModified = 0;
		Date dateLastModified = null;
		
		// A stored timestamp that does not parse as a long leaves dateLastModified null, which
		// forces a refresh below.
		try {
			lastModified = Long.parseLong(OAApi.instance(context).getLastModified("lastmodified-de-events"));
			dateLastModified = new Date(lastModified);
		} catch (NumberFormatException e) {
			lastModified = System.currentTimeMillis();
			e.printStackTrace();
		}
		Date now = new Date(System.currentTimeMillis()); 
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
		
		// Refreshes when there is no stored timestamp, when it falls on another calendar day than
		// now, or when millisToHours of the elapsed time reaches 12.
		if (dateLastModified==null || !sdf.format(dateLastModified).equals(sdf.format(now)) || millisToHours(System.currentTimeMillis()-lastModified)>=12) {
			if (winter)
				getEventsListWinterFromWeb();
			else
				receiveEventsfromWeb();
		}
		
		// Reached when the refresh produced nothing; the local cache is used, and an unreadable
		// winter cache triggers one more web attempt.
		if (elements.size() == 0) {
			Log.d(this.getClass(), "Events == 0");
			if (winter) {
				try {
					elements = receiveGsonsFromInternalStorage("EventsWinter");
				} catch (Exception e) {

					getEventsListWinterFromWeb();
				}
			} else {
				receiveEventsFromFile();
			}
			Log.d(this.getClass(), "After receiveEventsFromFile");
			if (winter) {
				elements = sortEventsWinter(elements);
			} else {
				elements = sortEvents(elements);
			}
		}
		Log.d(this.getClass(), "Events size: " + elements.size());
		// Sorting runs on every call, so a freshly downloaded list also comes back ordered.
		elements = winter ? sortEventsWinter(elements) : sortEvents(elements);
		return elements;
	}

	/**
	 * Builds a new list by insertion: events without start days are appended in their original
	 * order, and the others are placed before the first entry for which sac.compareDate returns 1,
	 * otherwise at the end.
	 */
	public ArrayList<Event> sortEvents(ArrayList<Event> events) {
		ArrayList<Event> newEvents = new ArrayList<Event>();
		StringAlphabetComparator sac = new StringAlphabetComparator(false);
		boolean eventInsert = false;
		for (Event e : events) {
			if (e.getStartDays() == null || e.getStartDays().size() == 0) {
				newEvents.add(e);
			} else {
				for (int i = 0; i < newEvents.size(); i++) {
					// Only the first matching position counts; eventInsert tells the code after
					// the loop whether the event still needs to be appended.
					if (sac.compareDate(e.getNextStartDay(), newEvents.get(i).getNextStartDay()) == 1) {
						newEvents.add(i, e);
						eventInsert = true;
						break;
					}
				}
				if (eventInsert)
					eventInsert = false;
				else
					newEvents.add(e);
			}
		}
		return newEvents;
	}
	
	/**
	 * Insertion sort on getNextStartDayWinter parsed as yyyy-MM-dd HH:mm:ss: empty or unparseable
	 * values are appended where they occur, and dated events go before the first later-dated or
	 * unparseable entry.
	 */
	public ArrayList<Event> sortEventsWinter(ArrayList<Event> events) {
		ArrayList<Event> newEvents = new ArrayList<Event>();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		boolean eventInsert = false;
		int i;
		Date date1, date2;
		for (Event e : events) {
			if (e.getNextStartDayWinter() == null || e.getNextStartDayWinter().equals("")) {
				newEvents.add(e);
			} else {
				try {
					date1 = sdf.parse(e.getNextStartDayWinter());
				} catch (ParseException ex) {
					ex.printStackTrace();
					newEvents.add(e);
					continue;
				}
				for (i = 0; i < newEvents.size(); i++) {
					try {
						// An existing entry with an empty or bad date cannot be compared, so the
						// new event is placed in front of it; dated events therefore stay ahead of
						// undated ones that came before them.
						date2 = sdf.parse(newEvents.get(i).getNextStartDayWinter());
					} catch (ParseException ex) {
						ex.printStackTrace();
						newEvents.add(i, e);
						eventInsert = true;
						break;
					}
					// before() is strict, so an event with an equal date goes after the ones
					// already placed, and input order is kept among ties.
					if (date1.before(date2)) {
						newEvents.add(i, e);
						eventInsert = true;
						break;
					}
				}
				if (eventInsert)
					eventInsert = false;
				else
					newEvents.add(e);
			}
		}
		return newEvents;
	}

	/**
	 * Reformats the first ten characters, expected as yyyy-MM-dd, into dd.MM.yyyy by picking fixed
	 * offsets; an input shorter than ten characters throws StringIndexOutOfBoundsException.
	 */
	public String changeDate(String date) {
		String newDate = "";
		String element = date.substring(0, 10);
		StringBuffer sb = new StringBuffer(element);
		String str1 = sb.substring(sb.length() - 2, sb.length()); // Tag
		newDate = newDate.concat(str1 + ".");
		String str2 = sb.substring(sb.length() - 5, sb.length() - 3); // Monat
		newDate = newDate.concat(str2 + ".");
		String str = sb.substring(0, 4);
		newDate = newDate.concat(str);
		return newDate;
	}

	/**
	 * Downloads the weather archive into the Weather file, then records the timestamp even if the
	 * download failed.
	 */
	public void receiveWeatherFromWebAndSave() {
		String destinationFile = "Weather";
		getFromWebAndSave("http://weather.example/skiresort/exported_weather.json.gz", destinationFile);
		OAApi.instance(context).writeLastModifiedToInternalStorage("weather");
		lastModifiedWeather = System.currentTimeMillis();
	}

	/**
	 * Returns the cached list when it is non-empty, otherwise stream-parses the gzipped Weather
	 * file with a fixed layout into WeatherObject entries.
	 */
	public ArrayList<WeatherObject> getWeather() {
		if (weather != null && weather.size() > 0)
			return weather;
		weather = new ArrayList<WeatherObject>();

		try {

			JsonReader reader = new JsonReader(new InputStreamReader(
					new GZIPInputStream(MyApplication.getAppContext().openFileInput("Weather")), "UTF-8"));

			// The top level is an array of station objects; of their fields, only latitude,
			// longitude and weather are read.
			reader.beginArray();
			while (reader.hasNext()) {
				WeatherObject object = new WeatherObject();
				reader.beginObject();

				JsonToken next = reader.peek();
				while (next != JsonToken.END_OBJECT) {
					if (next == JsonToken.NAME) {
						String name = reader.nextName();

						if (name.equals("latitude")) {
							object.setLatitude(reader.nextDouble());
						} else if (name.equals("longitude")) {
							object.setLongitude(reader.nextDouble());
						} else if (name.equals("weather")) {
							reader.beginObject();

							// weather holds exactly six named day objects (i = 1..6), each with
							// exactly four named arrays; the names of the day objects are skipped
							// and i is the day index passed to setDay.
							for (int i = 1; i < 7; i++) {
								ArrayList<WeatherDay> wdArray = new ArrayList<WeatherDay>();
								reader.nextName();
								reader.beginObject();
								for (int j = 1; j < 5; j++) {
									WeatherDay wd = new WeatherDay();
									String name2 = reader.nextName();

									// A "day" array holds [weather char, min temperature,
									// temperature]; every other name holds [wind direction, wind,
									// weather char, temperature]; the four entries are kept in
									// file order.
									if (name2.equals("day")) {
										reader.beginArray();
										wd.setWeatherChar(reader.nextString());
										wd.setTempratureMin(reader.nextDouble());
										wd.setTemprature(reader.nextDouble());
										wdArray.add(wd);
										reader.endArray();
									} else {
										reader.beginArray();
										wd.setWindDirection(reader.nextString());
										wd.setWind(reader.nextDouble());
										wd.setWeatherChar(reader.nextString());
										wd.setTemprature(reader.nextDouble());
										wdArray.add(wd);
										reader.endArray();
									}

								}

								reader.endObject();
								object.setDay(wdArray, i);

							}
							// After the six day objects, weather has one more name/string pair,
							// which is read and thrown away before the object closes.
							reader.nextName();
							reader.nextString();
							reader.endObject();
						}
					}
					next = reader.peek();
				}
				reader.endObject();
				weather.add(object);

			}
			reader.close();
		} catch (FileNotFoundException ex) {
			ex.printStackTrace();

			if (loadCount == false) {
				loadCount = true;
				receiveWeatherFromWebAndSave();
				return getWeather();
			} else {
				loadCount = false;
				return null;
			}
		} catch (IOException ioex) {
			ioex.printStackTrace();
		}
		Log.d(this.getClass(), "size = " + weather.size());
		return weather;
	}

	/**
	 * Refreshes stale weather, then returns one WeatherDay for the station nearest to the given
	 * point, or null when there is no data or either coordinate is exactly 0.
	 */
	public WeatherDay getWeatherDay(double latitude, double longitude) {
		WeatherDay wd = null;
		long lastModified = 0;
		Date dateLastModified = null;
		
		try {
			lastModified = Long.parseLong(OAApi.instance(context).getLastModified("lastmodified-de-weather"));
			dateLastModified = new Date(lastModified);
		} catch (NumberFormatException e) {
			lastModified = System.currentTimeMillis();
			e.printStackTrace();
		}
		Date now = new Date(System.currentTimeMillis()); 
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
		
		// Same staleness rule as getEvents; after a download the cache is dropped so getWeather
		// rereads the new file.
		if (dateLastModified==null || !sdf.format(dateLastModified).equals(sdf.format(now)) || millisToHours(System.currentTimeMillis()-lastModified)>=12) {
			receiveWeatherFromWebAndSave();
			weather = null;
		}
		
		if (weather == null)
			weather = getWeather();
		if (weather == null || weather.size() == 0) {
			return null;
		}

		if (latitude == 0 || longitude == 0)
			return null;
		Location loc1 = new Location("tour");
		loc1.setLatitude(latitude);
		loc1.setLongitude(longitude);
		Location actLoc;

		int distance1 = 0;
		WeatherObject obj = null;

		int count1 = 0;

		// Scans stations in file order, keeping the closest so far (in meters), and stops as soon
		// as the best is within 50,000 m; e.g. stations at 80 km, 40 km and 10 km stop at the 40
		// km one.
		for (int i = 0; i < weather.size(); i++) {
			obj = weather.get(i);

			actLoc = new Location("act");
			actLoc.setLatitude(obj.getLatitude());
			actLoc.setLongitude(obj.getLongitude());
			int distanz = (int) loc1.distanceTo(actLoc);

			// distance1 == 0 means no station has been measured yet; a station at distance 0 also
			// ends the loop at once through the 50,000 m check.
			if (distance1 == 0) {
				distance1 = distanz;
				count1 = i;
			} else if (distanz < distance1) {
				distance1 = distanz;
				count1 = i;
			}
			if (distance1 <= 50000) {
				break;
			}
		}
		// Takes the entry at index 3 of the chosen station's getDay1() list, which getWeather
		// fills with four entries in file order.
		obj = weather.get(count1);
		if (obj.getDay1().size() >= 3)
			wd = obj.getDay1().get(3);
		else
			wd = null;

		return wd;
	}

	/**
	 * Queries the remote XML weather API for the given point and returns the current temperature
	 * and a weather char, or null on no connection or on parse failure.
	 */
	public WeatherDay getGoogleWeather(double latitude, double longitude) {
		// http://www.google.com/ig/api?weather=,,,48140000,11440000&hl=de&format=xml

		int lat = (int) (latitude * 1000000);
		int lot = (int) (longitude * 1000000);
		XMLParser parser = new XMLParser();
		// Coordinates are sent as integer microdegrees truncated toward zero, e.g. 11.5 becomes
		// 11500000.
		Log.d(this.getClass(), googleURL + lat + "," + lot + googleURLEnd);
		String xml = parser.getXmlFromUrl(googleURL + lat + "," + lot + googleURLEnd); // Daten
																						// werden
																						// in
																						// einem
																						// String
																						// gespeichert
		if (xml != null) { // kein Internet bedeutet null
			Log.d(this.getClass(), "XML: " + xml);
			try {
				DocumentBuilderFactory documentBuilder = DocumentBuilderFactory.newInstance();
				try {
					// Rejecting DOCTYPE declarations keeps the downloaded XML from defining
					// entities; the feature is optional, so a parser without it still proceeds.
					documentBuilder.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				} catch (ParserConfigurationException ignored) {
					// Parser ohne dieses Feature: Entity-Referenzen werden nicht aufgelöst
				}
				documentBuilder.setExpandEntityReferences(false);
				DocumentBuilder builder = documentBuilder.newDocumentBuilder();
				Document doc = builder.parse(new InputSource(new StringReader(xml)));
				if (doc != null) {
					Log.d(this.getClass(), "Doc != null");
					// The loop returns on the first non-null element, so only the first
					// current_conditions element is ever used.
					NodeList nl = doc.getElementsByTagName("current_conditions");
					for (int i = 0; i < nl.getLength(); i++) {
						Element e = (Element) nl.item(0);
						if (e != null) {
							NodeList tempList = e.getElementsByTagName("temp_c");
							WeatherDay wd = new WeatherDay();
							Element tempElement = (Element) tempList.item(0);
							String data = tempElement.getAttribute("data");
							Log.d(this.getClass(), data);
							// A non-numeric temp_c attribute makes parseDouble throw
							// NumberFormatException, which none of the catch blocks below handles,
							// so it reaches the caller.
							wd.setTemprature(Double.parseDouble(data));
							tempList = e.getElementsByTagName("icon");
							tempElement = (Element) tempList.item(0);
							data = tempElement.getAttribute("data");
							Log.d(this.getClass(), data);
							String weatherChar = getGoogleWeatherChar(data);
							wd.setWeatherChar(weatherChar);
							return wd;
						}
					}
				}
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			} catch (SAXException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
		return null;
	}

	/**
	 * Maps the icon path from the XML reply to a one-letter weather char by exact string match; an
	 * unknown path returns null, and several paths share the same letter.
	 */
	public String getGoogleWeatherChar(String icon) {
		String weatherChar = null;
		if (icon.equals("/ig/images/weather/chance_of_snow.gif"))
			/** Schnee */
			weatherChar = "l";
		else if (icon.equals("/ig/images/weather/flurries.gif"))
			/** Schnee */
			weatherChar = "m";
		else if (icon.equals("/ig/images/weather/snow.gif"))
			/** Schnee */
			weatherChar = "o";
		else if (icon.equals("/ig/images/weather/sleet.gif"))
			/** Schnee */
			weatherChar = "p";

		else if (icon.equals("/ig/images/weather/chance_of_rain.gif"))
			/** Regen */
			weatherChar = "f";
		else if (icon.equals("/ig/images/weather/chance_of_storm.gif"))
			/** Regen */
			weatherChar = "g";
		else if (icon.equals("/ig/images/weather/mist.gif"))
			/** Regen */
			weatherChar = "t";
		else if (icon.equals("/ig/images/weather/showers.gif"))
			/** Regen */
			weatherChar = "h";
		else if (icon.equals("/ig/images/weather/rain.gif"))
			/** Regen */
			weatherChar = "i";
		else if (icon.equals("/ig/images/weather/storm.gif"))
			/** Regen */
			weatherChar = "u";
		else if (icon.equals("/ig/images/weather/thunderstorm.gif"))
			/** Regen */
			weatherChar = "v";
		else if (icon.equals("/ig/images/weather/rain_snow.gif"))
			/** Regen */
			weatherChar = "r";

		else if (icon.equals("/ig/images/weather/sunny.gif"))
			/** Sonne */
			weatherChar = "a";
		else if (icon.equals("/ig/images/weather/mostly_sunny.gif"))
			/** Sonne */
			weatherChar = "b";
		else if (icon.equals("/ig/images/weather/partly_cloudy.gif"))
			/** Sonne */
			weatherChar = "c";

		else if (icon.equals("/ig/images/weather/mostly_cloudy.gif"))
			/** Wolken */
			weatherChar = "d";
		else if (icon.equals("/ig/images/weather/cloudy.gif"))
			/** Wolken */
			weatherChar = "e";

		else if (icon.equals("/ig/images/weather/fog.gif"))
			/** DIVERSES */
			weatherChar = "t";
		else if (icon.equals("/ig/images/weather/foggy.gif"))
			/** DIVERSES */
			weatherChar = "t";
		else if (icon.equals("/ig/images/weather/smoke.gif"))
			/** DIVERSES */
			weatherChar = "t";
		else if (icon.equals("/ig/images/weather/icy.gif"))
			/** DIVERSES */
			weatherChar = "s";
		return weatherChar;
	}
	
	/**
	 * Streams the response body in 1024-byte blocks into destinationFile + ".tmp", then renames it
	 * over destinationFile.
	 */
	private void getFromWebAndSave(String url, String destinationFile) {
		/** lädt eine Datei vom Server und speichert sie im Pfad destinationFile ab*/
		HttpURLConnection connection = null;
		try {
			URL u = new URL(url);
			connection = (HttpURLConnection) u.openConnection();
			connection.setRequestMethod("GET");
			connection.setDoInput(true);
			connection.setUseCaches(false);
			connection.connect();

			BufferedInputStream in = new BufferedInputStream(connection.getInputStream());
			// Writing to a temporary name first means a failed download never replaces the last
			// complete file.
			FileOutputStream fos = MyApplication.getAppContext().openFileOutput(destinationFile + ".tmp", Context.MODE_PRIVATE);
			BufferedOutputStream bout = new BufferedOutputStream(fos, 1024);
			byte[] data = new byte[1024];
			int x = 0;
			while ((x = in.read(data, 0, 1024)) >= 0) {
				bout.write(data, 0, x);
			}
			bout.close();
			in.close();
			// The rename runs only after both streams are closed, so the final file holds the
			// whole body.
			MyApplication.getAppContext().getFileStreamPath(destinationFile + ".tmp")
					.renameTo(MyApplication.getAppContext().getFileStreamPath(destinationFile));
			connection.disconnect();

		} catch (Exception e) {
			if (connection != null)
				connection.disconnect();
			e.printStackTrace();
		}
	}

	/**
	 * GETs a URL and returns its body as one string, or null on any exception; callers treat null
	 * as no connection.
	 */
	private String getXmlFromWeb(String url) {
		try {
			URL u = new URL(url);
			HttpURLConnection connection = (HttpURLConnection) u.openConnection();
			connection.setRequestMethod("GET");
			connection.setDoInput(true);
			connection.setUseCaches(false);
			connection.connect();
			// Lines are appended without separators, so line breaks are dropped; the reader uses
			// the platform default charset.
			BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
			StringBuilder sb = new StringBuilder();
			
			String line = null;
			while((line = reader.readLine()) != null) {
				sb.append(line);
			}
			String xml = sb.toString();
			reader.close();
			return xml;
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}	
	
	/**
	 * Downloads the winter event XML, builds one Event per event element from its title, id,
	 * thumbnail, date and category, and caches the list to EventsWinter.
	 */
	public void getEventsListWinterFromWeb() {
		ArrayList<Event> array = new ArrayList<Event>();
		String xml = getXmlFromWeb(uriEventsWinter);
		if (xml!=null) {
			try {
				XMLParser parser = new XMLParser();
				Document doc = parser.getDomElement(xml);
				NodeList nl = doc.getElementsByTagName("event");
				for (int i = 0; i < nl.getLength(); i++) {
					Element e = (Element) nl.item(i);
					Event event = new Event();
					String data = parser.getValue(e, "title");
					event.setTitle(data);
					data = parser.getValue(e, "id");
					event.setId(data);
					data = parser.getValue(e, "thumbnail");
					event.setThumbnail(data);
					data = parser.getValue(e, "date");
					event.setDate(data);
					data = parser.getValue(e, "category");
					event.setCategory(data);
					
					array.add(event);
				}
				// elements is replaced only when the whole parse succeeds; on failure the previous
				// list stays.
				elements = array;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Runs even when the download failed, so the existing non-empty list is written back to
		// the cache.
		if (elements != null && elements.size() > 0) {
			cacheGsonsToInternalStorage("EventsWinter", Context.MODE_PRIVATE, elements);
		}
	}	

	/**
	 * Writes the list as a plain UTF-8 JSON array, the format read by
	 * receiveGsonsFromInternalStorage and by the winter branch of receiveEventsFromFile.
	 */
	public void cacheGsonsToInternalStorage(String categoryId, int mode, ArrayList<Event> array) {
		try {
			FileOutputStream fos = context.openFileOutput(categoryId, mode);
			JsonWriter writer = new JsonWriter(new OutputStreamWriter(fos, "UTF-8"));

			Gson gson = new Gson();
			// A TypeToken keeps the generic element type, so Gson serializes each entry as an
			// Event.
			Type listType = new TypeToken<ArrayList<Event>>() {
			}.getType();
			gson.toJson(array, listType, writer);

			writer.close();
			fos.close();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Streams a saved JSON array of Event objects; a missing or malformed file throws, and
	 * getEvents catches this and falls back to the web.
	 */
	private ArrayList<Event> receiveGsonsFromInternalStorage(String filename) throws Exception {
		/** Liest die gespeicherte Eventliste */
		ArrayList<Event> elements = new ArrayList<Event>();

		JsonReader reader = new JsonReader(new InputStreamReader(context.openFileInput(filename), "UTF-8"));
		
		Gson gson = new Gson();
		
		reader.beginArray();
		while (reader.hasNext()) {
			Event event = gson.fromJson(reader, Event.class);
			elements.add(event);
		}
		reader.endArray();

		reader.close();
		return elements;
	}

	/**
	 * Fetches the detail XML for one event and returns an Event holding image, description and
	 * link, or null when the download or parsing fails.
	 */
	public Event getFirstDescription(String id) {
		String url = String.format(eventInfoXml, id);
		String xml = getXmlFromWeb(url);
		Event event = new Event();
		try {
			if (xml != null) {
				XMLParser parser = new XMLParser();

				Document doc = parser.getDomElement(xml);
				NodeList nl = doc.getElementsByTagName("event");
				Element e = (Element) nl.item(0);
				String data = parser.getValue(e, "image");
				event.setImage(data);
				String text = "";
				String link = "";
				// A second pass over the same XML text with a pull parser collects description and
				// link; when a tag repeats, the last one wins.
				XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
				factory.setNamespaceAware(true);
				XmlPullParser xpp = factory.newPullParser();

				xpp.setInput(new StringReader(xml));
				int eventType = xpp.getEventType();
				while (eventType != XmlPullParser.END_DOCUMENT) {
					if (eventType == XmlPullParser.START_TAG) {
						if (xpp.getName().equals("description")) {
							// Text is taken only when the token right after the start tag is TEXT;
							// an empty element leaves the previous value unchanged.
							if (xpp.next() == XmlPullParser.TEXT) {
								text = xpp.getText();
							}
						} else if (xpp.getName().equals("link")) {
							if (xpp.next() == XmlPullParser.TEXT) {
								link = xpp.getText();
							}
						}
					}
					eventType = xpp.next();
				}
				event.setDescription(text);
				event.setURL(link);
				Log.d(this.getClass(), xpp.toString());
				return event;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Collects the text of every text element of the event's info page in document order; returns
	 * an empty list, never null, on failure.
	 */
	public ArrayList<String> getInfosAndDates(String id) {
		String url = String.format(eventInfoAndDateXml, id);
		String xml = getXmlFromWeb(url);
		ArrayList<String> infosAndDates = new ArrayList<String>();
		try {
			if (xml != null) {
				XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
				factory.setNamespaceAware(true);
				XmlPullParser xpp = factory.newPullParser();

				xpp.setInput(new StringReader(xml));
				int eventType = xpp.getEventType();
				while (eventType != XmlPullParser.END_DOCUMENT) {
					if (eventType == XmlPullParser.START_TAG) {
						if (xpp.getName().equals("text")) {
							if (xpp.next() == XmlPullParser.TEXT) {
								infosAndDates.add(xpp.getText());
							}
						}
					}
					eventType = xpp.next();
				}
				Log.d(this.getClass(), xpp.toString());
				return infosAndDates;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return infosAndDates;
	}

	/**
	 * Same collection as getInfosAndDates but from the terms page; an empty list on failure.
	 */
	public ArrayList<String> getTermsAndConditions(String id) {
		String url = String.format(eventTermsAndConditionsXml, id);
		String xml = getXmlFromWeb(url);
		ArrayList<String> termsAndConditions = new ArrayList<String>();
		try {
			if (xml != null) {
				XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
				factory.setNamespaceAware(true);
				XmlPullParser xpp = factory.newPullParser();

				xpp.setInput(new StringReader(xml));
				int eventType = xpp.getEventType();
				while (eventType != XmlPullParser.END_DOCUMENT) {
					if (eventType == XmlPullParser.START_TAG) {
						if (xpp.getName().equals("text")) {
							if (xpp.next() == XmlPullParser.TEXT) {
								termsAndConditions.add(xpp.getText());
							}
						}
					}
					eventType = xpp.next();
				}
				Log.d(this.getClass(), xpp.toString());
				return termsAndConditions;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return termsAndConditions;
	}

	/**
	 * Builds one Partner per partner element from its name and picture; an exception mid-loop
	 * returns the partners collected before it.
	 */
	public ArrayList<Partner> getPartners(String id) {
		ArrayList<Partner> array = new ArrayList<Partner>();

		String xml = getXmlFromWeb(String.format(eventPartnerXml, id));

		try {
			if (xml != null) {
				XMLParser parser = new XMLParser();
				Document doc = parser.getDomElement(xml);
				NodeList nl = doc.getElementsByTagName("partner");
				for (int i = 0; i < nl.getLength(); i++) {
					Element e = (Element) nl.item(i);
					Partner partner = new Partner();
					String data = parser.getValue(e, "name");
					partner.setName(data);
					data = parser.getValue(e, "picture");
					partner.setPicture(data);
					array.add(partner);
				}
				return array;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return array;
	}

	/**
	 * Joins the text of all text elements of the sign-up page with no separator; returns "" when
	 * nothing could be read.
	 */
	public String getSignUp(String id) {

		String url = String.format(eventInfoSignUpXml, id);
		String xml = getXmlFromWeb(url);
		String allTexts = "";
		try {
			if (xml != null) {
				XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
				factory.setNamespaceAware(true);
				XmlPullParser xpp = factory.newPullParser();

				xpp.setInput(new StringReader(xml));
				int eventType = xpp.getEventType();
				while (eventType != XmlPullParser.END_DOCUMENT) {
					if (eventType == XmlPullParser.START_TAG) {
						if (xpp.getName().equals("text")) {
							if (xpp.next() == XmlPullParser.TEXT) {
								allTexts = allTexts.concat(xpp.getText());
							}
						}
					}
					eventType = xpp.next();
				}
				return allTexts;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return allTexts;
	}

	/**
	 * Returns the text of each picture element of the gallery page in document order; an empty
	 * list on failure.
	 */
	public ArrayList<String> getPictures(String id) {
		String url = String.format(eventGalleryXml, id);
		String xml = getXmlFromWeb(url);
		ArrayList<String> pictures = new ArrayList<String>();
		try {
			if (xml != null) {
				XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
				factory.setNamespaceAware(true);
				XmlPullParser xpp = factory.newPullParser();

				xpp.setInput(new StringReader(xml));
				int eventType = xpp.getEventType();
				while (eventType != XmlPullParser.END_DOCUMENT) {
					if (eventType == XmlPullParser.START_TAG) {
						if (xpp.getName().equals("picture")) {
							if (xpp.next() == XmlPullParser.TEXT) {
								pictures.add(xpp.getText());
							}
						}
					}
					eventType = xpp.next();
				}
				return pictures;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return pictures;
	}
	
	/**
	 * Whole hours modulo 24: e.g. 5,400,000 ms gives 1, and 26 hours' worth of millis gives 2.
	 */
	private int millisToHours(long milliSeconds)
	{
	    return (int) ((milliSeconds / (1000 * 60 * 60)) % 24);
	}

}
