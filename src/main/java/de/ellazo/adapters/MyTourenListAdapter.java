/*
 * Shows a caller-owned Vector of strings as text rows. getItemViewType picks the layout by
 * position, and getView inflates it only when no recycled view is passed in, then sets the text.
 */
package de.ellazo.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import de.ellazo.outdoor.R;

import java.util.Vector;

/**
 * Text rows over a list of names: the first row uses child_top_layout, the last child_end_layout,
 * the others child_layout. The caller changes the Vector and calls notifyDataSetChanged.
 */
public class MyTourenListAdapter extends BaseAdapter {

	private static final int TYPE_TOP = 0;
	private static final int TYPE_MIDDLE = 1;
	private static final int TYPE_END = 2;

	private final Vector<String> elements;
	private final LayoutInflater inflater;

	public MyTourenListAdapter(Activity activity, Vector<String> elements) {
		this.elements = elements;
		this.inflater = LayoutInflater.from(activity);
	}

	@Override
	public int getCount() {
		return elements.size();
	}

	@Override
	public Object getItem(int position) {
		return elements.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		// This count must match the three TYPE constants, so the list recycles a row only into a
		// view with the same layout.
		return 3;
	}

	@Override
	public int getItemViewType(int position) {
		if (position == 0)
			return TYPE_TOP;
		// With one element, position 0 is tested first, so a single row is TYPE_TOP. With three
		// elements, positions 0, 1 and 2 give TOP, MIDDLE and END.
		return position == elements.size() - 1 ? TYPE_END : TYPE_MIDDLE;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled view already has the layout for this position's type, so only its text is
		// replaced.
		if (convertView == null) {
			int type = getItemViewType(position);
			int layout = type == TYPE_TOP ? R.layout.child_top_layout
					: type == TYPE_END ? R.layout.child_end_layout : R.layout.child_layout;
			convertView = inflater.inflate(layout, parent, false);
		}
		((TextView) convertView.findViewById(R.id.child_layout_text)).setText(elements.get(position));
		return convertView;
	}
}
