/*
 * Shows the details of one tour or point of interest: it loads the object's detailed data in a
 * background task, puts one of several child views (web details, elevation profile, images, map,
 * weather) into a single content area, and builds the options menu from the loaded data. Loading
 * first reads a copy cached in internal storage and starts a thread that refreshes that cache from
 * the web, or loads straight from the web when the cached read throws. The result is kept in
 * currentObjectData, pushed to the visible child, and used to bind a local service that starts
 * proximity alerts for the object. onDestroy cancels the tasks, closes the progress dialog and
 * unbinds the service.
 */
package de.ellazo.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.DialogInterface;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;

import de.ellazo.LocalService;
import de.ellazo.LocationManagement;
import de.ellazo.OAApi;
import de.ellazo.maps.MapLayer;
import de.ellazo.maps.MapLayerContainer;
import de.ellazo.objects.DetailedTourOrPoi;
import de.ellazo.outdoor.R;
import de.ellazo.saveoffline.DownloadFileTask;
import de.ellazo.saveoffline.SaveContentsTask;
import de.ellazo.utils.DetailsMenuHelper;
import de.ellazo.utils.Log;
import de.ellazo.utils.ProgressTimer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.TimerTask;

/**
 * Acts as the holder of the map container child, so a fullscreen toggle from the map can hide or
 * show the action bar.
 */
public class DetailsTabFragment extends SherlockFragment implements
		MapFragmentContainer.MapFragmentContainerHolder {

	/**
	 * Returns the value onCreate read from the "topicUrl" argument; the same value is handed to
	 * the service connector when it is created.
	 */
	public String getTopicUrl() {
		return topicUrl;
	}

	/**
	 * Set true only in onServiceConnected and set false again on disconnect, in unbindMe or in
	 * onDestroy; every unbindService call checks it so the connection is not unbound twice.
	 */
	private boolean boundToService = false;
	/**
	 * Mode taken from the arguments; it is passed to the web load, to offline saving and to the
	 * proximity alert.
	 */
	private int activityMode;
	private OAApi api;
	/**
	 * Running load task; onDestroy cancels it and sets it to null.
	 */
	private LoadElementTask mLoadElementTask;
	private TextView tabTitle;
	/**
	 * Loaded detail data, null until LoadElementTask succeeds; the menu code and the calorie and
	 * offline-saving actions read it.
	 */
	private DetailedTourOrPoi currentObjectData;
	/**
	 * Kept only so onDestroy can cancel them.
	 */
	private SaveContentsTask saveContentsTask;
	private DownloadFileTask downloadFileTask;

	private LocalService localService;
	private LocalServiceConnector localServiceConnector;

	/**
	 * Child view now shown in the content area; onCreate sets it to DETAILS and each
	 * replaceFragment call overwrites it.
	 */
	private IDetailsFragment.DetailsTabType currentType;

	// Fragments
	private MapFragmentContainer mMapFragmentContainer;
	/**
	 * Child fragments; replaceFragment reuses the instance found under the tab type's name as tag
	 * before it creates a new one.
	 */
	private DetailsWeatherFragment mDetailsWeatherFragment;
	private DetailsWebViewFragment mDetailsWebViewFragment;
	private GalleryFragment mGalleryFragment;

	/**
	 * Argument key; when true, onActivityCreated locks the activity to portrait.
	 */
	public static final String EXTRA_ORIENTATION_PORTRAIT = "orientation_portrait";

	private String headerText;
	private String objectId;
	private String topicUrl;

	public int getActivityMode() {
		return activityMode;
	}

	/**
	 * Puts every parameter into the argument bundle so it survives recreation; onCreate reads the
	 * values back under the same keys.
	 */
	static DetailsTabFragment newInstance(String headerText, String objectId,
			int activityMode, boolean isSkigebiete) {
		DetailsTabFragment f = new DetailsTabFragment();

		Bundle args = new Bundle();
		args.putString("headerText", headerText);
		args.putString("objectId", objectId);
		args.putInt("ACTIVITY_MODE", activityMode);
		args.putBoolean("isSkigebiete", isSkigebiete);
		f.setArguments(args);

		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		api = OAApi.instance(getActivity());
		headerText = getArguments().getString("headerText");
		objectId = getArguments().getString("objectId");
		topicUrl = getArguments().getString("topicUrl");
		// Falls back to category mode when the argument is missing.
		activityMode = getArguments().getInt("ACTIVITY_MODE", DetailListTabFragment.MODE_CATEGORY);

		currentType = IDetailsFragment.DetailsTabType.DETAILS;

		// Only the location is restored, and only when the shared CURRENT_LOCATION is still null,
		// so a newer fix is not overwritten; the array holds latitude then longitude, in the order
		// onSaveInstanceState writes them.
		if (savedInstanceState != null) {
			// all data has to be loaded again, but the current location
			// is restored

			if (LocationManagement.CURRENT_LOCATION == null) {
				double[] currLoc = savedInstanceState
						.getDoubleArray("currentLocation");
				if (currLoc != null) {
					Location location = new Location("current");
					location.setLatitude(currLoc[0]);
					location.setLongitude(currLoc[1]);
					LocationManagement.CURRENT_LOCATION = location;
				}
			}
		}
		// Needed so the host calls this fragment's options menu methods at all.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		RelativeLayout mainLayout = (RelativeLayout) inflater.inflate(
				R.layout.details_tabactivity, null);
		// Kept for later title changes in onActivityCreated, onPostExecute and onBackPressed.
		tabTitle = (TextView) mainLayout.findViewById(R.id.tab_title);

		return mainLayout;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// With no header argument the title stays empty until onPostExecute fills it from the
		// loaded data.
		if (headerText != null) {
			tabTitle.setText(headerText);
		}

		// get the information from the detailsActivity
		if (getArguments().getBoolean(EXTRA_ORIENTATION_PORTRAIT, false)) {
			getActivity().setRequestedOrientation(
					ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		// load detaildata
		mLoadElementTask = new LoadElementTask();
		// Parameter order (mode, then id) must match the casts in doInBackground.
		mLoadElementTask.executeWrapped(activityMode, objectId);

		// onCreate resets currentType to DETAILS, so a recreated fragment opens on the details
		// view again.
		if (currentType != null)
			replaceFragment(currentType);
		else
			replaceFragment(IDetailsFragment.DetailsTabType.DETAILS);
	}

	/**
	 * For each known tab type, takes the child tagged with the type's name or creates one, then
	 * replaces the content area with it under that tag and adds a back-stack entry. The tag being
	 * the enum name is what lets getMenuItemIdByTabType map the visible child back to a menu item.
	 * DETAILS and ELEVATIONPROFILE share DetailsWebViewFragment, told apart by the type passed to
	 * newInstance.
	 */
	private void replaceFragment(
			final IDetailsFragment.DetailsTabType tabType) {
		FragmentManager fManager = getChildFragmentManager();
		if (tabType.name().equals(IDetailsFragment.DetailsTabType.DETAILS.name())) {
			if (fManager.findFragmentByTag(tabType.name()) == null)
				mDetailsWebViewFragment = DetailsWebViewFragment
						.newInstance(tabType);
			else
				mDetailsWebViewFragment = (DetailsWebViewFragment) fManager
						.findFragmentByTag(tabType.name());

			FragmentTransaction ft1 = fManager.beginTransaction();
			ft1.replace(R.id.realtabcontent, mDetailsWebViewFragment,
					tabType.name());
			ft1.setTransition(FragmentTransaction.TRANSIT_NONE);
			// Every switch adds an entry to the child back stack, including a switch to the view
			// already shown.
			ft1.addToBackStack(null);
			ft1.commit();
		} else if (tabType.name().equals(IDetailsFragment.DetailsTabType.ELEVATIONPROFILE.name())) {
			if (fManager.findFragmentByTag(tabType.name()) == null)
				mDetailsWebViewFragment = DetailsWebViewFragment
						.newInstance(tabType);
			else
				mDetailsWebViewFragment = (DetailsWebViewFragment) fManager
						.findFragmentByTag(tabType.name());

			FragmentTransaction ft2 = fManager.beginTransaction();
			ft2.replace(R.id.realtabcontent, mDetailsWebViewFragment,
					tabType.name());
			ft2.setTransition(FragmentTransaction.TRANSIT_NONE);
			ft2.addToBackStack(null);
			ft2.commit();
		} else if (tabType.name().equals(IDetailsFragment.DetailsTabType.IMAGES.name())) {
			if (fManager.findFragmentByTag(tabType.name()) == null)
				mGalleryFragment = GalleryFragment.newInstance();
			else
				mGalleryFragment = (GalleryFragment) fManager
						.findFragmentByTag(tabType.name());

			FragmentTransaction ft3 = fManager.beginTransaction();
			ft3.replace(R.id.realtabcontent, mGalleryFragment, tabType.name());
			ft3.setTransition(FragmentTransaction.TRANSIT_NONE);
			ft3.addToBackStack(null);
			ft3.commit();
		} else if (tabType.name().equals(IDetailsFragment.DetailsTabType.MAP.name())) {
			if (fManager.findFragmentByTag(tabType.name()) == null)
				mMapFragmentContainer = MapFragmentContainer.newInstance(null);
			else
				mMapFragmentContainer = (MapFragmentContainer) fManager
						.findFragmentByTag(tabType.name());

			FragmentTransaction ft4 = fManager.beginTransaction();
			ft4.replace(R.id.realtabcontent, mMapFragmentContainer,
					tabType.name());
			ft4.setTransition(FragmentTransaction.TRANSIT_NONE);
			ft4.addToBackStack(null);
			ft4.commit();
		} else if (tabType.name().equals(IDetailsFragment.DetailsTabType.WEATHER.name())) {
			if (fManager.findFragmentByTag(tabType.name()) == null)
				mDetailsWeatherFragment = new DetailsWeatherFragment();
			else
				mDetailsWeatherFragment = (DetailsWeatherFragment) fManager
						.findFragmentByTag(tabType.name());

			FragmentTransaction ft2 = fManager.beginTransaction();
			ft2.replace(R.id.realtabcontent, mDetailsWeatherFragment,
					tabType.name());
			ft2.setTransition(FragmentTransaction.TRANSIT_NONE);
			ft2.addToBackStack(null);
			ft2.commit();
		}
		// Set even when no branch matched, in which case the content area is left unchanged.
		this.currentType = tabType;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// keep the current location for a later restore
		if (LocationManagement.CURRENT_LOCATION != null) {
			// Stored as [latitude, longitude]; onCreate reads the same order back.
			double[] currLoc = {
					LocationManagement.CURRENT_LOCATION.getLatitude(),
					LocationManagement.CURRENT_LOCATION.getLongitude() };
			outState.putDoubleArray("currentLocation", currLoc);
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onPause() {

		super.onPause();

	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// cancel(true) interrupts the background thread; the progress timer is stopped as well so
		// no dialog appears after the fragment is gone.
		if (mLoadElementTask != null) {
			mLoadElementTask.cancel(true);
			// progressTimer is set only in onPreExecute, so it is null if the task never got that
			// far.
			if (mLoadElementTask.progressTimer != null) {
				mLoadElementTask.stopProgress();
			}
			mLoadElementTask = null;

		}
		if (downloadFileTask != null) {
			// cancel(false) lets work already running finish without an interrupt.
			downloadFileTask.cancel(false);
			downloadFileTask = null;
		}
		if (saveContentsTask != null) {
			saveContentsTask.cancel(false);
			saveContentsTask = null;
		}
		// Unbinds only if the connection was actually made.
		if (boundToService) {
			getActivity().unbindService(localServiceConnector);
			boundToService = false;
		}
	}

	/**
	 * Inflate the Menu
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		Log.e(getClass(), "ONCREATEOPTIONSMENU");
		// Menu resources are inflated only once data has loaded; onPostExecute invalidates the
		// menu so this runs again at that point.
		if (currentObjectData != null) {
			inflater.inflate(R.menu.detailstabactivity_menu, menu);
			inflater.inflate(R.menu.detailstabfragment_menu, menu);
			Log.e(getClass(), "CurrentObjectData != null ");
		}

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		DetailsMenuHelper.onPrepareOptionsMenu(getActivity(),
				currentObjectData, menu);

		// A "more" item is hidden when its submenu has no visible items left after the helper
		// prepared the menu, so the user never opens an empty submenu.
		MenuItem mehr = menu.findItem(R.id.details_submenu_mehr);
		if (mehr != null && mehr.hasSubMenu()) {
			SubMenu mehrSub = mehr.getSubMenu();
			mehr.setVisible(mehrSub.hasVisibleItems());
		}
		mehr = menu.findItem(R.id.detailsfragment_submenu_mehr);
		if (mehr != null && mehr.hasSubMenu()) {
			SubMenu mehrSub = mehr.getSubMenu();
			mehr.setVisible(mehrSub.hasVisibleItems());
		}

		// The images item is shown only when the image list has at least one entry, and the
		// profile item only when an elevation profile exists.
		if (currentObjectData != null && currentObjectData.getImages() != null
				&& currentObjectData.getImages().getImage() != null
				&& currentObjectData.getImages().getImage().size() > 0) {
			menu.findItem(R.id.detailsfragment_menu_images).setVisible(true);
		}

		if (currentObjectData != null
				&& currentObjectData.getElevationProfile() != null) {
			menu.findItem(R.id.detailsfragment_menu_profil).setVisible(true);
		}

		Log.e(getClass(), "ONPREPAREOPTIONSMENU, MenuSize: " + menu.size());

		super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Handle the behavior for menu item buttons.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (currentObjectData == null) {
			// Menu nur bei existierendem Content reagieren lassen
			return DetailsMenuHelper.onOptionsItemSelected(this,
					currentObjectData, item);
		}

		// Strips " ✓" from every submenu title, then appends it to the item that matches the
		// visible child's tag; a title "X ✓" on an inactive item becomes "X". The item then falls
		// through to the helper at the end of the method.
		if (item.getItemId() == R.id.detailsfragment_submenu_mehr) {
			// Set checkmark next to the choice of view
			Fragment currFrag = getChildFragmentManager().findFragmentById(
					R.id.realtabcontent);
			if (currFrag != null && currFrag.getTag() != null) {
				int activeItem = getMenuItemIdByTabType(currFrag
						.getTag());

				for (int i = 0; i < item.getSubMenu().size(); i++) {
					MenuItem current = item.getSubMenu().getItem(i);
					String modTitle = current.getTitle().toString()
							.replace(" \u2713", "");

					current.setTitle(modTitle);

					if (current.getItemId() == activeItem) {
						current.setTitle(modTitle.concat(" \u2713"));
					}
				}
			}
		}

		// Each view switch consumes the event.
		if (item.getItemId() == R.id.detailsfragment_menu_details) {
			replaceFragment(IDetailsFragment.DetailsTabType.DETAILS);
			return true;
		} else if (item.getItemId() == R.id.detailsfragment_menu_weather) {
			replaceFragment(IDetailsFragment.DetailsTabType.WEATHER);
			return true;
		} else if (item.getItemId() == R.id.detailsfragment_menu_map) {
			replaceFragment(IDetailsFragment.DetailsTabType.MAP);
			return true;
		} else if (item.getItemId() == R.id.detailsfragment_menu_images) {
			replaceFragment(IDetailsFragment.DetailsTabType.IMAGES);
			return true;
		} else if (item.getItemId() == R.id.detailsfragment_menu_profil) {
			replaceFragment(IDetailsFragment.DetailsTabType.ELEVATIONPROFILE);
			return true;
		} else if (item.getItemId() == R.id.details_menu_kalorien_berechnen) {
			// The parent fragment must be a TourenStackFragment, or the cast throws.
			TourenStackFragment mTourenStackFragment = ((TourenStackFragment) this
					.getParentFragment());
			String categoryType;
			// The category type is the icon file name without its extension: a URL ending in
			// "/hike.png" gives "hike.png", then "hike". A URL with no dot after the last slash
			// makes indexOf return -1, the substring call throws, and the catch uses the default;
			// a null URL ends up there too.
			String url = api.getIconUrl(currentObjectData.getCategoryid(), true);
			try {
				categoryType = url.substring(url.lastIndexOf('/') + 1,
						url.length());
				categoryType = categoryType.substring(0,
						categoryType.indexOf('.'));
			} catch (Exception e) {
				categoryType = "hikingTourTrail";
			}
			// Pushes the calorie screen with the object's time.
			mTourenStackFragment.addFragmentToStack(
					TourenStackFragment.KALORIEN, categoryType, false,
					currentObjectData.getTime(), 0, null, null, false);
			return true;
		}
		
		return DetailsMenuHelper.onOptionsItemSelected(this,
				currentObjectData, item);
	}

	/**
	 * Maps a child tag back to its menu item id; -1 for any other tag, so no submenu item gets the
	 * checkmark.
	 */
	private int getMenuItemIdByTabType(final String tabType) {
		if (tabType.equals(IDetailsFragment.DetailsTabType.DETAILS.name())) {
			return R.id.detailsfragment_menu_details;
		}

		else if (tabType.equals(IDetailsFragment.DetailsTabType.WEATHER.name())) {
			return R.id.detailsfragment_menu_weather;
		}

		else if (tabType.equals(IDetailsFragment.DetailsTabType.MAP.name())) {
			return R.id.detailsfragment_menu_map;
		}

		else if (tabType.equals(IDetailsFragment.DetailsTabType.IMAGES.name())) {
			return R.id.detailsfragment_menu_images;
		}

		else if (tabType
				.equals(IDetailsFragment.DetailsTabType.ELEVATIONPROFILE.name())) {
			return R.id.detailsfragment_menu_profil;
		}

		else {
			return -1;
		}
	}

	/**
	 * Needs loaded data, since currentObjectData is dereferenced first. Marks the object as
	 * checked, collects every saveable map layer, cancels a previous save without interrupting it,
	 * and starts a new save for this object.
	 */
	public void startOfflineSavingNow() {
		currentObjectData.setCheckedInListView(true);

		ArrayList<MapLayer> activeLayers = MapLayerContainer
				.instance(getActivity()).getAllSaveableLayers();

		// start the offline-saving
		if (saveContentsTask != null)
			saveContentsTask.cancel(false);
		saveContentsTask = new SaveContentsTask(getActivity(), activeLayers,
				activityMode);
		saveContentsTask.executeWrapped(currentObjectData);
	}

	/**
	 * Loads the detail data off the UI thread and shows a progress dialog only when loading takes
	 * longer than 400 ms.
	 */
	private class LoadElementTask extends
			AsyncTask<Object, Object, DetailedTourOrPoi> {

		/**
		 * Timer and dialog are guarded by the timer's lock, so a stop either comes before the
		 * dialog is created (no dialog) or after it (the dialog is dismissed).
		 */
		private ProgressTimer progressTimer;
		private ProgressDialog progressDialog;

		public LoadElementTask() {
		}

		/**
		 * From Honeycomb on, plain execute runs tasks one after another, so the thread pool is
		 * used to run this load in parallel with other tasks.
		 */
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
					getActivity().runOnUiThread(new Runnable() {
						public void run() {
							synchronized (progressTimer) {
								// The cancel check runs inside the lock, so a stopProgress call
								// that came first prevents the dialog.
								if (!progressTimer.isCancelled()) {
									progressDialog = ProgressDialog
											.show(
													getActivity(),
													"",
													getString(R.string._Wird_geladen_____),
													true, true,
													new DialogInterface.OnCancelListener() {

														@Override
														public void onCancel(
																DialogInterface dialog) {
															// Cancelling the dialog leaves the screen through a
															// back press.
															dialog.dismiss();
															getActivity()
																	.onBackPressed();
														}

													});
								}
							}
						}
					});
				}
			}, 400L);
		}

		@Override
		protected DetailedTourOrPoi doInBackground(Object... params) {
			DetailedTourOrPoi loadedElement = null;

			final int activityMode = (Integer) params[0];
			final String objectId = (String) params[1];

			try {
				// Load a gson for this single object from the internal
				// storage, then refresh the cache from the web
				loadedElement = api
						.receiveDetailedGsonFromInternalStorage(objectId);
				Thread gsonTask = new Thread(new Runnable() {
					@Override
					public void run() {
						Set<DetailedTourOrPoi> elements = api
								.receiveDetailedTourOrPoisFromWeb(objectId,
										activityMode);
						// Only the first element of the returned set is used, and an empty or null
						// result leaves the cache untouched.
						if (elements != null && elements.size() > 0) {
							DetailedTourOrPoi element = elements
									.iterator().next();
							if (element != null) {
								api.cacheDetailedGsonToInternalStorage(
										objectId, 0, element);
							}
						}
					}
				});
				gsonTask.start();
				Log.d(getClass(),
						"PopulateTourTemplateTask: recieved detailData from InternalStorage, updateThread started.");
			} catch (Exception e) {
				// Not cached yet: load the data from the web
				Set<DetailedTourOrPoi> elements = api
						.receiveDetailedTourOrPoisFromWeb(objectId,
								activityMode);
				if (elements != null && elements.size() > 0) {
					loadedElement = elements.iterator()
							.next();
				}

				// Cache loaded data
				if (loadedElement != null) {
					Log.d(getClass(),
							"PopulateTourTemplateTask: recieved detailData from web");
					api.cacheDetailedGsonToInternalStorage(objectId, 0,
							loadedElement);
				}
			}
			// Null when both the cache and the web gave nothing; onPostExecute then shows the
			// error dialog.
			return loadedElement;
		}

		/** Stops the delayed progress dialog, or closes it if it is already showing. */
		void stopProgress() {
			// Same lock as the runnable that shows the dialog.
			synchronized (progressTimer) {
				progressTimer.cancel();
				if (progressDialog != null && progressDialog.isShowing())
					progressDialog.dismiss();
			}
		}

		@SuppressLint("NewApi")
		@Override
		protected void onPostExecute(DetailedTourOrPoi result) {
			stopProgress();

			if (result != null) {

				currentObjectData = result;
				// The service is bound once per fragment; a later load does not rebind or restart
				// the alert.
				if (localServiceConnector == null) {
					localServiceConnector = new LocalServiceConnector(new HashSet<DetailedTourOrPoi>(Collections.singleton(result)), activityMode, topicUrl);
					getActivity().bindService(new Intent(getActivity(), LocalService.class), localServiceConnector, Context.BIND_AUTO_CREATE);
				}

				// The loaded title replaces the header only when the header is empty or equals the
				// app name.
				if (tabTitle.getText() == null
						|| tabTitle.getText().length() == 0
						|| tabTitle.getText().equals(
								getString(R.string.app_name)))
					tabTitle.setText(currentObjectData.getTitle());

				// Rebuilds the menu so the data-dependent items appear.
				getSherlockActivity().invalidateOptionsMenu();
				// Forward complete information to fragments
				IDetailsFragment currentFragment = (IDetailsFragment) getChildFragmentManager()
						.findFragmentById(R.id.realtabcontent);
				if (currentFragment != null) {
					currentFragment.onNewDetailedData(currentObjectData);
				}
			} else {
				// there was an error, e.g. unable to load data
				AlertDialog.Builder builder = new AlertDialog.Builder(
						getActivity());
				// The dialog cannot be dismissed without pressing OK, which leaves the screen
				// through a back press.
				builder.setTitle(getString(R.string.Verbindungsfehler))
						.setMessage(
								getString(R.string.Die_Daten_konnten_nicht_geladen_werden__bitte_ueberpruefen_Sie_Ihre_Internetverbindung_))
						.setCancelable(false)
						.setPositiveButton("Ok",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										getActivity().onBackPressed();
									}
								});
				AlertDialog alert = builder.create();
				alert.show();
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	public DetailedTourOrPoi getCurrentObjectData() {
		return currentObjectData;
	}

	/**
	 * Undoes fullscreen mode: shows the title and action bar again and clears the window's
	 * fullscreen flag.
	 */
	public void onBackPressed() {

		tabTitle.setVisibility(View.VISIBLE);
		getSherlockActivity().getSupportActionBar().show();
		getActivity().getWindow().clearFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	@Override
	public void onFragmentFullscreenToggled(boolean fullscreenEnabled) {
		// Only the action bar is toggled here; the window flag is cleared in onBackPressed.
		if (fullscreenEnabled) {
			// Hide actionbar
			getSherlockActivity().getSupportActionBar().hide();
		} else {
			// Show actionbar
			getSherlockActivity().getSupportActionBar().show();
		}
	}

	/**
	 * Binds to LocalService and, once connected, registers itself as callback and starts proximity
	 * alerts for the loaded object with the mode and topic URL it was built with.
	 */
	private class LocalServiceConnector implements ServiceConnection,
			LocalService.ServiceCallback {
		private Set<DetailedTourOrPoi> elements;
		private int thisCase;
		private String topicUrl;

		public LocalServiceConnector(Set<DetailedTourOrPoi> elements,
				int thisCase, String topicUrl) {
			this.elements = elements;
			this.thisCase = thisCase;
			this.topicUrl = topicUrl;
		}

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// We've bound to LocalService, cast the IBinder and get
			// LocalService instance
			LocalService.LocalBinder binder = (LocalService.LocalBinder) service;
			// The service instance is stored in the outer field so onServiceDisconnected and
			// unbindMe can reach it.
			localService = binder.getService();
			boundToService = true;

			localService.registerCallback(this);
			localService.startProximityAlert(elements, thisCase, topicUrl);
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			boundToService = false;
			localService.unregisterCallback();
		}

		@Override
		public void unbindMe() {
			if (boundToService) {
				localService.unregisterCallback();
				getActivity().unbindService(this);
				boundToService = false;
			}
		}
	}

}
