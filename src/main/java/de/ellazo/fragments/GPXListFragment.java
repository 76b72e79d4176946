/*
 * Shows either the images or the waypoints of the current recorded track as a list, with the
 * choice made by the tab type passed in the arguments, and lets the user check rows and discard
 * them. The parent TrackingTabFragment supplies the track: this fragment pulls it in onResume, and
 * it can also be pushed through onNewTrackData. Both paths refill the mGPXItems list that the
 * adapter renders. The edit menu item turns on checkbox mode and starts an action mode on the
 * parent, with this fragment as the callback. Discard removes the checked entries from the local
 * list and from the parent's track, then asks the parent to update; ending the action mode turns
 * checkbox mode off again.
 */
package de.ellazo.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import de.ellazo.GalleryPager;
import de.ellazo.adapters.GPXWaypointListAdapter;
import de.ellazo.objects.GPXImage;
import de.ellazo.objects.GPXTrack;
import de.ellazo.objects.GPXWaypoint;
import de.ellazo.outdoor.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class GPXListFragment extends SherlockListFragment implements ITrackingFragment, ActionMode.Callback {

    private GPXWaypointListAdapter mAdapter;
    private IDetailsFragment.DetailsTabType mListType;
    /**
     * Backing list shared with mAdapter. It is cleared and refilled in place rather than replaced,
     * so the adapter keeps rendering the same list object.
     */
    private ArrayList<GPXWaypoint> mGPXItems;
    /**
     * Whether row checkboxes are shown. toggleCheckBoxMode flips it and keeps the adapter's own
     * flag in step with it.
     */
    private boolean mCheckBoxModeEnabled;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing or unknown "IDetailsFragment-tabtype" argument makes valueOf throw, so this
        // fragment must be created with that argument.
        mListType = IDetailsFragment.DetailsTabType.valueOf(getArguments().getString("IDetailsFragment-tabtype"));

        mGPXItems = new ArrayList<GPXWaypoint>();
        mAdapter = new GPXWaypointListAdapter(getActivity(), mGPXItems);
        // Without this, onCreateOptionsMenu and onPrepareOptionsMenu are never called and the edit
        // item never appears.
        setHasOptionsMenu(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Checkbox mode starts off each time the activity, and with it the list view, is created.
        mCheckBoxModeEnabled = false;
        mAdapter.setCheckBoxModeEnabled(false);

        int transparent = getResources().getColor(android.R.color.transparent);
        getListView().setBackgroundColor(transparent);
        getListView().setCacheColorHint(transparent);
        getListView().setDividerHeight(10);
        getListView().setAdapter(mAdapter);
        // The cast assumes the ListView sits directly in a FrameLayout.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getListView().getLayoutParams();
        params.setMargins(10, 0, 10, 0);
        getListView().setLayoutParams(params);

        setListShown(true);

        switch (mListType) {
        case IMAGES:
            setEmptyText(getString(R.string.Noch_keine_Bilder_vorhanden));
            break;
        case WAYPOINTS:
            setEmptyText(getString(R.string.Noch_keine_Wegpunkte_vorhanden));
            break;
        default:
        }
        // The empty view is styled even for a tab type other than IMAGES or WAYPOINTS, where no
        // empty text was set.
        getListView().getEmptyView().setBackgroundResource(R.drawable.border);
        params = (FrameLayout.LayoutParams) getListView().getEmptyView().getLayoutParams();
        params.setMargins(100, 300, 100, 300); // TODO display metrics?
        getListView().getEmptyView().setLayoutParams(params);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Assumes the parent is a TrackingTabFragment. Pulling its current track here lets the
        // list catch up whenever the fragment resumes.
        TrackingTabFragment ttf = (TrackingTabFragment) getParentFragment();
        if (ttf.getCurrentObjectData() != null) {
            onNewTrackData(ttf.getCurrentObjectData());
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.detaillistfragment_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem mi = menu.findItem(R.id.detaillistfragment_menu_edit);
        if (mi != null) {
            // Edit is visible only when at least one item is listed; an empty list hides it.
            mi.setVisible(mGPXItems != null && mGPXItems.size() > 0);
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.detaillistfragment_menu_edit) {
            toggleCheckBoxMode();
            ((TrackingTabFragment) getParentFragment()).startActionMode(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows or hides the checkbox container in each visible row, then sets the adapter's flag so
     * that rows drawn later match. Each row's first child must be a ViewGroup whose first child is
     * a CheckBox. Only the ListView's current children are touched, capped by the item count, and
     * i is the index among those visible children.
     */
    private void toggleCheckBoxMode() {
        ViewGroup item;
        if (!mCheckBoxModeEnabled) {
            for (int i = 0; i < getListView().getChildCount() && i < mGPXItems.size(); i++) {
                item = (ViewGroup) getListView().getChildAt(i);

                ViewGroup layoutTmp = (ViewGroup) item.getChildAt(0);
                layoutTmp.setLayoutAnimation(AnimationUtils.loadLayoutAnimation(getActivity(), R.anim.layout_animation_row_right_slide));

                CheckBox cb = (CheckBox) layoutTmp.getChildAt(0);
                cb.setTag(i);
                // The adapter handles the checked changes and reads the row index from the tag set
                // just above.
                cb.setOnCheckedChangeListener(mAdapter);

                layoutTmp.setVisibility(View.VISIBLE);
            }
            mAdapter.setCheckBoxModeEnabled(true);
        } else {
            LinearLayout layoutTmp;
            for (int i = 0; i < getListView().getChildCount() && i < mGPXItems.size(); i++) {
                item = (LinearLayout) getListView().getChildAt(i);
                if (item != null) {
                    layoutTmp = (LinearLayout) item.getChildAt(0);
                    // Hiding also unchecks each box, so the adapter's listener receives the
                    // unchecked events.
                    layoutTmp.setVisibility(View.GONE);
                    ((CheckBox) layoutTmp.getChildAt(0)).setChecked(false);
                }
            }
            mAdapter.setCheckBoxModeEnabled(false);
        }
        mCheckBoxModeEnabled = !mCheckBoxModeEnabled;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Only GPXImage entries react to a click, by opening the gallery at this position; plain
        // waypoints do nothing.
        GPXWaypoint waypoint = mGPXItems.get(position);
        if (waypoint instanceof GPXImage) {
            Intent i = new Intent(getActivity(), GalleryPager.class);
            i.putExtra("extra_items", mAdapter.getImageIds());
            i.putExtra("extra_index", position);
            i.putExtra("extra_descs", mAdapter.getImageDescriptions());
            startActivity(i);
        }
    }

    @Override
    public void onNewTrackData(final GPXTrack newTrackData) {

        // The list is refilled only when the new list is non-null and its size differs from the
        // current one. For example, with 3 items shown and a track that still has 3, nothing is
        // redrawn even if the contents changed.
        switch (mListType) {
        case IMAGES:
            if (newTrackData.getGpxImages() != null && newTrackData.getGpxImages().size() != mGPXItems.size()) {
                mGPXItems.clear();
                mGPXItems.addAll(newTrackData.getGpxImages());
                mAdapter.notifyDataSetChanged();
            }
            break;

        case WAYPOINTS:
            if (newTrackData.getGpxWaypoints() != null && newTrackData.getGpxWaypoints().size() != mGPXItems.size()) {
                mGPXItems.clear();
                mGPXItems.addAll(newTrackData.getGpxWaypoints());
                mAdapter.notifyDataSetChanged();
            }
            break;

        default:
        }
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        mode.getMenuInflater().inflate(R.menu.trackingtabactivity_actionmode_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Returning false reports that the action menu was not changed.
        return false;
    }

    /**
     * Discard collects the checked entries while removing them through the iterator, which avoids
     * a ConcurrentModificationException. Any other item finishes the mode and returns false.
     */
    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        if (item.getItemId() == R.id.trackingtabactivity_actionmode_discard) {
            List<GPXWaypoint> toDelete = new ArrayList<GPXWaypoint>();
            for (Iterator<GPXWaypoint> iterator = mGPXItems.iterator(); iterator.hasNext();) {
                GPXWaypoint p = iterator.next();
                if (p.isCheckedInListView()) {
                    toDelete.add(p);
                    iterator.remove();
                }
            }

            mAdapter.notifyDataSetChanged();

            // The same entries are removed from the parent's lists with removeAll, which matches
            // them by equals, and updateObjectData(false) is then called on the parent.
            switch (mListType) {
            case IMAGES:
                ((TrackingTabFragment) getParentFragment()).getCurrentObjectData().getGpxImages().removeAll(toDelete);
                break;
            case WAYPOINTS:
                ((TrackingTabFragment) getParentFragment()).getCurrentObjectData().getGpxWaypoints().removeAll(toDelete);
                break;
            }
            ((TrackingTabFragment) getParentFragment()).updateObjectData(false);

            // Finishing the mode calls onDestroyActionMode, which hides the checkboxes.
            mode.finish();
            return true;
        }
        mode.finish();
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // The guard ensures that ending the mode can only turn checkbox mode off, never on.
        if (mCheckBoxModeEnabled) {
            toggleCheckBoxMode();
        }
    }
}
