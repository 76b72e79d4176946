/*
 * Lets the user set, replace or delete one entry of the shared routing list, at the position
 * passed to newInstance. The entry comes from typed text geocoded by MyGeocoderTask, from the
 * cached current location, or from a fresh GPS fix; the user can also switch to the map screen
 * instead. Every path that changes the list ends in applyWayPoint, which writes to the
 * RoutingContainer singleton and then goes back through the activity. onActivityCreated clamps
 * listPosition to the list size, so a position at or past the end means the result is appended.
 */
package de.ellazo.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Address;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;

import de.ellazo.LocationManagement;
import de.ellazo.adapters.DnDListAdapter;
import de.ellazo.maps.GeocoderTask;
import de.ellazo.objects.RoutingAddress;
import de.ellazo.objects.RoutingContainer;
import de.ellazo.outdoor.R;
import de.ellazo.utils.AppProperties;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Fragment for the tour planning sub screens.
 */
public class TourPlanningSubFragment extends SherlockFragment implements View.OnClickListener, View.OnKeyListener,
		LocationManagement.OnNewLocationListener {

	/**
	 * Shared routing list singleton fetched in onCreate; applyWayPoint is the only place here that
	 * changes it.
	 */
	private RoutingContainer routingContainer;

	private EditText editText;
	private ImageView buttonOk;

	private RelativeLayout mapOption;
	private RelativeLayout locationOption;

	private RelativeLayout currentWayPointLayout, buttonLayout;
	private TextView currentWayPointTextView;
	private Button buttonDel;

	/**
	 * Index of the entry this screen edits; after onActivityCreated it is at most the list size,
	 * and a value equal to the size means "append a new waypoint".
	 */
	private int listPosition;

	/**
	 * Set only while waiting for a GPS fix; onNewGPSLocation checks whether it is still showing to
	 * decide whether a fix is still wanted.
	 */
	private ProgressDialog gpsProgressDialog;

	// Overriden methods
	@Override
	public void onCreate(Bundle instanceState) {
		super.onCreate(instanceState);
		routingContainer = RoutingContainer.instance();
	}

	/**
	 * The position goes into the arguments bundle under the key that onActivityCreated reads back,
	 * so it is available when the framework recreates the fragment.
	 */
	static TourPlanningSubFragment newInstance(int position) {

		TourPlanningSubFragment f = new TourPlanningSubFragment();

		// Supply position as an argument.
		Bundle args = new Bundle();
		args.putInt("ROUTING_LISTPOSITION", position);
		f.setArguments(args);

		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
		RelativeLayout rootLayout = (RelativeLayout) inflater.inflate(R.layout.tourplanning_sub, null);

		editText = (EditText) rootLayout.findViewById(R.id.tourPlanningSubEditText);

		buttonOk = (ImageView) rootLayout.findViewById(R.id.tourPlannungSubButtonOk);

		mapOption = (RelativeLayout) rootLayout.findViewById(R.id.tourPlanningSubMapOption);
		locationOption = (RelativeLayout) rootLayout.findViewById(R.id.tourPlanningSubLocationOption);

		currentWayPointLayout = (RelativeLayout) rootLayout.findViewById(R.id.tourPlanningSubCurrentWayPoint);
		currentWayPointTextView = (TextView) rootLayout.findViewById(R.id.tourPlanningSubWayPointDesc);

		buttonLayout = (RelativeLayout) rootLayout.findViewById(R.id.tourPlanningSubButtonLayout);
		buttonDel = (Button) rootLayout.findViewById(R.id.tourPlanningSubWayPointButtonDel);

		return rootLayout;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		editText.setOnKeyListener(this);
		editText.requestFocus();

		buttonOk.setOnClickListener(this);
		mapOption.setOnClickListener(this);
		locationOption.setOnClickListener(this);
		buttonDel.setOnClickListener(this);

		// Falls back to 0 when the argument is missing.
		listPosition = this.getArguments().getInt("ROUTING_LISTPOSITION", 0);

		// Example: with 3 items, position 5 becomes 3, so confirming appends a fourth item;
		// position 1 instead shows item 1 together with the delete button.
		if (routingContainer.getItemsSize() <= listPosition)
			listPosition = routingContainer.getItemsSize();
		else
			displayWayPoint(routingContainer.getItem(listPosition));
	}

	// Interface Methods
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// A key-down of Enter in the text field runs the same search as the OK button; returning
		// false still lets the EditText handle the key itself.
		if (v == editText) {
			// If the event is a key-down event on the "enter" button
			if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
				this.onClick(buttonOk);
			}
		}
		return false;
	}

	@Override
	public void onClick(View v) {

		if (v == mapOption) {
			// The cast requires the parent fragment to be a TourenStackFragment, otherwise it
			// throws ClassCastException.
			TourenStackFragment stackFragment = ((TourenStackFragment) getParentFragment());
			stackFragment.addFragmentToStack(TourenStackFragment.MAP, getString(R.string.Tourenplaner), true, 0, 0, null, null, false);
			
			// Remove this Fragment
			FragmentManager fManager = getParentFragment().getChildFragmentManager();
			fManager.beginTransaction().remove(this).commit();
			this.onDestroy();
		}

		if (v == locationOption) {
			// Three cases: a cached location is applied at once; otherwise, if GPS is enabled, the
			// screen waits for a fix; otherwise only a toast is shown.
			if (LocationManagement.CURRENT_LOCATION != null) {
				// This is to make a fast response, when no changes are necessary. Cache value from application
				RoutingAddress location = new RoutingAddress(Locale.getDefault());

				location.setLatitude(LocationManagement.CURRENT_LOCATION.getLatitude());
				location.setLongitude(LocationManagement.CURRENT_LOCATION.getLongitude());
				location.setFeatureName(getString(R.string.Aktuelle_Position));

				this.applyWayPoint(location);
			}

			else if (LocationManagement.instance().isGpsProviderEnabled()) {
				// The dialog is indeterminate and cancelable; cancelling it unregisters the
				// listener, so a later fix is not applied.
				this.gpsProgressDialog = ProgressDialog.show(this.getActivity(), "",
						getString(R.string._GPS_wird_abgefragt___), true, true, new DialogInterface.OnCancelListener() {

							@Override
							public void onCancel(DialogInterface dialog) {
								dialog.dismiss();
								LocationManagement.instance().removeOnNewLocationListener(TourPlanningSubFragment.this);
							}
						});
				// Registration comes before tracking starts; onNewGPSLocation completes the flow
				// when a fix arrives.
				LocationManagement.instance().setOnNewLocationListener(this);
				LocationManagement.instance().enableAccurateTracking(this);
			}

			else {
				Toast.makeText(this.getActivity().getApplicationContext(),
						getString(R.string.GPS_ist_deaktiviert__Bitte_aktivieren_Sie_GPS_fuer_eine_exakte_Positionsbestimmung_), Toast.LENGTH_LONG).show();
			}
		}

		if (v == buttonOk) {
			// Hide virtual keyboard
			InputMethodManager imm = (InputMethodManager) this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);

			// Empty input is ignored; otherwise the lookup runs asynchronously and its result
			// arrives in onPostExecuteWrapped.
			if (editText.getText().length() > 0)
				new MyGeocoderTask(this.getActivity()).execute(GeocoderTask.TYPE_FROM_STRING, editText.getText().toString());
		}

		if (v == buttonDel) {
			// A null address tells applyWayPoint to delete the current entry.
			this.applyWayPoint(null);
		}
	}

	// Custom Methods
	private void applyWayPoint(RoutingAddress address) {
		// Null removes the entry at listPosition if it exists. Non-null replaces it when
		// listPosition is below the size, otherwise appends; e.g. with size 2 and listPosition 2
		// it calls addItem. In every case the screen then navigates back.
		if (address == null) {
			// Delete current Waypoint
			if (listPosition < routingContainer.getItemsSize())
				routingContainer.removeItem(listPosition);
		}

		else
			// Replace current WayPoint
			if (listPosition < routingContainer.getItemsSize())
				routingContainer.setItem(listPosition, address);

			// Add a new Waypoint
			else
				routingContainer.addItem(address);

		this.getActivity().onBackPressed();
		this.onDestroy();
	}

	private void displayWayPoint(RoutingAddress address) {

		// Builds a multi-line description and skips parts equal to the feature name. Example:
		// feature "12", subThoroughfare "12", thoroughfare "Main St", locality "Town" gives "Main
		// St 12\nTown", because the feature name is skipped and no leading newline is added to an
		// empty result.
		String result = new String();

		// We do not know if this is receided randomly or in this exact order, anyway we prevent duplications
		if (address.getFeatureName().equals(address.getSubThoroughfare()) == false)
			result = result.concat(address.getFeatureName());

		if (address.getThoroughfare() != null && address.getThoroughfare().equals(address.getFeatureName()) == false) {
			if (result.length() > 0)
				result = result.concat("\n");

			result = result.concat(address.getThoroughfare());

			if (address.getSubThoroughfare() != null)
				result = result.concat(" " + address.getSubThoroughfare());
		}

		if (address.getLocality() != null && address.getLocality().equals(address.getFeatureName()) == false) {
			if (result.length() > 0)
				result = result.concat("\n");

			result = result.concat(address.getLocality());

			if (address.getSubLocality() != null && address.getSubLocality().equals(address.getFeatureName()) == false)
				result = result.concat(" (" + address.getSubLocality() + ")");
		}

		if (address.getAdminArea() != null && address.getAdminArea().equals(address.getFeatureName()) == false)
			result = result.concat(", " + address.getAdminArea());

		if (address.getCountryName() != null && address.getCountryName().equals(address.getFeatureName()) == false)
			result = result.concat("\n" + address.getCountryName());

		// The waypoint block and the delete button become visible only when an existing entry is
		// shown.
		currentWayPointTextView.setText(result);

		currentWayPointLayout.setVisibility(RelativeLayout.VISIBLE);
		buttonLayout.setVisibility(RelativeLayout.VISIBLE);
	}

	// LocationListener Interface
	@Override
	public void onNewGPSLocation(Location location) {
		// A fix is accepted only while the dialog is still showing. The dialog is dismissed and
		// the listener removed before applying, so a second fix cannot add the waypoint again.
		if (location != null && gpsProgressDialog != null && gpsProgressDialog.isShowing()) {
			this.gpsProgressDialog.dismiss();

			RoutingAddress waypoint = new RoutingAddress(Locale.getDefault());
			waypoint.setLatitude(location.getLatitude());
			waypoint.setLongitude(location.getLongitude());
			waypoint.setFeatureName(getString(R.string.Aktuelle_Position));

			LocationManagement.instance().removeOnNewLocationListener(this);
			this.applyWayPoint(waypoint);
		}
	}

	@Override
	public void onNewNetworkLocation(Location location) {
		// Only GPS locations are used here
	}

	@Override
	public void onDestroy() {
		// Unregisters so LocationManagement keeps no reference to this fragment after it is
		// destroyed.
		LocationManagement.instance().removeOnNewLocationListener(this);
		super.onDestroy();
	}

	// Google GeocoderTask
	private class MyGeocoderTask extends GeocoderTask {

		public MyGeocoderTask(Activity activity) {
			super(activity);
		}

		@Override
		protected void onPostExecuteWrapped(final List<Address> addresses) {

			// We have an Error here, for example Timeout etc.
			if (addresses == null) {

				// A null list means the lookup failed; the message depends on whether the network
				// is available.
				String s = AppProperties.isNetworkAvailable() ? getString(R.string.Der_Google_Geocoding_Service__den_der_Tourenplaner_benoetigt__ist_gerade_nicht_verfuegbar__Bitte_versuchen_Sie_es_zu_einem_spaeteren_Zeitpunkt_noch_einmal__Ein_Geraete_Neustart_sollte_das_Problem_dauerhaft_beheben_)
						: getString(R.string.Fehler__Bitte_ueberpruefen_Sie_Ihre_Internetverbindung_);
				Toast.makeText(TourPlanningSubFragment.this.getActivity(), s, Toast.LENGTH_LONG).show();
			}

			// We have more than one result here
			else if (addresses.size() > 1) {

				// Entries without a country or feature name are removed from addresses itself, so
				// the remaining indices match the dialog items one to one. Example: [A, B without
				// country, C] becomes [A, C], and i-- makes C, now at index 1, get checked.
				ArrayList<CharSequence> listResults = new ArrayList<CharSequence>();

				for (int i = 0; i < addresses.size(); i++) {
					Address address = addresses.get(i);
					// sometimes we have strange results that have no further Data
					if (address.getCountryName() == null || address.getFeatureName() == null || address.getCountryName().equals("")
							|| address.getFeatureName().equals("")) {
						addresses.remove(address);
						// stay on the same index, the next element moved here
						i--;
					}
					else
						listResults.add(DnDListAdapter.convertAddressToString(address));
				}

				// setItems takes a CharSequence array, so the list is copied over.
				final CharSequence[] results = new CharSequence[listResults.size()];
				for (int i = 0; i < results.length; i++) {
					results[i] = listResults.get(i);
				}

				AlertDialog.Builder builder = new AlertDialog.Builder(TourPlanningSubFragment.this.getActivity());
				builder.setTitle(getString(R.string.Wegpunkt_auswaehlen));
				builder.setItems(results, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int item) {
						// The clicked item index points into the filtered addresses list, which is
						// why the filtering above changes that list in place.
						TourPlanningSubFragment.this.applyWayPoint(RoutingAddress.convertAddress(addresses.get(item)));
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
			}

			else if (addresses.size() == 1) {
				// A single result is applied directly, without the completeness check used for
				// several results.
				TourPlanningSubFragment.this.applyWayPoint(RoutingAddress.convertAddress(addresses.remove(0)));
			}

			// We have an invalid selection, no Result was found
			else {
				Toast.makeText(TourPlanningSubFragment.this.getActivity().getApplicationContext(), getString(R.string.Die_Suche_war_leider_erfolglos),
						Toast.LENGTH_LONG).show();
			}
		}
	}
}
