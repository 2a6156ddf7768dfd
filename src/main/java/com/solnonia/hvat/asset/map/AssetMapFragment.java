/*
 * Shows fleet data for one selected day on a Google map: asset paths and way points built from
 * position facts, alert markers from asset events, and zone polygons. The flow starts in onCreate,
 * which loads saved toggles and starts a sync, and continues in onCreateView, which restores the
 * camera, checks Play services and OpenGL, and asks for the map asynchronously. Once the map is
 * ready, four cursor loaders start, and onLoadFinished sends each result to a draw method that
 * first erases that layer's previous overlays. Menu toggles only change overlay visibility. A
 * date-preference change restarts the date-bound loaders, and a handler message loop requests a
 * new sync at the user's update interval while the fragment is resumed.
 */
package com.solnonia.hvat.asset.map;

import android.app.ActionBar;
import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.content.SharedPreferences;
import android.content.pm.FeatureInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.LongSparseArray;
import android.text.format.DateFormat;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import org.locationtech.jts.geom.Coordinate;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.solnonia.hos.duration.TimeUtils;
import com.solnonia.model.OnUserPreferenceChangeListener;
import com.solnonia.vtlib.AppResources;
import com.solnonia.vtlib.model.impl.AssetEvent;
import com.solnonia.vtlib.model.impl.Zone;
import com.solnonia.vtlib.permission.PermissionGroup;
import com.solnonia.vtlib.permission.PermissionRequester;
import com.solnonia.vtlib.provider.VtContract;
import com.solnonia.vtlib.provider.adapters.AssetEventDbAdapter;
import com.solnonia.vtlib.provider.adapters.ZoneDbAdapter;
import com.solnonia.vtlib.sync.model.SyncObjectType;
import com.solnonia.vtlib.sync.model.SyncType;
import com.solnonia.vtlib.sync.syncadapter.SyncManager;
import com.solnonia.vtlib.util.BaseFragment;
import com.solnonia.vtlib.util.DateRequestFormatter;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;

/**
 * The asset map fragment.
 */
@Deprecated
public class AssetMapFragment extends BaseFragment
        implements ActionBar.OnNavigationListener, LoaderManager.LoaderCallbacks<Cursor>, Handler.Callback {

    private static final String TAG = "a";
    private static final String PREFS_NAME_KEY = "com.solnonia.hvat.AssetMap.ASSET_MAP_PREFS";
    private static final String SHOW_ALERTS_KEY = "com.solnonia.HVAT.AssetMap.AssetMapActivity.SHOW_ALERTS";
    private static final String SHOW_ASSET_PATHS_KEY =
            "com.solnonia.HVAT.AssetMap.AssetMapActivity.SHOW_ASSET_PATHS";
    private static final String SHOW_LOCATION_KEY = "com.solnonia.HVAT.AssetMap.AssetMapActivity.SHOW_LOCATION";
    private static final String SHOW_WAY_POINTS_KEY =
            "com.solnonia.HVAT.AssetMap.AssetMapActivity.SHOW_WAY_POINTS";
    private static final String SHOW_ZONES_KEY = "com.solnonia.HVAT.AssetMap.AssetMapActivity.SHOW_ZONES";
    private static final String MAP_TYPE_KEY = "com.solnonia.HVAT.AssetMap.AssetMapActivity.MAP_TYPE_INDEX";
    private static final String WAY_POINT_STYLE_KEY =
            "com.solnonia.HVAT.AssetMap.AssetMapActivity.WAY_POINT_STYLE";
    private static final String MAP_CENTER_LAT_KEY =
            "com.solnonia.HVAT.AssetMap.AssetMapActivity.MAP_CENTER_LAT";
    private static final String MAP_CENTER_LNG_KEY =
            "com.solnonia.HVAT.AssetMap.AssetMapActivity.MAP_CENTER_LNG";
    private static final String ZOOM_LEVEL_KEY = "com.solnonia.HVAT.AssetMap.AssetMapActivity.ZOOM_LEVEL";
    private static final String UNIT_OF_DISTANCE_KEY =
            "com.solnonia.HVAT.AssetMap.AssetMapActivity.UNIT_OF_DISTANCE";

    /**
     * Loader ids, used both to start loaders and to route results in dispatchLoadResult; the fact
     * loader feeds two layers, paths and way points.
     */
    private static final int ASSET_LOADER_ID = 0;
    private static final int EVENT_LOADER_ID = 1;
    private static final int FACT_LOADER_ID = 2;
    private static final int ZONE_LOADER_ID = 3;

    /**
     * Indexed by mapTypeIndex, so the order 0 normal, 1 hybrid, 2 satellite, 3 terrain must match
     * the four map-type branches in onOptionsItemSelected.
     */
    private static final int[] MAP_TYPES = new int[]{
            GoogleMap.MAP_TYPE_NORMAL,
            GoogleMap.MAP_TYPE_HYBRID,
            GoogleMap.MAP_TYPE_SATELLITE,
            GoogleMap.MAP_TYPE_TERRAIN};

    /**
     * Stays null until getMapAsync delivers the map; the loaders start only after that, so the
     * draw methods can use it without a check.
     */
    private GoogleMap googleMap;
    private TextView dateText;
    private SyncManager syncRequester;
    private SharedPreferences prefs;
    /**
     * Kept from onCreateOptionsMenu so the sync receiver and refresh helpers can swap the refresh
     * item's action view; it is null until the menu is first built.
     */
    private Menu optionsMenu;
    private AssetEventDbAdapter assetEventDao;
    private ZoneDbAdapter zoneDao;

    /**
     * Each icon stays null when MapsInitializer does not report success in onCreate.
     */
    private BitmapDescriptor diamondIcon;
    private BitmapDescriptor flagIcon;
    private BitmapDescriptor arrowIcon;
    private BitmapDescriptor alertIcon;

    /**
     * Persisted display state: loaded from SharedPreferences in onCreate, written back in onPause,
     * and mirrored as menu check marks in onPrepareOptionsMenu.
     */
    private int mapTypeIndex;
    private boolean showAlerts = true;
    private boolean showAssetPaths;
    private boolean showMyLocation = true;
    private boolean showWayPoints;
    private boolean showZones = true;
    /**
     * Both fields are set by restoreMapState before the map exists and then used once for the
     * camera when the map becomes ready.
     */
    private LatLng mapCenter;
    private float zoomLevel;
    private WayPointStyle wayPointStyle;
    private String distanceUnit = "MPH";

    /**
     * Uses this fragment's handleMessage as its callback, which is the periodic sync loop.
     */
    private Handler refreshHandler = new Handler(this);
    /**
     * Overlay registries, one for each layer, so every layer can be erased before a redraw or
     * shown and hidden by a menu toggle. assetPaths is keyed by asset id, and zonePolygons by zone
     * local id.
     */
    private LongSparseArray<Marker> locationMarkers = new LongSparseArray<>();
    private List<Marker> eventMarkers = new ArrayList<>();
    private LongSparseArray<Polyline> assetPaths = new LongSparseArray<>();
    private List<Marker> wayPointMarkers = new ArrayList<>();
    private LongSparseArray<Polygon> zonePolygons = new LongSparseArray<>();
    /**
     * Retained across configuration changes along with the fragment, so onCreateView may find it
     * still attached to an earlier parent.
     */
    View rootView;


    /**
     * Follows sync broadcasts for whole-account syncs only. A start shows the progress spinner. A
     * cancel, completion or timeout hides it and then refreshes the header date.
     */
    private BroadcastReceiver syncReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String syncType =
                    intent.getStringExtra("com.solnonia.vtlib.EXTRA_SYNC_OBJECT_TYPE");
            // A missing extra gives null, and equalsIgnoreCase(null) returns false, so such
            // broadcasts are ignored as well.
            if (!SyncObjectType.ALL.getKey().equalsIgnoreCase(syncType))
                return;

            // The STARTING case returns early and leaves the date text alone; the other three
            // actions break out of the switch and fall through to the date refresh.
            switch (intent.getAction()) {
                case "com.solnonia.vtlib.EXTRA_SYNC_REQUEST_STARTING":
                    showRefreshIndicator();
                    return;

                case "com.solnonia.vtlib.EXTRA_SYNC_REQUEST_CANCELLED":
                case "com.solnonia.vtlib.EXTRA_SYNC_REQUEST_COMPLETED":
                case "com.solnonia.vtlib.EXTRA_SYNC_REQUEST_TIMEOUT":
                    hideRefreshIndicator();
                    break;
            }

            // set the header's date field to the day the map shows: today or the selected date
            DateRequestFormatter.setDateText(dateText, getUserPreferences(), getUserPreferences().getUseDataDateCurrentDay()
                    ? DateTime.now() : getUserPreferences().getDataDate());
        }
    };

    /**
     * Chooses which icon drawWayPoints uses. Only ARROW also rotates each marker toward the next
     * fact.
     */
    private enum WayPointStyle {ARROW, DIAMOND, FLAG}

    private final int maxEvents = 40;

    /**
     * Only the data-date and use-current-day preferences matter here, because just the event and
     * fact selections depend on the date; the asset and zone loaders are left running. isAdded
     * guards against getString and the loader manager being used while the fragment is detached.
     */
    private OnUserPreferenceChangeListener preferenceListener = key -> {
        if (isAdded()
                && (key.equals(getString(AppResources.StringResources.preference_data_date_key))
                || key.equals(getString(AppResources.StringResources.preference_data_use_current_day_key)))) {
            // A new sync is requested as well, so data for a newly chosen day can arrive; the
            // restarted loaders then query the new day range.
            syncRequester.requestAllSync(SyncType.INCREMENTAL_SYNC, getUserSession());
            getLoaderManager().restartLoader(EVENT_LOADER_ID, null, this);
            getLoaderManager().restartLoader(FACT_LOADER_ID, null, this);
        }
    };

    /**
     * The argument bundle stays empty; the fragment takes its start-up state from preferences, the
     * saved state or the host activity's intent instead.
     */
    public static AssetMapFragment newInstance() {
        Bundle args = new Bundle();
        AssetMapFragment fragment = new AssetMapFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Returns the device's OpenGL ES major version, falling back to 1 when it can't be found.
     * checkGooglePlayServices needs a result of 2 or more before it shows a map.
     */
    private static int getOpenGlVersion(Context context) {

        FeatureInfo[] infos = context.getPackageManager().getSystemAvailableFeatures();
        if (infos != null && infos.length > 0) {
            // The first feature without a name carries the OpenGL ES version.
            for (FeatureInfo info : infos) {
                // Android reports the OpenGL ES version as the system feature whose name is null.
                // A zero reqGlEsVersion on that entry also counts as version 1.
                if (info.name == null) {
                    if (info.reqGlEsVersion != 0) {
                        return getGlMajorVersion(info.reqGlEsVersion);
                    }
                    return 1;
                }
            }
        }

        return 1;
    }

    /**
     * The packed OpenGL ES version keeps the major number in the upper 16 bits, so 0x00030001
     * gives (0x00030001 & 0xFFFF0000) >> 16 = 3.
     */
    private static int getGlMajorVersion(final int hexGlVersion) {
        return (hexGlVersion & 0xFFFF0000) >> 16;
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);

        // Retain this fragment across configuration changes.
        setRetainInstance(true);
    }

    /**
     * Runs once for a retained instance. It sets up icons, data adapters and sync, registers the
     * preference listener, and loads the persisted display state that restoreMapState and
     * onPrepareOptionsMenu later read.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        int ret = MapsInitializer.initialize(getAppContext());
        // Unless MapsInitializer returns SUCCESS, the icons stay null, and markers built
        // with a null icon use the default marker.
        if (ret == ConnectionResult.SUCCESS) {
            diamondIcon = BitmapDescriptorFactory.fromResource(AppResources.DrawableIds.way_point_diamond);
            flagIcon = BitmapDescriptorFactory.fromResource(AppResources.DrawableIds.way_point_flag);
            arrowIcon = BitmapDescriptorFactory.fromResource(AppResources.DrawableIds.way_point_arrow);
            alertIcon = BitmapDescriptorFactory.fromResource(AppResources.DrawableIds.vt_alert);
        }

        assetEventDao = getApplicationComponent().getAssetEventDbAdapter();
        zoneDao = getApplicationComponent().getZoneDbAdapter();
        syncRequester = getApplicationComponent().getSyncManager();
        // Starts an incremental sync right away, so the loaders started later are likely to see
        // fresh rows.
        syncRequester.requestAllSync(SyncType.INCREMENTAL_SYNC, getUserSession());

        // Matched by removeUserPrefChangeListener in onDestroy, which keeps registration tied to
        // the fragment's lifetime rather than its view.
        getUserPreferences().addUserPrefChangeListener(preferenceListener);

        // Load Preferences
        prefs = getActivity().getSharedPreferences(PREFS_NAME_KEY, Activity.MODE_PRIVATE);
        showAlerts = prefs.getBoolean(SHOW_ALERTS_KEY, showAlerts);
        showAssetPaths = prefs.getBoolean(SHOW_ASSET_PATHS_KEY, showAssetPaths);
        showMyLocation = prefs.getBoolean(SHOW_LOCATION_KEY, showMyLocation);
        showWayPoints = prefs.getBoolean(SHOW_WAY_POINTS_KEY, showWayPoints);
        showZones = prefs.getBoolean(SHOW_ZONES_KEY, showZones);
        // mapTypeIndex must stay within 0..3 because it indexes MAP_TYPES directly when the map
        // becomes ready.
        mapTypeIndex = prefs.getInt(MAP_TYPE_KEY, 0);
        // valueOf throws if the stored string is not a WayPointStyle constant; the saved value
        // always comes from wayPointStyle.name() in onPause.
        wayPointStyle =
                WayPointStyle.valueOf(prefs.getString(WAY_POINT_STYLE_KEY, WayPointStyle.ARROW.name()));
    }

    /**
     * Builds or rebuilds the view each time the view is created. Because the instance is retained,
     * fields such as the overlay registries and googleMap can still hold values from the previous
     * view when this runs.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        // Detach a previously inflated view from its old parent.
        if (rootView != null) {
            // A view can have only one parent, so the retained root is detached before the new
            // container gets a view.
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        }
        try {
            rootView = inflater.inflate(AppResources.Layout.asset_map_activity, container, false);
        } catch (InflateException inflateException) {
            // Ignored; the previous view is kept.
        }

        // Needs prefs, which onCreate has already loaded, for the fallback case.
        restoreMapState(savedInstanceState);

        dateText = (TextView) rootView.findViewById(AppResources.ViewIds.tvSelectedDate);

        // If Play services or OpenGL ES 2 is missing, no map is requested and no loader starts, so
        // the layout is shown without data.
        if (checkGooglePlayServices()) {
            // Loaders start only once the map exists, because every draw method writes to
            // googleMap. initLoader reuses a running loader, so a recreated view receives the last
            // result again. The fact loader is also restarted when the way-point style or a date
            // preference changes.
            getMapFragment().getMapAsync(map -> {
                googleMap = map;

                // Restores the saved map type, map controls and camera before any overlay is
                // drawn.
                googleMap.setMapType(MAP_TYPES[mapTypeIndex]);
                configureUiSettings();

                CameraPosition cameraPosition =
                        new CameraPosition.Builder().target(mapCenter).zoom(zoomLevel).build();
                googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

                // setMyLocationEnabled is called only when location permission is held; without it
                // the blue-dot layer stays off whatever showMyLocation says.
                if (PermissionRequester.isGranted(getAppContext(), PermissionGroup.Location)) {
                    googleMap.setMyLocationEnabled(showMyLocation);
                }

                clearLocationMarkers();

                // initLoader reuses a running loader for the same id, so after a view rebuild the
                // cached cursors are delivered again and redrawn.
                getLoaderManager().initLoader(ASSET_LOADER_ID, null, this);
                getLoaderManager().initLoader(EVENT_LOADER_ID, null, this);
                getLoaderManager().initLoader(FACT_LOADER_ID, null, this);
                getLoaderManager().initLoader(ZONE_LOADER_ID, null, this);
            });
        }

        return rootView;
    }

    /**
     * Looks for the map in the activity's fragment manager first, then among child fragments. The
     * cast gives null when neither finds it.
     */
    private MapFragment getMapFragment() {
        Fragment fragment = getFragmentManager().findFragmentById(AppResources.ViewIds.map);
        if (fragment == null) {
            fragment = getChildFragmentManager().findFragmentById(AppResources.ViewIds.map);
        }
        return (MapFragment) fragment;
    }

    /**
     * Picks the camera start with a set order of precedence: saved instance state, then explicit
     * map-centre extras on the host activity's intent, then persisted preferences with their
     * defaults.
     */
    private void restoreMapState(Bundle savedInstanceState) {
        Intent intent = getActivity().getIntent();
        Bundle intentExtras = intent.getExtras();
        double centerLat, centerLng;
        if (savedInstanceState != null) {
            centerLat = savedInstanceState.getFloat(MAP_CENTER_LAT_KEY);
            centerLng = savedInstanceState.getFloat(MAP_CENTER_LNG_KEY);
            zoomLevel = savedInstanceState.getFloat(ZOOM_LEVEL_KEY);
        } else if (intentExtras != null && (intentExtras.get(MAP_CENTER_LAT_KEY) != null
                || intentExtras.get(MAP_CENTER_LNG_KEY) != null)) {
            // Coming from an intent, the camera zooms to a fixed 15 on the given point. An extra
            // marking an alert location also forces the alert layer on, so the target marker can
            // be seen.
            centerLat = intentExtras.getFloat(MAP_CENTER_LAT_KEY, 0);
            centerLng = intentExtras.getFloat(MAP_CENTER_LNG_KEY, 0);
            zoomLevel = 15.0f;
            if (intentExtras.getBoolean("com.solnonia.HVAT.Alerts.AlertActivity.HasAlertLoc", false)) {
                showAlerts = true;
            }
        } else {
            // Load Preferences
            centerLat = prefs.getFloat(MAP_CENTER_LAT_KEY, 41.9f);
            // Without saved values the defaults are latitude 41.9, longitude -87.3 and zoom 1.0,
            // which shows nearly the whole world.
            centerLng = prefs.getFloat(MAP_CENTER_LNG_KEY, -87.3f);
            zoomLevel = prefs.getFloat(ZOOM_LEVEL_KEY, 1.0f);
        }
        // The centre goes through float storage in every branch, so it keeps only float precision.
        mapCenter = new LatLng(centerLat, centerLng);
    }

    /**
     * Removes every location marker from the map and empties the registry; an empty registry makes
     * this a no-op.
     */
    private void clearLocationMarkers() {
        for (int i = 0; i < locationMarkers.size(); i++) {
            Marker locationMarker = locationMarkers.valueAt(i);
            locationMarker.remove();
        }
        locationMarkers.clear();
    }

    /**
     * Enables zoom, compass, location button, scroll, zoom and tilt gestures, but turns rotation
     * off, so north stays up.
     */
    private void configureUiSettings() {
        UiSettings uiSettings = googleMap.getUiSettings();
        uiSettings.setZoomControlsEnabled(true);
        uiSettings.setCompassEnabled(true);
        uiSettings.setMyLocationButtonEnabled(true);
        uiSettings.setScrollGesturesEnabled(true);
        uiSettings.setZoomGesturesEnabled(true);
        uiSettings.setTiltGesturesEnabled(true);
        uiSettings.setRotateGesturesEnabled(false);
    }

    /**
     * Paired with onPause. It brings the spinner up to date, listens for sync broadcasts, reloads
     * the distance unit and restarts the timed sync.
     */
    @Override
    public void onResume() {
        super.onResume();

        // A sync may have started or finished while paused, when the receiver was not registered,
        // so the spinner is set from the sync manager's pending state.
        syncRefreshIndicator();

        // Register broadcast receivers
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.solnonia.vtlib.EXTRA_SYNC_REQUEST_STARTING");
        filter.addAction("com.solnonia.vtlib.EXTRA_SYNC_REQUEST_COMPLETED");
        filter.addAction("com.solnonia.vtlib.EXTRA_SYNC_REQUEST_CANCELLED");
        filter.addAction("com.solnonia.vtlib.EXTRA_SYNC_REQUEST_TIMEOUT");
        LocalBroadcastManager.getInstance(getAppContext()).registerReceiver(syncReceiver, filter);

        distanceUnit = prefs.getString(UNIT_OF_DISTANCE_KEY, distanceUnit);

        // Any earlier message is cleared before a new one is queued, so only one refresh cycle
        // runs at a time.
        scheduleAutoRefresh();
    }

    /**
     * Undoes onResume in reverse: it stops broadcasts, saves display state and stops the timed
     * sync, so no sync is requested while the fragment is in the background.
     */
    @Override
    public void onPause() {
        super.onPause();

        LocalBroadcastManager.getInstance(getAppContext()).unregisterReceiver(syncReceiver);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(SHOW_ALERTS_KEY, showAlerts);
        editor.putBoolean(SHOW_ASSET_PATHS_KEY, showAssetPaths);
        editor.putBoolean(SHOW_LOCATION_KEY, showMyLocation);
        editor.putBoolean(SHOW_WAY_POINTS_KEY, showWayPoints);
        editor.putBoolean(SHOW_ZONES_KEY, showZones);
        // The camera is saved only when a map exists. Otherwise the values persisted earlier stay
        // as they were.
        if (googleMap != null) {
            editor.putFloat(MAP_CENTER_LNG_KEY, (float) googleMap.getCameraPosition().target.longitude);
            editor.putFloat(MAP_CENTER_LAT_KEY, (float) googleMap.getCameraPosition().target.latitude);
            editor.putFloat(ZOOM_LEVEL_KEY, googleMap.getCameraPosition().zoom);
        }
        editor.putInt(MAP_TYPE_KEY, mapTypeIndex);
        editor.putString(WAY_POINT_STYLE_KEY, wayPointStyle.name());

        // commit writes synchronously, so the saved values are on disk before the fragment goes
        // further toward stopping.
        editor.commit();

        cancelAutoRefresh();
    }

    /**
     * Saves only the camera. restoreMapState gives these values priority over intent extras and
     * preferences when the fragment is rebuilt.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (googleMap != null) {
            outState.putFloat(MAP_CENTER_LNG_KEY, (float) googleMap.getCameraPosition().target.longitude);
            outState.putFloat(MAP_CENTER_LAT_KEY, (float) googleMap.getCameraPosition().target.latitude);
            outState.putFloat(ZOOM_LEVEL_KEY, googleMap.getCameraPosition().zoom);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getUserPreferences().removeUserPrefChangeListener(preferenceListener);
    }

    /**
     * Removes the map fragment from the activity's fragment manager, if it is resumed, before this
     * view is torn down. The isResumed call needs getMapFragment to have found a map here.
     */
    @Override
    public void onDestroyView() {
        MapFragment f = getMapFragment();
        if (f.isResumed()) {
            getFragmentManager().beginTransaction().remove(f).commit();
        }
        super.onDestroyView();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Kept for the refresh spinner helpers, which find the refresh item through this
        // reference.
        optionsMenu = menu;

        super.onCreateOptionsMenu(menu, inflater);

        // Calls onPrepareOptionsMenu directly so the check marks match the loaded state as soon as
        // the menu is built.
        onPrepareOptionsMenu(menu);
    }

    /**
     * Does nothing until the map is ready, so before that the map items keep the visibility and
     * checks set in the menu resource.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        if (googleMap != null) {
            menu.findItem(AppResources.ViewIds.menu_assetmap).setVisible(true);

            MenuItem mapType = menu.findItem(AppResources.ViewIds.mapType);
            mapType.setVisible(true);

            // Set checks based on user preferences
            // Alerts
            menu.findItem(AppResources.ViewIds.menu_show_alerts).setChecked(showAlerts);

            // My Location
            menu.findItem(AppResources.ViewIds.menu_my_location).setChecked(showMyLocation);

            // Asset Paths
            menu.findItem(AppResources.ViewIds.menu_show_asset_paths).setChecked(showAssetPaths);

            // Way Points
            menu.findItem(AppResources.ViewIds.menu_show_way_points).setChecked(showWayPoints);

            // Zones
            menu.findItem(AppResources.ViewIds.menu_show_zones).setChecked(showZones);

            // In landscape there is room on the action bar, so the map and settings items are
            // always shown there instead of in the overflow.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                menu.findItem(AppResources.ViewIds.menu_assetmap).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menu.findItem(AppResources.ViewIds.menu_settings).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }

            // Way Points Style
            menu.findItem(AppResources.ViewIds.menu_way_point_arrow).setChecked(wayPointStyle == WayPointStyle.ARROW);
            menu.findItem(AppResources.ViewIds.menu_way_point_diamond).setChecked(wayPointStyle == WayPointStyle.DIAMOND);
            menu.findItem(AppResources.ViewIds.menu_way_point_flag).setChecked(wayPointStyle == WayPointStyle.FLAG);
        }
    }

    /**
     * Consumes every navigation selection without acting on it.
     */
    @Override
    public boolean onNavigationItemSelected(int position, long itemId) {
        return true;
    }

    /**
     * Changes the live map and the index together, so onPause saves the type now shown.
     */
    private void setMapType(int type, int index) {
        googleMap.setMapType(type);
        mapTypeIndex = index;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Opening the map-type submenu re-syncs its radio checks: all four are cleared, then the
        // one for mapTypeIndex is set. For example, index 2 checks satellite. An index outside
        // 0..3 leaves none checked.
        if (item.getItemId() == AppResources.ViewIds.mapType) {
            Menu menu = item.getSubMenu();
            menu.findItem(AppResources.ViewIds.mapType_normal).setChecked(false);
            menu.findItem(AppResources.ViewIds.mapType_hybrid).setChecked(false);
            menu.findItem(AppResources.ViewIds.mapType_satellite).setChecked(false);
            menu.findItem(AppResources.ViewIds.mapType_terrain).setChecked(false);
            int id;
            if (mapTypeIndex == 0) {
                id = AppResources.ViewIds.mapType_normal;
            } else if (mapTypeIndex == 1) {
                id = AppResources.ViewIds.mapType_hybrid;
            } else if (mapTypeIndex == 2) {
                id = AppResources.ViewIds.mapType_satellite;
            } else if (mapTypeIndex == 3) {
                id = AppResources.ViewIds.mapType_terrain;
            } else {
                return true;
            }
            menu.findItem(id).setChecked(true);
            return true;

            // When user selects Map Type from menu
        } else if (item.getItemId() == AppResources.ViewIds.mapType_normal) {
            setMapType(MAP_TYPES[0], 0);
            return true;
        } else if (item.getItemId() == AppResources.ViewIds.mapType_hybrid) {
            setMapType(MAP_TYPES[1], 1);
            return true;
        } else if (item.getItemId() == AppResources.ViewIds.mapType_satellite) {
            setMapType(MAP_TYPES[2], 2);
            return true;
        } else if (item.getItemId() == AppResources.ViewIds.mapType_terrain) {
            setMapType(MAP_TYPES[3], 3);
            return true;

            // Toggle Alerts
        } else if (item.getItemId() == AppResources.ViewIds.menu_show_alerts) {
            // Each toggle takes its new value as the opposite of the item's current check, then
            // changes only the visibility of existing overlays, with no reload.
            showAlerts = !item.isChecked();
            item.setChecked(showAlerts);
            updateEventMarkerVisibility();
            return true;

            // Toggle My Location
        } else if (item.getItemId() == AppResources.ViewIds.menu_my_location) {
            // The flag always changes, but the map layer follows only while location permission is
            // held.
            showMyLocation = !item.isChecked();
            item.setChecked(showMyLocation);

            if (PermissionRequester.isGranted(getAppContext(), PermissionGroup.Location)) {
                googleMap.setMyLocationEnabled(showMyLocation);
            }

            return true;

            // Toggle Asset Paths
        } else if (item.getItemId() == AppResources.ViewIds.menu_show_asset_paths) {
            showAssetPaths = !item.isChecked();
            item.setChecked(showAssetPaths);
            updateAssetPathVisibility();
            return true;

            // Toggle Way Points
        } else if (item.getItemId() == AppResources.ViewIds.menu_show_way_points) {
            showWayPoints = !item.isChecked();
            item.setChecked(showWayPoints);
            updateWayPointVisibility();
            return true;

            // Toggle Zones
        } else if (item.getItemId() == AppResources.ViewIds.menu_show_zones) {
            showZones = !item.isChecked();
            item.setChecked(showZones);
            updateZoneVisibility();
            return true;

            // Choose Way Point Style
        } else if (item.getItemId() == AppResources.ViewIds.menu_way_point_arrow) {
            setWayPointStyle(WayPointStyle.ARROW);
            return true;
        } else if (item.getItemId() == AppResources.ViewIds.menu_way_point_diamond) {
            setWayPointStyle(WayPointStyle.DIAMOND);
            return true;
        } else if (item.getItemId() == AppResources.ViewIds.menu_way_point_flag) {
            setWayPointStyle(WayPointStyle.FLAG);
            return true;

            // Refresh
        } else if (item.getItemId() == AppResources.ViewIds.menu_refresh) {
            // A manual refresh shows the spinner at once, without waiting for the STARTING
            // broadcast, then requests the same incremental sync as the timer.
            showRefreshIndicator();
            syncRequester.requestAllSync(SyncType.INCREMENTAL_SYNC, getUserSession());
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * invalidateOptionsMenu triggers onPrepareOptionsMenu to move the style check mark. Restarting
     * the fact loader redraws both fact layers, so the way points pick up the new icon.
     */
    private void setWayPointStyle(WayPointStyle style) {
        wayPointStyle = style;
        getActivity().invalidateOptionsMenu();
        getLoaderManager().restartLoader(FACT_LOADER_ID, null, this);
    }

    /**
     * Replaces all alert markers with one for each event row whose asset name is not null; rows
     * without an asset name are skipped. Each marker starts visible or hidden according to
     * showAlerts.
     */
    private void showEventMarkers(Cursor cursor) {
        for (Marker marker : eventMarkers) {
            marker.remove();
        }
        eventMarkers.clear();

        // The loop walks from the first row until past the last, so an empty cursor adds no
        // markers.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            AssetEvent assetEvent = assetEventDao.fromCursor(cursor);

            String name = assetEvent.getAssetName();
            if (name != null) {
                MarkerOptions markerOptions = new MarkerOptions()
                        .position(assetEvent.getLatLng())
                        .title(assetEvent.getName())
                        .snippet(assetEvent.getAssetName() + " - " + assetEvent.getDate())
                        .visible(showAlerts)
                        .icon(alertIcon);

                Marker marker = googleMap.addMarker(markerOptions);
                eventMarkers.add(marker);
            }
            cursor.moveToNext();
        }
    }

    /**
     * Changes visibility only, keeping the markers, so toggling needs no new query.
     */
    private void updateEventMarkerVisibility() {
        for (Marker marker : eventMarkers) {
            marker.setVisible(showAlerts);
        }
    }

    /**
     * Draws one blue polyline for each asset from fact rows sorted by asset_id then event_time,
     * using projection columns 0 asset_id, 2 latitude and 3 longitude. An asset with a single fact
     * gets no line and no registry entry.
     */
    private void drawAssetPaths(Cursor cursor) {
        // Erase previous polylines
        for (int i = 0; i < assetPaths.size(); i++) {
            Polyline polyline = assetPaths.valueAt(i);
            polyline.remove();
        }
        assetPaths.clear();

        // Get list of asset paths ordered by asset id and time, truncate each polyline at 1440 points
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            // Each pass of the outer loop starts on the first row of a new asset. The inner loop
            // leaves the cursor on the next asset's first row, or past the end, so the outer loop
            // never advances the cursor itself.
            long assetId = cursor.getLong(0);

            List<LatLng> points = new ArrayList<>();
            points.add(new LatLng(cursor.getDouble(2), cursor.getDouble(3)));
            int i = 0;
            // i counts rows after the first. The first row plus rows while ++i < 1440 (i from 1 to
            // 1439) caps a path at 1440 points. For example, 2000 rows give 1440 points, and the
            // rest are skipped but still read.
            while (cursor.moveToNext() && cursor.getLong(0) == assetId) {
                if (++i < 1440) {
                    points.add(new LatLng(cursor.getDouble(2), cursor.getDouble(3)));
                }
            }

            // A polyline needs at least two points. With zIndex 20 the paths draw above zones,
            // which use zIndex 10.
            if (points.size() > 1) {
                PolylineOptions polylineOptions = new PolylineOptions()
                        .width(5)
                        .color(Color.BLUE)
                        .visible(showAssetPaths)
                        .zIndex(20f);
                polylineOptions.addAll(points);
                Polyline polyline = googleMap.addPolyline(polylineOptions);
                assetPaths.put(assetId, polyline);
            }

        }
    }

    private void updateAssetPathVisibility() {
        for (int i = 0; i < assetPaths.size(); i++) {
            Polyline polyline = assetPaths.valueAt(i);
            polyline.setVisible(showAssetPaths);
        }
    }

    /**
     * Puts a marker at each fact position using the chosen style's icon, with the asset name as
     * title and the fact time as snippet. It reads the same cursor as drawAssetPaths, which runs
     * just before it on the same fact result.
     */
    private void drawWayPoints(Cursor cursor) {
        // Erase previous markers
        for (int i = 0; i < wayPointMarkers.size(); i++) {
            wayPointMarkers.get(i).remove();
        }
        wayPointMarkers.clear();

        // With a null icon, as when MapsInitializer failed, the map falls back to its default
        // marker.
        BitmapDescriptor bitmap = null;
        if (wayPointStyle == WayPointStyle.ARROW) {
            bitmap = arrowIcon;
        } else if (wayPointStyle == WayPointStyle.DIAMOND) {
            bitmap = diamondIcon;
        } else if (wayPointStyle == WayPointStyle.FLAG) {
            bitmap = flagIcon;
        }

        // Get list of "waypoint" markers ordered by asset id, keep at most 1439 for each asset
        cursor.moveToFirst();
        // As in drawAssetPaths, the inner loop leaves the cursor on the next asset's first row.
        // Markers come from the rows reached by moveToNext, so the first row of each asset gives
        // none, and the cap lets through at most 1439 markers for each asset.
        while (!cursor.isAfterLast()) {
            long assetId = cursor.getLong(0);

            int i = 0;
            while (cursor.moveToNext() && cursor.getLong(0) == assetId) {
                if (++i < 1440) {
                    LatLng point = new LatLng(cursor.getDouble(2), cursor.getDouble(3));
                    String name = cursor.getString(1);
                    double rotation = 0;
                    // For arrows the cursor briefly looks at the next row to take its position,
                    // then moves back so the snippet and the inner loop go on from the current
                    // row. On the last row moveToNext fails, the rotation stays 0, and
                    // moveToPrevious returns from past the end to that last row.
                    if (wayPointStyle == WayPointStyle.ARROW) {
                        if (cursor.moveToNext()) {
                            LatLng nextPoint = new LatLng(cursor.getDouble(2), cursor.getDouble(3));
                            double dy = nextPoint.latitude - point.latitude;
                            double dx = nextPoint.longitude - point.longitude;
                            // atan2(dx, dy) measures the angle clockwise from north, matching
                            // marker rotation. For example, a next point due east gives dx > 0 and
                            // dy = 0, so atan2 is pi/2, 90 degrees, and the rotation is 450, the
                            // same heading as 90.
                            rotation = 360 + (Math.atan2(dx, dy) / Math.PI) * 180;
                        }
                        cursor.moveToPrevious();
                    }

                    // buildLastReportSnippet reads column 4 of the current row, which
                    // moveToPrevious has made this point's row again.
                    MarkerOptions markerOptions = new MarkerOptions()
                            .position(new LatLng(point.latitude, point.longitude))
                            .title(name)
                            .snippet(buildLastReportSnippet(cursor))
                            .visible(showWayPoints)
                            .rotation(((float) rotation))
                            .icon(bitmap);

                    Marker marker = googleMap.addMarker(markerOptions);
                    wayPointMarkers.add(marker);
                }
            }
        }
    }

    private void updateWayPointVisibility() {
        for (int i = 0; i < wayPointMarkers.size(); i++) {
            wayPointMarkers.get(i).setVisible(showWayPoints);
        }
    }

    /**
     * Redraws zones by local id. Every zone in the cursor has its old polygon removed and a new
     * one added, and ids that no longer appear in the cursor are removed after the loop. Shape
     * coordinates are read as x = longitude and y = latitude.
     */
    private void drawZones(Cursor cursor) {
        int fillColor = ContextCompat.getColor(getAppContext(), AppResources.ColorIds.zone_fill);
        int strokeColor = ContextCompat.getColor(getAppContext(), AppResources.ColorIds.zone_stroke);

        // Starts with every id drawn now. Each id found in the cursor is struck from this list, so
        // whatever is left at the end is stale.
        List<Long> oldIds = new ArrayList<>(zonePolygons.size());
        for (int i = 0; i < zonePolygons.size(); i++) {
            oldIds.add(zonePolygons.keyAt(i));
        }

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Zone model = zoneDao.fromCursor(cursor);
            long zoneId = model.getLocalId();

            Polygon oldPolygon = zonePolygons.get(zoneId);
            if (oldPolygon != null) {
                // zoneId is a primitive long, so it is boxed and matched through remove(Object),
                // not treated as a list index.
                oldIds.remove(zoneId);
                oldPolygon.remove();
            }

            PolygonOptions polygonOptions = new PolygonOptions()
                    .fillColor(fillColor)
                    .strokeColor(strokeColor)
                    .strokeWidth(3)
                    .visible(showZones)
                    .zIndex(10f);

            // The polygon takes the shape's vertices in their given order. zIndex 10 keeps zones
            // below the paths.
            for (Coordinate point : model.getShape().getCoordinates()) {
                polygonOptions.add(new LatLng(point.y, point.x));
            }

            Polygon polygon = googleMap.addPolygon(polygonOptions);
            zonePolygons.put(zoneId, polygon);

            cursor.moveToNext();
        }

        // remove old zones...
        for (long oldId : oldIds) {
            // Only stale ids reach here, and each was a key in zonePolygons, so get finds a
            // polygon to remove.
            zonePolygons.get(oldId).remove();
            zonePolygons.remove(oldId);
        }
    }

    private void updateZoneVisibility() {
        for (int i = 0; i < zonePolygons.size(); i++) {
            Polygon polygon = zonePolygons.valueAt(i);
            polygon.setVisible(showZones);
        }
    }

    /**
     * Swaps the refresh item's icon for an indeterminate progress view. It does nothing before the
     * menu exists or when the menu has no refresh item.
     */
    private void showRefreshIndicator() {
        MenuItem item = null;
        if (optionsMenu != null) item = optionsMenu.findItem(AppResources.ViewIds.menu_refresh);
        if (item != null)
            item.setActionView(AppResources.Layout.actionbar_indeterminate_progress);
    }

    /**
     * Clears the action view so the refresh item shows its normal icon again. It has the same null
     * guards as showRefreshIndicator.
     */
    private void hideRefreshIndicator() {
        MenuItem item = null;
        if (optionsMenu != null) {
            item = optionsMenu.findItem(AppResources.ViewIds.menu_refresh);
        }
        if (item != null) item.setActionView(null);
    }

    /**
     * The update interval is in seconds, so an interval of 300 gives 300 * 1000 = 300000 ms before
     * the first message. Removing message 0 first keeps a second resume from queuing two cycles.
     */
    private void scheduleAutoRefresh() {
        refreshHandler.removeMessages(0);
        long delay = (getUserPreferences().getApplicationUpdateInterval() * DateTimeConstants.MILLIS_PER_SECOND);
        refreshHandler.sendEmptyMessageDelayed(0, delay);
    }

    /**
     * Clears every pending message and callback on the handler, which ends the loop handleMessage
     * keeps going.
     */
    private void cancelAutoRefresh() {
        refreshHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Sets the spinner from the sync manager's state rather than from broadcasts, which the
     * receiver misses while the fragment is paused.
     */
    private void syncRefreshIndicator() {
        if (syncRequester.hasPendingAllSync(getUserSession())) {
            showRefreshIndicator();
        } else {
            hideRefreshIndicator();
        }
    }

    /**
     * Column 4 is event_time in the fact projection, as epoch milliseconds.
     */
    private String buildLastReportSnippet(Cursor cursor) {
        DateTime lastUpdate = new DateTime(cursor.getLong(4));

        return "Last Report: " + TimeUtils.formatDateTimeShort(lastUpdate);
    }

    /**
     * Each message requests a sync and queues the next one with the current interval, so a changed
     * interval applies from the next cycle. The loop ends only when cancelAutoRefresh removes the
     * pending message.
     */
    @Override
    public boolean handleMessage(Message msg) {

        // Request a new sync
        syncRequester.requestAllSync(SyncType.INCREMENTAL_SYNC, getUserSession());

        long delay = (getUserPreferences().getApplicationUpdateInterval() * DateTimeConstants.MILLIS_PER_SECOND);
        refreshHandler.sendEmptyMessageDelayed(0, delay);

        return true;
    }

    /**
     * Builds each loader's query for the day chosen in preferences, either today or the stored
     * data date. Unknown ids get null.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        DateTime selectedDate = null;
        if (getUserPreferences().getUseDataDateCurrentDay()) {
            selectedDate = DateTime.now();
        } else {
            selectedDate = getUserPreferences().getDataDate();
        }
        // Range covers the whole selected day.
        DateTime endDate = selectedDate.withTimeAtStartOfDay().plusDays(1);
        // The window runs from the selected day's midnight to the next midnight. Any time on, say,
        // the 5th gives 00:00 on the 5th through 00:00 on the 6th, and both bounds are inclusive
        // in the selections.
        DateTime startDate = endDate.minusDays(1);

        switch (id) {

            case ASSET_LOADER_ID:
                return new CursorLoader(getAppContext(), VtContract.Asset2.CONTENT_URI, null, null, null, null);

            case EVENT_LOADER_ID:
                // List of asset events within the selected day
                String eventSelection = startDate.getMillis()
                        + "<=date and date<="
                        + endDate.getMillis();
                // Events are filtered only by date, with no projection or sort order, so
                // showEventMarkers gets every column in provider order.
                return new CursorLoader(getAppContext(),
                        VtContract.AssetEvent2.CONTENT_URI, null, eventSelection, null, null);

            case FACT_LOADER_ID:
                // List of facts ordered by asset id and time
                String factsSelection = startDate.getMillis()
                        + "<=event_time and event_time<="
                        + endDate.getMillis()
                        + " and server_id != 0 and abs(latitude) > 1 and abs(longitude) > 1";

                // The column order sets the indices the draw methods read: 0 asset_id, 1
                // asset_name, 2 latitude, 3 longitude, 4 event_time. The sort order groups rows by
                // asset in time order, which the grouping loops in drawAssetPaths and
                // drawWayPoints depend on. The selection also drops facts with server_id 0 and any
                // coordinate within 1 degree of zero.
                String[] projection = new String[]{
                        "asset_id",
                        "asset_name",
                        "latitude",
                        "longitude",
                        "event_time"
                };
                String sortOrder = "asset_id ASC, event_time ASC";
                return new CursorLoader(
                        getAppContext(), VtContract.Fact2.CONTENT_URI, projection, factsSelection, null, sortOrder);

            case ZONE_LOADER_ID:
                return new CursorLoader(getAppContext(), VtContract.Zone2.CONTENT_URI, null, null, null, null);

            default:
                return null; // An invalid id was passed in.
        }
    }

    /**
     * Sends each finished cursor to its layer by loader id. The fact cursor is walked twice, first
     * for paths and then for way points, and each walk starts with moveToFirst.
     */
    public void dispatchLoadResult(Loader<Cursor> loader, Cursor cursor) {
        switch (loader.getId()) {
            case ASSET_LOADER_ID:
                onAssetsLoaded(cursor);
                break;
            case EVENT_LOADER_ID:
                showEventMarkers(cursor);
                break;
            case FACT_LOADER_ID:
                drawAssetPaths(cursor);
                drawWayPoints(cursor);
                break;
            case ZONE_LOADER_ID:
                drawZones(cursor);
                break;
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        dispatchLoadResult(loader, cursor);
    }

    /**
     * Asset rows produce no drawing.
     */
    private void onAssetsLoaded(Cursor cursor) {
    }

    /**
     * Nothing is released here; the overlays stay on the map after a loader resets.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    /**
     * Returns true only when Play services reports success and the device has OpenGL ES 2 or
     * higher. Every false result shows a toast, and the cases with no dialog also leave the screen
     * by back-pressing.
     */
    protected boolean checkGooglePlayServices() {
        GoogleApiAvailability apiInstance = GoogleApiAvailability.getInstance();

        // Determine if we have Google Play Services
        int result = apiInstance.isGooglePlayServicesAvailable(getAppContext());
        // Known Play services errors get their own message, and resolvable ones also open the
        // error dialog, whose dismissal leaves the screen. An unrecognised error shows a generic
        // no-maps message and leaves at once.
        if (result != ConnectionResult.SUCCESS) {
            if (result == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED) {
                Toast.makeText(getAppContext(), AppResources.StringResources.error_google_play_out_dated, Toast.LENGTH_LONG)
                        .show();
            } else if (result == ConnectionResult.SERVICE_MISSING) {
                Toast.makeText(getAppContext(), AppResources.StringResources.error_google_play_not_installed, Toast.LENGTH_LONG)
                        .show();
            } else if (result == ConnectionResult.SERVICE_INVALID) {
                Toast.makeText(getAppContext(), AppResources.StringResources.error_invalid_google_services, Toast.LENGTH_LONG)
                        .show();
            } else if (result == ConnectionResult.SERVICE_DISABLED) {
                Toast.makeText(getAppContext(), AppResources.StringResources.error_google_services_disabled, Toast.LENGTH_LONG)
                        .show();
            } else {
                Toast.makeText(getAppContext(), AppResources.StringResources.error_no_maps, Toast.LENGTH_LONG)
                        .show();
                Activity activity = getActivity();
                activity.onBackPressed();
            }

            // Display error dialog if need be.
            if (apiInstance.isUserResolvableError(result)) {
                ErrorDialogFragment dialog = ErrorDialogFragment.newInstance(result);
                dialog.show(getFragmentManager(), "errorDialog");
            }

            return false;
        } else {
            // Play services alone is not enough: a device below OpenGL ES 2 also gets the no-maps
            // message and leaves the screen.
            if (getOpenGlVersion(getAppContext()) >= 2) {
                return true;
            } else {
                Toast.makeText(getAppContext(), AppResources.StringResources.error_no_maps, Toast.LENGTH_LONG)
                        .show();
                Activity activity = getActivity();
                activity.onBackPressed();
                return false;
            }
        }
    }

    /**
     * Wraps the Play services error dialog in a DialogFragment so it lasts through activity
     * recreation, taking its error code from the arguments.
     */
    public static class ErrorDialogFragment extends DialogFragment {

        /**
         * The code is put in the arguments bundle rather than a field, so it is still there when
         * the framework recreates the fragment.
         */
        static ErrorDialogFragment newInstance(int errorCode) {
            Bundle args = new Bundle();
            args.putInt("status", errorCode);
            ErrorDialogFragment frag = new ErrorDialogFragment();
            frag.setArguments(args);
            return frag;
        }

        /**
         * Passes request code 0 and the stored status to GoogleApiAvailability, which builds the
         * matching resolution dialog.
         */
        @Override
        public android.app.Dialog onCreateDialog(Bundle savedInstanceState) {
            android.os.Bundle args = getArguments();
            return GoogleApiAvailability.getInstance().getErrorDialog(getActivity(), args.getInt("status"), 0);
        }

        /**
         * Dismissing the dialog leaves the screen, since no map can be shown. The null check
         * covers a dismissal after the fragment has detached.
         */
        @Override
        public void onDismiss(android.content.DialogInterface dialog) {
            super.onDismiss(dialog);
            if (getActivity() != null) {
                getActivity().onBackPressed();
            }
        }
    }
}
