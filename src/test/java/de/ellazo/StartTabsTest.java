/*
 * Robolectric tests of app start and tab navigation. They cover each tab's child back stack, the
 * GPS dialogs at start and exit, the category trees stored by the refresh at start, the Start
 * tab's cards, and GPX files opened through ACTION_VIEW. Every test begins with TestApp.newProcess
 * so the app's process-wide singletons start empty. The helpers idle the main looper after each
 * click or dialog button and before reading the shown fragment, so pending fragment transactions
 * are applied first.
 */
package de.ellazo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.widget.ListView;
import android.widget.TextView;
import de.ellazo.fragments.DetailListTabFragment;
import de.ellazo.fragments.DetailsTabFragment;
import de.ellazo.fragments.EventDetailFragment;
import de.ellazo.fragments.EventFragment;
import de.ellazo.fragments.TourenMenuFragment;
import de.ellazo.fragments.TourenempfehlungenFragment;
import de.ellazo.fragments.TrackingTabFragment;
import de.ellazo.outdoor.R;

/** The start, the tabs, the Start tab's cards, the content refresh and views opened from other apps. */
@RunWith(RobolectricTestRunner.class)
public class StartTabsTest {

	/** The app's singletons live for the process; each test starts the app afresh. */
	@Before
	public void freshProcess() throws Exception {
		TestApp.newProcess();
	}

	static void gps(boolean on) {
		// Switches location on or off on the shadow LocationManager, which is what the GPS dialogs
		// at start and exit depend on.
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(on);
	}

	static Fragment shown(MainActivity a, int tab) {
		// Idles first so that a tab change or click just made has committed its fragment.
		TestApp.idle();
		return TestApp.shown(a.getAdapter().getItem(tab));
	}

	static void click(MainActivity a, int id) {
		a.findViewById(id).performClick();
		TestApp.idle();
	}

	static void press(AlertDialog d, int button) {
		d.getButton(button).performClick();
		TestApp.idle();
	}

	static String text(MainActivity a, int id) {
		// Assumes the view with that id is a TextView.
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void reselectAndBackUnwindTheTabsAndGpsIsAskedAtStartAndExit() throws Exception {
		// With location off before start, the app shows the "GPS ist deaktiviert" dialog; its
		// positive button opens the location settings.
		gps(false);
		MainActivity a = TestApp.start();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(d).getMessage().toString().startsWith("GPS ist deaktiviert"));
		press(d, DialogInterface.BUTTON_POSITIVE);
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());

		TestApp.tab(a, 1).getView().findViewById(R.id.btn_touren).performClick();
		// The recommendations list fills asynchronously; more than two rows are needed so row 1
		// exists to be clicked.
		TestApp.waitFor(() -> shown(a, 1) instanceof TourenempfehlungenFragment
				&& ((ListView) shown(a, 1).getView().findViewById(R.id.tourenempfehlungen_listview)).getCount() > 2);
		((ListView) shown(a, 1).getView().findViewById(R.id.tourenempfehlungen_listview)).performItemClick(null, 1, 1);
		TestApp.idle();
		// Clicking a row pushes a second entry onto the Touren tab's child back stack.
		assertEquals(2, a.getAdapter().getItem(1).getChildFragmentManager().getBackStackEntryCount());
		// Reselecting the current tab unwinds its stack back to the menu.
		a.getSupportActionBar().getTabAt(1).select();
		assertTrue(shown(a, 1) instanceof TourenMenuFragment);

		shown(a, 1).getView().findViewById(R.id.btn_touren).performClick();
		assertTrue(shown(a, 1) instanceof TourenempfehlungenFragment);
		// Back first pops the tab's stack, then from the empty stack returns to tab 0, and only
		// then, on tab 0, asks about GPS.
		a.onBackPressed();
		assertTrue(shown(a, 1) instanceof TourenMenuFragment);
		a.onBackPressed();
		assertEquals(0, a.getSupportActionBar().getSelectedNavigationIndex());
		gps(true);
		a.onBackPressed();
		d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(d).getMessage().toString().startsWith("GPS ist noch aktiviert"));
		assertFalse(a.isFinishing());
		// Only the negative button of the "GPS ist noch aktiviert" dialog finishes the activity;
		// before it the activity is still running.
		press(d, DialogInterface.BUTTON_NEGATIVE);
		assertTrue(a.isFinishing());
	}

	@Test
	public void refreshAtStartStoresTheServersCategoryTrees() throws Exception {
		MainActivity a = TestApp.start();
		// The refresh writes both trees in the background, so the test waits for both files.
		TestApp.waitFor(() -> a.getFileStreamPath("tourtree-full-de").exists() && a.getFileStreamPath("poitree-full-de").exists());
		// The expected trees come from the stub server's tree.json. They are compared as parsed
		// JSON, so formatting differences do not matter.
		JsonObject server = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/data/tree.json")), "UTF-8")).getAsJsonObject();
		assertEquals(server.get("tour"), JsonParser.parseString(new String(Files.readAllBytes(a.getFileStreamPath("tourtree-full-de").toPath()), "UTF-8")));
		assertEquals(server.get("poi"), JsonParser.parseString(new String(Files.readAllBytes(a.getFileStreamPath("poitree-full-de").toPath()), "UTF-8")));
	}

	@Test
	public void startCardsOpenTheNextEventTheFavouritesAndTheNewestTour() throws Exception {
		MainActivity a = TestApp.start();
		// Both cards are filled asynchronously, so the test waits until their titles are
		// non-empty.
		TestApp.waitFor(() -> text(a, R.id.start_event_child_titel).length() > 0 && text(a, R.id.touren_detail_list_text_title_neu).length() > 0);
		String event = text(a, R.id.start_event_child_titel);
		// The next-event card switches to tab 2 and opens the event's details with the card's
		// title as argument.
		click(a, R.id.start_next_event);
		assertEquals(2, a.getSupportActionBar().getSelectedNavigationIndex());
		assertEquals(event, shown(a, 2).getArguments().getString("title"));
		assertTrue(shown(a, 2) instanceof EventDetailFragment);
		// Reselecting tab 2 unwinds it from the details back to the event list.
		a.getSupportActionBar().getTabAt(2).select();
		assertTrue(shown(a, 2) instanceof EventFragment);
		click(a, R.id.start_next_event);
		TestApp.tab(a, 0);
		click(a, R.id.start_all_events);
		assertEquals(2, a.getSupportActionBar().getSelectedNavigationIndex());
		assertTrue(shown(a, 2) instanceof EventFragment);

		TestApp.tab(a, 0);
		// With no favourites, the empty favourites card leads to the recommendations list.
		click(a, R.id.start_keine_bevorzugten_touren);
		assertTrue(shown(a, 1) instanceof TourenempfehlungenFragment);
		OAApi api = OAApi.instance(a);
		// Objects 103 and 101 are fetched and added to the Merkzettel. The card then shows object
		// 103 and opens its details.
		api.addToMerkzettel(new ArrayList<>(api.getFullDataGsonsFromWeb("103,101", 0)), true);
		TestApp.tab(a, 0);
		assertEquals("Gipfeltour auf den Grünkopf", text(a, R.id.touren_detail_list_text_title));
		click(a, R.id.start_bevorzugte_tour);
		assertEquals("103", shown(a, 1).getArguments().getString("objectId"));

		TestApp.tab(a, 0);
		// The newest-tour card's title and the "Alle …" text depend on the stub data, so they are
		// read and then checked against the allowed values.
		String tour = text(a, R.id.touren_detail_list_text_title_neu), all = text(a, R.id.start_alle_touren_text);
		click(a, R.id.start_neuste_tour);
		assertTrue(shown(a, 1) instanceof DetailsTabFragment);
		assertEquals(tour, shown(a, 1).getArguments().getString("headerText"));
		TestApp.tab(a, 0);
		assertTrue(tour.matches("Rundweg am Bergsee|Almwanderung zur Sonnenalm|Gipfeltour auf den Grünkopf|Talrunde mit dem Mountainbike"));
		assertTrue(all.matches("Alle (Wanderung|Bergtour|Mountainbike)"));
		click(a, R.id.start_alle_touren);
		DetailListTabFragment t = (DetailListTabFragment) shown(a, 1);
		// The list opened by "Alle …" must show the activity as its heading and contain the newest
		// tour.
		TestApp.waitFor(() -> TestApp.texts(t.getView()).startsWith(all + "\n") && TestApp.texts(t.getView()).contains(tour + "\n"));
	}

	@Test
	public void viewIntentOpensItsTrackOnTheTourenTabAtStartAndWhileRunning() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Starting with a view intent for a GPX file opens the track on the Touren tab.
		MainActivity a = TestApp.start(new Intent(Intent.ACTION_VIEW, gpx("Runde am See")));
		TestApp.waitFor(() -> shown(a, 1) instanceof TrackingTabFragment && TestApp.texts(shown(a, 1).getView()).contains("Runde am See"));
		assertEquals(1, a.getSupportActionBar().getSelectedNavigationIndex());
		TestApp.tab(a, 0);
		// A second file delivered while the app runs also switches from tab 0 back to the Touren
		// tab.
		a.onNewIntent(new Intent(Intent.ACTION_VIEW, gpx("Zweite Runde")));
		TestApp.waitFor(() -> TestApp.texts(shown(a, 1).getView()).contains("Zweite Runde"));
		assertEquals(1, a.getSupportActionBar().getSelectedNavigationIndex());
	}

	static Uri gpx(String name) throws Exception {
		// Writes a two-point GPX track with the given name into a temporary file and returns its
		// file URI. The name is inserted into the XML without escaping.
		File f = File.createTempFile("view", ".gpx");
		FileWriter w = new FileWriter(f);
		w.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?><gpx version=\"1.1\"><trk><name>" + name + "</name><trkseg>"
				+ "<trkpt lat=\"47.5\" lon=\"11.0\"><ele>512</ele></trkpt><trkpt lat=\"47.52\" lon=\"11.02\"><ele>640</ele></trkpt></trkseg></trk></gpx>");
		w.close();
		return Uri.fromFile(f);
	}
}
