/*
 * Keeps one tab's fragment across selections, reusing a fragment found under the tag at
 * construction. All adds, attaches and detaches go into the transaction the action bar supplies. A
 * GlobalTabListener, if set, is told the tag on each selection, and getters expose the tag, class,
 * arguments and fragment to other code.
 */
package de.ellazo.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.ActionBar.Tab;

import de.ellazo.outdoor.R;

/**
 * Shows the fragment of one ActionBarManager tab in R.id.realtabcontent: created on the first
 * selection, detached when unselected and attached again on the next one.
 */
public class TabListener<T extends Fragment> implements ActionBar.TabListener {

	private final FragmentActivity mActivity;
	private final String mTag;
	private final Class<T> mClass;
	private final Bundle mArgs;
	private Fragment mFragment;
	private ActionBarManager.GlobalTabListener mGlobalTabListener;

	public TabListener(FragmentActivity activity, String tag, Class<T> clz, Bundle args) {
		mActivity = activity;
		mTag = tag;
		mClass = clz;
		mArgs = args;
		// a fragment restored with the activity is reused
		mFragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
	}

	@Override
	public void onTabSelected(Tab tab, FragmentTransaction ft) {
		if (mFragment == null) {
			// Builds the fragment by class name with mArgs as its arguments, so the class needs a
			// public no-argument constructor.
			mFragment = Fragment.instantiate(mActivity, mClass.getName(), mArgs);
			ft.add(R.id.realtabcontent, mFragment, mTag);
		} else {
			ft.attach(mFragment);
		}
		// Called after the fragment change is queued, on every selection including the first.
		if (mGlobalTabListener != null)
			mGlobalTabListener.onTabSelected(mTag);
	}

	@Override
	public void onTabUnselected(Tab tab, FragmentTransaction ft) {
		if (mFragment != null)
			ft.detach(mFragment);
	}

	@Override
	public void onTabReselected(Tab tab, FragmentTransaction ft) {
	}

	public void setGlobalTabListener(ActionBarManager.GlobalTabListener globalTabListener) {
		mGlobalTabListener = globalTabListener;
	}

	public String getFragmentTag() {
		return mTag;
	}

	public Class<T> getFragmentClass() {
		return mClass;
	}

	public Bundle getFragmentArgs() {
		return mArgs;
	}

	public Fragment getFragment() {
		return mFragment;
	}

	/**
	 * Replaces the held fragment. The next selection attaches this one, or creates a new one if
	 * null was passed.
	 */
	public void setFragment(Fragment fragment) {
		mFragment = fragment;
	}
}
