/*
 * Robolectric tests of the winter build. They cover the events read from the winter feed, event
 * detail pages and their contact and share actions, the weather-and-snow activity and its search,
 * ski resort rows and details, the Start card for saved resorts, and the winter icons, background
 * and map layers. Several tests first save ski resort 301 with saveSkiresort, since the stub data
 * links no tour to it. html and find walk view trees depth-first to reach WebView content and
 * nested lists. Event screens are opened through EventsTest's helpers, and screens reached from
 * WetterUndSchneeActivity are delivered to MainActivity by passing the started intent to
 * onNewIntent by hand.
 */
package de.ellazo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileProvider;

import de.ellazo.fragments.DetailListTabFragment;
import de.ellazo.fragments.DetailsTabFragment;
import de.ellazo.fragments.EventDetailFragment;
import de.ellazo.fragments.TourenStackFragment;
import de.ellazo.maps.MapLayerContainer;
import de.ellazo.outdoor.R;
import de.ellazo.saveoffline.TileInfo;
import de.ellazo.saveoffline.Util;

/** Issues 14 and 16 in the winter build: the winter events, weather and snow, ski resorts, the winter face. */
@RunWith(RobolectricTestRunner.class)
public class WinterTest {

	static Fragment touren(MainActivity a) {
		// Idles before reading, so a just-pushed fragment is the one returned.
		TestApp.idle();
		return TestApp.shown(a.getAdapter().getItem(1));
	}

	/** The data set links no tour to the ski resort: opens its details as a list row does, then saves it with "Zum Merkzettel hinzufügen". */
	static void saveSkiresort(MainActivity a) throws Exception {
		TestApp.tab(a, 1);
		((TourenStackFragment) a.getAdapter().getItem(1)).addFragmentToStack(6, "Skigebiet Hochalm", false, 10, 0, "301", null, false);
		DetailsTabFragment d = (DetailsTabFragment) touren(a);
		// The object's data loads asynchronously. The menu item is clicked only after it is
		// present, so there is something to save.
		TestApp.waitFor(() -> d.getCurrentObjectData() != null);
		shadowOf(a).clickMenuItem(R.id.details_menu_zu_favoriten_hinzufuegen);
		a.onBackPressed();
		TestApp.idle();
	}

	/** The HTML loaded into the web views under v. */
	static String html(View v) {
		// Collects the data of both loadDataWithBaseURL and loadData, depth-first over all
		// children. URLs loaded with loadUrl are not included.
		String s = "";
		if (v instanceof WebView) {
			ShadowWebView w = shadowOf((WebView) v);
			s += (w.getLastLoadDataWithBaseURL() != null ? w.getLastLoadDataWithBaseURL().data : "") + (w.getLastLoadData() != null ? w.getLastLoadData().data : "");
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			s += html(((ViewGroup) v).getChildAt(i));
		return s;
	}

	@SuppressWarnings("unchecked")
	static <T> T find(View v, Class<T> c) {
		// Returns the first view of the class in depth-first pre-order, starting with v itself, or
		// null if there is none.
		if (c.isInstance(v))
			return (T) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			if (find(((ViewGroup) v).getChildAt(i), c) != null)
				return find(((ViewGroup) v).getChildAt(i), c);
		return null;
	}

	static void contains(String text, String... parts) {
		// Each part is checked on its own, and the failure message names the part that is missing.
		for (String p : parts)
			assertTrue(p + " in " + text, text.contains(p));
	}

	@Test
	public void eventsComeFromTheWinterFeedGroupedAndSortedByDate() throws Exception {
		MainActivity a = TestApp.start();
		ExpandableListAdapter ad = EventsTest.list(a).getExpandableListAdapter();
		String rows = "";
		for (int g = 0; g < ad.getGroupCount(); g++)
			for (int c = 0; c < ad.getChildrenCount(g); c++)
				rows += ad.getGroup(g) + ": " + TestApp.texts(ad.getChildView(g, c, false, null, null));
		// Rows are grouped by category and sorted by date within each group; for example, 16.01
		// comes before 15.05 in the first group.
		assertEquals("Kurse & Safety Days: Lawinenkurs für Einsteiger\n16.01.2055\nKurse & Safety Days: Grundkurs Klettern\n15.05.2055\n"
				+ "Touren: Schneeschuhwanderung bei Vollmond\n22.01.2055\nTouren: Geführte Sonnenaufgangstour\n03.07.2055\n", rows);
		// the stored list is read back as it was written
		ReflectionHelpers.setStaticField(SSApi.class, "unique", null);
		SSApi.instance().receiveEventsFromFile();
		assertNotNull(SSApi.instance().receiveEventWithTitle("Grundkurs Klettern"));
	}

	@Test
	public void eventDetailsShowInfosDatesTermsPartnerSignUpAndImages() throws Exception {
		EventDetailFragment d = EventsTest.open(TestApp.start(), 0, 0);
		// The detail HTML arrives asynchronously; the thumbnail's width attribute marks that it
		// has been loaded.
		TestApp.waitFor(() -> html(d.getView()).contains("width=\"150px\""));
		contains(html(d.getView()), "<img src=\"http://www.outdooractive.com/img/600/400//5721/t\"", "Theorieabend und ein Praxistag",
				"Lawinenkurs: 2055-01-16 08:30:00 bis 2055-01-17 16:00:00, Treffpunkt Talstation Hochalm", "2055-01-16: 149.0 Euro inkl. 19 % MwSt., 8 freie Plätze",
				"<img src=\"http://www.outdooractive.com/img/120/120//5721/t\" width=\"150px\"");
		EventsTest.page(d, R.id.event_detail_button_anmeldung);
		contains(html(d.getView()), "Anmeldung zu Lawinenkurs für Einsteiger: <a href=\"http://booking.example/event/803\">");
		// The images page labels each picture with its position, here 1 and 2 of 2.
		contains(EventsTest.page(d, R.id.event_detail_button_bilder), " (1/2)\n (2/2)");
		ImageView first = d.getView().findViewById(R.id.imageFlipper).findViewById(R.id.imageViewImageFlipper);
		// The first image decodes asynchronously, so its drawable is awaited before its width is
		// checked.
		TestApp.waitFor(() -> first.getDrawable() != null);
		assertEquals(600, first.getDrawable().getIntrinsicWidth());
	}

	@Test
	public void eventMoreContactsTheOrganiserOfTheSignUpPageAndSharesTheLoadedLink() throws Exception {
		MainActivity a = TestApp.start();
		EventDetailFragment d = EventsTest.open(a, 0, 0);
		TestApp.waitFor(() -> html(d.getView()).contains("width=\"150px\""));
		EventsTest.page(d, R.id.event_detail_button_mehr);
		d.getView().findViewById(R.id.event_detail_mehr_email).performClick();
		// The e-mail button starts a chooser, and the mail intent sits in the chooser's
		// EXTRA_INTENT.
		Intent mail = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("winter@bergschule.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		d.getView().findViewById(R.id.event_detail_mehr_anrufen).performClick();
		assertEquals("tel:+49 8322 4711-30", shadowOf(a).getNextStartedActivity().getDataString());
		// Share options 1 and 2 are picked. The first started activity then read is the tweet
		// link, made of the event title and its sign-up link.
		for (int item = 1; item < 3; item++) {
			d.getView().findViewById(R.id.event_detail_mehr_teilen).performClick();
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
			TestApp.idle();
		}
		assertEquals("https://twitter.com/intent/tweet?text=" + Uri.encode("Lawinenkurs für Einsteiger http://booking.example/event/803"),
				shadowOf(a).getNextStartedActivity().getDataString());
		TestApp.waitFor(() -> "Event geteilt.".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void weatherAndSnowShowsTheSavedSkiResortsAndSearches() throws Exception {
		MainActivity a = TestApp.start();
		saveSkiresort(a);
		// The stored stamp for the ski resort category is made old, so that opening the screen
		// triggers a refresh.
		oldStamp();
		TestApp.tab(a, 1).getView().findViewById(R.id.btn_wetter_und_schnee).performClick();
		// The button starts WetterUndSchneeActivity through an intent, which is built here as a
		// separate activity.
		WetterUndSchneeActivity w = Robolectric.buildActivity(WetterUndSchneeActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
		// the screen refreshes the ski resort category
		TestApp.waitFor(() -> Long.parseLong(OAApi.instance(a).getLastModified("lastmodified-de-3002")) > 1700000000000L
				&& TestApp.texts(w.findViewById(R.id.skigebiete_favoriten_listview)).contains("℃"));
		// The favourites tab lists the saved resort with its snow and temperature values;
		// "Unbekannt" appears as its second line.
		assertEquals("Wetter & Schnee\nFavoriten\nSkigebiete\nSkigebiet Hochalm\nUnbekannt\n140 cm\n35 m\n-1 ℃\n", TestApp.texts(w.findViewById(android.R.id.content)));
		w.findViewById(R.id.schnee_btn_skigebiete).performClick();
		EditText search = w.findViewById(R.id.skiresortSearchbar);
		search.setText("Gletscher");
		search.onEditorAction(EditorInfo.IME_ACTION_DONE);
		// A search without hits shows a dialog titled "Kein Ergebnis".
		TestApp.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("Kein Ergebnis", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		// the hits become the ski-resort category's list on the Touren tab
		search.setText("Hochalm");
		search.onEditorAction(EditorInfo.IME_ACTION_DONE);
		TestApp.waitFor(() -> shadowOf(w).peekNextStartedActivity() != null);
		// The search hit comes back as an intent for MainActivity, passed in by hand because the
		// two activities are separate here.
		a.onNewIntent(shadowOf(w).getNextStartedActivity());
		DetailListTabFragment list = (DetailListTabFragment) touren(a);
		assertArrayEquals(new String[] { "301" }, list.getArguments().getStringArray("objectIds"));
		TestApp.waitFor(() -> list.getCurrentListElements().size() == 1);
		assertEquals("Skigebiet Hochalm", list.getCurrentListElements().get(0).getTitle());
		// a country lists the category's ski resorts in its region
		w.findViewById(R.id.skiresortBtnDeutschland).performClick();
		// A country button likewise starts an intent that opens a list titled with the country on
		// the Touren tab.
		a.onNewIntent(shadowOf(w).getNextStartedActivity());
		DetailListTabFragment country = (DetailListTabFragment) touren(a);
		contains(TestApp.texts(country.getView()), "Skigebiete - Deutschland");
		TestApp.waitFor(() -> country.getCurrentListElements().size() == 1);
		w.findViewById(R.id.skiresortBtnItalien).performClick();
		a.onNewIntent(shadowOf(w).getNextStartedActivity());
		// A country with no resorts in the stub data shows the app's "no tour found" message
		// instead of a list.
		TestApp.waitFor(() -> a.getString(R.string.In_Ihrer_Umgebung_konnte_keine_Tour_der_gewaehlten_Aktivitaet_gefunden_werden__Versuchen_Sie_es_bitte_mit_einer_anderen_Aktivitaet_)
				.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
		w.onBackPressed();
		// Back on the weather screen finishes it rather than navigating inside it.
		assertTrue(w.isFinishing());
	}

	@Test
	public void skiResortRowsShowSnowAndOpenTheirDetails() throws Exception {
		MainActivity a = TestApp.start();
		saveSkiresort(a);
		touren(a).getView().findViewById(R.id.btn_favoriten).performClick();
		ListView l = find(touren(a).getView(), ListView.class);
		TestApp.waitFor(() -> l.getAdapter() != null && l.getAdapter().getCount() > 0);
		// Header views come first in the adapter, so the first data row is at the header count.
		int row = l.getHeaderViewsCount();
		View v = l.getAdapter().getView(row, null, l);
		contains(TestApp.texts(v), "Skigebiet Hochalm\nUnbekannt\n140 cm\n35 m\n");
		l.performItemClick(v, row, l.getItemIdAtPosition(row));
		DetailsTabFragment d = (DetailsTabFragment) touren(a);
		// Clicking the row opens the resort's details, whose HTML table shows its snow values.
		TestApp.waitFor(() -> html(d.getView()).contains("Schneehöhe Berg</td><td>140 cm"));
		contains(html(d.getView()), "Schneezustand</td><td>Pulver", "Loipe im Talboden, 15 km.");
	}

	@Test
	public void startCardShowsTheSavedSkiResorts() throws Exception {
		MainActivity a = TestApp.start();
		// Before saving, the Start tab shows the empty ski resort card.
		contains(TestApp.texts(TestApp.tab(a, 0).getView()), "Bevorzugte Skigebiete\nKeine bevorzugten Skigebiete");
		saveSkiresort(a);
		TestApp.waitFor(() -> TestApp.texts(TestApp.tab(a, 0).getView()).contains("℃\nAlle Skigebiete"));
		contains(TestApp.texts(TestApp.tab(a, 0).getView()), "Bevorzugte Skigebiete\nSkigebiet Hochalm\n60-140 cm Pulver\n");
		// The first resort row on the card is found by its tag "Skigebiet0" and opens that
		// resort's details on the Touren tab.
		TestApp.find(TestApp.tab(a, 0).getView(), v -> "Skigebiet0".equals(v.getTag())).performClick();
		DetailsTabFragment d = (DetailsTabFragment) touren(a);
		assertEquals(1, a.getSupportActionBar().getSelectedNavigationIndex());
		TestApp.waitFor(() -> d.getCurrentObjectData() != null);
		assertEquals("301", d.getCurrentObjectData().getId());
	}

	/** The ski resort category was last refreshed long ago. */
	static void oldStamp() throws Exception {
		// Mode 0 is MODE_PRIVATE, which replaces any stamp already stored.
		try (FileOutputStream f = RuntimeEnvironment.getApplication().openFileOutput("lastmodified-de-3002", 0)) {
			f.write("{\"lastmodified\":\"1700000000.000000\"}".getBytes());
		}
	}

	@Test
	public void winterTabsBackgroundAndMapLayers() throws Exception {
		// Clearing the static layer container makes the map's layer choices start fresh in this
		// test.
		ReflectionHelpers.setStaticField(MapLayerContainer.class, "unique", null);
		MainActivity a = TestApp.start();
		// The winter build uses its own icons for the events and equipment tabs and its own
		// background.
		assertEquals(R.drawable.tab_selector_events_winter, shadowOf(a.getSupportActionBar().getTabAt(2).getIcon()).getCreatedFromResId());
		assertEquals(R.drawable.tab_selector_ausruestung_winter, shadowOf(a.getSupportActionBar().getTabAt(3).getIcon()).getCreatedFromResId());
		assertEquals(R.drawable.background_winter, shadowOf(a.findViewById(R.id.background_layout).getBackground()).getCreatedFromResId());
		TestApp.tab(a, 1).getView().findViewById(R.id.btn_karte).performClick();
		Fragment container = touren(a).getChildFragmentManager().findFragmentByTag("Map");
		GoogleMap map = ((SupportMapFragment) container.getChildFragmentManager().findFragmentByTag("mapFragment")).getMap();
		container.getView().findViewById(R.id.btnLayer).performClick();
		TestApp.idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		ExpandableListView list = find(dialog.getWindow().getDecorView(), ExpandableListView.class);
		// The selection button in the dialog's second row is clicked, then list items 1 and 4 are
		// toggled.
		list.getChildAt(1).findViewById(R.id.mapSelectionButton).performClick();
		TestApp.idle();
		for (int p : new int[] { 1, 4 }) {
			list.performItemClick(list.getChildAt(p), p, p);
			TestApp.idle();
		}
		dialog.cancel();
		TestApp.idle();
		// The tile covering 47.5° N, 11.0° E at zoom 12 is used to ask each overlay whether it
		// supplies a tile there.
		TileInfo t = Util.getMapTileFromCoordinates(47.5, 11.0, 12);
		String overlays = "";
		for (TileOverlay o : map.getTileOverlays())
			overlays += o.getTileProvider().getClass().getSimpleName() + " " + (o.getTileProvider().getTile(t.x, t.y, 12) != TileProvider.NO_TILE) + "\n";
		// Overlays are listed in the map's order. Only the two overlays after the first one supply
		// a tile at that place.
		assertEquals("OSMWinterTileProvider false\nOAWinterTileProvider true\nOASkiresortsTileProvider true\n", overlays);
	}
}
