// Stands in for the missing own base of ArrayWheelAdapterForImage: a wheel adapter whose items are images.
package kankan.wheel.widget.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public abstract class AbstractWheelImageAdapter {

	protected Context context;

	protected AbstractWheelImageAdapter(Context context) {
		this.context = context;
	}

	public abstract int getItemsCount();

	// image resource id for the index, 0 if none
	protected abstract int getImageId(int index);

	public View getItem(int index, View convertView, ViewGroup parent) {
		ImageView view = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(context);
		view.setImageResource(getImageId(index));
		return view;
	}
}
