/*
 * Presents map layers from MapLayerContainer as an expandable list. Each group is a base map and
 * each child is one of its overlay sub-layers, shown with a preview image whose frame turns grey
 * when selected. The constructor registers the adapter as the group and child click listener on
 * the view, so clicks select layers in the container and then redraw the list. Expanding and
 * collapsing happens only through a separate arrow button whose tag carries the group position as
 * a string. Selection state lives in the container; the adapter only reads it when binding rows.
 */
package de.ellazo.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import de.ellazo.maps.MapLayer;
import de.ellazo.maps.MapLayerContainer;
import de.ellazo.maps.MapLayerType;
import de.ellazo.outdoor.R;
import de.ellazo.utils.Log;
import de.ellazo.views.MapSelectionView;

public class MapSelectionListAdapter extends BaseExpandableListAdapter implements
		View.OnClickListener, ExpandableListView.OnGroupClickListener, ExpandableListView.OnChildClickListener {

	private MapSelectionView	mapSelectionView;
	private LayoutInflater		inflater;
	/**
	 * Shared by group and child binding, it holds whichever row was bound last. Child rows leave
	 * buttonExpand unset.
	 */
	private ViewHolder			viewHolder;
	private MapLayerContainer	mapLayerContainer;

	public MapSelectionListAdapter(Context context, MapSelectionView mapSelectionView) {
		this.mapSelectionView = mapSelectionView;
		this.mapSelectionView.setOnGroupClickListener(this);
		this.mapSelectionView.setOnChildClickListener(this);
		inflater = LayoutInflater.from(context);
		mapLayerContainer = MapLayerContainer.instance(context);
	}

	public Object getChild(int groupPosition, int childPosition) {
		return mapLayerContainer.getLayer(groupPosition).getSubLayer(childPosition);
	}

	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

		MapLayer parent_tile_provider = mapLayerContainer.getLayer(groupPosition);
		MapLayer tile_provider = parent_tile_provider.getSubLayer(childPosition);

		if (convertView == null) {

			viewHolder = new ViewHolder();

			convertView = inflater.inflate(R.layout.map_selection_child_layout, parent, false);

			viewHolder.textViewTitle = (TextView) convertView.findViewById(R.id.mapSelectionTextView);
			viewHolder.textViewDescription = (TextView) convertView.findViewById(R.id.mapSelectionTextView2);
			viewHolder.imageViewPreview = (ImageView) convertView.findViewById(R.id.mapSelectionPreviewImage);

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// A sub-layer gets the grey frame only when its parent map is also selected, so overlays
		// of an inactive map look unselected.
		if (parent_tile_provider.isSelected() && tile_provider.isSelected()) {
			viewHolder.imageViewPreview.setBackgroundResource(R.drawable.rahmen_kartenvorschau_grey);
		} else
			viewHolder.imageViewPreview.setBackgroundResource(R.drawable.rahmen_kartenvorschau_white);

		viewHolder.textViewTitle.setText(tile_provider.getTitle());
		viewHolder.imageViewPreview.setImageResource(getDrawableResourceIdForLayer(tile_provider));
		return convertView;
	}

	public int getChildrenCount(int groupPosition) {
		return mapLayerContainer.getLayer(groupPosition).getSubLayerCount();
	}

	public Object getGroup(int groupPosition) {
		return mapLayerContainer.getLayer(groupPosition);
	}

	public int getGroupCount() {
		return mapLayerContainer.getLayerCount();
	}

	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

		MapLayer map = mapLayerContainer.getLayer(groupPosition);

		if (convertView == null) {

			viewHolder = new ViewHolder();

			convertView = inflater.inflate(R.layout.map_selection_group_layout, parent, false);

			viewHolder.textViewTitle = (TextView) convertView.findViewById(R.id.mapSelectionTextView);
			viewHolder.textViewDescription = (TextView) convertView.findViewById(R.id.mapSelectionTextView2);
			viewHolder.imageViewPreview = (ImageView) convertView.findViewById(R.id.mapSelectionPreviewImage);
			viewHolder.buttonExpand = (Button) convertView.findViewById(R.id.mapSelectionButton);

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		if (map.isSelected()) {
			viewHolder.imageViewPreview.setBackgroundResource(R.drawable.rahmen_kartenvorschau_grey);
		} else {
			viewHolder.imageViewPreview.setBackgroundResource(R.drawable.rahmen_kartenvorschau_white);
		}

		if (isExpanded) {
			viewHolder.buttonExpand.setBackgroundResource(R.drawable.pfeil_einklappen);
		} else {
			viewHolder.buttonExpand.setBackgroundResource(R.drawable.pfeil_ausklappen);
		}

		// Maps without sub-layers hide the arrow, since there is nothing to expand, and are
		// described as a base map only.
		if (map.getSubLayerCount() == 0) {
			viewHolder.buttonExpand.setVisibility(Button.GONE);
			viewHolder.textViewDescription.setText(R.string.Grundkarte);
		} else {
			viewHolder.buttonExpand.setVisibility(Button.VISIBLE);
			viewHolder.textViewDescription.setText(R.string.Grundkarte_und_zusaetzliche_Ebenen);
		}

		viewHolder.textViewTitle.setText(map.getTitle());
		// The position tag is rewritten on each bind because a recycled group view can show a
		// different group.
		viewHolder.buttonExpand.setOnClickListener(this);
		viewHolder.buttonExpand.setTag(Integer.toString(groupPosition));

		viewHolder.imageViewPreview.setImageResource(getDrawableResourceIdForLayer(map));

		return convertView;
	}

	/**
	 * Ids are positions, so reporting them as stable assumes the layer order in the container does
	 * not change while the list shows it.
	 */
	public boolean hasStableIds() {
		return true;
	}

	public boolean isChildSelectable(int arg0, int arg1) {
		return true;
	}

	/**
	 * Flips the arrow at once instead of waiting for a rebind; getGroupView sets the same drawable
	 * from isExpanded when the row is redrawn.
	 */
	public void onClick(View v) {
		Log.e(getClass(), " " + (String) v.getTag());
		int groupPosition = Integer.parseInt((String) v.getTag());
		if (mapSelectionView.isGroupExpanded(groupPosition)) {
			mapSelectionView.collapseGroup(groupPosition);
			v.setBackgroundResource(R.drawable.pfeil_ausklappen);
		} else {
			mapSelectionView.expandGroup(groupPosition);
			v.setBackgroundResource(R.drawable.pfeil_einklappen);
		}
	}

	/**
	 * Returning true consumes the click, so tapping a group selects its map without expanding it.
	 * invalidateViews rebinds every row to redraw the frames.
	 */
	public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
		Log.e(getClass(), "Group Selected");
		mapLayerContainer.setLayerSelected(groupPosition);
		mapSelectionView.invalidateViews();
		return true;

	}

	/**
	 * Also consumes the click after selecting the sub-layer by group and child position.
	 */
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
		mapLayerContainer.setSubLayerSelected(groupPosition, childPosition);
		mapSelectionView.invalidateViews();
		return true;
	}

	private static class ViewHolder {
		TextView	textViewTitle;
		TextView	textViewDescription;
		ImageView	imageViewPreview;
		Button		buttonExpand;
	}

	/**
	 * Starts from the OpenStreetMap preview, which the two ALPSTEIN cases keep. The three way
	 * layers share one preview, and any type not listed gets the grey frame drawable instead of a
	 * map image.
	 */
	public int getDrawableResourceIdForLayer(MapLayer layer) {
		int resourceId = R.drawable.karte_openstreetmap;
		MapLayerType mapLayerType = layer.getLayerType();

		switch (mapLayerType) {
			case OUTDOORACTIVE_SUMMER:
				resourceId = R.drawable.karte_oa_sommer;
				break;

			case OUTDOORACTIVE_WINTER:
				resourceId = R.drawable.karte_oa_winter;
				break;

			case GOOGLE:
				resourceId = R.drawable.karte_gmap_standard;
				break;

			case GOOGLE_TERRAIN:
				resourceId = R.drawable.karte_gmap_terrain;
				break;

			case GOOGLE_SATELLITE:
				resourceId = R.drawable.karte_gmap_satellite;
				break;

			case SWISSTOPO:
				resourceId = R.drawable.karte_swisstopo;
				break;

			case ALPSTEIN_OSM:
				break;

			case ALPSTEIN_OSM_WINTER:
				break;

			case OSM_CYCLE_WAYS_LAYER:
				resourceId = R.drawable.karte_wanderwege;
				break;

			case OA_CYCLE_WAYS_LAYER:
				resourceId = R.drawable.karte_wanderwege;
				break;

			case OA_HIKING_WAYS_LAYER:
				resourceId = R.drawable.karte_wanderwege;
				break;

			case OA_GRADIENT_DEGREES_LAYER:
				resourceId = R.drawable.karte_hangneigung_sommer;
				break;

			case OA_SKIRESORTS_LAYER:
				resourceId = R.drawable.karte_skigebiete;
				break;

			case TOPO_LAYER:
				resourceId = R.drawable.karte_topokarte;
				break;

			default:
				resourceId = R.drawable.rahmen_kartenvorschau_grey;
				break;
		}

		return resourceId;
	}
}
