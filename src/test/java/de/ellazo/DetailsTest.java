/*
 * Robolectric tests that open the details of a tour, a POI or a planned route from the Touren tab
 * (tab 1) and check the HTML its web views are given, its menu items and the intents they start.
 * Navigation helpers click list rows by their text and wait for loads with TestApp.waitFor,
 * because lists and details fill in asynchronously. The activity is kept in a, which each
 * navigation restarts and the other helpers read. started() takes intents off the shadow's queue
 * one at a time, so each test reads them in the order its actions fired them. The static location
 * and routing container are reset around every test.
 */
package de.ellazo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.location.Location;
import android.os.Environment;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuWrapper;
import com.actionbarsherlock.view.Menu;
import com.facebook.android.SessionStore;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import de.ellazo.fragments.DetailsTabFragment;
import de.ellazo.fragments.DetailsWebViewFragment;
import de.ellazo.fragments.IDetailsFragment;
import de.ellazo.fragments.KalorienFragment;
import de.ellazo.fragments.TourPlanningFragment;
import de.ellazo.fragments.TourenStackFragment;
import de.ellazo.fragments.TrackingTabFragment;
import de.ellazo.objects.RoutingAddress;
import de.ellazo.objects.RoutingContainer;
import de.ellazo.outdoor.R;

/** The details of a tour or POI and its menu. */
@RunWith(RobolectricTestRunner.class)
public class DetailsTest {

	/**
	 * Set by openList or TestApp.start; shown, tab, started, menu and share all read it, so one of
	 * those must run first in every test.
	 */
	private MainActivity a;

	/**
	 * Running both before and after keeps a location or a routing container that one test sets
	 * from reaching the next; the planned-route test, for example, fills RoutingContainer.
	 */
	@Before
	@After
	public void forget() {
		LocationManagement.CURRENT_LOCATION = null;
		RoutingContainer.initInstance(null);
	}

	/** Touren → Tourenempfehlungen → Wandern → Wanderung → the tour's row; returns the details once loaded. */
	private DetailsTabFragment openTour(String title) throws Exception {
		openList();
		clickRow(title);
		return loaded();
	}

	private ListView openList() throws Exception {
		// Each call starts a fresh activity and replaces a, so earlier fragments and views stop
		// being the ones shown.
		a = TestApp.start();
		TestApp.tab(a, 1).getView().findViewById(R.id.btn_touren).performClick();
		clickRow("Wandern");
		clickRow("Wanderung");
		// The tour list loads asynchronously; "Almwanderung" is matched as a substring, so the row
		// "Almwanderung zur Sonnenalm" satisfies it.
		TestApp.waitFor(() -> row("Almwanderung") >= 0);
		return find(shown().getView(), ListView.class);
	}

	private DetailsTabFragment loaded() throws Exception {
		// The cast fails if the clicked row or marker opened anything other than the details, so
		// this also checks where the click led.
		DetailsTabFragment d = (DetailsTabFragment) shown();
		TestApp.waitFor(() -> d.getCurrentObjectData() != null);
		return d;
	}

	private Fragment shown() {
		// Idling first applies pending fragment transactions, so the fragment returned is the one
		// the last click put on the Touren stack.
		TestApp.idle();
		return TestApp.shown(a.getAdapter().getItem(1));
	}

	private void clickRow(String text) throws Exception {
		// Waits for the row first; the list and the index are then looked up again, because the
		// fragment shown may have changed while waiting.
		TestApp.waitFor(() -> row(text) >= 0);
		ListView l = find(shown().getView(), ListView.class);
		int i = row(text);
		// The row view is built from the adapter and passed in, so the item listener receives a
		// view even when the list has not been laid out.
		l.performItemClick(l.getAdapter().getView(i, null, l), i, l.getItemIdAtPosition(i));
		TestApp.idle();
	}

	/**
	 * Returns the first position whose row texts contain text as a substring, or -1 when there is
	 * no such row or no visible ListView.
	 */
	private int row(String text) {
		ListView l = find(shown().getView(), ListView.class);
		for (int i = 0; l != null && i < l.getAdapter().getCount(); i++)
			if (TestApp.texts(l.getAdapter().getView(i, null, l)).contains(text))
				return i;
		return -1;
	}

	@SuppressWarnings("unchecked")
	private static <T extends View> T find(View v, Class<T> c) {
		// Only visible views match, which skips hidden lists left in the layout.
		return (T) TestApp.find(v, x -> c.isInstance(x) && x.getVisibility() == View.VISIBLE);
	}

	private Fragment tab(DetailsTabFragment d, int menuId) {
		// Menu item ids switch the details' tabs; the page now in realtabcontent is the one that
		// item selected.
		shadowOf(a).clickMenuItem(menuId);
		TestApp.idle();
		return d.getChildFragmentManager().findFragmentById(R.id.realtabcontent);
	}

	/** What the page's web views were last given, in their order. */
	private static String page(Fragment page) {
		// Concatenates, in this fixed order, the data last passed to loadDataWithBaseURL of the
		// four web views, skipping any never loaded, so one contains() can check text spread over
		// several of them.
		StringBuilder b = new StringBuilder();
		for (int id : new int[] { R.id.detailsWebView, R.id.detailsWebViewKurzinfo, R.id.detailsWebViewProfil, R.id.detailsWebViewRestInfo })
			if (shadowOf(web(page, id)).getLastLoadDataWithBaseURL() != null)
				b.append(shadowOf(web(page, id)).getLastLoadDataWithBaseURL().data);
		return b.toString();
	}

	private static WebView web(Fragment page, int id) {
		return (WebView) page.getView().findViewById(id);
	}

	private static void contains(String text, String... parts) {
		for (String p : parts)
			assertTrue(p + " in " + text, text.contains(p));
	}

	private Intent started() {
		// Consumes one started intent per call and gives null when none is left, so a test that
		// skips an intent reads the wrong one next.
		return shadowOf(a).getNextStartedActivity();
	}

	private GoogleMap map(Fragment container) throws Exception {
		// The map fragment is added to the container's children asynchronously, so getMap is only
		// called once the tag is found.
		TestApp.waitFor(() -> container.getChildFragmentManager().findFragmentByTag("mapFragment") != null);
		return ((SupportMapFragment) container.getChildFragmentManager().findFragmentByTag("mapFragment")).getMap();
	}

	private Menu menu(DetailsTabFragment d) {
		// A fresh menu is built outside the action bar and given to the fragment's create and
		// prepare callbacks, so visibility reflects what onPrepareOptionsMenu decided for the
		// current object.
		Menu m = new MenuWrapper(new com.android.internal.view.menu.MenuBuilder(a));
		d.onCreateOptionsMenu(m, a.getSupportMenuInflater());
		d.onPrepareOptionsMenu(m);
		return m;
	}

	@Test
	public void tourPageShowsTitleFactsDescriptionDirectionsTransitAndSource() throws Exception {
		DetailsTabFragment d = openTour("Almwanderung zur Sonnenalm");
		String html = page(d.getChildFragmentManager().findFragmentById(R.id.realtabcontent));
		contains(html, "<h2>Almwanderung zur Sonnenalm</h2>", "3.1 km", "2 Stunden 34 Minuten", "538 m / 0 m",
				"stetig bergauf zur Alm", "Über die Talstraße bis zum Dorfplatz.", "Bushaltestelle Dorfplatz.", "Bergtal Tourismus");
		assertEquals("Almwanderung zur Sonnenalm", ((TextView) d.getView().findViewById(R.id.tab_title)).getText().toString());
	}

	@Test
	public void elevationProfileShowsTheTourFiguresAndProfileImage() throws Exception {
		DetailsTabFragment d = openTour("Almwanderung zur Sonnenalm");
		assertTrue(menu(d).findItem(R.id.detailsfragment_menu_profil).isVisible());
		String html = page(tab(d, R.id.detailsfragment_menu_profil));
		contains(html, "<h2>Almwanderung zur Sonnenalm</h2>", "3.1 km", "2 Stunden 34 Minuten", "538 m / 0 m", "fullscreen://5911");
	}

	@Test
	public void weatherShowsTheForecastOfTheNearestStation() throws Exception {
		ListView tours = openList();
		// Waits until the list row shows the temperature, so the weather has loaded before the
		// details are opened.
		TestApp.waitFor(() -> TestApp.texts(tours.getAdapter().getView(row("Almwanderung"), null, tours)).contains("6 \u2103"));
		clickRow("Almwanderung zur Sonnenalm");
		DetailsTabFragment d = loaded();
		ExpandableListView list = find(tab(d, R.id.detailsfragment_menu_weather).getView(), ExpandableListView.class);
		ExpandableListAdapter w = list.getExpandableListAdapter();
		// Texts of the first day's group header and its first child, joined; the header carries
		// today's date in dd.MM.yy form.
		String day = TestApp.texts(w.getGroupView(0, true, null, list)) + TestApp.texts(w.getChildView(0, 0, true, null, list));
		contains(day, new SimpleDateFormat("dd.MM.yy").format(new Date()), "0 \u2103", "5 km/h NW", "6 \u2103", "10 km/h W");
		assertTrue(list.isGroupExpanded(0));
	}

	@Test
	public void galleryOpensThePagerAndAnImageLinkOpensTheFullScreenImage() throws Exception {
		DetailsTabFragment d = openTour("Rundweg am Bergsee");
		GridView grid = find(tab(d, R.id.detailsfragment_menu_images).getView(), GridView.class);
		assertEquals(2, grid.getAdapter().getCount());
		// Clicking position 1 of the two images must open the pager at page 1, as checked on the
		// built GalleryPager.
		grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);
		Intent pager = started();
		assertEquals(GalleryPager.class.getName(), pager.getComponent().getClassName());
		GalleryPager p = Robolectric.buildActivity(GalleryPager.class, pager).setup().get();
		assertEquals(1, ((ViewPager) p.findViewById(R.id.view_pager)).getCurrentItem());
		contains(TestApp.texts(p.getWindow().getDecorView()), "Rundweg am Bergsee");

		WebView w = web(tab(d, R.id.detailsfragment_menu_profil), R.id.detailsWebView);
		assertTrue(shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, "fullscreen://5901"));
		WebViewActivity v = Robolectric.buildActivity(WebViewActivity.class, started()).setup().get();
		contains(shadowOf((WebView) v.findViewById(R.id.webView)).getLastLoadData().data, "<img src=\"http://www.outdooractive.com/img/1024/1024//5901/t\"/>");
	}

	@Test
	public void directionsAndAPoisCallMailAndContactEntry() throws Exception {
		DetailsTabFragment d = openTour("Almwanderung zur Sonnenalm");
		Location here = new Location("gps");
		here.setLatitude(47.49);
		here.setLongitude(10.98);
		// With a known location the directions use it as the start point, which appears as saddr
		// in the maps URL.
		LocationManagement.CURRENT_LOCATION = here;
		shadowOf(a).clickMenuItem(R.id.details_menu_anfahrt_planen);
		Intent chooser = started();
		// The chooser wraps the view intent in EXTRA_INTENT; the destination is the tour's start
		// 47.5, 11.0.
		assertEquals("http://maps.google.com/maps?&saddr=47.49,10.98&daddr=47.5,11.0",
				((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getDataString());
		shadowOf(a).clickMenuItem(R.id.details_menu_anfahrt_mit_google_navigation);
		assertEquals("google.navigation:q=47.5,11.0", started().getDataString());

		// the POI from the tour's map
		GoogleMap map = map(tab(d, R.id.detailsfragment_menu_map));
		// Markers are added asynchronously; only the marker titled Sonnenalm gets its info window
		// clicked, which opens the POI's details.
		TestApp.waitFor(() -> map.getMarkers().stream().anyMatch(m -> "Sonnenalm".equals(m.getTitle())));
		for (Marker m : map.getMarkers())
			if ("Sonnenalm".equals(m.getTitle()))
				map.performInfoWindowClick(m);
		DetailsTabFragment poi = loaded();
		contains(page(poi.getChildFragmentManager().findFragmentById(R.id.realtabcontent)), "<h2>Sonnenalm</h2>", "Almweg 12", "82491 Bergtal",
				"&#x260E +49 8821 1234", "info@sonnenalm.example", "Mai bis Oktober täglich 10-18 Uhr", "Bergtal Tourismus");
		shadowOf(a).clickMenuItem(R.id.details_menu_anrufen);
		Intent dial = started();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		// The dial URI carries the number in the form the call action builds from the POI's phone
		// entry shown on the page.
		assertEquals("tel: 004988211234", dial.getDataString());
		shadowOf(a).clickMenuItem(R.id.details_menu_email_schreiben);
		assertEquals("info@sonnenalm.example",
				((Intent) started().getParcelableExtra(Intent.EXTRA_INTENT)).getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		shadowOf(a).clickMenuItem(R.id.details_menu_zum_adressbuch_hinzufuegen);
		assertEquals("Kontakt gespeichert.", ShadowToast.getTextOfLatestToast());
		// The contact is written as a batch of content provider operations for the contacts
		// authority; their string form is searched for the name, phone, mail and address fields.
		contains(shadowOf(a.getContentResolver()).getContentProviderOperations(ContactsContract.AUTHORITY).toString(), "data1=Sonnenalm",
				"data1=004988211234", "data1=info@sonnenalm.example", "data4=Almweg 12, data7=Bergtal, data9=82491");
	}

	/**
	 * Opens the share dialog and clicks its list entry item (0 mail, 1 Facebook, 2 Twitter in the
	 * test below), then returns the next started intent.
	 */
	private Intent share(int item) {
		shadowOf(a).clickMenuItem(R.id.details_menu_mit_freunden_teilen);
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, item, item);
		TestApp.idle();
		return started();
	}

	@Test
	public void sharingByMailFacebookAndTwitter() throws Exception {
		openTour("Almwanderung zur Sonnenalm");
		Intent mail = share(0);
		assertEquals("EllaZo: Almwanderung zur Sonnenalm", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		contains(mail.getStringExtra(Intent.EXTRA_TEXT), "Über Forstwege", "/de/102/");
		share(1);
		TestApp.waitFor(() -> "Tour geteilt.".equals(ShadowToast.getTextOfLatestToast()));
		// signed out, the next share's login is heard by its own connector alone
		SessionStore.clear(a);
		ShadowToast.reset();
		share(1);
		TestApp.waitFor(() -> "Tour geteilt.".equals(ShadowToast.getTextOfLatestToast()));
		// Counting from the reset, exactly two toasts must have been shown, so any extra toast
		// during the second share fails the test.
		assertEquals(2, ShadowToast.shownToastCount());
		contains(share(2).getDataString(), "twitter.com/intent/tweet", "Almwanderung%20zur%20Sonnenalm");
	}

	@Test
	public void caloriesForTheToursCategoryAndDuration() throws Exception {
		openTour("Almwanderung zur Sonnenalm");
		shadowOf(a).clickMenuItem(R.id.details_menu_kalorien_berechnen);
		KalorienFragment k = (KalorienFragment) shown();
		// The tour's duration of 2 h 34 min appears as 154 minutes next to the category Wandern.
		contains(TestApp.texts(k.getView()), "Wandern", "154");
		find(k.getView(), Button.class).performClick();
		// 1155 kcal for 154 minutes works out at 7.5 kcal per minute.
		contains(TestApp.texts(k.getView()), "Verbrauch: ca. 1155 kcal");
		// the category's icon names it "mtb"
		a = TestApp.start();
		TestApp.tab(a, 1);
		((TourenStackFragment) a.getAdapter().getItem(1)).addFragmentToStack(6, "Talrunde mit dem Mountainbike", false, 10, 0, "104", null, false);
		loaded();
		shadowOf(a).clickMenuItem(R.id.details_menu_kalorien_berechnen);
		contains(TestApp.texts(shown().getView()), "Mountainbiken");
	}

	@Test
	public void mapShowsTheGeometryAndTheTourBecomesARecordingTemplate() throws Exception {
		DetailsTabFragment d = openTour("Almwanderung zur Sonnenalm");
		GoogleMap map = map(tab(d, R.id.detailsfragment_menu_map));
		TestApp.waitFor(() -> map.getPolylines().size() > 0);
		// Start and end of the drawn line are the tour's start 47.5, 11.0 and its end 47.518,
		// 11.031.
		List<LatLng> line = map.getPolylines().get(0).getPoints();
		assertEquals(new LatLng(47.5, 11.0), line.get(0));
		assertEquals(new LatLng(47.518, 11.031), line.get(line.size() - 1));
		String geometry = d.getCurrentObjectData().getGeometry();
		shadowOf(a).clickMenuItem(R.id.details_menu_als_vorlage_verwenden);
		TrackingTabFragment t = (TrackingTabFragment) shown();
		TestApp.waitFor(() -> t.getCurrentObjectData() != null);
		// The tracking tab receives the tour's geometry unchanged as its template.
		assertEquals(geometry, t.getCurrentObjectData().getGeometryTemplate());
	}

	/**
	 * A German-locale routing point carrying only a name and coordinates.
	 */
	private static RoutingAddress point(String name, double lat, double lon) {
		RoutingAddress p = new RoutingAddress(Locale.GERMANY);
		p.setFeatureName(name);
		p.setLatitude(lat);
		p.setLongitude(lon);
		return p;
	}

	@Test
	public void plannedRouteShowsItsLegsHasNoProfileAndGoesBackToThePlanner() throws Exception {
		a = TestApp.start();
		// The two points match the tour's start and end, which gives the 3.1 km leg checked below.
		RoutingContainer.instance().addItem(point("Dorfplatz", 47.5, 11.0));
		RoutingContainer.instance().addItem(point("Sonnenalm", 47.518, 11.031));
		TestApp.tab(a, 1).getView().findViewById(R.id.btn_tour_planen).performClick();
		shown().getView().findViewById(R.id.buttonSave).performClick();
		Dialog save = ShadowDialog.getLatestDialog();
		((EditText) save.findViewById(R.id.routing_save_dialog_edittext)).setText("Zur Alm");
		save.findViewById(R.id.routing_save_dialog_btn_save).performClick();
		// Waits until the saved route is the single entry of the Merkzettel list before leaving
		// the planner.
		TestApp.waitFor(() -> OAApi.instance(a).recieveMerkzettelListElements(true).size() == 1);
		a.onBackPressed();
		TestApp.tab(a, 1).getView().findViewById(R.id.btn_favoriten).performClick();
		clickRow("Zur Alm");
		DetailsTabFragment d = loaded();
		contains(page(d.getChildFragmentManager().findFragmentById(R.id.realtabcontent)), "Dorfplatz", "Fußweg", "Sonnenalm", "Strecke: 3.1 km");
		// A planned route offers no elevation profile item.
		assertFalse(menu(d).findItem(R.id.detailsfragment_menu_profil).isVisible());
		// Clearing the container means the edit action must refill it from the saved route, which
		// the check of item 1 then proves.
		RoutingContainer.initInstance(null);
		shadowOf(a).clickMenuItem(R.id.details_menu_tour_bearbeiten);
		assertTrue(shown() instanceof TourPlanningFragment);
		assertEquals("Sonnenalm", RoutingContainer.instance().getItem(1).getFeatureName());
	}

	@Test
	public void offlineTabSavesTheObject() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Registers 1 << 20 = 1048576 blocks, all free and available, so the free-space check
		// passes.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 20, 1 << 20);
		DetailsTabFragment d = openTour("Almwanderung zur Sonnenalm");
		// The offline page is put into the tab container directly, as a new DetailsWebViewFragment
		// of type OFFLINE.
		d.getChildFragmentManager().beginTransaction()
				.replace(R.id.realtabcontent, DetailsWebViewFragment.newInstance(IDetailsFragment.DetailsTabType.OFFLINE)).commit();
		TestApp.idle();
		Fragment off = d.getChildFragmentManager().findFragmentById(R.id.realtabcontent);
		Button save = find(off.getView(), Button.class);
		assertEquals("Offline speichern", save.getText().toString());
		save.performClick();
		OAApi api = OAApi.instance(a);
		// some hundred map tiles come first
		TestApp.waitFor(() -> api.isInSaveOfflineSet("102"));
		assertTrue(api.isInSaveOfflineSet("102"));
		// Saving offline also puts the object on the Merkzettel.
		assertTrue(api.isInMerkzettel(d.getCurrentObjectData(), true));
	}
}
