/*
 * Drives a GPS track recording screen. LoadElementTask loads a saved track, imports one from a
 * URI, or creates an empty one, then hands it to the shared TrackRecorder and to the tab shown in
 * the child container. Menu entries switch that container between a map, image and waypoint lists,
 * and a statistics page. Recorder callbacks extend the track geometry and trigger
 * updateObjectData, which copies the recorder's statistics into the track and writes it to
 * mTrackDir in the background. Most actions dereference currentObjectData, so they need a finished
 * load first. Exports happen only once mTrackDir is set, by naming a new track or by loading an
 * existing one.
 */
package de.ellazo.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;

import de.ellazo.CameraActivity;
import de.ellazo.OAApi;
import de.ellazo.fragments.IDetailsFragment.DetailsTabType;
import de.ellazo.maps.MapLayer;
import de.ellazo.maps.MapLayerContainer;
import de.ellazo.objects.DetailedTourOrPoi;
import de.ellazo.objects.DetailedTourOrPoiType;
import de.ellazo.objects.GPXImage;
import de.ellazo.objects.GPXTrack;
import de.ellazo.objects.GPXWaypoint;
import de.ellazo.outdoor.R;
import de.ellazo.saveoffline.SaveContentsTask;
import de.ellazo.tracking.GPXUtils;
import de.ellazo.tracking.TrackRecorder;
import de.ellazo.utils.DetailsMenuHelper;
import de.ellazo.utils.Log;
import de.ellazo.utils.ProgressTimer;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TimerTask;
import java.util.Vector;

/**
 * Listens in three roles: clicks on item views tagged with an item id (onClick deletes that item),
 * fullscreen toggles from the map container, and TrackRecorder callbacks, registered in onCreate
 * and removed in onDestroy.
 */
public class TrackingTabFragment extends SherlockFragment implements View.OnClickListener, MapFragmentContainer.MapFragmentContainerHolder, TrackRecorder.TrackRecorderListener {

	/**
	 * Tab shown in the child container; onCreate sets it to MAP and replaceFragment updates it on
	 * every switch.
	 */
	private IDetailsFragment.DetailsTabType currentType;
	/**
	 * Argument key for a geometry template; it is passed as the fourth LoadElementTask parameter
	 * and stored on the new track.
	 */
	public final static String EXTRA_KEY_GEOMETRYTEMPLATE = "geometryTemplate";
	private MapFragmentContainer mMapFragment;
	private DetailsWebViewFragment mDetailsWebViewFragment;
	/**
	 * objectIdentifier is null for a new empty track, a saved track's name otherwise, or a URI
	 * string to import when openedExtern is true.
	 */
	private String objectIdentifier, geometryTemplate;
	private TextView tabTitle;
	private TrackRecorder mTrackRecorder;
	
	private OAApi mApi;
	/**
	 * Folder "<app name> Tracks/<filename>.tour" holding the exported track and its images; null
	 * for an unnamed new track, and updateObjectData does nothing while it is null.
	 */
	private File mTrackDir;
	/**
	 * Track being shown or recorded; null until the first LoadElementTask reaches onPostExecute,
	 * and replaced by every later load.
	 */
	private GPXTrack currentObjectData;
	/**
	 * Background export started by updateObjectData; a new one is created only after the previous
	 * one has finished.
	 */
	private AsyncTask<Runnable, Void, Runnable[]> mGpxExporter;
	private LoadElementTask mLoadElementTask;
	private GPXListFragment mGPXListFragment;
	/**
	 * Action mode opened through startActionMode; replaceFragment finishes it so it cannot outlive
	 * the tab that started it.
	 */
	private ActionMode mActionMode;
	private boolean openedExtern;
	private SaveContentsTask saveContentsTask;

    /**
     * The identifier is stored under "headerText" and read back under that key in onCreate,
     * together with the template and the extern flag.
     */
    static TrackingTabFragment newInstance(String objectIdentifier, String geometryTemplate, boolean openedExtern) {
    	TrackingTabFragment f = new TrackingTabFragment();

        // Supply index input as an argument.
        Bundle args = new Bundle();
        args.putString("headerText", objectIdentifier);
        args.putString(EXTRA_KEY_GEOMETRYTEMPLATE, geometryTemplate);
        args.putBoolean("openedExtern", openedExtern);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	mApi = OAApi.instance(getActivity());
    	mTrackRecorder = TrackRecorder.instance();
    	// The recorder is a shared instance, so the listener registered here must be removed in
    	// onDestroy or the recorder would keep calling a destroyed fragment.
    	mTrackRecorder.addTrackRecorderListener(this);
    	openedExtern = false;
    	objectIdentifier = null;
    	geometryTemplate = null;
    	objectIdentifier = getArguments().getString("headerText");
    	geometryTemplate = getArguments().getString(TrackingTabFragment.EXTRA_KEY_GEOMETRYTEMPLATE);
    	openedExtern = getArguments().getBoolean("openedExtern", false);
    	
    	currentType = DetailsTabType.MAP;

    	// Without this, onCreateOptionsMenu and onPrepareOptionsMenu would not be called for this
    	// fragment.
    	setHasOptionsMenu(true);
	}
    
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
    	RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.tracking_tabactivity, null);
    	tabTitle = (TextView) layout.findViewById(R.id.tab_title);
    	return layout;
    }

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Loading starts before the first tab is attached, so the tab may appear while
		// currentObjectData is still null; onPostExecute later pushes the data to it through
		// onNewTrackData. The third parameter false means recording does not start on its own.
		mLoadElementTask = new LoadElementTask();
		mLoadElementTask.executeWrapped(objectIdentifier, openedExtern, false, geometryTemplate);

		// onCreate sets currentType to MAP, so the map tab is shown first.
		if (currentType != null) {
			replaceFragment(currentType);
		}
		else
			replaceFragment(DetailsTabType.MAP);
	}

	/**
	 * Reuses a child fragment found under the enum name as tag, so a tab keeps its state across
	 * switches; otherwise it creates one with arguments. Every switch is added to the back stack,
	 * and the tag is what onOptionsItemSelected reads to place the check mark.
	 */
	private void replaceFragment(DetailsTabType tabType) {
		FragmentManager fManager = getChildFragmentManager();
		Bundle b = new Bundle();
		if (tabType.name().equals(DetailsTabType.MAP.name())) {
			if (fManager.findFragmentByTag(tabType.name()) == null) {
				// The map container is told to run in track recorder mode through its arguments.
				b.putString("extra_map_mode", MapFragmentContainer.MapExtraMode.MODE_TRACKRECORDER.name());
				mMapFragment = MapFragmentContainer.newInstance(null);
				mMapFragment.setArguments(b);
			} else {
				mMapFragment = (MapFragmentContainer) fManager.findFragmentByTag(tabType.name());
			}

			FragmentTransaction ft = fManager.beginTransaction();
			ft.replace(R.id.realtabcontent, mMapFragment, tabType.name());
			ft.setTransition(FragmentTransaction.TRANSIT_NONE);
			ft.addToBackStack(null);
			ft.commit();
		}
		else if (tabType.name().equals(DetailsTabType.IMAGES.name()) || tabType.name().equals(DetailsTabType.WAYPOINTS.name())){
			if (fManager.findFragmentByTag(tabType.name()) == null) {
				b.putString("IDetailsFragment-tabtype", tabType.name());
				mGPXListFragment = new GPXListFragment();
				mGPXListFragment.setArguments(b);
			} else {
				mGPXListFragment = (GPXListFragment) fManager.findFragmentByTag(tabType.name());
			}

			FragmentTransaction ft = fManager.beginTransaction();
			ft.replace(R.id.realtabcontent, mGPXListFragment, tabType.name());
			ft.setTransition(FragmentTransaction.TRANSIT_NONE);
			ft.addToBackStack(null);
			ft.commit();
		}
		else if (tabType.name().equals(DetailsTabType.TRACK_STATISTIC.name())){
			if (fManager.findFragmentByTag(tabType.name()) == null) {
				b.putString("IDetailsFragment-tabtype", tabType.name());
				mDetailsWebViewFragment = new DetailsWebViewFragment();
				mDetailsWebViewFragment.setArguments(b);
			} else {
				mDetailsWebViewFragment = (DetailsWebViewFragment) fManager.findFragmentByTag(tabType.name());
			}

			FragmentTransaction ft = fManager.beginTransaction();
			ft.replace(R.id.realtabcontent, mDetailsWebViewFragment, tabType.name());
			ft.setTransition(FragmentTransaction.TRANSIT_NONE);
			ft.addToBackStack(null);
			ft.commit();
		}

		// Opening statistics first writes the recorder's current values to the track; without a
		// track folder this does nothing.
		if (tabType.name().equals(DetailsTabType.TRACK_STATISTIC.name())) {
			updateObjectData(false);
		}


		if (mActionMode != null)
			mActionMode.finish();
		currentType = tabType;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The list fragment adds its items first. The details menu is added only once a track is
		// loaded, which is why loading and the first track point invalidate the options menu.
		if (mGPXListFragment != null)
			mGPXListFragment.onCreateOptionsMenu(menu, inflater);
		if (currentObjectData != null)
		inflater.inflate(R.menu.detailstabactivity_menu, menu);
		
		inflater.inflate(R.menu.trackingtabfragment_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@SuppressWarnings("static-access")
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		if (mGPXListFragment != null)
			mGPXListFragment.onPrepareOptionsMenu(menu);
		// currentObjectData is still null here until the first load finishes.
		DetailsMenuHelper.onPrepareOptionsMenu(getActivity(), currentObjectData, menu);
		
		// Hide submenus without visible entries
    	MenuItem submenu = menu.findItem(R.id.details_submenu_mehr);
    	if (submenu != null)
    	{
    		if (submenu.hasSubMenu())
    		{
    			SubMenu subMenu = submenu.getSubMenu();
    			submenu.setVisible(subMenu.hasVisibleItems());
    		}
    	}
    	submenu = menu.findItem(R.id.trackingtab_submenu);
    	if (submenu != null)
    	{
    		if (submenu.hasSubMenu())
    		{
    			SubMenu subMenu = submenu.getSubMenu();
    			submenu.setVisible(subMenu.hasVisibleItems());
    		}
    	}
    	
		super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Example: with the waypoints tab shown, the child tag "WAYPOINTS" maps to
		// trackingtab_menu_waypoints. Every entry first loses a trailing " ✓", and only that entry
		// gets one again. Stripping first keeps marks from piling up when the submenu is opened
		// repeatedly.
		if (item.getItemId() == R.id.trackingtab_submenu)
		{
			// Mark the currently shown tab with a check mark
			Fragment fr = this.getChildFragmentManager().findFragmentById(R.id.realtabcontent);
			if (fr != null && fr.getTag() != null)
			{
				int currentMenuItemId = getMenuItemIdByTabType(fr.getTag());
	    		for (int i=0; i<item.getSubMenu().size(); i++)
	    		{
	    			MenuItem mi = item.getSubMenu().getItem(i);
	    			mi.setTitle(mi.getTitle().toString().replace(" \u2713", ""));
	    			if (mi.getItemId() == currentMenuItemId)
	    				mi.setTitle(mi.getTitle().toString().concat(" \u2713"));
	    		}
			}
		}
		// Tab entries and the edit entry are consumed here; edit is forwarded to the list
		// fragment. Everything else goes to DetailsMenuHelper together with the current track.
		if (item.getItemId() == R.id.trackingtab_menu_map)
		{
			replaceFragment(DetailsTabType.MAP);
			return true;
		}
		else if (item.getItemId() == R.id.trackingtab_menu_images)
		{
			replaceFragment(DetailsTabType.IMAGES);
			return true;
		}
		else if (item.getItemId() == R.id.trackingtab_menu_waypoints)
		{
			replaceFragment(DetailsTabType.WAYPOINTS);
			return true;
		}
		else if (item.getItemId() == R.id.trackingtab_menu_statistic)
		{
			replaceFragment(DetailsTabType.TRACK_STATISTIC);
			return true;
		}
		else if (item.getItemId() == R.id.detaillistfragment_menu_edit)
		{
			if (mGPXListFragment != null)
			{
				mGPXListFragment.onOptionsItemSelected(item);
			}
			return true;
		}
		
		return DetailsMenuHelper.onOptionsItemSelected(this, currentObjectData, item);
	}
	
	/**
	 * Maps a child fragment tag back to its menu entry; -1 for an unknown tag, so no entry is
	 * marked.
	 */
	private int getMenuItemIdByTabType(String sTabType)
	{
		if (sTabType.equals(DetailsTabType.WAYPOINTS.name())) {
			return R.id.trackingtab_menu_waypoints;
		} else if (sTabType.equals(DetailsTabType.MAP.name())) {
			return R.id.trackingtab_menu_map;
		} else if (sTabType.equals(DetailsTabType.IMAGES.name())) {
			return R.id.trackingtab_menu_images;
		} else if (sTabType.equals(DetailsTabType.TRACK_STATISTIC.name())) {
			return R.id.trackingtab_menu_statistic;
		}
		return -1;
	}
	
	/**
	 * Needs a loaded track. A save still running is cancelled first, so only the newest save task
	 * over all saveable map layers keeps going.
	 */
	public void startOfflineSavingNow()
	{
		currentObjectData.setCheckedInListView(true);
		ArrayList<MapLayer> mapLayers = MapLayerContainer.instance(getActivity()).getAllSaveableLayers();

		if (saveContentsTask != null)
			saveContentsTask.cancel(false);

		saveContentsTask =  new SaveContentsTask(getActivity(), mapLayers, 10);
		saveContentsTask.executeWrapped(currentObjectData);
	}

	/**
	 * Both tasks are cancelled so their onPostExecute never runs against a destroyed fragment;
	 * cancel(false) lets doInBackground finish but makes AsyncTask skip onPostExecute.
	 * stopProgress also closes a loading dialog or stops it from appearing.
	 */
	@Override
	public void onDestroy() {
		if (mLoadElementTask != null)
		{
			mLoadElementTask.cancel(false);
			mLoadElementTask.stopProgress();
			mLoadElementTask = null;
		}
		if (saveContentsTask != null)
		{
			saveContentsTask.cancel(false);
			saveContentsTask = null;
		}
		// The recorder outlives this fragment, so recording is stopped, this listener detached and
		// the points cleared before the fragment goes away.
		mTrackRecorder.stopTracking();
		mTrackRecorder.removeTrackRecorderListener(this);
		mTrackRecorder.clearTrackPoints();
		super.onDestroy();
	}

	public GPXTrack getCurrentObjectData()
	{
		return currentObjectData;
	}


	/**
	 * An image needs a GPS fix because showImageDialog takes its position from the last track
	 * point. The camera writes into the track folder, so mTrackDir must be set. onActivityResult
	 * handles the result.
	 */
	public void createGPXImage() {
		if (mTrackRecorder.getLastTrackPoint() != null)
		{
			Intent i = new Intent(getActivity(), CameraActivity.class);
			i.putExtra("extra_storage_path", mTrackDir.getAbsolutePath());
			startActivityForResult(i, 1);
		}
		else
		{
			Toast.makeText(getActivity(), getString(R.string.GPS_nicht_verfuegbar), Toast.LENGTH_SHORT).show();
		}
	}

	public void createGPXWaypoint() {
		if (mTrackRecorder.getLastTrackPoint() != null)
		{
			GPXWaypoint wp = new GPXWaypoint();
			// Temporary id; showWaypointDialog replaces it with the entered title.
			wp.setId(Long.toString(System.currentTimeMillis()));
			showWaypointDialog(wp);
		}
		else
		{
			Toast.makeText(getActivity(), getString(R.string.GPS_nicht_verfuegbar), Toast.LENGTH_SHORT).show();
		}

	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		getActivity();
		if (resultCode == Activity.RESULT_OK)
		{
			String result = data.getStringExtra("uri");
			File f = new File(result);
			if (f.exists())
			{
				GPXImage img = new GPXImage();
				img.setId("file://".concat(result));
				showImageDialog(img);
			}
		}
	}

	public void resumeTracking() {
		mTrackRecorder.startOrResumeTracking();		
	}

	/**
	 * Files go to external storage, so recording is refused unless it is mounted. An unnamed track
	 * (null id) goes straight to the naming dialog, which starts recording. A named track gets
	 * three choices.
	 */
	public void startTracking() {

		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{
			Log.e(getClass(), "CurrentObjectData ID " + currentObjectData.getId());
			if (currentObjectData.getId() == null)
				showTrackDialog();
			else
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				
				builder.setTitle(getString(R.string.Neue_Tour_aufzeichnen__Tour_fortsetzen_oder_diese_Tour_als_Vorlage_verwenden_));
				String[] options = new String[]{getString(R.string.Neu), getString(R.string.Fortsetzen), getString(R.string.Vorlage)};
				
				builder.setItems(options, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Choice 0 reloads with a null id and auto-start set, so onPostExecute
						// gets a fresh unnamed track and calls startTracking again, which then
						// opens the naming dialog.
						if (which == 0)
						{
							tabTitle.setText("");
							if (mLoadElementTask != null)
								mLoadElementTask.cancel(false);
							mLoadElementTask = new LoadElementTask();
							mLoadElementTask.executeWrapped(null, false, true);
						}
						else if (which == 1)
						{
							mTrackRecorder.startOrResumeTracking();
						}
						else if (which == 2)
						{
							tabTitle.setText("");
							if (mLoadElementTask != null)
								mLoadElementTask.cancel(false);
							mLoadElementTask = new LoadElementTask();
							mLoadElementTask.executeWrapped(null, false, true, currentObjectData.getGeometry());
						}
						dialog.dismiss();
						
					}
				});
				builder.show();
			}
		}
		else
			Toast.makeText(getActivity(), R.string.Das_Tracking_konnte_nicht_gestartet_werden_Bitte_uberpruefen_Sie_die_Verfuegbarkeit_Ihres_externen_Telefonspeichers, Toast.LENGTH_LONG).show();
	}
	
	
	/**
	 * Undoes fullscreen: title and action bar shown again, and the window's fullscreen flag
	 * cleared.
	 */
	public void onBackPressed() {
		tabTitle.setVisibility(View.VISIBLE);
		getSherlockActivity().getSupportActionBar().show();
		getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}
	
	@Override
	public void onFragmentFullscreenToggled(boolean activate) {
		if (activate)
		{
			getSherlockActivity().getSupportActionBar().hide();
			tabTitle.setVisibility(View.GONE);
		}
		else
		{
			getSherlockActivity().getSupportActionBar().show();
			tabTitle.setVisibility(View.VISIBLE);
		}
	}
	
    /**
     * The OK button checks for an empty title first, then for a title already used by a .gpx file
     * in the tracks folder. Only then does it name the track, create its folder and start
     * recording. Cancel just closes the dialog, leaving the track unnamed.
     */
    private void showTrackDialog() {
    	final Dialog dialog = new Dialog(getActivity());
    	dialog.setTitle(getString(R.string.Tourname));
    	
    	dialog.setContentView(R.layout.routing_save_dialog);
    	final EditText et = (EditText) dialog.findViewById(R.id.routing_save_dialog_edittext);
    	
    	Button cancelbutton = (Button) dialog.findViewById(R.id.routing_save_dialog_btn_cancel);
    	cancelbutton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
    	
    	Button okbutton = (Button) dialog.findViewById(R.id.routing_save_dialog_btn_save);
    	okbutton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String sTrackTitle = et.getText().toString();
				// Titles are compared in filename form. The stored file name has its
				// four-character extension cut off, so "Walk.gpx" compares as "Walk". The filter
				// matches the extension in any case, but the comparison keeps the file name's
				// case.
				String sFilename = DetailedTourOrPoi.generateFilename(sTrackTitle);
				String sAppName = getString(R.string.app_name);

				File gpxFolder = new File(Environment.getExternalStorageDirectory(), sAppName + " Tracks");
				if (!gpxFolder.exists()) {
					gpxFolder.mkdirs();
				}
				
				File[] children = gpxFolder.listFiles(new FileFilter(){
					@Override
					public boolean accept(File pathname) {
						return !pathname.isDirectory() && pathname.getName().toLowerCase(Locale.getDefault()).endsWith(".gpx");
					}
				});
				
				boolean bAlreadyUsed = false;
				for (File child : children)
				{
					if (child.getName().substring(0, child.getName().length()-4).equals(sFilename))
					{
						bAlreadyUsed = true;
						break;
					}
				}
				
				if (sTrackTitle.length() == 0) {
					Toast.makeText(getActivity(), getString(R.string.Bitte_geben_Sie_einen_Titel_ein_), Toast.LENGTH_SHORT).show();
				}
				else if (bAlreadyUsed)
				{
					Toast.makeText(getActivity(), getString(R.string.Dieser_Titel_ist_bereits_vergeben), Toast.LENGTH_SHORT).show();
				}
				else
				{
					// The title also becomes the id, so a later startTracking sees a named track
					// and offers the choice dialog.
					currentObjectData.setId(sTrackTitle);
					currentObjectData.setTitle(sTrackTitle);
					tabTitle.setText(sTrackTitle);
					// Same naming scheme LoadElementTask uses to find a saved track:
					// generateFilename plus ".tour".
					mTrackDir = new File(gpxFolder, currentObjectData.generateFilename().concat(".tour"));
					if (!mTrackDir.exists())
					{
						mTrackDir.mkdir();
					}
					mTrackRecorder.startOrResumeTracking();
					dialog.dismiss();
				}
				
			}
		});
    	
    	dialog.show();
	}
    
    /**
     * A waypoint title must be non-empty and must not exactly equal an existing waypoint title.
     * Position comes from the last track point at the moment OK is pressed. Integer.MAX_VALUE
     * stands in for a missing altitude, as elsewhere in this class.
     */
    private void showWaypointDialog(final GPXWaypoint wp)
    {
    	final Dialog dialog = new Dialog(getActivity());
    	dialog.setTitle(getString(R.string.Wegpunkt_Titel));
    	
    	dialog.setContentView(R.layout.routing_save_dialog);
    	final EditText et = (EditText) dialog.findViewById(R.id.routing_save_dialog_edittext);
    	
    	Button cancelbutton = (Button) dialog.findViewById(R.id.routing_save_dialog_btn_cancel);
    	cancelbutton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
    	
    	Button okbutton = (Button) dialog.findViewById(R.id.routing_save_dialog_btn_save);
    	okbutton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String sTitle = et.getText().toString();
				boolean bAlreadyUsed = false;
				if (currentObjectData.getGpxWaypoints() != null)
				{
					for (GPXWaypoint q : currentObjectData.getGpxWaypoints()) 
					{
						if (q.getTitle().equals(sTitle))
						{
							bAlreadyUsed = true;
							break;
						}
					}
				}
				
				if (sTitle.length() == 0) {
					Toast.makeText(getActivity(), getString(R.string.Bitte_geben_Sie_einen_Titel_ein_), Toast.LENGTH_SHORT).show();
				}
				else if (bAlreadyUsed)
				{
					Toast.makeText(getActivity(), getString(R.string.Dieser_Titel_ist_bereits_vergeben), Toast.LENGTH_SHORT).show();
				}
				else
				{
					Location lastPoint = mTrackRecorder.getLastTrackPoint();
					wp.setTitle(sTitle);
					wp.setId(sTitle);
					wp.setLatitude(lastPoint.getLatitude());
					wp.setLongitude(lastPoint.getLongitude());
					wp.setAltitude(lastPoint.hasAltitude() ? (int) lastPoint.getAltitude() : Integer.MAX_VALUE);
					
					// The waypoint list is created on first use, and the shown tab is told about
					// the change.
					if (currentObjectData.getGpxWaypoints() == null)
					{
						ArrayList<GPXWaypoint> wps = new ArrayList<GPXWaypoint>();
						currentObjectData.setGpxWaypoints(wps);
					}
					currentObjectData.getGpxWaypoints().add(wp);
					ITrackingFragment frag = getTrackingFragment();
					if (frag != null)
					{
						frag.onNewTrackData(currentObjectData);
					}
					dialog.dismiss();
				}
				
			}
		});
    	
    	dialog.show();
    }
    
    
    /**
     * Cancel deletes the photo file, since it will not be attached. OK moves it into the track
     * folder under the title's filename form and attaches it with the last track point's position.
     */
    private void showImageDialog(final GPXImage img)
    {
    	final Dialog dialog = new Dialog(getActivity());
    	dialog.setTitle(getString(R.string.Bild_Titel));
    	
    	dialog.setContentView(R.layout.routing_save_dialog);
    	final EditText et = (EditText) dialog.findViewById(R.id.routing_save_dialog_edittext);
    	
    	Button cancelbutton = (Button) dialog.findViewById(R.id.routing_save_dialog_btn_cancel);
    	cancelbutton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				File f = new File(img.getId().replace("file://", ""));
				f.delete();
				dialog.dismiss();
			}
		});
    	
    	Button okbutton = (Button) dialog.findViewById(R.id.routing_save_dialog_btn_save);
    	okbutton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String sTitle = et.getText().toString();
				// Duplicates are checked both by raw title and by filename form, since two titles
				// with the same filename form would name the same .png file.
				String sFilename = DetailedTourOrPoi.generateFilename(sTitle);
				boolean bAlreadyUsed = false;
				if (currentObjectData.getGpxImages() != null)
				{
					for (GPXImage q : currentObjectData.getGpxImages()) 
					{
						if (q.getTitle().equals(sTitle) || DetailedTourOrPoi.generateFilename(q.getTitle()).equals(sFilename))
						{
							bAlreadyUsed = true;
							break;
						}
					}
				}
				
				if (sTitle.length() == 0) {
					Toast.makeText(getActivity(), getString(R.string.Bitte_geben_Sie_einen_Titel_ein_), Toast.LENGTH_SHORT).show();
				}
				else if (bAlreadyUsed)
				{
					Toast.makeText(getActivity(), getString(R.string.Dieser_Titel_ist_bereits_vergeben), Toast.LENGTH_SHORT).show();
				}
				else
				{
					// The photo is moved into mTrackDir as "<filename>.png", and the id now points
					// at the new path.
					File f = new File(img.getId().replace("file://", ""));
					File f2 = new File(mTrackDir, sFilename.concat(".png"));
					f.renameTo(f2);
					img.setId("file://".concat(f2.getAbsolutePath()));
					Location lastPoint = mTrackRecorder.getLastTrackPoint();
					img.setTitle(sTitle);
					img.setLatitude(lastPoint.getLatitude());
					img.setLongitude(lastPoint.getLongitude());
					img.setAltitude(lastPoint.hasAltitude() ? (int) lastPoint.getAltitude() : Integer.MAX_VALUE);
					// Integer.MAX_VALUE means no heading yet. The sensor listener below fills it
					// in asynchronously, which can be after the image was added and the tab
					// notified.
					img.setHeading(Integer.MAX_VALUE);
					
					
					// Take the heading from the first orientation reading, then stop listening
					final SensorManager sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
					final SensorEventListener seListener = new SensorEventListener() {

						@Override
						public void onSensorChanged(SensorEvent event) {
							img.setHeading((int) event.values[0]);
							sensorManager.unregisterListener(this);
						}
						@Override
						public void onAccuracyChanged(Sensor sensor, int accuracy) {}
					};
					sensorManager.registerListener(seListener, sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_GAME);

					
					
					// Besides creating the list, the first image's id is stored as the track's
					// image id.
					if (currentObjectData.getGpxImages() == null)
					{
						ArrayList<GPXImage> imgs = new ArrayList<GPXImage>();
						currentObjectData.setGpxImages(imgs);
						currentObjectData.setImageid(img.getId());
					}
					currentObjectData.getGpxImages().add(img);
					ITrackingFragment frag = getTrackingFragment();
					if (frag != null)
					{
						frag.onNewTrackData(currentObjectData);
					}
					dialog.dismiss();
				}
				
			}
		});
    	
    	dialog.show();
    }
	
	@Override
	public void onNewTrackPoint(Vector<Location> allTrackPoints, Location newTrackPoint) {
		// Builds one point as "lon,lat,alt,time" in milliseconds; points are joined by spaces.
		// Example: lon 11.5, lat 48.1, no altitude, time 1000 gives "11.5,48.1,2147483647,1000".
		String sGeometryPoint = new String(Double.toString(newTrackPoint.getLongitude()).concat(",").concat(Double.toString(newTrackPoint.getLatitude())).concat(",")
				.concat(newTrackPoint.hasAltitude() ? Integer.toString((int) newTrackPoint.getAltitude()) : Integer.toString(Integer.MAX_VALUE)).concat(",")
				.concat(Long.toString(newTrackPoint.getTime())));

		// The first point replaces any earlier geometry, sets the start position, resets the
		// length to 0, refreshes the menu and notifies the tab. Later points are only appended to
		// the geometry.
		if (allTrackPoints.size() == 1)
		{
			currentObjectData.setLatitude(newTrackPoint.getLatitude());
			currentObjectData.setLongitude(newTrackPoint.getLongitude());
			currentObjectData.setAltitude(newTrackPoint.hasAltitude() ? (int) newTrackPoint.getAltitude() : Integer.MAX_VALUE);
			currentObjectData.setGeometry(sGeometryPoint);
			currentObjectData.setLength(0);
			getActivity().supportInvalidateOptionsMenu();
			ITrackingFragment frag = getTrackingFragment();
			if (frag != null)
				frag.onNewTrackData(currentObjectData);
		}
		else
		{
			currentObjectData.setGeometry(currentObjectData.getGeometry().concat(" ").concat(sGeometryPoint));
		}
	}

	@Override
	public void onRecordingStatusChanged(TrackRecorder.RecordingStatus newStatus) {
		// Only STOPPED is handled. It exports the final state when the track has a folder and
		// data.
		switch (newStatus)
		{
		case STOPPED:
			Log.e(getClass(), "Recording stopped");
			if (mTrackDir != null && currentObjectData != null)
			{
				Log.e(getClass(), "Updating objectData");
				updateObjectData(false);
			}
			break;
		}
	}
	
	/**
	 * Copies the recorder's statistics into the track, then exports it on a background thread. If
	 * the previous export has not finished, the values are still copied, but no export starts and
	 * the given runnables are never run.
	 */
	public synchronized void updateObjectData(boolean showProgress, Runnable... optionalOnPostExecute) {
		if (mTrackDir != null)
		{
			currentObjectData.setRecordingTime(mTrackRecorder.getCurrentRecordingTimeInSeconds());

			currentObjectData.setMovementTime(mTrackRecorder.getCurrentMovementTimeInSeconds());
			currentObjectData.setLength(mTrackRecorder.getLengthInMeters());
			currentObjectData.setMaxAltitude(mTrackRecorder.getMaxAltitude());
			currentObjectData.setMinAltitude(mTrackRecorder.getMinAltitude());
			double[] ascAndDesc = mTrackRecorder.getAscentAndDescent();
			currentObjectData.setAscent((int) ascAndDesc[0]);
			currentObjectData.setDescent((int) ascAndDesc[1]);
			currentObjectData.setTotalAverageSpeed(mTrackRecorder.getTotalAverageSpeedInKmh());
			currentObjectData.setAverageSpeed(mTrackRecorder.getAverageSpeedInKmh());
			currentObjectData.setMaxSpeed(mTrackRecorder.getMaxSpeedInKmh());
			if (mTrackRecorder.getLastTrackPoint() != null)
			{
				Location lastLocation = mTrackRecorder.getLastTrackPoint();
				// A time of 0 is skipped. Milliseconds become float seconds, e.g. 1500 becomes
				// 1.5.
				if (lastLocation.getTime() != 0)
					currentObjectData.setGpsTimestamp(lastLocation.getTime() / 1000.f);
			}
			final boolean showProgressDialog = showProgress;
			if (mGpxExporter == null || mGpxExporter.getStatus() == AsyncTask.Status.FINISHED)
			{
				mGpxExporter = new AsyncTask<Runnable, Void, Runnable[]>() {

					private ProgressDialog mProgressDialog;
					private ProgressTimer mProgressTimer;

					@Override
					protected void onPreExecute() {
						if (showProgressDialog)
						{
							// The progress dialog appears only after 400 ms, so quick exports show
							// none. onPostExecute cancels the timer under the same lock, so the
							// dialog cannot appear after the export has ended. This dialog cannot
							// be cancelled by the user.
							mProgressTimer = new ProgressTimer();
							mProgressTimer.schedule(new TimerTask() {
								
								@Override
								public void run() {
									getActivity().runOnUiThread(new Runnable() {
										
										@Override
										public void run() {
											synchronized (mProgressTimer) {
												if (!mProgressTimer.isCancelled())
												{
													mProgressDialog = ProgressDialog.show(getActivity(), "", getString(R.string._Wird_geladen_____), true, false,
															new DialogInterface.OnCancelListener() {
																@Override
																public void onCancel(DialogInterface dialogInterface) {
																	dialogInterface.dismiss();
																}
															});
												}
												
											}
										}
									});
								}
							}, 400);
						}
					}
					
					@Override
					protected Runnable[] doInBackground(Runnable... params) {
						Log.e(getClass(), "Exporting track in asynctask");
						GPXUtils.exportTour(getActivity(), currentObjectData, mTrackDir);
						// The runnables pass through unchanged so onPostExecute can run them on
						// the UI thread after the export; null entries are skipped.
						return params;
					}
					
					@Override
					protected void onPostExecute(Runnable[] result) {
						if (mProgressTimer != null)
						{
							synchronized (mProgressTimer) {
								mProgressTimer.cancel();
								if (mProgressDialog != null && mProgressDialog.isShowing())
									mProgressDialog.dismiss();
							}
						}
						for (int i=0; i<result.length; i++)
						{
							if (result[i] != null)
								result[i].run();
						}
					}
				};
				mGpxExporter.execute(optionalOnPostExecute);
			}
		}
	}

	/**
	 * Parameters: [0] track name, import URI or null; [1] the extern Boolean; [2] the auto-start
	 * Boolean; [3] an optional geometry template, read only when present.
	 */
	private class LoadElementTask extends AsyncTask<Object, Object, GPXTrack> {

		private ProgressDialog progressDialog;
		private ProgressTimer progressTimer;
		private boolean mStartTrackingImmediately;

		@SuppressLint("NewApi")
		public void executeWrapped(Object ...params) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				executeOnExecutor(THREAD_POOL_EXECUTOR, params);
			else
				execute(params);
		}

		@Override
		protected void onPreExecute() {
			mStartTrackingImmediately = false;
			progressTimer = new ProgressTimer();
			progressTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							synchronized (progressTimer) {
								if (!progressTimer.isCancelled())
								{
									// This dialog can be cancelled, and cancelling leaves the
									// screen through the activity's back handling.
									progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string._Wird_geladen_____), true, true,
											new DialogInterface.OnCancelListener() {
												@Override
												public void onCancel(DialogInterface dialogInterface) {
													dialogInterface.dismiss();
													getActivity().onBackPressed();
												}
											});
								}
								
							}
						}
					});
				}
			}, 400);
		}

		@Override
		protected GPXTrack doInBackground(Object... params) {
			String objectId = (String) params[0];
			boolean openedExtern = (Boolean) params[1];
			// Set on the worker thread and read in onPostExecute; AsyncTask makes values written
			// in doInBackground visible there.
			mStartTrackingImmediately = (Boolean) params[2];
			GPXTrack objectData = null;
			if (objectId != null)
			{
				File gpxFolder = new File(Environment.getExternalStorageDirectory(), getString(R.string.app_name) + " Tracks");
				// A saved track is read from the "tour" file inside its folder. Any exception is
				// printed and leaves the result null, which leads to the error dialog.
				if (!openedExtern)
					try {
						
						{
							mTrackDir = new File(gpxFolder, DetailedTourOrPoi.generateFilename(objectId).concat(".tour"));
							File f = new File(mTrackDir, "tour");
							objectData = mApi.receiveGPXGsonFromFile(f);
							Log.d(getClass(), "Received GPX gson from sd file");
						}
						
						
					} catch (Exception e) {
						e.printStackTrace();
					}
				else
				{
					// Import tour
					objectData = GPXUtils.importTour(getActivity(), Uri.parse(objectId));
					if (objectData != null)
					{	
						Log.e(getClass(), "Initing trackdir: " + objectData.generateFilename());
						mTrackDir = new File(gpxFolder, objectData.generateFilename().concat(".tour"));
					}
				}
			}
			else
			{
				// New track for recording
				mTrackDir = null;
				objectData = new GPXTrack();
				objectData.setType(DetailedTourOrPoiType.gpxtrack.name());
				objectData.setTitle("Track aufzeichnen");
				String geometryTemplate = null;
				if (params.length > 3)
					geometryTemplate = (String) params[3];
				if (geometryTemplate != null)
				{
					objectData.setGeometryTemplate(geometryTemplate);
				}
			}
			return objectData;
		}

		/** Stops the delayed progress dialog, or closes it if it is already showing. */
		void stopProgress() {
			synchronized (progressTimer) {
				progressTimer.cancel();
				if (progressDialog != null && progressDialog.isShowing())
					progressDialog.dismiss();
			}
		}

		@Override
		protected void onPostExecute(GPXTrack result) {
			// Loaded and imported tracks have an id, so they are exported at once; a new track is
			// not. The recorder is initialised with the track before the tab is notified, and
			// auto-start runs last.
			stopProgress();
			if (result != null)
			{
				currentObjectData = result;
				mTrackRecorder.initTrackingData(currentObjectData);
				if (currentObjectData.getId() != null)
				{
					updateObjectData(false);
				}
				tabTitle.setText(currentObjectData.getTitle());
				ITrackingFragment frag = getTrackingFragment();
				getActivity().supportInvalidateOptionsMenu();
				if (frag != null)
				{
					frag.onNewTrackData(currentObjectData);
				}
				if (mStartTrackingImmediately)
				{
					startTracking();
				}

			}
			else
			{
				// A null result shows an error dialog that cannot be dismissed by cancelling; OK
				// leaves the screen.
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle(getString(R.string.Fehler_beim_Importieren))
				.setMessage(getString(R.string.Die_GPX_Datei_konnte_nicht_gelesen_werden))
				.setCancelable(false)
				.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						getActivity().onBackPressed();
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
			}
		}

	}

	@Override
	public void onClick(View v) {
		// The tag is the item id. The first matching entry of the combined item list is removed,
		// and so is its entry in the image or waypoint list. An image's file is deleted too. The
		// tab is notified even when no item matched.
		if (v.getTag() != null && v.getTag() instanceof String)
		{
			String waypointID = (String) v.getTag();
			for (int i=0; i<currentObjectData.getGpxItems().size(); i++)
			{
				if (currentObjectData.getGpxItems().get(i).getId().equals(waypointID))
				{
					GPXWaypoint wp = currentObjectData.getGpxItems().remove(i);
					// GPXImage entries also come back as GPXWaypoint, so the more specific type is
					// tested first.
					if (wp instanceof GPXImage)
					{
						currentObjectData.getGpxImages().remove(wp);
						File f = new File(wp.getId().replace("file://", ""));
						f.delete();
					}
					else
						currentObjectData.getGpxWaypoints().remove(wp);
					break;
				}				
			}
			ITrackingFragment frag = getTrackingFragment();
			if (frag != null)
			{
				frag.onNewTrackData(currentObjectData);
			}
		}
		
	}
	
	public ActionMode startActionMode(ActionMode.Callback callback)
	{
		// Kept so replaceFragment can finish it when the tab changes.
		mActionMode = getSherlockActivity().startActionMode(callback);
		return mActionMode;
	}

	@Override
	public void onTick(int passedSeconds) {
		// Exports once per full minute of recording: at 60, 120, 180 and so on, but not at 0.
		if (passedSeconds > 0 && passedSeconds % 60 == 0)
		{
			updateObjectData(false);
		}
		Log.e(getClass(), "Seconds passed: " + passedSeconds);
	}
	

	/** The shown tab as ITrackingFragment, or null while the statistics tab is shown. */
	private ITrackingFragment getTrackingFragment() {
		// A commit from replaceFragment runs later, so right after a switch this can still return
		// the previous tab.
		Fragment fr = getChildFragmentManager().findFragmentById(R.id.realtabcontent);
		return fr instanceof ITrackingFragment ? (ITrackingFragment) fr : null;
	}
}
