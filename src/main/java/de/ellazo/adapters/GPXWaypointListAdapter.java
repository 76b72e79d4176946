/*
 * Shows GPX waypoints and photos as list rows with a title, coordinates and elevation. Photos also
 * show their viewing direction, and other points show their distance from the user's current
 * location. The adapter holds the caller's list rather than a copy, and onCheckedChanged writes
 * checkbox state back into its waypoints, so selections survive row recycling and can be read from
 * the list afterwards. getImageIds and getImageDescriptions return arrays indexed like the rows.
 */
package de.ellazo.adapters;

import android.app.Activity;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import de.ellazo.LocationManagement;
import de.ellazo.MyApplication;
import de.ellazo.maps.CompassLayer;
import de.ellazo.objects.GPXImage;
import de.ellazo.objects.GPXWaypoint;
import de.ellazo.outdoor.R;
import de.ellazo.utils.ImageLoaderManager;

import java.util.ArrayList;

public class GPXWaypointListAdapter extends BaseAdapter implements CompoundButton.OnCheckedChangeListener {

	private ImageLoader			mImageLoader;
	private LayoutInflater		mInflater;
	private ArrayList<GPXWaypoint>		elements;
	private ViewHolder			holder;
	/**
	 * Read only in getView, so rows already on screen change only when they are bound again.
	 */
	private boolean				mCheckBoxModeEnabled;

	public GPXWaypointListAdapter(Activity activity, ArrayList<GPXWaypoint> element) {
		mImageLoader = ImageLoaderManager.getImageLoaderInstance(activity);
		mInflater = LayoutInflater.from(activity);
		this.elements = element;
		mCheckBoxModeEnabled = false;
	}

	public void setCheckBoxModeEnabled(boolean enable) {
		mCheckBoxModeEnabled = enable;
	}

	public int getCount() {
		return elements.size();
	}

	public Object getItem(int position) {
		return elements.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.gpx_list_item, null);
			holder = new ViewHolder();
			holder.ivIcon = (ImageView) convertView.findViewById(R.id.gpxItemIcon);
			holder.tvTitle = (TextView) convertView.findViewById(R.id.gpxItemTitle);
			holder.tvDistance = (TextView) convertView.findViewById(R.id.gpxItemDistance);
			holder.checkBoxLayout = (LinearLayout) convertView.findViewById(R.id.gpxItemCheckBoxLayout);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		GPXWaypoint gpxLocation = elements.get(position);
		String distance;
		// The labels " N" and " O" are appended whatever the sign of the value.
		String locationStr = new StringBuilder(LocationManagement.instance().getCoordinateDegreesString(gpxLocation.getLatitude())).append(" N, ").append(LocationManagement.instance().getCoordinateDegreesString(gpxLocation.getLongitude())).append(" O").toString();
		String elevation = new String(MyApplication.getAppContext().getString(R.string.Hoehe_ueber_NN__));
		// Integer.MAX_VALUE marks a missing altitude and yields the Keine_Angabe text instead of a
		// number.
		if (gpxLocation.getAltitude() == Integer.MAX_VALUE)
			elevation = elevation.concat(MyApplication.getAppContext().getString(R.string.Keine_Angabe));
		else
			elevation = elevation.concat(new StringBuilder(Integer.toString(gpxLocation.getAltitude())).append(" m").toString());

		// Photos show a thumbnail loaded by id and their heading, for example 90 as "90° (" plus
		// the compass name from CompassLayer and ")". Integer.MAX_VALUE again means no heading.
		if(gpxLocation instanceof GPXImage){
			GPXImage image=(GPXImage)gpxLocation;
			holder.ivIcon.setVisibility(ImageView.VISIBLE);
			mImageLoader.displayImage(image.getId(), holder.ivIcon);
			distance = new String(MyApplication.getAppContext().getString(R.string.Blickrichtung__));
			if (image.getHeading() == Integer.MAX_VALUE)
				distance = distance.concat(MyApplication.getAppContext().getString(R.string.Keine_Angabe));
			else
				distance = distance.concat(new StringBuilder(Integer.toString(image.getHeading())).append("\u00B0 (").append(CompassLayer.degreeToDirectionString(image.getHeading())).append(")").toString());

		}else{
			holder.ivIcon.setVisibility(ImageView.GONE);
			Location currentLocation=new Location("POI");
			double longitude = gpxLocation.getLongitude();
			double latitude = gpxLocation.getLatitude();
			currentLocation.setLongitude(longitude);
			currentLocation.setLatitude(latitude);
			distance = new String(MyApplication.getAppContext().getString(R.string.Entfernung__));
			Location userLocation = LocationManagement.CURRENT_LOCATION;
			// A coordinate of exactly 0.0 is treated as unset, and without a known user position
			// no distance can be computed.
			if (longitude == 0.0 || latitude == 0.0 || userLocation == null)
				distance = distance.concat(MyApplication.getAppContext().getString(R.string.Keine_Angabe));
			else
				distance = distance.concat(MyTourenDetailListAdapter.getReadableMetersString(userLocation, currentLocation));		
		}

		holder.tvTitle.setText(gpxLocation.getTitle());
		holder.tvDistance.setText(new StringBuilder(locationStr).append("\n").append(elevation).append("\n").append(distance).toString());
		if (mCheckBoxModeEnabled) {
			boolean checked = gpxLocation.isCheckedInListView();
			CheckBox checkBox = (CheckBox) holder.checkBoxLayout.getChildAt(0);
			// The tag is set before setChecked because a recycled checkbox still has this listener
			// attached, and the callback must write to the row now shown.
			checkBox.setTag(Integer.valueOf(position));
			checkBox.setChecked(checked);
			checkBox.setOnCheckedChangeListener(this);
			holder.checkBoxLayout.setVisibility(LinearLayout.VISIBLE);
		} else {
			holder.checkBoxLayout.setVisibility(LinearLayout.GONE);
		}

		return convertView;
	}

	/**
	 * Returns getId of every element, photo or not, so index i matches row i.
	 */
	public String[] getImageIds() {
		String[] imageIds = new String[elements.size()];
		for (int i = 0; i < imageIds.length; i++)
			imageIds[i] = elements.get(i).getId();
		return imageIds;
	}

	public String[] getImageDescriptions() {
		String[] imageTitles = new String[elements.size()];
		for (int i = 0; i < imageTitles.length; i++)
			imageTitles[i] = elements.get(i).getTitle();
		return imageTitles;
	}

	private static class ViewHolder {
		ImageView ivIcon;
		TextView tvTitle;
		TextView tvDistance;
		LinearLayout checkBoxLayout;
	}

	/**
	 * Reads the row position that getView stored in the checkbox tag.
	 */
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		int position = ((Integer) buttonView.getTag()).intValue();
		elements.get(position).setCheckedInListView(isChecked);
	}
}
