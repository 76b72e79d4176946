package de.ellazo.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import de.ellazo.LocationManagement;
import de.ellazo.MyApplication;
import de.ellazo.OAApi;
import de.ellazo.Routing;
import de.ellazo.adapters.DnDListAdapter;
import de.ellazo.adapters.MyTourenDetailListAdapter;
import de.ellazo.clustering.IClusterable;
import de.ellazo.clustering.LatLngE6;
import de.ellazo.clustering.QuadTreeNode;
import de.ellazo.clustering.QuadTreeNodeWrapper;
import de.ellazo.maps.CompassLayer;
import de.ellazo.maps.MapLayer;
import de.ellazo.maps.MapLayerContainer;
import de.ellazo.maps.MapLayerType;
import de.ellazo.maps.MapPolygons;
import de.ellazo.maps.Polygon;
import de.ellazo.objects.DetailedTourOrPoi;
import de.ellazo.objects.DetailedTourOrPoiType;
import de.ellazo.objects.GPXTrack;
import de.ellazo.objects.GPXWaypoint;
import de.ellazo.objects.Pois;
import de.ellazo.objects.RoutingAddress;
import de.ellazo.objects.RoutingContainer;
import de.ellazo.objects.RoutingResult;
import de.ellazo.objects.TourOrPoi;
import de.ellazo.outdoor.R;
import de.ellazo.tileproviders.AlpsteinTileProviderBase;
import de.ellazo.tileproviders.MarkerIconFactory;
import de.ellazo.tracking.TrackRecorder;
import de.ellazo.utils.AppProperties;
import de.ellazo.utils.Log;
import de.ellazo.views.MapSavingView;
import de.ellazo.views.MapSelectionView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * Fragment containing the map, offering controls for the map
 */
@SuppressLint("NewApi")
public class MapFragmentContainer extends SherlockFragment implements IDetailListFragment, IDetailsFragment, ITrackingFragment, View.OnClickListener,
        GoogleMap.OnInfoWindowClickListener, GoogleMap.OnCameraChangeListener, LocationManagement.OnNewLocationListener, GoogleMap.OnMapLongClickListener,
        GoogleMap.OnMarkerDragListener, GoogleMap.OnMarkerClickListener, GoogleMap.InfoWindowAdapter, TrackRecorder.TrackRecorderListener,
        ActionMode.Callback {

    /**
     * Modes a caller can pass to newInstance. onCreate turns the stored name back into a constant
     * with valueOf, so renaming a constant breaks any argument bundle that still holds the old
     * name.
     */
    public static enum MapExtraMode {
        MODE_TOURPLANNER, MODE_TRACKRECORDER;

        /** The extras bundle key */
        public static final String BUNDLE_KEY_EXTRA_MODE = "extra_map_mode";
    }

    /**
     * Interface to be implemented by a holder to get notified when fullscreen mode is toggled in the map
     */
    public static interface MapFragmentContainerHolder {

        /**
         * Called when the fullscreen mode is toggled in the map fragment.
         *
         * @param isFullScreen
         *            <code>true</code> when now fullscreen, <code>false</code> else
         */
        public void onFragmentFullscreenToggled(boolean isFullScreen);
    }

    /**
     * Toggle flags for the compass layer, fullscreen and follow-my-location. Each toggle method
     * reads its flag to decide which way to switch and inverts it at the end.
     */
    private boolean mCompassViewEnabled = false;
    private boolean mFullscreenEnabled = false;
    private boolean mTrackingEnabled = false;
    /**
     * Last zoom level handled by onCameraChange. The -1 start value, and the reset to -1 in
     * onNewListData, make the next camera change count as a zoom change, which updates the scale
     * text and starts a fresh clustering run.
     */
    private float mCurrentZoom = -1;

    private ImageView mBtnLocation;
    private ImageView mBtnLayer;
    private ImageView mBtnCompass;
    private ImageView mBtnFullscreen;
    private TextView mTextViewLocationDegrees;
    private ProgressBar mProgressBar;

    /* member variables of map informations bar */
    private RelativeLayout mInfoBar;
    /**
     * Info bar views are only looked up in tour planner and track recorder modes and stay null
     * otherwise, so showInfoBar, hideInfoBar and the info bar fillers must only run in those
     * modes.
     */
    private TextView mTextViewLeftInfoBar, mTextViewCenterInfoBar, mTextViewRightInfoBar, mTextViewMapScale;
    private ImageView mImageViewMapLogo, mImageViewMapScale;

    /* member variables for the tour planner */
    private Vibrator mVibrator;

    /* member variables for track recording */
    private ImageView mBtnTRAddImage, mBtnTRAddWaypoint;
    /**
     * Track recorder buttons, set up only in MODE_TRACKRECORDER. onRecordingStatusChanged decides
     * which of start, pause, stop and resume is visible.
     */
    private Button mBtnTRStart, mBtnTRStop, mBtnTRPause, mBtnTRResume;
    private TrackRecorder mTrackRecorder;

    /**
     * Null when no mode was passed in the arguments; the mode switches in this class check for
     * null before switching.
     */
    private MapExtraMode mMapExtraMode;
    private LocationManagement mLocationManagement;
    /**
     * Fetched lazily in onResume from the child SupportMapFragment. It stays null when no map can
     * be obtained, and then onResume returns early.
     */
    private GoogleMap mMap;
    /**
     * Polylines currently on the map; detail, track and list updates remove them from the map and
     * clear the list before drawing new ones.
     */
    private List<Polyline> mPolylines; // mPolylines.get(0) == TrackRecording Polyline !!
    private List<TileOverlay> mTileOverlays;
    /**
     * Markers for non-cluster content, mapped to the object they stand for. Route, step and plain
     * detail markers map to null, and onInfoWindowClick then falls back to the cluster lookup or
     * the tour planner handling.
     */
    private HashMap<Marker, TourOrPoi> mMarkers;
    /**
     * Clusters produced by the last ClusterTask, in the order they arrived. mVisibleMarkers uses
     * positions in this list as its keys.
     */
    private List<QuadTreeNode> mGeneratedClusters;
    /**
     * Markers for those clusters whose centre lies inside the visible region, keyed by the
     * cluster's index in mGeneratedClusters. Markers are added and removed as the camera pans, so
     * only on-screen clusters have a marker.
     */
    private HashMap<Integer, Marker> mVisibleMarkers;
    /**
     * Items from the last list that had valid coordinates. Each zoom change starts a ClusterTask
     * over this list.
     */
    private List<IClusterable> mClusterables;
    private Resources mResources;

    private MapLayerContainer mMapLayerContainer;

    /**
     * True only when the parent is a DetailListTabFragment; it turns on clustering and the marker
     * click listener.
     */
    private boolean mSupportsClustering;

    /**
     * Kept so onDestroyView can cancel a running load, and so onNewDetailedData and onNewTrackData
     * can ignore new data while a load is still running.
     */
    private LoadDetailsTask mLoadDetailsTask;
    /**
     * Kept so onCameraChange can interrupt and cancel the previous clustering run before starting
     * a new one, and so panning only reconciles markers once the run has stopped.
     */
    private ClusterTask mClusterTask;

    public MapFragmentContainer() {
    }

    /**
     * Initializes a new instance of this fragment
     *
     * @param extraMode
     *            The mode to start this fragment in. A {@link MapExtraMode} object can be given to automatically set up
     *            the corresponding tools needed for the mode. Its name is stored under
     *            {@link MapExtraMode#BUNDLE_KEY_EXTRA_MODE} in the arguments
     * @return A new instance of {@link MapFragmentContainer}
     */
    public static MapFragmentContainer newInstance(final MapExtraMode extraMode) {
        // Arguments are only set when a mode is given. Without one, getArguments() returns null
        // and onCreate leaves mMapExtraMode null.
        final MapFragmentContainer mapFragmentContainer = new MapFragmentContainer();
        if (extraMode != null) {
            final Bundle args = new Bundle();
            args.putString(MapExtraMode.BUNDLE_KEY_EXTRA_MODE, extraMode.name());
            mapFragmentContainer.setArguments(args);
        }
        return mapFragmentContainer;
    }

    @Override
    public void onCreate(final Bundle instanceState) {
        super.onCreate(instanceState);
        // The containers are created here and not in onCreateView because onDestroyView only
        // empties them; they live as long as the fragment.
        mResources = getResources();
        mPolylines = new ArrayList<Polyline>();
        mTileOverlays = new ArrayList<TileOverlay>();
        mMarkers = new HashMap<Marker, TourOrPoi>();
        mGeneratedClusters = new ArrayList<QuadTreeNode>();
        mVisibleMarkers = new HashMap<Integer, Marker>();
        mMapLayerContainer = MapLayerContainer.instance(getActivity());
        mLocationManagement = LocationManagement.instance();
        mVibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);

        // The stored name is turned back into a constant with valueOf, which throws
        // IllegalArgumentException for a name that matches no constant.
        if (getArguments() != null && getArguments().containsKey(MapExtraMode.BUNDLE_KEY_EXTRA_MODE)) {
            mMapExtraMode = MapExtraMode.valueOf(getArguments().getString(MapExtraMode.BUNDLE_KEY_EXTRA_MODE));

            if (mMapExtraMode != null) {
                switch (mMapExtraMode) {
                // Only the recorder needs a listener this early. onDestroy removes it again, and
                // the tour planner listeners are attached in onResume once the map exists.
                case MODE_TRACKRECORDER:
                    mTrackRecorder = TrackRecorder.instance();
                    mTrackRecorder.addTrackRecorderListener(this);
                    break;
                default:
                    // ignore
                    break;
                }
            }
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle instanceState) {
        // Inflates the map frame, wires the controls used in every mode, and adds the info bar and
        // recorder buttons for the extra modes. The map fragment itself is added in
        // onActivityCreated.
        final View rootView = inflater.inflate(R.layout.mapfragment_container, container, false);
        Log.e(getClass(), "OnCreateView MapFragmentContainer");


        mProgressBar = (ProgressBar) rootView.findViewById(R.id.progressBarMap);

        /*
         * configure buttons which should be used every time
         */
        mBtnLocation = (ImageView) rootView.findViewById(R.id.btnLocation);
        // onClick tells the controls apart by identity, so each button registers this fragment as
        // its listener.
        mBtnLocation.setOnClickListener(this);

        mBtnFullscreen = (ImageView) rootView.findViewById(R.id.btnFullscreen);
        mBtnFullscreen.setOnClickListener(this);

        mBtnCompass = (ImageView) rootView.findViewById(R.id.btnCompass);
        mBtnCompass.setOnClickListener(this);

        mBtnLayer = (ImageView) rootView.findViewById(R.id.btnLayer);
        mBtnLayer.setOnClickListener(this);

        mTextViewLocationDegrees = (TextView) rootView.findViewById(R.id.tvLocationDegrees);
        mTextViewMapScale = (TextView) rootView.findViewById(R.id.tvMapScale);
        mImageViewMapScale = (ImageView) rootView.findViewById(R.id.imgMapScale);
        mImageViewMapLogo = (ImageView) rootView.findViewById(R.id.imgMapLogo);

        /*
         * configure some extra tools used for different extra mode
         */
        if (mMapExtraMode != null) {
            // Both extra modes share the info bar. The recorder additionally gets its own button
            // layer, which is inflated separately and added on top of the root FrameLayout.
            switch (mMapExtraMode) {
            case MODE_TOURPLANNER:
                mInfoBar = (RelativeLayout) rootView.findViewById(R.id.infoBarMap);
                mTextViewLeftInfoBar = (TextView) rootView.findViewById(R.id.textViewLeftInfoBarMap);
                mTextViewCenterInfoBar = (TextView) rootView.findViewById(R.id.textViewCenterInfoBarMap);
                mTextViewRightInfoBar = (TextView) rootView.findViewById(R.id.textViewRightInfoBarMap);
                break;
            case MODE_TRACKRECORDER:
                mInfoBar = (RelativeLayout) rootView.findViewById(R.id.infoBarMap);
                mTextViewLeftInfoBar = (TextView) rootView.findViewById(R.id.textViewLeftInfoBarMap);
                mTextViewCenterInfoBar = (TextView) rootView.findViewById(R.id.textViewCenterInfoBarMap);
                mTextViewRightInfoBar = (TextView) rootView.findViewById(R.id.textViewRightInfoBarMap);

                /* setup buttons */
                final RelativeLayout trackRecordingLayout = (RelativeLayout) inflater.inflate(R.layout.mapfragment_container_trackrecording_button_layer, container, false);

                // Image and waypoint buttons start disabled. onRecordingStatusChanged and
                // onNewTrackPoint enable them once the recorder has a track point to attach them
                // to.
                mBtnTRAddImage = (ImageView) trackRecordingLayout.findViewById(R.id.btnTrackRecordAddImage);
                mBtnTRAddImage.setOnClickListener(this);
                mBtnTRAddImage.setEnabled(false);

                mBtnTRAddWaypoint = (ImageView) trackRecordingLayout.findViewById(R.id.btnTrackRecordAddWaypoint);
                mBtnTRAddWaypoint.setOnClickListener(this);
                mBtnTRAddWaypoint.setEnabled(false);

                // onRecordingStatusChanged sets the visibility of these four buttons, so only
                // those that fit the current recording state are shown.
                mBtnTRStart = (Button) trackRecordingLayout.findViewById(R.id.btnTrackRecordStart);
                mBtnTRStart.setOnClickListener(this);

                mBtnTRPause = (Button) trackRecordingLayout.findViewById(R.id.btnTrackRecordPause);
                mBtnTRPause.setOnClickListener(this);

                mBtnTRStop = (Button) trackRecordingLayout.findViewById(R.id.btnTrackRecordStop);
                mBtnTRStop.setOnClickListener(this);

                mBtnTRResume = (Button) trackRecordingLayout.findViewById(R.id.btnTrackRecordResume);
                mBtnTRResume.setOnClickListener(this);

                // add to rootview
                ((FrameLayout) rootView).addView(trackRecordingLayout);
                break;
            default:
                break;
            }
        }

        /* configure map container */
        final FrameLayout mapContainer = (FrameLayout) rootView.findViewById(R.id.mapFragmentContainer);
        ((ViewGroup) rootView).requestTransparentRegion(mapContainer);

        return rootView;
    }

    @Override
    public void onActivityCreated(final Bundle state) {
        super.onActivityCreated(state);

        final FragmentManager fManager = getChildFragmentManager();

        // The child map fragment is looked up by tag first, so after a configuration change the
        // restored fragment is reused and no second map is added.
        Fragment fragment = fManager.findFragmentByTag("mapFragment");
        if (fragment == null) {
            fragment = SupportMapFragment.newInstance();
            fManager.beginTransaction().add(R.id.mapFragmentContainer, fragment, "mapFragment").commit();
        }

        // Clustering applies only to list content; detail, track and planner views add their
        // markers directly.
        mSupportsClustering = getParentFragment() instanceof DetailListTabFragment;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The map is fetched once; later resumes reuse it, so the listener and start camera setup
        // below only run the first time.
        if (mMap == null) {
            Log.e(getClass(), "mMap was null");
            final SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentByTag("mapFragment");
            mMap = mapFragment.getMap();

            /* error handling for services not available (eg Google Play Services) */
            if (mMap == null) {
                // Returning here skips everything else in onResume, including layer setup and
                // content loading, because all of it needs mMap.
                Log.e(getClass(), "GoogleMap cant be obtained -> Google Play Services not installed.");
                return;
            } else {
                // initialize
                /* Enable my location for the map */
                mMap.setLocationSource(mLocationManagement);
                mMap.setMyLocationEnabled(true);
                mMap.getUiSettings().setZoomControlsEnabled(false);
                mMap.getUiSettings().setMyLocationButtonEnabled(false);
                mMap.getUiSettings().setCompassEnabled(false);
                mMap.setOnCameraChangeListener(this);
                mMap.setOnInfoWindowClickListener(this);

                // The marker click listener zooms into clusters, so it is only needed when
                // clustering is on.
                if (mSupportsClustering) {
                    /* we have to set this listener just if we support clustering */
                    mMap.setOnMarkerClickListener(this);
                }

                mLocationManagement.setOnNewLocationListener(this);
                final Location location = mLocationManagement.getLastKnownLocation();

                // Start view: the last known user position at zoom 15 when the preference asks for
                // it and a fix exists, otherwise the start point from string resources at zoom 12.
                if (AppProperties.startMapAtUserPosition() && location != null) {
                    mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), 15));
                } else {
                    mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
                            new LatLng(Double.parseDouble(mResources.getString(R.string.startpoint_lat)), Double.parseDouble(mResources
                                    .getString(R.string.startpoint_lon))), 12));
                }

                if (mMapExtraMode != null) {
                    switch (mMapExtraMode) {
                    // Long click adds a waypoint, dragging moves one, and this fragment acts as
                    // info window adapter for route markers.
                    case MODE_TOURPLANNER:
                        mMap.setOnMapLongClickListener(this);
                        mMap.setOnMarkerDragListener(this);
                        mMap.setInfoWindowAdapter(this);
                        break;
                    default:
                        break;
                    }
                }
            }
        }

        // Overlays are rebuilt on each resume without snapping the zoom, since the selected layer
        // may have changed while paused.
        organizeLayers(mMapLayerContainer.getSelectedLayer(), false);

        final Location location = mLocationManagement.getLastKnownLocation();

        updateLocationDegreesTextView(location);
        // The scale needs the measured width of the scale image and the map's projection, so it is
        // posted to run after layout.
        mImageViewMapScale.post(new Runnable() {

            @Override
            public void run() {
                updateMapScaleTextView();
            }
        });

        // onPause switched accurate tracking off but kept the flag, so it is restored here along
        // with the active button look.
        if (mTrackingEnabled) {
            mLocationManagement.enableAccurateTracking(this);
            mBtnLocation.setBackgroundResource(R.drawable.btn_fadenkr_act);
        }

        if (mMapExtraMode != null) {
            switch (mMapExtraMode) {
            case MODE_TOURPLANNER:
                // TYPE_INIT draws the route held in the shared RoutingContainer, computing any
                // legs that have no result yet.
                new LoadRoutingTask().executeWrapped(LoadRoutingTask.TYPE_INIT);
                break;
            case MODE_TRACKRECORDER:
                final FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mImageViewMapLogo.getLayoutParams();

                // The tag records that the logo's bottom margin was already raised by the start
                // button's height, so repeated resumes do not add the offset again.
                if (mImageViewMapLogo.getTag() == null) {
                    lp.setMargins(0, 0, 0, lp.bottomMargin + mBtnTRStart.getHeight());
                    mImageViewMapLogo.setLayoutParams(lp);
                    mImageViewMapLogo.setTag(true);
                }

                // Brings the recorder buttons in line with a recording that may have changed state
                // while this fragment was paused.
                onRecordingStatusChanged(mTrackRecorder.getRecordingStatus());
                break;
            default:
                break;
            }
        }

        // Content is pulled from the parent only when no markers exist, so a plain pause and
        // resume keeps what is drawn. For lists the cluster markers in mVisibleMarkers are checked
        // too, since clustered content is not kept in mMarkers.
        if (mMarkers.size() == 0) {
            final SherlockFragment fragment = (SherlockFragment) getParentFragment();
            if (fragment instanceof DetailListTabFragment) {
                if (mVisibleMarkers.isEmpty()) {
                    onNewListData(((DetailListTabFragment) fragment).getCurrentListElements());
                }
            } else if (fragment instanceof DetailsTabFragment) {
                onNewDetailedData(((DetailsTabFragment) fragment).getCurrentObjectData());
            } else if (fragment instanceof TrackingTabFragment) {
                onNewTrackData(((TrackingTabFragment) fragment).getCurrentObjectData());
            }
        }

        Log.e(getClass(), "onResume()");
    }

    @Override
    public void onPause() {
        // Accurate tracking is paused with the fragment, but mTrackingEnabled is kept so onResume
        // can turn it back on.
        if (mTrackingEnabled) {
            mLocationManagement.disableAccurateTracking(this);
        }
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        Log.i(getClass(), "in Maps onDestroyView()");
        /*
         * cancelling / clean up AsyncTasks
         */
        if (mClusterTask != null) {
            mClusterTask.cancel(false);
        }

        if (mLoadDetailsTask != null) {
            mLoadDetailsTask.cancel(false);
        }

        // Markers, cluster markers, overlays and polylines are removed from the map and their
        // lists emptied, so a recreated view starts from scratch and onResume reloads content.
        for (final Marker marker : mMarkers.keySet()) {
            marker.remove();
        }
        mMarkers.clear();

        for (final Map.Entry<Integer, Marker> entry : mVisibleMarkers.entrySet()) {
            entry.getValue().remove();
        }
        mVisibleMarkers.clear();

        for (final TileOverlay tileOverlay : mTileOverlays) {
            tileOverlay.remove();
        }
        mTileOverlays.clear();

        for (final Polyline polyline : mPolylines) {
            polyline.remove();
        }
        mPolylines.clear();
        Log.e(getClass(), "onDestroyView() removed markers");

        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Unregisters from the location and recorder singletons, which would otherwise keep
        // calling back into a destroyed fragment.
        mLocationManagement.removeOnNewLocationListener(this);
        if (mTrackRecorder != null) {
            mTrackRecorder.removeTrackRecorderListener(this);
        }

        // Drops the marker bitmaps cached by MarkerIconFactory.
        MarkerIconFactory.clearCachedBitmaps();

        super.onDestroy();
    }

    /* toggle tracking */

    private void toggleTracking() {
        // When switching on, the camera first jumps to the last fix at zoom 15; after that
        // onNewGPSLocation keeps it centred while the flag is set.
        if (!mTrackingEnabled) {
            final Location location = mLocationManagement.getLastKnownLocation();

            if (location != null) {
                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), 15));
            }

            // When accurate tracking cannot be enabled, the method shows a toast and returns
            // before flipping mTrackingEnabled, so the flag and button stay in the off state.
            if (!mLocationManagement.enableAccurateTracking(this)) {
                Toast.makeText(getActivity(), getString(R.string.GPS_nicht_verfuegbar), Toast.LENGTH_SHORT).show();
                return;
            }

            mBtnLocation.setBackgroundResource(R.drawable.btn_fadenkr_act);

        } else {
            mBtnLocation.setBackgroundResource(R.drawable.btn_fadenkr_inact);

            mLocationManagement.disableAccurateTracking(this);
        }

        mTrackingEnabled = !mTrackingEnabled;
    }

    /* set fullscreen */

    private void toggleFullscreen() {
        // The parent must implement MapFragmentContainerHolder; the cast at the end fails
        // otherwise. The window flag and button image are switched before the parent is told the
        // new state.
        final Activity activity = getActivity();
        final Fragment fragment = getParentFragment();

        if (!mFullscreenEnabled) {
            mBtnFullscreen.setBackgroundResource(R.drawable.btn_kleiner);
            activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            mBtnFullscreen.setBackgroundResource(R.drawable.btn_groesser);
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        mFullscreenEnabled = !mFullscreenEnabled;

        ((MapFragmentContainerHolder) fragment).onFragmentFullscreenToggled(mFullscreenEnabled);
    }

    /* set compass view */

    private void toggleCompassView() {
        // The compass view is appended as the last child of the root and removed again by index,
        // so nothing else may be added to the root between switching it on and off.
        final ViewGroup group = (ViewGroup) getView();
        if (!mCompassViewEnabled) {
            final CompassLayer compassLayer = new CompassLayer(getActivity());

            compassLayer.getView().setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(final View v) {
                    // Tapping the compass view itself stops it and runs this toggle again, which
                    // removes the view and clears the flag.
                    compassLayer.deactivate();
                    toggleCompassView();
                }
            });

            group.addView(compassLayer.activate().getView());
        } else {
            group.removeViewAt(group.getChildCount() - 1);
        }

        mCompassViewEnabled = !mCompassViewEnabled;
    }

    /**
     * Enables the actionmode. Structure views will be removed, map will be displayed in map mode for saving
     */
    public void enableActionMode() {
        // Nothing happens without a map. The camera is reset to no tilt and north up at the same
        // zoom and target, so the saving view sees a flat, aligned map.
        if (mMap != null) {
            // reset tilt and bearing
            mMap.animateCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.builder().tilt(0).bearing(0).zoom(mMap.getCameraPosition().zoom)
                    .target(mMap.getCameraPosition().target).build()));

            // The compass must go first: disableActionMode removes the last child of the root, and
            // that has to be the saving view added below.
            if (mCompassViewEnabled) {
                toggleCompassView();
            }

            final ActionMode mode = getSherlockActivity().startActionMode(this);

            final MapSavingView savingView = new MapSavingView(getActivity(), mMap);
            // The saving view is stored as the mode's tag so onActionItemClicked can read the
            // chosen area from it.
            mode.setTag(savingView);

            savingView.setActionMode(mode);
            // add bottom padding for the bottom layout
            final int bottomLayoutHeight = ((View) mTextViewLocationDegrees.getParent()).getHeight();
            savingView.setHeightPadding(bottomLayoutHeight);
            final ViewGroup viewGroup = (ViewGroup) getView();
            viewGroup.addView(savingView);
            final FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) savingView.getLayoutParams();
            lp.setMargins(0, 0, 0, bottomLayoutHeight);
            savingView.setLayoutParams(lp);

            // hide the map controls
            mBtnCompass.setVisibility(View.GONE);
            mBtnFullscreen.setVisibility(View.GONE);
            mBtnLayer.setVisibility(View.GONE);
            mBtnLocation.setVisibility(View.GONE);
        }
    }

    /**
     * Disables the actionmode. previous views will be shown again, the MapSavingView will be removed
     */
    public void disableActionMode() {
        // remove SavingView
        final ViewGroup group = (ViewGroup) getView();
        // Removes the last child of the root, which is the saving view added by enableActionMode,
        // since the compass was switched off before it was added.
        group.removeViewAt(group.getChildCount() - 1);

        // show the map controls again
        mBtnCompass.setVisibility(View.VISIBLE);
        mBtnFullscreen.setVisibility(View.VISIBLE);
        mBtnLayer.setVisibility(View.VISIBLE);
        mBtnLocation.setVisibility(View.VISIBLE);

        // Refreshes the coordinate text from the last fix, or clears it when there is none.
        final Location location = mLocationManagement.getLastKnownLocation();

        if (location != null) {
            updateLocationDegreesTextView(location);
        } else {
            mTextViewLocationDegrees.setText("");
        }
    }

    /*
     * Show layer selection dialog
     */

    private void showLayerSelectionDialog() {
        final AlertDialog.Builder adBuilder = new AlertDialog.Builder(getActivity());
        adBuilder.setTitle(getString(R.string.Kartentyp_waehlen_));
        adBuilder.setView(new MapSelectionView(getActivity()));
        // The selection is applied when the dialog is cancelled, the only dismissal this dialog
        // sets a listener for. Overlays are rebuilt with zoom snapping to the new layer's limits,
        // and a GMapFragment parent also refreshes its options menu.
        adBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(final DialogInterface dialog) {
                organizeLayers(mMapLayerContainer.getSelectedLayer(), true);
                if (getParentFragment() instanceof GMapFragment) {
                    getActivity().supportInvalidateOptionsMenu();
                }
            }
        }).show();
    }

    /**
     * Builds "<lat> N, <lon> O" using LocationManagement's degree formatting and appends the
     * rounded altitude in parentheses when present, e.g. 512.6 m gives " (513)". A null location
     * leaves the text as it was.
     */
    private void updateLocationDegreesTextView(final Location location) {
        if (location != null) {
            String degrees = mLocationManagement.getCoordinateDegreesString(location.getLatitude()) + " N, "
                    + mLocationManagement.getCoordinateDegreesString(location.getLongitude()) + " O";

            if (location.hasAltitude()) {
                final long altitude = Math.round(location.getAltitude());
                degrees = degrees.concat(" (" + Long.toString(altitude) + ")");
            }

            mTextViewLocationDegrees.setText(degrees);
        }
    }

    /**
     * Derives how many metres the scale image covers from the near edge of the visible region: the
     * ground distance between its two corners divided by their pixel distance, times the image
     * width.
     */
    private void updateMapScaleTextView() {
        final Location locationRight = new Location("Distance");
        locationRight.setLatitude(mMap.getProjection().getVisibleRegion().nearRight.latitude);
        locationRight.setLongitude(mMap.getProjection().getVisibleRegion().nearRight.longitude);

        final Location locationLeft = new Location("Distance");
        locationLeft.setLatitude(mMap.getProjection().getVisibleRegion().nearLeft.latitude);
        locationLeft.setLongitude(mMap.getProjection().getVisibleRegion().nearLeft.longitude);

        final float distanceGeoPoints = locationRight.distanceTo(locationLeft);

        final Point pointRight = mMap.getProjection().toScreenLocation(mMap.getProjection().getVisibleRegion().nearRight);
        final Point pointLeft = mMap.getProjection().toScreenLocation(mMap.getProjection().getVisibleRegion().nearLeft);

        // Pixel width of the near edge of the visible region on screen.
        final int distancePixels = pointRight.x - pointLeft.x;

        /*
         * now calculate how many meters are represented by the scalePicture
         */
        final double percent = (double) mImageViewMapScale.getWidth() / (double) distancePixels;
        // Example: the near edge spans 5400 m over 1080 px and the image is 200 px wide, so
        // percent is 0.185 and the image covers 1000 m.
        final double distanceTmp = distanceGeoPoints * percent;

        final long distance = Math.round(distanceTmp);
        String scale;
        // Above 10000 m the text switches to kilometres with integer division, e.g. 15400 gives
        // "15 km"; up to 10000 it stays in metres.
        if (distance > 10000) {
            scale = Long.toString(distance / 1000).concat(" km");
        } else {
            scale = Long.toString(distance).concat(" m");
        }

        mTextViewMapScale.setText(scale);
    }

    /*
     * functions handling the info bar above the map
     */

    private void showInfoBar() {
        // Acts only when the bar is hidden, so the buttons are not shifted twice. The shift is
        // posted because the bar's height is only known after it has been laid out.
        if (mInfoBar.getVisibility() == View.GONE) {
            mInfoBar.setVisibility(View.VISIBLE);
            mInfoBar.post(new Runnable() {

                @Override
                public void run() {
                    final FrameLayout.LayoutParams lp1 = (FrameLayout.LayoutParams) mBtnCompass.getLayoutParams();
                    lp1.setMargins(lp1.leftMargin, lp1.topMargin + mInfoBar.getHeight(), lp1.rightMargin, lp1.bottomMargin);

                    final FrameLayout.LayoutParams lp2 = (FrameLayout.LayoutParams) mBtnFullscreen.getLayoutParams();
                    lp2.setMargins(lp2.leftMargin, lp2.topMargin + mInfoBar.getHeight(), lp2.rightMargin, lp2.bottomMargin);

                    if (mMapExtraMode != null) {
                        switch (mMapExtraMode) {
                        case MODE_TRACKRECORDER:
                            // In recorder mode the column holding the image and waypoint buttons
                            // is also moved down by the bar's height.
                            final RelativeLayout.LayoutParams lp3 = (RelativeLayout.LayoutParams) ((LinearLayout) mBtnTRAddImage.getParent())
                                    .getLayoutParams();
                            lp3.setMargins(lp3.leftMargin, lp3.topMargin + mInfoBar.getHeight(), lp3.rightMargin, lp3.bottomMargin);

                            ((LinearLayout) mBtnTRAddImage.getParent()).invalidate();
                            break;
                        default:
                            break;
                        }
                    }
                }
            });
        }
    }

    private void hideInfoBar() {
        // Moves the compass and fullscreen buttons back up by the bar's height before hiding it,
        // since the height is only known while the bar is laid out.
        if (mInfoBar.getVisibility() == View.VISIBLE) {
            final FrameLayout.LayoutParams lp1 = (FrameLayout.LayoutParams) mBtnCompass.getLayoutParams();
            lp1.setMargins(lp1.leftMargin, lp1.topMargin - mInfoBar.getHeight(), lp1.rightMargin, lp1.bottomMargin);

            final FrameLayout.LayoutParams lp2 = (FrameLayout.LayoutParams) mBtnFullscreen.getLayoutParams();
            lp2.setMargins(lp2.leftMargin, lp2.topMargin - mInfoBar.getHeight(), lp2.rightMargin, lp2.bottomMargin);

            mInfoBar.setVisibility(View.GONE);
        }
    }

    /*
     * Show the distance and duration of tour in bottom bar
     */

    private void showRoutingInfoBar() {
        // Shows total distance and duration of the planned route once at least one leg result
        // exists, and hides the bar when there is none.
        final RoutingContainer routingContainer = RoutingContainer.instance();

        if (routingContainer.getResultSize() > 0) {
            final String distanceString = MyApplication.getAppContext().getString(R.string.Strecke__) + " "
                    + Routing.getTourDistanceAsString(routingContainer);
            final String durationString = MyApplication.getAppContext().getString(R.string.Dauer__) + " "
                    + Routing.getTourDurationAsString(routingContainer);

            mTextViewLeftInfoBar.setText(distanceString);
            mTextViewRightInfoBar.setText(durationString);

            showInfoBar();

        } else {
            hideInfoBar();
        }
    }

    /**
     * Fills the bar with recorded length, elapsed time and average speed; onTick calls it once per
     * tick.
     */
    private void showTrackingInfoBar() {
        showInfoBar();
        mTextViewCenterInfoBar.setVisibility(View.VISIBLE);
        mTextViewLeftInfoBar.setText(getString(R.string.Strecke__) + " " + MyTourenDetailListAdapter.getReadableMetersString(mTrackRecorder.getLengthInMeters()));
        // formatElapsedTime turns seconds into clock form, e.g. 3725 s gives "1:02:05".
        mTextViewCenterInfoBar.setText(getString(R.string.Dauer__) + " " + DateUtils.formatElapsedTime(mTrackRecorder.getCurrentRecordingTimeInSeconds()));
        // One decimal place, e.g. 4.56 gives "4.6 km/h".
        mTextViewRightInfoBar.setText(String.format("%.1f km/h", mTrackRecorder.getTotalAverageSpeedInKmh()));
    }

    /**
     * Rebuilds the tile overlays for the selected layer. Google layers use a built-in map type and
     * add no overlays; tile layers switch the base map off (MAP_TYPE_NONE) and add the main layer
     * plus each selected sublayer. The logo is set here and refined later by setCopyright.
     */
    private void organizeLayers(final MapLayer selectedLayer, final boolean adjustZoomLevel) {
        final List<TileOverlayOptions> selectedOverlays = new ArrayList<TileOverlayOptions>();

        TileOverlayOptions selectedLayerOptions, toOptions;

        MapLayer subLayer;
        AlpsteinTileProviderBase provider;

        switch (selectedLayer.getLayerType()) {
        case OUTDOORACTIVE_SUMMER:
            mMap.setMapType(GoogleMap.MAP_TYPE_NONE);
            mImageViewMapLogo.setBackgroundResource(R.drawable.img_logo_outdooractive);
            selectedLayerOptions = selectedLayer.toTileOverlayOptions();
            selectedOverlays.add(selectedLayerOptions);
            for (int i = 0; i < selectedLayer.getSubLayerCount(); i++) {
                subLayer = selectedLayer.getSubLayer(i);
                if (subLayer.isSelected()) {
                    if (subLayer.getLayerType() == MapLayerType.ALPSTEIN_OSM) {
                        toOptions = subLayer.toTileOverlayOptions();
                        // The OSM sublayer is inserted at index 0 so it gets the lowest zIndex and
                        // lies beneath the main layer. Its provider gets negative polygons for
                        // this layer pair with the main layer's zoom range.
                        selectedOverlays.add(0, toOptions);
                        provider = (AlpsteinTileProviderBase) toOptions.getTileProvider();
                        provider.setNegativePolygons(MapPolygons.getNegativePolygons(selectedLayer.getLayerType(), subLayer.getLayerType()),
                                selectedLayer.getMinZoom(), selectedLayer.getMaxZoom());
                    } else {
                        selectedOverlays.add(subLayer.toTileOverlayOptions());
                    }
                }
            }
            break;
        case OUTDOORACTIVE_WINTER:
            mMap.setMapType(GoogleMap.MAP_TYPE_NONE);
            mImageViewMapLogo.setBackgroundResource(R.drawable.img_logo_outdooractive);
            selectedLayerOptions = selectedLayer.toTileOverlayOptions();
            selectedOverlays.add(selectedLayerOptions);
            for (int i = 0; i < selectedLayer.getSubLayerCount(); i++) {
                subLayer = selectedLayer.getSubLayer(i);
                if (subLayer.isSelected()) {
                    if (subLayer.getLayerType() == MapLayerType.ALPSTEIN_OSM_WINTER) {
                        toOptions = subLayer.toTileOverlayOptions();
                        selectedOverlays.add(0, toOptions);
                        provider = (AlpsteinTileProviderBase) toOptions.getTileProvider();
                        provider.setNegativePolygons(MapPolygons.getNegativePolygons(selectedLayer.getLayerType(), subLayer.getLayerType()),
                                selectedLayer.getMinZoom(), selectedLayer.getMaxZoom());
                    } else {
                        selectedOverlays.add(subLayer.toTileOverlayOptions());
                    }
                }
            }
            break;
        // Built-in map types need no overlays, so selectedOverlays stays empty and the old
        // overlays are just removed below.
        case GOOGLE:
            mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            mImageViewMapLogo.setBackgroundResource(R.drawable.img_logo_google);
            break;
        case GOOGLE_TERRAIN:
            mMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
            mImageViewMapLogo.setBackgroundResource(R.drawable.img_logo_google);
            break;
        case GOOGLE_SATELLITE:
            mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
            mImageViewMapLogo.setBackgroundResource(R.drawable.img_logo_google);
            break;
        case SWISSTOPO:
            mMap.setMapType(GoogleMap.MAP_TYPE_NONE);
            mImageViewMapLogo.setBackgroundResource(R.drawable.img_logo_swisstopo);
            selectedLayerOptions = selectedLayer.toTileOverlayOptions();
            // The swisstopo provider gets positive polygons with the layer's zoom range.
            provider = (AlpsteinTileProviderBase) selectedLayerOptions.getTileProvider();
            provider.setPositivePolygons(MapPolygons.getPositivePolygons(selectedLayer.getLayerType()), selectedLayer.getMinZoom(),
                    selectedLayer.getMaxZoom());
            selectedOverlays.add(selectedLayerOptions);
            for (int i = 0; i < selectedLayer.getSubLayerCount(); i++) {
                subLayer = selectedLayer.getSubLayer(i);
                if (subLayer.isSelected()) {
                    if (subLayer.getLayerType() == MapLayerType.ALPSTEIN_OSM) {
                        toOptions = subLayer.toTileOverlayOptions();
                        selectedOverlays.add(0, toOptions);
                        provider = (AlpsteinTileProviderBase) toOptions.getTileProvider();
                        provider.setNegativePolygons(MapPolygons.getNegativePolygons(selectedLayer.getLayerType(), subLayer.getLayerType()),
                                selectedLayer.getMinZoom(), selectedLayer.getMaxZoom());
                    } else {
                        selectedOverlays.add(subLayer.toTileOverlayOptions());
                    }
                }
            }
            break;
        // Plain OSM layers add their selected sublayers on top with no polygon setup.
        case ALPSTEIN_OSM:
            mMap.setMapType(GoogleMap.MAP_TYPE_NONE);
            mImageViewMapLogo.setBackgroundResource(R.drawable.img_logo_openstreetmap);
            selectedLayerOptions = selectedLayer.toTileOverlayOptions();
            selectedOverlays.add(selectedLayerOptions);
            for (int i = 0; i < selectedLayer.getSubLayerCount(); i++) {
                subLayer = selectedLayer.getSubLayer(i);
                if (subLayer.isSelected()) {
                    selectedOverlays.add(subLayer.toTileOverlayOptions());
                }
            }
            break;
        case ALPSTEIN_OSM_WINTER:
            mMap.setMapType(GoogleMap.MAP_TYPE_NONE);
            mImageViewMapLogo.setBackgroundResource(R.drawable.img_logo_openstreetmap);
            selectedLayerOptions = selectedLayer.toTileOverlayOptions();
            selectedOverlays.add(selectedLayerOptions);
            for (int i = 0; i < selectedLayer.getSubLayerCount(); i++) {
                subLayer = selectedLayer.getSubLayer(i);
                if (subLayer.isSelected()) {
                    selectedOverlays.add(subLayer.toTileOverlayOptions());
                }
            }
            break;
        default:
            break;
        }

        // clean old layers
        for (final TileOverlay tileOverlay : mTileOverlays) {
            tileOverlay.remove();
        }
        // Old overlays are removed only after the new options have been built; null options are
        // skipped when adding.
        mTileOverlays.clear();

        // zIndex spreads the overlays over [0, 1) in list order: with three overlays they get 0,
        // 0.33 and 0.67, so list order is drawing order.
        for (int i = 0; i < selectedOverlays.size(); i++) {
            toOptions = selectedOverlays.get(i);

            if (toOptions != null) {
                toOptions.zIndex((float) i / selectedOverlays.size());
                mTileOverlays.add(mMap.addTileOverlay(toOptions));
            }
        }

        // Running onCameraChange applies the new layer's zoom limits and whole-level snapping
        // right away instead of waiting for the next camera move.
        if (adjustZoomLevel) {
            onCameraChange(mMap.getCameraPosition());
        }
    }

    /**
     * Refines the attribution logo for tile maps from zoom and camera target. Built-in map types
     * keep the logo set by organizeLayers.
     */
    private void setCopyright(final CameraPosition position) {
        if (mMap.getMapType() == GoogleMap.MAP_TYPE_NONE) {
            // At zoom 6 or less one fixed logo is shown whatever the layer.
            if (position.zoom <= 6) {
                mImageViewMapLogo.setBackgroundResource(R.drawable.img_logo_naturalearth);
            } else {
                final MapLayer selectedLayer = mMapLayerContainer.getSelectedLayer();
                Log.e(getClass(), "containsOSMContent = " + selectedLayer.containsOSMContent());
                // Only the summer, winter and swisstopo layers with OSM content choose between
                // inner, outer and OSM logos; other tile layers keep the logo set by
                // organizeLayers.
                if (selectedLayer.containsOSMContent()
                        && (selectedLayer.getLayerType() == MapLayerType.OUTDOORACTIVE_SUMMER || selectedLayer.getLayerType() == MapLayerType.OUTDOORACTIVE_WINTER || selectedLayer
                                .getLayerType() == MapLayerType.SWISSTOPO)) {

                    int innerLogoId, outerLogoId;

                    if (selectedLayer.getLayerType() == MapLayerType.SWISSTOPO) {
                        innerLogoId = R.drawable.img_logo_swisstopo;
                        outerLogoId = R.drawable.img_logo_openstreetmap_swisstopo;
                    } else {
                        innerLogoId = R.drawable.img_logo_outdooractive;
                        outerLogoId = R.drawable.img_logo_outdooractive_osm;
                    }

                    // Below the layer's own minimum zoom the OSM logo is shown.
                    if (position.zoom < selectedLayer.getMinZoom()) {
                        mImageViewMapLogo.setBackgroundResource(R.drawable.img_logo_openstreetmap);
                    } else {
                        // The first inner polygon containing the target wins and returns at once;
                        // outer polygons are only checked when no inner one matches.
                        final Polygon[] innerPolygons = MapPolygons.getInnerPolygons(selectedLayer.getLayerType());
                        int i;
                        if ((innerPolygons != null) && (innerPolygons.length > 0)) {
                            for (i = 0; i < innerPolygons.length; i++) {
                                if (innerPolygons[i].contains(position.target)) {
                                    mImageViewMapLogo.setBackgroundResource(innerLogoId);
                                    return;
                                }
                            }
                        }
                        final Polygon[] outerPolygons = MapPolygons.getOuterPolygons(selectedLayer.getLayerType());
                        if ((outerPolygons != null) && (outerPolygons.length > 0)) {
                            for (i = 0; i < outerPolygons.length; i++) {
                                if (outerPolygons[i].contains(position.target)) {
                                    mImageViewMapLogo.setBackgroundResource(outerLogoId);
                                    return;
                                }
                            }
                        }

                        // The target lies in neither polygon set, so the OSM logo is shown.
                        mImageViewMapLogo.setBackgroundResource(R.drawable.img_logo_openstreetmap);
                    }
                }
            }
        }
    }

    @Override
    public void onCameraChange(final CameraPosition position) {
        // On tile maps (MAP_TYPE_NONE) a fractional zoom is snapped to the nearest whole level,
        // e.g. 12.4 to 12 and 12.6 to 13. The animation causes another camera change, which then
        // passes this check.
        if (mMap.getMapType() == GoogleMap.MAP_TYPE_NONE && position.zoom != Math.ceil(position.zoom)) {
            final int intZoom = Math.round(position.zoom);
            mMap.animateCamera(CameraUpdateFactory.zoomTo(intZoom));
        } else {
            // A new zoom outside the selected layer's layered range is sent back to the nearer
            // bound.
            if (mCurrentZoom != position.zoom) {

                Log.e(getClass(), "Zoom changed: " + mCurrentZoom + " " + position.zoom);
                final MapLayer currentLayer = mMapLayerContainer.getSelectedLayer();
                final int minZoom = currentLayer.getMinZoomLayered();
                final int maxZoom = currentLayer.getMaxZoomLayered();
                if ((position.zoom > maxZoom) || (position.zoom < minZoom)) {
                    int i;
                    // Example with min 5 and max 18: zoom 19 gives 1 > -14, so 18; zoom 3 gives
                    // -15 > 2 is false, so 5.
                    if (position.zoom - maxZoom > minZoom - position.zoom) {
                        i = maxZoom;
                    } else {
                        i = minZoom;
                    }
                    mMap.animateCamera(CameraUpdateFactory.zoomTo(i));
                    Log.e(getClass(), "Camera Animated.");
                    // Returns without updating mCurrentZoom; the animation's own camera change
                    // arrives with an allowed zoom and is handled then.
                    return;
                }
                Log.e(getClass(), "Zoom changed: " + maxZoom + " " + minZoom);

            }

            // A real zoom change updates the scale, records the zoom and restarts clustering,
            // interrupting and cancelling any run still in progress.
            if (mCurrentZoom != position.zoom) {
                updateMapScaleTextView();

                mCurrentZoom = position.zoom;


                if (mSupportsClustering && mClusterables != null) {
                    if (mClusterTask != null) {
                        mClusterTask.interuptClustering();
                        mClusterTask.cancel(true);
                    }
                    mClusterTask = new ClusterTask(mClusterables);
                    mClusterTask.executeWrapped();
                }

            } else {
                // Same zoom means a pan. Once clustering has stopped running, markers are added
                // for clusters that came into view and removed for those that left it.
                if ((mClusterTask != null) && (mClusterTask.getStatus() != AsyncTask.Status.RUNNING)) {
                    final VisibleRegion vr = mMap.getProjection().getVisibleRegion();
                    for (int i = 0; i < mGeneratedClusters.size(); i++) {
                        final QuadTreeNode cluster = mGeneratedClusters.get(i);
                        if (vr.latLngBounds.contains(cluster.getClusterCenter())) {
                            if (!mVisibleMarkers.containsKey(i)) {
                                mVisibleMarkers.put(i, mMap.addMarker(cluster.toMarkerOptions(getActivity())));
                            }
                        } else if (mVisibleMarkers.containsKey(i)) {
                            mVisibleMarkers.remove(i).remove();
                        }
                    }

                }
            }

            // The logo is refreshed on every camera change that was not redirected by a zoom snap
            // or clamp.
            setCopyright(position);
        }
    }

    @Override
    public void onClick(final View v) {
        /* start and stop tracking by zooming and panning map to actual location */
        if (v == mBtnLocation) {
            toggleTracking();
        }

        /* handle resizing of map */
        if (v == mBtnFullscreen) {
            toggleFullscreen();
        }

        /* show compass view if phone is in portrait mode */
        if (v == mBtnCompass && getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            // The compass only opens in portrait; in landscape the click is ignored.
            toggleCompassView();
        }

        /* change map layer by poping up dialog */
        if (v == mBtnLayer) {
            showLayerSelectionDialog();
        }

        // Start and resume go through the parent TrackingTabFragment and only when the GPS
        // provider is on; pause and stop go to the recorder directly.
        if (v == mBtnTRStart) {
            if (mLocationManagement.isGpsProviderEnabled()) {
                final TrackingTabFragment fragment = (TrackingTabFragment) getParentFragment();
                fragment.startTracking();
            } else {
                Toast.makeText(getActivity(), MyApplication.getAppContext().getString(R.string.GPS_nicht_verfuegbar), Toast.LENGTH_SHORT).show();
            }
        }

        if (v == mBtnTRPause) {
            mTrackRecorder.pauseTracking();
        }

        if (v == mBtnTRResume) {
            if (mLocationManagement.isGpsProviderEnabled()) {
                final TrackingTabFragment fragment = (TrackingTabFragment) getParentFragment();
                fragment.resumeTracking();
            } else {
                Toast.makeText(getActivity(), MyApplication.getAppContext().getString(R.string.GPS_nicht_verfuegbar), Toast.LENGTH_SHORT).show();
            }
        }

        if (v == mBtnTRStop) {
            mTrackRecorder.stopTracking();
        }

        if (v == mBtnTRAddImage) {
            // Image and waypoint creation is handed to the parent TrackingTabFragment.
            final TrackingTabFragment fragment = (TrackingTabFragment) getParentFragment();
            fragment.createGPXImage();
        }

        if (v == mBtnTRAddWaypoint) {
            final TrackingTabFragment fragment = (TrackingTabFragment) getParentFragment();
            fragment.createGPXWaypoint();
        }
    }

    @Override
    public void onNewGPSLocation(final Location location) {
        // While following is on, each GPS fix recentres the camera at the current zoom and turns
        // the map to the fix's bearing.
        if (mTrackingEnabled) {
            /*
             * move the camera to our current position if tracking is enabled
             */
            mMap.animateCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.builder().bearing(location.getBearing()).zoom(mMap.getCameraPosition().zoom)
                    .target(new LatLng(location.getLatitude(), location.getLongitude())).build()));
        }

        /*
         * and of course show position as text label
         */
        updateLocationDegreesTextView(location);
    }

    @Override
    public void onNewNetworkLocation(final Location location) {
        updateLocationDegreesTextView(location);
    }

    @Override
    public void onInfoWindowClick(final Marker marker) {
        // Plain markers are found in mMarkers; cluster markers are not there, so the loop below
        // finds the marker's index in mVisibleMarkers and takes the first item of that cluster.
        TourOrPoi clickedTourOrPoi = mMarkers.get(marker);

        if (clickedTourOrPoi == null) {
            for (final Map.Entry<Integer, Marker> entry : mVisibleMarkers.entrySet()) {
                if (entry.getValue().equals(marker)) {
                    try {
                        // A failed lookup or cast is only logged and leaves clickedTourOrPoi null,
                        // so the click falls through to the tour planner branch.
                        clickedTourOrPoi = (TourOrPoi) mGeneratedClusters.get(entry.getKey()).getClusterables().get(0);
                    } catch (final Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        /* if a tourOrPoi object was clicked */
        if (clickedTourOrPoi != null) {
            // GPX tracks open the tracking view; other objects open details with their id and
            // title. Both go through the grandparent TourenStackFragment.
            if (clickedTourOrPoi instanceof GPXTrack) {
                /* add another fragment to stack to show tourObject detailed */
                final TourenStackFragment stackFragment = (TourenStackFragment) getParentFragment().getParentFragment();
                stackFragment.addFragmentToStack(TourenStackFragment.TRACKING, clickedTourOrPoi.getTitle(), false, 0, 0, null, null, false);
            } else {
                final String objectId = clickedTourOrPoi.getId();
                clickedTourOrPoi.getType();
                final String title = clickedTourOrPoi.getTitle();

                /* add another fragment to stack to show tourObject detailed */
                final TourenStackFragment stackFragment = (TourenStackFragment) getParentFragment().getParentFragment();

                // Detail views need the activity mode of the parent; other parents open nothing.
                if (getParentFragment() instanceof DetailListTabFragment) {

                    stackFragment.addFragmentToStack(TourenStackFragment.TOUREN_DETAILS, title, false,
                            ((DetailListTabFragment) getParentFragment()).getActivityMode(), 0, objectId, null, false);
                } else if (getParentFragment() instanceof DetailsTabFragment) {
                    stackFragment.addFragmentToStack(TourenStackFragment.TOUREN_DETAILS, title, false,
                            ((DetailsTabFragment) getParentFragment()).getActivityMode(), 0, objectId, null, false);
                }
            }
        } else if (mMapExtraMode == MapExtraMode.MODE_TOURPLANNER && !marker.getTitle().equals("") && marker.getTitle().charAt(0) != ' ') {
            // Waypoint titles are letters counted from 'A', so the index is the letter's offset:
            // "C" gives 2. Step titles start with a space and empty titles are excluded above, so
            // neither can remove a waypoint.
            final int index = marker.getTitle().charAt(0) - LoadRoutingTask.START_VALUE;
            new LoadRoutingTask().execute(LoadRoutingTask.TYPE_UPDATE_REMOVED_ITEM, index);
        }
    }

    /* interface implementation for IDetailsListFragment */

    @Override
    public void onNewListData(final List<TourOrPoi> newListData) {
        // Sentinels for the bounding box: the first valid coordinate replaces them.
        double minLatitude = 81, maxLatitude = -81, minLongitude = 181, maxLongitude = -181;
        double latitude, longitude;
        // A null or empty list leaves the map as it is.
        if ((newListData != null) && (newListData.size() > 0)) {
            for (final Polyline polyline : mPolylines) {
                polyline.remove();
            }
            mPolylines.clear();

            for (final Marker marker : mMarkers.keySet()) {
                marker.remove();
            }
            mMarkers.clear();

            mClusterables = new ArrayList<IClusterable>();

            for (final TourOrPoi top : newListData) {
                latitude = top.getLatitude();
                longitude = top.getLongitude();

                // Items with NaN coordinates are left out of both the bounding box and the
                // clustering input.
                if (!Double.isNaN(latitude) && !Double.isNaN(longitude)) {
                    if (minLatitude > latitude) {
                        minLatitude = latitude;
                    }
                    if (maxLatitude < latitude) {
                        maxLatitude = latitude;
                    }
                    if (minLongitude > longitude) {
                        minLongitude = longitude;
                    }
                    if (maxLongitude < longitude) {
                        maxLongitude = longitude;
                    }

                    mClusterables.add(top);
                }
            }

            // The camera moves only when the items spread in both directions; a single item, or
            // items on one latitude or longitude, leave it where it is.
            if ((minLatitude < maxLatitude) && (minLongitude < maxLongitude)) {
                // The box is fitted into 80% of the display height and full width with 20 px
                // padding, using display metrics because the map view may not be laid out yet.
                final int height = (int) (getResources().getDisplayMetrics().heightPixels * 0.8F);
                final int width = getResources().getDisplayMetrics().widthPixels;

                // Resetting the zoom makes the camera change after this move start clustering even
                // if the zoom level stays the same.
                mCurrentZoom = -1;

                mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(new LatLngBounds(new LatLng(minLatitude, minLongitude), new LatLng(maxLatitude, maxLongitude)),
                        width, height, 20));
            }
        }
    }

    /* ### interface implementation for details fragment */

    @Override
    public void onNewDetailedData(final DetailedTourOrPoi newDetailed) {
        // New data is only accepted when no load is running; otherwise it is dropped. Old
        // polylines and markers are removed before the new load starts.
        if ((newDetailed != null)
                && ((mLoadDetailsTask == null) || (mLoadDetailsTask.getStatus() != AsyncTask.Status.RUNNING) || mLoadDetailsTask.isCancelled())) {
            for (final Polyline polyline : mPolylines) {
                polyline.remove();
            }
            mPolylines.clear();

            for (final Marker marker : mMarkers.keySet()) {
                marker.remove();
            }
            mMarkers.clear();

            mLoadDetailsTask = new LoadDetailsTask();
            mLoadDetailsTask.executeWrapped(newDetailed);
        }
    }

    /**
     * Builds the planned route in the shared RoutingContainer. doInBackground geocodes a new or
     * moved waypoint, renumbers waypoints after a removal and fetches missing legs; onPostExecute
     * puts waypoint and step markers and the route polyline on the map. A failed geocode or leg
     * calls cancel(false), which makes onCancelled show an error toast instead of drawing.
     */
    private class LoadRoutingTask extends AsyncTask<Object, Void, String> {

        /**
         * Task types, passed as params[0]. TYPE_UPDATE_NEW_OR_MOVED_ITEM also needs the marker
         * title and a Location; TYPE_UPDATE_REMOVED_ITEM needs the item index.
         */
        public static final int TYPE_INIT = 1;
        public static final int TYPE_UPDATE_NEW_OR_MOVED_ITEM = 2;
        public static final int TYPE_UPDATE_REMOVED_ITEM = 3;

        /**
         * Waypoint n is titled with the character 'A' + n, so letters and item indexes convert
         * into each other.
         */
        private static final char START_VALUE = 'A';

        /**
         * Bounding box of all route coordinates, used for the final camera fit.
         */
        private double minLatitude = 81, maxLatitude = -81, minLongitude = 181, maxLongitude = -181;
        /**
         * Drawable id per step, in step order; segment j of the route polyline takes its colour
         * from entry j.
         */
        private ArrayList<Integer> colors = new ArrayList<Integer>();
        private int type;
        /**
         * Marker options are built here and added to the map in onPostExecute. In the update modes
         * the list starts empty, so only step markers are added.
         */
        private List<MarkerOptions> mInitMarkers;
        /**
         * Index of the waypoint being added or moved; -1 until TYPE_UPDATE_NEW_OR_MOVED_ITEM sets
         * it.
         */
        private int itemPosition = -1;
        private Geocoder geocoder;
        private RoutingContainer routingContainer;

        @SuppressLint("NewApi")
        public LoadRoutingTask() {
            // The geocoder uses the activity and default locale, so the task must be created while
            // the fragment is attached.
            geocoder = new Geocoder(getActivity(), Locale.getDefault());
            routingContainer = RoutingContainer.instance();
        }

        @SuppressLint("NewApi")
        public void executeWrapped(final Object... params) {
            // From API 11 on, tasks go to the thread pool executor instead of the serial default,
            // so one slow task does not hold up the others.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
            } else {
                execute(params);
            }
        }

        @Override
        protected void onPreExecute() {
            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(final Object... params) {
            // Indexes of items handled with the special routing; they are passed to the routing
            // call per leg and decide whether step markers and multi-colour segments are drawn.
            final ArrayList<Integer> positions = routingContainer.getPositionsOfOepnvItems();

            type = (Integer) params[0];
            RoutingResult routingResult;
            RoutingResult lastResult;
            MarkerOptions markerOptions;
            int i;

            switch (type) {
            case TYPE_INIT:
                // With no items there is nothing to draw, mInitMarkers stays null and
                // onPostExecute adds no markers.
                if (routingContainer.getItemsSize() > 0) {
                    mInitMarkers = new ArrayList<MarkerOptions>();

                    char letter = START_VALUE;
                    RoutingAddress waypoint;

                    /*
                     * first create default markers at every waypoint position
                     */
                    for (i = 0; i < routingContainer.getItemsSize(); i++, letter++) {
                        // Each waypoint gets a draggable lettered marker with its address as
                        // snippet.
                        waypoint = routingContainer.getItem(i);
                        markerOptions = new MarkerOptions();
                        markerOptions.title(Character.toString(letter));
                        markerOptions.snippet(DnDListAdapter.convertAddressToString(waypoint));
                        markerOptions.draggable(true);
                        markerOptions.position(new LatLng(waypoint.getLatitude(), waypoint.getLongitude()));

                        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(MarkerIconFactory.newRoutingMarkerIcon(Character.toString(letter))));
                        mInitMarkers.add(markerOptions);
                    }

                    // CALCULATE ROUTING FROM START TO TARGET!
                    for (i = 0; i < routingContainer.getItemsSize(); i++) {
                        // Leg results are stored under key 2i + 1, so the leg from item 0 to 1 is
                        // key 1, 1 to 2 is key 3, and so on. Legs that already have a result are
                        // not fetched again.
                        lastResult = routingContainer.getResult((i + i) + 1);

                        if (lastResult == null && (i + 1) < routingContainer.getItemsSize()) // last result null and another element available
                        {
                            routingResult = Routing.getRoutingGeometry(routingContainer.getItem(i),
                                    routingContainer.getItem(i + 1), Routing.getSelectedRoutingNetwork(), positions.contains(Integer.valueOf(i)), i);

                            if (routingResult != null && routingResult.getStatus() != null && routingResult.getStatus().equals("OK")) {
                                Log.d(getClass(), "ROUTING_RESULT_STATUS" + routingResult.getStatus());
                                routingContainer.putResult((i + i) + 1, routingResult);
                            } else {
                                // A failed leg cancels the task but the loop goes on;
                                // onPostExecute will not run and onCancelled shows the error.
                                cancel(false);
                            }
                        }
                    }

                    // The leg from the last item back to the first is stored under key -1 and only
                    // fetched for round tours.
                    lastResult = routingContainer.getResult(-1); // roundtrip geometry if available

                    if (lastResult == null && routingContainer.isRoundTour()) {
                        routingResult = Routing.getRoutingGeometry(routingContainer.getItem(routingContainer.getItemsSize() - 1), routingContainer.getItem(0),
                                Routing.getSelectedRoutingNetwork(), false, 0);

                        if (routingResult != null && routingResult.getStatus() != null && routingResult.getStatus().equals("OK")) {
                            Log.d(getClass(), "ROUTING_RESULT_STATUS" + routingResult.getStatus());
                            routingContainer.putResult(-1, routingResult);
                        } else {
                            cancel(false);
                        }
                    }
                }
                break;
            case TYPE_UPDATE_NEW_OR_MOVED_ITEM:
                // The marker title is a letter, so its offset from 'A' is the item index: "B"
                // gives 1. A new marker's letter equals the item count, so its index is out of
                // range and the item is appended below.
                itemPosition = (((String) params[1]).charAt(0) - START_VALUE);

                final Location inputLocation = (Location) params[2];
                Address result;

                try {
                    // One address is asked for at the dropped position; an empty answer is thrown
                    // as IOException so it takes the same cancel path as a failed lookup.
                    final List<Address> addresses = geocoder.getFromLocation(inputLocation.getLatitude(), inputLocation.getLongitude(), 1);

                    if (addresses != null && addresses.size() != 0) {
                        result = addresses.get(0);
                    } else {
                        throw new IOException("Empty result from geocorder");
                    }
                } catch (final IOException e) {
                    e.printStackTrace();
                    cancel(false);
                    break;
                }
                boolean isUsefull = false;

                if (result != null) {
                    final Location resultLocation = new Location("TMP");
                    resultLocation.setLatitude(result.getLatitude());
                    resultLocation.setLongitude(result.getLongitude());

                    // The geocoded address is used only when it lies within 50 m of the dropped
                    // position; e.g. 30 m away keeps the address, 80 m away falls back to raw
                    // coordinates.
                    if (resultLocation.distanceTo(inputLocation) <= 50) {
                        isUsefull = true;
                    } else {
                        isUsefull = false;
                    }
                }

                if (!isUsefull) {
                    // Fallback address with the dropped coordinates, named by
                    // Routing.AddressToLatLonString so it has a readable label.
                    result = new Address(Locale.getDefault());
                    result.setLatitude(inputLocation.getLatitude());
                    result.setLongitude(inputLocation.getLongitude());
                    result.setFeatureName(Routing.AddressToLatLonString(result));

                    Log.d(getClass(), "Geocoder - not usefull");
                }

                // Example with 3 items: a moved "B" (index 1) replaces item 1, while a new "D"
                // (index 3) is appended.
                if (itemPosition >= 0 && itemPosition < routingContainer.getItemsSize()) {
                    routingContainer.setItem(itemPosition, RoutingAddress.convertAddress(result));
                } else {
                    routingContainer.addItem(RoutingAddress.convertAddress(result));
                }

                mInitMarkers = new ArrayList<MarkerOptions>();

                // Only legs without a result are fetched, and fetching stops as soon as one fails.
                for (i = 0; i < routingContainer.getItemsSize() && !isCancelled(); i++) {
                    if (((i + 1) < routingContainer.getItemsSize()) && routingContainer.getResult((i + i) + 1) == null) {
                        routingResult = Routing.getRoutingGeometry(routingContainer.getItem(i), routingContainer.getItem(i + 1), Routing.getSelectedRoutingNetwork(),
                                positions.contains(i), i);

                        if (routingResult != null && routingResult.getStatus() != null && routingResult.getStatus().equals("OK")) {
                            Log.d(getClass(), "ROUTING_RESULT_STATUS " + routingResult.getStatus());
                            routingContainer.putResult((i + i) + 1, routingResult);
                        } else {
                            cancel(false);
                        }
                    }
                }

                // The round-trip leg is fetched again whenever the tour is round, even if a result
                // already exists.
                if (!isCancelled() && routingContainer.isRoundTour()) {
                    routingResult = Routing.getRoutingGeometry(routingContainer.getItem(routingContainer.getItemsSize() - 1), routingContainer.getItem(0),
                            Routing.getSelectedRoutingNetwork(), false, 0);

                    if (routingResult != null && routingResult.getStatus() != null && routingResult.getStatus().equals("OK")) {
                        Log.d(getClass(), "ROUTING_RESULT_STATUS" + routingResult.getStatus());
                        routingContainer.putResult(-1, routingResult);
                    } else {
                        cancel(false);
                    }
                }
                break;
            case TYPE_UPDATE_REMOVED_ITEM:
                final int index = (Integer) params[1];

                // Removes the item at index; the markers are then rebuilt so letters stay
                // consecutive, e.g. after removing "B" the old "C" becomes "B".
                routingContainer.removeItemFromMap(index);

                mInitMarkers = new ArrayList<MarkerOptions>();

                for (i = 0; i < routingContainer.getItemsSize(); i++) {
                    // The letter comes from the position, not from the old title.
                    final char letter = (char) (START_VALUE + i);
                    final Address waypoint = (Address) routingContainer.getItem(i);
                    markerOptions = new MarkerOptions();
                    markerOptions.title(Character.toString(letter));
                    markerOptions.snippet(DnDListAdapter.convertAddressToString(waypoint));
                    markerOptions.draggable(true);
                    markerOptions.position(new LatLng(waypoint.getLatitude(), waypoint.getLongitude()));
                    markerOptions.icon(BitmapDescriptorFactory.fromBitmap(MarkerIconFactory.newRoutingMarkerIcon(Character.toString(letter))));
                    mInitMarkers.add(markerOptions);
                }

                /*
                 * create routing to every marker set (route from start to target
                 */

                for (i = 0; (i < routingContainer.getItemsSize()) && !isCancelled(); i++) {
                    if (((i + 1) < routingContainer.getItemsSize()) && routingContainer.getResult((i + i) + 1) == null) {
                        routingResult = Routing.getRoutingGeometry(routingContainer.getItem(i), routingContainer.getItem(i + 1), Routing.getSelectedRoutingNetwork(),
                                positions.contains(i), i);

                        if (routingResult != null && routingResult.getStatus() != null && routingResult.getStatus().equals("OK")) {
                            Log.d(getClass(), "ROUTING_RESULT_STATUS " + routingResult.getStatus());
                            routingContainer.putResult((i + i) + 1, routingResult);
                        } else {
                            cancel(false);
                        }
                    }
                }

                if (!isCancelled() && routingContainer.isRoundTour()) {
                    routingResult = Routing.getRoutingGeometry(routingContainer.getItem(routingContainer.getItemsSize() - 1), routingContainer.getItem(0),
                            Routing.getSelectedRoutingNetwork(), false, 0);

                    if (routingResult != null && routingResult.getStatus() != null && routingResult.getStatus().equals("OK")) {
                        Log.d(getClass(), "ROUTING_RESULT_STATUS" + routingResult.getStatus());
                        routingContainer.putResult(-1, routingResult);
                    } else {
                        cancel(false);
                    }
                }
                break;
            }

            // create everything
            if (!isCancelled() && routingContainer.getResultSize() > 0) {
                // Joins the geometry of all legs into one space-separated coordinate string; an
                // empty string counts as no route and null is returned.
                final String tourGeometryString = Routing.getTourGeometryString(routingContainer);

                if (tourGeometryString.length() > 0) {
                    return tourGeometryString;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(final String result) {
            // The fragment may have been detached or its view destroyed while the task ran; then
            // nothing is drawn.
            if (getSherlockActivity() == null || getView() == null) {
                return;
            }
            // Refreshes the options menu and hides the progress bar before drawing.
            getSherlockActivity().invalidateOptionsMenu();
            mProgressBar.setVisibility(View.INVISIBLE);

            switch (type) {
            case TYPE_INIT:
                if (mInitMarkers != null) {
                    // Step markers are added only when some items use the special routing;
                    // otherwise only the waypoint markers are added.
                    if (routingContainer.getPositionsOfOepnvItems().size() > 0) {

                        int stepIndex;
                        final Collection<RoutingResult> results = routingContainer.getResultValues();

                        ArrayList<RoutingResult.Step> steps;
                        String from, to;

                        // Counts the results in container iteration order and is used as the index
                        // of the leg's start item.
                        int i = 0;

                        for (final RoutingResult routingResult : results) {
                            stepIndex = 0;

                            // Only the first leg of the first route in each result supplies steps.
                            steps = routingResult.getRoutes().get(0).getLegs().get(0).getSteps();

                            for (final RoutingResult.Step step : steps) {
                                final MarkerOptions markerOptions = new MarkerOptions();

                                String travelLine = step.getTravel_line();

                                // A step with no travel line gets a label from the selected
                                // routing network: cycling networks get the cycling label,
                                // everything else the walking label.
                                if (travelLine == null || travelLine.equals("")) {
                                    String routingNetwork = Routing.getSelectedRoutingNetwork().getApiName();

                                    if (routingNetwork.equals("hikingTourTrail")) {
                                        travelLine = "Fußweg";
                                    } else if (routingNetwork.equals("cycling") || routingNetwork.equals("longDistanceCyclingTrack")
                                            || routingNetwork.equals("transalpMountainbiking")) {
                                        travelLine = "Radfahren";
                                    } else {
                                        travelLine = "Fußweg";
                                    }
                                }

                                // Surrounding spaces mark step markers: getInfoContents hides the
                                // delete button for them, and onInfoWindowClick and the moved-item
                                // update tell them from waypoint markers by the leading space.
                                markerOptions.title(" " + travelLine + " ");

                                // Anchors the icon near its top-left corner instead of the default
                                // bottom centre.
                                markerOptions.anchor(0.05f, 0.05f);

                                from = null;
                                to = null;

                                // The first step starts at item i; the last step ends at item i +
                                // 1, or at item 0 after the last result, which closes a round
                                // tour.
                                if (stepIndex == 0) // first Step
                                {
                                    from = DnDListAdapter.convertAddressToString(routingContainer.getItem(i));
                                } else if (stepIndex == (steps.size() - 1)) // last Step
                                {
                                    if ((i + 1) >= results.size()) {
                                        to = DnDListAdapter.convertAddressToString(routingContainer.getItem(0));
                                    } else {
                                        to = DnDListAdapter.convertAddressToString(routingContainer.getItem(i + 1));
                                    }
                                }

                                // With Mentz_info present, from and to not set above come from its
                                // stop names.
                                if (step.getMentz_info() != null) {
                                    if (from == null) {
                                        from = step.getMentz_info().getFrom().getName();
                                    }
                                    if (to == null) {
                                        to = step.getMentz_info().getTo().getName();
                                    }

                                    markerOptions.snippet(MyApplication.getAppContext().getResources().getString(R.string.von) + " " + from + "\n"
                                            + MyApplication.getAppContext().getResources().getString(R.string.bis) + " " + to);
                                } else {
                                    // Without Mentz_info the whole leg is shown, from item i to
                                    // item i + 1, or to item 0 when i is the last item.
                                    if ((i + 1) >= routingContainer.getItemsSize()) {
                                        markerOptions.snippet(MyApplication.getAppContext().getResources().getString(R.string.von) + " "
                                                + DnDListAdapter.convertAddressToString(routingContainer.getItem(i)) + "\n"
                                                + MyApplication.getAppContext().getResources().getString(R.string.bis) + " "
                                                + DnDListAdapter.convertAddressToString(routingContainer.getItem(0)));
                                    } else {
                                        markerOptions.snippet(MyApplication.getAppContext().getResources().getString(R.string.von) + " "
                                                + DnDListAdapter.convertAddressToString(routingContainer.getItem(i)) + "\n"
                                                + MyApplication.getAppContext().getResources().getString(R.string.bis) + " "
                                                + DnDListAdapter.convertAddressToString(routingContainer.getItem(i + 1)));
                                    }
                                }

                                markerOptions.draggable(false);

                                markerOptions.position(new LatLng(step.getStart_location().getLat(), step.getStart_location().getLng()));

                                Log.d(getClass(), "TravelMode: " + step.getTravel_mode());

                                int drawable = Routing.getTravelModeDrawable(step.getTravel_mode());

                                colors.add(Integer.valueOf(drawable));

                                // A drawable of -1 means the travel mode has no icon, so the
                                // routing network's default icon is used; the -1 is still added to
                                // colors.
                                if (drawable == -1) {
                                    Routing.RoutingNetwork routingNetwork = Routing.getSelectedRoutingNetwork();

                                    markerOptions.icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(MyApplication.getAppContext().getResources(),
                                            Routing.getDefaultTravelModeDrawable(routingNetwork.getApiName()))));
                                } else {
                                    markerOptions.icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(MyApplication.getAppContext().getResources(),
                                            drawable)));
                                }

                                mInitMarkers.add(markerOptions);
                                stepIndex++;
                            }
                            i++;
                        }
                    }

                    // Route markers map to null in mMarkers, so their info windows open no
                    // details.
                    for (final MarkerOptions markerOptions : mInitMarkers) {
                        mMarkers.put(mMap.addMarker(markerOptions), null);
                    }

                    mInitMarkers.clear();
                }
                break;
            case TYPE_UPDATE_NEW_OR_MOVED_ITEM:
                // Moves the marker with the item's letter to the stored address and updates its
                // snippet, keeping the marker the user dragged or placed.
                final Address resultAddress = (Address) routingContainer.getItem(itemPosition);

                char letter = START_VALUE;
                letter += itemPosition;

                for (final Marker marker : mMarkers.keySet()) {
                    if (marker.getTitle().equals(Character.toString(letter))) {
                        marker.setSnippet(DnDListAdapter.convertAddressToString(resultAddress));
                        marker.setPosition(new LatLng(resultAddress.getLatitude(), resultAddress.getLongitude()));
                    }
                    // Step markers, with an empty title or one starting with a space, are taken
                    // off the map because the legs are redrawn.
                    if (marker.getTitle().equals("") || marker.getTitle().startsWith(" ")) {
                        marker.remove();
                    }
                }
                if (mInitMarkers != null) {
                    if (routingContainer.getPositionsOfOepnvItems().size() > 0) {

                        int stepIndex;
                        final Collection<RoutingResult> results = routingContainer.getResultValues();

                        ArrayList<RoutingResult.Step> steps;
                        String from, to;

                        int i = 0;

                        for (final RoutingResult routingResult : results) {
                            stepIndex = 0;

                            steps = routingResult.getRoutes().get(0).getLegs().get(0).getSteps();

                            for (final RoutingResult.Step step : steps) {
                                final MarkerOptions markerOptions = new MarkerOptions();

                                String travelLine = step.getTravel_line();

                                if (travelLine == null || travelLine.equals("")) {
                                    String routingNetwork = Routing.getSelectedRoutingNetwork().getApiName();

                                    if (routingNetwork.equals("hikingTourTrail")) {
                                        travelLine = "Fußweg";
                                    } else if (routingNetwork.equals("cycling") || routingNetwork.equals("longDistanceCyclingTrack")
                                            || routingNetwork.equals("transalpMountainbiking")) {
                                        travelLine = "Radfahren";
                                    } else {
                                        travelLine = "Fußweg";
                                    }
                                }

                                markerOptions.title(" " + travelLine + " ");

                                markerOptions.anchor(0.05f, 0.05f);

                                from = null;
                                to = null;

                                if (stepIndex == 0) // first Step
                                {
                                    from = DnDListAdapter.convertAddressToString(routingContainer.getItem(i));
                                } else if (stepIndex == (steps.size() - 1)) // last Step
                                {
                                    if ((i + 1) >= results.size()) {
                                        to = DnDListAdapter.convertAddressToString(routingContainer.getItem(0));
                                    } else {
                                        to = DnDListAdapter.convertAddressToString(routingContainer.getItem(i + 1));
                                    }
                                }

                                if (step.getMentz_info() != null) {
                                    if (from == null) {
                                        from = step.getMentz_info().getFrom().getName();
                                    }
                                    if (to == null) {
                                        to = step.getMentz_info().getTo().getName();
                                    }

                                    markerOptions.snippet(MyApplication.getAppContext().getResources().getString(R.string.von) + " " + from + "\n"
                                            + MyApplication.getAppContext().getResources().getString(R.string.bis) + " " + to);
                                } else {
                                    if ((i + 1) >= routingContainer.getItemsSize()) {
                                        markerOptions.snippet(MyApplication.getAppContext().getResources().getString(R.string.von) + " "
                                                + DnDListAdapter.convertAddressToString(routingContainer.getItem(i)) + "\n"
                                                + MyApplication.getAppContext().getResources().getString(R.string.bis) + " "
                                                + DnDListAdapter.convertAddressToString(routingContainer.getItem(0)));
                                    } else {
                                        markerOptions.snippet(MyApplication.getAppContext().getResources().getString(R.string.von) + " "
                                                + DnDListAdapter.convertAddressToString(routingContainer.getItem(i)) + "\n"
                                                + MyApplication.getAppContext().getResources().getString(R.string.bis) + " "
                                                + DnDListAdapter.convertAddressToString(routingContainer.getItem(i + 1)));
                                    }
                                }

                                markerOptions.draggable(false);

                                markerOptions.position(new LatLng(step.getStart_location().getLat(), step.getStart_location().getLng()));

                                Log.d(getClass(), "TravelMode: " + step.getTravel_mode());

                                int drawable = Routing.getTravelModeDrawable(step.getTravel_mode());

                                colors.add(Integer.valueOf(drawable));

                                if (drawable == -1) {
                                    Routing.RoutingNetwork routingNetwork = Routing.getSelectedRoutingNetwork();

                                    markerOptions.icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(MyApplication.getAppContext().getResources(),
                                            Routing.getDefaultTravelModeDrawable(routingNetwork.getApiName()))));
                                } else {
                                    markerOptions.icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(MyApplication.getAppContext().getResources(),
                                            drawable)));
                                }

                                mInitMarkers.add(markerOptions);
                                stepIndex++;
                            }
                            i++;
                        }
                    }

                    for (final MarkerOptions markerOptions : mInitMarkers) {
                        mMarkers.put(mMap.addMarker(markerOptions), null);
                    }

                    mInitMarkers.clear();
                }
                break;
            case TYPE_UPDATE_REMOVED_ITEM:
                // A removal shifts letters, so every marker is removed and the lettered list built
                // in doInBackground is added again.
                for (final Marker marker : mMarkers.keySet()) {
                    marker.remove();
                }
                mMarkers.clear();

                if (mInitMarkers != null) {
                    if (routingContainer.getPositionsOfOepnvItems().size() > 0) {

                        int stepIndex;
                        final Collection<RoutingResult> results = routingContainer.getResultValues();

                        ArrayList<RoutingResult.Step> steps;
                        String from, to;

                        int i = 0;

                        for (final RoutingResult routingResult : results) {
                            stepIndex = 0;

                            steps = routingResult.getRoutes().get(0).getLegs().get(0).getSteps();

                            for (final RoutingResult.Step step : steps) {
                                final MarkerOptions markerOptions = new MarkerOptions();

                                String travelLine = step.getTravel_line();

                                if (travelLine == null || travelLine.equals("")) {
                                    String routingNetwork = Routing.getSelectedRoutingNetwork().getApiName();

                                    if (routingNetwork.equals("hikingTourTrail")) {
                                        travelLine = "Fußweg";
                                    } else if (routingNetwork.equals("cycling") || routingNetwork.equals("longDistanceCyclingTrack")
                                            || routingNetwork.equals("transalpMountainbiking")) {
                                        travelLine = "Radfahren";
                                    } else {
                                        travelLine = "Fußweg";
                                    }
                                }

                                markerOptions.title(" " + travelLine + " ");

                                markerOptions.anchor(0.05f, 0.05f);

                                from = null;
                                to = null;

                                if (stepIndex == 0) // first Step
                                {
                                    from = DnDListAdapter.convertAddressToString(routingContainer.getItem(i));
                                } else if (stepIndex == (steps.size() - 1)) // last Step
                                {
                                    if ((i + 1) >= results.size()) {
                                        to = DnDListAdapter.convertAddressToString(routingContainer.getItem(0));
                                    } else {
                                        to = DnDListAdapter.convertAddressToString(routingContainer.getItem(i + 1));
                                    }
                                }

                                if (step.getMentz_info() != null) {
                                    if (from == null) {
                                        from = step.getMentz_info().getFrom().getName();
                                    }
                                    if (to == null) {
                                        to = step.getMentz_info().getTo().getName();
                                    }

                                    markerOptions.snippet(MyApplication.getAppContext().getResources().getString(R.string.von) + " " + from + "\n"
                                            + MyApplication.getAppContext().getResources().getString(R.string.bis) + " " + to);
                                } else {
                                    if ((i + 1) >= routingContainer.getItemsSize()) {
                                        markerOptions.snippet(MyApplication.getAppContext().getResources().getString(R.string.von) + " "
                                                + DnDListAdapter.convertAddressToString(routingContainer.getItem(i)) + "\n"
                                                + MyApplication.getAppContext().getResources().getString(R.string.bis) + " "
                                                + DnDListAdapter.convertAddressToString(routingContainer.getItem(0)));
                                    } else {
                                        markerOptions.snippet(MyApplication.getAppContext().getResources().getString(R.string.von) + " "
                                                + DnDListAdapter.convertAddressToString(routingContainer.getItem(i)) + "\n"
                                                + MyApplication.getAppContext().getResources().getString(R.string.bis) + " "
                                                + DnDListAdapter.convertAddressToString(routingContainer.getItem(i + 1)));
                                    }
                                }

                                markerOptions.draggable(false);

                                markerOptions.position(new LatLng(step.getStart_location().getLat(), step.getStart_location().getLng()));

                                Log.d(getClass(), "TravelMode: " + step.getTravel_mode());

                                int drawable = Routing.getTravelModeDrawable(step.getTravel_mode());

                                colors.add(Integer.valueOf(drawable));

                                if (drawable == -1) {
                                    Routing.RoutingNetwork routingNetwork = Routing.getSelectedRoutingNetwork();

                                    markerOptions.icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(MyApplication.getAppContext().getResources(),
                                            Routing.getDefaultTravelModeDrawable(routingNetwork.getApiName()))));
                                } else {
                                    markerOptions.icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(MyApplication.getAppContext().getResources(),
                                            drawable)));
                                }

                                mInitMarkers.add(markerOptions);
                                stepIndex++;
                            }
                            i++;
                        }
                    }

                    for (final MarkerOptions markerOptions : mInitMarkers) {
                        mMarkers.put(mMap.addMarker(markerOptions), null);
                    }

                    mInitMarkers.clear();
                }
                break;
            }

            /* insert the geometry string with coordinates as polylines on the map */
            if (result != null) {
                String[] coordinates;

                // Old route polylines are removed before the new geometry is drawn.
                for (final Polyline polyline : mPolylines) {
                    polyline.remove();
                }

                // Coordinates are space-separated "lon,lat" pairs, e.g. "11.5,47.2" is latitude
                // 47.2, longitude 11.5.
                coordinates = result.split(" ");

                if (routingContainer.getPositionsOfOepnvItems().size() > 0) {
                    // Each entry in sizes is the end index, exclusive, of one segment in
                    // coordinates; segment j runs from the previous segment's last index up to
                    // that end.
                    final ArrayList<Integer> sizes = Routing.getRoutingStepSizes(routingContainer);
                    int segmentStart = 0;

                    for (int j = 0; j < sizes.size(); j++) {
                        final LinkedHashSet<LatLng> latLngs = new LinkedHashSet<LatLng>();

                        final PolylineOptions polylineOptions = new PolylineOptions();
                        polylineOptions.zIndex(2);
                        // Each segment is coloured from the drawable of step j.
                        polylineOptions.color(Routing.getPolyLineColor(colors.get(j)));

                        // LinkedHashSet keeps the first occurrence of each point in order and
                        // drops repeats within a segment.
                        for (int i = segmentStart; i < sizes.get(j); i++) {
                            final String[] values = coordinates[i].split(",");
                            final double latitude = Double.valueOf(values[1]);
                            final double longitude = Double.valueOf(values[0]);

                            minLatitude = minLatitude > latitude ? latitude : minLatitude;
                            maxLatitude = maxLatitude < latitude ? latitude : maxLatitude;
                            minLongitude = minLongitude > longitude ? longitude : minLongitude;
                            maxLongitude = maxLongitude < longitude ? longitude : maxLongitude;

                            final LatLng latLng = new LatLng(latitude, longitude);
                            latLngs.add(latLng);
                            // segmentStart ends on the segment's last index, so the next segment
                            // starts on that same point and the segments join up.
                            segmentStart = i;
                        }

                        polylineOptions.addAll(latLngs);

                        mPolylines.add(mMap.addPolyline(polylineOptions));
                    }

                } else {
                    final PolylineOptions polylineOptions = new PolylineOptions();
                    polylineOptions.zIndex(2);
                    // Without the special routing the whole route is one semi-transparent red
                    // polyline.
                    polylineOptions.color(Color.argb(200, 255, 50, 50));

                    final LinkedHashSet<LatLng> latLngs = new LinkedHashSet<LatLng>();

                    for (int i = 0; i < coordinates.length; i++) {
                        final String[] values = coordinates[i].split(",");
                        final double latitude = Double.valueOf(values[1]);
                        final double longitude = Double.valueOf(values[0]);

                        minLatitude = minLatitude > latitude ? latitude : minLatitude;
                        maxLatitude = maxLatitude < latitude ? latitude : maxLatitude;
                        minLongitude = minLongitude > longitude ? longitude : minLongitude;
                        maxLongitude = maxLongitude < longitude ? longitude : maxLongitude;

                        final LatLng latLng = new LatLng(latitude, longitude);
                        latLngs.add(latLng);
                    }

                    polylineOptions.addAll(latLngs);

                    mPolylines.add(mMap.addPolyline(polylineOptions));
                }

                // Fits the camera to all route coordinates with 20 px padding.
                mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(new LatLngBounds(new LatLng(minLatitude, minLongitude), new LatLng(maxLatitude, maxLongitude)),
                        20));

            } else {
                for (final Polyline polyline : mPolylines) {
                    polyline.remove();
                }

                // With no route, a lone waypoint marker is shown at zoom 15.
                if (mMarkers.size() == 1) {
                    final Marker marker = mMarkers.keySet().iterator().next();
                    mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(marker.getPosition().latitude, marker.getPosition().longitude), 15));
                }
            }

            // Updates the distance and duration bar from the container's results, hiding it when
            // there are none.
            showRoutingInfoBar();
        }

        @Override
        protected void onCancelled() {
            // Runs instead of onPostExecute after cancel(), which this task calls on a failed
            // geocode or leg.
            mProgressBar.setVisibility(View.INVISIBLE);
            Toast.makeText(
                    MyApplication.getAppContext(),
                    MyApplication.getAppContext().getResources()
                    .getString(R.string.Fehler__Bitte_ueberpruefen_Sie_Ihre_Internetverbindung_), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Groups list items into quad-tree clusters for the current view. onPreExecute clears the old
     * markers and captures the projection; doInBackground reports each cluster through
     * publishProgress, and the UI-thread callbacks add markers only for those inside the visible
     * region.
     */
    private class ClusterTask extends AsyncTask<Void, Object, Void> implements QuadTreeNode.ClusteringListener {

        /**
         * Read from the map in onPreExecute on the UI thread, so doInBackground can use them
         * without touching the map.
         */
        private Projection mProjection;
        private CameraPosition mCameraPosition;
        private QuadTreeNode mQuadTree;
        /**
         * Passed to createClusters; interuptClustering assigns a new object to it.
         */
        private Object mRecursionStopper = null;
        private boolean mShowClusters;
        /**
         * The task's own reference to the list it was given; onNewListData replacing the
         * fragment's list does not change the input of a running task.
         */
        private List<IClusterable> mClusterables;

        public ClusterTask(final List<IClusterable> clusterables) {
            super();
            mClusterables = clusterables;
        }

        @SuppressLint("NewApi")
        public void executeWrapped(final Void... params) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
            } else {
                execute(params);
            }
        }

        /**
         * Starts each run from an empty map: all markers and cluster markers are removed and the
         * old clusters forgotten, so indexes in mVisibleMarkers start at 0.
         */
        @Override
        protected void onPreExecute() {
            /*
             * remove all markers
             */
            for (final Marker marker : mMarkers.keySet()) {
                marker.remove();
            }
            mMarkers.clear();

            for (final Map.Entry<Integer, Marker> entry : mVisibleMarkers.entrySet()) {
                entry.getValue().remove();
            }
            mVisibleMarkers.clear();

            mGeneratedClusters.clear();

            mProjection = mMap.getProjection();
            mCameraPosition = mMap.getCameraPosition();
            // Items are clustered only well below the layer's top zoom: with a layered maximum of
            // 18, clustering happens below zoom 17 and each item is shown alone from 17 up.
            mShowClusters = mMap.getCameraPosition().zoom < (mMapLayerContainer.getSelectedLayer().getMaxZoomLayered() - 1);
        }

        @Override
        protected Void doInBackground(final Void... params) {
            Log.e(getClass(), " objects size: " + params.length + " ");

            // The cluster radius is one and a half cluster marker widths in screen pixels, turned
            // into a longitude span below.
            final int markerWidth = (int) (MarkerIconFactory.getClusterMarkerWidth() * 1.5f);

            LatLng latLng = mProjection.fromScreenLocation(new Point(0, 0));
            LatLng latLngMarker = mProjection.fromScreenLocation(new Point(markerWidth, markerWidth));

            LatLngE6 latLngE6 = new LatLngE6(latLng);
            LatLngE6 latLngE6Marker = new LatLngE6(latLngMarker);

            final int lonSpan;

            // Longitude difference between the screen's top-left corner and a point one radius
            // away, in E6 units, taken as an absolute value.
            if (latLngE6.longitude > latLngE6Marker.longitude) {
                lonSpan = latLngE6.longitude - latLngE6Marker.longitude;
            } else {
                lonSpan = latLngE6Marker.longitude - latLngE6.longitude;
            }

            Log.e(getClass(), "MarkerWidth = " + markerWidth + " , LonSpan " + lonSpan);

            // Without clustering each item is wrapped and published on its own, so it still goes
            // through onProgressUpdate as a node.
            if (!mShowClusters) {
                for (final IClusterable clusterable : mClusterables) {
                    final QuadTreeNodeWrapper wrapper = new QuadTreeNodeWrapper(clusterable);
                    publishProgress(wrapper);
                }
                Log.e(getClass(), "Added points without clustering");
            } else {
                // Clusters the whole world, using the camera target as reference; each cluster is
                // reported through onClusterGenerated as it is created.
                mQuadTree = new QuadTreeNode(QuadTreeNode.WHOLE_WORLD);
                List<QuadTreeNode> mClusters = mQuadTree.createClusters(mClusterables, lonSpan, new LatLngE6(mCameraPosition.target), this, mRecursionStopper);

                Log.e(getClass(), "Generated " + mClusters.size() + " clusters");
            }

            Log.e(getClass(), "CLUSTERING DONE");
            return null;
        }

        /**
         * Called by onCameraChange before cancelling the task.
         */
        public void interuptClustering() {
            mRecursionStopper = new Object();
        }

        @Override
        protected void onProgressUpdate(final Object... params) {
            // Every node is recorded in mGeneratedClusters, but a marker is only added when its
            // centre lies in the region captured in onPreExecute.
            if (!isCancelled()) {
                final QuadTreeNode clusterNode = (QuadTreeNode) params[0];
                if (mProjection.getVisibleRegion().latLngBounds.contains(clusterNode.getClusterCenter())) {
                    // The key is the list size before the add, which is the index the node gets in
                    // mGeneratedClusters.
                    mVisibleMarkers.put(mGeneratedClusters.size(), mMap.addMarker(clusterNode.toMarkerOptions(getActivity())));
                }
                mGeneratedClusters.add(clusterNode);
            }
        }

        @Override
        public void onPostExecute(final Void result) {

            final VisibleRegion vr = mMap.getProjection().getVisibleRegion();
            QuadTreeNode cluster;

            for (int i = 0; i < mGeneratedClusters.size(); i++) {
                cluster = mGeneratedClusters.get(i);
                if (vr.latLngBounds.contains(cluster.getClusterCenter())) {
                    if (!mVisibleMarkers.containsKey(i)) {
                        mVisibleMarkers.put(i, mMap.addMarker(cluster.toMarkerOptions(getActivity())));
                    }
                } else if (mVisibleMarkers.containsKey(i)) {
                    mVisibleMarkers.remove(i).remove();
                }
            }
        }

        /**
         * Receives new Clusters during background task.
         */
        @Override
        public void onClusterGenerated(final QuadTreeNode clusterNode) {
            // Runs on the background thread; publishProgress passes the node to onProgressUpdate
            // on the UI thread.
            if (!isCancelled()) {
                publishProgress(clusterNode);
            }
        }
    }

    /**
     * Turns a DetailedTourOrPoi into map objects off the UI thread: start, step, POI and GPX item
     * markers plus route and track polylines, each sent through publishProgress with an update
     * code. Non-tour objects get a single marker.
     */
    private class LoadDetailsTask extends AsyncTask<DetailedTourOrPoi, Object, Object> {

        /**
         * Update codes in params[0] of publishProgress. UPDATE_LAST_POLYLINE also fits the camera
         * to the bounding box, so it is sent for the last polyline drawn.
         */
        private static final int UPDATE_POLYLINE = 1;
        private static final int UPDATE_MARKER = 2;
        private static final int UPDATE_LAST_POLYLINE = 3;

        /**
         * Bounding box grown over every drawn coordinate and used when the last polyline arrives.
         */
        private double minLatitude = 81, maxLatitude = -81, minLongitude = 181, maxLongitude = -181;
        /**
         * Drawable per step in step order; segment j of the route takes its colour from entry j.
         */
        private ArrayList<Integer> colors = new ArrayList<Integer>();

        @SuppressLint("NewApi")
        public void executeWrapped(final DetailedTourOrPoi... params) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
            } else {
                execute(params);
            }
        }

        @Override
        protected void onPreExecute() {
            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Object doInBackground(final DetailedTourOrPoi... params) {
            final DetailedTourOrPoi objectData = params[0];

            // May be null when there is no fix yet; it is passed to getRoundedDistanceString for
            // every snippet.
            final Location currentLocation = mLocationManagement.getLastKnownLocation();

            double latitude, longitude;
            latitude = objectData.getLatitude();
            longitude = objectData.getLongitude();

            final String distancePrefix = getString(R.string.Entfernung__);

            // Tours with geometry get a start marker and polylines; tours without geometry draw
            // nothing here, and objects that are not tours get a single marker in the else branch.
            if (DetailedTourOrPoiType.isTour(objectData.getType())) {
                final String geometry = objectData.getGeometry();
                String[] coordinates;

                if (geometry != null) {
                    latitude = objectData.getLatitude();
                    longitude = objectData.getLongitude();

                    MarkerOptions markerOptions = new MarkerOptions();
                    // The surrounding spaces match the title format of step markers.
                    markerOptions.title(" " + getString(R.string.Startpunkt_der_Tour) + " ");
                    markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.tour_start));
                    markerOptions.position(new LatLng(latitude, longitude));
                    // add distance to start
                    final Location startLocation = new Location("TourOrPoi");
                    startLocation.setLatitude(latitude);
                    startLocation.setLongitude(longitude);
                    markerOptions.snippet(distancePrefix.concat(" ").concat(GMapFragment.getRoundedDistanceString(currentLocation, startLocation)));
                    publishProgress(UPDATE_MARKER, markerOptions, null);

                    /* check if special oepnv routing is needed */
                    if (objectData.getRoutingContainer() != null && objectData.getRoutingContainer().getPositionsOfOepnvItems().size() > 0) {
                        /* add individual tour step markers and plyline */
                        final RoutingContainer routingContainer = objectData.getRoutingContainer();
                        // Step markers are built per leg result, as in LoadRoutingTask, but the
                        // fallback label comes from the object's own routing network.
                        final Collection<RoutingResult> results = routingContainer.getResultValues();

                        ArrayList<RoutingResult.Step> steps;
                        int stepIndex;
                        String from, to, travelline;

                        // Counts results in iteration order and serves as the index of each leg's
                        // start item.
                        int i = 0;

                        for (final RoutingResult routingResult : results) {
                            stepIndex = 0;

                            steps = routingResult.getRoutes().get(0).getLegs().get(0).getSteps();

                            for (final RoutingResult.Step step : steps) {
                                markerOptions = new MarkerOptions();

                                travelline = step.getTravel_line();

                                if (travelline == null || travelline.equals("")) {
                                    String routingNetwork = objectData.getRoutingNetwork();
                                    if (routingNetwork.equals("hikingTourTrail")) {
                                        travelline = "Fußweg";
                                    } else if (routingNetwork.equals("cycling") || routingNetwork.equals("longDistanceCyclingTrack")
                                            || routingNetwork.equals("transalpMountainbiking")) {
                                        travelline = "Radfahren";
                                    } else {
                                        travelline = "Fußweg";
                                    }
                                }

                                markerOptions.title(" " + travelline + " ");

                                markerOptions.anchor(0.05f, 0.05f);

                                from = null;
                                to = null;

                                if (stepIndex == 0) // first Step
                                {
                                    from = DnDListAdapter.convertAddressToString(routingContainer.getItem(i));
                                } else if (stepIndex == (steps.size() - 1)) // last Step
                                {
                                    // The last step ends at item i + 1, or at item 0 after the
                                    // last result.
                                    if ((i + 1) >= results.size()) {
                                        to = DnDListAdapter.convertAddressToString(routingContainer.getItem(0));
                                    } else {
                                        to = DnDListAdapter.convertAddressToString(routingContainer.getItem(i + 1));
                                    }
                                }

                                if (step.getMentz_info() != null) {
                                    if (from == null) {
                                        from = step.getMentz_info().getFrom().getName();
                                    }
                                    if (to == null) {
                                        to = step.getMentz_info().getTo().getName();
                                    }

                                    markerOptions.snippet(MyApplication.getAppContext().getResources().getString(R.string.von) + " " + from + "\n"
                                            + MyApplication.getAppContext().getResources().getString(R.string.bis) + " " + to);
                                } else {
                                    // This fallback ends at item i+1, or at item 0 after the last
                                    // item.
                                    markerOptions.snippet(MyApplication.getAppContext().getResources().getString(R.string.von) + " "
                                            + DnDListAdapter.convertAddressToString(routingContainer.getItem(i)) + "\n"
                                            + MyApplication.getAppContext().getResources().getString(R.string.bis) + " "
                                            + DnDListAdapter.convertAddressToString(routingContainer.getItem((i + 1) % routingContainer.getItemsSize())));
                                }

                                markerOptions.draggable(false);

                                markerOptions.position(new LatLng(step.getStart_location().getLat(), step.getStart_location().getLng()));

                                Log.d(getClass(), "TravelMode: " + step.getTravel_mode());

                                int drawable = Routing.getTravelModeDrawable(step.getTravel_mode());

                                // A drawable of -1 is still added, so entry j stays aligned with
                                // step j.
                                colors.add(Integer.valueOf(drawable));

                                if (drawable == -1) {
                                    markerOptions.icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(MyApplication.getAppContext().getResources(),
                                            Routing.getDefaultTravelModeDrawable(objectData.getRoutingNetwork()))));
                                } else {
                                    markerOptions.icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(MyApplication.getAppContext().getResources(),
                                            drawable)));
                                }

                                publishProgress(UPDATE_MARKER, markerOptions, null);
                                stepIndex++;
                            }
                            i++;
                        }

                        // Space-separated "lon,lat" pairs, cut into segments using the end indexes
                        // from getRoutingStepSizes.
                        coordinates = geometry.split(" ");

                        final ArrayList<Integer> sizes = Routing.getRoutingStepSizes(routingContainer);
                        int segmentStart = 0;

                        for (int j = 0; j < sizes.size(); j++) {
                            final LinkedHashSet<LatLng> latLngs = new LinkedHashSet<LatLng>();

                            final PolylineOptions polylineOptions = new PolylineOptions();
                            polylineOptions.zIndex(2);
                            polylineOptions.color(Routing.getPolyLineColor(colors.get(j)));

                            // Reuses i; segmentStart ends on the segment's last index, so the next
                            // segment starts on that same point and the segments join.
                            for (i = segmentStart; i < sizes.get(j); i++) {
                                final String[] values = coordinates[i].split(",");
                                latitude = Double.valueOf(values[1]);
                                longitude = Double.valueOf(values[0]);

                                minLatitude = minLatitude > latitude ? latitude : minLatitude;
                                maxLatitude = maxLatitude < latitude ? latitude : maxLatitude;
                                minLongitude = minLongitude > longitude ? longitude : minLongitude;
                                maxLongitude = maxLongitude < longitude ? longitude : maxLongitude;

                                final LatLng latLng = new LatLng(latitude, longitude);
                                latLngs.add(latLng);
                                segmentStart = i;
                            }

                            polylineOptions.addAll(latLngs);

                            // The final segment is sent as the last polyline so the camera fits
                            // once all segments are drawn.
                            if (j == (sizes.size() - 1)) {
                                publishProgress(UPDATE_LAST_POLYLINE, polylineOptions);
                            } else {
                                publishProgress(UPDATE_POLYLINE, polylineOptions);
                            }
                        }
                    } else {
                        /* add only simple tour step markers and polyline */
                        final PolylineOptions polylineOptions = new PolylineOptions();
                        polylineOptions.zIndex(2);
                        // Without the special routing the tour is one polyline in the object's own
                        // colour.
                        polylineOptions.color(objectData.getPolylineColor());

                        coordinates = geometry.split(" ");

                        final LinkedHashSet<LatLng> latLngs = new LinkedHashSet<LatLng>();

                        // Long geometries are thinned to about 1000 points: 2500 coordinates give
                        // a factor of 2, so points 0, 2, ..., 2498 are drawn; 1000 or fewer are
                        // drawn in full.
                        final int dismissFactor;
                        if (coordinates.length > 1000) {
                            dismissFactor = coordinates.length / 1000;
                        } else {
                            dismissFactor = 1;
                        }

                        // The loop also stops once the task is cancelled.
                        for (int i = 0; (i * dismissFactor) < coordinates.length && !isCancelled(); i++) {
                            final String[] values = coordinates[i * dismissFactor].split(",");
                            latitude = Double.valueOf(values[1]);
                            longitude = Double.valueOf(values[0]);

                            minLatitude = minLatitude > latitude ? latitude : minLatitude;
                            maxLatitude = maxLatitude < latitude ? latitude : maxLatitude;
                            minLongitude = minLongitude > longitude ? longitude : minLongitude;
                            maxLongitude = maxLongitude < longitude ? longitude : maxLongitude;
                            final LatLng latLng = new LatLng(latitude, longitude);
                            latLngs.add(latLng);
                        }

                        polylineOptions.addAll(latLngs);

                        publishProgress(UPDATE_LAST_POLYLINE, polylineOptions);
                    }

                    /* draw pois along the tour in detailed tourdata context */
                    final OAApi api = OAApi.instance(getActivity());
                    // POIs along the tour are looked up by id; each found one gets a category
                    // marker mapped to the POI object, so its info window opens its details.
                    final Pois pois = objectData.getPois();
                    String id;

                    TourOrPoi linkedPoi;
                    int i;
                    if (pois != null) {
                        final ArrayList<Pois.Poi> poi = pois.getPoi();

                        if (poi != null) {
                            for (i = 0; i < poi.size() && !isCancelled(); i++) {
                                final Pois.Poi tmp = poi.get(i);

                                if (tmp != null) {
                                    id = tmp.getId();

                                    if (id != null) {
                                        linkedPoi = null;

                                        try {
                                            // The stored copy is tried first; any exception falls
                                            // back to the web, whose answer is used only when it
                                            // holds exactly one object.
                                            linkedPoi = api.receiveDetailedGsonFromInternalStorage(id);
                                        } catch (final Exception e) {
                                            final Set<TourOrPoi> fromWeb = api.getFullDataGsonsFromWeb(id, 10);

                                            if ((fromWeb != null) && (fromWeb.size() == 1)) {
                                                linkedPoi = fromWeb.iterator().next();
                                            }
                                        }

                                        if (linkedPoi != null) {
                                            latitude = linkedPoi.getLatitude();
                                            longitude = linkedPoi.getLongitude();

                                            // POIs with a zero latitude or longitude are skipped.
                                            if ((latitude == 0) || (longitude == 0)) {
                                                continue;
                                            }

                                            MarkerOptions tmpMarkerOptions = new MarkerOptions();
                                            final Location location = new Location("TourOrPoi");
                                            location.setLatitude(latitude);
                                            location.setLongitude(longitude);

                                            tmpMarkerOptions.position(new LatLng(latitude, longitude));
                                            tmpMarkerOptions.title(linkedPoi.getTitle());
                                            tmpMarkerOptions.snippet(distancePrefix.concat(" ").concat(
                                                    GMapFragment.getRoundedDistanceString(currentLocation, location)));
                                            final String iconName = linkedPoi.getIconName();
                                            Log.v(getClass(), "ICONNAME " + iconName);
                                            tmpMarkerOptions.icon(MarkerIconFactory.newCategoryMarkerIcon(iconName));

                                            publishProgress(UPDATE_MARKER, tmpMarkerOptions, linkedPoi);
                                        }
                                    }
                                }
                            }
                        }
                    }

                    /* draw self added gpxItems in GPXTrack */
                    if (objectData instanceof GPXTrack) {
                        // Waypoints added to a GPX track get default category markers mapped to
                        // null.
                        final ArrayList<GPXWaypoint> items = ((GPXTrack) objectData).getGpxItems();
                        GPXWaypoint item;

                        if (items != null) {
                            for (i = 0; i < items.size() && !isCancelled(); i++) {
                                item = items.get(i);

                                MarkerOptions tmpMarkerOptions = new MarkerOptions();
                                final Location location = new Location("GPXImage");
                                location.setLatitude(item.getLatitude());
                                location.setLongitude(item.getLongitude());

                                tmpMarkerOptions.position(new LatLng(item.getLatitude(), item.getLongitude()));
                                tmpMarkerOptions.title(item.getTitle());
                                tmpMarkerOptions.snippet(distancePrefix.concat(" ").concat(
                                        GMapFragment.getRoundedDistanceString(currentLocation, location)));
                                tmpMarkerOptions.icon(MarkerIconFactory.newCategoryMarkerIcon(null));

                                publishProgress(UPDATE_MARKER, tmpMarkerOptions, null);
                            }
                        }
                    }

                }

                /* draw the gpxtrack in detailed gpxtracks context */
                if (objectData instanceof GPXTrack) {
                    final GPXTrack gpxTrack = (GPXTrack) objectData;
                    // The GPX track's own geometry is drawn in semi-transparent blue, thinned like
                    // the tour geometry.
                    if (gpxTrack.getGeometryTemplate() != null) {
                        final PolylineOptions polylineOptions = new PolylineOptions();
                        // zIndex 1.5 puts the track beneath the route polylines drawn at 2.
                        polylineOptions.zIndex((float) 1.5);
                        polylineOptions.color(Color.argb(200, 50, 50, 255));

                        coordinates = gpxTrack.getGeometryTemplate().split(" ");
                        final LinkedHashSet<LatLng> latLngs = new LinkedHashSet<LatLng>();

                        // for long tracks only every n-th point is drawn
                        final int dismissFactor;
                        if (coordinates.length > 1000) {
                            dismissFactor = coordinates.length / 1000;
                        } else {
                            dismissFactor = 1;
                        }

                        for (int i = 0; (i * dismissFactor) < coordinates.length && !isCancelled(); i++) {
                            final String[] values = coordinates[i * dismissFactor].split(",");
                            latitude = Double.valueOf(values[1]);
                            longitude = Double.valueOf(values[0]);

                            // if there is no tour available, calculate the whole boundig box with this points
                            if (objectData.getGeometry() == null) {
                                minLatitude = minLatitude > latitude ? latitude : minLatitude;
                                maxLatitude = maxLatitude < latitude ? latitude : maxLatitude;
                                minLongitude = minLongitude > longitude ? longitude : minLongitude;
                                maxLongitude = maxLongitude < longitude ? longitude : maxLongitude;
                            }

                            final LatLng latLng = new LatLng(latitude, longitude);
                            latLngs.add(latLng);
                        }

                        polylineOptions.addAll(latLngs);

                        // With no tour geometry this track is the only polyline and fits the
                        // camera; otherwise the tour polyline did that already.
                        if (objectData.getGeometry() == null) {
                            publishProgress(UPDATE_LAST_POLYLINE, polylineOptions);
                        } else {
                            publishProgress(UPDATE_POLYLINE, polylineOptions);
                        }
                    }
                }
            } else {
                /* draw markers for pois and generic objects in detailed */
                if (latitude != 0d && longitude != 0d) {

                    // Only the lower corner of the box is set; this branch sends no polyline, so
                    // the box is never used for a camera fit and onPostExecute zooms to the marker
                    // instead.
                    minLatitude = latitude;
                    minLongitude = longitude;

                    MarkerOptions tmpMarkerOptions = new MarkerOptions();
                    final Location topLocation = new Location("tourOrPoi");
                    topLocation.setLatitude(latitude);
                    topLocation.setLongitude(longitude);

                    tmpMarkerOptions.title(objectData.getTitle());
                    tmpMarkerOptions.snippet(distancePrefix.concat(" ".concat(GMapFragment.getRoundedDistanceString(currentLocation, topLocation))));
                    tmpMarkerOptions.position(new LatLng(latitude, longitude));
                    tmpMarkerOptions.icon(MarkerIconFactory.newCategoryMarkerIcon(objectData.getIconName()));

                    // Objects with a zero latitude or longitude get no marker.
                    publishProgress(UPDATE_MARKER, tmpMarkerOptions, null);
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(final Object... params) {
            // Runs on the UI thread, where the map may be changed; params[1] is the options and
            // params[2] the object for a marker, or null.
            final int id = (Integer) params[0];

            switch (id) {
            case UPDATE_POLYLINE:
                mPolylines.add(mMap.addPolyline((PolylineOptions) params[1]));
                break;
            case UPDATE_MARKER:
                mMarkers.put(mMap.addMarker((MarkerOptions) params[1]), (TourOrPoi) params[2]);
                break;
            case UPDATE_LAST_POLYLINE:
                mPolylines.add(mMap.addPolyline((PolylineOptions) params[1]));
                // Fits the camera to the box gathered so far with 40 px padding.
                mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(new LatLngBounds(new LatLng(minLatitude, minLongitude), new LatLng(maxLatitude, maxLongitude)),
                        40));

                break;
            default:
                break;
            }
        }

        @Override
        protected void onPostExecute(final Object result) {
            // With markers but no polylines, e.g. a single POI, the camera zooms to one marker at
            // 15; with several markers HashMap order decides which one.
            mProgressBar.setVisibility(View.GONE);

            /* maybe there were only poi or tracking details available */
            // when we have no polylines inserted, just zoom to marker
            if (mPolylines.size() == 0 && mMarkers.size() >= 1) {
                final Marker marker = mMarkers.keySet().iterator().next();
                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(marker.getPosition().latitude, marker.getPosition().longitude), 15));
            }

        }
    }

    /**
     * Nothing happens mid-drag; the route is only recomputed on drag end.
     */
    @Override
    public void onMarkerDrag(final Marker marker) {
    }

    @Override
    public void onMarkerDragEnd(final Marker marker) {
        // The info window would show the old address, so it is closed before the route is
        // recomputed.
        marker.hideInfoWindow();

        final Location l = new Location("TMP");
        l.setLatitude(marker.getPosition().latitude);
        l.setLongitude(marker.getPosition().longitude);

        // The marker's letter names the item to move; the task geocodes the new position and
        // refreshes the legs.
        new LoadRoutingTask().executeWrapped(LoadRoutingTask.TYPE_UPDATE_NEW_OR_MOVED_ITEM, marker.getTitle(), l);
    }

    @Override
    public void onMarkerDragStart(final Marker marker) {
        if (mVibrator != null) {
            // Short vibration to confirm that the drag has started.
            mVibrator.vibrate(200);
        }
    }

    @Override
    public void onMapLongClick(final LatLng point) {
        if (mVibrator != null) {
            mVibrator.vibrate(200);
        }
        final Location location = new Location("TMP");
        location.setLatitude(point.latitude);
        location.setLongitude(point.longitude);

        // The new waypoint's letter follows the current item count: with 2 items the new marker is
        // "C", which the task then appends as item 2.
        char letter = LoadRoutingTask.START_VALUE;
        letter += RoutingContainer.instance().getItemsSize();

        MarkerOptions markerOptions = new MarkerOptions();

        final String title = Character.toString(letter);
        markerOptions.title(title);
        markerOptions.position(point);

        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(MarkerIconFactory.newRoutingMarkerIcon(title)));
        markerOptions.draggable(true);

        // The marker is shown at once; the task later fills in its address and draws the route.
        mMarkers.put(mMap.addMarker(markerOptions), null);

        new LoadRoutingTask().executeWrapped(LoadRoutingTask.TYPE_UPDATE_NEW_OR_MOVED_ITEM, title, location);
    }

    @Override
    public View getInfoContents(final Marker marker) {
        final RelativeLayout layout = (RelativeLayout) LayoutInflater.from(getActivity()).inflate(R.layout.gmap_routing_infowindow, null);

        final TextView title = (TextView) layout.findViewById(R.id.routingInfoWindowTitle);
        title.setText(marker.getTitle());

        final TextView description = (TextView) layout.findViewById(R.id.routingInfoWindowDescription);
        description.setText(marker.getSnippet());

        // Step markers, whose titles start with a space, have no delete button; only waypoints can
        // be removed by clicking their info window.
        if (marker.getTitle().charAt(0) == ' ') {
            final ImageView deleteButton = (ImageView) layout.findViewById(R.id.routingInfoWindowDelete);
            deleteButton.setVisibility(View.GONE);
        }

        return layout;
    }

    @Override
    public View getInfoWindow(final Marker marker) {
        if (marker.getTitle().equals("")) {
            return LayoutInflater.from(getActivity()).inflate(R.layout.empty_view, null);
        } else {
            return null;
        }
    }

    @Override
    public IDetailListFragment.DetailListTabType getTabType() {
        return IDetailListFragment.DetailListTabType.MAP;
    }

    /* methods for tracking inteface */

    @Override
    public void onRecordingStatusChanged(final TrackRecorder.RecordingStatus newStatus) {
        // Button visibility per state: STARTED shows pause, PAUSED shows stop and resume, STOPPED
        // shows start. Image and waypoint buttons turn on once a track point exists and off after
        // stopping.
        switch (newStatus) {
        case STARTED:
            mBtnTRStart.setVisibility(View.GONE);
            mBtnTRPause.setVisibility(View.VISIBLE);
            mBtnTRStop.setVisibility(View.GONE);
            mBtnTRResume.setVisibility(View.GONE);

            // A recording that has just started has no point yet; onNewTrackPoint enables the
            // buttons when the first point arrives.
            if (mTrackRecorder.getLastTrackPoint() != null) {
                mBtnTRAddImage.setEnabled(true);
                mBtnTRAddWaypoint.setEnabled(true);
            }
            break;
        case PAUSED:
            mBtnTRStart.setVisibility(View.GONE);
            mBtnTRPause.setVisibility(View.GONE);
            mBtnTRStop.setVisibility(View.VISIBLE);
            mBtnTRResume.setVisibility(View.VISIBLE);
            break;
        case STOPPED:
            mBtnTRStart.setVisibility(View.VISIBLE);
            mBtnTRPause.setVisibility(View.GONE);
            mBtnTRStop.setVisibility(View.GONE);
            mBtnTRResume.setVisibility(View.GONE);

            mBtnTRAddImage.setEnabled(false);
            mBtnTRAddWaypoint.setEnabled(false);
            break;
        }
    }

    @Override
    public void onTick(final int passedSeconds) {
        // The callback runs on the recorder's thread, while views must be updated on the UI
        // thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showTrackingInfoBar();
            }
        });
    }

    /* methods for tracking interface */

    @Override
    public void onNewTrackData(final GPXTrack newTrackData) {
        /* start displaying a new Trackdetail */

        if ((newTrackData != null)
                && ((mLoadDetailsTask == null) || (mLoadDetailsTask.getStatus() != AsyncTask.Status.RUNNING) || mLoadDetailsTask.isCancelled())) {
            for (final Polyline polyline : mPolylines) {
                polyline.remove();
            }
            mPolylines.clear();

            for (final Marker marker : mMarkers.keySet()) {
                marker.remove();
            }
            mMarkers.clear();

            Log.e(getClass(), "onNewTrackData()");
            // Same gate as onNewDetailedData: new track data is dropped while a load is running.
            // The track then goes through LoadDetailsTask like other detail data.
            mLoadDetailsTask = new LoadDetailsTask();
            mLoadDetailsTask.executeWrapped(newTrackData);
        }
    }

    @Override
    public void onNewTrackPoint(final Vector<Location> trackPoints, final Location newTrackPoint) {
        /* update the current track on new track points. only used when tracking is active. */
        if (trackPoints.size() == 1) {
            // The first point of a recording enables the image and waypoint buttons.
            mBtnTRAddImage.setEnabled(true);
            mBtnTRAddWaypoint.setEnabled(true);
        }

        final ArrayList<LatLng> latLngs = new ArrayList<LatLng>();

        for (final Location l : trackPoints) {
            latLngs.add(new LatLng(l.getLatitude(), l.getLongitude()));
        }

        // The first polyline is reused for the live track and gets the full point list each time;
        // with no polyline on the map nothing is drawn.
        if (mPolylines.size() > 0) {
            mPolylines.get(0).setPoints(latLngs);
            mPolylines.get(0).setVisible(true);
        }
    }

    @Override
    public boolean onMarkerClick(final Marker marker) {
        boolean handled = false;
        if (mSupportsClustering) {
            // Markers with neither title nor snippet are zoomed into by one level over 200 ms and
            // the default handling is skipped; all others keep it.
            if ((marker.getTitle() == null) && (marker.getSnippet() == null)) {
                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), mMap.getCameraPosition().zoom + 1), 200, null);
                handled = true;
            }
        }
        return handled;
    }

    @Override
    public boolean onCreateActionMode(final ActionMode mode, final Menu menu) {
        // Shows the save action while the saving view is visible.
        mode.getMenuInflater().inflate(R.menu.mapactivity_actionmode_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(final ActionMode mode, final Menu menu) {
        // Returning false tells the framework the menu was not changed.
        return false;
    }

    @Override
    public boolean onActionItemClicked(final ActionMode mode, final MenuItem item) {
        // Save passes the area from the saving view to the parent GMapFragment for offline saving;
        // any item then closes the mode, which runs disableActionMode via onDestroyActionMode.
        if (item.getItemId() == R.id.mapactivity_actionmode_save) {
            final LatLngBounds bounds = ((MapSavingView) mode.getTag()).getSavingArea();
            ((GMapFragment) getParentFragment()).startOfflineSaving(bounds);
        }
        // stop here
        mode.finish();
        return true;
    }

    @Override
    public void onDestroyActionMode(final ActionMode mode) {
        // Runs however the mode ends, so the saving view is removed and the map controls come
        // back.
        disableActionMode();
    }
}
