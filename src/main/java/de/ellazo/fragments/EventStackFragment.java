/*
 * Hosts the event screens in the child container R.id.fragment_id. On first creation it adds an
 * EventFragment tagged "EventFragment". addFragmentToStack, which EventFragment calls when a row
 * is tapped, replaces the list with an EventDetailFragment for that title and records the change
 * on the child back stack.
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

public class EventStackFragment extends SherlockFragment {

	@Override
    public void onCreate(Bundle savedInstanceState){
    	super.onCreate(savedInstanceState);
    	
    	// Only on a fresh start; after re-creation the child fragment manager restores the list
    	// itself, and adding it again would stack a second copy.
    	if (savedInstanceState == null) {
    		
    		EventFragment newFragment = new EventFragment();
	            
	        // Add the fragment to the container
	        getChildFragmentManager().beginTransaction()
	                    .add(R.id.fragment_id, newFragment, "EventFragment").commit();
    	}
    	
    	setHasOptionsMenu(true);
    	
    	 
    }
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, 
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_stack_layout, container, false);
    }
	
	public void addFragmentToStack(String title) {
		
		Fragment newFragment = EventDetailFragment.newInstance(title);

	    FragmentManager fManager = getChildFragmentManager();
	    
	    // The transaction pushed onto an empty back stack is named "root_tag" and later ones stay
	    // unnamed, so that name marks the entry leading back to the list.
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
