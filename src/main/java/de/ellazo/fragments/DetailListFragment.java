/*
 * Shows a sorted list of TourOrPoi elements that it copies from its parent DetailListTabFragment,
 * and lets the user act on them. onResume pulls the parent's current list; onNewListData copies
 * it, sorts it with the comparator for the tab type and refreshes the adapter. A tap pushes a
 * detail or tracking screen onto the grandparent TourenStackFragment, and a long press offers
 * adding to or removing from the Merkzettel. The edit item turns on checkbox mode and starts an
 * action mode that saves the checked elements offline or deletes them. Ending that mode turns
 * checkbox mode off again.
 */
package de.ellazo.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import de.ellazo.OAApi;
import de.ellazo.adapters.MyTourenDetailListAdapter;
import de.ellazo.objects.DetailedTourOrPoiType;
import de.ellazo.objects.TourOrPoi;
import de.ellazo.outdoor.R;
import de.ellazo.utils.AppProperties;
import de.ellazo.utils.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Diese Klasse definiert einen ListFragment-Activity. Aufgabe
 * dieser Activity ist es, eine Liste mit Elementen vom Typ {@link TourOrPoi}
 * anzuzeigen.
 */
public class DetailListFragment extends SherlockListFragment 
		implements IDetailListFragment, AdapterView.OnItemLongClickListener, 
		View.OnClickListener, ActionMode.Callback {
	
	/**
	 * Role type of the tab where this fragment is attached. Used
	 * to determine the sort order of the list
	 */
	private IDetailListFragment.DetailListTabType		mTabType;

	/**
	 * Handed to the adapter in onCreate and afterwards only changed in place, never reassigned.
	 */
	private ArrayList<TourOrPoi> 	mElements;
	private MyTourenDetailListAdapter  		mAdapter;
	/**
	 * True while the row checkboxes are shown; flipped only at the end of toggleCheckBoxMode,
	 * right after the adapter is given the same mode.
	 */
	private boolean					mCheckBoxModeEnabled;
	private ListView				mListView;

	/**
	 * Reference to the api instance 
	 */
	private OAApi					api = null;

	/**
	 * Creates a new DetailListFragment instance and passes an argument
	 * to it
	 * 
	 * @param tabType	type of the TabFragment containing this fragment
	 * @return			reference to the new {@link DetailListFragment}
	 */
	public static DetailListFragment newInstance(DetailListTabType tabType) {
		// The tab type is stored by enum name under the key that onCreate reads back with valueOf,
		// so the type can be rebuilt from the arguments when the fragment is recreated.
		DetailListFragment fragment = new DetailListFragment();
		Bundle args = new Bundle();  
		args.putString("IDetailListFragment-tabtype", tabType.name());  
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		api = OAApi.instance(getActivity());

		mElements = new ArrayList<TourOrPoi>();
		mAdapter = new MyTourenDetailListAdapter(getActivity(), mElements);

		mCheckBoxModeEnabled = false;
		// Without arguments the type falls back to TEMPORARY; a stored string that is not a
		// DetailListTabType constant name makes valueOf throw IllegalArgumentException.
		mTabType = IDetailListFragment.DetailListTabType.valueOf(getArguments() != null 
				? getArguments().getString("IDetailListFragment-tabtype")
						: IDetailListFragment.DetailListTabType.TEMPORARY.name());
		
		setHasOptionsMenu(true);
		
		Log.e(getClass(), "OnCreate");
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.detaillistfragment_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// The edit item is shown when the parent reports editable content or offline functionality
		// is included, the same two conditions under which onCreateActionMode keeps its discard
		// and save items.
		menu.findItem(R.id.detaillistfragment_menu_edit).setVisible(
				((DetailListTabFragment)getParentFragment()).hasEditableContent() || 
				AppProperties.includeOfflineFunctionality());
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean result = false;
		
		if (menuItem.getItemId() == R.id.detaillistfragment_menu_edit) {
			// Checkbox mode must be on before the action mode starts, because onCreateActionMode
			// returns false, and so cancels the mode, while mCheckBoxModeEnabled is false.
			toggleCheckBoxMode();
			getSherlockActivity().startActionMode(this);
			result = true;
		} else {
			result = super.onOptionsItemSelected(menuItem);
		}
		
		return result; 
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.e(getClass(), "OnCreateView called");
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		mListView = getListView();
		mListView.setOnItemLongClickListener(this);

		int bgColor = getResources().getColor(android.R.color.transparent);
		mListView.setBackgroundColor(bgColor);
		mListView.setCacheColorHint(bgColor);
		mListView.setFastScrollEnabled(true);
		mListView.setDividerHeight(10);
		
		
		setListShown(true);
		mListView.setAdapter(mAdapter);
		
		Log.e(getClass(), "OnActivityCreated");
	}

	
	
	@Override
	public void onResume() {
		super.onResume();
		DetailListTabFragment tabFragment = (DetailListTabFragment)getParentFragment();
		
		ArrayList<TourOrPoi> currentElements = tabFragment.getCurrentListElements();
		// Reloads when nothing is shown yet or the counts differ; a parent list with the same
		// number of different elements is not reloaded.
		if (mElements.size() == 0 || mElements.size() != currentElements.size()) {
			onNewListData(currentElements);
		}
		
		// Scrolls back to the first row on every resume, whether or not the data was reloaded.
		mListView.setSelection(0);
		Log.e(getClass(), "OnResume");
	}

	@Override
	public void onDestroy() {
		Log.e(getClass(), "OnDestroy");
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		Log.e(getClass(), "OnDestroyView");
		super.onDestroyView();
	}

	/**
	 * Schaltet den CheckBox-Modus ein bzw. aus
	 */
	private void toggleCheckBoxMode() {
		
		// Only the row views currently attached to the list, at most one per element, are changed
		// here; the adapter is then told the mode for the rest.
		if (!mCheckBoxModeEnabled) {
			// Genuegend Elemente zum Anzeigen?
			for (int i=0; i < mListView.getChildCount() && i < mElements.size(); i++) { 
				ViewGroup customListItem = (ViewGroup)mListView.getChildAt(i);
				ViewGroup checkBoxLayout = (ViewGroup)customListItem.getChildAt(0);
				checkBoxLayout.setLayoutAnimation(
						AnimationUtils.loadLayoutAnimation(getActivity(), 
								R.anim.layout_animation_row_right_slide));
				CheckBox aCheckBox = (CheckBox)checkBoxLayout.getChildAt(0);
				// Each checkbox is tagged with its child index and reports check changes to the
				// adapter.
				aCheckBox.setTag(i);
				aCheckBox.setOnCheckedChangeListener(mAdapter);
				checkBoxLayout.setVisibility(View.VISIBLE);
			}

			mAdapter.setCheckBoxModeEnabled(true);

		} else {

			for (int i=0; i < mListView.getChildCount() && i < mElements.size(); i++) {
				LinearLayout customListItem = (LinearLayout)mListView.getChildAt(i);
				if (customListItem != null) {
					LinearLayout layoutTmp = (LinearLayout)customListItem.getChildAt(0);
					layoutTmp.setVisibility(View.GONE);
					CheckBox aCheckBox = (CheckBox)layoutTmp.getChildAt(0);
					aCheckBox.setChecked(false);
				}
			}
			
			mAdapter.setCheckBoxModeEnabled(false);

		}

		// The flag flips last, so both branches above see the state from before the toggle.
		mCheckBoxModeEnabled = !mCheckBoxModeEnabled;		
	}

	@Override
	public void onListItemClick(ListView parent, View view, int position, long id) {
		// The position indexes mElements directly, the list the adapter was built on.
		TourOrPoi details = mElements.get(position);

		// lookup parent element to be able to notify tour activity stack managers
		TourenStackFragment main = ((TourenStackFragment)getParentFragment().getParentFragment());
		
		// Bei gpxtracks gibt es keine IDs, daher wird nur der Titel uebergeben.
		if(details.getType().equals(DetailedTourOrPoiType.gpxtrack.name())){
			// GPX tracks open the tracking screen identified by title only, with zero numeric
			// arguments and a null id.
			main.addFragmentToStack(TourenStackFragment.TRACKING, details.getTitle(), false, 0, 0, null, null, false);
		} else {
			String objectId = details.getId();
			String title = details.getTitle();
			// Other types open the detail screen with their id and the parent's activity mode.
			main.addFragmentToStack(TourenStackFragment.TOUREN_DETAILS, 
					title, false, ((DetailListTabFragment)getParentFragment()).getActivityMode(), 0, objectId, null, false);		
		}
		
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// The Merkzettel check chooses between the remove and the add dialog; the element is final
		// so the dialog listeners can still reach it after this method returns.
		final TourOrPoi currentToP = mElements.get(position);
		
		if (api.isInMerkzettel(currentToP, true)) {
			final int pos = position;
			
			AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
			String msg = getString(R.string.Wollen_Sie_das_Objekt_vom_Merkzettel_entfernen_);
			adb.setMessage(msg).setCancelable(false).setPositiveButton(
					getString(R.string.Ja),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							api.removeFromMerkzettel(currentToP, true);
							
							DetailListTabFragment tabFragment = (DetailListTabFragment)getParentFragment();
							
							// Only in favorites or tracks mode is the row removed from this list
							// and the parent's list; in other modes the row stays and a toast
							// confirms the removal.
							if (tabFragment.getActivityMode() == DetailListTabFragment.MODE_FAVORITES ||
								tabFragment.getActivityMode() == DetailListTabFragment.MODE_TRACKS)
							{
									
								String title = null;
								String message = null;
								
								if (tabFragment.getActivityMode() == DetailListTabFragment.MODE_TRACKS)
								{
									title = getString(R.string.Ihre_Tourenliste_ist_leer);
									message = getString(R.string.Sie_koennen_eigene_Touren_aufzeichnen_oder_heruntergeladene_GPX_Tracks_importieren_);
								}
								else
								{
									title = getString(R.string.Ihr_Merkzettel_ist_leer);
									message = getString(R.string.Sie_koennen_den_Merkzettel_ueber_den_Menuepunkt__Mehr__in_der_Touren__bzw__POI_Detailansicht_befuellen_);
								}
								
								// Removal by index returns the element, which is then removed by
								// equality from the parent's list, keeping onResume's size check
								// from reloading it.
								TourOrPoi removed = mElements.remove(pos);
								tabFragment.getCurrentListElements().remove(removed);
								mAdapter.notifyDataSetChanged();

								// When the last row is gone, an empty-list dialog is shown; its Ok
								// button leaves the screen through onBackPressed.
								if (mElements.size() == 0) {
									AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
									builder.setTitle(title)
										.setMessage(message)
										.setCancelable(false)
										.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id) {
												getActivity().onBackPressed();
											}
										});

									AlertDialog alert = builder.create();
									alert.show();
								}
							} else {
								// The duration 1 equals Toast.LENGTH_LONG.
								Toast.makeText(
										getActivity(),
										R.string.Das_Objekt_wurde_vom_Merkzettel_entfernt_,
										1).show();
							}
						}
					});
			adb.setNegativeButton(getString(R.string.Nein),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
			AlertDialog aDialog = adb.create();
			aDialog.show();
		} else {
			
			AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
			String msg = getString(R.string.Wollen_Sie_das_Objekt_zum_Merkzettel_hinzufuegen_);
			adb.setMessage(msg).setCancelable(false).setPositiveButton(
					getString(R.string.Ja),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// Adding does not change the displayed list, so a toast is the only
							// feedback.
							api.addToMerkzettel(currentToP, true);
							Toast.makeText(
									getActivity(),
									R.string.Das_Objekt_wurde_zum_Merkzettel_hinzugefuegt_,
									1).show();
						}
					});
			adb.setNegativeButton(getString(R.string.Nein),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
			AlertDialog aDialog = adb.create();
			aDialog.show();
		}

		return true;
	}

	@Override
	public void onClick(View v) {
		
	}

	@Override
	public void onNewListData(List<TourOrPoi> tourOrPois) {
		// Cleared and refilled in place, so the list object given to the adapter in onCreate is
		// the one holding the new data.
		mElements.clear();
		mElements.addAll(tourOrPois);
		
		Log.e(getClass(), "Sorting list with type : " + mTabType.name());
		
		// With a null comparator for the tab type, the parent's order is kept.
		Comparator<TourOrPoi> comparator = IDetailListFragment.DetailListTabType.getComparatorFromTabType(mTabType);
		
		if (null != comparator)
			Collections.sort(mElements, comparator);
		
		
		// The section indexer is rebuilt after sorting so its sections follow the final order.
		mAdapter.initializeSectionIndexer();
		
		// The refresh is posted to the UI thread; getActivity is dereferenced here, so the
		// fragment must be attached when this runs.
		getActivity().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				mAdapter.notifyDataSetChanged();
			}
		});
	}

	@Override
	public DetailListTabType getTabType() {
		return mTabType;
	}

	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		boolean result = false;
		
		// Returning false cancels the action mode, so it only appears after toggleCheckBoxMode has
		// turned checkbox mode on.
		if (mCheckBoxModeEnabled) {
			mode.getMenuInflater().inflate(R.menu.detaillisttabactivity_actionmode_menu, menu);
			
			// Discard needs editable content in the parent; save needs offline functionality.
			if (!((DetailListTabFragment)getParentFragment()).hasEditableContent())
				menu.removeItem(R.id.detaillisttabactivity_actionmode_discard);

			if (!AppProperties.includeOfflineFunctionality())
				menu.removeItem(R.id.detaillisttabactivity_actionmode_save);			
			
			result = true;
		}
		
		return result;
	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		// False because the menu built in onCreateActionMode is never changed afterwards.
		return false;
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		// Save collects the checked elements and hands them to the parent; the list itself stays
		// unchanged.
		if (item.getItemId() == R.id.detaillisttabactivity_actionmode_save) {
			List<TourOrPoi> toSave = new ArrayList<TourOrPoi>();
			
			for (Iterator<TourOrPoi> iterator = mElements.iterator(); iterator.hasNext();) {
				TourOrPoi top = iterator.next();
				if (top.isCheckedInListView())
					toSave.add(top);
			}
			DetailListTabFragment fragment = (DetailListTabFragment)getParentFragment();
			fragment.startOfflineSaving(toSave);
			
			// Finishing the mode runs onDestroyActionMode, which switches checkbox mode off.
			mode.finish();
			
			return true;
		} else if (item.getItemId() == R.id.detaillisttabactivity_actionmode_discard){
			List<TourOrPoi> toDelete = new ArrayList<TourOrPoi>();
			
			Iterator<TourOrPoi> i = mElements.iterator();
			
			OAApi api = OAApi.instance(getActivity());
			
			// Removing through the iterator allows deleting while looping. GPX tracks are also
			// dropped from the user's tracks, matched by file name.
			while (i.hasNext()) {
				TourOrPoi top = i.next();
				if (top.isCheckedInListView()) {
					toDelete.add(top);
					api.removeFromMerkzettel(top, true);
					
					if (top.getType().equals(DetailedTourOrPoiType.gpxtrack.name())) {
						api.removeFromMyTracks(top.generateFilename());
					}
					i.remove();
				}
			}
			
			mAdapter.notifyDataSetChanged();
			
			// Only when elements remain are the deleted ones also removed from the parent's list,
			// which keeps onResume from reloading them; an emptied list shows the empty-list
			// dialog instead.
			if (mElements.size() == 0) {
				
				DetailListTabFragment fragment = (DetailListTabFragment)getParentFragment();
				
				String title = null;
				String message = null;
				
				if (fragment.getActivityMode() == DetailListTabFragment.MODE_TRACKS)
				{
					title = getString(R.string.Ihre_Tourenliste_ist_leer);
					message = getString(R.string.Sie_koennen_eigene_Touren_aufzeichnen_oder_heruntergeladene_GPX_Tracks_importieren_);
				}
				else
				{
					title = getString(R.string.Ihr_Merkzettel_ist_leer);
					message = getString(R.string.Sie_koennen_den_Merkzettel_ueber_den_Menuepunkt__Mehr__in_der_Touren__bzw__POI_Detailansicht_befuellen_);
				}
				
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle(title)
					.setMessage(message)
					.setCancelable(false)
					.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							getActivity().onBackPressed();
						}
					});

				AlertDialog alert = builder.create();
				alert.show();
			} else {
				DetailListTabFragment fragment = (DetailListTabFragment)getParentFragment();
				fragment.getCurrentListElements().removeAll(toDelete);
			}
			
			mode.finish();
			
			return true;
		} else {
			// Any other item just ends the mode and reports the click as unhandled.
			mode.finish();
		}
		
		return false;
	}

	@Override
	public void onDestroyActionMode(ActionMode mode) {
		// Runs however the mode ends, by finish or by the user closing the bar, so checkbox mode
		// is switched off whenever the action mode closes.
		if (mCheckBoxModeEnabled)
			toggleCheckBoxMode();
	}
	
	
}
