/*
 * Hosts a stack of AusruestungFragment screens in one container, using the child fragment manager.
 * On first creation it adds a root screen without putting it on the back stack. Each later
 * addFragmentToStack call replaces the visible screen and pushes that transaction. Only the first
 * pushed entry is tagged "root_tag".
 */
package de.ellazo.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.ellazo.outdoor.R;

public class AusruestungStackFragment extends Fragment {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Skipped on recreation because the child fragment manager restores its fragments from
		// saved state; adding again would stack a second root screen.
		if(savedInstanceState == null) {
			Fragment newFragment = AusruestungFragment.newInstance("Ausrüstung", true);
			FragmentManager fm = getChildFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			ft.add(R.id.fragment_id, newFragment);
			ft.commit();
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_stack_layout, container, false);
	}
	
	public void addFragmentToStack(String newFragName) {
		// add new fragment to stack
		Fragment newFragment = AusruestungFragment.newInstance(newFragName, false);
		FragmentManager fManager = getChildFragmentManager();
		
		// use current stack size to decide if this is the home/root fragment
		String backStackTag = null;
		if (fManager.getBackStackEntryCount() == 0) {
			backStackTag = "root_tag";
		}
		
		FragmentTransaction ft = fManager.beginTransaction();
		ft.replace(R.id.fragment_id, newFragment);
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		ft.addToBackStack(backStackTag);
		ft.commit();
		
	}
	
}
