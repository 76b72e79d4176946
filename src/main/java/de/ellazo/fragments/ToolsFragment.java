/*
 * Provides three screens from one class, chosen by the "title" argument: null gives a menu,
 * "Kompass" a CompassLayer view, and "Notruf" an emergency-call screen. Menu clicks ask the parent
 * TourenStackFragment to push a new ToolsFragment with the matching title. The emergency screen
 * shows the stored current location, or waits for a location update. Its call button saves the
 * shown location as a contact and opens the dialer. onDestroyView releases the orientation lock
 * and the location listener taken in onResume.
 */
package de.ellazo.fragments;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import de.ellazo.LocationManagement;
import de.ellazo.maps.CompassLayer;
import de.ellazo.outdoor.R;
import de.ellazo.utils.ContactUtils;

public class ToolsFragment extends Fragment implements View.OnClickListener, LocationManagement.OnNewLocationListener {

	private String text;

	private CompassLayer mCompassLayer;

	private static final String utf8phoneIcon = "&#x260E";

	private LinearLayout kompassLayout;
	private LinearLayout notrufLayout;

	private TextView currentLocationTextView;
	private Button callButton;
	private TextView messageTextView;

	private String emergencyNumber;

	private ProgressDialog gpsProgressDialog;

	/**
	 * Passing a null title produces the menu variant.
	 */
	static ToolsFragment newInstance(String title) {
		ToolsFragment f = new ToolsFragment();
		Bundle args = new Bundle();
		args.putString("title", title);
		f.setArguments(args);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		text = getArguments().getString("title");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
		View view = null;

		// Only the fields of the branch taken are set and the rest stay null, so onClick
		// comparisons against the other variants' views never match. A title other than the two
		// names returns a null view.
		if (text == null) {
			LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.tools_main_layout, null);
			view = layout;
			kompassLayout = (LinearLayout) layout.findViewById(R.id.tools_kompass_layout);
			kompassLayout.setOnClickListener(this);
			notrufLayout = (LinearLayout) layout.findViewById(R.id.tools_notruf_layout);
			notrufLayout.setOnClickListener(this);
		} else {
			if (text.equals("Kompass")) {
				mCompassLayer = new CompassLayer(getActivity());
				view = mCompassLayer.getView();
			} else if (text.equals("Notruf")) {
				RelativeLayout relativeLayout = (RelativeLayout) inflater.inflate(R.layout.emergencycall, null);
				messageTextView = (TextView) relativeLayout.findViewById(R.id.emergencyCallMessage01);
				currentLocationTextView = (TextView) relativeLayout.findViewById(R.id.emergencyCallLocation);
				callButton = (Button) relativeLayout.findViewById(R.id.emergencyCallButton01);
				callButton.setOnClickListener(this);
				emergencyNumber = "112";
				// The text is appended to the layout's existing message. Html.fromHtml turns the
				// HTML entity into its character before the number is added.
				messageTextView.append("( " + Html.fromHtml(utf8phoneIcon) + " " + emergencyNumber + ").");
				view = relativeLayout;
			}
		}
		return view;
	}

	@Override
	public void onResume() {
		if (text != null) {
			if (text.equals("Kompass")) {
				// Portrait mode is locked while the compass is active; onDestroyView sets it back
				// to unspecified.
				getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				mCompassLayer.activate();
			}

			if (text.equals("Notruf")) {
				if (LocationManagement.CURRENT_LOCATION != null) {
					String currentLocation = LocationManagement.instance().getCoordinateDegreesString(LocationManagement.CURRENT_LOCATION.getLatitude())
							+ " N, " + LocationManagement.instance().getCoordinateDegreesString((LocationManagement.CURRENT_LOCATION.getLongitude()))
							+ " O";
					currentLocationTextView.setText(currentLocation);
				} else {
					if (LocationManagement.instance().isGpsProviderEnabled()) {
						// The dialog can be cancelled without stopping tracking. The " ... "
						// placeholder set below is one of the two texts onClick treats as "no
						// location".
						gpsProgressDialog = ProgressDialog.show(getActivity(), "", " GPS wird abgefragt...", true, true);
						LocationManagement.instance().setOnNewLocationListener(this);
						LocationManagement.instance().enableAccurateTracking(this);
						currentLocationTextView.setText(" ... ");
					} else {
						Toast.makeText(getActivity().getApplicationContext(),
								"GPS ist deaktiviert. Bitte aktivieren Sie GPS fuer eine exakte Positionsbestimmung", Toast.LENGTH_LONG).show();
						// This text is the second placeholder that onClick checks before saving a
						// contact.
						currentLocationTextView.setText("Kein GPS Signal");
					}
				}
			}
		}
		super.onResume();
	}

	@Override
	public void onClick(View v) {
		if (v == kompassLayout) {
			TourenStackFragment stackFragment = (TourenStackFragment) getParentFragment();
			stackFragment.addFragmentToStack(TourenStackFragment.TOOLS, "Kompass", false, 0, 0, null, null, false);
		} else if (v == notrufLayout) {
			TourenStackFragment stackFragment = (TourenStackFragment) getParentFragment();
			stackFragment.addFragmentToStack(TourenStackFragment.TOOLS, "Notruf", false, 0, 0, null, null, false);
		} else if (v == callButton) {
			try {
				String currentLocation = currentLocationTextView.getText().toString();
				// The label is compared against the exact placeholder strings, so a contact is
				// only saved when real coordinates are shown.
				if (!currentLocation.equals(" ... ") && !currentLocation.equals("Kein GPS Signal")) {
					ContactUtils.addContact(getActivity(), currentLocation, emergencyNumber, null, null, null, null, null);
				}
				// ACTION_DIAL opens the dialer with the number filled in but does not place the
				// call. Any exception falls through to the toast, which shows the number.
				Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + emergencyNumber));
				startActivity(intent);
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(getActivity(), "Notruf konnte nicht gestartet werden. Bitte waehlen Sie " + emergencyNumber,
						Toast.LENGTH_LONG).show();
			}
		}
	}

	@Override
	public void onDestroyView() {
		if (mCompassLayer != null) {
			mCompassLayer.deactivate();
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
		// Removal runs for every variant, including those that never registered as a listener.
		LocationManagement.instance().removeOnNewLocationListener(this);

		super.onDestroyView();
	}

	@Override
	public void onNewGPSLocation(Location location) {
	}

	@Override
	public void onNewNetworkLocation(Location location) {
		// The first network fix fills the label, closes the waiting dialog and stops accurate
		// tracking. The listener stays registered until onDestroyView, so later fixes still
		// refresh the text.
		String currentLocation = LocationManagement.instance().getCoordinateDegreesString(location.getLatitude()) + " N, "
				+ LocationManagement.instance().getCoordinateDegreesString((location.getLongitude())) + " O";
		currentLocationTextView.setText(currentLocation);

		if (gpsProgressDialog != null && gpsProgressDialog.isShowing())
			gpsProgressDialog.dismiss();
		LocationManagement.instance().disableAccurateTracking(this);
		Toast.makeText(getActivity(), "DEBUG: GOT LOCATION", Toast.LENGTH_LONG).show();
	}

}
