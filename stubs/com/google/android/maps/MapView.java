// Stand-in for the old Google Maps v1 add-on (plain): an empty map view.
package com.google.android.maps;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
