/*
 * Shows weather for the loaded object in an expandable list whose adapter is built from the
 * object's coordinates. The data comes from the parent DetailsTabFragment, read in onResume, or
 * through onNewDetailedData when loading finishes; each call builds a new adapter.
 */
package de.ellazo.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;

import de.ellazo.adapters.MyExpandableWeatherAdapter;
import de.ellazo.objects.DetailedTourOrPoi;
import de.ellazo.outdoor.R;

import java.util.ArrayList;

public class DetailsWeatherFragment extends SherlockFragment implements IDetailsFragment {

	private ExpandableListView expandableList;
	private MyExpandableWeatherAdapter weatherAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout
		LinearLayout ll = (LinearLayout) inflater.inflate(
				R.layout.detailsfragment_weather_layout, null);

		// Spacer views go in before any adapter is set in onNewDetailedData, as older platform
		// versions require; passing false makes them not selectable.
		expandableList = (ExpandableListView) ll
				.findViewById(R.id.weather_expandable_list);

		// add views to the top and bottom of the list
		TextView topTV = (TextView) inflater.inflate(R.layout.child_top_space,
				null);
		expandableList.addHeaderView(topTV, null, false);

		TextView bottomTV = (TextView) inflater.inflate(
				R.layout.child_bottom_space, null);
		expandableList.addFooterView(bottomTV, null, false);

		return ll;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onResume() {
		// The parent must be a DetailsTabFragment; this covers data that loaded before this view
		// existed.
		DetailedTourOrPoi dto = ((DetailsTabFragment) this.getParentFragment())
				.getCurrentObjectData();
		if (dto != null)
			onNewDetailedData(dto);
		super.onResume();
	}

	@Override
	public void onNewDetailedData(DetailedTourOrPoi td) {
		// Create Headerstrings
		ArrayList<String> groupArray = new ArrayList<String>();
		groupArray.add("");
		groupArray.add("");
		groupArray.add("");
		groupArray.add("");
		groupArray.add("");
		groupArray.add("");

		// Create Childarray (only 1 entry needed, because everyithing is
		// integrated in html)
		ArrayList<ArrayList<String>> childArray = new ArrayList<ArrayList<String>>();
		ArrayList<String> fillEverything = new ArrayList<String>();
		fillEverything.add("");
		// The same one-entry list object backs all six groups.
		childArray.add(fillEverything);
		childArray.add(fillEverything);
		childArray.add(fillEverything);
		childArray.add(fillEverything);
		childArray.add(fillEverything);
		childArray.add(fillEverything);

		// Create the weather adapter with the data from the header and
		// child arrays
		weatherAdapter = new MyExpandableWeatherAdapter(getActivity(),
				groupArray, childArray, td.getLatitude(), td.getLongitude());

		expandableList.setAdapter(weatherAdapter);
		// The default indicator is removed and only the first group is opened.
		expandableList.setGroupIndicator(null);
		// expand
		expandableList.expandGroup(0);

	}

}
