/*
 * Runs the tour-recording features end to end under Robolectric: each test starts the main
 * activity, moves through the second tab's fragment stack by clicking list rows and buttons, and
 * feeds GPS fixes through the shadow location manager. It then checks the map polyline, the info
 * bar, the statistics web view and the GPX files under external storage. The helpers share the
 * activity in field a, so a test must assign it before calling shown, click or openRow. The static
 * elapsed counter is shared too, and the @After method pops the tab's stack so no screen outlives
 * its test.
 */
package de.ellazo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuItemWrapper;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import de.ellazo.fragments.DetailListTabFragment;
import de.ellazo.fragments.DetailsTabFragment;
import de.ellazo.fragments.TrackingTabFragment;
import de.ellazo.outdoor.R;

/** Recording tracks, my tracks, GPX import and export. */
@RunWith(RobolectricTestRunner.class)
public class TrackingTest {

	/**
	 * Null until a test calls TestApp.start; leave checks for that, so a test that fails earlier
	 * is still torn down.
	 */
	MainActivity a;

	/** What the Touren tab's stack shows. */
	Fragment shown() {
		// Adapter item 1 is the tab the tests work in; TestApp.shown resolves which fragment its
		// child stack currently displays.
		return TestApp.shown(a.getAdapter().getItem(1));
	}

	/** Clicks the row showing the given text in the first list of the shown screen. */
	Fragment click(String text) throws Exception {
		// Looks the list up again on every call, because each click may push a new screen.
		ListView list = list(shown().getView());
		// Polls because the list may fill after the screen opens; the index is computed again
		// afterwards because the lambda cannot hand it out.
		TestApp.waitFor(() -> row(list, text) >= 0);
		int i = row(list, text);
		// Builds a fresh row view for the index instead of using a child of the list, so the click
		// works even when the row is not laid out.
		list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
		TestApp.idle();
		// Returns the screen after the click, which is usually the one it pushed.
		return shown();
	}

	/**
	 * Returns the first row whose collected texts contain the text as a substring, or -1 if none
	 * does, so a text that is part of an earlier row's text selects that row.
	 */
	static int row(ListView list, String text) {
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (TestApp.texts(list.getAdapter().getView(i, null, list)).contains(text))
				return i;
		return -1;
	}

	static ListView list(View v) {
		return (ListView) TestApp.find(v, x -> x instanceof ListView);
	}

	/** Touren → "Tour aufzeichnen" → the given row. */
	Fragment openRow(String row) throws Exception {
		// Goes through the root view of tab 1, so it works only while that tab's first screen is
		// attached.
		TestApp.tab(a, 1).getView().findViewById(R.id.btn_tour_aufzeichnen).performClick();
		TestApp.idle();
		return click(row);
	}

	static MenuItem item(int id) {
		// Lets the tests call a fragment's onOptionsItemSelected directly with just an id, with no
		// real menu inflated.
		return new MenuItemWrapper(new RoboMenuItem(id));
	}

	/** Types a text into the shown name dialog and saves. */
	static void name(String text) {
		// Takes whatever dialog opened last, so it must run right after the action that opens the
		// name dialog.
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.routing_save_dialog_edittext)).setText(text);
		d.findViewById(R.id.routing_save_dialog_btn_save).performClick();
		TestApp.idle();
	}

	/**
	 * Never reset, so the elapsed realtime of fixes keeps increasing across all tests in the same
	 * JVM.
	 */
	static long elapsed;

	/** A GPS fix through the location manager. LocationManagement takes one only every 500 ms. */
	static void fix(double lat, double lon, double alt) throws Exception {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setAltitude(alt);
		l.setAccuracy(5);
		l.setTime(System.currentTimeMillis());
		// Each fix claims 2 s since the previous one, independent of how long the test really
		// took.
		l.setElapsedRealtimeNanos(elapsed += 2000000000L);
		// The pause comes before the fix is delivered, so two calls are always at least 510 ms
		// apart in wall time.
		Thread.sleep(510);
		shadowOf((LocationManager) MyApplication.getAppContext().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
		TestApp.idle();
	}

	/** A view of the tracking screen's shown tab. */
	static View button(Fragment tracking, int id) {
		// The content fragment is the one holding the shown tab; the other ids are looked up
		// inside its view.
		return tracking.getChildFragmentManager().findFragmentById(R.id.realtabcontent).getView().findViewById(id);
	}

	/** Opens "Track aufzeichnen", presses Start and names the track. */
	TrackingTabFragment record(String title) throws Exception {
		TrackingTabFragment t = (TrackingTabFragment) openRow("Track aufzeichnen");
		// Start is pressed only once the fragment has loaded its object data.
		TestApp.waitFor(() -> t.getCurrentObjectData() != null);
		button(t, R.id.btnTrackRecordStart).performClick();
		TestApp.idle();
		// Start opens the name dialog that name fills and saves.
		name(title);
		return t;
	}

	static void stop(Fragment t) {
		// Pause comes before Stop, the same order recordNewTrack uses by hand.
		button(t, R.id.btnTrackRecordPause).performClick();
		button(t, R.id.btnTrackRecordStop).performClick();
		TestApp.idle();
	}

	static GoogleMap map(Fragment t) {
		Fragment c = t.getChildFragmentManager().findFragmentById(R.id.realtabcontent);
		// The map lives two fragment levels down: inside the content fragment, under the tag
		// mapFragment.
		return ((SupportMapFragment) c.getChildFragmentManager().findFragmentByTag("mapFragment")).getMap();
	}

	static File tracks(String name) {
		return new File(Environment.getExternalStorageDirectory(), "EllaZo Tracks/" + name);
	}

	/** The text of a GPX file in the tracks folder once it is completely written. */
	static String gpx(String name) throws Exception {
		String[] text = { "" };
		// The one-element array lets the lambda keep the text it read. The file is read again on
		// every poll, and only text ending in the closing tag and newline counts, so a
		// half-written file is never returned.
		TestApp.waitFor(() -> tracks(name).exists() && (text[0] = new String(Files.readAllBytes(tracks(name).toPath()), "UTF-8")).endsWith("</gpx>\n"));
		return text[0];
	}

	/** Clicks the shown view with the given text anywhere in the window (action mode items). */
	void press(String text) {
		// Searches the whole decor view because action mode items lie outside the fragment's
		// views; it matches the first TextView whose text is exactly equal.
		TestApp.find(a.getWindow().getDecorView(), v -> v instanceof TextView && ((TextView) v).getText().toString().equals(text)).performClick();
		TestApp.idle();
	}

	@Before
	public void mount() {
		// Runs before every test, so any check of the storage state sees it mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** Leaves the Touren stack, so the shared recorder drops this test's screens. */
	@After
	public void leave() {
		if (a != null)
			a.getAdapter().getItem(1).getChildFragmentManager().popBackStackImmediate("root_tag", FragmentManager.POP_BACK_STACK_INCLUSIVE);
	}

	@Test
	public void recordNewTrack() throws Exception {
		a = TestApp.start();
		TrackingTabFragment t = record("Abendrunde");
		fix(47.5, 11.0, 600);
		// The line appears only after the first fix, so the test waits for it before sending more.
		TestApp.waitFor(() -> map(t).getPolylines().size() == 1);
		fix(47.501, 11.0, 620);
		fix(47.502, 11.001, 615);
		assertEquals(3, map(t).getPolylines().get(0).getPoints().size());
		TextView distance = (TextView) button(t, R.id.textViewLeftInfoBarMap);
		// 245 m comes from 111 m for 0.001° of latitude, plus about 134 m for the second step.
		// That step is 111 m north and 0.001° east at 47.5°, which is 111 km × cos 47.5° ≈ 75 m,
		// and √(111² + 75²) ≈ 134.
		TestApp.waitFor(() -> distance.getText().toString().equals("Strecke: 245 m"));
		// Only the prefix is checked, because the duration depends on real time.
		assertTrue(TestApp.texts(button(t, R.id.infoBarMap)).contains("Dauer: 00:0"));

		button(t, R.id.btnTrackRecordPause).performClick();
		// This fix arrives while paused and must not be recorded: the file still has three points.
		fix(47.51, 11.01, 700);
		button(t, R.id.btnTrackRecordStop).performClick();
		String gpx = gpx("Abendrunde.gpx");
		// Splitting on the tag gives one more piece than there are points.
		assertEquals(gpx, 3, gpx.split("<trkpt").length - 1);
		// The last fix is written with its elevation as a whole number.
		assertTrue(gpx, gpx.contains("<trkpt lat=\"47.502\" lon=\"11.001\">\n<ele>615</ele>"));
		// Besides the GPX file, recording creates a folder named after the track, ending in .tour,
		// that holds a file named tour.
		assertTrue(tracks("Abendrunde.tour/tour").exists());
	}

	@Test
	public void recordWithTourAsTemplateThenContinue() throws Exception {
		a = TestApp.start();
		TestApp.tab(a, 1).getView().findViewById(R.id.btn_touren).performClick();
		TestApp.idle();
		// The category and tour names come from the data TestApp.start provides.
		click("Wandern");
		click("Wanderung");
		DetailsTabFragment d = (DetailsTabFragment) click("Rundweg am Bergsee");
		TestApp.waitFor(() -> d.getCurrentObjectData() != null);
		d.onOptionsItemSelected(item(R.id.details_menu_als_vorlage_verwenden));
		TestApp.idle();
		TrackingTabFragment t = (TrackingTabFragment) shown();
		TestApp.waitFor(() -> map(t).getPolylines().size() == 1);
		// Using a tour as a template opens the tracking screen showing the tour's own six-point
		// line before any recording.
		assertEquals(6, map(t).getPolylines().get(0).getPoints().size());

		button(t, R.id.btnTrackRecordStart).performClick();
		TestApp.idle();
		name("Am See");
		fix(47.492, 10.979, 982);
		fix(47.4951, 10.9842, 990);
		stop(t);
		// Two fixes give two points, so the split yields three pieces.
		TestApp.waitFor(() -> gpx("Am See.gpx").split("<trkpt").length == 3);

		button(t, R.id.btnTrackRecordStart).performClick();
		TestApp.idle();
		// Pressing Start on a stopped track offers a choice; item 1 continues it, as the next wait
		// shows: a third point lands in the same file.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		fix(47.4937, 10.9901, 1004);
		stop(t);
		TestApp.waitFor(() -> gpx("Am See.gpx").split("<trkpt").length == 4);
	}

	@Test
	public void waypointAndPhotoWhileRecordingThenDeleteWaypoint() throws Exception {
		a = TestApp.start();
		TrackingTabFragment t = record("Fotorunde");
		fix(47.5, 11.0, 600);
		button(t, R.id.btnTrackRecordAddWaypoint).performClick();
		name("Quelle");
		button(t, R.id.btnTrackRecordAddImage).performClick();
		// The app starts CameraActivity for a result, and that activity in turn starts a capture
		// intent carrying an output URI.
		Intent camera = shadowOf(a).getNextStartedActivityForResult().intent;
		CameraActivity c = Robolectric.buildActivity(CameraActivity.class, camera).setup().get();
		Intent capture = shadowOf(c).getNextStartedActivityForResult().intent;
		// Creates the empty file the camera would have written, and then passes the results back
		// through both activities in order.
		new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()).createNewFile();
		shadowOf(c).receiveResult(capture, Activity.RESULT_OK, null);
		shadowOf(a).receiveResult(camera, shadowOf(c).getResultCode(), shadowOf(c).getResultIntent());
		// After the photo the name dialog opens again, and the image is saved under that name in
		// the track's folder.
		name("Gipfelblick");
		assertTrue(tracks("Fotorunde.tour/Gipfelblick.png").exists());
		stop(t);
		TestApp.waitFor(() -> gpx("Fotorunde.gpx").contains("Quelle"));

		t.onOptionsItemSelected(item(R.id.trackingtab_menu_waypoints));
		TestApp.idle();
		// Edit mode is turned on in the waypoints tab, and the images tab is opened right after
		// it.
		t.onOptionsItemSelected(item(R.id.detaillistfragment_menu_edit));
		t.onOptionsItemSelected(item(R.id.trackingtab_menu_images));
		TestApp.idle();
		assertTrue(TestApp.texts(t.getView()).contains("Gipfelblick"));
		press("Löschen"); // the edit mode ended with the tab
		t.onOptionsItemSelected(item(R.id.trackingtab_menu_waypoints));
		TestApp.idle();
		ListView list = list(t.getView());
		// The waypoint survives the press on the images tab.
		assertTrue(TestApp.texts(list).contains("Quelle"));
		t.onOptionsItemSelected(item(R.id.detaillistfragment_menu_edit));
		((CheckBox) TestApp.find(list.getChildAt(0), v -> v instanceof CheckBox)).setChecked(true);
		press("Löschen");
		// Checking the single row and deleting empties the list, and the wait below shows the GPX
		// file is rewritten without the waypoint.
		assertEquals(0, list.getAdapter().getCount());
		TestApp.waitFor(() -> !gpx("Fotorunde.gpx").contains("Quelle"));
	}

	@Test
	public void statisticsShownWhileFixesArrive() throws Exception {
		a = TestApp.start();
		TrackingTabFragment t = record("Statistikrunde");
		// The statistics view is opened before any fix arrives and shown again later, so it has to
		// reflect fixes received in between.
		t.onOptionsItemSelected(item(R.id.trackingtab_menu_statistic));
		TestApp.idle();
		fix(47.5, 11.0, 600);
		fix(47.501, 11.0, 620);
		fix(47.502, 11.001, 615);
		t.onOptionsItemSelected(item(R.id.trackingtab_menu_map));
		TestApp.waitFor(() -> map(t).getPolylines().size() == 1 && map(t).getPolylines().get(0).getPoints().size() == 3);
		t.onOptionsItemSelected(item(R.id.trackingtab_menu_statistic));
		TestApp.idle();
		String html = shadowOf((WebView) t.getView().findViewById(R.id.detailsWebView)).getLastLoadDataWithBaseURL().data;
		// 245 m is the same distance as in recordNewTrack; 600 and 620 are the lowest and highest
		// of the three elevations.
		assertTrue(html, html.contains("<h2>Statistikrunde</h2>") && html.contains("<td>245 m</td>") && html.contains("<td>600 m / 620 m</td>"));
		// a rise within 50 m of an interval's first point counts in full
		fix(47.50202, 11.001, 619);
		t.onOptionsItemSelected(item(R.id.trackingtab_menu_map));
		// The new fix is 0.00002° of latitude (about 2 m) from the previous one and 4 m higher
		// (615 to 619), and the row then reads 4 m / 0 m.
		TestApp.waitFor(() -> map(t).getPolylines().get(0).getPoints().size() == 4);
		t.onOptionsItemSelected(item(R.id.trackingtab_menu_statistic));
		TestApp.idle();
		html = shadowOf((WebView) t.getView().findViewById(R.id.detailsWebView)).getLastLoadDataWithBaseURL().data;
		assertTrue(html, html.contains("<td>4 m / 0 m</td>"));
	}

	/** A GPX file another app left in the tracks folder. */
	static void saved(String file, String title) throws Exception {
		// An empty name yields the tracks folder itself.
		tracks("").mkdirs();
		// The file name differs from the title in the name element, so the list checks show the
		// element's text is what gets displayed.
		Files.write(tracks(file).toPath(), ("<gpx><trk><name>" + title + "</name><trkseg><trkpt lat=\"47.5\" lon=\"11.0\"><ele>600</ele></trkpt>"
				+ "<trkpt lat=\"47.501\" lon=\"11.0\"><ele>610</ele></trkpt></trkseg></trk></gpx>").getBytes("UTF-8"));
	}

	@Test
	public void myTracksListDeleteOpenMailAndSaveOffline() throws Exception {
		// Both files are written before start, so the list finds them when it first loads.
		saved("Runde_ See.gpx", "Runde: See");
		saved("Alte_ Runde.gpx", "Alte: Runde");
		a = TestApp.start();
		DetailListTabFragment tracksList = (DetailListTabFragment) openRow("Meine Tracks");
		ListView list = list(tracksList.getView());
		TestApp.waitFor(() -> row(list, "Alte: Runde") >= 0 && row(list, "Runde: See") >= 0);
		tracksList.onOptionsItemSelected(item(R.id.detaillistfragment_menu_edit));
		((CheckBox) TestApp.find(list.getChildAt(row(list, "Alte: Runde")), v -> v instanceof CheckBox)).setChecked(true);
		press("Löschen");
		assertEquals(-1, row(list, "Alte: Runde"));
		// Deleting removes only the chosen track's GPX file and its .tour folder; the other track
		// stays.
		assertTrue(!tracks("Alte_ Runde.gpx").exists() && !tracks("Alte_ Runde.tour").exists() && tracks("Runde_ See.gpx").exists());

		TrackingTabFragment t = (TrackingTabFragment) click("Runde: See");
		TestApp.waitFor(() -> map(t).getPolylines().size() == 1);
		// Polls, because the menu action may only take effect once the screen has loaded; the
		// first activity it starts is the one examined.
		TestApp.waitFor(() -> t.onOptionsItemSelected(item(R.id.details_menu_per_email_verschicken)) && shadowOf(a).peekNextStartedActivity() != null);
		Intent mail = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND_MULTIPLE + " message/rfc822", mail.getAction() + " " + mail.getType());
		// The attachments are the GPX file and a Statistik.html generated beside it; spaces are
		// encoded in the URIs, so they are decoded before comparing.
		assertEquals("[file://" + tracks("Runde_ See.gpx") + ", file://" + tracks("Statistik.html") + "]",
				mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM).toString().replace("%20", " "));
		assertTrue(new String(Files.readAllBytes(tracks("Statistik.html").toPath()), "UTF-8").contains("<h2>Runde: See</h2>"));

		// Registers a filesystem of 1 << 20 blocks, all free and available, for external storage,
		// so a free-space query there reports room.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 20, 1 << 20);
		t.onOptionsItemSelected(item(R.id.details_menu_offline_speichern));
		// Saving offline asks for confirmation first; success is shown only through the toast.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestApp.waitFor(() -> "Download erfolgreich!".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void importGpxFromAnotherAppAtStartThenRecordOn() throws Exception {
		File in = new File(Environment.getExternalStorageDirectory(), "Download/runde.gpx");
		in.getParentFile().mkdirs();
		// The file has a waypoint with a fractional elevation, one without elevation, and a track
		// point lacking elevation.
		Files.write(in.toPath(), ("<gpx><wpt lat=\"47.51\" lon=\"11.01\"><name>Hütte</name><ele>1210.5</ele></wpt><wpt lat=\"47.52\" lon=\"11.02\"><name>Quelle</name></wpt>"
				+ "<trk><name>Runde am See</name><trkseg>"
				+ "<trkpt lat=\"47.5\" lon=\"11.0\"><ele>512.3</ele><time>2026-06-01T08:00:00Z</time></trkpt>"
				+ "<trkpt lat=\"47.501\" lon=\"11.0\"><time>2026-06-01T08:10:00Z</time></trkpt></trkseg></trk></gpx>").getBytes("UTF-8"));
		// Opening the file through a view intent at start must switch to tab 1 and show the track.
		a = TestApp.start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(in)));
		TestApp.waitFor(() -> shown() instanceof TrackingTabFragment);
		TrackingTabFragment t = (TrackingTabFragment) shown();
		assertEquals(1, a.getSupportActionBar().getSelectedNavigationIndex());
		TestApp.waitFor(() -> map(t).getPolylines().size() == 1);
		assertEquals(2, map(t).getPolylines().get(0).getPoints().size());
		// The screen's texts begin with the track name taken from the file.
		assertTrue(TestApp.texts(t.getView()).startsWith("Runde am See"));

		button(t, R.id.btnTrackRecordStart).performClick();
		TestApp.idle();
		// Item 1 continues the imported track, so the new fix is appended and the file keeps the
		// track's name.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		fix(47.502, 11.001, 530);
		stop(t);
		TestApp.waitFor(() -> gpx("Runde am See.gpx").contains("<ele>530</ele>"));
		String gpx = gpx("Runde am See.gpx");
		// Waypoint elevation 1210.5 is written as 1210, track point elevation 512.3 is kept, and
		// the point without elevation is written with no ele element, straight followed by its
		// time.
		assertTrue(gpx, gpx.contains("<ele>1210</ele></wpt>") && gpx.contains("<ele>512.3</ele>\n<time>2026-06-01T08:00:00Z</time>")
				&& gpx.contains("<trkpt lat=\"47.501\" lon=\"11.0\">\n<time>2026-06-01T08:10:00Z</time>") && !gpx.contains(String.valueOf(Integer.MAX_VALUE)));
		// the point without elevation counts in neither the lowest nor the highest
		t.onOptionsItemSelected(item(R.id.trackingtab_menu_statistic));
		TestApp.idle();
		String html = shadowOf((WebView) t.getView().findViewById(R.id.detailsWebView)).getLastLoadDataWithBaseURL().data;
		// 512.3 shows as 512 and the new fix 530 is highest, so the pointless elevation plays no
		// part.
		assertTrue(html, html.contains("<td>512 m / 530 m</td>"));
	}
}
