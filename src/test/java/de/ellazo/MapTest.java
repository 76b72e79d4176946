/*
 * Robolectric tests of the map screen: where the camera starts, zoom limits, scale, logo and
 * position texts, location following, fullscreen and compass, the layer dialog, marker clustering
 * in the tour list, and saving a framed area into the offline SQLite tile store, whose SwissTopo
 * tiles are stored encrypted by CryptoUtils. karte() opens the map from the Touren tab and,
 * through showing(), sets container and map, which view, text, logo, zoom, overlay and the camera
 * check all read, so one of the two must run first. Each test starts from a new process with no
 * location. emptyStore() points external storage at the directory holding the tile database and
 * deletes it, so each offline test starts empty.
 */
package de.ellazo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;
import de.ellazo.fragments.DetailListTabFragment;
import de.ellazo.fragments.DetailsTabFragment;
import de.ellazo.maps.MapLayer;
import de.ellazo.maps.MapLayerContainer;
import de.ellazo.maps.MapLayerType;
import de.ellazo.outdoor.R;
import de.ellazo.saveoffline.TileInfo;
import de.ellazo.saveoffline.Util;
import de.ellazo.tileproviders.AlpsteinTileProviderBase;
import de.ellazo.tileproviders.MarkerIconFactory;
import de.ellazo.tileproviders.OAHikingWaysTileProvider;
import de.ellazo.tileproviders.OATileProvider;
import de.ellazo.tileproviders.OSMTileProvider;
import de.ellazo.tileproviders.SwissTopoTileProvider;
import de.ellazo.utils.CryptoUtils;

/** The map, its layers and offline map areas. */
@RunWith(RobolectricTestRunner.class)
public class MapTest {

	private MainActivity a;
	private Fragment gmap, container;
	private GoogleMap map;

	/**
	 * The new process discards state and singletons an earlier test left behind.
	 */
	@Before
	public void freshProcess() throws Exception {
		TestApp.newProcess();
		LocationManagement.CURRENT_LOCATION = null;
	}

	/** Touren → "Karte". */
	private void karte() {
		TestApp.tab(a, 1).getView().findViewById(R.id.btn_karte).performClick();
		TestApp.idle();
		// gmap is the fragment the Touren stack now shows; its child tagged "Map" holds the map,
		// and gmap also receives the menu calls in saveArea.
		gmap = TestApp.shown(a.getAdapter().getItem(1));
		showing(gmap.getChildFragmentManager().findFragmentByTag("Map"));
	}

	private void showing(Fragment mapContainer) {
		container = mapContainer;
		// The map fragment is found by tag inside the container, which may be the Karte screen or
		// a list's map tab.
		map = ((SupportMapFragment) container.getChildFragmentManager().findFragmentByTag("mapFragment")).getMap();
	}

	private View view(int id) {
		return container.getView().findViewById(id);
	}

	private String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	private int logo() {
		// The resource id the logo's background was created from, so a change of logo shows up as
		// a different drawable id.
		return shadowOf(view(R.id.imgMapLogo).getBackground()).getCreatedFromResId();
	}

	private void assertCamera(double lat, double lon, float zoom) {
		CameraPosition c = map.getCameraPosition();
		// Coordinates are compared to within 1e-6 degrees, the zoom exactly.
		assertEquals(lat, c.target.latitude, 1e-6);
		assertEquals(lon, c.target.longitude, 1e-6);
		assertEquals(zoom, c.zoom, 0);
	}

	private float zoom(float z) {
		// The camera move is followed by idling so the app can correct the zoom; the returned
		// value is the corrected one, e.g. 20 comes back as 17.
		map.moveCamera(CameraUpdateFactory.zoomTo(z));
		TestApp.idle();
		return map.getCameraPosition().zoom;
	}

	private TileProvider overlay(int i) {
		// Overlays are indexed in map order; in these tests index 0 is the OpenStreetMap sub layer
		// beneath the main layer.
		return map.getTileOverlays().get(i).getTileProvider();
	}

	private static Tile tile(TileProvider p, double lat, double lon, int z) {
		// Converts the coordinate to tile x and y at zoom z, so tests can name tiles by place.
		TileInfo t = Util.getMapTileFromCoordinates(lat, lon, z);
		return p.getTile(t.x, t.y, z);
	}

	private static LocationManager gps() {
		return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
	}

	private static Location location(double lat, double lon, float bearing) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		// The altitude 1234.4 is shown as "(1234)" in the position text.
		l.setAltitude(1234.4);
		l.setBearing(bearing);
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		return l;
	}

	@Test
	public void mapStartsAtTheStartPointWithItsLayersScaleAndLogoAndKeepsTheZoomInTheLayersRange() throws Exception {
		a = TestApp.start();
		karte();
		// Without a location the map starts at 47.5, 11.0 at zoom 12.
		assertCamera(47.5, 11.0, 12);
		assertEquals(GoogleMap.MAP_TYPE_NONE, map.getMapType());
		// "Outdoor-Karte Sommer" with its OpenStreetMap sub layer drawn beneath
		assertEquals(2, map.getTileOverlays().size());
		assertTrue(overlay(0) instanceof OSMTileProvider);
		assertTrue(overlay(1) instanceof OATileProvider);
		assertTrue(tile(overlay(1), 47.5, 11.0, 12).data.length > 0);
		assertEquals("1553 m", text(R.id.tvMapScale));
		assertEquals("", text(R.id.tvLocationDegrees));
		assertEquals(R.drawable.img_logo_outdooractive, logo());
		// The zoom is kept between 3 and 17: 12.4 gives 12, 20 gives 17 and 1 gives 3; at zoom 3
		// the logo changes.
		assertEquals(12, zoom(12.4f), 0);
		assertEquals(17, zoom(20), 0);
		assertEquals(3, zoom(1), 0);
		assertEquals(R.drawable.img_logo_naturalearth, logo());
	}

	@Test
	public void mapStartsAtTheUserAndTheLocationButtonFollowsGpsUnlessGpsIsOff() throws Exception {
		a = TestApp.start();
		LocationManagement.CURRENT_LOCATION = location(47.25, 11.5, 0);
		karte();
		// With a location the map starts there at zoom 15.
		assertCamera(47.25, 11.5, 15);
		// 47.25 becomes 47° 15' N and 11.5 becomes 11° 30' O, followed by the rounded altitude.
		assertEquals("47° 15' 0\" N, 11° 30' 0\" O (1234)", text(R.id.tvLocationDegrees));
		view(R.id.btnLocation).performClick();
		// While following, a new fix moves the camera to it and turns the map to the fix's bearing
		// of 30.
		shadowOf(gps()).simulateLocation(location(47.3, 11.6, 30));
		TestApp.idle();
		assertCamera(47.3, 11.6, 15);
		assertEquals(30, map.getCameraPosition().bearing, 0);
		view(R.id.btnLocation).performClick();
		shadowOf(gps()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		view(R.id.btnLocation).performClick();
		// After GPS is disabled the click only shows this toast.
		assertEquals("GPS nicht verfügbar", ShadowToast.getTextOfLatestToast());
	}

	private boolean fullscreen() {
		// Fullscreen is read from the window's FLAG_FULLSCREEN bit.
		return (a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
	}

	/** After the bar's animation. */
	private boolean barShown() {
		// Advances the main looper a second so the bar's show or hide animation has finished
		// before isShowing is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		return a.getSupportActionBar().isShowing();
	}

	@Test
	public void fullscreenHidesTheBarUntilToggledOrBackAndTheCompassShowsTheHeading() throws Exception {
		a = TestApp.start();
		SensorManager sensors = (SensorManager) a.getSystemService(Context.SENSOR_SERVICE);
		Sensor orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
		shadowOf(sensors).addSensor(orientation);
		karte();
		view(R.id.btnFullscreen).performClick();
		assertTrue(fullscreen());
		assertFalse(barShown());
		view(R.id.btnFullscreen).performClick();
		assertFalse(fullscreen());
		assertTrue(barShown());
		view(R.id.btnFullscreen).performClick();
		// Back while fullscreen leaves fullscreen and shows the bar again.
		a.onBackPressed();
		assertFalse(fullscreen());
		assertTrue(barShown());

		karte();
		ViewGroup root = (ViewGroup) container.getView();
		int children = root.getChildCount();
		view(R.id.btnCompass).performClick();
		// The compass is added as a new last child of the map container, at index children.
		View compass = root.getChildAt(children);
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(orientation)
				.setValues(new float[] { 100.7f, 0, 0 }).build());
		assertEquals("O\n100°\n", TestApp.texts(compass));
		compass.performClick();
		// Clicking the compass removes it and unregisters every sensor listener.
		assertEquals(children, root.getChildCount());
		assertTrue(shadowOf(sensors).getListeners().isEmpty());
	}

	/** Opens the layer dialog, clicks the flat list positions (groups, or children of expanded groups) and cancels it. */
	private void layers(int expand, int... positions) {
		view(R.id.btnLayer).performClick();
		TestApp.idle();
		Dialog d = ShadowDialog.getLatestDialog();
		ExpandableListView list = find(d.getWindow().getDecorView(), ExpandableListView.class);
		if (expand >= 0) {
			// Expanding is done by the row's own selection button, not by a group click.
			list.getChildAt(expand).findViewById(R.id.mapSelectionButton).performClick();
			TestApp.idle();
		}
		for (int p : positions) {
			// Positions are indices among the list's current child views, so after expanding group
			// 0 its sub layers follow at positions 1 to 4.
			list.performItemClick(list.getChildAt(p), p, p);
			TestApp.idle();
		}
		// Canceling the dialog is what applies the selection in these tests.
		d.cancel();
		TestApp.idle();
	}

	@Test
	public void layerDialogSwitchesBaseMapAndOverlaysAndTheAreaBoundLayersServeOnlyTheirArea() throws Exception {
		a = TestApp.start();
		karte();
		StringBuilder titles = new StringBuilder();
		MapLayerContainer layers = MapLayerContainer.instance(a);
		for (int i = 0; i < layers.getLayerCount(); i++) {
			MapLayer l = layers.getLayer(i);
			titles.append(l.getTitle()).append(l.getSubLayerCount() > 0 ? " " + l.getSubLayerCount() : "").append('\n');
		}
		// Six layers with sub-layer counts after the titles: Outdoor-Karte Sommer has 4 and
		// SwissTopo 1.
		assertEquals("Outdoor-Karte Sommer 4\nOpenStreetMap Sommer\nSwissTopo 1\nGoogle Maps\nGoogle Satellit\nGoogle Gelände\n", titles.toString());

		layers(-1, 3);
		// Position 3 is Google Maps: a native map type with no tile overlays.
		assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.getMapType());
		assertTrue(map.getTileOverlays().isEmpty());
		assertEquals(R.drawable.img_logo_google, logo());

		layers(-1, 2);
		assertEquals(GoogleMap.MAP_TYPE_NONE, map.getMapType());
		assertTrue(overlay(0) instanceof OSMTileProvider);
		assertTrue(overlay(1) instanceof SwissTopoTileProvider);
		// SwissTopo only in Switzerland, OpenStreetMap only outside it
		assertSame(TileProvider.NO_TILE, tile(overlay(1), 47.5, 11.0, 12));
		assertTrue(tile(overlay(1), 46.95, 7.45, 12).data.length > 0);
		assertTrue(tile(overlay(0), 47.5, 11.0, 12).data.length > 0);
		assertSame(TileProvider.NO_TILE, tile(overlay(0), 46.95, 7.45, 12));

		// Outdoor-Karte Sommer plus its Wanderwegenetz (third sub layer)
		layers(0, 0, 3);
		assertEquals(3, map.getTileOverlays().size());
		assertTrue(overlay(1) instanceof OATileProvider);
		assertTrue(overlay(2) instanceof OAHikingWaysTileProvider);
		// OpenStreetMap is left out where the own map covers the area
		assertSame(TileProvider.NO_TILE, tile(overlay(0), 47.5, 11.0, 12));
		// The same sub layer still serves tiles at a coordinate outside the area the own map
		// covers.
		assertTrue(tile(overlay(0), 48.85, 2.35, 12).data.length > 0);
	}

	@SuppressWarnings("unchecked")
	private static <T> T find(View v, Class<T> c) {
		// Unlike the visibility-filtered find in DetailsTest, any view of the class matches.
		return (T) TestApp.find(v, c::isInstance);
	}

	/** Clicks the row at the position of the list the Touren stack shows. */
	private Fragment row(int position) throws Exception {
		Fragment f = TestApp.shown(a.getAdapter().getItem(1));
		ListView list = find(f.getView(), ListView.class);
		// Footer rows are not counted, so the wait ends only once position names a real element.
		TestApp.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() - list.getFooterViewsCount() > position);
		// getChildAt counts visible children, which matches the adapter position only while the
		// list is not scrolled.
		list.performItemClick(list.getChildAt(position), position, position);
		TestApp.idle();
		return TestApp.shown(a.getAdapter().getItem(1));
	}

	private Marker marker(String title) {
		for (Marker m : map.getMarkers())
			if (title == null ? m.getTitle() == null : title.equals(m.getTitle()))
				return m;
		return null;
	}

	@Test
	public void listMapClustersTheToursAndAMarkersInfoWindowOpensItsDetails() throws Exception {
		a = TestApp.start();
		TestApp.tab(a, 1).getView().findViewById(R.id.btn_touren).performClick();
		TestApp.idle();
		row(1); // Wandern
		DetailListTabFragment list = (DetailListTabFragment) row(1); // Wanderung
		TestApp.waitFor(() -> list.getCurrentListElements().size() == 2);
		// Switches the list fragment to its map tab; showing() then retargets container and map to
		// the map inside it.
		list.onOptionsItemSelected(new RoboMenuItem(R.id.detaillist_menu_map));
		TestApp.idle();
		showing(list.getChildFragmentManager().findFragmentById(R.id.realtabcontent));
		TestApp.waitFor(() -> map.getMarkers().size() == 2);
		// Both tours are shown as separate markers at zoom 14.
		assertEquals(14, map.getCameraPosition().zoom, 0);

		zoom(10);
		// At zoom 10 the two tours merge into one untitled cluster marker labelled "2".
		TestApp.waitFor(() -> map.getMarkers().size() == 1);
		Marker cluster = marker(null);
		assertSame(MarkerIconFactory.newClusterMarkerIcon("2"), cluster.getIcon());
		// Clicking a cluster consumes the click and zooms in to 11, where the markers separate
		// again.
		assertTrue(map.performMarkerClick(cluster));
		TestApp.idle();
		assertEquals(11, map.getCameraPosition().zoom, 0);
		TestApp.waitFor(() -> map.getMarkers().size() == 2);
		Marker alm = marker("Almwanderung zur Sonnenalm");
		assertSame(MarkerIconFactory.newCategoryMarkerIcon("hiking"), alm.getIcon());
		// A tour marker click is not consumed, so the default behaviour shows its info window.
		assertFalse(map.performMarkerClick(alm));
		assertTrue(alm.isInfoWindowShown());
		map.performInfoWindowClick(alm);
		TestApp.idle();
		Fragment details = TestApp.shown(a.getAdapter().getItem(1));
		assertTrue(details instanceof DetailsTabFragment);
		assertTrue(TestApp.texts(details.getView()).startsWith("Almwanderung zur Sonnenalm\n"));
	}

	/** Menu "Offline speichern", then the action "Speichern"; returns the toast that ends the download. */
	private String saveArea() throws Exception {
		// Counting toasts before the action lets the wait end on the toast that ends this
		// download, not on one shown earlier.
		int toasts = ShadowToast.shownToastCount();
		gmap.onOptionsItemSelected(new RoboMenuItem(R.id.mapactivity_menu_edit));
		TestApp.idle();
		// The save button lives in the action mode bar on the window's decor view, not in the map
		// container.
		a.getWindow().getDecorView().findViewById(R.id.mapactivity_actionmode_save).performClick();
		TestApp.waitFor(() -> ShadowToast.shownToastCount() > toasts);
		return ShadowToast.getTextOfLatestToast();
	}

	/** Takes the provider's tile server out of reach. */
	private static TileProvider offline(TileProvider p) {
		// Both field names are read by reflection, so renaming either field in the provider
		// classes breaks these tests.
		ReflectionHelpers.setField(ReflectionHelpers.getField(p, "mUrlTileProvider"), "mBaseUrl", "file:/offline/%d/%d/%d/%d.png");
		return p;
	}

	/** An empty offline tile store on a mounted SD card. */
	private static File emptyStore() {
		// The tile providers fix the store's path when their class loads, perhaps in an earlier test.
		File store = new File((String) ReflectionHelpers.getStaticField(AlpsteinTileProviderBase.class, "DATABASE_PATH"));
		// The database sits two levels below the directory made to act as the SD card.
		File sdcard = store.getParentFile().getParentFile();
		sdcard.mkdirs();
		// Removing a store left by an earlier test makes the tile checks start from an empty
		// database.
		store.delete();
		ShadowEnvironment.setExternalStorageDirectory(sdcard.toPath());
		// 100000 blocks, all free, so the download's space check passes.
		ShadowStatFs.registerStats(sdcard, 100000, 100000, 100000);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		return store;
	}

	@Test
	public void framedAreaIsSavedOfflineAndTheMapThenReadsItWithoutTheServer() throws Exception {
		File store = emptyStore();
		a = TestApp.start();
		karte();
		zoom(17);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		// With the card removed the save fails with this toast before any tile is fetched.
		assertEquals("Download fehlgeschlagen. Es konnte keine SD-Karte gefunden werden.", saveArea());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		assertEquals("Download erfolgreich!", saveArea());
		// The layer button is visible again once the save action mode has ended.
		assertTrue(view(R.id.btnLayer).isShown());

		SQLiteDatabase db = SQLiteDatabase.openDatabase(store.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		// One row per provider name, sorted, lists which layers the area was saved for.
		Cursor c = db.rawQuery("SELECT provider FROM tiles GROUP BY provider ORDER BY provider", null);
		StringBuilder providers = new StringBuilder();
		while (c.moveToNext())
			providers.append(c.getString(0)).append(' ');
		c.close();
		assertEquals("ALPSTEIN_OSM OA_CYCLE_WAYS_LAYER OA_GRADIENT_DEGREES_LAYER OA_HIKING_WAYS_LAYER OUTDOORACTIVE_SUMMER ", providers.toString());

		// The map opened again reads the saved tiles.
		a.onBackPressed();
		karte();
		TileProvider oa = offline(overlay(1));
		Tile saved = tile(oa, 47.5, 11.0, 16);
		assertTrue(saved.data.length > 0);
		// A tile outside the saved area, with the server out of reach, comes back null.
		assertNull(tile(oa, 47.6, 11.0, 16));
		db.close();
	}

	@Test
	public void swissTopoAreaIsSavedOverHttpsEncryptedAndTheMapReadsItBackWithoutTheServer() throws Exception {
		File store = emptyStore();
		a = TestApp.start();
		karte();
		layers(-1, 2);
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(46.95, 7.45), 17));
		TestApp.idle();
		assertEquals("Download erfolgreich!", saveArea());

		TileInfo bern = Util.getMapTileFromCoordinates(46.95, 7.45, 12);
		// Packs zoom, x and y into one key as (z * 4096 + x) * 4096 + y; at zoom 12 x and y run
		// from 0 to 4095 and fit the 12 bits each shift leaves.
		long key = (((12L << 12) + bern.x) << 12) + bern.y;
		byte[] served;
		// Fetches the same tile straight from the SwissTopo base URL, filling its four
		// placeholders with 0, zoom, x and y.
		try (InputStream in = new URL(String.format(MapLayerType.SWISSTOPO.getBaseUrl(), 0, 12, bern.x, bern.y)).openStream()) {
			served = in.readAllBytes();
		}
		SQLiteDatabase db = SQLiteDatabase.openDatabase(store.getPath(), null, SQLiteDatabase.OPEN_READONLY);
		Cursor c = db.rawQuery("SELECT tile FROM tiles WHERE provider = 'SWISSTOPO' AND key = " + key, null);
		assertTrue(c.moveToFirst());
		byte[] stored = c.getBlob(0);
		c.close();
		db.close();
		// The stored blob must differ from the served bytes yet decrypt to them with the install's
		// key.
		assertFalse(Arrays.equals(served, stored));
		assertArrayEquals(served, CryptoUtils.getInstance().decryptData(stored));
		// The map opened again reads the saved tiles.
		a.onBackPressed();
		karte();
		// With the server out of reach the provider must decrypt the stored tile itself to return
		// the served bytes.
		assertArrayEquals(served, tile(offline(overlay(1)), 46.95, 7.45, 12).data);
	}

	@Test
	public void coordinateDegreesKeepEveryDigitAndTheSign() {
		LocationManagement l = LocationManagement.instance();
		// Fractions become minutes: 8.5 gives 8° 30'.
		assertEquals("8° 30' 0\"", l.getCoordinateDegreesString(8.5));
		assertEquals("47° 15' 0\"", l.getCoordinateDegreesString(47.25));
		assertEquals("123° 45' 0\"", l.getCoordinateDegreesString(123.75));
		assertEquals("-47° 15' 0\"", l.getCoordinateDegreesString(-47.25));
		// The sign is kept even when the whole degrees are 0: -0.5 gives -0° 30'.
		assertEquals("-0° 30' 0\"", l.getCoordinateDegreesString(-0.5));
	}
}
