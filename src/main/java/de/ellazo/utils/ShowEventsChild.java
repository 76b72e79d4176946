/*
 * Inflates one event row, sets its title and date texts and appends it to a given container; the
 * static addEventChild is the only way to create one.
 */
package de.ellazo.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.ellazo.outdoor.R;

public class ShowEventsChild extends LinearLayout {
	
	private TextView text1;
	private TextView text2;
	private ImageView image;

	private ShowEventsChild(Context context, String txt1, String txt2, LinearLayout layoutContainer) {
		super(context);
		
		LayoutInflater li = LayoutInflater.from(context);
		li.inflate(R.layout.event_child_mitte_layout, this);
		
		text1 = (TextView) this.findViewById(R.id.event_child_titel);
		text1.setText(txt1);
		text2 = (TextView) this.findViewById(R.id.event_child_date);
		text2.setText(txt2);
		// Attaching itself here is what keeps the row alive, which is why addEventChild can throw
		// away the new instance.
		layoutContainer.addView(this);
	}
	
	public static void addEventChild(Context context, String txt1, String txt2, LinearLayout layoutContainer) {
		new ShowEventsChild(context, txt1, txt2, layoutContainer);
	}
}
