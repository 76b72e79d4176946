/*
 * Converts tours between GPX 1.1 files and GPXTrack objects, and keeps a cached copy of each track
 * beside its GPX file. exportTour caches the tour through OAApi and then writes waypoints and a
 * single track segment, built from a geometry string of space-separated "lon,lat,ele,time" points.
 * importTour pull-parses a GPX document into waypoints and that same geometry format, then
 * rewrites the track's ".tour" cache folder under the "<app name> Tracks" directory on external
 * storage. getGPXTracks lists the .gpx files there and loads each one from its cache folder,
 * importing the file when no cache exists yet. On both sides Integer.MAX_VALUE stands for an
 * unknown altitude.
 */
package de.ellazo.tracking;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import de.ellazo.OAApi;
import de.ellazo.objects.DetailedTourOrPoi;
import de.ellazo.objects.DetailedTourOrPoiType;
import de.ellazo.objects.GPXImage;
import de.ellazo.objects.GPXTrack;
import de.ellazo.objects.GPXWaypoint;
import de.ellazo.outdoor.R;
import de.ellazo.saveoffline.FolderDeleter;
import de.ellazo.utils.DateParser;
import de.ellazo.utils.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class GPXUtils {

	/**
	 * cDataEscape wraps text in these markers, and undoCDataEscape strips them out again.
	 */
	private final static String CDATA_START = "<![CDATA[";
	private final static String CDATA_END = "]]>";
	private final static String XML_HEADER = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>";
	private final static String GPX_TAG = "<gpx xmlns=\"http://www.topografix.com/GPX/1/1\" version=\"1.1\" creator=\"trailapp - http://www.trailapp.example\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd \">";
	
	/**
	 * Synchronized on the class, so only one export runs at a time. The cached data goes into
	 * exportFolder/tour, but the GPX file goes into exportFolder's parent, named
	 * generateFilename() plus ".gpx". getGPXTracks pairs "X.gpx" with a sibling folder "X.tour".
	 */
	public static synchronized boolean exportTour(Context context,DetailedTourOrPoi tourOrPoi,File exportFolder) {
		if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			return false; //external storage not available for writing
		}
		
		
		//1.) Cache the tour data in the export folder
		File data = new File(exportFolder,"tour");
		GPXTrack tour = null;
		try {
			// If caching fails, the partial cache file is removed and false is returned before any
			// GPX file is created.
			OAApi.instance(context).cacheGPXTrackToFile(tourOrPoi, data);
			
		} catch (Exception e) {
			if (data != null)
				data.delete();
			e.printStackTrace();
			return false;
		}
		
		//2.) Export to local gpx file
		File exportValues = new File(exportFolder.getParent(), tourOrPoi
				.generateFilename().concat(".gpx"));
		try {
			PrintWriter writer = new PrintWriter(exportValues,"utf-8");
			writer.println(XML_HEADER);
			writer.println(GPX_TAG);
			
			
			// Only GPXTrack objects carry waypoints; any other tour is written with just the
			// track.
			if(tourOrPoi instanceof GPXTrack) {
				tour = (GPXTrack) tourOrPoi;
				ArrayList<GPXWaypoint> waypoints = tour.getGpxWaypoints();
				
				if(waypoints != null) {
					for(GPXWaypoint waypoint:waypoints) {
						// The title is written as both name and description; <ele> only for a known
						// altitude (Integer.MAX_VALUE marks an unknown one), as for the track points.
						writer.println(String.format("<wpt lat=\"%s\" lon=\"%s\"><name>%s</name><desc>%s</desc>%s</wpt>",
								Double.toString(waypoint.getLatitude()),Double.toString(waypoint.getLongitude()),cDataEscape(waypoint.getTitle()),
								cDataEscape(waypoint.getTitle()),waypoint.getAltitude() != Integer.MAX_VALUE ? "<ele>" + waypoint.getAltitude() + "</ele>" : ""));
					}
				}
				
			}
			writer.println(String.format("<trk><name>%s</name><trkseg>",cDataEscape(tourOrPoi.getTitle())));
			
			
			String geometry = tourOrPoi.getGeometry();
			
			if(geometry != null && geometry.length() > 0) {
				// Points are separated by single spaces and fields by commas, with longitude
				// first. For example, "7.1,50.2,312" becomes <trkpt lat="50.2"
				// lon="7.1"><ele>312</ele></trkpt>.
				String[] geometryArray = geometry.split(" ");
				for(int z=0;z<geometryArray.length;z++) {
					String[] val = geometryArray[z].split(",");
					writer.println(String.format("<trkpt lat=\"%s\" lon=\"%s\">",val[1],val[0]));
					
					// Integer.MAX_VALUE in the third field marks a point without elevation, so no
					// <ele> is written for it. Decimal elevations are written as they were read.
					if(val.length > 2 && Double.parseDouble(val[2]) != Integer.MAX_VALUE)
						writer.println(String.format("<ele>%s</ele>",val[2]));
					
					// The fourth field may hold epoch milliseconds, as importTour stores a parsed
					// time, or ISO text. If both parses fail, no <time> is written. An empty time,
					// as in "7.1,50.2,312,", is dropped by split, so val.length is 3 and this
					// block is skipped.
					if(val.length > 3) {
						String isoTimeStamp = null;
												
						try {
							long timeStamp = Long.parseLong(val[3]);
							isoTimeStamp = DateParser.fromMillis(timeStamp);
						} catch(NumberFormatException nfe) {
							//not a millisecond value, try it as an iso timestamp
							try {
								Calendar calendar = DateParser.toCalendar(val[3]);
								isoTimeStamp = DateParser.fromCalendar(calendar);
							} catch (Exception e) {
								e.printStackTrace();
							}
							
						}
						if(isoTimeStamp != null) writer.println(String.format("<time>%s</time>",isoTimeStamp));
					}
					writer.println("</trkpt>");
				}
			}
			
			writer.println("</trkseg></trk></gpx>");
			// The writer must be flushed and closed before reporting success, or the file could be
			// left incomplete.
			writer.flush();
			writer.close();
			return true;
		} catch (Exception e) {
			// Any failure while writing removes both the cache file and the partly written GPX
			// file, so no half-exported pair stays behind.
			if(data != null)
				data.delete();
			if(exportValues != null)
				exportValues.delete();
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Returns null on any exception. This includes an unreadable uri, malformed numbers and a
	 * failure while writing the cache, even when parsing itself succeeded.
	 */
	public static GPXTrack importTour(Context context,Uri uri) {
		GPXTrack gpx = new GPXTrack();
		gpx.setType(DetailedTourOrPoiType.gpxtrack.name());
		ArrayList<GPXWaypoint> gpxWaypoints = new ArrayList<GPXWaypoint>();
		StringBuilder geometryBuilder = new StringBuilder();
		try {
			XmlPullParserFactory builder = XmlPullParserFactory.newInstance();
			XmlPullParser parser = builder.newPullParser();
			BufferedReader reader = new BufferedReader(new InputStreamReader(context.getContentResolver().openInputStream(uri)));
						
			parser.setInput(reader);
			
			int eventType = parser.getEventType();
			
			while(eventType != XmlPullParser.END_DOCUMENT) {
				// A waypoint takes name, lat and lon from its attributes. Its children are then
				// scanned up to </wpt>, and a <name> child replaces any name taken from an
				// attribute.
				if(eventType == XmlPullParser.START_TAG && parser.getName().equals("wpt")) {
					//found waypoint
					Log.e(GPXUtils.class, "Found waypoint");
					
					GPXWaypoint waypt = new GPXWaypoint();
					
					for(int z=0;z<parser.getAttributeCount();z++) {
						if(parser.getAttributeName(z).equals("name")) {
							waypt.setTitle(undoCDataEscape(parser.getAttributeValue(z)));
							waypt.setId(waypt.getTitle());
						} else if(parser.getAttributeName(z).equals("lat")) {
							waypt.setLatitude(Double.parseDouble(parser.getAttributeValue(z)));
						} else if(parser.getAttributeName(z).equals("lon")) {
							waypt.setLongitude(Double.parseDouble(parser.getAttributeValue(z)));
						} else if(parser.getAttributeName(z).equals("desc")) {
							//the description attribute is not used
						}
					}
					do {
						eventType = parser.next();
						
						if(eventType == XmlPullParser.START_TAG && parser.getName().equals("ele")) {
							// After next() the parser sits on the element's text. For an empty
							// <ele/> it sits on the end tag, whose text is null, so no altitude is
							// set. The cast truncates, so 312.7 becomes 312.
							eventType = parser.next();
							if(parser.getText() != null)
								waypt.setAltitude((int)Double.parseDouble(parser.getText()));
						}
						
						
						if(eventType == XmlPullParser.START_TAG && parser.getName().equals("name")) {
							parser.next();
							if(parser.getText() != null) {
								waypt.setTitle(undoCDataEscape(parser.getText()));
								waypt.setId(waypt.getTitle());
							}
						}
						
					} while(eventType != XmlPullParser.END_DOCUMENT && !(eventType == XmlPullParser.END_TAG && parser.getName().equals("wpt")));
					// The waypoint's id is its title; a waypoint without a name keeps whatever
					// default GPXWaypoint has.
					gpxWaypoints.add(waypt);
				} else if(eventType == XmlPullParser.START_TAG && parser.getName().equals("trk")) {
					//found trk element
					Log.e(GPXUtils.class, "Found track element");
					eventType = parser.next();
					// Scans the track until </trk>. Every trkseg, and every further trk, appends
					// to the same geometryBuilder, so all segments merge into one geometry. The
					// last <name> seen sets the title.
					while(eventType != XmlPullParser.END_DOCUMENT && !(eventType == XmlPullParser.END_TAG && parser.getName().equals("trk"))) {
						Log.e(GPXUtils.class, "In while loop");
						Log.e(GPXUtils.class, "EventType: " + eventType);
						if(eventType == XmlPullParser.START_TAG)
							Log.e(GPXUtils.class, "STARTTAG: " + parser.getName());
						
						if(eventType == XmlPullParser.START_TAG && parser.getName().equals("name")) {
							parser.next();
							if(parser.getText() != null)
								gpx.setTitle(undoCDataEscape(parser.getText()));
						}
						else if(eventType == XmlPullParser.START_TAG && parser.getName().equals("trkseg")) {
							//found track segment
							Log.e(GPXUtils.class, "TRKSEG Element");
							eventType = parser.next();
							
							Log.e(GPXUtils.class, "TRKSEG Element, eventtype = " + eventType);
							
							// Walks the segment's events one at a time, through the next() at the
							// end of the loop, until </trkseg>.
							while(eventType != XmlPullParser.END_DOCUMENT && !(eventType == XmlPullParser.END_TAG && parser.getName().equals("trkseg"))) {
								Log.e(GPXUtils.class, "TRKSEG Element while loop");
								if(eventType == XmlPullParser.START_TAG && parser.getName().equals("trkpt")) {
									//found trackpoint
									Log.e(GPXUtils.class, "TRKPT Element");
									String latitude = "";
									String longitude = "";
									// This text form of Integer.MAX_VALUE is the "no elevation"
									// marker that exportTour checks for.
									String elevation = String.valueOf(Integer.MAX_VALUE);
									String time = "";
									for(int z=0;z<parser.getAttributeCount();z++) {
										if(parser.getAttributeName(z).equals("lat")) {
											latitude = parser.getAttributeValue(z);
										} else if(parser.getAttributeName(z).equals("lon")) {
											longitude = parser.getAttributeValue(z);
										}
									}
									do {
										eventType = parser.next();
										if(eventType == XmlPullParser.START_TAG && parser.getName().equals("ele")) {
											eventType = parser.next();
											if(parser.getText() != null && parser.getText().length() > 0)
												elevation = parser.getText();
										}
										if(eventType == XmlPullParser.START_TAG && parser.getName().equals("time")) {
											parser.next();
											if(parser.getText() != null && parser.getText().length() > 0) {
												time = parser.getText();
												
												try {
													// A parsed time is stored as milliseconds, for
													// example as Long.toString of the calendar's millis.
													// On failure the raw text stays in the point.
													Calendar calendar = DateParser.toCalendar(time);
													time = Long.toString(calendar.getTimeInMillis());
													
													Log.e(GPXUtils.class, String.format("Parsed isoTimeStamp: %s", time));
												} catch (Exception e) {
													Log.e(GPXUtils.class, "Error while parsing iso timestamp");
													e.printStackTrace();
												}
											}
										}
										
									} while(eventType != XmlPullParser.END_DOCUMENT && !(eventType == XmlPullParser.END_TAG && parser.getName().equals("trkpt")));
									
									// The first point of the whole track supplies the track's own
									// latitude, longitude and, if known, its truncated altitude.
									// Every later point is only preceded by a separator.
									if(geometryBuilder.length() > 0) {
										geometryBuilder.append(" ");
									} else {
										if(latitude.length() > 0)
											gpx.setLatitude(Double.parseDouble(latitude));
										
										if(longitude.length() > 0)
											gpx.setLongitude(Double.parseDouble(longitude));
										
										if(!elevation.equals(String.valueOf(Integer.MAX_VALUE)))
											gpx.setAltitude((int)Double.parseDouble(elevation));
									}
									
									// Each point is stored as "lon,lat,ele,time", the same order
									// exportTour reads. A missing elevation is Integer.MAX_VALUE, a missing
									// time stays empty. The time is in milliseconds when it parsed,
									// and the raw text otherwise.
									geometryBuilder.append(String.format("%s,%s,%s,%s",longitude,latitude,elevation,time));
									
								}
								eventType = parser.next();
							}
						}
						
						// Moves past the current child of <trk>, which may be the text just read
						// for <name> or the closing </trkseg>.
						eventType = parser.next();
					}
				}
				// Advances the outer loop. After a wpt or trk this steps past its end tag.
				eventType = parser.next(); 
			}
			

			gpx.setGpxWaypoints(gpxWaypoints);
			gpx.setGeometry(geometryBuilder.toString());
			// The track's id is its title, the same rule used for waypoints.
			gpx.setId(gpx.getTitle());
			
			//cache object
			File external = new File(Environment.getExternalStorageDirectory(), context.getString(R.string.app_name) + " Tracks");
			// The cache folder is "<generateFilename()>.tour". Deleting it first clears stale
			// files, such as old images, before the fresh "tour" data is written.
			File folder = new File(external,gpx.generateFilename() + ".tour");
			File data = new File(folder,"tour");
			FolderDeleter.deleteFolder(folder);
			folder.mkdirs();
			OAApi.instance(context).cacheGPXTrackToFile(gpx, data);
			
			return gpx;
						
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public static GPXTrack importTour(Context context,File file) {
		return importTour(context,Uri.fromFile(file));
	}
	
	/**
	 * Returns an empty list when the tracks directory is missing. If an exception occurs, the
	 * tracks collected up to that point are still returned.
	 */
	public static List<GPXTrack> getGPXTracks(Context context) {
		List<GPXTrack> elements = new ArrayList<GPXTrack>();
		try {
			File tracks = new File(Environment.getExternalStorageDirectory(),context.getString(R.string.app_name) + " Tracks");
			if(tracks.exists()) {
				File[] files = tracks.listFiles(new FileFilter() {

					@Override
					public boolean accept(File pathname) {
						// Keeps only plain files whose name ends in ".gpx", ignoring case.
						if(pathname.isDirectory() || !pathname.getName().toLowerCase(Locale.getDefault()).endsWith(".gpx"))
							return false;
						return true;
					}
				});
				
				Log.e(GPXUtils.class, "Found " + files.length + " gpx files...");
				for(int z=0;z<files.length;z++) {
					File importFile = files[z];

					// Strips the four-character extension, so "Alps.gpx" maps to folder
					// "Alps.tour" and data file "Alps.tour/tour".
					File folder = new File(tracks,importFile.getName().substring(0, importFile.getName().length() - 4).concat(".tour"));
					File data = new File(folder,"tour");
					
					if(folder.exists() && folder.isDirectory() && data.exists() && data.isFile()) {
						GPXTrack cachedTrack = OAApi.instance(context).receiveGPXGsonFromFile(data);
						List<GPXImage> gpxImages = cachedTrack.getGpxImages();

						if(gpxImages != null) {
							for(GPXImage gpxImage : gpxImages) {
								File image = new File(folder,String.valueOf(gpxImage.getId()).concat(".png"));

								if(image.exists()) {
									gpxImage.setId("file://".concat(image.getAbsolutePath()));
								}
							}
						}

						elements.add(cachedTrack);
						Log.e(GPXUtils.class, "File added to list");
					} else {
						//Converting old tour to new format
						Log.e(GPXUtils.class, "File needs to be converted");
						// With no cache present the GPX file is parsed, and importTour writes the
						// cache, so the next call can load it directly.
						GPXTrack track = importTour(context, importFile);
						if(track != null) {
							elements.add(track);
							Log.v(GPXUtils.class, "Parsed gpx data and created track object");
						} else 
							Log.e(GPXUtils.class, "Error while parsing gpx data");


					}
				}
				
				
				return elements;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return elements;
	}
	
	private static String cDataEscape(String value) {
		return CDATA_START.concat(value).concat(CDATA_END);
	}
	
	private static String undoCDataEscape(String value) {
		// Removes every occurrence of both markers, wherever they appear in the value, not just at
		// the ends.
		return value.replace(CDATA_START,"").replace(CDATA_END,"");
	}
}
