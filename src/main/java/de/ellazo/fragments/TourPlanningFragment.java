/*
 * Lets the user edit an ordered list of routing stops held in the shared RoutingContainer
 * singleton, reorder or delete them by drag-and-drop or a long-press menu, choose a routing
 * network, and save the result as a routing tour. onCreate either reloads the tour cached under
 * the container's object id or gives the container a fresh timestamp id. List edits go through
 * DnDListAdapter, and checkSaveButton then enables saving only when the container holds at least
 * two items. Saving builds a DetailedTourOrPoi from the container; if some legs still lack routing
 * results, CalculateRouteTask fetches them off the UI thread before the tour is stored.
 * onBackPressed compares the current container with the saved tour's container to decide whether
 * to offer the save dialog.
 */
package de.ellazo.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.location.Address;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import de.ellazo.MyApplication;
import de.ellazo.OAApi;
import de.ellazo.Routing;
import de.ellazo.adapters.DnDListAdapter;
import de.ellazo.objects.DetailedTourOrPoi;
import de.ellazo.objects.DetailedTourOrPoiType;
import de.ellazo.objects.RoutingAddress;
import de.ellazo.objects.RoutingContainer;
import de.ellazo.objects.RoutingResult;
import de.ellazo.outdoor.R;
import de.ellazo.utils.Log;
import de.ellazo.views.DnDListView;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * The parent fragment must be a TourenStackFragment, because map, way-option and stop-detail
 * screens are opened by casting getParentFragment() and pushing onto its stack.
 */
public class TourPlanningFragment extends SherlockFragment implements View.OnClickListener, View.OnLongClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    /**
     * View references are looked up once in onCreateView; listeners and the adapter are attached
     * later in onActivityCreated.
     */
    private Button                                  saveButton;
    private Button                                  dontSaveButton;
    private Button                                  mapButton;
    private TextView                                networkHint;
    private DnDListView                             listView;
    private DnDListAdapter                          listAdapter;
    private FrameLayout                             trashcanView;
    private FrameLayout                             trashcanViewAnimationLayout;
    private LinearLayout                            networkSelectorsLayout;
    private LinearLayout                            networksLayout;
    /**
     * Tour loaded from internal storage in onCreate or built by the save dialog; null until one
     * exists. It prefills the title field and, in onBackPressed, supplies the container to compare
     * against.
     */
    private DetailedTourOrPoi                       routingTour               = null;

    @Override
    public void onCreate(Bundle instanceState) {
        super.onCreate(instanceState);

        // When the container already carries an object id, the tour cached under that id is
        // reloaded. Any exception falls back to a new id and leaves routingTour null, so a later
        // save is written under the new id.
        if (RoutingContainer.instance().getObjectId() != null) {
            try {
                routingTour = OAApi.instance(this.getActivity()).receiveDetailedGsonFromInternalStorage(
                        RoutingContainer.instance().getObjectId());
            } catch (Exception e) {
                // The id is the current time in milliseconds as a decimal string, the same scheme
                // used by the discard button.
                String objectId = Long.toString(System.currentTimeMillis());
                RoutingContainer.instance().setObjectId(objectId);
                e.printStackTrace();
            }
        } else {
            String objectId = Long.toString(System.currentTimeMillis());
            RoutingContainer.instance().setObjectId(objectId);
        }
        // Needed so the framework calls onCreateOptionsMenu for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
        // Inflated without a parent. The views are only stored here; wiring them needs the
        // activity, which is why it waits for onActivityCreated.
        RelativeLayout rootLayout = (RelativeLayout) inflater.inflate(R.layout.tourplanning, null);
        trashcanView = (FrameLayout) rootLayout.findViewById(R.id.tourPlanningTrashcan);
        trashcanViewAnimationLayout = (FrameLayout) rootLayout.findViewById(R.id.tourPlanningTrashcanAnimationLayout);
        networksLayout = (LinearLayout) rootLayout.findViewById(R.id.tourPlanningNetworksLayout);
        networkSelectorsLayout = (LinearLayout) rootLayout.findViewById(R.id.tourPlanningNetworkSelectors);
        networkHint = (TextView) rootLayout.findViewById(R.id.tourPlanningNetworkHint);
        saveButton = (Button) rootLayout.findViewById(R.id.buttonSave);
        dontSaveButton = (Button) rootLayout.findViewById(R.id.buttonDontSave);
        mapButton = (Button) rootLayout.findViewById(R.id.buttonRoutingMap);
        listView = (DnDListView) rootLayout.findViewById(R.id.sortableDnDListView);
        return rootLayout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        saveButton.setOnClickListener(this);
        dontSaveButton.setOnClickListener(this);
        mapButton.setOnClickListener(this);

        listAdapter = new DnDListAdapter(getActivity());
        // A transparent cache colour hint stops the list from painting a solid background behind
        // rows while scrolling, and setDivider(null) removes row separators.
        listView.setCacheColorHint(Color.TRANSPARENT);
        listView.setDivider(null);
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);

        // Drag lifecycle: the trashcan appears when a drag starts, turns red while the finger is
        // over it, and on drop the item is either deleted or moved; the trashcan is hidden again
        // in every case.
        listView.setDragPixelListener(new DnDListView.DragPixelListener() {

            @Override
            public void startDragging(int itemPosition, int x, int y) {
                trashcanViewAnimationLayout.setLayoutAnimation(AnimationUtils.loadLayoutAnimation(getActivity(), R.anim.layout_animation_top_slide));
                trashcanView.setVisibility(View.VISIBLE);
            }

            @Override
            public void drag(int x, int y) {
                // The networks bar is counted only while visible, because its height shifts where
                // the trashcan sits on screen.
                int selectorsHeight = 0;
                if (networksLayout.getVisibility() == View.VISIBLE) {
                    selectorsHeight = networksLayout.getHeight();
                }
                // Example: trashcan layout top 800, height 100, visible networks bar 60 gives a
                // threshold of 640, so any y of 640 or more counts as over the trashcan.
                // stopDragging repeats this exact test, so the two must stay identical or the red
                // highlight and the deletion will disagree.
                if (y >= (trashcanViewAnimationLayout.getTop() - trashcanViewAnimationLayout.getHeight() - selectorsHeight)) {
                    trashcanView.setBackgroundColor(Color.argb(200, 255, 50, 50));
                } else {
                    trashcanView.setBackgroundColor(Color.argb(170, 170, 170, 170));
                }
            }

            @Override
            public void stopDragging(int itemPositionFrom, int itemPositionTo, int x, int y) {
                int selectorsHeight = 0;
                if (networksLayout.getVisibility() == View.VISIBLE) {
                    selectorsHeight = networksLayout.getHeight();
                }
                if (y >= (trashcanViewAnimationLayout.getTop() - trashcanViewAnimationLayout.getHeight() - selectorsHeight)) {
                    // After deleting, items whose isOepnvRouting is true are removed as well
                    // before the list is redrawn and the save button rechecked.
                    listAdapter.deleteItem(itemPositionFrom);
                    removeOepnvItems();
                    listAdapter.notifyDataSetChanged();
                    checkSaveButton();
                } else if (itemPositionTo != -1) {
                    listAdapter.moveItem(itemPositionFrom, itemPositionTo);
                    // Dropping an item back at its own position keeps the isOepnvRouting items;
                    // only a real move removes them.
                    if ((itemPositionFrom - itemPositionTo) != 0) {
                        removeOepnvItems();
                    }
                    listAdapter.notifyDataSetChanged();
                    checkSaveButton();
                }
                trashcanView.setVisibility(View.GONE);
            }
        });
        // Fills the adapter for the first display; onResume repeats this on every return to the
        // fragment.
        listAdapter.resetItems();
        listAdapter.notifyDataSetChanged();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Items are reloaded on every resume so the list and the save button match the container's
        // current state.
        listAdapter.resetItems();
        listAdapter.notifyDataSetChanged();
        checkSaveButton();
        // An empty selector layout means the selectors were never built, which prevents duplicate
        // toggle buttons. With fewer than two usable networks nothing is ever added, so
        // organizeNetworkSelectors runs again on each resume and reapplies the single network.
        if (networkSelectorsLayout.getChildCount() == 0) {
            organizeNetworkSelectors();
        }
        super.onResume();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.tourplanningactivity_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the user's interaction with the Actionbar menu
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal = false;
        // The map menu entry pushes the same map screen as the map button.
        if (item.getItemId() == R.id.tourplanningactivity_menu_map) {
            TourenStackFragment stackFragment = ((TourenStackFragment) this.getParentFragment());
            stackFragment.addFragmentToStack(TourenStackFragment.MAP, getString(R.string.Tourenplaner), true, 0, 0, null, null, false);
            retVal = true;
        } else if (item.getItemId() == R.id.tourplanningactivity_menu_wayoptions) {
            ((TourenStackFragment) this.getParentFragment()).addFragmentToStack(TourenStackFragment.TOURPLANNINGWAYOPTIONS, null, false, 0, 0, null, null,
                    false);
            retVal = true;
        } else {
            // Unhandled items go to the superclass so other menu handlers still see them.
            retVal = super.onOptionsItemSelected(item);
        }
        return retVal;
    }

    @Override
    public void onClick(View v) {
        if (v == saveButton) {
            // Opened with the ordinary tour name title, so its cancel button only closes the
            // dialog and leaves the back stack alone.
            showSaveRouteDialog(getString(R.string.Tourname));
        } else if (v == dontSaveButton) {
            // Discarding empties the shared container, gives it a new id and forgets routingTour,
            // so the title field starts empty and the next save creates a separate tour.
            RoutingContainer.instance().clear();
            RoutingContainer.instance().setObjectId(Long.toString(System.currentTimeMillis()));
            listAdapter.resetItems();
            listAdapter.notifyDataSetChanged();
            routingTour = null;
            checkSaveButton();
        } else if (v == mapButton) {
            TourenStackFragment stackFragment = ((TourenStackFragment) this.getParentFragment());
            stackFragment.addFragmentToStack(TourenStackFragment.MAP, getString(R.string.Tourenplaner), true, 0, 0, null, null, false);
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // Returning false leaves plain view long clicks unconsumed.
        return false;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
        TourenStackFragment stackFragment = ((TourenStackFragment) this.getParentFragment());
        // The tapped position is passed to the stop detail screen so it knows which item to edit.
        stackFragment.addFragmentToStack(TourenStackFragment.TOURPLANNINGSUB, null, false, position, 0, null, null, false);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
        final int pos = position;
        // Option index 0 edits the stop just like a tap; index 1 deletes it. The click handler
        // relies on this order.
        final CharSequence[] options = { getString(R.string.Bearbeiten), getString(R.string.Loeschen) };

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.Optionen));

        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                if (item == 0) {
                    TourenStackFragment stackFragment = ((TourenStackFragment) TourPlanningFragment.this.getParentFragment());
                    stackFragment.addFragmentToStack(TourenStackFragment.TOURPLANNINGSUB, null, false, pos, 0, null, null, false);
                } else if (item == 1) {
                    listAdapter.deleteItem(pos);
                    listAdapter.notifyDataSetChanged();
                    checkSaveButton();
                }
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
        // Returning true consumes the long press, so onItemClick does not fire for the same touch.
        return true;
    }

    private void checkSaveButton() {
        // A tour needs at least two items: with 0 or 1 the button is disabled and given the
        // pressed drawable, otherwise the normal selector drawable.
        saveButton.setEnabled(RoutingContainer.instance().getItemsSize() > 1);
        if (!saveButton.isEnabled()) {
            saveButton.setBackgroundResource(R.drawable.button_bestaetigen_gedrueckt);
        } else {
            saveButton.setBackgroundResource(R.drawable.button_bestaetigen_selector);
        }
    }

    @Override
    public void onDestroy() {
        // The container is a singleton, so it is cleared when the fragment is destroyed to stop
        // the stops leaking into the next planning session.
        RoutingContainer.instance().clear();
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The networks bar is hidden in landscape and shown in portrait. The null checks cover
        // configuration changes that arrive before onCreateView has stored the view.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (networksLayout != null) {
                networksLayout.setVisibility(View.GONE);
            }
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (networksLayout != null) {
                networksLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    private void organizeNetworkSelectors() {
        // Candidate networks come from a comma-separated string resource and are kept only when
        // Routing reports the device can handle them. With two or more, one toggle per network is
        // built; otherwise the single result is applied directly.
        String networkSelectors = getResources().getString(R.string.tour_planner_network_selectors);
        String[] networksArray = networkSelectors.split(",");
        ArrayList<String> networks = new ArrayList<String>();
        // organize networks to the ones which the device can handle
        for (String network : networksArray) {
            if (Routing.canHandleRoutingNetwork(network)) {
                networks.add(network);
            }
        }
        // show the network selectors only if more than 1 network is possible
        if (networks.size() > 1) {
            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The toggles behave like radio buttons: checking one unchecks the others, and
                    // tapping the checked one re-checks it, so exactly one stays selected.
                    ToggleButton tb = (ToggleButton) view;
                    if (tb.isChecked()) {
                        // uncheck all other toggle buttons (except this one)
                        for (int i = 0; i < networkSelectorsLayout.getChildCount(); i++) {
                            FrameLayout fl = (FrameLayout) networkSelectorsLayout.getChildAt(i);
                            ToggleButton tmp = (ToggleButton) fl.getChildAt(0);
                            if (!tmp.equals(view)) {
                                tmp.setChecked(false);
                            }
                        }
                        // The toggle's tag holds the network name. Selecting it updates Routing
                        // and the hint, and clears stored results so every leg is recalculated for
                        // the new network.
                        Log.e(this.getClass(), "RoutingNetwork applied_" + (String) tb.getTag());
                        Routing.setSelectedRoutingNetwork((String) tb.getTag());
                        displayNetworkHint((String) tb.getTag());
                        Log.e(this.getClass(), "TourplanningActivity: cleared old results");
                        RoutingContainer.instance().clearResults();
                        listAdapter.notifyDataSetChanged();
                    } else {
                        tb.setChecked(true);
                    }
                }
            };
            LayoutInflater lInflater = getActivity().getLayoutInflater();
            for (int i = 0; i < networks.size(); i++) {
                FrameLayout fl = (FrameLayout) lInflater.inflate(R.layout.network_selector_layout, null);
                ToggleButton tb = (ToggleButton) fl.findViewById(R.id.network_selector_togglebutton);
                tb.setTag(networks.get(i));
                tb.setOnClickListener(onClickListener);
                ImageView iconTmp = (ImageView) fl.findViewById(R.id.network_selector_imageview);
                iconTmp.setImageDrawable(Routing.getDrawableForNetworkSelector(networks.get(i)));

                // The frame must be added to the LinearLayout before reading its layout params;
                // being inflated without a parent, it only gets LinearLayout.LayoutParams from
                // addView.
                networkSelectorsLayout.addView(fl);
                // set layout params
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) fl.getLayoutParams();
                // Equal weights share the bar's width evenly among the toggles.
                lp.weight = 1.0f;
                lp.height = getResources().getDimensionPixelSize(R.dimen.tourplanner_networkselector_height);
                fl.setLayoutParams(lp);
                // The initial check state comes from matching the currently selected network's
                // getAlpBuilderName against the tag, and the hint follows whichever toggle
                // matches.
                tb.setChecked(Routing.getSelectedRoutingNetwork().getAlpBuilderName().equals((String) tb.getTag()));
                if (tb.isChecked()) {
                    displayNetworkHint((String) tb.getTag());
                }
            }
            // The bar is made visible first and then hidden again in landscape, matching
            // onConfigurationChanged.
            networksLayout.setVisibility(View.VISIBLE);
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                networksLayout.setVisibility(View.GONE);
            }
        } else {
            // only one network configured, apply it directly
            String network = networks.size() == 1 ? networks.get(0) : networkSelectors;
            Log.e(this.getClass(), "RoutingNetwork applied_" + network);
            // The single usable network is applied as the network name.
            Routing.setSelectedRoutingNetwork(network);
            networksLayout.setVisibility(View.GONE);
        }
    }

    private void displayNetworkHint(String routingNetwork) {
        // Null, empty and "Outdoor" all show the hiking label. Names not listed here leave the
        // previous hint text unchanged.
        if (routingNetwork == null || routingNetwork.equals("") || routingNetwork.equals("Outdoor")) {
            networkHint.setText(getString(R.string.Wandern));
        } else if (routingNetwork.equals("Cycling")) {
            networkHint.setText(getString(R.string.Radfahren));
        } else if (routingNetwork.equals("LongDistanceCycling")) {
            networkHint.setText(getString(R.string.Fernradwege));
        } else if (routingNetwork.equals("MTB")) {
            networkHint.setText("Mountainbike");
        } else if (routingNetwork.equals("RacingBike")) {
            networkHint.setText(getString(R.string.Rennrad));
        } else if (routingNetwork.equals("Transalp")) {
            networkHint.setText("Moutainbike Transalp");
        }
    }

    private void showSaveRouteDialog(final String title) {
        final Dialog dialog = new Dialog(getActivity());
        // set the custom dialog components - title, text and buttons
        dialog.setTitle(title);
        dialog.setContentView(R.layout.routing_save_dialog);
        final EditText editText = (EditText) dialog.findViewById(R.id.routing_save_dialog_edittext);
        // The title field is prefilled from a previously loaded or saved tour so that re-saving
        // keeps the name.
        if (routingTour != null && routingTour.getTitle() != null) {
            editText.setText(routingTour.getTitle());
        }
        Button buttonCancel = (Button) dialog.findViewById(R.id.routing_save_dialog_btn_cancel);
        // The "save changes" title is the one onBackPressed uses, so in that case cancel means
        // discard and also leaves the screen by popping the parent's back stack.
        if (title.equals(getString(R.string.Aenderungen_speichern_))) {
            buttonCancel.setText(getString(R.string.Verwerfen));
        }
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (title.equals(getString(R.string.Aenderungen_speichern_))) {
                    getParentFragment().getChildFragmentManager().popBackStackImmediate();
                }
            }
        });
        Button buttonSave = (Button) dialog.findViewById(R.id.routing_save_dialog_btn_save);
        buttonSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty title only shows a toast and keeps the dialog open.
                if (editText.length() == 0) {
                    Toast.makeText(getActivity(), getString(R.string.Bitte_geben_Sie_einen_Titel_ein_), Toast.LENGTH_SHORT).show();
                } else {
                    RoutingContainer routingContainer = RoutingContainer.instance();
                    routingTour = new DetailedTourOrPoi();
                    // Using the container's object id means saving again, or reloading in
                    // onCreate, refers to the same cached entry.
                    routingTour.setId(routingContainer.getObjectId());
                    routingTour.setTitle(editText.getText().toString());
                    routingTour.setType(DetailedTourOrPoiType.routingTour.name());
                    // set lat/lon at the actual POI (TOUR-START-POINT)
                    routingTour.setLatitude(routingContainer.getItem(0).getLatitude());
                    routingTour.setLongitude(routingContainer.getItem(0).getLongitude());
                    // store routing network
                    routingTour.setRoutingNetwork(Routing.getSelectedRoutingNetwork().getApiName());
                    // check if all elements have geometry at the point of saving
                    ArrayList<Integer> missingRoutes = routingContainer.checkResults();
                    if (missingRoutes.size() == 0) {
                        // ok, all elements have geometry, just save
                        double distance = Routing.getTourDistance(routingContainer);
                        double duration = Routing.getTourDuration(routingContainer);
                        String geometry = Routing.getTourGeometryString(routingContainer);
                        routingTour.setLength(distance);
                        routingTour.setTime((int) duration);
                        routingTour.setGeometry(geometry);
                        // The container itself is stored with the tour and marked saved, which
                        // onBackPressed later compares against.
                        routingTour.setRoutingContainer(routingContainer);
                        routingTour.getRoutingContainer().setTourSaved(true);
                        OAApi api = OAApi.instance(getActivity());
                        api.addToMerkzettel(routingTour, true);
                        api.cacheDetailedGsonToInternalStorage(routingTour.getId(), 0, routingTour);
                        Toast.makeText(getActivity(), getString(R.string.Route_gespeichert__Sie_finden_die_gespeicherte_Route_in_Ihrem_Merkzettel_), Toast.LENGTH_LONG).show();
                    } else {
                        // calculate missing routes in a background task
                        new CalculateRouteTask().executeWrapped(missingRoutes.toArray(new Integer[missingRoutes.size()]), false);
                    }
                    // The dialog closes as soon as the save or the background calculation has been
                    // started.
                    dialog.dismiss();
                }
            }
        });
        dialog.show();
    }

    private void removeOepnvItems() {
        Vector<RoutingAddress> items = RoutingContainer.instance().getOepnvItems();
        // Walking backwards keeps the indices of items not yet visited valid while items are
        // deleted. The index from getOepnvItems is used directly as the adapter position, and
        // clearOptions runs once per removed item.
        for (int i = (items.size() - 1); i >= 0; i--) {
            if ((items.get(i) != null) && items.get(i).isOepnvRouting()) {
                listAdapter.deleteItem(i);
                RoutingContainer.instance().clearOptions();
            }
        }
    }

    /**
     * Called by the hosting code, not the framework. It either offers the "save changes" dialog or
     * pops this fragment from the parent's child back stack.
     */
    public void onBackPressed() {
        boolean change = false;
        RoutingContainer newContainer = RoutingContainer.instance();
        RoutingContainer oldContainer = null;
        // Without a saved tour the old and new containers are the same object, so only the
        // Merkzettel and missing-leg tests can report a change.
        if (routingTour != null) {
            oldContainer = routingTour.getRoutingContainer();
        } else {
            oldContainer = RoutingContainer.instance();
        }
        ArrayList<Integer> missingRoutes = newContainer.checkResults();
        // A change is assumed when the tour is not in the Merkzettel, legs lack results, the
        // round-tour flag differs, or costf or speed differ. The two round-tour tests together
        // amount to "the flags are unequal".
        if ((!OAApi.instance(this.getActivity()).isInMerkzettel(routingTour, true))
                || (missingRoutes.size() > 0)
                || (oldContainer.isRoundTour() && !newContainer.isRoundTour())
                || (!oldContainer.isRoundTour() && newContainer.isRoundTour())
                || (oldContainer.getCostf() != newContainer.getCostf())
                || (oldContainer.getSpeed() != newContainer.getSpeed())) {
            change = true;
        }
        // A list with fewer than two items cannot be saved, so it just leaves without asking.
        if ((change) && (newContainer.getItemsSize() > 1)) {
            showSaveRouteDialog(getString(R.string.Aenderungen_speichern_));
        } else {
            getParentFragment().getChildFragmentManager().popBackStackImmediate();
        }
    }

    /**
     * Computes the missing legs in order, storing each result in the container, then saves the
     * tour. Any failed leg cancels the task, so onCancelled runs instead of onPostExecute and
     * nothing is saved.
     */
    private class CalculateRouteTask extends AsyncTask<Object, Object, Object> {
        /**
         * The progress dialog appears only if the work takes longer than this delay, so quick
         * calculations show no dialog.
         */
        private final int           PROGRESS_TIMER  = 400; // ms
        private RoutingContainer    routingContainer;
        private ProgressDialog      progressDialog;
        private Timer               progressTimer;
        private boolean             ON_PROGRESS     = false;
        private boolean             needBackPress   = false;

        @SuppressLint("NewApi")
        public void executeWrapped(Object... params) {
            // From Honeycomb on, plain execute runs tasks one at a time, so the thread pool
            // executor is used to run this task in parallel.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                executeOnExecutor(THREAD_POOL_EXECUTOR, params);
            } else {
                execute(params);
            }
        }

        @Override
        protected void onPreExecute() {
            ON_PROGRESS = true;
            progressTimer = new Timer();
            // The timer fires on a background thread, so the dialog is created on the UI thread.
            // ON_PROGRESS stops it from appearing once the task has already finished or been
            // cancelled.
            progressTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (ON_PROGRESS) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The dialog is cancelable, but cancelling only dismisses it; the
                                // calculation keeps running.
                                progressDialog = ProgressDialog.show(getActivity(), "",
                                        MyApplication.getAppContext().getString(R.string._Ihre_Route_wir_berechnet___), true, true, new DialogInterface.OnCancelListener() {
                                            @Override
                                            public void onCancel(DialogInterface arg0) {
                                                arg0.dismiss();
                                            }
                                        });
                            }
                        });
                    }
                }
            }, PROGRESS_TIMER);
        }

        @Override
        protected Integer doInBackground(Object... params) {
            // params[0] is the Integer[] of missing leg indices; params[1] is an optional Boolean
            // telling onPostExecute whether to pop the back stack.
            Integer[] missingRoutes = (Integer[]) params[0];
            if (params.length > 1) {
                if (params[1] != null) {
                    needBackPress = ((Boolean) params[1]).booleanValue();
                }
            }
            routingContainer = RoutingContainer.instance();
            // Positions of isOepnvRouting items; a leg is flagged when its start item is among
            // them.
            ArrayList<Integer> positions = routingContainer.getPositionsOfOepnvItems();
            for (int i = 0; i < missingRoutes.length; i++) {
                RoutingResult routingResult;
                // Index -1 is the closing leg from the last item back to the first.
                if (missingRoutes[i] == -1) {
                    Address from = routingContainer.getItem(routingContainer.getItemsSize() - 1);
                    Address to = routingContainer.getItem(0);
                    routingResult = Routing.getRoutingGeometry(from, to, Routing.getSelectedRoutingNetwork(), false, 0);
                } else {
                    // Other indices map to a leg by integer halving: index 4 and index 5 both give
                    // item 2 to item 3. The result is stored under the original index.
                    Address from = routingContainer.getItem(missingRoutes[i] / 2);
                    Address to = routingContainer.getItem((missingRoutes[i] / 2) + 1);
                    routingResult = Routing.getRoutingGeometry(from, to, Routing.getSelectedRoutingNetwork(), positions.contains(missingRoutes[i] / 2), missingRoutes[i] / 2);
                }
                // Only a result whose status is "OK" is kept. Otherwise cancel(false) marks the
                // task cancelled, but the loop still requests the remaining legs.
                if (routingResult != null && routingResult.getStatus() != null && routingResult.getStatus().equals("OK")) {
                    Log.e(this.getClass(), "ROUTING_RESULT_STATUS " + routingResult.getStatus());
                    routingContainer.putResult(missingRoutes[i], routingResult);
                } else {
                    this.cancel(false);
                }
            }
            // The return value is unused; onPostExecute reads the results from the container
            // instead.
            return null;
        }

        @Override
        public void onPostExecute(Object result) {
            // The pending timer is stopped and the flag cleared before dismissing, so a late timer
            // cannot open a dialog after the work is done.
            progressTimer.cancel();
            ON_PROGRESS = false;
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            // Same bookkeeping as the synchronous save path, but it uses the application context
            // rather than the fragment's activity.
            double distance = Routing.getTourDistance(routingContainer);
            double duration = Routing.getTourDuration(routingContainer);
            String geometry = Routing.getTourGeometryString(routingContainer);
            routingTour.setLength(distance);
            routingTour.setTime((int) duration);
            routingTour.setGeometry(geometry);
            routingTour.setRoutingContainer(routingContainer);
            routingTour.getRoutingContainer().setTourSaved(true);
            OAApi api = OAApi.instance(MyApplication.getAppContext());
            api.addToMerkzettel(routingTour, true);
            api.cacheDetailedGsonToInternalStorage(routingTour.getId(), 0, routingTour);
            Toast.makeText(MyApplication.getAppContext(),
                    MyApplication.getAppContext().getString(R.string.Route_gespeichert__Sie_finden_die_gespeicherte_Route_in_Ihrem_Merkzettel_), Toast.LENGTH_LONG).show();
            // True only when the caller passed true as the second parameter.
            if (needBackPress) {
                getParentFragment().getChildFragmentManager().popBackStackImmediate();
            }
        }

        @Override
        protected void onCancelled() {
            // Results already put into the container stay there; only the tour is not stored, and
            // an error toast is shown instead.
            progressTimer.cancel();
            ON_PROGRESS = false;
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            Toast.makeText(MyApplication.getAppContext(),
                    MyApplication.getAppContext().getString(R.string.Es_ist_ein_Fehler_aufgetreten__Bitte_ueberpruefen_Sie_Ihre_Interverbindung_), Toast.LENGTH_LONG).show();
        }
    }
}
