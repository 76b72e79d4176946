/*
 * Wraps a MapFragmentContainer child in a screen with a title and an options menu, in one of three
 * modes set by newInstance arguments: tour planner, track recorder or plain map. onCreate picks
 * mExtraMode and, in planner mode, may show a how-to dialog and loads the stored routing tour.
 * onActivityCreated adds the child map tagged "Map" once, and the menu callbacks remove or hide
 * items by mode and state. The save-route dialog builds a DetailedTourOrPoi from the
 * RoutingContainer singleton and stores it through OAApi, while startOfflineSaving runs a
 * SaveMapTilesTask that onDestroy cancels.
 */
package de.ellazo.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.maps.model.LatLngBounds;

import de.ellazo.MainActivity;
import de.ellazo.MyApplication;
import de.ellazo.OAApi;
import de.ellazo.Routing;
import de.ellazo.maps.MapLayer;
import de.ellazo.maps.MapLayerContainer;
import de.ellazo.objects.DetailedTourOrPoi;
import de.ellazo.objects.DetailedTourOrPoiType;
import de.ellazo.objects.RoutingContainer;
import de.ellazo.outdoor.R;
import de.ellazo.saveoffline.SaveMapTilesTask;
import de.ellazo.utils.AppProperties;

import java.util.ArrayList;

public class GMapFragment extends SherlockFragment implements
		MapFragmentContainer.MapFragmentContainerHolder {

	/**
	 * Null means a plain map; the value is passed unchanged to MapFragmentContainer.newInstance.
	 */
	private MapFragmentContainer.MapExtraMode mExtraMode = null;   // The extra mode of the Map (e.g. TrackRecorder).
	public static final String MAP_PREFERENCES = "MAP_PREFERENCES"; // Preference for app storage
	public static final String PREFERENCE_HIDE_MANUAL = "PREFERENCE_HIDE_MANUAL"; // Preference for app storage
	/**
	 * Loaded only in planner mode and used only to prefill the title field of the save dialog.
	 */
	private DetailedTourOrPoi mRoutingTour;
	private TextView tabTitle;

	private boolean mOfflineFunctionality;

	/**
	 * Tracks the single tile download started here, so it can be cancelled when replaced or in
	 * onDestroy; cancel(false) does not interrupt a task already running.
	 */
	private SaveMapTilesTask mSaveMapTilesTask;

	
	/**
	 * onCreate and onActivityCreated read these arguments, so instances must come from here.
	 * ROUTING_MODE wins when both flags are true.
	 */
	static GMapFragment newInstance(String t, boolean routingKey, boolean TrackingKey) {
		
		GMapFragment f = new GMapFragment();

		Bundle args = new Bundle();
		args.putString("headerText", t);
		args.putBoolean("ROUTING_MODE", routingKey);
		args.putBoolean("TRACKING_MODE", TrackingKey);
		f.setArguments(args);

		return f;
	}

	@Override
	public void onCreate(Bundle instanceState) {
		super.onCreate(instanceState);

		mOfflineFunctionality = AppProperties.includeOfflineFunctionality();

		boolean tp = getArguments().getBoolean("ROUTING_MODE", false);
		if (tp == true) {
			mExtraMode = MapFragmentContainer.MapExtraMode.MODE_TOURPLANNER;
			SharedPreferences preferences = getActivity().getSharedPreferences(
					MAP_PREFERENCES, Context.MODE_PRIVATE);

			boolean dontDisplayAgain = preferences.getBoolean(
					PREFERENCE_HIDE_MANUAL, false);
			// The flag is written by the OK button of displayRoutingInfoDialog, from the checkbox
			// state.
			if (!dontDisplayAgain) {
				displayRoutingInfoDialog();
			}
			
			try {
				// Any exception while reading leaves mRoutingTour null, so the save dialog then
				// opens with an empty title.
				mRoutingTour = OAApi.instance(getActivity())
						.receiveDetailedGsonFromInternalStorage(
								RoutingContainer.instance().getObjectId());
			
			} catch (Exception e) {
				mRoutingTour = null;
				e.printStackTrace();
			}

		} else if (getArguments().getBoolean("TRACKING_MODE", false) == true) {
			mExtraMode = MapFragmentContainer.MapExtraMode.MODE_TRACKRECORDER;	
		}else{
			mExtraMode = null;
		}
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle state) {
		LinearLayout rootLayout = (LinearLayout) inflater.inflate(
				R.layout.gmapsv2, null);

		tabTitle = (TextView) rootLayout.findViewById(R.id.tab_title);
		return rootLayout;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Without headerText the title from the layout stays.
		if(getArguments().getString("headerText") != null){
			tabTitle.setText(getArguments().getString("headerText"));
		}
		

		// The tag check stops a second map from being added when the child manager has already
		// restored "Map" after re-creation.
		if (getChildFragmentManager().findFragmentByTag("Map") == null) {
			getChildFragmentManager()
					.beginTransaction()
					.add(R.id.gmapsV2FragmentContainer,
							MapFragmentContainer.newInstance(mExtraMode), "Map")
					.commit();
		}
	}

	
	@Override  
	public void onFragmentFullscreenToggled(boolean enable) {  
		// The host activity must be a MainActivity, or the cast throws.
		MainActivity activity = (MainActivity)getActivity();
		if (enable) {  
			tabTitle.setVisibility(View.GONE);   
			activity.getSupportActionBar().hide();
		} else {  
			tabTitle.setVisibility(View.VISIBLE);  
			activity.getSupportActionBar().show();
		}  
	}  

	@Override 
	public void onCreateOptionsMenu(Menu menu, MenuInflater m) {
		
		m.inflate(R.menu.mapactivity_menu, menu);
		// Planner mode keeps save-route and drops edit; other modes keep edit only with offline
		// functionality and otherwise lose both items.
		if((mExtraMode != null) && mExtraMode == MapFragmentContainer.MapExtraMode.MODE_TOURPLANNER) {
			menu.removeItem(R.id.mapactivity_menu_edit);
		} else if (mOfflineFunctionality){
			menu.removeItem(R.id.mapactivity_menu_save_route);
		} else {
			menu.removeItem(R.id.mapactivity_menu_edit);
			menu.removeItem(R.id.mapactivity_menu_save_route);
		}
		super.onCreateOptionsMenu(menu, m);
	}

	@Override 
	public void onPrepareOptionsMenu(Menu menu) {
		
		MenuItem mapactivity_menu_edit = menu.findItem(R.id.mapactivity_menu_edit);
		if(mapactivity_menu_edit != null) {
			// Edit is shown only when the selected map layer can be saved offline.
			mapactivity_menu_edit.setVisible(MapLayerContainer.instance(getActivity()).getSelectedLayer().isSaveable());
		}
		
		MenuItem mapactivity_menu_save_route = menu.findItem(R.id.mapactivity_menu_save_route);
		if(mapactivity_menu_save_route != null) {
			// Save-route is shown only when the container holds two or more items.
			mapactivity_menu_save_route.setVisible(RoutingContainer.instance().getItemsSize()>1);
		}

		super.onPrepareOptionsMenu(menu);
	}

	// Handle item selection
	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {

		if (item.getItemId() == R.id.mapactivity_menu_edit) {
			// Finds the child map by the tag set in onActivityCreated.
			MapFragmentContainer fragment = ((MapFragmentContainer)getChildFragmentManager().findFragmentByTag("Map"));
			fragment.enableActionMode();
		}

		if (item.getItemId() == R.id.mapactivity_menu_save_route) {
			displaySaveRouteDialog();
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Not a framework callback: the host calls it to undo fullscreen by restoring title, action
	 * bar and window flags.
	 */
	public void onBackPressed() {
		tabTitle.setVisibility(View.VISIBLE);
		getSherlockActivity().getSupportActionBar().show();
		getActivity().getWindow().clearFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}
	
	@Override
	public void onDestroy() {
		
		if (mSaveMapTilesTask != null) {
			mSaveMapTilesTask.cancel(false);
		}
		super.onDestroy();
	}
	
	public void startOfflineSaving(LatLngBounds latLngBounds){
		ArrayList<MapLayer> mapLayers = new ArrayList<MapLayer>();
	    MapLayer selectedLayer = MapLayerContainer.instance(getActivity()).getSelectedLayer(); 
	    // Nothing is saved unless the selected layer itself is saveable, even if some sub-layers
	    // are.
	    if (selectedLayer.isSaveable()) {
	    	  mapLayers.add(selectedLayer);
	    	  // Gehe durch alle Sub-Layer und speichere nur die "speicherbaren" Layer:
	    	  for (int j = 0; j < selectedLayer.getSubLayerCount(); j++) {
	    		  MapLayer subLayer = selectedLayer.getSubLayer(j);
	    		  if (subLayer.isSaveable()) {
	    			  mapLayers.add(subLayer);
	    		  }
	    	  }
	    	  // A running download is cancelled before a new one starts, so at most one task is
	    	  // kept here.
	    	  if (mSaveMapTilesTask != null) mSaveMapTilesTask.cancel(false);
				  mSaveMapTilesTask = new SaveMapTilesTask(getActivity(), mapLayers);
				  // Bounds go as north, west, east, south: northeast latitude, southwest
				  // longitude, northeast longitude, southwest latitude.
				  mSaveMapTilesTask.executeWrapped(
						  latLngBounds.northeast.latitude, 
						  latLngBounds.southwest.longitude,
						  latLngBounds.northeast.longitude,
						  latLngBounds.southwest.latitude);
		}
	}

	public void displayRoutingInfoDialog() {

		final Dialog dialog = new Dialog(getActivity());
		dialog.setContentView(R.layout.routing_info_dialog);

		String info = MyApplication.getAppContext().getString(R.string.Anleitung);
		
		dialog.setTitle(info);

		final CheckBox checkBox = (CheckBox) dialog
				.findViewById(R.id.routing_info_dialog_checkbox);

		Button buttonOk = (Button) dialog.findViewById(R.id.routing_info_dialog_button);

		buttonOk.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SharedPreferences preferences = getActivity()
						.getSharedPreferences(MAP_PREFERENCES, Context.MODE_PRIVATE);
				// Only the OK button stores the checkbox; closing the dialog another way stores
				// nothing, so it appears again.
				preferences.edit().putBoolean(PREFERENCE_HIDE_MANUAL, checkBox.isChecked()).commit();
				dialog.dismiss();
				
			}
		});
		
		dialog.show();
	}

	/**
	 * Displays a dialog in which the user can save the currently displayed route. 
	 */
	private void displaySaveRouteDialog() {
		final Dialog dialog = new Dialog(getActivity());

		String titel = MyApplication.getAppContext().getString(R.string.Tourname);
		
		dialog.setTitle(titel);
		dialog.setContentView(R.layout.routing_save_dialog);

		final EditText editText = (EditText) dialog
				.findViewById(R.id.routing_save_dialog_edittext);

		if (mRoutingTour != null) {
			editText.setText(mRoutingTour.getTitle());
		}

		Button btnCancel = (Button) dialog
				.findViewById(R.id.routing_save_dialog_btn_cancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		Button btnSave = (Button) dialog
				.findViewById(R.id.routing_save_dialog_btn_save);
		btnSave.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				// With an empty title only a toast appears and the dialog stays open.
				if (editText.length() == 0) {
					
					String errorMessage = MyApplication.getAppContext().getString(R.string.Bitte_geben_Sie_einen_Titel_ein_);
					
					Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_SHORT).show();
				} else {

					// Unbedingt den Container holen, um an die ID und die Request-IDs zu gelangen.
					final RoutingContainer routingContainer = RoutingContainer.instance();

					// Nur speichern, wenn alle Teilrouten berechnet sind:
					ArrayList<Integer> missingRoutes = routingContainer.checkResults();
					// checkResults lists the sub-routes not yet computed; the tour is saved only
					// when that list is empty, and the dialog closes in both cases.
					if (missingRoutes.size() == 0) {

						DetailedTourOrPoi routingTour = new DetailedTourOrPoi();
						routingTour.setType(DetailedTourOrPoiType.routingTour
								.name());

						// The container's object id is the same key onCreate uses to load
						// mRoutingTour.
						routingTour.setId(routingContainer.getObjectId());
						routingTour.setTitle(editText.getText().toString());

						// Koordinaten des Startpunkts bestimmen:
						routingTour.setLatitude(routingContainer.getItem(0)
								.getLatitude());
						routingTour.setLongitude(routingContainer.getItem(0)
								.getLongitude());

						routingTour.setRoutingNetwork(Routing
								.getSelectedRoutingNetwork().getApiName());

						// Distanz, Zeit und Geometrie auslesen:
						double distance = Routing
								.getTourDistance(routingContainer);
						double duration = Routing
								.getTourDuration(routingContainer);
						String geometry = Routing
								.getTourGeometryString(routingContainer);

						routingTour.setLength(distance);
						// Duration is truncated, not rounded, e.g. 59.9 becomes 59.
						routingTour.setTime((int) duration);
						routingTour.setGeometry(geometry);

						// Trage Routing-Informationen ins Objekt ein:
						routingTour.setRoutingContainer(routingContainer);

						// The container is flagged saved before the tour is stored.
						routingTour.getRoutingContainer().setTourSaved(true);

					
						OAApi api = OAApi.instance(getActivity());
						
						api.addToMerkzettel(routingTour, true);

						// Cached under the tour id with 0 as the second argument, alongside the
						// Merkzettel entry added above.
						api.cacheDetailedGsonToInternalStorage(
								routingTour.getId(), 0, routingTour);

						String message = MyApplication.getAppContext()
								.getString(R.string.Route_gespeichert__Sie_finden_die_gespeicherte_Route_in_Ihrem_Merkzettel_);

						Toast.makeText(getActivity(), message,
								Toast.LENGTH_LONG).show();

					} else {

						String errorMessage = MyApplication.getAppContext().getString(
								R.string.Bitte_warten_Sie_einen_Augenblick__Ihre_Route_wird_noch_berechnet_);
						
						Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
					}

		
					dialog.dismiss();
				}
			}
		});

		
		dialog.show();

	}
	

	/**
	 * Creates a string of the distance between two locations in kilometers and meters
	 * 
	 * @param startLocation
	 *            The start point
	 * @param endLocation
	 *            The end point
	 * @return The distance as a string in kilometers (or meters if it is less than
	 *         1km)
	 */
	public static String getRoundedDistanceString(Location startLocation,
			Location endLocation) {
		String distanceString = null;
		if (startLocation != null && endLocation != null) {
			float distanceValue = startLocation.distanceTo(endLocation);

			// The branch is chosen before rounding. 12345 m becomes 12.345, then round(123.45) =
			// 123, giving "12.3 km"; 999.6 m gives "1000 m".
			if (distanceValue >= 1000) {
				distanceValue /= 1000;
				double posDistance = (double) Math.round(distanceValue * 10) / 10;
				distanceString = new String(posDistance + " km");
			} else {
				int posDistance = Math.round(distanceValue);
				distanceString = new String(posDistance + " m");
			}
		} else {
			
			// If either location is null, the Keine_Angabe string resource is returned.
			distanceString = MyApplication.getAppContext().getString(
					R.string.Keine_Angabe);
		}
		return distanceString;
	}

}
