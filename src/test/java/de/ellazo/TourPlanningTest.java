/*
 * Robolectric tests of the tour planner opened from the Touren tab. They cover waypoints from
 * geocoder search, own position and map long presses, reordering and deleting waypoints in the
 * list, network and way options, the planner map and its drawn route, saving a plan to the
 * Merkzettel, and public transport legs. The shadow Geo answers both geocoder lookups with
 * Geo.results, so each step sets the addresses it needs before acting. RoutingContainer.instance()
 * holds the waypoints and results that the screens and Routing share. reset() clears it, along
 * with the selected network, the current location and the geocoder answers, because these statics
 * outlive a single test. Planner rows alternate a letter and the waypoint text, so "A\nStart,
 * Deutschland\nB\n" means A is filled and B is the next empty slot.
 */
package de.ellazo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.gson.Gson;

import android.app.Dialog;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;
import de.ellazo.fragments.DetailListFragment;
import de.ellazo.fragments.DetailListTabFragment;
import de.ellazo.fragments.DetailsTabFragment;
import de.ellazo.fragments.GMapFragment;
import de.ellazo.fragments.TourPlanningFragment;
import de.ellazo.fragments.TourPlanningWayOptionsFragment;
import de.ellazo.objects.DetailedTourOrPoi;
import de.ellazo.objects.RoutingAddress;
import de.ellazo.objects.RoutingContainer;
import de.ellazo.objects.RoutingResult;
import de.ellazo.outdoor.R;

/** Touren → "Tour planen": waypoints, networks, way options, the planner map, saving and public transport legs. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TourPlanningTest.Geo.class)
public class TourPlanningTest {

	/** Robolectric's ShadowGeocoder leaves the synchronous name lookup unanswered on SDK 35; this one answers both lookups. */
	@Implements(Geocoder.class)
	public static class Geo {
		/**
		 * Static and replaced by each test step. Every answer is a copy, so changes the app makes
		 * to a returned list do not affect later answers.
		 */
		static List<Address> results = new ArrayList<Address>();

		/**
		 * The position and the maximum are ignored: every lookup gets all the prepared addresses.
		 */
		@Implementation
		protected List<Address> getFromLocation(double lat, double lon, int max) {
			return new ArrayList<Address>(results);
		}

		@Implementation
		protected List<Address> getFromLocationName(String name, int max) {
			return new ArrayList<Address>(results);
		}
	}

	@Before
	public void reset() {
		RoutingContainer.initInstance(null);
		Routing.setSelectedRoutingNetwork(null);
		LocationManagement.CURRENT_LOCATION = null;
		Geo.results = new ArrayList<Address>();
	}

	/**
	 * Sets the feature name and country of the address; the planner rows show them as "name,
	 * Deutschland".
	 */
	static Address addr(String name, double lat, double lon) {
		Address a = new Address(Locale.GERMANY);
		a.setFeatureName(name);
		a.setCountryName("Deutschland");
		a.setLatitude(lat);
		a.setLongitude(lon);
		return a;
	}

	static Fragment shown(MainActivity a) {
		TestApp.idle();
		return TestApp.shown(a.getAdapter().getItem(1));
	}

	static Fragment planner(MainActivity a) {
		TestApp.tab(a, 1).getView().findViewById(R.id.btn_tour_planen).performClick();
		return shown(a);
	}

	static ListView list(Fragment planner) {
		return (ListView) planner.getView().findViewById(R.id.sortableDnDListView);
	}

	/** Taps the planner's row and looks the text up with the geocoder giving the hits. */
	static void search(MainActivity a, int row, String text, Address... hits) throws Exception {
		list(shown(a)).performItemClick(null, row, row);
		Fragment sub = shown(a);
		// Remembers the latest toast and dialog, so the wait can notice a new one. The search is
		// over when the sub screen closes after one hit, when a toast appears after no hit, or
		// when a choice dialog opens after several hits.
		Object toast = ShadowToast.getLatestToast(), dialog = ShadowAlertDialog.getLatestAlertDialog();
		Geo.results = Arrays.asList(hits);
		((EditText) sub.getView().findViewById(R.id.tourPlanningSubEditText)).setText(text);
		sub.getView().findViewById(R.id.tourPlannungSubButtonOk).performClick();
		TestApp.waitFor(() -> shown(a) != sub || ShadowToast.getLatestToast() != toast || ShadowAlertDialog.getLatestAlertDialog() != dialog);
	}

	/** The map of the map container the host shows under the tag. */
	static GoogleMap map(Fragment host, String tag) throws Exception {
		// The map container is added asynchronously, so its tag is awaited. The map itself sits in
		// a child fragment tagged mapFragment.
		TestApp.waitFor(() -> host.getChildFragmentManager().findFragmentByTag(tag) != null);
		Fragment c = host.getChildFragmentManager().findFragmentByTag(tag);
		return ((SupportMapFragment) c.getChildFragmentManager().findFragmentByTag("mapFragment")).getMap();
	}

	static void longPress(GoogleMap m, Address hit) throws Exception {
		// The long press counts as done when the container holds one more waypoint. The geocoder
		// answer is set first, because the new waypoint takes its name from it.
		int n = RoutingContainer.instance().getItemsSize();
		Geo.results = Arrays.asList(hit);
		m.performMapLongClick(new LatLng(hit.getLatitude(), hit.getLongitude()));
		TestApp.waitFor(() -> RoutingContainer.instance().getItemsSize() == n + 1);
	}

	static Marker marker(GoogleMap m, String title) {
		for (Marker k : m.getMarkers())
			if (k.getTitle().equals(title))
				return k;
		return null;
	}

	/**
	 * Distance over the earth's surface from Location.distanceBetween, used as the expected route
	 * length. For example, 47.5/11.0 to 47.5/11.1 is about 7.5 km.
	 */
	static float metres(double la1, double lo1, double la2, double lo2) {
		float[] d = new float[1];
		Location.distanceBetween(la1, lo1, la2, lo2, d);
		return d[0];
	}

	@Test
	public void waypointsComeFromAddressSearchOwnPositionOrTheMap() throws Exception {
		MainActivity a = TestApp.start();
		planner(a);
		// Two hits open a choice dialog, and clickOnItem(1) picks the second one, at 47.7/11.4.
		search(a, 0, "Seealm", addr("Seealm", 47.5, 11.0), addr("Seealm", 47.7, 11.4));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		TestApp.waitFor(() -> shown(a) instanceof TourPlanningFragment);
		LocationManagement.CURRENT_LOCATION = new Location("gps");
		LocationManagement.CURRENT_LOCATION.setLatitude(47.6);
		LocationManagement.CURRENT_LOCATION.setLongitude(11.2);
		// Row 1 (B) is set to own position and takes the current location's coordinates, latitude
		// 47.6.
		list(shown(a)).performItemClick(null, 1, 1);
		shown(a).getView().findViewById(R.id.tourPlanningSubLocationOption).performClick();
		// editing A replaces it
		search(a, 0, "Gipfel", addr("Gipfel", 47.55, 11.05));
		String rows = TestApp.texts(list(shown(a)));
		assertTrue(rows, rows.startsWith("A\nGipfel, Deutschland\nB\nAktuelle Position\nC\n"));
		RoutingContainer c = RoutingContainer.instance();
		assertEquals(2, c.getItemsSize());
		assertEquals(47.6, c.getItem(1).getLatitude(), 1e-9);
		// A search with no hits shows the failure toast, adds no waypoint and leaves the waypoint
		// screen for row 2 open.
		search(a, 2, "Nirgendwo");
		assertEquals(a.getString(R.string.Die_Suche_war_leider_erfolglos), ShadowToast.getTextOfLatestToast());
		assertEquals(2, c.getItemsSize());
		// From that open screen, the map option opens GMapFragment, where a long press adds the
		// Hütte as C.
		shown(a).getView().findViewById(R.id.tourPlanningSubMapOption).performClick();
		assertTrue(shown(a) instanceof GMapFragment);
		longPress(map(shown(a), "Map"), addr("Hütte", 47.65, 11.3));
		a.onBackPressed(); // to the waypoint screen left open under the map
		a.onBackPressed();
		assertTrue(TestApp.texts(list(shown(a))).contains("C\nHütte, Deutschland\nD\n"));
	}

	@Test
	public void ownPositionBeforeTheFirstFixTakesTheFirstFix() throws Exception {
		MainActivity a = TestApp.start();
		planner(a);
		// Own position is chosen for A while CURRENT_LOCATION is null after reset(), so A gets its
		// coordinates only when simulateLocation delivers the first fix.
		list(shown(a)).performItemClick(null, 0, 0);
		shown(a).getView().findViewById(R.id.tourPlanningSubLocationOption).performClick();
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(47.6);
		fix.setLongitude(11.2);
		shadowOf((LocationManager) a.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		String rows = TestApp.texts(list(shown(a)));
		assertTrue(rows, rows.startsWith("A\nAktuelle Position\nB\n"));
		assertEquals(47.6, RoutingContainer.instance().getItem(0).getLatitude(), 1e-9);
	}

	static void drag(ListView l, int row, int toY) {
		View r = l.getChildAt(row);
		// x is 10 px in from the list's right edge and y is the row's middle. Down, a move to toY
		// and up form one drag.
		int x = l.getWidth() - 10, y = r.getTop() + r.getHeight() / 2;
		l.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		l.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x, toY, 0));
		l.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, x, toY, 0));
		TestApp.idle();
	}

	@Test
	public void waypointsAreReorderedByDragAndDeletedByTrashOrLongPress() throws Exception {
		MainActivity a = TestApp.start();
		planner(a);
		for (int i = 0; i < 4; i++)
			search(a, i, "P" + i, addr("P" + i, 47.5, 11 + i / 10.0));
		ListView l = list(shown(a));
		// Dropping row 0 just below the top of row 2 moves P0 behind P2, giving P1, P2, P0, P3.
		drag(l, 0, l.getChildAt(2).getTop() + 5);
		assertTrue(TestApp.texts(l).startsWith("A\nP1, Deutschland\nB\nP2, Deutschland\nC\nP0, Deutschland\nD\nP3"));
		// Dropping row 1 (P2) on the list's bottom edge deletes it, leaving P1, P0, P3.
		drag(l, 1, l.getHeight() - 2);
		assertTrue(TestApp.texts(l).startsWith("A\nP1, Deutschland\nB\nP0, Deutschland\nC\nP3"));
		// A long press on row 0 opens a dialog whose second item deletes P1. Two waypoints remain,
		// and the next row is an empty slot.
		l.getOnItemLongClickListener().onItemLongClick(l, l.getChildAt(0), 0, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		TestApp.idle();
		assertTrue(TestApp.texts(l).startsWith("A\nP0, Deutschland\nB\nP3, Deutschland\nC\nWegpunkt"));
		assertEquals(2, RoutingContainer.instance().getItemsSize());
	}

	@Test
	public void networkAndWayOptionsShapeTheRoute() throws Exception {
		MainActivity a = TestApp.start();
		Fragment p = planner(a);
		search(a, 0, "A", addr("Start", 47.5, 11.0));
		search(a, 1, "B", addr("Ziel", 47.5, 11.1));
		// There are four network toggle buttons, each found by its tag. Checking Cycling unchecks
		// Outdoor and sets the hint text to "Radfahren".
		assertEquals(4, ((ViewGroup) p.getView().findViewById(R.id.tourPlanningNetworkSelectors)).getChildCount());
		View cycling = p.getView().findViewWithTag("Cycling");
		cycling.performClick();
		assertTrue(((ToggleButton) cycling).isChecked());
		assertFalse(((ToggleButton) p.getView().findViewWithTag("Outdoor")).isChecked());
		assertEquals("Radfahren", ((TextView) p.getView().findViewById(R.id.tourPlanningNetworkHint)).getText().toString());
		p.onOptionsItemSelected(new RoboMenuItem(R.id.tourplanningactivity_menu_wayoptions));
		Fragment o = shown(a);
		assertTrue(o instanceof TourPlanningWayOptionsFragment);
		SeekBar speed = (SeekBar) o.getView().findViewById(R.id.tourplanning_options_seekbar);
		// The speed bar starts at 14 and is set to 9, which is the 10 km/h the duration check
		// below expects. Shortest way and round tour are then switched on.
		assertEquals(14, speed.getProgress());
		speed.setProgress(9);
		o.getView().findViewById(R.id.tourplanning_options_shortway_btn).performClick();
		o.getView().findViewById(R.id.tourplanning_options_roundtour_btn).performClick();
		a.onBackPressed();
		p = shown(a);
		p.getView().findViewById(R.id.buttonRoutingMap).performClick();
		GoogleMap m = map(shown(a), "Map");
		TestApp.waitFor(() -> m.getPolylines().size() > 0);
		RoutingContainer c = RoutingContainer.instance();
		assertEquals("shortest", Routing.getCostf());
		// The round tour gives two results, out and back, so the distance is twice the straight
		// line from Start to Ziel, within 1 %: about 2 × 7.5 km = 15 km.
		assertEquals(2, c.getResultSize());
		double d = metres(47.5, 11.0, 47.5, 11.1);
		assertEquals(2 * d, Routing.getTourDistance(c), d / 100);
		assertEquals(Routing.getTourDistance(c) / 10000 * 60, Routing.getTourDuration(c), 0.01); // 10 km/h
		assertEquals("CYCLING", c.getResult(-1).getRoutes().get(0).getLegs().get(0).getSteps().get(0).getTravel_mode());
	}

	@Test
	public void mapLongPressAddsDragMovesAndTheRouteIsDrawnWithLengthAndTime() throws Exception {
		MainActivity a = TestApp.start();
		planner(a).getView().findViewById(R.id.buttonRoutingMap).performClick();
		Fragment g = shown(a);
		assertTrue(ShadowDialog.getLatestDialog().isShowing()); // the manual
		GoogleMap m = map(g, "Map");
		longPress(m, addr("Seealm", 47.5, 11.0));
		longPress(m, addr("Gipfel", 47.51, 11.0));
		// Two waypoints give one polyline between them, and marker A carries the geocoded name as
		// its snippet.
		TestApp.waitFor(() -> m.getPolylines().size() == 1);
		assertEquals("Seealm, Deutschland", marker(m, "A").getSnippet());
		Polyline line = m.getPolylines().get(0);
		assertEquals(Arrays.asList(new LatLng(47.5, 11.0), new LatLng(47.51, 11.0)), line.getPoints());
		// The same colour assertBusLegDrawn expects for the walking step.
		assertEquals(0xC8FF3232, line.getColor());
		String bar = TestApp.texts(g.getView());
		// 0.01° of latitude is about 1.11 km, which is shown as "Strecke: 1.1 km".
		assertTrue(bar, bar.contains("Strecke: 1.1 km") && bar.contains("Dauer: 16 Minuten"));
		// a drop more than 50 m from the geocoder's address keeps the raw position
		m.performMarkerDrag(marker(m, "B"), new LatLng(47.52, 11.0));
		// The redrawn route is a new Polyline object, so the wait ends only after a redraw. The
		// geocoder still answers with Gipfel at 47.51, about 1.1 km from the drop at 47.52, so the
		// waypoint gets the raw position as its name and the route grows to 2.2 km.
		TestApp.waitFor(() -> m.getPolylines().size() == 1 && m.getPolylines().get(0) != line);
		assertEquals("47.52,11.0", RoutingContainer.instance().getItem(1).getFeatureName());
		assertEquals(new LatLng(47.52, 11.0), m.getPolylines().get(0).getPoints().get(1));
		assertTrue(TestApp.texts(g.getView()).contains("Strecke: 2.2 km"));
	}

	static DetailListFragment favourites(MainActivity a) throws Exception {
		TestApp.tab(a, 1).getView().findViewById(R.id.btn_favoriten).performClick();
		DetailListTabFragment t = (DetailListTabFragment) shown(a);
		TestApp.waitFor(() -> t.getChildFragmentManager().findFragmentById(R.id.realtabcontent) instanceof DetailListFragment
				&& ((DetailListFragment) t.getChildFragmentManager().findFragmentById(R.id.realtabcontent)).getListView().getChildCount() > 0);
		return (DetailListFragment) t.getChildFragmentManager().findFragmentById(R.id.realtabcontent);
	}

	static DetailsTabFragment openFavourite(MainActivity a, String title) throws Exception {
		ListView l = favourites(a).getListView();
		// Only drawn rows are searched, so the favourite must be among the rows that are shown.
		int i = 0;
		while (!TestApp.texts(l.getChildAt(i)).contains(title))
			i++;
		l.performItemClick(l.getChildAt(i), i, l.getItemIdAtPosition(i));
		// Waits until the details screen has loaded its object data, which the later assertions
		// and menu actions read.
		TestApp.waitFor(() -> shown(a) instanceof DetailsTabFragment && ((DetailsTabFragment) shown(a)).getCurrentObjectData() != null);
		return (DetailsTabFragment) shown(a);
	}

	@Test
	public void planIsSavedToFavouritesDiscardedAndEditedAgain() throws Exception {
		MainActivity a = TestApp.start();
		Fragment p = planner(a);
		// Save is disabled while the plan has no waypoints.
		assertFalse(p.getView().findViewById(R.id.buttonSave).isEnabled());
		search(a, 0, "A", addr("Start", 47.5, 11.0));
		search(a, 1, "B", addr("Ziel", 47.5, 11.1));
		p.getView().findViewById(R.id.buttonSave).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.routing_save_dialog_edittext)).setText("Meine Runde");
		d.findViewById(R.id.routing_save_dialog_btn_save).performClick();
		// The toast text shows that the background save has finished.
		TestApp.waitFor(() -> a.getString(R.string.Route_gespeichert__Sie_finden_die_gespeicherte_Route_in_Ihrem_Merkzettel_).equals(ShadowToast.getTextOfLatestToast()));
		// "Dont save" clears the plan: no waypoints remain and both slots are empty again.
		p.getView().findViewById(R.id.buttonDontSave).performClick();
		assertEquals(0, RoutingContainer.instance().getItemsSize());
		assertTrue(TestApp.texts(list(shown(a))).startsWith("A\nWegpunkt hinzufügen\nB\nWegpunkt hinzufügen\n"));
		a.onBackPressed();
		TestApp.idle();
		DetailsTabFragment t = openFavourite(a, "Meine Runde");
		DetailedTourOrPoi saved = t.getCurrentObjectData();
		assertEquals("Meine Runde", saved.getTitle());
		// The saved length matches the straight line from Start to Ziel within 50 m. "Tour
		// bearbeiten" then loads both waypoints back into the planner.
		assertEquals(metres(47.5, 11.0, 47.5, 11.1), saved.getLength(), 50);
		t.onOptionsItemSelected(new RoboMenuItem(R.id.details_menu_tour_bearbeiten));
		Fragment edit = shown(a);
		assertTrue(edit instanceof TourPlanningFragment);
		assertTrue(TestApp.texts(list(edit)).startsWith("A\nStart, Deutschland\nB\nZiel, Deutschland\nC\n"));
	}

	/** A saved plan whose first leg goes by bus, as the routing engine's mixed answer gives it. */
	static void saveBusPlan(MainActivity a) {
		// Gson's fromJson accepts the unquoted names and single-quoted strings used in these
		// literals.
		Gson gson = new Gson();
		RoutingContainer c = new RoutingContainer();
		c.addItem(gson.fromJson("{featureName:'Sonthofen',latitude:47.51,longitude:10.28,oepnvRouting:true}", RoutingAddress.class));
		c.addItem(gson.fromJson("{featureName:'Oberstdorf',latitude:47.41,longitude:10.28}", RoutingAddress.class));
		// Result 1 is the leg from Sonthofen to Oberstdorf. It is a 300 m walk of 300 s, then an
		// 11000 m ride of 1200 s on Bus 9 from 9:05 to 9:25, leaving from platform 2. 300 + 11000
		// = 11300 m gives the "Strecke: 11.3 km" that the details show.
		c.putResult(1, gson.fromJson("{status:'OK',routes:[{legs:[{steps:["
				+ "{distance:{text:'300m',value:300},duration:{text:'5 min',value:300},geom:'10.28,47.51 10.281,47.509',travel_mode:'WALKING',start_location:{lat:47.51,lng:10.28}},"
				+ "{distance:{text:'11000m',value:11000},duration:{text:'20 min',value:1200},geom:'10.281,47.509 10.28,47.41',travel_mode:'BUS',travel_line:'Bus 9',"
				+ "start_location:{lat:47.509,lng:10.281},travel_start:{hour:'9',minute:'5'},travel_end:{hour:'9',minute:'25'},"
				+ "mentz_info:{productName:'Bus 9',from:{name:'Sonthofen Bahnhof',platformName:'2'},to:{name:'Oberstdorf Bahnhof'}}}]}]}]}", RoutingResult.class));
		DetailedTourOrPoi t = new DetailedTourOrPoi();
		c.setObjectId("12345");
		t.setId("12345");
		t.setTitle("Mit dem Bus");
		t.setType("routingTour");
		t.setLatitude(47.51);
		t.setLongitude(10.28);
		// Length, time and geometry are computed from the container by Routing, the same calls the
		// test uses elsewhere for expected values.
		t.setLength(Routing.getTourDistance(c));
		t.setTime((int) Routing.getTourDuration(c));
		t.setGeometry(Routing.getTourGeometryString(c));
		t.setRoutingNetwork("hikingTourTrail");
		t.setRoutingContainer(c);
		// Stores the plan as a Merkzettel entry and also as cached details under id 12345;
		// openFavourite and the details screen read both.
		OAApi.instance(a).addToMerkzettel(t, true);
		OAApi.instance(a).cacheDetailedGsonToInternalStorage("12345", 0, t);
	}

	static String html(WebView w) {
		// Returns the HTML last loaded into the WebView, or an empty string before any load, so
		// that waits can poll it.
		return shadowOf(w).getLastLoadDataWithBaseURL() == null ? "" : shadowOf(w).getLastLoadDataWithBaseURL().data;
	}

	/** The walking step in the route's red, the bus step in its colour, each with its marker picture. */
	static void assertBusLegDrawn(GoogleMap m) throws Exception {
		// Expects two polylines, the walking step first and the bus step second. Each step's
		// marker is found by its title, spaces included.
		TestApp.waitFor(() -> m.getPolylines().size() == 2);
		assertEquals(0xC8FF3232, m.getPolylines().get(0).getColor());
		assertEquals(0xFFA00078, m.getPolylines().get(1).getColor());
		assertNotNull(bitmap(marker(m, " Fußweg ")));
		assertNotNull(bitmap(marker(m, " Bus 9 ")));
	}

	@Test
	public void publicTransportLegsAreShownInTheDetailsAndDrawnOnBothMaps() throws Exception {
		MainActivity a = TestApp.start();
		saveBusPlan(a);
		DetailsTabFragment t = openFavourite(a, "Mit dem Bus");
		WebView w = (WebView) t.getView().findViewById(R.id.detailsWebView);
		TestApp.waitFor(() -> html(w).contains("Bus 9 bis &quot;Oberstdorf Bahnhof&quot;"));
		String h = html(w);
		// "09:05 (2)" is the departure with its platform and "09:25" the arrival, zero-padded from
		// the hour and minute strings "9" and "5".
		assertTrue(h, h.contains("symbol_bus.png") && h.contains("09:05 (2)") && h.contains("09:25") && h.contains("Strecke: 11.3 km"));
		// The same leg must appear on the details map (tag MAP) and, after "Tour bearbeiten", on
		// the planner map (tag Map).
		t.onOptionsItemSelected(new RoboMenuItem(R.id.detailsfragment_menu_map));
		assertBusLegDrawn(map(t, "MAP"));
		t.onOptionsItemSelected(new RoboMenuItem(R.id.details_menu_tour_bearbeiten));
		shown(a).getView().findViewById(R.id.buttonRoutingMap).performClick();
		assertBusLegDrawn(map(shown(a), "Map"));
	}

	@Test
	public void recalculationAsksTheMixedRouteAgainAndShowsAndSavesItsLegs() throws Exception {
		MainActivity a = TestApp.start();
		saveBusPlan(a);
		DetailsTabFragment t = openFavourite(a, "Mit dem Bus");
		ArrayList<View> button = new ArrayList<View>();
		TestApp.waitFor(() -> TestApp.texts(t.getView()).contains("Route neu berechnen"));
		t.getView().findViewsWithText(button, "Route neu berechnen", View.FIND_VIEWS_WITH_TEXT);
		WebView w = (WebView) t.getView().findViewById(R.id.detailsWebView);
		// The new answer is a single walking step of 11,1 km, written with a decimal comma, and
		// the bus line no longer appears.
		button.get(0).performClick();
		TestApp.waitFor(() -> html(w).contains("Fußweg</td><td class=\"t4\" nowrap>11,1 km"));
		assertFalse(html(w).contains("Bus 9"));
		// The recalculated plan is written back under 12345. Its length must be within 100 m of
		// the 0.1° latitude line, which is about 11.1 km.
		DetailedTourOrPoi saved = OAApi.instance(a).receiveDetailedGsonFromInternalStorage("12345");
		assertEquals(metres(47.51, 10.28, 47.41, 10.28), saved.getLength(), 100);
		// only the mixed route has times
		assertNotNull(saved.getRoutingContainer().getResult(1).getRoutes().get(0).getLegs().get(0).getSteps().get(0).getTravel_start());
	}

	static Object bitmap(Marker k) throws Exception {
		// Reads the private field mBitmap by reflection to check that the marker's icon has a
		// picture set.
		Field f = BitmapDescriptor.class.getDeclaredField("mBitmap");
		f.setAccessible(true);
		return f.get(k.getIcon());
	}

	@Test
	public void routingGetsARouteBetweenTwoPointsAsLongAsTheirDistance() throws Exception {
		TestApp.start();
		// Asks Routing directly for an Outdoor route, passing false and 0 as the last two
		// arguments. Once the result is stored as result 1, its distance must match the straight
		// line within 1 %, about 18.7 km here.
		RoutingResult r = Routing.getRoutingGeometry(addr("A", 47.5, 11.0), addr("B", 47.6, 11.2), Routing.Outdoor, false, 0);
		assertEquals("OK", r.getStatus());
		RoutingContainer.instance().putResult(1, r);
		float d = metres(47.5, 11.0, 47.6, 11.2);
		assertEquals(d, Routing.getTourDistance(RoutingContainer.instance()), d / 100);
	}
}
