/*
 * Map overlay holding at most one item, the user's location, drawn with the mylocation marker
 * centred on its point. addOverlay replaces the item and calls populate, after which the base
 * class reads size and createItem. A tap shows the item's text in a toast. draw always passes
 * shadow as false.
 */
package de.ellazo.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.widget.Toast;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import de.ellazo.outdoor.R;

public class LocationOverlay extends ItemizedOverlay<OverlayItem> {

	private OverlayItem myLocation;
	private static final int markerId = R.drawable.mylocation;
	private Context context;

	public LocationOverlay(Context context) {
		super(boundCenter(context.getResources().getDrawable(markerId)));
		this.context = context;
	}

	@Override
	protected OverlayItem createItem(int i) {
		// Any index returns the same item, which holds because size never exceeds one.
		return myLocation;
	}

	@Override
	public int size() {
		if (myLocation != null) {
			return 1;
		} else {
			return 0;
		}
	}

	public void addOverlay(OverlayItem myLoc) {
		this.myLocation = myLoc;
		// populate must follow each change, or the overlay keeps showing the old item.
		populate();
	}

	@Override
	protected boolean onTap(int index) {
		String tmp;
		// With an empty snippet only the title is shown; otherwise the text is "title: snippet".
		if (myLocation.getSnippet().equals("")) {
			tmp = this.myLocation.getTitle();
		} else {
			tmp = this.myLocation.getTitle() + ": " + this.myLocation.getSnippet();
		}
		
		Toast.makeText(context, tmp, Toast.LENGTH_SHORT).show();
		return true;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView,
			boolean shadow) {
		// Forcing shadow to false means both drawing passes draw the plain marker and no shadow is
		// drawn.
		super.draw(canvas, mapView, false);
	}

}
