// Stands in for Marc Reichelt's RealViewSwitcher: children side by side, one screen shown, switched by setCurrentScreen or a fling.
package de.marcreichelt.android;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

public class RealViewSwitcher extends ViewGroup {

	public static interface OnScreenSwitchListener {
		void onScreenSwitched(int screen);
	}

	// read from a background thread by the image loader of EventDetailFragment
	private volatile int mCurrentScreen;
	private OnScreenSwitchListener mListener;
	private final GestureDetector mGestureDetector;

	public RealViewSwitcher(Context context) {
		this(context, null);
	}

	public RealViewSwitcher(Context context, AttributeSet attrs) {
		super(context, attrs);
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				if (Math.abs(velocityX) <= Math.abs(velocityY))
					return false;
				int next = velocityX < 0 ? mCurrentScreen + 1 : mCurrentScreen - 1;
				if (next >= 0 && next < getChildCount())
					setCurrentScreen(next);
				return true;
			}
		});
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int width = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
		int height = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++)
			getChildAt(i).measure(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.layout(i * width, 0, (i + 1) * width, b - t);
		}
		scrollTo(mCurrentScreen * width, 0);
	}

	/**
	 * This stub switches screens only on a horizontal fling and jumps there at once, with no drag;
	 * RealViewSwitcher moves the content with the finger while dragging and animates the scroll to
	 * the next or nearest screen.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return mGestureDetector.onTouchEvent(event);
	}

	public int getCurrentScreen() {
		return mCurrentScreen;
	}

	/**
	 * Shows the screen at once and tells the listener; out-of-range values are clamped.
	 */
	public void setCurrentScreen(int screen) {
		mCurrentScreen = Math.max(0, Math.min(screen, getChildCount() - 1));
		scrollTo(mCurrentScreen * getWidth(), 0);
		if (mListener != null)
			mListener.onScreenSwitched(mCurrentScreen);
	}

	public void setOnScreenSwitchListener(OnScreenSwitchListener listener) {
		mListener = listener;
	}
}
