/*
 * Builds the rows of a reorderable list of route waypoints from the shared RoutingContainer,
 * lettered A, B, C by position. resetItems copies the container's addresses into a local list and
 * pads it with null entries, which stand for empty slots shown as a hint row. moveItem and
 * deleteItem pass the same positions to both lists, so the non-null entries must stay in the
 * container's order. getItemsAsGeoPoints hands the filled slots to the map, and
 * convertAddressToString formats each address for display.
 */
package de.ellazo.adapters;

import android.app.Activity;
import android.location.Address;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;

import de.ellazo.objects.RoutingAddress;
import de.ellazo.objects.RoutingContainer;
import de.ellazo.outdoor.R;

import java.util.ArrayList;
import java.util.Vector;

public class DnDListAdapter extends BaseAdapter {

	/**
	 * Row letters are START_CHAR plus the position, so position 2 shows 'C'.
	 */
	private static final char		START_CHAR			= 'A';

	private LayoutInflater			mInflater;

	/**
	 * Local copy of the route; null marks an empty slot the user can still fill.
	 */
	private ArrayList<RoutingAddress>	items;

	private ViewHolder				holder;

	private RoutingContainer		routingContainer;

	public DnDListAdapter(Activity activity) {
		mInflater = LayoutInflater.from(activity);
		resetItems();
	}

	/**
	 * Pads the list to at least two rows and ensures one empty slot. An empty container gives
	 * [null, null], one address gives [a, null], and two addresses give [a, b, null].
	 */
	public void resetItems() {
		items = new ArrayList<RoutingAddress>();
		routingContainer = RoutingContainer.instance();
		Vector<RoutingAddress> routingItems = routingContainer.getItems();
		for (RoutingAddress item : routingItems)
			items.add(item);
		if (items.size() == 0)
			items.add(null);
		if (items.size() == 1)
			items.add(null);
		if (!hasUnusedItem()) newItem();
	}

	public int getCount() {
		return items.size();
	}

	public Object getItem(int position) {
		return items.get(position);
	}

	public void setItem(int position, RoutingAddress address) {
		items.set(position, address);
	}

	public long getItemId(int position) {
		return position;
	}

	public void moveItem(int idx, int newIdx) {
		// When an empty slot exists and the drop target is the last row, the item goes one place
		// higher so the empty slot stays at the end.
		if(hasUnusedItem()&&(newIdx==items.size()-1)) {
			routingContainer.addItem(newIdx-1,routingContainer.removeItem(idx));
			items.add(newIdx-1,items.remove(idx));
		}
		else {
			routingContainer.addItem(newIdx,routingContainer.removeItem(idx));
			items.add(newIdx,items.remove(idx));
		}
	}

	public void newItem() {
		// Adds a slot only below two rows, or below 26 rows when none is empty; the limit of 26
		// keeps the row letters within A to Z.
		if(items.size() < 2 || (items.size()<26 && !hasUnusedItem()))
			items.add(null);
	}

	public ArrayList<GeoPoint> getItemsAsGeoPoints() {
		ArrayList<GeoPoint> geoPoints=new ArrayList<GeoPoint>();
		// GeoPoint takes micro-degrees as int, so 48.137154 becomes 48137154. The cast truncates,
		// and null slots are skipped.
		for(Address address : items)
			if(address!=null)
				geoPoints.add(new GeoPoint((int)(address.getLatitude()*1E6),(int)(address.getLongitude()*1E6)));
		return geoPoints;
	}

	private boolean hasUnusedItem() {
		for(Address address : items)
			if(address==null)  return true;
		return false;
	}

	public void deleteItem(int position) {
		// Empty slots are never removed. Deleting the last address from [a, null] leaves [null],
		// and newItem pads it back to [null, null].
		if(items.get(position)!=null){
			items.remove(position);
			routingContainer.removeItem(position);
		}
		if (items.size()==1)
			newItem();
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		// Inflates only when the list offers no recycled row; recycled rows carry their ViewHolder
		// as tag, so findViewById runs once per row view.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.dnd_list_item, null);
			holder = new ViewHolder();
			holder.letter = (TextView) convertView.findViewById(R.id.dndItem_textViewLetter);
			holder.desc = (TextView) convertView.findViewById(R.id.dndItem_textViewDesc);
			holder.hint = (TextView) convertView.findViewById(R.id.dndItem_textViewHint);
			holder.dragIndicator = (ImageView) convertView.findViewById(R.id.dndItem_dragIndicator);
			convertView.setTag(holder);
        } else
        	holder = (ViewHolder) convertView.getTag();

		Address address = items.get(position);
        char letter = (char) (START_CHAR + position);

        holder.letter.setText(Character.toString(letter));
        // Filled slots show the address and a drag handle; empty ones show only the hint, so they
        // offer nothing to drag.
        if (address != null) {
        	holder.hint.setVisibility(TextView.GONE);
        	holder.dragIndicator.setVisibility(ImageView.VISIBLE);
        	holder.desc.setVisibility(TextView.VISIBLE);
        	holder.desc.setText(convertAddressToString(address));
        } else {
        	holder.hint.setVisibility(TextView.VISIBLE);
        	holder.dragIndicator.setVisibility(ImageView.GONE);
        	holder.desc.setVisibility(TextView.GONE);
        }

		return convertView;
	}

	/**
	 * Joins the feature name, the street with house number, the locality with sub-locality in
	 * brackets, the admin area and the country, skipping parts equal to the feature name; a
	 * feature name equal to the house number is dropped. For example, feature "12", street
	 * "Hauptstraße", number "12", locality "Berlin", sub-locality "Mitte" and country
	 * "Deutschland" give "Hauptstraße 12, Berlin(Mitte), Deutschland".
	 */
	public static String convertAddressToString(Address address) {
		String addressString=new String();

		if (address.getFeatureName()!=null && !address.getFeatureName().equals(address.getSubThoroughfare()))
			addressString=addressString.concat(address.getFeatureName());
		if(address.getThoroughfare()!=null && !address.getThoroughfare().equals(address.getFeatureName())) {
			if(addressString.length()>0)
				addressString=addressString.concat(", ");
			addressString=addressString.concat(address.getThoroughfare());
			if(address.getSubThoroughfare()!=null)
				addressString=addressString.concat(" "+address.getSubThoroughfare());
		}
		if(address.getLocality()!=null && !address.getLocality().equals(address.getFeatureName())) {
			if(addressString.length()>0)
				addressString=addressString.concat(", ");
			addressString=addressString.concat(address.getLocality());
			if(address.getSubLocality()!=null &&
			   !address.getSubLocality().equals(address.getFeatureName()))
				addressString=addressString.concat("("+address.getSubLocality()+")");
		}
		if(address.getAdminArea()!=null && !address.getAdminArea().equals(address.getFeatureName()))
			addressString=addressString.concat(", "+address.getAdminArea());
		if(address.getCountryName()!=null && !address.getCountryName().equals(address.getFeatureName()))
			addressString=addressString.concat(", "+address.getCountryName());	
		return addressString;
	}

	private static class ViewHolder {
		TextView				letter, desc, hint;
		ImageView				dragIndicator;
	}

}
