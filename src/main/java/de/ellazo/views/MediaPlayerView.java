package de.ellazo.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.SeekBar;

/**
 * Holds the seek bar that shows the playing position of the audio guide.
 */
public class MediaPlayerView extends LinearLayout {

	private SeekBar mSeekBar;

	public MediaPlayerView(Context context) {
		super(context);
		init(context);
	}

	public MediaPlayerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		mSeekBar = new SeekBar(context);
		addView(mSeekBar, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	public SeekBar getSeekBar() {
		return mSeekBar;
	}
}
