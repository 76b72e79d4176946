/*
 * Builds the HTML itinerary for a public-transport route and shows it in a WebView.
 * populateTemplate walks the routing results of the tour's RoutingContainer one segment at a time.
 * For each segment it writes a lettered marker row for its address, then one table block per step.
 * Each block gets an icon from getTravelModeDrawable, a label from getProductName and a distance
 * from getRoundedMetersString. The rows, the total length and the total duration go into a jtpl
 * template loaded from the assets. The output is kept in mGeneratedContent, so later calls only
 * reload it.
 */
package de.ellazo.templates;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import de.ellazo.MyApplication;
import de.ellazo.Routing;
import de.ellazo.adapters.DnDListAdapter;
import de.ellazo.objects.DetailedTourOrPoi;
import de.ellazo.objects.RoutingAddress;
import de.ellazo.objects.RoutingContainer;
import de.ellazo.objects.RoutingResult;
import de.ellazo.outdoor.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

import net.sourceforge.jtpl.Template;

public class OepnvTemplate extends TemplateBase {

	/**
	 * Letter of the first marker. Later markers count up from it, so the letters A, B, C… follow
	 * the order of the addresses.
	 */
	private final char startValue = 'A';

	public OepnvTemplate(Activity activity) {
		super(activity);
	}

	@Override
	public void populateTemplate(DetailedTourOrPoi config, WebView baseView, WebView descrGuideView, WebView poiView, WebView tourOnlyView) {

		// The page is built only once per instance. The else branch reloads the cached HTML into
		// baseView.
		if (mGeneratedContent == null) {

			Template templateTmp = null;
			int i = 0;

			RoutingContainer routingContainer = config.getRoutingContainer();
			// Results are read through this iterator in step with the counter i, which also
			// indexes items. Result i is therefore rendered under address i, or under i - 1 on a
			// round tour.
			Collection<RoutingResult> res = routingContainer.getResultValues();
			Iterator<RoutingResult> iterator = res.iterator();

			Vector<RoutingAddress> items = routingContainer.getItems();

			String language = "de";

			try { // try to load correct template for current locale

				templateTmp = new Template(new InputStreamReader(activity.getAssets().open("oepnvRoutingItemTemplate-" + language + ".html")));

			} catch (IOException e) {

				e.printStackTrace();
				try {

					// If the locale asset cannot be opened, the German one is tried. If that fails
					// too, nothing is shown and mGeneratedContent stays null, so the next call
					// tries again.
					templateTmp = new Template(new InputStreamReader(activity.getAssets().open("oepnvRoutingItemTemplate-de.html")));

				} catch (IOException e1) {

					e1.printStackTrace();
					return;
				}
			}

			String tmp = "";

			// For a round tour the first result is skipped and i starts at 1. After the loop, a
			// closing block is drawn from the first step of getResult(-1).
			if (routingContainer.isRoundTour()) {
				i++;
				iterator.next();
			}

			for (; i < res.size(); ++i) {

				RoutingResult rr = iterator.next();

				// Only the first route and the first leg of each result are rendered.
				RoutingResult.Route r = rr.getRoutes().get(0);
				ArrayList<RoutingResult.Step> stepsArray = r.getLegs().get(0).getSteps();

				String travelMode;

				// Draw the start marker here:

				if (routingContainer.isRoundTour()) {

					// Here i is one ahead, so subtracting 1 keeps the first marker at 'A' with the
					// address items.get(i - 1). For example, i = 1 gives 'A' and items.get(0).
					tmp = tmp.concat("<tr><td rowspan=\"" + "1" + "\" class=\"t1a\">" + Character.toString((char) (i + startValue - 1)) + "<div class=\"l2\" /></td>");
					tmp = tmp.concat("<td colspan=\"5\" class=\"t2\" nowrap>" + TextUtils.htmlEncode(DnDListAdapter.convertAddressToString(items.get(i - 1))) + "</td></tr>");

				} else {

					tmp = tmp.concat("<tr><td rowspan=\"" + "1" + "\" class=\"t1a\">" + Character.toString((char) (i + startValue)) + "<div class=\"l2\" /></td>");
					tmp = tmp.concat("<td colspan=\"5\" class=\"t2\" nowrap>" + TextUtils.htmlEncode(DnDListAdapter.convertAddressToString(items.get(i))) + "</td></tr>");

				}

				for (RoutingResult.Step step : stepsArray) {

					travelMode = getTravelModeDrawable(step.getTravel_mode());
					// The rowspan is written as the placeholder %s until the step type is known.
					// The replace calls below set it to 2 for walking or cycling and to 4 for a
					// connection with departure and arrival rows. Earlier placeholders are already
					// replaced, so only this step's cell changes.
					tmp = tmp
							.concat("<tr><td></td><td rowspan=\"%s\" class=\"i1\"><img src=\"file:///android_asset/" + travelMode + "\"/></td>");

					RoutingResult.Info currentInfo = step.getMentz_info(); // present for the steps of a connection

					if (currentInfo != null) {

						String productName = currentInfo.getProductName();

						// Without a product name in the step info, a label is derived from the
						// icon file name. For example, symbol_bus.png gives Bus.
						if (productName == null) {
							productName = getProductName(travelMode);
						}

						String fahrtRichtung = " " + MyApplication.getAppContext().getResources().getString(R.string.bis) + " \"" + currentInfo.getTo().getName() + "\"";
						productName += fahrtRichtung;

						tmp = tmp.concat("<td colspan=\"3\" class=\"t3\">" + TextUtils.htmlEncode(productName) + "</td>");

						String distance = step.getDistance().getText();
						if (distance != null) {

							// The distance text must be digits followed by exactly one trailing
							// character, which is cut off. Any other form makes parseInt throw.
							int length = Integer.parseInt(distance.substring(0, distance.length() - 1));

							distance = getRoundedMetersString(length);

							tmp = tmp.concat("<td class=\"t4\" nowrap>" + distance + "</td></tr>");

						}
						
						// A walking or cycling step inside a connection gets only the name and
						// distance rows, with no departure or arrival times.
						if (travelMode.contains("radfahren") || travelMode.contains("fussgaenger")) { 

							tmp = tmp.replace("rowspan=\"%s\"", "rowspan=\"2\"");
							tmp = tmp.concat("<tr><td>&nbsp;</td></tr>");
							continue;
							
						}

						tmp = tmp.replace("rowspan=\"%s\"", "rowspan=\"4\"");

						// Departure from a station:

						String startHours = step.getTravel_start().getHour();

						// Single-digit values get a leading zero. For example, hour "7" and minute
						// "5" give 07:05.
						if ( Integer.parseInt(startHours) < 10) {
							startHours = Integer.toString(0).concat(startHours);
						}

						String startMinute = step.getTravel_start().getMinute();

						if ( Integer.parseInt(startMinute) < 10) {
							startMinute = Integer.toString(0).concat(startMinute);
						}

						String startTime = startHours + ":" + startMinute;

						String platform = currentInfo.getFrom().getPlatformName();
						if (platform != null && !platform.equals("")) {
							startTime = startTime.concat(" (" + TextUtils.htmlEncode(platform) + ")");
						}

						tmp = tmp.concat("<tr><td></td><td></td><td class=\"t3\" nowrap>" + MyApplication.getAppContext().getResources().getString(R.string.Abfahrt) + "</td><td class=\"t3\" colspan=\"2\" nowrap>"
								+ startTime + "</td></tr>");

						// Arrival at a station

						String stopHours = step.getTravel_end().getHour();

						if ( Integer.parseInt(stopHours) < 10) {
							stopHours = Integer.toString(0).concat(stopHours);
						}

						String stopMinute = step.getTravel_end().getMinute();

						if ( Integer.parseInt(stopMinute) < 10) {
							stopMinute = Integer.toString(0).concat(stopMinute);
						}

						String stopTime = stopHours + ":" + stopMinute;

						platform = currentInfo.getTo().getPlatformName();
						if (platform != null && !platform.equals("")) {
							stopTime = stopTime.concat(" (" + TextUtils.htmlEncode(platform) + ")");
						}

						tmp = tmp.concat("<tr><td></td><td></td><td class=\"t3\" nowrap>" + MyApplication.getAppContext().getResources().getString(R.string.Ankunft) + "</td><td class=\"t3\" colspan=\"2\" nowrap>"
								+ stopTime + "</td></tr><tr><td>&nbsp;</td></tr>");

						// This is assigned on every connection step, so the template ends up with
						// the arrival time of the last connection built.
						templateTmp.assign("ankunft", stopTime);

					} else { // currentInfo == null -> walking or cycling directly from one marker to the next

						// A step without info is labelled from the selected routing network. The
						// cycling networks give Radfahren, and every other network gives Fußweg.
						String routingNetwork = Routing.getSelectedRoutingNetwork().getApiName();
						
						String nameString = "";
						
						if ( routingNetwork.equals("hikingTourTrail") ) {
							nameString = "Fu\u00dfweg";
						} else if ( routingNetwork.equals("cycling") || routingNetwork.equals("longDistanceCyclingTrack") || routingNetwork.equals("transalpMountainbiking")) {
							nameString = "Radfahren";
						} else {
							nameString = "Fu\u00dfweg";
						}

						tmp = tmp.concat("<td colspan=\"3\" class=\"t3\">" + nameString + "</td>");

						String distance = step.getDistance().getText();
						if (distance != null) {

							int length = Integer.parseInt(distance.substring(0, distance.length() - 1));

							distance = getRoundedMetersString(length);

							tmp = tmp.concat("<td class=\"t4\" nowrap>" + distance + "</td></tr>");
							
						}

						tmp = tmp.replace("rowspan=\"%s\"", "rowspan=\"2\"");
						tmp = tmp.concat("<tr><td>&nbsp;</td></tr>");

					}

				}

			}

			// When the loop ends, i equals res.size(). On a round tour the closing marker reuses
			// the i - 1 offset, and a block follows showing the distance of the first step of
			// getResult(-1). Otherwise the last address items.get(i) gets the next letter, so
			// three results give markers A to D.
			if (routingContainer.isRoundTour()) {

				tmp = tmp.concat("<tr><td rowspan=\"3\" class=\"t1a\">" + Character.toString((char) (i + startValue - 1)) + "<div class=\"l2\" /></td>");
				tmp = tmp.concat("<td colspan=\"5\" class=\"t2\" nowrap>" + TextUtils.htmlEncode(DnDListAdapter.convertAddressToString(items.get(i - 1))) + "</td></tr>");

				String travelMode = getTravelModeDrawable(""); // Empty mode falls back to the selected routing network

				tmp = tmp.concat("<tr><td rowspan=\"2\" class=\"i1\"><img src=\"file:///android_asset/" + travelMode + "\"/></td>");

				String nameString = "";

				String routingNetwork = Routing.getSelectedRoutingNetwork().getApiName();
					
				if ( routingNetwork.equals("hikingTourTrail") ) {
					nameString = "Fu\u00dfweg";
				} else if ( routingNetwork.equals("cycling") || routingNetwork.equals("longDistanceCyclingTrack") || routingNetwork.equals("transalpMountainbiking")) {
					nameString = "Radfahren";
				} else {
					nameString = "Fu\u00dfweg";
				}

				tmp = tmp.concat("<td colspan=\"3\" class=\"t3\">" + nameString + "</td>");

				RoutingResult.Route r = routingContainer.getResult(-1).getRoutes().get(0);
				ArrayList<RoutingResult.Step> stepsArray = r.getLegs().get(0).getSteps();

				RoutingResult.Step step = stepsArray.get(0);

				String distance = step.getDistance().getText();
				if (distance != null) {

					int length = Integer.parseInt(distance.substring(0, distance.length() - 1));

					distance = getRoundedMetersString(length);

					tmp = tmp.concat("<td class=\"t4\" nowrap>" + distance + "</td></tr>");

					tmp = tmp.concat("<tr><td>&nbsp;</td></tr>");

				}

			} else {

				tmp = tmp.concat("<tr><td rowspan=\"3\" class=\"t1a\">" + Character.toString((char) (i + startValue)) + "<div class=\"l2\" /></td>");
				tmp = tmp.concat("<td colspan=\"5\" class=\"t2\" nowrap>" + TextUtils.htmlEncode(DnDListAdapter.convertAddressToString(items.get(i))) + "</td></tr>");

			}

			templateTmp.assign("content", tmp);

			/* -- ROUTE STATS -- */
			String length = "";

			double rawLength = config.getLength();
			// Lengths of at least 1000 m are shown in km with one decimal by rounding to hundreds.
			// For example, 1234 becomes 12.34, rounds to 12, and shows as 1.2 km.
			if (rawLength >= 1000) { // At least 1 km
				rawLength /= 100.0;
				rawLength = Math.round(rawLength);
				rawLength /= 10.0;
				
				length = Double.toString(rawLength);
				length += " km";
			} else if (rawLength == 0) {
				length = "0 m";
			} else {
				// Below 1000 m the value is rounded to whole meters. For example, 0.4 rounds to 0
				// and shows as 0 m, the same as an exact zero.
				rawLength = Math.round(rawLength);
				int intRawLength = (int) rawLength;
				
				if ( intRawLength == 0 ) {
					length = "0 m";
				} else {
					length = Integer.toString(intRawLength);
					length += " m";
				}
				
			}

			templateTmp.assign("lengthAll", length);

			// The total time is split into hours and minutes by dividing by 60. For example, 135
			// gives 2 hours and 15 minutes, each followed by its unit string from the resources.
			// If both parts are zero, the text 0 Minuten is used instead.
			int rawTime = config.getTime();
			int rawHours = rawTime / 60;
			int rawMinutes = rawTime % 60;
			String hours = "";
			String minutes = "";
			if (rawHours == 0) {
				// Hours will start empty
			} else if ( rawHours == 1 ) { // Just one hour
				hours = Integer.toString(rawHours);
				hours += activity.getString(R.string._Stunde_);
			} else {
				hours = Integer.toString(rawHours);
				hours += activity.getString(R.string._Stunden_);
			}
			
			if (rawMinutes == 0) {
				// Minutes will start empty
			} else {
				minutes = Integer.toString(rawMinutes);
				minutes += activity.getString(R.string._Minuten);
			}
			
			String duration = "";
			
			if ( hours.equals("") && minutes.equals("") ) {
				duration = "0 Minuten";
			} else {
				duration = hours + minutes;
			}

			templateTmp.assign("durationAll", duration);


			mGeneratedContent = templateTmp.out();
			// The cache directory serves as the base URL, so relative file names in the HTML
			// resolve against it.
			baseView.loadDataWithBaseURL("file:///" + cacheDir + File.separator, mGeneratedContent, "text/html", "utf-8", "");
			// The WebView's parent is cast to RelativeLayout and made visible once the content has
			// been handed to the view.
			RelativeLayout rl = (RelativeLayout) baseView.getParent();
			rl.setVisibility(View.VISIBLE);
		} else {
			baseView.loadDataWithBaseURL("file:///" + cacheDir + File.separator, mGeneratedContent, "text/html", "utf-8", "");
			RelativeLayout rl = (RelativeLayout) baseView.getParent();
			rl.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Maps a step's travel mode to an asset icon by substring matching. Order matters:
	 * COMMUTERTRAIN is tested before TRAIN, which it contains. Any mode that matches nothing,
	 * including the empty string, falls back to the icon for the selected routing network.
	 */
	private String getTravelModeDrawable(String travelMode) {

		String fileString = "";

		if (travelMode.contains("WALKING") || travelMode.contains("HIKING")) {
			fileString = "symbol_fussgaenger.png";
		} else if (travelMode.contains("CYCLING") || travelMode.contains("BIKE")) {
			fileString = "symbol_radfahren.png";
		} else if (travelMode.contains("UNDERGROUND")) {
			fileString = "symbol_ubahn.png";
		} else if (travelMode.contains("COMMUTERTRAIN")) {
			fileString = "symbol_sbahn.png";
		} else if (travelMode.contains("BUS")) {
			fileString = "symbol_bus.png";
		} else if (travelMode.contains("TRAM")) {
			fileString = "symbol_tram.png";
		} else if (travelMode.contains("TRAIN")) {
			fileString = "symbol_regionalbahn.png";
		} else if (travelMode.contains("CABLERAILWAY")) {
			fileString = "symbol_seilbahn.png";
		} else if (travelMode.contains("SHIP")) {
			fileString = "symbol_schiff.png";
		} else {
			
			String routingNetwork = Routing.getSelectedRoutingNetwork().getApiName();
			
			if ( routingNetwork.equals("hikingTourTrail") ) {
				fileString = "symbol_fussgaenger.png";
			} else if ( routingNetwork.equals("cycling") || routingNetwork.equals("longDistanceCyclingTrack") || routingNetwork.equals("transalpMountainbiking")) {
				fileString = "symbol_radfahren.png";
			} else {
				fileString = "symbol_fussgaenger.png";
			}
			
		}

		return fileString;
	}

	/**
	 * Turns an icon file name from getTravelModeDrawable back into a display label. Any name that
	 * matches nothing, including the walking icon, gives Fußweg.
	 */
	private String getProductName(String travelMode) {

		String productName = "";

		if (travelMode.contains("bus"))
			productName = "Bus";
		else if (travelMode.contains("radfahren"))
			productName = "Radfahren";
		else if (travelMode.contains("regionalbahn"))
			productName = "Regionalbahn";
		else if (travelMode.contains("sbahn"))
			productName = "S-Bahn";
		else if (travelMode.contains("schiff"))
			productName = "Schiff";
		else if (travelMode.contains("seilbahn"))
			productName = "Seilbahn";
		else if (travelMode.contains("tram"))
			productName = "Tram";
		else if (travelMode.contains("ubahn"))
			productName = "U-Bahn";
		else {
			productName = "Fu\u00dfweg";
		}

		return productName;
	}

	/**
	 * Integer division rounds down, never up. For example, 1234 gives 1,2 km, 250 gives 0,2 km,
	 * and 99 stays 99 m. The km value uses a comma as its decimal separator.
	 */
	private String getRoundedMetersString(int meters) {

		String result = "";

		if (meters / 100 > 0) { // 100 m or more is shown in km with one decimal
			result = (meters / 1000) + "," + (meters / 100 % 10) + " km";
		} else {
			result = meters + " m";
		}

		return result;
	}

}
