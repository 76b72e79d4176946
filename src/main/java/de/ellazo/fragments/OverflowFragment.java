/*
 * Fills one tab of the detail list by showing the tabs that did not fit as a plain list; tapping
 * an entry asks the parent DetailListTabFragment to switch to that tab. newInstance stores the tab
 * keys as arguments, and onCreate turns them into DetailListTabType values. onActivityCreated adds
 * a child ListFragment once. Each onResume then attaches a new adapter, styling and a click
 * listener to that child's list.
 */
package de.ellazo.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import de.ellazo.adapters.OverflowTabListAdapter;
import de.ellazo.objects.TourOrPoi;
import de.ellazo.outdoor.R;
import de.ellazo.utils.Log;

import java.util.ArrayList;
import java.util.List;

public class OverflowFragment extends Fragment implements IDetailListFragment {
	private List<DetailListTabType> mOverflowTabs;

	public static OverflowFragment newInstance(String[] overflowItems) {
		OverflowFragment f = new OverflowFragment();
		Bundle args = new Bundle();
		// This key must match the one read in onCreate.
		args.putStringArray("IDetailListFragment-overflow", overflowItems);
		f.setArguments(args);
		return f;
	}

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		Bundle args = this.getArguments();
		if (args != null && args.containsKey("IDetailListFragment-overflow")) {
			String[] overflowItems = args.getStringArray("IDetailListFragment-overflow");
			mOverflowTabs = new ArrayList<DetailListTabType>();
			// Keys are converted in order, so a list position maps directly to an index in
			// mOverflowTabs.
			for (int i = 0; i < overflowItems.length; i++) {
				mOverflowTabs.add(DetailListTabType.fromAlpBuilderKey(overflowItems[i]));
			}
		}
		Log.e(this.getClass(), "OnCreate");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
		Log.e(this.getClass(), "OnCreateView called");
		return inflater.inflate(R.layout.overflow_fragment, container, false);

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		FragmentManager fManager = getChildFragmentManager();
		Fragment listFragment = fManager.findFragmentByTag("overflowListFragment");
		// The child fragment manager restores fragments after recreation, so the tag lookup stops
		// a second ListFragment from being added.
		if (listFragment == null) {
			ListFragment fragment = new ListFragment();
			fManager.beginTransaction().replace(R.id.overflowfragment_rootview, fragment, "overflowListFragment").commit();
		}
		Log.e(this.getClass(), "OnActivityCreated");

	}

	@Override
	public void onResume() {
		super.onResume();
		Fragment currentFragment = getChildFragmentManager().findFragmentByTag("overflowListFragment");
		// The instanceof check is also false when the lookup returns null, so nothing is attached
		// until the child exists.
		if (currentFragment instanceof ListFragment) {
			ListFragment listFragment = (ListFragment) currentFragment;
			OverflowTabListAdapter adapter = new OverflowTabListAdapter(getActivity(), mOverflowTabs);
			listFragment.setListAdapter(adapter);
			adapter.notifyDataSetChanged();
			// The cache color hint matches the white background, so the list does not draw a
			// different hint color while scrolling.
			int bgColor = getResources().getColor(android.R.color.white);
			listFragment.getListView().setBackgroundColor(bgColor);
			listFragment.getListView().setCacheColorHint(bgColor);
			listFragment.getListView().setOnItemLongClickListener(null);
			listFragment.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
				// The position indexes mOverflowTabs. The parent must be a DetailListTabFragment,
				// or the cast throws.
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					((DetailListTabFragment) getParentFragment()).replaceFragment(mOverflowTabs.get(position));
				}

			});
		}
		Log.e(this.getClass(), "OnResume");
	}

	@Override
	public void onDestroy() {
		Log.e(this.getClass(), "OnDestroy");
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		Log.e(this.getClass(), "OnDestroyView");
		super.onDestroyView();
	}

	/**
	 * The list content comes only from the arguments, so new list data is ignored here.
	 */
	@Override
	public void onNewListData(List<TourOrPoi> newListData) {
	}

	@Override
	public DetailListTabType getTabType() {
		return DetailListTabType.MORE;
	}
}
