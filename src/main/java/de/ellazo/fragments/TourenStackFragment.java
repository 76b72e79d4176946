/*
 * Hosts a stack of child fragments for the tour tab inside one container. On first creation it
 * adds the menu as the base screen. Later screens are pushed through addFragmentToStack, which
 * builds a new fragment for a type id, replaces the container contents with it and records a
 * back-stack entry. Child fragments reach this class through getParentFragment and pass the same
 * positional arguments, whose meaning depends on the type.
 */
package de.ellazo.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragment;

import de.ellazo.outdoor.R;

public class TourenStackFragment extends SherlockFragment {

	/**
	 * These are the type ids accepted by addFragmentToStack, each handled by one case of its
	 * switch.
	 */
	public static final int TOUREN_EMPFEHLUNGEN_ID = 0;
	public static final int TOUREN_FITNESS_ID = 1;
	public static final int TOOLS = 2;
	public static final int OFFLINESETTINGS = 3;
	public static final int TOUREN_DETAIL_LIST = 4;
	public static final int MAP = 5;
	public static final int TOUREN_DETAILS = 6;
	public static final int KALORIEN = 7;
	public static final int TOURPLANNING = 8;
	public static final int TOURPLANNINGSUB = 9;
	public static final int TOURPLANNINGWAYOPTIONS = 10;
	public static final int TRACKING = 11;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Skipped on re-creation because the child fragment manager restores the menu itself, and
		// adding it again would place a second copy in the container.
		if (savedInstanceState == null) {
			TourenMenuFragment newFragment = new TourenMenuFragment();
			getChildFragmentManager().beginTransaction()
					.add(R.id.fragment_id, newFragment, "TourenMenuFragment")
					.commit();
		}

		setHasOptionsMenu(true);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_stack_layout, container,
				false);
	}

	/**
	 * Shorter form that leaves the selected ids and the region filter null.
	 */
	public void addFragmentToStack(int type, String title, boolean touren,
			int CASE, int position, String treeType, int[] positions,
			boolean track) {
		addFragmentToStack(type, title, touren, CASE, position, treeType, positions, track, null, null);
	}

	/**
	 * selected: the ids a detail list is narrowed to, or null for all. regions: the region ids a
	 * ski-resort list is narrowed to, or null for all.
	 */
	public void addFragmentToStack(int type, String title, boolean touren,
			int CASE, int position, String treeType, int[] positions,
			boolean track, String[] selected, String[] regions) {
		// Each type passes on only the arguments it reads and ignores the rest; MAP, for example,
		// uses only touren and track.
		Fragment mFragment = null;
		String tag = null;
		switch (type) {
		case TOUREN_DETAIL_LIST:
			mFragment = DetailListTabFragment.newInstance(title, positions, CASE, selected,
					treeType, touren, regions);
			tag = "DetailListTabFragment";
			break;
		case TOUREN_EMPFEHLUNGEN_ID:
			mFragment = TourenempfehlungenFragment.newInstance(title, touren,
					CASE, position);
			tag = "TourenempfehlungenFragment";
			break;
		case TOUREN_FITNESS_ID:
			mFragment = TourenFitnessFragment.newInstance(title);
			tag = "TourenFitnessFragment";
			break;
		case TOOLS:
			mFragment = ToolsFragment.newInstance(title);
			tag = "ToolsFragment";
			break;
		case MAP:
			mFragment = GMapFragment.newInstance(null, touren, track);
			tag = "GMapFragment";
			break;
		case TOUREN_DETAILS:
			mFragment = DetailsTabFragment.newInstance(title, treeType, CASE,
					touren);
			tag = "DetailsTabFragment";
			break;
		case KALORIEN:
			mFragment = KalorienFragment.newInstance(title, CASE);
			tag = "KalorienFragment";
			break;
		case TOURPLANNING:
			mFragment = new TourPlanningFragment();
			tag = "TourPlanningFragment";
			break;
		case TOURPLANNINGSUB:
			mFragment = TourPlanningSubFragment.newInstance(CASE);
			tag = "TourPlanningSubFragment";
			break;
		case TOURPLANNINGWAYOPTIONS:
			mFragment = new TourPlanningWayOptionsFragment();
			tag = "TourPlanningWayOptionsFragment";
			break;
		case OFFLINESETTINGS:
			mFragment = new OfflineSettingsFragment();
			tag = "OfflineSettingsFragment";
			break;
		case TRACKING:
			mFragment = TrackingTabFragment.newInstance(title, treeType, touren);
			tag = "TrackingTabFragment";
			break;
		// An unknown type leaves mFragment null, and nothing is pushed.
		default:
			break;
		}
		if (mFragment != null) {
			FragmentManager fManager = this.getChildFragmentManager();
			String backStackTag = null;
			// Only the first pushed entry gets a name, root_tag, which marks the step taken from
			// the menu; later entries stay unnamed.
			if (fManager.getBackStackEntryCount() == 0) {
				backStackTag = "root_tag";
			}

			FragmentTransaction ft = fManager.beginTransaction();
			ft.replace(R.id.fragment_id, mFragment, tag);
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
			// Recording the transaction lets back navigation undo the replace and show the
			// previous screen again.
			ft.addToBackStack(backStackTag);
			// Unlike commit, this does not throw when called after the state was saved, but such a
			// transaction is lost if that state is later restored.
			ft.commitAllowingStateLoss();
		}
	}

}
