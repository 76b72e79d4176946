/*
 * Robolectric tests of the Touren tab's category lists. They cover the facts each row shows, the
 * sort and map menu entries, search, the Merkzettel favourites, the background category update and
 * saving checked tours offline. touren() starts MainActivity at most once per test, sets a fixed
 * current location and selects tab 1. open and clickRow walk the menu rows by their text and wait
 * for each list to fill before clicking. list waits until the DetailListFragment in the
 * realtabcontent container has drawn rows. ALM and SEE are the two Wanderung titles, each ending
 * in a newline, so expected texts are built by joining them.
 */
package de.ellazo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.GZIPInputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.internal.view.menu.MenuWrapper;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import de.ellazo.fragments.DetailListFragment;
import de.ellazo.fragments.DetailListTabFragment;
import de.ellazo.fragments.OverflowFragment;
import de.ellazo.fragments.TourenempfehlungenFragment;
import de.ellazo.objects.TourOrPoi;
import de.ellazo.outdoor.R;

/** Touren lists, sorting, search, favourites and saving from a list. */
@RunWith(RobolectricTestRunner.class)
public class TourListsTest {

	static final String ALM = "Almwanderung zur Sonnenalm\n", SEE = "Rundweg am Bergsee\n";

	/**
	 * Set by the first touren() call or directly by a test. It is null at the start of every test,
	 * because JUnit creates a new instance for each test method.
	 */
	private MainActivity a;

	/** The app's singletons live for the process; each test starts the app afresh. */
	@Before
	public void freshProcess() throws Exception {
		TestApp.newProcess();
	}

	/** From the start, the user at 47.5/11.0: the Touren tab's menu (a tap on the shown tab returns to it). */
	private Fragment touren() throws Exception {
		if (a == null)
			a = TestApp.start();
		Location l = new Location("gps");
		l.setLatitude(47.5);
		l.setLongitude(11.0);
		// Set each time the tab is selected, so the distances in the rows and the distance sort
		// always start from 47.5/11.0.
		LocationManagement.CURRENT_LOCATION = l;
		return TestApp.tab(a, 1);
	}

	/** Touren → "Touren" → the rows with the given texts; returns the shown screen. */
	private Fragment open(String... rows) throws Exception {
		touren().getView().findViewById(R.id.btn_touren).performClick();
		for (String row : rows)
			clickRow(row);
		return shown();
	}

	private void clickRow(String row) throws Exception {
		// Waits until the list screen shows the row's text, because the rows come from a
		// background load.
		TestApp.waitFor(() -> shown() instanceof TourenempfehlungenFragment && TestApp.texts(shown().getView()).contains(row + "\n"));
		ListView list = (ListView) shown().getView().findViewById(R.id.tourenempfehlungen_listview);
		// Compares the adapter items, not the drawn texts, and clicks every matching position. A
		// name with no match clicks nothing, so the mistake only shows up in the next wait or
		// assertion.
		for (int i = 0; i < list.getCount(); i++)
			if (row.equals(list.getItemAtPosition(i)))
				list.performItemClick(null, i, i);
		TestApp.idle();
	}

	private Fragment shown() {
		TestApp.idle();
		return TestApp.shown(a.getAdapter().getItem(1));
	}

	/** The sort list the list screen shows, once its rows are drawn. */
	private static DetailListFragment list(DetailListTabFragment t) throws Exception {
		// getChildCount counts rows that are drawn, so this wait also ensures that callers can use
		// getChildAt(0).
		TestApp.waitFor(() -> t.getChildFragmentManager().findFragmentById(R.id.realtabcontent) instanceof DetailListFragment
				&& ((DetailListFragment) t.getChildFragmentManager().findFragmentById(R.id.realtabcontent)).getListView().getChildCount() > 0);
		return (DetailListFragment) t.getChildFragmentManager().findFragmentById(R.id.realtabcontent);
	}

	/**
	 * Reads titles from the adapter items, so it covers every row, drawn or not.
	 */
	private static String titles(DetailListFragment l) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < l.getListView().getCount(); i++)
			b.append(((TourOrPoi) l.getListView().getItemAtPosition(i)).getTitle()).append('\n');
		return b.toString();
	}

	private static void menu(Fragment f, int id) {
		// Calls the fragment's handler directly with a RoboMenuItem that carries only the id, so
		// no menu has to be inflated or shown.
		f.onOptionsItemSelected(new RoboMenuItem(id));
		TestApp.idle();
	}

	/** "Bearbeiten", tick the first row, then the action mode's item. */
	private void editAndAct(DetailListTabFragment t, DetailListFragment l, int action) {
		menu(t, R.id.detaillistfragment_menu_edit);
		((ViewGroup) ((ViewGroup) l.getListView().getChildAt(0)).getChildAt(0)).getChildAt(0).performClick();
		// ActionBarSherlock keeps the active action mode in private fields, so reflection reads
		// mSherlock on the activity and then mActionMode.
		ActionMode mode = ReflectionHelpers.getField(ReflectionHelpers.getField(a, "mSherlock"), "mActionMode");
		mode.getMenu().performIdentifierAction(action, 0);
		TestApp.idle();
	}

	private static String ok() {
		// Reads the message of the latest dialog, then confirms with the positive button, so the
		// caller can assert on the text and carry on.
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		String text = ((TextView) d.findViewById(android.R.id.message)).getText().toString();
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestApp.idle();
		return text;
	}

	@Test
	public void categoryListShowsEachToursKeyFactsAndImage() throws Exception {
		DetailListTabFragment t = (DetailListTabFragment) open("Wandern", "Wanderung");
		DetailListFragment l = list(t);
		String texts = TestApp.texts(t.getView());
		// From the fixed position, the Alm tour is 0 m away and the lake tour 1.8 km. Each row
		// shows length, duration and difficulty on one line, for example "3.1 km | 2:34 h |
		// mittel".
		assertTrue(texts, texts.startsWith("Wanderung\n" + ALM + "3.1 km | 2:34 h | mittel\nEntfernung: 0 m\n"));
		assertTrue(texts, texts.contains(SEE + "2.8 km | 47 min | leicht\nEntfernung: 1.8 km\n"));
		ImageView image = (ImageView) l.getListView().getChildAt(0).findViewById(R.id.touren_detail_list_image);
		// getCreatedFromResId returns -1 once the row's image drawable was not created from a
		// resource id, which shows that a loaded picture has been set.
		TestApp.waitFor(() -> shadowOf(image.getDrawable()).getCreatedFromResId() == -1);
		// a category with one sub-category opens its list at once
		assertEquals("Talrunde mit dem Mountainbike\n", titles(list((DetailListTabFragment) open("Mountainbike"))));
	}

	@Test
	public void menuSortsTheListShowsItOnAClusteredMapAndOffersTheOverflowList() throws Exception {
		DetailListTabFragment t = (DetailListTabFragment) open("Wandern", "Wanderung");
		assertEquals(ALM + SEE, titles(list(t)));
		// With two rows, each entry in this order reverses them. Even positions give the lake tour
		// first and odd positions the Alm tour first. For example, difficulty puts "leicht" before
		// "mittel" (SEE then ALM), and alphabet gives ALM then SEE.
		int[] sorts = { R.id.detaillist_menu_difficulty, R.id.detaillist_menu_alphabet, R.id.detaillist_menu_duration,
				R.id.detaillist_menu_ranking, R.id.detaillist_menu_length, R.id.detaillist_menu_distance };
		for (int i = 0; i < sorts.length; i++) {
			menu(t, sorts[i]);
			assertEquals(i % 2 == 0 ? SEE + ALM : ALM + SEE, titles(list(t)));
		}
		// The map takes the list's place in the same container. It shows both tours as markers,
		// and zooming out to level 9 merges them into one cluster.
		menu(t, R.id.detaillist_menu_map);
		Fragment container = t.getChildFragmentManager().findFragmentById(R.id.realtabcontent);
		GoogleMap map = ((SupportMapFragment) container.getChildFragmentManager().findFragmentByTag("mapFragment")).getMap();
		TestApp.waitFor(() -> map.getMarkers().size() == 2);
		map.moveCamera(CameraUpdateFactory.zoomTo(9));
		TestApp.waitFor(() -> map.getMarkers().size() == 1);

		menu(t, R.id.detaillist_menu_more);
		Fragment overflow = t.getChildFragmentManager().findFragmentById(R.id.realtabcontent);
		assertTrue(overflow instanceof OverflowFragment);
		// The overflow list offers every entry, Karte included. Row 6, Schwierigkeit, sorts by
		// difficulty and shows the list again with the lake tour first.
		assertEquals("Alphabet\nKarte\nEntfernung\nDauer\nQualität\nStrecke\nSchwierigkeit\n", TestApp.texts(overflow.getView()));
		ListView rows = (ListView) overflow.getView().findViewById(android.R.id.list);
		rows.performItemClick(null, 6, 6);
		TestApp.idle();
		assertEquals(SEE + ALM, titles(list(t)));
	}

	@Test
	public void searchListsTheCategorysHitsUntilClosed() throws Exception {
		DetailListTabFragment t = (DetailListTabFragment) open("Wandern", "Wanderung");
		DetailListFragment l = list(t);
		// The menu entry is followed by onSearchRequested, which must return true. The query then
		// arrives as a new ACTION_SEARCH intent, the same way the system delivers it.
		menu(t, R.id.detaillisttabactivity_menu_search);
		assertTrue(a.onSearchRequested());
		a.onNewIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "See"));
		// Only the lake tour's title contains "See", and the tab title shows the query. Home then
		// ends the search and restores both rows and the category title.
		TestApp.waitFor(() -> titles(l).equals(SEE));
		assertEquals("Suche nach „See”", ((TextView) t.getView().findViewById(R.id.tab_title)).getText().toString());
		menu(t, android.R.id.home);
		assertEquals(ALM + SEE, titles(l));
		assertEquals("Wanderung", ((TextView) t.getView().findViewById(R.id.tab_title)).getText().toString());
	}

	@Test
	public void favouritesAreAddedFromDetailsAndListListedAndRemoved() throws Exception {
		// With an empty Merkzettel, the Favoriten button shows only this notice.
		touren().getView().findViewById(R.id.btn_favoriten).performClick();
		assertEquals("Es wurden zur Zeit keine Favoriten ausgewählt", ok());

		DetailListTabFragment t = (DetailListTabFragment) open("Wandern", "Wanderung");
		DetailListFragment l = list(t);
		l.getListView().performItemClick(null, 0, 0);
		SherlockFragment details = (SherlockFragment) shown();
		// The details menu is built by hand on a new MenuBuilder. It is cleared and rebuilt on
		// every round until the fragment offers the add item.
		Menu m = new MenuWrapper(new com.android.internal.view.menu.MenuBuilder(a));
		TestApp.waitFor(() -> {
			m.clear();
			details.onCreateOptionsMenu(m, a.getSupportMenuInflater());
			details.onPrepareOptionsMenu(m);
			return m.findItem(R.id.details_menu_zu_favoriten_hinzufuegen) != null;
		});
		MenuItem add = m.findItem(R.id.details_menu_zu_favoriten_hinzufuegen);
		assertTrue(add.isVisible() && add.getTitle().equals("Zum Merkzettel hinzufügen"));
		// The first tour is added from its details menu. After going back, the second row is added
		// by a long press, which asks for confirmation first.
		details.onOptionsItemSelected(add);
		a.onBackPressed();
		l = list(t);
		l.onItemLongClick(l.getListView(), null, 1, 1);
		assertEquals("Wollen Sie das Objekt zum Merkzettel hinzufügen?", ok());

		touren().getView().findViewById(R.id.btn_favoriten).performClick();
		DetailListTabFragment f = (DetailListTabFragment) shown();
		DetailListFragment fl = list(f);
		// The list shows ALM and then SEE, the same order they were added in.
		assertEquals(ALM + SEE, titles(fl));
		// Discarding the ticked first row removes the Alm tour from the shown list and from the
		// stored Merkzettel, so one entry remains.
		editAndAct(f, fl, R.id.detaillisttabactivity_actionmode_discard);
		assertEquals(SEE, titles(fl));
		assertEquals("Rundweg am Bergsee", OAApi.instance(a).recieveMerkzettelListElements(true).get(0).getTitle());
		assertEquals(1, OAApi.instance(a).recieveMerkzettelListElements(true).size());
	}

	@Test
	public void categoryUpdateReplacesItsObjectAndKeepsTheOthers() throws Exception {
		a = TestApp.start();
		// Reads the category 1001 file bundled in the app's assets as gzip-compressed UTF-8 text.
		// The regex swaps the two objects of its top-level array, and it only matches a
		// two-element array whose elements are separated by ", ".
		String stored = new String(new GZIPInputStream(a.getAssets().open("ApiCache/oids-de-1001.gz.ogg")).readAllBytes(), "UTF-8");
		// stored with 102 first, and last read before 102 was changed on the server
		write("oids-de-1001", stored.replaceAll("\\[(\\{.*\\}), (\\{.*\\})\\]", "[$2, $1]"));
		write("lastmodified-de-1001", "{\"lastmodified\": \"1775000000.000000\"}");
		list((DetailListTabFragment) open("Wandern", "Wanderung"));
		// The update runs on its own thread, so the test waits until that thread exists and has
		// terminated before reading the file.
		TestApp.waitFor(() -> OAApi.instance(a).getUpdateCatgoryOidsThread() != null
				&& OAApi.instance(a).getUpdateCatgoryOidsThread().getState() == Thread.State.TERMINATED);
		// The rewritten file still has 102 first and 101 second, and no spaces between the
		// elements. This shows that 102 was replaced where it stood and 101 was kept.
		String updated = new String(Files.readAllBytes(a.getFileStreamPath("oids-de-1001").toPath()), "UTF-8");
		assertTrue(updated, updated.matches("\\[\\{\"id\":\"102\".*\\},\\{\"id\":\"101\".*\\}\\]"));
	}

	private void write(String file, String text) throws Exception {
		// Mode 0 is Context.MODE_PRIVATE, which replaces any earlier contents of the file.
		FileOutputStream out = a.openFileOutput(file, 0);
		out.write(text.getBytes("UTF-8"));
		out.close();
	}

	@Test
	public void checkedToursAreSavedOfflineFromTheList() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Registers 1 << 20, that is 1048576, blocks as total, free and available for the external
		// storage directory, which is reported as mounted.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 20, 1 << 20);
		DetailListTabFragment t = (DetailListTabFragment) open("Wandern", "Wanderung");
		// Ticks the first row, the Alm tour with id 102, and chooses save from the action mode.
		// ok() then confirms the dialog that follows.
		editAndAct(t, list(t), R.id.detaillisttabactivity_actionmode_save);
		assertTrue(ok().startsWith("Touren werden mit dem entsprechenden Kartenausschnitt gespeichert"));
		TestApp.waitFor(() -> OAApi.instance(a).isInSaveOfflineSet("102"));
		assertEquals("[102]", OAApi.instance(a).getSaveOfflineSet().toString());
		// After saving, the details file for 102 exists, and the tour is first on the Merkzettel.
		// Once the category is reopened, its row also shows "Offline gespeichert".
		assertTrue(a.getFileStreamPath("details-de-102").exists());
		assertEquals("Almwanderung zur Sonnenalm", OAApi.instance(a).recieveMerkzettelListElements(true).get(0).getTitle());
		a.onBackPressed();
		clickRow("Wanderung");
		assertTrue(TestApp.texts(list((DetailListTabFragment) shown()).getView()).startsWith(ALM + "3.1 km | 2:34 h | mittel\nEntfernung: 0 m\nOffline gespeichert\n"));
	}
}
