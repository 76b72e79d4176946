/*
 * Builds routing requests to an HTTP routing engine, fetches the JSON reply and parses it with
 * Gson into a RoutingResult, then sums distance and duration and joins geometry across the results
 * a RoutingContainer holds. The chosen network is static state: setSelectedRoutingNetwork writes
 * it and getSelectedRoutingNetwork reads it with Outdoor as the fallback. The request takes the
 * apiName and speed of the network passed in, the container's speed and cost option, and in
 * public-transport mode the container's per-position options. The aggregation methods read only
 * the first route and first leg of each result. Travel-mode strings map to marker drawables, and
 * those drawables map to line colours.
 */
package de.ellazo;

import android.graphics.drawable.Drawable;
import android.location.Address;
import android.net.Uri;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;

import de.ellazo.objects.RoutingContainer;
import de.ellazo.objects.RoutingResult;
import de.ellazo.objects.RoutingResult.Leg;
import de.ellazo.objects.RoutingResult.Step;
import de.ellazo.outdoor.R;
import de.ellazo.utils.Log;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Iterator;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class Routing {
	public static final String ROUTING_ITEMS_KEY = "ROUTING_ITEMS";
	public static final String ROUTING_LISTPOSITION_KEY = "ROUTING_LISTPOSITION";
	public static final String ROUTING_MAPMODE_KEY = "ROUTING_MODE";
	public static final String ROUTING_READY_GEOMETRY = "ROUTING_GEOMETRY";
	public static final String ROUTING_READY_DISTANCE = "ROUTING_DISTANCE";
	public static final String ROUTING_READY_DURATION = "ROUTING_DURATION";

	/**
	 * Cost options compared by getCostf against RoutingContainer.getCostf(); any value outside 0
	 * to 3 is sent as "network".
	 */
	public static final int NETWORK = 0;
	public static final int SHORTWAY = 1;
	public static final int FASTWAY = 2;
	public static final int FLATWAY = 3;

	/**
	 * One routing profile: apiName goes into the costff and snap query parameters, and speed is
	 * the default used when the container's speed is 0.
	 */
	public static class RoutingNetwork {
		private String apiName;
		private String alpBuilderName;
		private int speed;

		public RoutingNetwork(String apiname, String apibuildername, int routingspeed) {
			apiName = apiname;
			alpBuilderName = apibuildername;
			speed = routingspeed;
		}

		public String getApiName() {
			return apiName;
		}

		public String getAlpBuilderName() {
			return alpBuilderName;
		}

		public int getSpeed() {
			return speed;
		}

	};

	/**
	 * Some profiles share an apiName and differ only in speed. Cycling and Racingbike both send
	 * "cycling", and MTB and Transalp both send "transalpMountainbiking".
	 */
	public static final RoutingNetwork Outdoor = new RoutingNetwork("hikingTourTrail", "Outdoor", 4);
	public static final RoutingNetwork Cycling = new RoutingNetwork("cycling", "Cycling", 15);
	public static final RoutingNetwork LongDistanceCycling = new RoutingNetwork("longDistanceCyclingTrack", "LongDistanceCycling", 15);
	public static final RoutingNetwork MTB = new RoutingNetwork("transalpMountainbiking", "MTB", 12);
	public static final RoutingNetwork Transalp = new RoutingNetwork("transalpMountainbiking", "Transalp", 11);
	public static final RoutingNetwork Racingbike = new RoutingNetwork("cycling", "RacingBike", 20);

	/**
	 * Stays null until setSelectedRoutingNetwork runs, so the getter returns Outdoor before then.
	 */
	private static RoutingNetwork selectedRoutingNetwork = null;

	public static RoutingNetwork getSelectedRoutingNetwork() {
		if (selectedRoutingNetwork == null) {
			return Outdoor;
		}
		return selectedRoutingNetwork;
	}

	/**
	 * Matching is exact and case-sensitive, so null, "", "racingbike" or any unknown group all
	 * select Outdoor.
	 */
	public static void setSelectedRoutingNetwork(String routingnetworkGroup) {

		if (routingnetworkGroup == null || routingnetworkGroup.equals("") || routingnetworkGroup.equals("Outdoor")) {
			selectedRoutingNetwork = Routing.Outdoor;
		} else if (routingnetworkGroup.equals("Cycling")) {
			selectedRoutingNetwork = Routing.Cycling;
		} else if (routingnetworkGroup.equals("LongDistanceCycling")) {
			selectedRoutingNetwork = Routing.LongDistanceCycling;
		} else if (routingnetworkGroup.equals("MTB")) {
			selectedRoutingNetwork = Routing.MTB;
		} else if (routingnetworkGroup.equals("RacingBike")) {
			selectedRoutingNetwork = Routing.Racingbike;
		} else if (routingnetworkGroup.equals("Transalp")) {
			selectedRoutingNetwork = Routing.Transalp;
		} else {
			selectedRoutingNetwork = Routing.Outdoor;
		}

	}

	/**
	 * routingNetwork must not be null, since equals is called on it. The accepted names are the
	 * same six that setSelectedRoutingNetwork and getDrawableForNetworkSelector recognise.
	 */
	public static boolean canHandleRoutingNetwork(String routingNetwork) {
		if (routingNetwork.equals("Outdoor") || routingNetwork.equals("Cycling") || routingNetwork.equals("LongDistanceCycling")
				|| routingNetwork.equals("MTB") || routingNetwork.equals("RacingBike") || routingNetwork.equals("Transalp")) {
			return true;
		}
		return false;
	}

	/**
	 * Unknown names fall back to the grey hiking icon, the same icon Outdoor gets.
	 */
	public static Drawable getDrawableForNetworkSelector(String routingNetwork) {
		if (routingNetwork.equals("Outdoor"))
			return MyApplication.getAppContext().getResources().getDrawable(R.drawable.icon_wandern_grey);
		else if (routingNetwork.equals("Cycling"))
			return MyApplication.getAppContext().getResources().getDrawable(R.drawable.icon_rad_grey);
		else if (routingNetwork.equals("LongDistanceCycling"))
			return MyApplication.getAppContext().getResources().getDrawable(R.drawable.icon_fernrad_grey);
		else if (routingNetwork.equals("MTB"))
			return MyApplication.getAppContext().getResources().getDrawable(R.drawable.icon_mountainbike_grey);
		else if (routingNetwork.equals("RacingBike"))
			return MyApplication.getAppContext().getResources().getDrawable(R.drawable.icon_rennrad_grey);
		else if (routingNetwork.equals("Transalp"))
			return MyApplication.getAppContext().getResources().getDrawable(R.drawable.icon_mtb_transalp_grey);
		else
			return MyApplication.getAppContext().getResources().getDrawable(R.drawable.icon_wandern_grey);
	}

	/**
	 * Returns null if either address is null, if getFromWeb returns no stream, or if parsing
	 * throws. Otherwise the parsed RoutingResult is returned.
	 */
	public static RoutingResult getRoutingGeometry(Address startAddress, Address endAddress, RoutingNetwork network,
			boolean oepnv, int position) {

		RoutingResult result = null;

		if (startAddress == null || endAddress == null) {
			return result;
		}

		// The q part is concatenated after the built URI rather than added with
		// appendQueryParameter, so its "+" and ":" are not percent-encoded. For example it becomes
		// "&q=from:48.1,11.5+to:47.9,11.2".
		String url = "&q=from:";
		url = url.concat(AddressToLatLonString(startAddress));
		url = url.concat("+to:").concat(AddressToLatLonString(endAddress));

		Uri.Builder builder = new Uri.Builder();
		builder.scheme("http");
		builder.authority("routing.outdooractive.com");
		if (oepnv) {
			builder.path("routingengine/mixed");
		} else {
			builder.path("routingengine/getroute");
		}

		String speed;

		// A nonzero container speed overrides the network's speed. With Cycling, container speed 0
		// and the FASTWAY option, costff becomes "(sport-preset cycling fastest 15)".
		if (RoutingContainer.instance().getSpeed() != 0) {
			speed = Integer.toString(RoutingContainer.instance().getSpeed());
		} else {
			speed = Integer.toString(network.speed);
		}

		String costf = getCostf();

		builder.appendQueryParameter("costff", String.format("(sport-preset %s %s %s)", network.apiName, costf, speed));
		builder.appendQueryParameter("fromsnap", String.format("(preset 100 %s)", network.apiName));
		builder.appendQueryParameter("tosnap", String.format("(preset 100 %s)", network.apiName));
		builder.appendQueryParameter("format", "js");
		builder.appendQueryParameter("jsgeom", "(string 0 1)");
		String apiString = MyApplication.getAppContext().getString(R.string.api_key);
		builder.appendQueryParameter("app", apiString);

		if (oepnv) {
			// Date and time are taken from one Calendar reading, so the date and the HHmm time
			// describe the same moment. The trip is requested as departing then.
			Calendar calendar = Calendar.getInstance();
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
			builder.appendQueryParameter("itdDate", dateFormat.format(calendar.getTime()));
			dateFormat = new SimpleDateFormat("HHmm", Locale.getDefault());
			builder.appendQueryParameter("itdTime", dateFormat.format(calendar.getTime()));
			builder.appendQueryParameter("itdTripDateTimeDepArr", "dep");
			// calculate how many oepnv items are until this position
			ArrayList<Integer> oepnvPositions = RoutingContainer.instance().getPositionsOfOepnvItems();
			int currentOepnvPosition = 0;

			// Counts the public-transport positions at or before this position and stops at the
			// first larger one, so the count is right only if the list is ascending. With
			// positions [1, 3], position 2 gives 1 and reads option 3, and position 3 gives 2 and
			// reads option 5.
			for (int i = 0; i < oepnvPositions.size(); i++) {
				if (position >= oepnvPositions.get(i).intValue()) {
					currentOepnvPosition++;
				} else {
					break;
				}
			}

			// get the options for this
			if (RoutingContainer.instance().getOption(position + currentOepnvPosition) != null) {
				if (RoutingContainer.instance().getOption(position + currentOepnvPosition).get(0)) {
					builder.appendQueryParameter("bikeTakeAlong", "1");
				} else {
					builder.appendQueryParameter("bikeTakeAlong", "0");
				}
				if (RoutingContainer.instance().getOption(position + currentOepnvPosition).get(1)) {
					builder.appendQueryParameter("includedMeans", "1");
					builder.appendQueryParameter("inclMOT_0", "1");
					builder.appendQueryParameter("inclMOT_1", "1");
				} else {
					builder.appendQueryParameter("includedMeans", "0");
					builder.appendQueryParameter("inclMOT_0", "0");
					builder.appendQueryParameter("inclMOT_1", "0");
				}
			} else {
				builder.appendQueryParameter("bikeTakeAlong", "0");
				builder.appendQueryParameter("includedMeans", "0");
				builder.appendQueryParameter("inclMOT_0", "0");
				builder.appendQueryParameter("inclMOT_1", "0");
			}
		}

		// Builder output comes first and the raw q string is appended, so q ends up as the last
		// query parameter.
		url = builder.build().toString().concat(url);
		InputStream jsonValues = getFromWeb(url);

		if (jsonValues != null) {
			try {
				// Parse failures are caught here and leave result null, so callers see the same
				// null as for a failed download.
				JsonReader values = new JsonReader(new InputStreamReader(jsonValues, "UTF-8"));
				Gson gson = new Gson();

				result = gson.fromJson(values, RoutingResult.class);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return result;
	}

	@Deprecated
	public static RoutingResult getRoutingGeometry(ArrayList<Address> address, RoutingNetwork network) {
		RoutingResult result = null;

		// Fewer than two addresses returns null without a request.
		if (address.size() < 2) {
			return result;
		}

		String url = "&q=from:";
		url = url.concat(AddressToLatLonString(address.get(0)));

		for (int i = 1; i < address.size(); i++) {
			Address tempAdress = address.get(i);
			if (tempAdress != null)
				url = url.concat("+to:").concat(AddressToLatLonString(tempAdress));
		}

		Uri.Builder builder = new Uri.Builder();
		builder.scheme("http");
		builder.authority("routing.outdooractive.com");
		builder.path("routingengine/getroute");

		builder.appendQueryParameter("costff", String.format("(sport-preset %s fastest %s)", network.apiName, Integer.toString(network.speed)));
		builder.appendQueryParameter("fromsnap", String.format("(preset 100 %s)", network.apiName));
		builder.appendQueryParameter("tosnap", String.format("(preset 100 %s)", network.apiName));
		builder.appendQueryParameter("format", "js");
		builder.appendQueryParameter("jsgeom", "(string 0 1)");
		builder.appendQueryParameter("app", "YOUR_APP_ID");

		url = builder.build().toString().concat(url);
		InputStream jsonValues = getFromWeb(url);

		if (jsonValues != null) {
			try {
				JsonReader values = new JsonReader(new InputStreamReader(jsonValues, "UTF-8"));
				Gson gson = new Gson();

				result = gson.fromJson(values, RoutingResult.class);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return result;
	}

	/**
	 * Formats the address as "latitude,longitude" with Double.toString, for example 48.137 and
	 * 11.575 become "48.137,11.575". The address must be non-null.
	 */
	public static String AddressToLatLonString(Address address) {
		String sb;

		sb = Double.toString(address.getLatitude());
		sb = sb.concat(",");
		sb = sb.concat(Double.toString(address.getLongitude()));

		return sb;
	}

	/**
	 * Returns the response body stream, or null when the request throws or the response has no
	 * entity. The caller reads the returned stream.
	 */
	private static InputStream getFromWeb(String request) {

		// the app key is masked so it does not end up in the log
		Log.e(Routing.class, "ROUTING_REQUEST: " + request.replaceAll("([?&]app=)[^&]*", "$1***"));

		InputStream is = null;
		DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpGet httpGetReq = new HttpGet(request);

		// Every request carries the app's User-Agent from OAApi and an Accept header asking for
		// JSON.
		httpGetReq.addHeader("User-Agent", OAApi.instance(MyApplication.getAppContext()).getUserAgentHeaderValue());
		httpGetReq.addHeader(headerType, header);
		try {
			HttpResponse response = httpClient.execute(httpGetReq);

			// Get the response
			HttpEntity entity = response.getEntity();

			if (entity != null) {
				is = entity.getContent();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return is;
	}

	/**
	 * Compile-time constants, so they are usable in getFromWeb even though they are declared after
	 * it.
	 */
	private static final String headerType = "Accept";
	private static final String header = "application/json";

	/**
	 * Sums step distances over every stored result and returns 0 for an empty container. Each
	 * result must have at least one route and one leg, or get(0) throws.
	 */
	public static double getTourDistance(RoutingContainer input) {
		double route = 0.0;

		Collection<RoutingResult> values = input.getResultValues();
		Iterator<RoutingResult> iterator = values.iterator();

		while (iterator.hasNext()) {
			RoutingResult current = iterator.next();
			ArrayList<Leg> legs = current.getRoutes().get(0).getLegs();
			ArrayList<Step> steps = legs.get(0).getSteps();
			for (Step step : steps) {
				route += step.getDistance().getValue();
			}
		}
		return route;
	}

	public static String getTourDistanceAsString(RoutingContainer input) {
		double route = 0.0;
		String returner;
		Collection<RoutingResult> values = input.getResultValues();
		Iterator<RoutingResult> iterator = values.iterator();

		while (iterator.hasNext()) {
			RoutingResult current = iterator.next();
			ArrayList<Leg> legs = current.getRoutes().get(0).getLegs();
			ArrayList<Step> steps = legs.get(0).getSteps();
			for (Step step : steps) {
				route += step.getDistance().getValue();
			}
		}

		// Rounds to one decimal of a kilometre. 12345 gives round(123.45) = 123, divided by 10.0
		// is "12.3 km". 999.6 stays in the metre branch and prints "1000 m".
		if (route >= 1000) {
			// kilometres rounded to one decimal place
			route = Math.round(route / 100) / 10.0;
			returner = new StringBuilder(Double.toString(route)).append(" km").toString();

		} else {
			int value = (int) Math.round(route);
			returner = new StringBuilder(Integer.toString(value)).append(" m").toString();
		}

		return returner;
	}

	/**
	 * Sums step durations and divides by 60. getTourDurationAsString treats the same sums as
	 * seconds, so this result is in minutes.
	 */
	public static double getTourDuration(RoutingContainer input) {
		double route = 0.0;

		Collection<RoutingResult> values = input.getResultValues();
		Iterator<RoutingResult> iterator = values.iterator();

		while (iterator.hasNext()) {
			RoutingResult current = iterator.next();
			ArrayList<Leg> legs = current.getRoutes().get(0).getLegs();
			ArrayList<Step> steps = legs.get(0).getSteps();
			for (Step step : steps) {
				route += step.getDuration().getValue();
			}
		}

		return route / 60;
	}

	public static String getTourDurationAsString(RoutingContainer input) {
		double route = 0.0;
		String returner;
		Collection<RoutingResult> values = input.getResultValues();
		Iterator<RoutingResult> iterator = values.iterator();

		while (iterator.hasNext()) {
			RoutingResult current = iterator.next();
			ArrayList<Leg> legs = current.getRoutes().get(0).getLegs();
			ArrayList<Step> steps = legs.get(0).getSteps();
			for (Step step : steps) {
				route += step.getDuration().getValue();
			}
		}

		if (route >= 3600) {
			String minutes;
			String hours;

			// The cast applies to the parenthesised remainder before integer division by 60. 5430
			// gives 1830 / 60 = 30 minutes and 5430 / 3600 = 1 hour, printed as "1 Stunde 30
			// Minuten".
			int route_in_minutes = (int) (route % 3600) / 60;
			int route_in_hour = (int) route / 3600;

			// German singular is used only for exactly 1. Zero and every other count take the
			// plural.
			if (route_in_minutes == 1)
				minutes = Integer.toString(route_in_minutes).concat(" Minute");
			else
				minutes = Integer.toString(route_in_minutes).concat(" Minuten");

			if (route_in_hour == 1)
				hours = Integer.toString(route_in_hour).concat(" Stunde");
			else
				hours = Integer.toString(route_in_hour).concat(" Stunden");
			returner = new StringBuilder(hours).append(" ").append(minutes).toString();

		} else {
			String minutes;
			// Durations under 60 give "0 Minuten", because the division truncates.
			int route_in_minutes = (int) route / 60;
			if (route_in_minutes == 1) {
				minutes = Integer.toString(route_in_minutes).concat(" Minute");
			} else {
				minutes = Integer.toString(route_in_minutes).concat(" Minuten");
			}
			returner = minutes;
		}

		return returner;
	}

	/**
	 * Joins the geometry of every step of every result with single spaces, with no leading space.
	 * An empty container gives "".
	 */
	public static String getTourGeometryString(RoutingContainer input) {

		String geometry = new String();
		Collection<RoutingResult> values = input.getResultValues();
		Iterator<RoutingResult> iterator = values.iterator();

		while (iterator.hasNext()) {
			RoutingResult current = iterator.next();
			ArrayList<Leg> legs = current.getRoutes().get(0).getLegs();
			ArrayList<Step> steps = legs.get(0).getSteps();
			for (Step step : steps) {
				if (geometry.length() > 0) {
					geometry = geometry.concat(" ");
				}
				geometry = geometry.concat(step.getGeom());
			}
		}

		return geometry;
	}
	
	/** Public-transport modes in the order the templates test them ("TRAIN" after "COMMUTERTRAIN"). */
	private static final String[] TRAVEL_MODES = { "UNDERGROUND", "COMMUTERTRAIN", "BUS", "TRAM", "TRAIN", "CABLERAILWAY", "SHIP" };
	/**
	 * Parallel to TRAVEL_MODES by index, so the three arrays must keep the same length and order.
	 */
	private static final int[] TRAVEL_MODE_DRAWABLES = { R.drawable.symbol_ubahn, R.drawable.symbol_sbahn, R.drawable.symbol_bus,
			R.drawable.symbol_tram, R.drawable.symbol_regionalbahn, R.drawable.symbol_seilbahn, R.drawable.symbol_schiff };
	private static final int[] TRAVEL_MODE_COLORS = { 0xFF0065AE, 0xFF008C50, 0xFFA00078, 0xFFDC0000, 0xFF5A5A5A, 0xFFE68C00, 0xFF00AAD2 };

	/** The marker drawable of a public-transport step, or -1 for walking and cycling steps. */
	public static int getTravelModeDrawable(String mode) {
		// The first mode contained in the string wins, using a substring test rather than
		// equality. A null mode gives -1.
		for (int i = 0; i < TRAVEL_MODES.length; i++) {
			if (mode != null && mode.contains(TRAVEL_MODES[i]))
				return TRAVEL_MODE_DRAWABLES[i];
		}
		return -1;
	}

	/** The marker drawable of the routing network's own steps, by its apiName. */
	public static int getDefaultTravelModeDrawable(String travelMode) {
		// travelMode must be non-null. "hikingTourTrail" and any unmatched value get the hiking
		// icon.
		if (travelMode.equals("cycling") || travelMode.equals("longDistanceCyclingTrack"))
			return R.drawable.icon_rad_grey;
		if (travelMode.equals("transalpMountainbiking"))
			return R.drawable.icon_mountainbike_grey;
		return R.drawable.icon_wandern_grey;
	}

	/** The line colour of a step drawn with the given getTravelModeDrawable() result. */
	public static int getPolyLineColor(int colorOrig) {
		// Reverse lookup from drawable id to the colour at the same index. -1 and any id not in
		// the table get the fallback red.
		for (int i = 0; i < TRAVEL_MODE_DRAWABLES.length; i++) {
			if (TRAVEL_MODE_DRAWABLES[i] == colorOrig)
				return TRAVEL_MODE_COLORS[i];
		}
		return 0xC8FF3232; // the red of planned routes
	}

	/**
	 * Returns the running total of space-separated tokens after each step. Steps with geometries
	 * "a b c" and "d e" give [3, 5]. Because getTourGeometryString joins steps with single spaces
	 * in the same order, these totals are the end indices of each step in its token list.
	 */
	public static ArrayList<Integer> getRoutingStepSizes(RoutingContainer input) {

		ArrayList<Integer> sizes = new ArrayList<Integer>();
		String geometry = new String();
		Collection<RoutingResult> values = input.getResultValues();
		Iterator<RoutingResult> iterator = values.iterator();

		int steps_length = 0;

		while (iterator.hasNext()) {
			RoutingResult current = iterator.next();
			ArrayList<Leg> legs = current.getRoutes().get(0).getLegs();
			ArrayList<Step> steps = legs.get(0).getSteps();
			for (Step step : steps) {
				geometry = step.getGeom();
				String[] geom = geometry.split(" ");
				steps_length += geom.length;
				sizes.add(steps_length);
			}
		}

		return sizes;
	}

	/**
	 * Translates the container's cost option into the word sent in costff. Any value outside 0 to
	 * 3 falls back to "network", the same as NETWORK.
	 */
	public static String getCostf() {
		int option = RoutingContainer.instance().getCostf();
		String costf;

		if (option == Routing.NETWORK) {
			costf = "network";
		} else if (option == Routing.SHORTWAY) {
			costf = "shortest";
		} else if (option == Routing.FASTWAY) {
			costf = "fastest";
		} else if (option == Routing.FLATWAY) {
			costf = "flat";
		} else {
			costf = "network";
		}

		return costf;
	}
}
