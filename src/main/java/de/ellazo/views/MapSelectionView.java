package de.ellazo.views;

import android.content.Context;
import android.widget.ExpandableListView;

import de.ellazo.adapters.MapSelectionListAdapter;

/**
 * Layer list of the map type dialog; the adapter draws its own expand arrows and handles the clicks.
 */
public class MapSelectionView extends ExpandableListView {

	public MapSelectionView(Context context) {
		super(context);
		setGroupIndicator(null);
		setAdapter(new MapSelectionListAdapter(context, this));
	}
}
