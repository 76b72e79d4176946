/*
 * Shows the events from SSApi in an expandable list with one group per category, and passes a
 * tapped event's title to the parent EventStackFragment. onCreate reads the winter resource flag.
 * onCreateView builds the list with spacer header and footer, registers this fragment for clicks
 * and calls fillEventList, which picks one of two grouping routines. Both routines rebuild
 * categories and elements as parallel lists, where the group name at index i in categories owns
 * the events in elements.get(i), and then install a new adapter.
 */
package de.ellazo.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;

import de.ellazo.MyApplication;
import de.ellazo.SSApi;
import de.ellazo.adapters.MyExpandableListAdapter;
import de.ellazo.objects.Event;
import de.ellazo.outdoor.R;
import de.ellazo.utils.Log;

import java.util.ArrayList;

public class EventFragment extends SherlockFragment implements ExpandableListView.OnGroupClickListener, ExpandableListView.OnChildClickListener{

	/**
	 * Per-group event lists, index-aligned with categories; both lists are replaced, not cleared,
	 * on every fill.
	 */
	private ArrayList<ArrayList<Event>> elements;
	private ArrayList<String> categories;
	private SSApi ssapi;
	private ExpandableListView expandableList;
	private MyExpandableListAdapter  adapter;
	/**
	 * Read once in onCreate from R.bool.winter; true selects fillListWinter instead of fillList.
	 */
	private boolean winter;
	
	@Override
    public void onCreate(Bundle savedInstanceState){
    	super.onCreate(savedInstanceState);
    	
    	ssapi = SSApi.instance();  	
    	elements = new ArrayList<ArrayList<Event>>();
    	categories = new ArrayList<String>();
    	
    	winter = MyApplication.getAppContext().getResources().getBoolean(R.bool.winter);

     
    }
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state){
		//infalte Listview
		LinearLayout linearLayout = (LinearLayout) inflater.inflate(R.layout.events_liste_layout, null);
		expandableList = (ExpandableListView) linearLayout.findViewById(R.id.events_expandable_list);
		
		//create header and footer
		TextView topSpace = (TextView) inflater.inflate(R.layout.child_top_space,null);
		// Header and footer are added before fillEventList sets the adapter, which older Android
		// versions require, and are passed as not selectable so taps on them do nothing.
		expandableList.addHeaderView(topSpace, null, false);
		
		TextView bottomSpace = (TextView) inflater.inflate(R.layout.child_bottom_space,null);
		expandableList.addFooterView(bottomSpace, null, false);
		
		//remove arrow from expandable Lists
		expandableList.setGroupIndicator(null); 
		
		//set onClick listener
		expandableList.setOnGroupClickListener(this);
		expandableList.setOnChildClickListener(this);
		
		//fill List
		fillEventList();
		
		return linearLayout;
    }
	
	
	//if clicked on child, open EventDetailFragment
	@Override
	public boolean onChildClick(ExpandableListView parent, View v,		
				int groupPosition, int childPosition, long id) {
										
								
		// The detail screen is chosen by the visible title text of the tapped row, not by group or
		// child position, so the child layout must contain event_child_titel.
		TextView tv = (TextView) v.findViewById(R.id.event_child_titel);
		
		
		// The direct parent must be an EventStackFragment; any other host makes this cast throw
		// ClassCastException.
		EventStackFragment stackFragment = (EventStackFragment) getParentFragment();
		
		stackFragment.addFragmentToStack((String)tv.getText()); 

		// Returning false reports the click as not consumed by this listener.
		return false;
	}

	@Override
	public boolean onGroupClick(ExpandableListView parent, View v,
			int groupPosition, long id) {
		// Refreshes the adapter on each group tap; returning false keeps the list's default expand
		// and collapse.
		adapter.notifyDataSetChanged();
		return false;
	}
	
	private void fillList(ArrayList<Event> events){
				
		Log.d(getClass(), "size in fill list: " + events.size());
		//save list of subject of events which will be shown in expandableListView
		//every subject amounts a group in expandableLitview
		
		categories = new ArrayList<String>();
		
		elements = new ArrayList<ArrayList<Event>>();

		// Groups follow first appearance: for sub-categories A, B, A the result is categories [A,
		// B] and elements [[e1, e3], [e2]].
		for(Event e: events){
			
			if(!categories.contains(e.getSubCategory())){
				
				categories.add(e.getSubCategory());
				
				elements.add(new ArrayList());
				elements.get(elements.size() - 1).add(e);
 			
			}else{
				
				int i;
				i = categories.indexOf(e.getSubCategory());
				if(i != -1) elements.get(i).add(e); 
				
			}
			
		}
		
		adapter = new MyExpandableListAdapter(getActivity(),categories, elements);
		expandableList.setAdapter(adapter);
		
	}
	
	private void fillListWinter(ArrayList<Event> events){
		
		Log.d(getClass(), "size in fill list: " + events.size());
		
		
		categories = new ArrayList<String>();
		categories.add("Camps/Tests");
		categories.add("Ski-und Snowboardschule");
		categories.add("Kurse & Safety Days");
		categories.add("Freeride");
		categories.add("Skitour");
		categories.add("Skidurchquerung");
		categories.add("Langlauf/Biathlon");
		categories.add("BMW xDrive Reisen");

		

		// One empty list for each of the eight fixed names, so both lists stay index-aligned
		// before any event is added.
		elements = new ArrayList<ArrayList<Event>>();
		elements.add(new ArrayList<Event>());
		elements.add(new ArrayList<Event>());
		elements.add(new ArrayList<Event>());
		elements.add(new ArrayList<Event>());
		elements.add(new ArrayList<Event>());
		elements.add(new ArrayList<Event>());
		elements.add(new ArrayList<Event>());
		elements.add(new ArrayList<Event>());
		
		for(Event e: events){
			
			// Events without a category are left out of every group.
			if(e.getCategory() == null){
				continue;	
			}
			
			// The category is rewritten on the Event object itself, so every holder of that Event
			// sees the new name.
			if(e.getCategory().contains("Snowboard")){
				e.setCategory("Ski-und Snowboardschule");
			}
			
			if(!categories.contains(e.getCategory())){
				
				// An unknown category containing "Kurse" is merged into the fixed "Kurse & Safety
				// Days" group. Any other unknown name is appended as a new group after the fixed
				// ones.
				if(e.getCategory().contains("Kurse")){
					
					
					int i;
					i = categories.indexOf("Kurse & Safety Days");
					if(i != -1){
						elements.get(i).add(e);
						
					}
					continue;
				}
				
				Log.d(getClass(), e.getCategory());
				categories.add(e.getCategory());
				elements.add(new ArrayList<Event>());
				elements.get(elements.size() - 1).add(e);
	 			
				
			}else{
				
				int i;
				i = categories.indexOf(e.getCategory());
				if(i != -1) elements.get(i).add(e); 
				
			}
			
		}
		
		// drop empty categories
		for(int i = 0; i < elements.size(); i++){
			// Removing index i shifts later entries down, so i-- checks the same index again. For
			// sizes [0, 0, 3], both empty groups go and only the third remains.
			if(elements.get(i).size() == 0){
				elements.remove(i);
				categories.remove(i);
				i--;
			}
		}
		
		adapter = new MyExpandableListAdapter(getActivity(),categories, elements);
		expandableList.setAdapter(adapter);
		
	}
	
	/**
	 * Needs expandableList, so it only works after onCreateView has run.
	 */
	public void fillEventList(){
		
		java.util.ArrayList<Event> e = ssapi.getEvents();
		
		if(winter){
			fillListWinter(e);
		}else{
			fillList(e);
		}
	}
	
}
