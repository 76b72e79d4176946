/*
 * Shows one tab of tours or POIs and lets the user switch its child view between sorted lists, a
 * map and a "more" page. LoadElementsTask fills mElements in the background. Category lists come
 * from a cached JSON array, or from web requests if reading it throws; favorites and tracks come
 * from GPX tracks and the Merkzettel. Each loaded batch is pushed to the resumed child fragment.
 * SearchTask narrows the list to web search hits held in mSearchedElements, and
 * getCurrentListElements chooses between that subset, an empty list while loading, and the full
 * list. Option items route through replaceFragment, and onActivityCreated must run before menu or
 * search actions so that the load task and a child exist.
 */
package de.ellazo.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.google.ads.Ad;
import com.google.ads.AdRequest;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.stream.JsonReader;

import de.ellazo.LocationManagement;
import de.ellazo.MainActivity;
import de.ellazo.OAApi;
import de.ellazo.adapters.TourOrPoiGsonAdapter;
import de.ellazo.comparators.TourOrPoiAlphabetComparator;
import de.ellazo.maps.MapLayer;
import de.ellazo.maps.MapLayerContainer;
import de.ellazo.objects.CatTree;
import de.ellazo.objects.DetailedTourOrPoiType;
import de.ellazo.objects.TourOrPoi;
import de.ellazo.outdoor.R;
import de.ellazo.saveoffline.SaveContentsTask;
import de.ellazo.tileproviders.MarkerIconFactory;
import de.ellazo.tracking.GPXUtils;
import de.ellazo.utils.Log;
import de.ellazo.utils.ProgressTimer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimerTask;
import java.util.zip.GZIPInputStream;

/**
 * Arguments come from newInstance. The child fragment in R.id.realtabcontent is always looked up
 * again through the child fragment manager, so a list child and a map child both receive data
 * through onNewListData.
 */
public class DetailListTabFragment extends SherlockFragment implements MapFragmentContainer.MapFragmentContainerHolder {
	/**
	 * One of the MODE_ constants, read from "ACTIVITY_MODE" with MODE_CATEGORY as default. It
	 * chooses the load source and whether the content counts as editable.
	 */
	private int activityMode;
	/**
	 * Created once in onActivityCreated; the null check there keeps a recreated view from starting
	 * a second load. Its status gates the sorting and map menu items and getCurrentListElements.
	 */
	private LoadElementsTask mLoadElementsTask;
	/**
	 * Last list child placed by replaceFragment. It stays null until a non-map, non-MORE tab is
	 * shown, and the edit menu item is forwarded to it.
	 */
	private DetailListFragment mFragment;
	private OAApi mApi;
	private MapFragmentContainer mMapFragment;
	/**
	 * The full loaded list. The background task appends to it, onClick removes from it, and it is
	 * also the lock object for choosing and sorting the list.
	 */
	private ArrayList<TourOrPoi> mElements;
	/**
	 * Matches of the last successful search, sorted alphabetically. closeSearchResults empties it
	 * rather than nulling it, and an empty list makes getCurrentListElements fall back to
	 * mElements.
	 */
	private ArrayList<TourOrPoi> mSearchedElements;
	private SaveContentsTask saveContentsTask;
	/**
	 * Parsed with valueOf from the "treeType" argument and left null when that argument is
	 * missing.
	 */
	private CatTree.TreeType treeType;
	private String headerText;
	private TextView tabTitle;
	private MainActivity activity;
	/**
	 * Set to DISTANCE in onCreate and updated by every replaceFragment call, so onActivityCreated
	 * shows the last tab again.
	 */
	private IDetailListFragment.DetailListTabType currentType;
	/**
	 * When non-empty, category loading keeps only elements whose id is in this array; null or
	 * empty keeps all of them.
	 */
	private String[] objectIds;
	private ActionMode mActionMode;
	/**
	 * In MODE_CATEGORY, positions[0] and positions[1] become p[1] (frag) and p[2] (tabInd) of the
	 * load task, so the array needs at least two entries there.
	 */
	private int[] positions;
	private RelativeLayout mainLayout;

	public static final int MODE_CATEGORY = 10;
	public static final int MODE_FAVORITES = 12;
	public static final int MODE_TRACKS = 13;

	/**
	 * Non-empty search results win. While the load task runs, a fresh empty list is returned so
	 * children never get the list that the background thread is still appending to. Otherwise
	 * mElements itself is returned, not a copy. The lock covers only the choice and is shared with
	 * the sort in doInBackground.
	 */
	public ArrayList<TourOrPoi> getCurrentListElements() {
		synchronized (mElements) {
			ArrayList<TourOrPoi> elements;
			if (mSearchedElements != null && mSearchedElements.size() > 0) {
				elements = mSearchedElements;
			} else if (mLoadElementsTask != null && mLoadElementsTask.getStatus() == AsyncTask.Status.RUNNING) {
				elements = new ArrayList<TourOrPoi>();
			} else {
				elements = mElements;
			}
			return elements;
		}
	}

	public int getActivityMode() {
		return activityMode;
	}

	public boolean hasEditableContent() {
		// True for favorites and tracks; onCreateOptionsMenu uses it to hide the search item.
		return activityMode == MODE_FAVORITES || activityMode == MODE_TRACKS;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onCreate(Bundle b) {
		super.onCreate(b);

		activity = (MainActivity) getActivity();
		mApi = OAApi.instance(activity);
		mElements = new ArrayList<TourOrPoi>();
		headerText = getArguments().getString("headerText");
		positions = getArguments().getIntArray("positions");
		activityMode = getArguments().getInt("ACTIVITY_MODE", MODE_CATEGORY);
		objectIds = getArguments().getStringArray("objectIds");

		String treeTypeName = getArguments().getString("treeType");
		if (treeTypeName != null) {
			treeType = CatTree.TreeType.valueOf(treeTypeName);
		}
		currentType = IDetailListFragment.DetailListTabType.DISTANCE;
		if (b != null && LocationManagement.CURRENT_LOCATION == null) {
			double[] loc = b.getDoubleArray("currentLocation");
			if (loc != null) {
				// The provider name "current" is only a label for the rebuilt Location; only
				// latitude and longitude are restored.
				Location l = new Location("current");
				l.setLatitude(loc[0]);
				l.setLongitude(loc[1]);
				LocationManagement.CURRENT_LOCATION = l;
			}
		}
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle b) {
		mainLayout = (RelativeLayout) inflater.inflate(R.layout.detaillist_tabactivity, null);
		tabTitle = (TextView) mainLayout.findViewById(R.id.tab_title);
		return mainLayout;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		tabTitle.setText(headerText);
		if (mLoadElementsTask == null) {
			mLoadElementsTask = new LoadElementsTask();
			switch (activityMode) {
			case MODE_CATEGORY:
				mLoadElementsTask.executeWrapped(activityMode, positions[0], positions[1], treeType);
				break;
			case MODE_FAVORITES:
				mLoadElementsTask.executeWrapped(activityMode);
				break;
			case MODE_TRACKS:
				mLoadElementsTask.executeWrapped(activityMode);
				break;
			default:
				break;
			}
		}
		if (currentType != null) {
			replaceFragment(currentType);
		} else {
			replaceFragment(IDetailListFragment.DetailListTabType.DISTANCE);
		}
	}

	/**
	 * Looks up a fragment already known to the child manager under the tab type's name and reuses
	 * it, or creates a new one. It then replaces the content with it under that tag and adds the
	 * change to the back stack. MORE always gets a new instance. The tag equals the enum name,
	 * which getMenuItemIdByTabType and onCreateOptionsMenu rely on.
	 */
	void replaceFragment(IDetailListFragment.DetailListTabType tabType) {
		FragmentManager fManager = getChildFragmentManager();
		FragmentTransaction ft;
		if (tabType.name().equals(IDetailListFragment.DetailListTabType.MAP.name())) {
			if (fManager.findFragmentByTag(tabType.name()) == null) {
				mMapFragment = MapFragmentContainer.newInstance(null);
			} else {
				mMapFragment = (MapFragmentContainer) fManager.findFragmentByTag(tabType.name());
			}
			ft = fManager.beginTransaction();
			ft.replace(R.id.realtabcontent, mMapFragment, tabType.name());
			ft.setTransition(FragmentTransaction.TRANSIT_NONE);
			ft.addToBackStack(null);
			ft.commit();
		} else if (tabType == IDetailListFragment.DetailListTabType.MORE) {
			fManager.beginTransaction().replace(R.id.realtabcontent, IDetailListFragment.DetailListTabType.getFragmentFromTabType(tabType, null), tabType.name()).addToBackStack(null).commit();
		} else {
			if (fManager.findFragmentByTag(tabType.name()) == null) {
				mFragment = DetailListFragment.newInstance(tabType);
			} else {
				mFragment = (DetailListFragment) fManager.findFragmentByTag(tabType.name());
			}
			ft = fManager.beginTransaction();
			ft.replace(R.id.realtabcontent, mFragment, tabType.name());
			ft.setTransition(FragmentTransaction.TRANSIT_NONE);
			ft.addToBackStack(null);
			ft.commit();
		}
		currentType = tabType;
	}

	@Override
	public void onSaveInstanceState(Bundle b) {
		if (LocationManagement.CURRENT_LOCATION != null) {
			double[] tmp = { LocationManagement.CURRENT_LOCATION.getLatitude(),
					LocationManagement.CURRENT_LOCATION.getLongitude() };
			b.putDoubleArray("currentLocation", tmp);
		}
		super.onSaveInstanceState(b);
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroyView() {
		if (saveContentsTask != null) {
			saveContentsTask.cancel(false);
		}
		if (mLoadElementsTask != null) {
			mLoadElementsTask.cancel(true);
			if (mLoadElementsTask.progressTimer != null) {
				mLoadElementsTask.stopProgress();
			}
		}
		super.onDestroyView();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (mLoadElementsTask.getStatus().equals(AsyncTask.Status.FINISHED) && activityMode == MODE_FAVORITES) {
			ArrayList<TourOrPoi> elements = OAApi.instance(getActivity()).recieveMerkzettelListElements(true);
			if (getChildFragmentManager().findFragmentById(R.id.realtabcontent) instanceof DetailListFragment) {
				DetailListFragment fragment = (DetailListFragment) getChildFragmentManager().findFragmentById(R.id.realtabcontent);
				fragment.onNewListData(elements);
			} else if (getChildFragmentManager().findFragmentById(R.id.realtabcontent) instanceof MapFragmentContainer) {
				MapFragmentContainer fragment = (MapFragmentContainer) getChildFragmentManager().findFragmentById(
						R.id.realtabcontent);
				fragment.onNewListData(elements);
			}
		}
	}

	@Override
	public void onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.detaillisttabactivity_menu, menu);
		menu.findItem(R.id.detaillisttabactivity_menu_search).setVisible(!hasEditableContent());
		inflater.inflate(R.menu.detaillisttabfragment_menu, menu);// Mehr Submenu

		// Mehrfach Auswahl Buttons nur anzeigen wenn man nicht in der Kartenansicht ist
		if (mFragment == null
				|| (getChildFragmentManager().findFragmentById(R.id.realtabcontent) != null && !getChildFragmentManager()
						.findFragmentById(R.id.realtabcontent).getTag().equals(IDetailListFragment.DetailListTabType.MAP.name()))) {
			inflater.inflate(R.menu.detaillistfragment_menu, menu); // Mehrfach Auswahl Buttons
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onPrepareOptionsMenu(com.actionbarsherlock.view.Menu menu) {
		MenuItem subMenu = menu.findItem(R.id.detaillist_submenu_mehr);
		if (subMenu != null && subMenu.hasSubMenu()) {
			SubMenu mehr = subMenu.getSubMenu();
			subMenu.setVisible(mehr.hasVisibleItems());
		}
		super.onPrepareOptionsMenu(menu);
	}

	@SuppressLint("NewApi")
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean returnValue = true;
		int backId = android.R.id.home;
		if (Build.VERSION.SDK_INT < 11) {
			backId = R.id.abs__home;
		}

		// Suchergebnisse schliessen
		if (item.getItemId() == backId) {
			closeSearchResults();
		}

		// Suchanfrage an Search Activity übergeben
		else if (item.getItemId() == R.id.detaillisttabactivity_menu_search) {
			activity.onSearchRequested();

		}

		// Zum bearbeiten Modus wechseln
		else if (item.getItemId() == R.id.detaillistfragment_menu_edit) {
			if (mFragment != null) {
				mFragment.onOptionsItemSelected(item);
			}
		}

		// Wenn Daten noch geladen werden, die restlichen Buttons nicht ermöglichen
		else if (mLoadElementsTask == null || mLoadElementsTask.getStatus() == AsyncTask.Status.FINISHED) {

			if (item.getItemId() == R.id.detaillist_submenu_mehr) {
				Fragment active = getChildFragmentManager().findFragmentById(R.id.realtabcontent);
				if (active != null && active.getTag() != null) {
					int currentMode = getMenuItemIdByTabType(active.getTag());
					// Strips any old " ✓" from every submenu title and appends it to the item of
					// the visible tab. For example, with tag "LENGTH" showing,
					// detaillist_menu_length becomes "… ✓".
					for (int i = 0; i < item.getSubMenu().size(); i++) {
						MenuItem tmp = item.getSubMenu().getItem(i);
						tmp.setTitle(tmp.getTitle().toString().replace(" ✓", ""));
						if (tmp.getItemId() == currentMode) {
							tmp.setTitle(tmp.getTitle().toString().concat(" ✓"));
						}
					}
				}

			}

			if (item.getItemId() == R.id.detaillist_menu_alphabet) {
				replaceFragment(IDetailListFragment.DetailListTabType.ALPHABET);
			} else if (item.getItemId() == R.id.detaillist_menu_difficulty) {
				replaceFragment(IDetailListFragment.DetailListTabType.DIFFICULTY);
			} else if (item.getItemId() == R.id.detaillist_menu_distance) {
				replaceFragment(IDetailListFragment.DetailListTabType.DISTANCE);
			} else if (item.getItemId() == R.id.detaillist_menu_duration) {
				replaceFragment(IDetailListFragment.DetailListTabType.DURATION);
			} else if (item.getItemId() == R.id.detaillist_menu_length) {
				replaceFragment(IDetailListFragment.DetailListTabType.LENGTH);
			} else if (item.getItemId() == R.id.detaillist_menu_map) {
				replaceFragment(IDetailListFragment.DetailListTabType.MAP);
			} else if (item.getItemId() == R.id.detaillist_menu_ranking) {
				replaceFragment(IDetailListFragment.DetailListTabType.RANKING);
			} else if (item.getItemId() == R.id.detaillist_menu_more) {
				replaceFragment(IDetailListFragment.DetailListTabType.MORE);
			}
		} else {
			returnValue = super.onOptionsItemSelected(item);
		}

		return returnValue;
	}

	private int getMenuItemIdByTabType(String name) {

		// Maps a tab name to its menu item id. MORE and unknown names give -1, which matches no
		// item, so no title gets a check mark.
		return name.equals(IDetailListFragment.DetailListTabType.ALPHABET.name()) ? R.id.detaillist_menu_alphabet
				: name.equals(IDetailListFragment.DetailListTabType.DIFFICULTY.name()) ? R.id.detaillist_menu_difficulty
						: name.equals(IDetailListFragment.DetailListTabType.DISTANCE.name()) ? R.id.detaillist_menu_distance
								: name.equals(IDetailListFragment.DetailListTabType.LENGTH.name()) ? R.id.detaillist_menu_length
										: name.equals(IDetailListFragment.DetailListTabType.RANKING.name()) ? R.id.detaillist_menu_ranking
												: name.equals(IDetailListFragment.DetailListTabType.MAP.name()) ? R.id.detaillist_menu_map
														: name.equals(IDetailListFragment.DetailListTabType.DURATION.name()) ? R.id.detaillist_menu_duration
																: -1;
	}

	public void fromNewIntent(Intent intent) {
		// Acts only on ACTION_SEARCH and only once something is loaded. The search is scoped by
		// the first element's category id. The query is trimmed and URL-encoded as UTF-8; if
		// encoding throws, an empty string is searched.
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			if (mElements.size() != 0) {
				// Kategorie des ersten Elements wird für die Suche verwendet
				String catid = mElements.get(0).getCategoryid();
				if (catid != null) {
					String query = intent.getStringExtra(SearchManager.QUERY);
					String encoded = "";
					try {
						encoded = URLEncoder.encode(query.trim(), "UTF-8");
					} catch (UnsupportedEncodingException e1) {
						Log.e(getClass(), "Encode error");
						e1.printStackTrace();
					}
					new SearchTask().executeWrapped(catid, encoded);
				}
			}
		}
	}

	/**
	 * Runs a web search with params {catid, encoded query}. As in the load task, a progress dialog
	 * appears only if the task lasts more than 400 ms. Cancelling that dialog dismisses it and
	 * sends the activity back.
	 */
	public class SearchTask extends AsyncTask<String, Object, ArrayList<TourOrPoi>> {
		private ProgressDialog progressDialog;
		private ProgressTimer progressTimer;
		private String searchString;

		@SuppressLint("NewApi")
		public void executeWrapped(String... params) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
			} else {
				execute(params);
			}
		}

		@Override
		protected void onPreExecute() {
			progressTimer = new ProgressTimer();
			progressTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Locking on progressTimer together with the isCancelled check means a
							// dialog cannot be opened after onPostExecute has cancelled the timer
							// under the same lock.
							synchronized (progressTimer) {
								if (!progressTimer.isCancelled()) {
									progressDialog = ProgressDialog.show(activity, "",
											getString(R.string._Wird_geladen_____), true, true,
											new DialogInterface.OnCancelListener() {
												@Override
												public void onCancel(DialogInterface arg0) {
													arg0.dismiss();
													activity.onBackPressed();
												}
											});
								}
							}
						}
					});
				}
			}, 400);

			activity.setSupportProgressBarIndeterminateVisibility(true);
		}

		@Override
		protected ArrayList<TourOrPoi> doInBackground(String... params) {

			String catid = params[0];
			searchString = params[1];
			ArrayList<String> results;
			try {
				results = mApi.searchOnWeb(searchString, catid, activityMode);

				// mSearchedElements is replaced only when the web returned ids. If none of them
				// are loaded, it becomes an empty list, so getCurrentListElements falls back to
				// the full list.
				if (results.size() != 0) {
					// in mSearchedElements speichern
					mSearchedElements = new ArrayList<TourOrPoi>();
					for (int i = 0; i < results.size(); i++) {
						String id = results.get(i);
						for (int j = 0; j < mElements.size(); j++) {
							if (id.equals(mElements.get(j).getId())) {
								mSearchedElements.add(mElements.get(j));
								break;
							}
						}
					}
					if (mSearchedElements.size() > 0) {
						Collections.sort(mSearchedElements, new TourOrPoiAlphabetComparator(false));
						return mSearchedElements;
					} else {
						return null;
					}
				}
			} catch (Exception e) {
				return null;
			}
			return null;
		}

		@Override
		protected void onPostExecute(ArrayList<TourOrPoi> result) {
			synchronized (progressTimer) {
				progressTimer.cancel();
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			}
			activity.setSupportProgressBarIndeterminateVisibility(false);

			if (result == null) {
				// zeige Nachricht das die Suche nicht erfolgreich war
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setTitle(getString(R.string.Kein_Ergebnis)).setMessage(getString(R.string.Die_Suche_war_leider_erfolglos))
						.setCancelable(false).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
							}
						});
				AlertDialog alert = builder.create();
				alert.show();
			} else {

				try {
					searchString = URLDecoder.decode(searchString, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					Log.e(getClass(), "searchTask: encode error");
				}
				tabTitle.setText(getString(R.string.Suche_nach__) + searchString + "”");
				IDetailListFragment fragment = (IDetailListFragment) getChildFragmentManager().findFragmentById(
						R.id.realtabcontent);
				if (fragment != null) {
					// getCurrentListElements now returns the search results, because
					// mSearchedElements is non-empty.
					fragment.onNewListData(getCurrentListElements());
				}
				// backButton anzeigen, mit Suchergebnissen
				activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			}
		}
	}

	// close search results
	public void closeSearchResults() {
		// Does nothing before the first search. Clearing makes getCurrentListElements return the
		// full list again, which is then pushed to the child.
		if (mSearchedElements != null) {
			mSearchedElements.clear();
			tabTitle.setText(headerText);
			activity.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
			IDetailListFragment fragment = (IDetailListFragment) getChildFragmentManager().findFragmentById(R.id.realtabcontent);
			if (fragment != null) {
				fragment.onNewListData(getCurrentListElements());
			}
		}
	}

	/**
	 * An empty selection only shows a toast. Otherwise the message is prefixed by content type: a
	 * mixed label in favorites mode, else tours or POIs depending on the type of the first element
	 * of the current list. Saving starts only after OK, with all saveable map layers. The task is
	 * kept in a field so onDestroyView can cancel it.
	 */
	public void startOfflineSaving(final List<TourOrPoi> toSave) {
		if (toSave.size() == 0) {
			Toast.makeText(activity, R.string.Sie_haben_keine_Auswahl_getroffen_, Toast.LENGTH_SHORT).show();
		} else {

			String text = getString(R.string._werden_mit_dem_entsprechenden_Kartenausschnitt_gespeichert_und_zum_Merkzettel_hinzugefuegt__Die_Karte_benoetigt_unter_Umstaenden_sehr_viel_Speicherplatz_);
			if (activityMode == MODE_FAVORITES) {
				text = getString(R.string.Touren_POIs).concat(text);
			} else {
				if (DetailedTourOrPoiType.isTour(getCurrentListElements().get(0).getType())) {
					text = getString(R.string.Touren).concat(text);
				} else {
					text = getString(R.string.POIs).concat(text);
				}
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(getString(R.string.Hinweis)).setMessage(text).setCancelable(false)
					.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							ArrayList<MapLayer> units = MapLayerContainer.instance(activity).getAllSaveableLayers();
							saveContentsTask = new SaveContentsTask(activity, units, activityMode);
							TourOrPoi[] pArray = new TourOrPoi[toSave.size()];
							saveContentsTask.executeWrapped(toSave.toArray(pArray));
						}
					}).setNegativeButton(getString(R.string.Abbrechen), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					});
			AlertDialog alert = builder.create();
			alert.show();
		}
	}

	public void onBackPressed() {
		// Undoes fullscreen by showing the title and action bar and clearing the window's
		// fullscreen flag.
		tabTitle.setVisibility(View.VISIBLE);
		getSherlockActivity().getSupportActionBar().show();
		getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	@Override
	public void onFragmentFullscreenToggled(boolean fullscreen) {
		// Only the action bar is toggled here; the title and window flag are restored in
		// onBackPressed.
		if (fullscreen) {
			activity.getSupportActionBar().hide();
		} else {
			activity.getSupportActionBar().show();
		}
	}

	/**
	 * Loads the list for the mode given in p[0]. It shares mElements with the fragment and pushes
	 * data through onProgressUpdate.
	 */
	public class LoadElementsTask extends AsyncTask<Object, ArrayList<TourOrPoi>, Object> {
		private ProgressTimer progressTimer;
		private ProgressDialog progressDialog;
		private boolean receivingDataFromWeb;
		/**
		 * Copy of p[0]. onPostExecute uses it to pick the empty-list message and resets it to 0
		 * once elements exist.
		 */
		private int mode = 0;
		/**
		 * Set when the region lookup returns an empty position set; it chooses "no result" over
		 * "connection error" when the list stays empty.
		 */
		private boolean noResult = false;

		@SuppressLint("NewApi")
		public void executeWrapped(Object... params) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
			} else {
				execute(params);
			}
		}

		@Override
		protected void onPreExecute() {
			progressTimer = new ProgressTimer();
			progressTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							synchronized (progressTimer) {
								if (!progressTimer.isCancelled()) {
									progressDialog = ProgressDialog.show(activity, "",
											getString(R.string._Wird_geladen_____), true, true,
											new DialogInterface.OnCancelListener() {
												@Override
												public void onCancel(DialogInterface arg0) {
													arg0.dismiss();
													activity.onBackPressed();
												}
											});
								}
							}
						}
					});
				}
			}, 400);

			activity.setSupportProgressBarIndeterminateVisibility(true);
		}

		@Override
		protected Object doInBackground(Object... p) {
			Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
			HashSet<String> mSaveOfflineSet = mApi.getSaveOfflineSet();
			receivingDataFromWeb = true;

			GsonBuilder builder = new GsonBuilder();
			builder.registerTypeAdapter(TourOrPoi.class, new TourOrPoiGsonAdapter());
			Gson gson = builder.create();
			JsonReader reader = null;
			String[] requestStrings;
			Collection<Integer> mSetWithPositions;
			String categoryID;
			mode = (Integer) p[0];
			String[] bundeslaender = getArguments().getStringArray("regions");
			boolean skigebiete = bundeslaender != null;
			
			try {
				categoryID = null;
				switch (mode) {
				case MODE_CATEGORY:
					int frag = (Integer) p[1];
					int tabInd = (Integer) p[2];
					CatTree.TreeType treeType = (CatTree.TreeType) p[3];
					categoryID = "oids-de-" + mApi.getCategoryID(tabInd, frag, treeType);
					Log.d(getClass(), categoryID);
					try {
						reader = new JsonReader(new InputStreamReader(activity.openFileInput(categoryID), "UTF-8"));
					} catch (IOException e) {
						
						reader = new JsonReader(new InputStreamReader(
								new GZIPInputStream(activity.getAssets().open("ApiCache/" + categoryID + ".gz.ogg")), "UTF-8"));

					}

					break;
				case MODE_FAVORITES:
					// Only the GPX tracks are checked against the offline set; the Merkzettel
					// elements are appended after that loop.
					mElements.addAll(GPXUtils.getGPXTracks(getActivity()));
					for (TourOrPoi t : mElements) {
						if (mSaveOfflineSet.contains(t.getId())) {
							t.setSavedOffline(true);
						}
					}
					mElements.addAll(OAApi.instance(activity).recieveMerkzettelListElements(true));
					receivingDataFromWeb = false;
					publishProgress();
					return null; // ansonsten wird nun weiter gemacht!!

				case MODE_TRACKS:
					mElements.addAll(GPXUtils.getGPXTracks(activity));
					for (TourOrPoi t : mElements) {
						if (mSaveOfflineSet.contains(t.getId())) {
							t.setSavedOffline(true);
						}
					}
					receivingDataFromWeb = false;
					publishProgress();
					return null;
				}
				// Array indices of elements in the chosen regions. null means no filter; an empty
				// set means nothing matches, and the file is not read.
				mSetWithPositions = mApi.recieveTourPositionsInArrayForRegion(categoryID, bundeslaender);
				if (mSetWithPositions != null && mSetWithPositions.size() == 0) {
					noResult = true;
				} else {
					// Streams the array and counts the index of each value. Values outside the
					// position set are skipped without parsing. For example, the set {0, 2} over
					// four values parses only values 0 and 2.
					int reachedPosition = 0;
					reader.beginArray();
					while (reader.hasNext() && !isCancelled()) {
						if (mSetWithPositions != null && !mSetWithPositions.contains(reachedPosition)) {
							reader.skipValue();
						} else {

							TourOrPoi tour = gson.fromJson(reader, TourOrPoi.class);

							if (mSaveOfflineSet.contains(tour.getId())) {
								tour.setSavedOffline(true);
							}
							if (objectIds != null && objectIds.length != 0) {
								for (int i = 0; i < objectIds.length; i++) {
									if (objectIds[i].equals(tour.getId())) {
										mElements.add(tour);
										break;
									}
								}
							} else {
								mElements.add(tour);
							}
						}
						reachedPosition++;
					}
					reader.endArray();
					reader.close();

					receivingDataFromWeb = false;
					// Sorts with the comparator of the visible tab, under the same lock as
					// getCurrentListElements, so the first push already matches the shown order.
					synchronized (mElements) {
						FragmentManager fManager = getChildFragmentManager();
						IDetailListFragment fragment = (IDetailListFragment) fManager.findFragmentById(R.id.realtabcontent);
						if (fragment != null) {
							Comparator<TourOrPoi> comp = IDetailListFragment.DetailListTabType.getComparatorFromTabType(fragment
									.getTabType());
							if (comp != null) {
								Collections.sort(mElements, comp);
							}
						}
					}
					// The category icon is fetched and its bitmap recycled at once, so no bitmap
					// is kept here.
					if (mode == MODE_CATEGORY && mElements.size() > 0 && mElements.get(0).getIconName() != null) {
						Bitmap bmp = MarkerIconFactory.getCategoryIcon(mElements.get(0).getIconName());
						if (bmp != null) {
							bmp.recycle();
						}
					}
					// With no argument, onProgressUpdate pushes mElements itself.
					publishProgress();
					switch (mode) {
					case MODE_CATEGORY:
						int frag = (Integer) p[1];
						int tabInd = (Integer) p[2];
						CatTree.TreeType treeType = (CatTree.TreeType) p[3];
						mApi.updateCategoryOids(mApi.getCategoryID(tabInd, frag, treeType), true);
						break;

					}

				}
			} catch (Exception notFound) {
				Log.d(getClass(), "PopulateListTask: file not found -> get data from web");
				if (!isCancelled()) {
					CatTree.TreeType treeType;
					requestStrings = null;
					categoryID = null;
					switch (mode) {
					case MODE_CATEGORY:
						int frag = (Integer) p[1];
						int tabInd = (Integer) p[2];
						treeType = (CatTree.TreeType) p[3];
						requestStrings = mApi.createObjectsRequestString(tabInd, frag, treeType);
						categoryID = mApi.getCategoryID(tabInd, frag, treeType);
						break;
					}

					if (requestStrings == null) {
						Log.d(getClass(), "RequestStrings null, break AsyncTask");
					} else {
						Set<TourOrPoi> mSetWithTours;
						ArrayList<TourOrPoi> arrayToSort = new ArrayList<TourOrPoi>();
						for (int i = 0; i < requestStrings.length && !isCancelled(); i++) {
							if (DetailListTabFragment.this.treeType == CatTree.TreeType.TOUR) {
								mSetWithTours = mApi.getFullDataGsonsFromWeb(requestStrings[i], mode);
							} else {

								mSetWithTours = mApi.getFullDataGsonsFromWeb(requestStrings[i], mode);
							}
							if (mSetWithTours != null && !isCancelled()) {

								// With regions set, a fetched tour is kept if any of its regions
								// is listed, and tours without regions are dropped. arrayToSort
								// still gets every fetched tour, so the cache is written
								// unfiltered.
								if (skigebiete) {
									for (TourOrPoi tour : mSetWithTours) {
										ArrayList<String> regs = tour.getRegions();
										if (regs != null) {
											for (int k = 0; k < bundeslaender.length; k++) {
												if (regs.contains(bundeslaender[k])) {
													mElements.add(tour);
													break;
												}
											}
										}
									}
								} else {
									mElements.addAll(mSetWithTours);
								}
								arrayToSort.addAll(mSetWithTours);
							}
							// A copy is published so the UI thread never sees the list that the
							// next request keeps appending to.
							publishProgress(new ArrayList<TourOrPoi>(mElements));
							if (mSetWithTours != null) {
								mSetWithTours.clear();
							}
						}
						if (!isCancelled()) {
							// The cache is written only if the task was not cancelled, sorted
							// alphabetically, under the plain category id with 0.
							Collections.sort(arrayToSort, new TourOrPoiAlphabetComparator(false));
							
							mApi.cacheGsonsToInternalStorage(categoryID, 0, arrayToSort);
							arrayToSort.clear();
							
							Log.d(getClass(), "PopulateListTask: data from web cached to internalStorage");

						} else {
							receivingDataFromWeb = false;
						}
					}
				}
			}

			return null;
		}

		/** Stops the delayed progress dialog, or closes it if it is already showing. */
		void stopProgress() {
			// Cancelling under the lock pairs with the timer's UI runnable: once cancelled, that
			// runnable sees isCancelled and never opens the dialog.
			synchronized (progressTimer) {
				progressTimer.cancel();
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			}
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void onProgressUpdate(ArrayList<TourOrPoi>... toAdd) {
			stopProgress();
			// The cast needs the visible child to implement IDetailListFragment.
			Fragment active = getChildFragmentManager().findFragmentById(R.id.realtabcontent);
			// A snapshot passed as argument is pushed, else the whole mElements list, and only to
			// a resumed child. The first update also stops the delayed progress dialog.
			if (active != null && active.isResumed()) {
				((IDetailListFragment) active).onNewListData(toAdd != null && toAdd.length > 0 ? toAdd[0] : mElements);
			}
		}

		@Override
		protected void onPostExecute(Object o) {
			stopProgress();
			activity.setSupportProgressBarIndeterminateVisibility(false);
			if (mElements.size() == 0) {
				// Zeige Meldung: Keine Touren zu dieser Kategorie
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				String title;
				String message;
				if (mode == MODE_FAVORITES) {
					title = getString(R.string.Ihr_Merkzettel_ist_leer);
					message = getString(R.string.Sie_koennen_den_Merkzettel_ueber_den_Menuepunkt__Mehr__in_der_Touren__bzw__POI_Detailansicht_befuellen_);
				} else if (mode == MODE_TRACKS) {
					title = getString(R.string.Ihre_Tourenliste_ist_leer);
					message = getString(R.string.Sie_koennen_eigene_Touren_aufzeichnen_oder_heruntergeladene_GPX_Tracks_importieren_);
				} else {
					if (noResult) {
						title = getString(R.string.Kein_Ergebnis);
						message = getString(R.string.In_Ihrer_Umgebung_konnte_keine_Tour_der_gewaehlten_Aktivitaet_gefunden_werden__Versuchen_Sie_es_bitte_mit_einer_anderen_Aktivitaet_);
					} else {
						title = getString(R.string.Verbindungsfehler);
						message = getString(R.string.Die_Daten_konnten_nicht_geladen_werden__bitte_ueberpruefen_Sie_Ihre_Internetverbindung_);
					}
				}
				builder.setTitle(title).setMessage(message).setCancelable(false)
						.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								activity.onBackPressed();
							}
						});
				AlertDialog alert = builder.create();
				alert.show();
			} else {
				receivingDataFromWeb = false;
				mode = 0;
			}
		}
	}

	/**
	 * This and the next three Ad callbacks have empty bodies.
	 */
	public void onDismissScreen(Ad arg0) {
		// Methode relevant für AdMob
	}

	public void onFailedToReceiveAd(Ad arg0, AdRequest.ErrorCode arg1) {
		// Methode relevant für AdMob
	}

	public void onLeaveApplication(Ad arg0) {
		// Methode relevant für AdMob
	}

	public void onPresentScreen(Ad arg0) {
		// Methode relevant für AdMob
	}

	public void onClick(View v) {
		// The loop goes on after a removal, with i now pointing at the element that followed, so
		// every element with the tag's id is removed. Removing the last one shows the
		// empty-Merkzettel dialog and returns; otherwise the child gets the current list.
		if (v instanceof ImageButton && v.getTag() != null) {
			// The button's tag holds the id of the element to remove from the Merkzettel. GPX
			// tracks are also removed from the own tracks, by file name.
			for (int i = 0; i < mElements.size(); i++) {
				String id = (String) v.getTag();
				if (id != null && id.equals(mElements.get(i).getId())) {
					// remove TourOrPoi from merkzettel
					TourOrPoi removed = mElements.get(i);
					mElements.remove(i);
					mApi.removeFromMerkzettel(removed, true);
					if (removed.getType().equals(DetailedTourOrPoiType.gpxtrack.name())) {
						mApi.removeFromMyTracks(removed.generateFilename());
					}
					if (mElements.size() == 0) {
						// zeige Hinweis, dass Merkzettel leer ist
						AlertDialog.Builder builder = new AlertDialog.Builder(activity);
						builder.setTitle(getString(R.string.Ihr_Merkzettel_ist_leer))
								.setMessage(
										getString(R.string.Sie_koennen_den_Merkzettel_ueber_den_Menuepunkt__Mehr__in_der_Touren__bzw__POI_Detailansicht_befuellen_))
								.setCancelable(false).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										activity.onBackPressed();
									}
								});
						AlertDialog alert = builder.create();
						alert.show();
						return;
					} else {
						IDetailListFragment fragment = (IDetailListFragment) getChildFragmentManager().findFragmentById(
								R.id.realtabcontent);
						if (fragment != null) {
							fragment.onNewListData(getCurrentListElements());
						}
					}
				}
			}
		}
	}

	public ActionMode startActionMode(ActionMode.Callback callback) {
		// Keeps the returned mode in mActionMode besides handing it back.
		mActionMode = activity.startActionMode(callback);
		return mActionMode;
	}

	/**
	 * Packs the arguments read in onCreate and doInBackground. selected becomes objectIds, and
	 * positions needs two entries for MODE_CATEGORY. doInBackground decides on region filtering
	 * from "regions" being non-null, not from "isSkigebiete".
	 */
	static DetailListTabFragment newInstance(String headerText, int[] positions, int mode, String[] selected, String treeType,
			boolean skigebiete, String[] regions) {

		DetailListTabFragment f = new DetailListTabFragment();
		Bundle bundle = new Bundle();
		bundle.putString("headerText", headerText);
		bundle.putIntArray("positions", positions);
		bundle.putInt("ACTIVITY_MODE", mode);
		bundle.putStringArray("objectIds", selected);
		bundle.putString("treeType", treeType);
		bundle.putBoolean("isSkigebiete", skigebiete);
		bundle.putStringArray("regions", regions);
		f.setArguments(bundle);

		return f;
	}
}
