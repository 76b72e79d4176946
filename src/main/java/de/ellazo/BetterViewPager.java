/*
 * Gates both touch entry points of the pager with one flag that starts true and can be changed at
 * any time through setSwipeEnabled.
 */
package de.ellazo;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager whose finger swiping can be switched off; setCurrentItem keeps working.
 */
public class BetterViewPager extends ViewPager {

	private boolean mSwipeEnabled = true;

	public BetterViewPager(Context context) {
		super(context);
	}

	public BetterViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setSwipeEnabled(boolean enabled) {
		mSwipeEnabled = enabled;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// When swiping is off, false is returned before super runs, so no drag ever starts and
		// child views still get the touches.
		return mSwipeEnabled && super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return mSwipeEnabled && super.onTouchEvent(ev);
	}
}
