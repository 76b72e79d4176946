/*
 * Robolectric tests that start MainActivity and drive its Touren, Ausrüstung and Mehr tabs by
 * clicking views found by their visible text. They then check the screen each tab stack shows, the
 * intents the activity starts, contact writes, notifications, WebView loads and files on disk. The
 * click helpers idle the main looper after each click so fragment transactions are committed
 * before the next lookup. LocationManagement.CURRENT_LOCATION is a static shared by every test in
 * the process, so a test that sets it relies on the reset after each test. gpsFix feeds fixes
 * straight into LocationManagement's GPS listener through reflection, with no location provider
 * involved.
 */
package de.ellazo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import android.app.Application;
import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import de.ellazo.fragments.DetailsTabFragment;
import de.ellazo.fragments.TourenStackFragment;
import de.ellazo.outdoor.R;

/** Ausrüstung, Tools, fitness pages, the Mehr tab, offline storage and the parts nothing started. */
@RunWith(RobolectricTestRunner.class)
public class MoreJobsTest {

	@After
	public void reset() {
		// Without this reset, the position set by the emergency-call test would leak into later
		// tests running in the same process.
		LocationManagement.CURRENT_LOCATION = null;
	}

	/** The first clickable view under v that shows the text as one of its lines. */
	private static View find(View v, String text) {
		// Wrapping both sides in newlines matches whole lines only. For example, texts
		// "Wandern\nAusrüstung\n" match "Ausrüstung" but not "Ausrüst", because TestApp.texts ends
		// every line with a newline.
		return TestApp.find(v, x -> x.hasOnClickListeners() && ("\n" + TestApp.texts(x)).contains("\n" + text + "\n"));
	}

	/** Clicks the row or button showing the text in the screen the stack shows, and returns the screen shown then. */
	static View click(Fragment stack, String text) {
		// The screen is looked up again on each call, because an earlier click may have pushed a
		// new fragment onto the stack.
		View v = find(TestApp.shown(stack).getView(), text);
		assertNotNull(text, v);
		v.performClick();
		// Idling runs the pending fragment transaction, so the screen returned below is the one
		// the click opened.
		TestApp.idle();
		return TestApp.shown(stack).getView();
	}

	/** Clicks the row of the Mehr list with the label. */
	private static void item(Fragment stack, String label) {
		// The label is compared with equals against the adapter's items, so those items must be
		// the plain label strings. Every matching row is clicked, and if nothing matches nothing
		// happens and no assertion fails here.
		ListView list = (ListView) TestApp.shown(stack).getView().findViewById(R.id.tourenempfehlungen_listview);
		for (int p = 0; p < list.getAdapter().getCount(); p++)
			if (label.equals(list.getAdapter().getItem(p)))
				list.performItemClick(null, p, p);
		TestApp.idle();
	}

	/** Leaving for another app and coming back. */
	private static void pauseAndResume(MainActivity a) {
		// The activity's Instrumentation is taken by reflection so its pause and resume callbacks
		// run in order, as when the user leaves for another app and returns.
		Instrumentation in = ReflectionHelpers.getField(a, "mInstrumentation");
		in.callActivityOnPause(a);
		in.callActivityOnResume(a);
		TestApp.idle();
	}

	private static String url(View screen, int webViewId) {
		// Returns the last URL handed to loadUrl on that WebView, or null if none was loaded.
		return shadowOf((WebView) screen.findViewById(webViewId)).getLastLoadedUrl();
	}

	@Test
	public void ausruestungOpensTheChecklistOfAnActivityAndCategoryAndALeafItsShopPage() throws Exception {
		MainActivity a = TestApp.start();
		// Item 3 is the Ausrüstung tab's stack. It is fetched before switching so it can be driven
		// after the pager moves there.
		Fragment stack = a.getAdapter().getItem(3);
		TestApp.tab(a, 1);
		click(a.getAdapter().getItem(1), "Ausrüstung");
		// The Ausrüstung button on the Touren tab changes the pager to page 3 instead of pushing a
		// screen onto the Touren stack.
		assertEquals(3, a.getAdapter().getmViewPager().getCurrentItem());
		assertEquals("Wandern\nAusrüstung\nBekleidung\nSonstiges\n", TestApp.texts(click(stack, "Wandern")));
		View list = click(stack, "Ausrüstung");
		assertTrue(TestApp.texts(list).startsWith("Wandern -> Ausrüstung\nTeleskopstöcke\nRucksack\n"));
		// The checklist screen shows an introduction page from the app's assets for the chosen
		// activity and category.
		assertEquals("file:///android_asset/EinleitungWandernAusruestung.html", url(list, R.id.ausruestung_image));
		click(stack, "Rucksack");
		Intent shop = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, shop.getAction());
		// Only the end of the shop link is checked, so the test does not depend on the host the
		// link starts with.
		assertTrue(shop.getDataString(), shop.getDataString().endsWith("BrowseByName?CategoryName=sh13261331"));
		a.onBackPressed();
		// Back after opening the shop returns to the category list, not to the checklist.
		assertEquals("Wandern\nAusrüstung\nBekleidung\nSonstiges\n", TestApp.texts(TestApp.shown(stack).getView()));
	}

	@Test
	public void compassTurnsWithTheSensorAndReleasesItAndTheOrientationOnBack() throws Exception {
		MainActivity a = TestApp.start();
		SensorManager sensors = (SensorManager) a.getSystemService(Context.SENSOR_SERVICE);
		// The orientation sensor is registered before the compass opens, so the compass has a
		// sensor to listen to.
		Sensor orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
		shadowOf(sensors).addSensor(orientation);
		Fragment stack = TestApp.tab(a, 1).getParentFragment();
		click(stack, "Tools");
		View compass = click(stack, "Kompass");
		// A heading of 100.7 degrees is sent as the first value; the other two values are zero.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(orientation)
				.setValues(new float[] { 100.7f, 0, 0 }).build());
		// 100.7 is shown as the whole number 100° with the direction letter O. The compass view
		// stores the negated whole angle, -100.
		assertEquals("O\n100°\n", TestApp.texts(compass));
		assertEquals(-100f, (Float) ReflectionHelpers.getField(compass.findViewById(R.id.compassLayerCompassView), "mCurrentAngle"), 0);
		// The compass locks the screen to portrait while it is open.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, a.getRequestedOrientation());
		a.onBackPressed();
		TestApp.idle();
		// Going back must unregister the sensor listener and release the portrait lock.
		assertTrue(shadowOf(sensors).getListeners().isEmpty());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, a.getRequestedOrientation());
	}

	@Test
	public void emergencyCallShowsTheCoordinatesWritesThemAsContactAndDials112() throws Exception {
		Location fix = new Location("gps");
		fix.setLatitude(47.5);
		fix.setLongitude(11.0);
		// The position is set before start so the Notruf screen shows it at once. 47.5° becomes
		// 47° 30' 0" (0.5° = 30 minutes), and 11.0° becomes 11° 0' 0".
		LocationManagement.CURRENT_LOCATION = fix;
		MainActivity a = TestApp.start();
		Fragment stack = TestApp.tab(a, 1).getParentFragment();
		click(stack, "Tools");
		View call = click(stack, "Notruf");
		assertEquals("Im Notfall wählen Sie die europaweite Notrufnummer ( \u260e 112).\nIhre aktuelle Position:\n47° 30' 0\" N, 11° 0' 0\" O\nNotruf wählen\n",
				TestApp.texts(call));
		click(stack, "Notruf wählen");
		// The contact is written as a batch of content provider operations. They are turned into a
		// string so the stored values can be searched.
		String contact = shadowOf(a.getContentResolver()).getContentProviderOperations(ContactsContract.AUTHORITY).toString();
		assertTrue(contact, contact.contains("data1=47° 30' 0\" N, 11° 0' 0\" O}") && contact.contains("data1=112, data2=3"));
		Intent dial = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:112", dial.getDataString());
		// After a pause and resume, the screen still begins with the same emergency text.
		pauseAndResume(a);
		assertTrue(TestApp.texts(call).startsWith("Im Notfall wählen Sie die europaweite Notrufnummer ( \u260e 112).\nIhre"));
		// without a position 112 is still dialled, only no contact is written
		LocationManagement.CURRENT_LOCATION = null;
		shadowOf((LocationManager) a.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		// The number of operations is recorded before the second call, to prove that dialling
		// without a position writes nothing new.
		int written = shadowOf(a.getContentResolver()).getContentProviderOperations(ContactsContract.AUTHORITY).size();
		pauseAndResume(a);
		click(stack, "Notruf wählen");
		assertEquals("tel:112", shadowOf(a).getNextStartedActivity().getDataString());
		assertEquals(written, shadowOf(a.getContentResolver()).getContentProviderOperations(ContactsContract.AUTHORITY).size());
	}

	@Test
	public void fitnessPartsOpenTheirPagesFromTheAssets() throws Exception {
		MainActivity a = TestApp.start();
		Fragment stack = TestApp.tab(a, 1).getParentFragment();
		View overview = click(stack, "Fit für draußen");
		assertTrue(TestApp.texts(overview).endsWith("Teil 1 - Rumpf\nTeil 2 - Beine\nTeil 3 - Koordination\nÜber Eva Walkner\nDownload Laufsport App\n"));
		// Each part of the fitness series opens its own asset page in the screen's WebView.
		assertEquals("file:///android_asset/beine.html", url(click(stack, "Teil 2 - Beine"), R.id.fit_fuer_den_berg_webview));
		a.onBackPressed();
		TestApp.idle();
		click(stack, "Download Laufsport App");
		// The download entry opens the store page of the app through a market link.
		assertEquals("market://details?id=de.ellazo", shadowOf(a).getNextStartedActivity().getDataString());
		pauseAndResume(a);
		// After a resume, the layout still holds the five entries, so resuming does not add rows a
		// second time.
		assertEquals(5, ((ViewGroup) TestApp.shown(stack).getView().findViewById(R.id.fit_fuer_den_berg_linearlayout)).getChildCount());
	}

	@Test
	public void mehrOpensTheInfoPagesThePartnerAppsAndSharesTheApp() throws Exception {
		MainActivity a = TestApp.start();
		Fragment stack = a.getAdapter().getItem(4);
		TestApp.tab(a, 4);
		item(stack, "Impressum");
		View page = TestApp.shown(stack).getView();
		assertEquals("Impressum\n", TestApp.texts(page));
		assertEquals("file:///android_asset/Impressum.html", url(page, R.id.additional_information_webview));
		a.onBackPressed();
		TestApp.idle();
		item(stack, "Weitere Apps");
		assertEquals("https://m.outdoorshop.example/service/shop-apps", url(TestApp.shown(stack).getView(), R.id.sps_apps_webview));
		// The partner-apps page hides the action bar, and going back shows it again.
		assertFalse(a.getSupportActionBar().isShowing());
		a.onBackPressed();
		TestApp.idle();
		assertTrue(a.getSupportActionBar().isShowing());
		// The share dialog is opened three times, and options 0, 1 and 2 are picked in turn. The
		// started activities are then read back from the shadow's queue in that order.
		for (int share = 0; share < 3; share++) {
			item(stack, "App weiterempfehlen");
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(share);
			TestApp.idle();
		}
		assertEquals("https://twitter.com/intent/tweet?text=" + Uri.encode("EllaZo Outdoor App heruntergeladen! Hol sie dir auch! Events, Kurse, Touren, Equipment. "
				+ "http://play.google.com/store/apps/details?id=de.ellazo.outdoor"), shadowOf(a).getNextStartedActivity().getDataString());
		Intent send = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("http://play.google.com/store/apps/details?id=de.ellazo.outdoor"));
		// The confirmation toast is awaited instead of checked at once, because it may appear only
		// after further work on the looper.
		TestApp.waitFor(() -> "App geteilt.".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void mehrOpensTheEventFeedAsPageInWebViewActivity() throws Exception {
		MainActivity a = TestApp.start();
		TestApp.tab(a, 4);
		item(a.getAdapter().getItem(4), "Event-News");
		Intent feed = shadowOf(a).getNextStartedActivity();
		assertEquals("feed://portal.example/sport/wintersport/events.rss", feed.getStringExtra("url"));
		// Building WebViewActivity from the started intent makes it fetch the feed. It then shows
		// the feed as HTML through loadDataWithBaseURL.
		ShadowWebView web = shadowOf((WebView) Robolectric.buildActivity(WebViewActivity.class, feed).setup().get().findViewById(R.id.webView));
		// The page is loaded asynchronously, so the test polls until data arrives.
		TestApp.waitFor(() -> web.getLastLoadDataWithBaseURL() != null);
		String page = web.getLastLoadDataWithBaseURL().data;
		assertTrue(page, page.contains(">Grundkurs Klettern</h3><br/>am 15.05.2055 um ")
				&& page.contains("<a href=\"http://booking.example/event/801\"><br/>Weitere Informationen...</a>"));
	}

	@Test
	public void offlineStorageShowsWhatIsStoredAndDeletesIt() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File folder = new File(Environment.getExternalStorageDirectory(), "AlpRegio");
		// 3072 bytes shows as 3.0 KB and 2048 bytes as 2.0 KB in the storage summary.
		File tiles = write(new File(folder, "offline_tiles.sqlite"), 3072), image = write(new File(folder, "image.jpg"), 2048);
		MainActivity a = TestApp.start();
		// The file in internal storage must survive the delete, which removes only the external
		// folder's contents.
		File oids = write(new File(a.getFilesDir(), "oids-de-1001"), 10);
		// The DownloadPaused preference is set so the test can check that deleting also clears it.
		a.getSharedPreferences("ApplicationPreferences", Context.MODE_PRIVATE).edit().putInt("DownloadPaused", 2).commit();
		Fragment stack = TestApp.tab(a, 1).getParentFragment();
		View screen = click(stack, "Offline-Inhalte");
		// The sizes are computed in the background, so the text is polled.
		TestApp.waitFor(() -> TestApp.texts(screen).contains("Offline-Karten belegen 3.0 KB Speicherplatz.\nBilder und Medieninhalte belegen 2.0 KB"));
		click(stack, "Offline-Inhalte löschen");
		TestApp.waitFor(() -> TestApp.texts(screen).contains("Offline-Karten belegen 0 Byte Speicherplatz.\nBilder und Medieninhalte belegen 0 Byte"));
		assertFalse(tiles.exists() || image.exists());
		assertTrue(oids.exists());
		assertFalse(a.getSharedPreferences("ApplicationPreferences", Context.MODE_PRIVATE).contains("DownloadPaused"));
	}

	/**
	 * Creates a zero-filled file of exactly size bytes, making the parent folders if needed.
	 */
	private static File write(File f, int size) throws Exception {
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(new byte[size]);
		}
		return f;
	}

	@Test
	public void detailsNoticeTheObjectOnceAFixIsWithin50mAndTheNoticeOpensIt() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		MainActivity a = TestApp.start();
		// what the Start card's click does for its tour (the card picks its tour at random)
		((TourenStackFragment) a.getAdapter().getItem(1)).addFragmentToStack(6, "Talrunde mit dem Mountainbike", false, 10, 0, "104", null, false);
		// Opening the details binds one service connection. The wait ensures the position watch is
		// running before any fixes are sent.
		TestApp.waitFor(() -> shadowOf(app).getBoundServiceConnections().size() == 1);
		NotificationManager notices = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		gpsFix(47.51, 11.0);
		// The first fix, 0.01° of latitude (about 1.1 km) away from the second, posts no
		// notification.
		assertEquals(0, shadowOf(notices).size());
		// The second fix is expected to fall within the 50 m range given in the test's name, and
		// it posts the notice.
		gpsFix(47.5003, 11.0);
		Notification notice = shadowOf(notices).getAllNotifications().get(0);
		assertEquals("Talrunde mit dem Mountainbike", notice.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		Intent open = shadowOf(notice.contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
		// Once the object has been noticed, the service is unbound and its connection appears
		// among the unbound ones.
		assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
		assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
		TestApp.tab(a, 0);
		// The notice's intent is delivered while tab 0 is shown. The activity must switch to the
		// Touren tab and open the details of object 104.
		a.onNewIntent(open);
		TestApp.idle();
		assertEquals(1, a.getSupportActionBar().getSelectedNavigationIndex());
		DetailsTabFragment d = (DetailsTabFragment) TestApp.shown(a.getAdapter().getItem(1));
		TestApp.waitFor(() -> d.getCurrentObjectData() != null);
		assertEquals("104", d.getCurrentObjectData().getId());
	}

	/** An accurate GPS fix as LocationManagement's GPS listener receives it. */
	private static void gpsFix(double lat, double lon) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lon);
		// The accuracy of 10 m makes the fix count as accurate.
		fix.setAccuracy(10);
		// lastGpsFix is reset to -1 before every fix, so consecutive calls in one test find the
		// listener in the same state.
		ReflectionHelpers.setField(LocationManagement.instance(), "lastGpsFix", -1L);
		ReflectionHelpers.<LocationListener> getField(LocationManagement.instance(), "gpsLocationListener").onLocationChanged(fix);
		TestApp.idle();
	}
}
