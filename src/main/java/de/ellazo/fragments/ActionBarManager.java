package de.ellazo.fragments;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.widget.ArrayAdapter;
import android.widget.SpinnerAdapter;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;

import de.ellazo.outdoor.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps its navigation items in the order they were added. Each item is shown as a tab or as a
 * drop-down entry, depending on a resource flag.
 */
public class ActionBarManager implements ActionBar.OnNavigationListener {
	
	/**
	 * Object to store references to {@link ActionBar.Tab} 
	 * objects and the corresponding {@link TabListener} objects
	 */
	private class ActionBarNavigationItem {
				
		// ActionBar Tab object
		private ActionBar.Tab 			mTab;
		// Listener that handles Tab interaction
		private TabListener<?>			mTabListener;
		
		// Visibility status
		private boolean			mVisible;		
		
		/**
		 * Constructor
		 * 
		 * @param tab actionbar tab object
		 * @param tabListener listener object responsible to handle the tab
		 */
		public ActionBarNavigationItem(ActionBar.Tab tab, TabListener<?> tabListener) {
			this.mTab = tab;
			this.mTabListener = tabListener;

			// The tab reports to its own TabListener. Every item starts out visible until
			// hideABNavigationItem clears the flag.
			mTab.setTabListener(mTabListener);
			mVisible = true;
		}			
	}
	
	/**
	 * Interface callback that allows the ActionBarManager instance
	 * to notify other components about the tab selection.
	 */
	public interface GlobalTabListener {
		public void onTabSelected(String fragmentTag);
	}
		
	/**
	 * Whether the app logo is shown in the actionbar
	 */
	private final boolean		mShowAppLogo;
	
	/**
	 * Whether we are showing the different tab's content within a dropdown-navigation menu 
	 */
	private final boolean		m_bUsingDropDownListNavigation;
	
	/**
	 * Reference to all the tabs that are in this activity
	 */
	private final List<ActionBarNavigationItem>	mABNavigationItems;
	
	/**
	 * The shared interface between the ActionBarManager's instances and the outside world. 
	 * The implementation of this interface is typically the class that wants to react accordingly to the
	 * ActionBarManager's instances when a certain tab is selected/changed
	 */
	private GlobalTabListener	mGlobalTabListener;
	
	/**
	 * Reference to the associated activity
	 */
	private final SherlockFragmentActivity 		mActivity;
	
	/**
	 * Remembers the currently selected nav index when we use the drop down list navigation
	 */
	private int 				mCurrentSelection = -1;
	
	/**
	 * Constructor
	 */
	public ActionBarManager(Activity activity) {
		// Both flags are read once, so the navigation style is fixed for the lifetime of this
		// instance.
		m_bUsingDropDownListNavigation = activity.getResources().getBoolean(R.bool.actionbar_use_spinner_navigation);
		mShowAppLogo = activity.getResources().getBoolean(R.bool.actionbar_show_applogo);
		
		mABNavigationItems = new ArrayList<ActionBarNavigationItem>();
		
		// Any other activity type leaves mActivity null. init then sets up no navigation, and
		// onNavigationItemSelected needs a non-null mActivity.
		if (activity instanceof SherlockFragmentActivity)
			mActivity = (SherlockFragmentActivity)activity;
		else
			mActivity = null;
		
	}
	
	/**
	 * Initialization of the actionbar
	 */
	public void init(ActionBar actionBar) {
		// Nothing is set up until at least one item has been added. hideABNavigationItem and
		// showABNavigationItem call this again to rebuild the visible entries.
		if (mActivity != null && mABNavigationItems.size() > 0) {
			if (m_bUsingDropDownListNavigation)
				enableSpinnerNavigation(actionBar);
			else
				enableTabNavigation(actionBar);
		}
		
		if (!mShowAppLogo) {
			// Color 0 is fully transparent, so the logo slot shows nothing.
			actionBar.setLogo(new ColorDrawable(0));
		}
	}
	
	private void enableTabNavigation(ActionBar actionBar) {
		// Clearing first keeps repeated init calls from adding the same tabs twice.
		actionBar.removeAllTabs();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		
		for (ActionBarNavigationItem abNavItem : mABNavigationItems) {
			if (abNavItem.mVisible)
				actionBar.addTab(abNavItem.mTab);
		}			
	}
	
	private void enableSpinnerNavigation(ActionBar actionBar) {
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		
		List<String> navItems = new ArrayList<String>(); 
		
		// Hidden items get no drop-down entry. Each entry shows the tab's text.
		for (ActionBarNavigationItem abNavItem : mABNavigationItems) {
			if (abNavItem.mVisible)
				navItems.add(abNavItem.mTab.getText().toString());
		}
		
		SpinnerAdapter mSpinnerAdapter = new ArrayAdapter<String>(mActivity, android.R.layout.simple_spinner_dropdown_item, navItems);
		actionBar.setListNavigationCallbacks(mSpinnerAdapter, this);			
	}
	
	/**
	 * Reaches every item added so far. Items added later get the listener in addABNavigationItem.
	 */
	public void setGlobalTabListener(GlobalTabListener globalTabListener) {
		mGlobalTabListener = globalTabListener;
		
		for (ActionBarNavigationItem abNavItem : mABNavigationItems) {
			abNavItem.mTabListener.setGlobalTabListener(mGlobalTabListener);
		}
	}

	/**
	 * Hide the navigation by switching the ActionBar to standard navigation mode
	 */
	public void hideNavigation(ActionBar actionBar) {
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
	}
	
	/**
	 * Restore the list resp. tab navigation mode of the ActionBar
	 */
	public void showNavigation(ActionBar actionBar) {
		if (m_bUsingDropDownListNavigation)
			actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		else
			actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
	}
	

	public void addABNavigationItem(ActionBar.Tab tab, TabListener<?> tabListener) {
		tab.setTag(tabListener.getFragmentTag());
		ActionBarNavigationItem abNavItem = new ActionBarNavigationItem(tab, tabListener);
		// Stays null until setGlobalTabListener is called, which then updates this item too.
		abNavItem.mTabListener.setGlobalTabListener(mGlobalTabListener);
		mABNavigationItems.add(abNavItem);
	}
	
	/**
	 * Check if the ActionBar currently contains the specified fragmentTag
	 * 
	 * @param fragmentTag reference to the tag to be checked
	 * @return true if the ActionBar currently contains the fragment tag, false otherwise
	 */
	public boolean containsABNavigationItem(ActionBar actionBar, String fragmentTag) {
		// Hidden items count as well, because visibility is not checked.
		for (ActionBarNavigationItem abNavItem : mABNavigationItems) {
			if (abNavItem.mTabListener.getFragmentTag().equals(fragmentTag))
				return true;
		}
		
		return false;
	}
	
	/**
	 * Hides only the first item with that tag. An unknown tag changes nothing, but the navigation
	 * is still rebuilt.
	 */
	public void hideABNavigationItem(ActionBar actionBar, String fragmentTag) {
		for (ActionBarNavigationItem abNavItem : mABNavigationItems) {
			if (abNavItem.mTabListener.getFragmentTag().equals(fragmentTag)) {
				abNavItem.mVisible = false;
				break;
			}
		}
		
		// use init routine to recalculate the correct tabs resp. drop down list items
		init(actionBar);
	}

	public void showABNavigationItem(ActionBar actionBar, String fragmentTag) {
		for (ActionBarNavigationItem abNavItem : mABNavigationItems) {
			if (abNavItem.mTabListener.getFragmentTag().equals(fragmentTag)) {
				abNavItem.mVisible = true;
				break;
			}
		}
		
		// use init routine to recalculate the correct tabs resp. drop down list items
		init(actionBar);
	}
	
	private int toItemIndex(int visiblePosition) {
		int visibleCount = -1;
		for (int i = 0; i < mABNavigationItems.size(); i++) {
			if (mABNavigationItems.get(i).mVisible && ++visibleCount == visiblePosition)
				return i;
		}
		return visiblePosition;
	}
	
	@Override
	public boolean onNavigationItemSelected(int itemPosition, long itemId) {
		// Fragments are detached rather than removed, so each keeps its instance and is attached
		// again on its next selection. Only the first selection creates it, under the listener's
		// tag.
		FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();

		// -1 means no entry has been selected yet, so there is nothing to detach.
		if (mCurrentSelection != -1) {
			TabListener<?> prevTabListener = mABNavigationItems.get(mCurrentSelection).mTabListener;
			
			if (prevTabListener.getFragment() != null) {
				ft.detach(prevTabListener.getFragment());
			}
		}
		
		int itemIndex = toItemIndex(itemPosition);
		TabListener<?> newTabListener = mABNavigationItems.get(itemIndex).mTabListener;

		if (newTabListener.getFragment() == null) {
			Fragment fragment = Fragment.instantiate(mActivity, 
					newTabListener.getFragmentClass().getName(), 
					newTabListener.getFragmentArgs());
			ft.add(R.id.realtabcontent, fragment, newTabListener.getFragmentTag());
			newTabListener.setFragment(fragment);
		} else {
			ft.attach(newTabListener.getFragment());
		}
		
		ft.commit();
		
		mCurrentSelection = itemIndex;
		return true;
	}

	
}
