/*
 * Hosts the main screen: a title bar with connection, sync and status badges, and a left
 * navigation drawer whose entries either swap a fragment into frame_container or start another
 * activity. onCreate builds the views, restores the recorded drawer id and injects the network
 * services, then starts the version check, the account-detail fetch, the asset fetch and a delayed
 * device connect. onResume re-registers the content and preference observers, rebuilds the drawer,
 * refreshes the badges, the IM login and location uploads, and onPause removes those observers
 * again. EventBus events from other components update the pending count, the firmware bar and
 * per-vehicle data. RxJava and OkHttp callbacks do network and database work off the main thread
 * and post their results back to it. Drawer state lives in drawerItems, drawerAdapter,
 * selectedItem and defaultDrawerPosition, which refreshDrawerItems and selectDrawerItem read and
 * write together.
 */
package com.solnonia.hvat.main_activity_drawer;

import android.accounts.Account;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.AndroidRuntimeException;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.netease.nim.uikit.api.NimUIKit;
import com.netease.nim.uikit.common.util.log.LogUtil;
import com.netease.nimlib.sdk.AbortableFuture;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.RequestCallback;
import com.netease.nimlib.sdk.StatusCode;
import com.netease.nimlib.sdk.auth.AuthService;
import com.netease.nimlib.sdk.auth.AuthServiceObserver;
import com.netease.nimlib.sdk.auth.LoginInfo;
import com.solnonia.drivertraq.dialogs.RateAppDialog;
import com.solnonia.drivertraq.dialogs.SwitchDriverAuthDialog;
import com.solnonia.drivertraq.dialogs.SwitchEquipmentDialog;
import com.solnonia.drivertraq.dialogs.UncertifyLogDialog;
import com.solnonia.drivertraq.driver_documents.DriverDocumentFragment;
import com.solnonia.drivertraq.driver_documents.DriverDocumentListActivity;
import com.solnonia.drivertraq.ifta.IFTAActivity;
import com.solnonia.drivertraq.ifta.IftaSummaryFragment;
import com.solnonia.drivertraq.log_review.RoadsideInspectionStartActivity;
import com.solnonia.drivertraq.log_review.RoadsideInspectionStartFragment;
import com.solnonia.drivertraq.main.MainDashboardFragment;
import com.solnonia.drivertraq.user_help.UserHelpActivity;
import com.solnonia.drivertraq.webview.WebViewActivity;
import com.solnonia.hos_integration.driverlogs.DriverLogsCardActivity;
import com.solnonia.hvat.jobsite.JobSiteListActivity;
import com.solnonia.hvat.workorder.WorkOrderListActivity;
import com.solnonia.model.IAsset;
import com.solnonia.model.IDriverDaily;
import com.solnonia.model.IDriverHistory;
import com.solnonia.model.IUserPreference;
import com.solnonia.model.IUserPreferences;
import com.solnonia.model.OnUserPreferenceChangeListener;
import com.solnonia.model.impl.AssetType;
import com.solnonia.model.impl.EventType;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.analytics.EventReporter;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.authentication.util.AccountHelper;
import com.solnonia.vtlib.chat.ChatMainActivity;
import com.solnonia.vtlib.compliance_tests.MalfunctionListActivity;
import com.solnonia.vtlib.dialogs.ConfirmDialog;
import com.solnonia.vtlib.events.ActiveFlag;
import com.solnonia.vtlib.events.BusProtocolEvent;
import com.solnonia.vtlib.events.ConnectionStatusHolder;
import com.solnonia.vtlib.events.EmptyEvent;
import com.solnonia.vtlib.events.EnabledFlag;
import com.solnonia.vtlib.events.Placeholder;
import com.solnonia.vtlib.events.TimedEvent;
import com.solnonia.vtlib.events.ToggleState;
import com.solnonia.vtlib.geofence.sync.GeofenceRepository;
import com.solnonia.vtlib.geofence.sync.GeofenceSyncEvent;
import com.solnonia.vtlib.google_map.MapActivity;
import com.solnonia.vtlib.google_map.PoiMapFragment;
import com.solnonia.vtlib.injection.AppComponent;
import com.solnonia.vtlib.model.IHosAlgorithm;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.AccountDetails;
import com.solnonia.vtlib.model.impl.UserPreference;
import com.solnonia.vtlib.poi.tracking.PoiTracker;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.preferences.AppPreferencesActivity;
import com.solnonia.vtlib.provider.VtContract;
import com.solnonia.vtlib.provider.adapters.DriverHistoryDao;
import com.solnonia.vtlib.remote.AccountDetailsRequest;
import com.solnonia.vtlib.remote.EventUploader;
import com.solnonia.vtlib.remote.UserPreferenceRequest;
import com.solnonia.vtlib.services.service_violation.DriverViolationActivityDialog;
import com.solnonia.vtlib.sync.SyncProgressDialog;
import com.solnonia.vtlib.sync.model.SyncType;
import com.solnonia.vtlib.util.AppSettings;
import com.solnonia.vtlib.util.AppVersionUtil;
import com.solnonia.vtlib.util.DeviceFeatures;
import com.solnonia.vtlib.util.DeviceUtils;
import com.solnonia.vtlib.util.DtcReporter;
import com.solnonia.vtlib.util.FirmwareUpdateDialog;
import com.solnonia.vtlib.util.LocationEventUtils;
import com.solnonia.vtlib.util.MixpanelTracker;
import com.solnonia.vtlib.util.NetworkUtils;
import com.solnonia.vtlib.util.SharedPreferencesUtil;
import com.solnonia.vtlib.util.UserPermissionChecker;
import com.solnonia.vtlib.util.VtActivity;
import com.solnonia.vtlib.vbus.assets.Asset2;
import com.solnonia.vtlib.vbus.assets.AssetsRepository;
import com.solnonia.vtlib.vbus.firmware.FirmwareUpdater;
import com.solnonia.vtlib.vbus.utils.FirmwareUpdateBar;
import com.solnonia.vtlib.vbus.utils.VbusDataCache;
import com.solnonia.vtlib.vbus.utils.VbusDisconnectedBar;
import com.solnonia.vtlib.views.SlideButton;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;

public class MainActivityDrawer extends VtActivity
        implements SwitchDriverAuthDialog.PasswordCallback,
        SwitchEquipmentDialog.DismissListener,
        CoDriverAdapter.SessionSelectListener,
        ConfirmDialog.ConfirmDialogListener,
        FirmwareUpdateBar.UpdateListener {

    private static final String TAG = "MainActivityDrawer";

    /**
     * Filled by getApplicationComponent().inject(this) in onCreate. Used for location uploads, DTC
     * posts and the raw calls in checkForNewVersion and fetchImAccount.
     */
    @Inject
    EventUploader apiService;
    @Inject
    AccountDetailsRequest accountService;

    /**
     * Injected in onCreate. saveVehicleConnectionTime calls it from an IO thread to save or create
     * the per-vehicle connection-time preference.
     */
    @Inject
    UserPreferenceRequest userPreferenceService;

    /**
     * This is the most recently constructed instance, set in the constructor and never cleared;
     * getActiveInstance returns it.
     */
    private static Activity activeInstance;

    private DrawerLayout drawerLayout;
    private ImageView slideBarButton;
    private ImageView syncButton;
    private View sliderMenuLeft;
    private View contentView;
    private ListView navigationList;
    private ImageView connectionIcon;

    /**
     * Keys of the show-item preferences. preferenceChangeListener rebuilds the drawer only when a
     * changed key is in this set. The set is filled in onCreate, before onResume adds the
     * listener.
     */
    private Set<String> preferenceKeys;
    private IUserSession userSession;
    /**
     * Reset to defaultItem by every refreshDrawerItems call. The default branch of
     * selectDrawerItem builds its fragment from this field, not from the clicked item.
     */
    private DrawerItem selectedItem;
    private DrawerAdapter drawerAdapter;
    /**
     * Set once in onCreate from the driver-preference check. It decides which drawer items are
     * built, whether the end drawer is locked, whether the connection icon shows and how the
     * co-driver row behaves.
     */
    private boolean isFullFeatureMode;
    private List<DrawerItem> drawerItems;
    /**
     * Dashboard entry with id 4. It is never added to drawerItems, so it never appears as a list
     * row, but it is the fallback selection in refreshDrawerItems.
     */
    private DrawerItem defaultItem;
    private View drawerFooterView;
    private AppPreferences appPrefs;
    private NetworkUtils networkUtils;
    private UserPermissionChecker permissionChecker;
    private FrameLayout titleBar;
    private FrameLayout connectionBar;
    private VbusDisconnectedBar connectionBarAnimator;
    private FirmwareUpdateBar vbusBarController;
    /**
     * Last moving state from ToggleState events. It is passed as the "isMoving" extra whenever
     * CoDriverActivity is opened.
     */
    private boolean isMoving = false;
    /**
     * Drawer item id, not list position, of the last item whose fragment was shown; -1 until the
     * first selection. selectDrawerItem returns early when asked for this same id again, and
     * onSaveInstanceState carries the value across recreation.
     */
    private int defaultDrawerPosition = -1;
    /**
     * Theme choice: 2 for the switch on, 1 for off, 0 otherwise. It is read from AppSettings in
     * onCreate and written back when the drawer switch changes.
     */
    private int themeMode = 0;
    /**
     * Minimum gap between the location-event uploads that onResume triggers: one day, 86,400,000
     * ms.
     */
    private long pollIntervalMillis = DateUtils.DAY_IN_MILLIS;

    private ImageView pendingIcon;
    private ImageView dataIcon;
    private ImageView malfunctionIcon;
    private ImageView malfunctionBadge;
    private ImageView dataBadge;
    private TextView pendingCountText;//number

    /**
     * True from the first onDrawerSlide until onDrawerClosed. While true, touches on the content
     * view are forwarded to the drawer panel.
     */
    private boolean isDrawerSliding = false;

    /**
     * The Handler is created on the thread that builds the activity, which is the main thread, so
     * both onChange methods run there and may touch views.
     */
    private ContentObserver dataObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            // Treats an unspecified change as one on the logged-in user URI. The check below does
            // not match that URI, so this path refreshes nothing.
            onChange(selfChange, VtContract.LoggedInUser.CONTENT_URI);
        }
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            // Only account-property changes rebuild the header and the drawer. Notifications for
            // the user and logged-in user URIs, which onResume also registers, pass through with
            // no effect.
            if (uri.equals(VtContract.AccountProperty2.CONTENT_URI)) {
                refreshAccountHeader();
                refreshDrawerItems();
            }
        }
    };

    private OnUserPreferenceChangeListener preferenceChangeListener = pref -> {
        if (preferenceKeys.contains(pref)) {
            refreshDrawerItems();
        }
    };

    public MainActivityDrawer() {
        // Runs at construction, before onCreate. getActiveInstance can therefore return an
        // activity whose views are not yet built.
        activeInstance = this;
    }

    @Override
    protected void onComponentReady(AppComponent component) {
        // onCreate reads permissionChecker right after super.onCreate, and preloadHelpPage reads
        // appPrefs and networkUtils, so these fields must be set by then. The @Inject fields are
        // not filled here.
        userSession = getAppState().getActiveSession();
        appPrefs = getApplicationComponent().getPreferencesManager();
        networkUtils = getApplicationComponent().getNetworkUtils();
        permissionChecker = getApplicationComponent().getUserPermissionChecker();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // A caller can pass a saved state inside the "bundle" extra. It is used only when the
        // system supplied no state, so a real restore takes priority.
        if (getIntent().hasExtra("bundle") && savedInstanceState == null) {
            savedInstanceState = getIntent().getExtras().getBundle("bundle");
        }

        super.onCreate(savedInstanceState);

        // Must come before setupTitleBar and setupDrawer, because both read this flag.
        isFullFeatureMode = permissionChecker.isDriverPreference(getUserPreferences());

        themeMode = AppSettings.getInstance().getChooseMode();

        // A change to any of these seven keys causes a drawer rebuild through
        // preferenceChangeListener; changes to any other key are ignored.
        preferenceKeys = new HashSet<>();
        preferenceKeys.add(getString(R.string.preference_show_alerts_key));
        preferenceKeys.add(getString(R.string.preference_show_assets_key));
        preferenceKeys.add(getString(R.string.preference_show_driverlogs_key));
        preferenceKeys.add(getString(R.string.preference_show_jobsite_key));
        preferenceKeys.add(getString(R.string.preference_show_map_key));
        preferenceKeys.add(getString(R.string.preference_show_insp_key));
        preferenceKeys.add(getString(R.string.preference_show_workorder_key));

        // Sets the Joda default zone for the whole process to the home-terminal zone. Every later
        // DateTime.now() in this class, such as the certification lookup and the help-page day
        // check, uses that zone.
        applyUserTimeZone();
        setContentView(R.layout.drawer_nav_activity);
        applyTitleBarColor(VtApplication.getInstance().getResources().getColor(R.color.transparent), false );
        setupTitleBar();//display the main bar including navigation button and connection status
        updatePendingRequests();
        refreshAccountHeader();
        showViolationFromIntent();
        // This step builds drawerLayout, drawerItems and drawerAdapter. refreshDrawerItems,
        // which onResume and the observers call, needs all three.
        setupDrawer();

        if (savedInstanceState != null) {
            // Restores the id that onSaveInstanceState wrote. If the key is missing from a
            // restored bundle, id 2 is used. setupDrawer does not select anything, so this value
            // is first acted on by refreshDrawerItems in onResume.
            defaultDrawerPosition = savedInstanceState.getInt("key_default_drawer_item_position", 2);
        }

        // Needs appPrefs and networkUtils from onComponentReady, but no injected service, so it
        // can run before inject.
        preloadHelpPage();
        // apiService, accountService and userPreferenceService are null until injection. Steps
        // that call them (checkForNewVersion, fetchAccountDetails) must stay after this line;
        // fetchAccountDetails also checks for null.
        getApplicationComponent().inject(this);
        authUtil = getApplicationComponent().authenticationUtil();

        // The account is looked up by the session token. fetchAccountDetails reads this field, so
        // the lookup must come first.
        account = authUtil.getAccountByName(getUserSession().getToken());

        checkForNewVersion();
        fetchAccountDetails();

        // The device connect is posted on titleBar, so setupTitleBar must already have assigned
        // it. The connect runs 30 seconds after creation.
        titleBar.postDelayed(() -> {
            connectDevice();
        }, 30000L);

        fetchVehicleAssets();

        // Errors from the odometer setup or from persisting the primary vehicle are swallowed, so
        // creation continues. A throw in initOdometer also skips the persist call.
        try {
            initOdometer();

            DeviceUtils.persistSelectedVehicle(equipmentUtil.getPrimaryAsset(getUserSession()));
        } catch (Exception e) {
        }

        GeofenceRepository.INSTANCE.fetchGeofences();

    }

    /**
     * Looks up the assets for the session's set ids and keeps the server ids of Vehicle-type
     * assets in the list named timestamps. It asks AssetsRepository to fetch those and to report
     * on the default EventBus; the "assetsGlobal success" string handler then stores their
     * thresholds. No vehicles gives an empty request list.
     */
    private void fetchVehicleAssets()
     {
         List<Long> timestamps = new ArrayList<>();

         List<IAsset> allCars = new ArrayList<>();

         allCars.addAll(equipmentUtil.findAssetsByIdArray(getUserSession().getSetIds()));

         for (int j = 0; j < allCars.size(); j++) {

             IAsset carInfo = allCars.get(j);

             if (carInfo.getAssetType() == AssetType.Vehicle) {

                 timestamps.add(carInfo.getServerId());

             }
         }
         AssetsRepository.INSTANCE.fetchAssets(timestamps, EventBus.getDefault());


    }


    /**
     * Logs in to the IM service again whenever the online status shows the session was lost.
     */
    private void observeImOnlineStatus() {
        // An observer is registered only when both an IM account name and a token are stored for
        // this user. Otherwise the field stays null and onPause has nothing to remove.
        if (!TextUtils.isEmpty(AppSettings.getInstance().getImAccountInfo(getUserName()))) {//check if the username has an IM account
            if (!TextUtils.isEmpty(AppSettings.getInstance().getImAccountPassword(getUserName()))) {//check if an IM token is stored

                userStatusObserver = new Observer<StatusCode>() {
                    @Override
                    public void onEvent(StatusCode code) {
                        handleStatus(code);
                    }

                    public void handleStatus(StatusCode code) {
                        // Each of these five codes means the IM session is gone, so a fresh login
                        // starts. Other codes, such as a normal logged-in state, are ignored.
                        if (code == StatusCode.UNLOGIN || code == StatusCode.KICKOUT
                                || code == StatusCode.KICK_BY_OTHER_CLIENT || code == StatusCode.FORBIDDEN
                                || code == StatusCode.PWD_ERROR) {//session lost
                            loginImService();
                        }
                    }
                };

                // Registers with true. onPause calls the same method with false and clears the
                // field, so each resume starts with at most one observer.
                NIMClient.getService(AuthServiceObserver.class).observeOnlineStatus(userStatusObserver, true);

            }
        }

    }

    private void connectDevice(){
        getApplicationComponent().getDeviceConnector().connect();

    }

    private AccountHelper authUtil;

    private AbortableFuture<LoginInfo> imLoginFuture;

    private Observer<StatusCode> userStatusObserver;

    private Account account;
    private void loginImService() {

        // Credentials come from AppSettings, keyed by the user name. Concatenating with an empty
        // string turns a null name into the text "null" instead of throwing.
        LoginInfo param = new LoginInfo(AppSettings.getInstance().getImAccountInfo("" + getUserName()), AppSettings.getInstance().getImAccountPassword("" + getUserName()));

        // The result is only logged. A later lost-session code seen by the status observer calls
        // this method again.
        imLoginFuture = NimUIKit.login(param, new RequestCallback() {
            @Override
            public void onSuccess(Object o) {
                logLoginSuccess((LoginInfo)o);
            }

            public void logLoginSuccess(LoginInfo param){
                LogUtil.i(TAG, "login success");
            }

            @Override
            public void onFailed(int i) {
                LogUtil.i(TAG, "login onFailed");
            }

            @Override
            public void onException(Throwable throwable) {
                LogUtil.i(TAG, "login onException");
            }
        });
    }

    /**
     * Binds the title-bar views and their click handlers. This must run before onResume,
     * onNewIntent, updatePendingCount and updateMalfunctionBadges, which all use these views.
     */
    private void setupTitleBar() {//display the fleet navigation button
        titleBar = (FrameLayout) findViewById (R.id.title_bar);
        connectionBar = (FrameLayout) findViewById (R.id.connection_bar);
        connectionBarAnimator = new VbusDisconnectedBar (connectionBar);
        vbusBarController = new FirmwareUpdateBar(connectionBar);
        vbusBarController.setListener (this);
        vbusBarController.hide();
        connectionIcon = (ImageView) findViewById (R.id.connection_icon);
        // The icon reflects the connection state at creation. onResume and the
        // ConnectionStatusHolder handler refresh it later.
        connectionIcon.setImageResource (isVbusConnected() ? R.drawable.ic_vbus_connected_white : R.drawable.home_title_bar_not_connected);
        slideBarButton = (ImageView) findViewById(R.id.slide_bar_button);
        syncButton = (ImageView) findViewById(R.id.more_or_icon);

        pendingIcon = (ImageView) findViewById(R.id.home_bar_pending);
        dataIcon = (ImageView) findViewById(R.id.home_bar_data);
        malfunctionIcon = (ImageView) findViewById(R.id.home_bar_malfuc);
        dataBadge = (ImageView) findViewById(R.id.has_data);
        pendingCountText = (TextView)findViewById(R.id.has_pending);
        malfunctionBadge = (ImageView) findViewById(R.id.has_mal);

        pendingIcon.setOnClickListener(view -> {
           EventReporter.INSTANCE.reportPendingClicked();
           onHomeBarClicked(pendingIcon.getId());
        });

        dataIcon.setOnClickListener(view -> onHomeBarClicked(dataIcon.getId()));

        malfunctionIcon.setOnClickListener(v -> onHomeBarClicked(malfunctionIcon.getId()));

        setTitleBarVisible(false);
        setConnectionBar(connectionBarAnimator);
        // Hidden outside full-feature mode, so the connection toggle below cannot be tapped there.
        connectionIcon.setVisibility(isFullFeatureMode ? View.VISIBLE : View.GONE);
        connectionIcon.setOnClickListener(v -> {
            EventReporter.INSTANCE.reportConnectionIconClicked();
            toggleVbusConnectionOrNoop();
        });

        /**
         * start to manually refresh the data after clicking the button
         */
        syncButton.setOnClickListener(view -> {
            // Shows a progress dialog, reconnects the device, uploads location events and requests
            // incremental syncs for both the primary and the driver session before triggering the
            // sync manager. apiService is injected later in onCreate, but a tap can only arrive
            // after onCreate ends.
            SyncProgressDialog.newInstance(getUserSession().getAccount(), SyncType.INCREMENTAL_SYNC, null, true, false, false).show(
                    getFragmentManager(), "com.solnonia.vtlib.sync.SyncDialog");

            connectDevice();
            //upload the location events
            LocationEventUtils.getInstance().uploadLocationEvents(apiService);
            getApplicationComponent().getDeviceConnector().connect(true);

            getApplicationComponent().getSyncManager().requestAllSync(SyncType.INCREMENTAL_SYNC, getUserSession());

            getApplicationComponent().getSyncManager().requestAllSync(SyncType.INCREMENTAL_SYNC, getApplicationComponent().getSessionManager().getDriverSession());

            VtApplication.syncManager.triggerSync();

            EventReporter.INSTANCE.reportSyncClicked();

        });

        slideBarButton.setOnClickListener(view -> {
            drawerLayout.openDrawer(sliderMenuLeft);
            EventReporter.INSTANCE.reportDrawerOpened();
        });

        // Edit-mode changes redraw the malfunction and data badges, and refresh requests redraw
        // the pending count.
        setTitleBarIconUpdater(new DrawerCallback() {
            @Override
            public void onEditModeChanged(boolean isEdit) {
                updateMalfunctionBadges();
            }


            @Override
            public void onRefresh() {
                updatePendingCount();
            }
        });

        // Reads the last sticky EnabledFlag, so a firmware update announced before this screen
        // existed still shows the bar. Later flags arrive through onEvent(EnabledFlag).
        EnabledFlag ev = EventBus.getDefault().getStickyEvent(EnabledFlag.class);
        if (ev != null && ev.getEnabled()) {
            vbusBarController.show();
        } else {
            vbusBarController.hide();
        }
    }

    /**
     * Connecting first requires GPS: when the device is not connected and checkGpsEnabled returns
     * false, nothing is toggled. Disconnecting skips the GPS check.
     */
    private void toggleVbusConnectionOrNoop () {
        if (!isVbusConnected()) {
            if (!checkGpsEnabled(true)) {
                return;
            }
        }
        toggleVbusConnection();
    }


    /**
     * Pushes both counts to the drawer rows and shows each title-bar badge only when its count is
     * above zero. For example, malfuncCount 0 and dataDaignCount 2 hide the malfunction badge and
     * show the data badge.
     */
    private void updateMalfunctionBadges() {

        drawerAdapter.setBadgeCounts(dataDaignCount, malfuncCount);

        if (malfuncCount > 0) {
            malfunctionBadge.setVisibility(View.VISIBLE);
        } else {
            malfunctionBadge.setVisibility(View.GONE);
        }

        drawerAdapter.setBadgeCounts(dataDaignCount, malfuncCount);

        if (dataDaignCount > 0) {
            dataBadge.setVisibility(View.VISIBLE);
        } else {
            dataBadge.setVisibility(View.GONE);
        }

    }

    /**
     * Posts to the UI thread, so it may be called from background callbacks. Counts above 99 are
     * clamped in the field itself, so 150 becomes 99 both on screen and for later reads; with no
     * unassigned hours the text is hidden.
     */
    private void updatePendingCount() {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (hasUnassignedHours()) {

                    pendingCountText.setVisibility(View.VISIBLE);

                    if (unassignedHourCount > 99) {

                        unassignedHourCount = 99;
                    }

                    pendingCountText.setText(String.valueOf(unassignedHourCount));
                } else {

                    pendingCountText.setVisibility(View.GONE);
                }
            }
         });
    }

    private void applyUserTimeZone() {

        IUserPreferences userPreferences = getUserPreferences();

        DateTimeZone usersTimeZone = userPreferences.getHomeTerminalTimeZone();

        DateTimeZone.setDefault(usersTimeZone);
    }

    /**
     * Records whether the vehicle is moving, for the next CoDriverActivity launch.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ToggleState evRaw) {

        isMoving = evRaw.getEnabled();
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(CountHolder evRaw) {


        // -1 asks for a full recount through updatePendingRequests. Any other value becomes the
        // new pending count, so 5 shows "5".
        if (evRaw.getValue() == -1) {
            updatePendingRequests();
        } else {
            unassignedHourCount = evRaw.getValue();
            updatePendingCount();
        }

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Placeholder placeholder) {
        // Runs the full database recount in loadPendingCount rather than taking a value from the
        // event.
        loadPendingCount();
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BusProtocolEvent bpe) {
        // Forwards the bus protocol, its error codes, the version and the MIL state to
        // DtcReporter, which posts them with the injected apiService.
        DtcReporter.companion.postDtcData(apiService, bpe.getProtocol(), bpe.getErrCodes(), bpe.getVersion(), bpe.getMilOn());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(String instruction) {
        // Plain-string events act as signals. Only "assetsGlobal success" is handled; it arrives
        // after the fetch that fetchVehicleAssets starts.
        if ("assetsGlobal success".equals(instruction)) {
            List<Asset2> assetList = AssetsRepository.INSTANCE.getAssets();
            String assetsPrefix = AssetsRepository.INSTANCE.getASSETS_PREFIX();
            for (int i = 0; i < assetList.size(); i++) {
                long serialNumber = assetList.get(i).getId();
                double rapidAcceleration = assetList.get(i).getRapidAcceleration();
                double rapidDeceleration = assetList.get(i).getRapidDeceleration();
                double rapidTurn = assetList.get(i).getRapidTurn();
                // Stores three thresholds per asset as one comma-joined string under the prefix
                // plus the asset id. An asset with id 42 and values 1.5, 2.0 and 0.8 is saved
                // under the prefix followed by "42" as "1.5,2.0,0.8".
                SharedPreferencesUtil.putString(assetsPrefix + serialNumber, rapidAcceleration + "," + rapidDeceleration + "," + rapidTurn);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(TimedEvent evRaw) {

        // The event's timestamp field is passed as the vehicle id, and its active flag chooses
        // update over create.
        saveVehicleConnectionTime(evRaw.timestamp, evRaw.dateTime, evRaw.active);
    }

    /**
     * Writes a vehicle's last connection time to the server as a user preference. The key is
     * "APP_VEHICLE_LAST_CONNECTION_TIME_" plus the id, and the value is the DateTime's string
     * form.
     */
    private void saveVehicleConnectionTime(long vehicleId, DateTime date, boolean update) {

        IUserPreferences userPref = VtApplication.getInstance().getAppComponent().getSessionManager().getPrimarySession().getPreferences();
       // The account is found by the primary session's user name, not by the session token that
       // onCreate uses.
       Account account = VtApplication.getInstance().getAppComponent().authenticationUtil().getAccountByName(userPref.getUsername());

        IUserPreference newPref =new UserPreference("APP_VEHICLE_LAST_CONNECTION_TIME_" + vehicleId,
                                    date.toString(), userPref.getUserServerId());

       // For an update, the server id is read back from the long preference under the same key, so
       // the existing record is overwritten instead of a new one being created.
       if(update) newPref.setServerId(userPref.getLongPreference("APP_VEHICLE_LAST_CONNECTION_TIME_" + vehicleId));
       // The save or create call runs on an IO thread. Completion and error both arrive on the
       // main thread and both request an incremental sync, so the local preferences refresh either
       // way.
       io.reactivex.Observable.create(new io.reactivex.ObservableOnSubscribe<Object>() {
           @Override
           public void subscribe(final io.reactivex.ObservableEmitter<Object> objSubscriber) {

               IUserPreference userPreference = null;

               if(update)
                   userPreference = (IUserPreference) userPreferenceService.saveModel(account, newPref, null).getData();
               else
                   userPreference = (IUserPreference) userPreferenceService.createModel(account, newPref).getData();

               objSubscriber.onNext(userPreference);

               objSubscriber.onComplete();

           }
       })
               .subscribeOn(io.reactivex.schedulers.Schedulers.io())
               .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
               .subscribe(new io.reactivex.Observer<Object>() {
                   @Override
                   public void onError(Throwable error) {
                       getApplicationComponent().getSyncManager().requestAllSync(SyncType.INCREMENTAL_SYNC, getUserSession());
                   }

                   @Override
                   public void onComplete() {
                       getApplicationComponent().getSyncManager().requestAllSync(SyncType.INCREMENTAL_SYNC, getUserSession());
                   }

                   @Override
                   public void onNext(Object userPreference) {

                   }

                   @Override
                   public void onSubscribe(io.reactivex.disposables.Disposable task) {

                   }
               });
    }


    private void loadPendingCount() {
        // Counts pending items off the main thread. The count is the change-requested history
        // entries for this user plus the unassigned driving pairs on the active vehicle.
        io.reactivex.Observable.fromCallable(() -> {
            List<IDriverHistory> drivingEvents = new ArrayList<>();
            List<IDriverHistory> unassignedEvents = new ArrayList<>();

            DriverHistoryDao historyDao = getApplicationComponent().getDriverHistoryDao();
            drivingEvents.addAll(historyDao.findChangeRequested(getUserServerId()));
            boolean drivingEventsFound = drivingEvents.size() > 0;

            if (drivingEventsFound) {
                drivingEvents = DeviceUtils.filterHistory(drivingEvents, getUserPreferences().getUsername() ,false);
            }

            int graphlogCount = drivingEvents.size();

            Long activeVehicle = appPrefs.getActiveVehicleId();

            // With no active vehicle, the unassigned-driving scan is skipped and only the change
            // requests are counted.
            if (activeVehicle != null) {
                equipmentUtil.setActiveVehicle(activeVehicle.longValue());
            }

            if (activeVehicle != null) {


                List<IDriverHistory> vehicleEvents = historyDao.findDrivingEvents(activeVehicle, getAppState(), true);

                if (vehicleEvents.size() > 0) {
                    vehicleEvents = DeviceUtils.filterHistory(vehicleEvents, getUserPreferences().getUsername() ,true);
                }



                List<IDriverHistory> removedEvents = new ArrayList<>();

                // an off-duty event followed by driving is counted as unassigned driving
                for (int i = 0; i < vehicleEvents.size() - 1; i++) {
                    // The loop bound of size minus one keeps i+1 a valid index. Events later than
                    // the asset connect time are skipped.
                    DateTime thisEventTime = vehicleEvents.get(i).getEventTime();
                    if (thisEventTime.isAfter(VbusDataCache.getAssetConnectTime())) continue;

                    if (vehicleEvents.get(i).getEventType() == EventType.OffDuty) {
                        if (vehicleEvents.get(i + 1).getEventType() == EventType.Driving) {
                            IDriverHistory event = vehicleEvents.get(i + 1);
                            // The driving event takes the off-duty event's time and local id, so
                            // the pair becomes one unassigned driving stretch that starts at the
                            // off-duty time. Both entries go into removedEvents.
                            event.setEventTime(vehicleEvents.get(i).getEventTime());
                            event.setLocalId(vehicleEvents.get(i).getLocalId());
                            removedEvents.add(event);
                            removedEvents.add(vehicleEvents.get(i));
                        }
                    }
                }
                unassignedEvents.addAll(removedEvents);

            }

            IHosAlgorithm hosAlgorithm = getAppState().getDriverSession().getHosAlgorithm();
            // With fewer than two driver HOS entries and any history for the driver session's
            // user, the app state is flagged as having unidentified driving. A null algorithm
            // skips the check.
            if (hosAlgorithm != null && hosAlgorithm.getAllDriverHos().size() < 2
                    && historyDao.findAllByUser(getAppState().getDriverSession().getPreferences().getUserServerId()).size() > 0) {
                getAppState().setUnidentifiedDrivingFound(true);
            }

            // Each pair adds two entries, so halving counts pairs. Two change requests plus six
            // entries from three pairs give 2 + 3 = 5.
            return graphlogCount + (unassignedEvents.size() /2);


        }).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe((count) -> {
                    // The badge shows the recounted value; a result of 0 hides it.
                    unassignedHourCount = count;
                    updatePendingCount();
                }, Throwable::printStackTrace);


    }

    private void refreshAccountHeader () {
        updateAccountLabels();
    }

    private void updateAccountLabels() {

        // The header shows the display name resolved from the user's server id, and below it the
        // active session's user name.
        IUserPreferences userPreferences = getUserPreferences();

        String primaryUserName = userPreferences.getUsername();

        ((TextView)findViewById (R.id.primary_account_name)).setText(permissionChecker.getUserDisplayName(userPreferences.getUserServerId()));

        ((TextView)findViewById (R.id.primary_account_email)).setText(getUserSession().getPreferences().getUsername());
    }



    private void showViolationFromIntent () {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // The dialog opens only when the notification flag is true. Absent extras read as
            // false, as null strings and as icon id 0.
            boolean mIsAlertNotification = bundle.getBoolean("ALERT_NOTIFICATION_CLICKED");
            String violationRuleTitle = bundle.getString("VIOLATION_RULE_TITLE");
            String violationMessage = bundle.getString("VIOLATION_MESSAGE");
            int violationIconId = bundle.getInt("VIOLATION_RULE_IMAGE");

            if (mIsAlertNotification) {

                showViolationDialog(violationRuleTitle, violationMessage, violationIconId);
            }
        }

    }

    /**
     * Builds the drawer once per activity instance: all candidate items, an empty adapter, the
     * footer actions and the version label. Which items are shown is decided later by
     * refreshDrawerItems through each item's isVisible.
     */
    private void setupDrawer () {

        String[] drawerItemNames = getResources().getStringArray(R.array.nav_drawer_items);

        // Icons are read at the same index as the names, so both arrays must keep the same order.
        // A missing icon yields -1.
        final TypedArray drawerIcons = getResources().obtainTypedArray(R.array.nav_drawer_icons_grey);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        drawerLayout.setDrawerShadow(R.drawable.drawer_shadow_start, Gravity.START);

        drawerLayout.setDrawerShadow(R.drawable.drawer_shadow_end, Gravity.END);
        /**
         * menu layout: linear layout
         */
        sliderMenuLeft = findViewById(R.id.slider_menu_left);

        contentView = findViewById(R.id.content);

        // The empty click listener makes the drawer panel consume taps, so they do not reach the
        // content behind it.
        sliderMenuLeft.setOnClickListener(v -> {});

        contentView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // While the drawer is sliding, touches on the content go to the drawer panel.
                // Returning false otherwise lets the content handle them as usual.
                return isDrawerSliding ? sliderMenuLeft.dispatchTouchEvent(event) : false;
            }
        });


        drawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                isDrawerSliding = true;
                WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                Display display = wm.getDefaultDisplay();
                // Moves the content so it starts at the drawer's right edge and stays one display
                // wide, so the content is pushed aside rather than covered.
                contentView.layout(sliderMenuLeft.getRight(), 0, sliderMenuLeft.getRight() + display.getWidth(), display.getHeight());
            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }

            @Override
            public void onDrawerOpened(View drawerView) {

            }

            @Override
            public void onDrawerClosed(View drawerView) {
                // onDrawerSlide sets the flag on every slide; only onDrawerClosed clears it.
                isDrawerSliding = false;
            }
        });
        if (!isFullFeatureMode) {
            // 1 is DrawerLayout.LOCK_MODE_LOCKED_CLOSED, so outside full-feature mode the end
            // drawer cannot be swiped open.
            drawerLayout.setDrawerLockMode(1, Gravity.END);
        }

        drawerItems = new ArrayList<>();

        boolean phoneSupported = DeviceFeatures.hasTelephony(this);

        // Each item gets the id that selectDrawerItem switches on, the name and icon at that same
        // index, and a fragment class. Items with a null class are handled by an activity branch
        // in selectDrawerItem.
        defaultItem = new DrawerItem(phoneSupported, getAcctPropUtils(), 4, drawerItemNames[4],
                drawerIcons.getResourceId(4, -1), MainDashboardFragment.class, null);

        getUserSession().isOnline();


        // Roadside inspection (14), driver documents (2), IFTA (18) and settings (10) are built
        // only in full-feature mode. The remaining items are always built and then filtered by
        // isVisible.
        if (isFullFeatureMode) {
            drawerItems.add(new DrawerItem(phoneSupported, getAcctPropUtils(), 14, drawerItemNames[14],
                    drawerIcons.getResourceId(14, -1), RoadsideInspectionStartFragment.class, null));
            drawerItems.add(new DrawerItem(phoneSupported, getAcctPropUtils(), 2, drawerItemNames[2],
                    drawerIcons.getResourceId(2, -1), DriverDocumentFragment.class, null));
        }


        drawerItems.add(new DrawerItem(phoneSupported, getAcctPropUtils(), 19, drawerItemNames[19],
                drawerIcons.getResourceId(19, -1), DriverDocumentFragment.class, null));

        if (isFullFeatureMode) {
            drawerItems.add(new DrawerItem(phoneSupported, getAcctPropUtils(), 18, drawerItemNames[18],
                    drawerIcons.getResourceId(18, -1), IftaSummaryFragment.class, null));
        }

        drawerItems.add(new DrawerItem(phoneSupported, getAcctPropUtils(), 22, drawerItemNames[22],
                drawerIcons.getResourceId(22, -1), DriverDocumentFragment.class, null));

        drawerItems.add(new DrawerItem(phoneSupported, getAcctPropUtils(), 23, drawerItemNames[23],
                drawerIcons.getResourceId(23, -1), CoDriverFragment.class, null));

        drawerItems.add(new DrawerItem(phoneSupported, getAcctPropUtils(), 24, drawerItemNames[24],
                drawerIcons.getResourceId(24, -1), PoiMapFragment.class, null));

        if (isFullFeatureMode) {
            drawerItems.add(new DrawerItem(phoneSupported, getAcctPropUtils(), 10, drawerItemNames[10],
                    drawerIcons.getResourceId(10, -1), null, null));
        }


        drawerItems.add(new DrawerItem(phoneSupported, getAcctPropUtils(), 15, drawerItemNames[15],
                drawerIcons.getResourceId(15, -1), null, null));

        drawerItems.add(new DrawerItem(phoneSupported, getAcctPropUtils(), 21, drawerItemNames[21],
                drawerIcons.getResourceId(21, -1), null, null));

        drawerItems.add(new DrawerItem(phoneSupported, getAcctPropUtils(), 25, drawerItemNames[25],
                drawerIcons.getResourceId(25, -1), null, null));

        // Recycles the TypedArray after the last icon lookup; nothing may read from it afterward.
        drawerIcons.recycle();

        drawerFooterView = getLayoutInflater().inflate(
                R.layout.drawer_nav_activity_left_bottom, null);

        // The adapter starts empty; refreshDrawerItems fills it.
        drawerAdapter = new DrawerAdapter(this, new ArrayList<>(), new SlideButton.OnStateChangeListener() {
            @Override
            public void onStateChanged(SlideButton.ButtonState newState) {

                // BUTTON_ON maps to 2, BUTTON_OFF to 1 and any other state to 0. The mode is saved
                // before the delayed recreate runs 100 ms later, so the new onCreate reads it
                // through getChooseMode.
                themeMode = newState == SlideButton.ButtonState.BUTTON_ON ? 2 :
                        newState == SlideButton.ButtonState.BUTTON_OFF ? 1 : 0;
                sliderMenuLeft.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        recreate();
                    }
                }, 100);
                AppSettings.getInstance().setChooseMode(themeMode);
            }
        });

        navigationList = (ListView) findViewById(R.id.navigation_items);

        // The footer is added as a list row after the adapter's rows. NavigationItemClickListener
        // ignores clicks at its position.
        navigationList.addFooterView(drawerFooterView);

        navigationList.setOnItemClickListener(new NavigationItemClickListener());

        navigationList.setAdapter(drawerAdapter);

        // Outside full-feature mode the co-driver row is hidden. With team driving enabled it
        // opens CoDriverActivity with the moving flag; otherwise the account container's click
        // handler is cleared.
        if (!isFullFeatureMode) {
            findViewById(R.id.co_driver_item).setVisibility(View.GONE);
        } else if (getAcctPropUtils().isTeamDrivingEnabled()) {
            findViewById(R.id.co_driver_item).setOnClickListener(v -> {
                Intent drivingModeIntent = new Intent(MainActivityDrawer.this, CoDriverActivity.class);
                drivingModeIntent.putExtra("isMoving", isMoving);
                startActivity(drivingModeIntent);
            });
        } else {
            findViewById(R.id.account_container).setOnClickListener(null);
        }

        findViewById(R.id.trucker_path).setOnClickListener(v -> {
            launchExternalApp("com.example.partnerapp");
        });


        // Logs out the primary account, uploads pending location events and stops the sync
        // manager.
        findViewById(R.id.logout).setOnClickListener(v -> {
            requestLogout(getUserSession().getAccount());
            LocationEventUtils.getInstance().uploadLocationEvents(apiService);
            VtApplication.syncManager.stopSync();
        });

        String appVersion = AppVersionUtil.getVersionName(getAppContext());
        // Strips a trailing ".debug" or ".release" so the label shows only the version itself. A
        // name such as "x.debug" becomes "x"; any other name is shown unchanged.
        if (!TextUtils.isEmpty(appVersion) && appVersion.endsWith(".debug")) {
            appVersion = appVersion.substring(0, appVersion.length() - ".debug".length());
        } else if (!TextUtils.isEmpty(appVersion) && appVersion.endsWith(".release")) {
            appVersion = appVersion.substring(0, appVersion.length() - ".release".length());
        }
        ((TextView) findViewById(R.id.version)).setText(String.format(getResources().getString(R.string.version_format), appVersion));
    }

    /**
     * Launches the given app, or opens its Play Store page when it is not installed.
     *
     * @param packageName The app's package name.
     */
    public void launchExternalApp(String packageName) {

        // An installed app is started from its launch intent. Otherwise the Play Store details
        // page for the package is opened.
        if(isPackageInstalled(packageName)) {

            Intent intent = getPackageManager().getLaunchIntentForPackage(packageName);

            startActivity(intent);

            return;

        }

        try {
            // An empty name returns quietly here; isPackageInstalled has already returned false
            // for it.
            if(TextUtils.isEmpty(packageName)) {
                return;
            }
            String url = "market://details?id=" + packageName;
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            i.setPackage("com.android.vending");
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Any failure to start the store page, such as no activity able to handle the intent,
            // is caught, and the tap then does nothing.
            startActivity(i);
        }catch(Exception e) {
        }
    }

    /**
     * Returns the instance set by the most recent constructor, or null if none has run. It can
     * refer to a finished activity.
     */
    public static Context getActiveInstance(){

        return activeInstance;
    }
    public boolean isPackageInstalled(String packagename) {

        // Returns false for an empty name and when the package manager reports the name unknown.
        // Any PackageInfo found means the package is installed.
        if(TextUtils.isEmpty(packagename)) {

            return false;

        }

        PackageInfo pi = null;

        try {

            pi = getPackageManager().getPackageInfo(packagename, 0);

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return pi != null;
    }

    private void showViolationDialog(String alertRuleTitle, String alertMessage, int alertRuleImage) {
        // Passes the three values under the same extra keys that showViolationFromIntent read them
        // from.
        Intent intent = new Intent(MainActivityDrawer.this, DriverViolationActivityDialog.class);
        intent.putExtra("VIOLATION_RULE_TITLE", alertRuleTitle);
        intent.putExtra("VIOLATION_MESSAGE", alertMessage);
        intent.putExtra("VIOLATION_RULE_IMAGE", alertRuleImage);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the recorded drawer id, including -1, so that onCreate can restore it after
        // recreation, such as after the theme switch.
        outState.putInt("key_default_drawer_item_position", defaultDrawerPosition);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onNewIntent(Intent intent) {

        super.onNewIntent(intent);

        if (intent == null) {
            return;
        }

        // The three extras are checked in this order, and only the first true one acts: the
        // malfunction list, then the pending dialog, then the log view for the given day.
        if (intent.getBooleanExtra("show_maul_dialog", false)) {

            Intent newIntent = new Intent(getAppContext(), MalfunctionListActivity.class);

            // A missing vehicle id is sent as 0.
            newIntent.putExtra("vehicle_asset_id", intent.getLongExtra("vehicle_asset_id", 0L));

            newIntent.putExtra("is_malfunction", intent.getBooleanExtra("is_malfunction", false));

            startActivity(newIntent);

            return;
        }

        if (intent.getBooleanExtra("show_pending_dialog", false)) {
            // Reuses the pending icon's click handler, so the analytics report and
            // onHomeBarClicked run exactly as for a tap.
            pendingIcon.performClick();
            return;
        }

        if (intent.getBooleanExtra("show_view_log_fragment", false)) {

            // A missing day is sent as 0 to DriverLogsCardActivity.
            long startOfDayMillisLocal = intent.getLongExtra("view_log_time", 0L);

            Intent i3 = new Intent(this, DriverLogsCardActivity.class);

            i3.putExtra("view_log_time", startOfDayMillisLocal);

            startActivity(i3);

            return;
        }


    }

    @Override
    protected void onResume() {
        super.onResume();
        // The three URIs share dataObserver, so the single unregister in onPause removes all three
        // registrations.
        getContentResolver().registerContentObserver(VtContract.LoggedInUser.CONTENT_URI, false, dataObserver);
        getContentResolver().registerContentObserver(VtContract.User2.CONTENT_URI, false, dataObserver);
        getContentResolver().registerContentObserver(VtContract.AccountProperty2.CONTENT_URI, false, dataObserver);

        getUserPreferences().addUserPrefChangeListener(preferenceChangeListener);
        // Rebuilds the drawer on every resume, so preference changes made while paused, when the
        // listener was removed, still appear.
        refreshDrawerItems();

        refreshDayNightMode();

        checkGpsEnabled(isShowingFromConnection);

        updateMalfunctionBadges();

        connectionIcon.setImageResource(isVbusConnected() ? R.drawable.ic_vbus_connected_white : R.drawable.home_title_bar_not_connected);


        fetchImAccount();

        observeImOnlineStatus();

        // When an IM token exists and the stored last foreground session is empty or differs from
        // the primary user name, the IM service is logged out and logged in again. Storing the new
        // name first makes the next resume skip this.
        if(getAppState().getSessions() != null && getAppState().getSessions().size() >= 1) {
            if(!TextUtils.isEmpty(AppSettings.getInstance().getImAccountPassword(getUserName()))) {

                String session = AppSettings.getInstance().getLastForegroundSession();

                if (TextUtils.isEmpty(session) || !session.equals(getAppState().getPrimarySession().getPreferences().getUsername())) {
                    NIMClient.getService(AuthService.class).logout();

                    AppSettings.getInstance().setLastForegroundSession(getAppState().getPrimarySession().getPreferences().getUsername());
                    loginImService();
                }
            }
        }

        long now = System.currentTimeMillis();
        long lastUpdateLocationEventTime = AppSettings.getInstance().getLastUpdateLocationEventTime();
        // Uploads location events when at least a day has passed since the stored last-upload
        // time. A stored 0 always passes.
        if ((now - lastUpdateLocationEventTime) >= pollIntervalMillis) {

            LocationEventUtils.getInstance().uploadLocationEvents(apiService);

        }

        // The flag is cleared right after the history sync request, so the sync runs once each
        // time the flag is set.
        if(AppSettings.getInstance().isNeedToGetUnidentifiedData()){
            syncDriverHistory();

            AppSettings.getInstance().setNeedToGetUnidentifiedData(false);

        }

        loadMalfunctionCounts();

        showRateAppPrompt();

    }



    @Override
    protected void onPause() {
        super.onPause();
        getContentResolver().unregisterContentObserver(dataObserver);
        getUserPreferences().removeUserPrefChangeListener(preferenceChangeListener);
        // Stops observing IM status and clears the field, so observeImOnlineStatus registers a
        // fresh observer on the next resume.
        if (userStatusObserver != null) {
            NIMClient.getService(AuthServiceObserver.class).observeOnlineStatus(userStatusObserver, false);
            userStatusObserver = null;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }


    /**
     * Refills the adapter with the items whose isVisible passes for the current preferences, then
     * picks the id to select. The pick is the visible item whose id equals defaultDrawerPosition,
     * or else defaultItem. setupDrawer must have run first.
     */
    private void refreshDrawerItems() {
        IUserPreferences userPreferences = getUserPreferences();
        selectedItem = defaultItem;
        DrawerItem selectedItemTemp = selectedItem;
        drawerAdapter.clear();
        List<DrawerItem> adapterListItems = new ArrayList<>();
        Iterator<DrawerItem> iterator = drawerItems.iterator();

        while (iterator.hasNext()) {
            DrawerItem item = iterator.next();
            if (item.isVisible(userPreferences, isFullFeatureMode)) {
                adapterListItems.add(item);
                if (item.getId() == defaultDrawerPosition) {
                    selectedItemTemp = item;
                }
            }
        }
        drawerAdapter.addAll(adapterListItems);
        // If the picked item is now hidden, falls back to defaultItem.
        if (!selectedItemTemp.isVisible(userPreferences, isFullFeatureMode)) {
            selectedItemTemp = selectedItem;
        }
        // On the first refresh the recorded id is -1, so defaultItem's id 4 goes through
        // selectDrawerItem, which shows the dashboard fragment and records 4. Later refreshes with
        // 4 recorded return early and leave the fragment in place.
        if (defaultDrawerPosition == -1) {
            selectDrawerItem(selectedItemTemp.getId(), -1);
        } else {
            selectDrawerItem(selectedItemTemp.getId(), drawerAdapter.getPosition(selectedItemTemp));
        }
    }


    /**
     * Empty marker event. Posting it on EventBus closes the left drawer through
     * onEvent(DrawerCloseEvent).
     */
    public static class DrawerCloseEvent {}

    private class NavigationItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Positions at or past the adapter count belong to the footer row and are ignored.
            if (position < drawerAdapter.getCount()) {
                DrawerItem item = drawerAdapter.getItem(position);
                MixpanelTracker.trackEvent("Sidebar Selection", "Outcome", item.getTitle());
                int drawerItem = item.getId();
                selectDrawerItem(drawerItem, position);
            }
        }
    }

    @Override
    public void onSessionSelected(IUserSession session) {
        // A chosen co-driver session is logged out through its own account.
        requestLogout(session.getAccount());
    }

    @Override
    public void onDismissed(DialogFragment dialog) {
        // After the switch-equipment dialog closes, shows the item with id 13 as a fragment and
        // records 13. Nothing happens if 13 is already recorded or no adapter item has that id.
        int position = findItemPosition(13);
        if (13 == defaultDrawerPosition) {
            return;
        }
        if (position == -1) {
            return;
        }
        DrawerItem item = drawerAdapter.getItem(position);
        Fragment fragment = item.createFragment();
        getFragmentManager().beginTransaction().replace(R.id.frame_container, fragment).commit();
        setTitle(R.string.activity_switchtruck);
        defaultDrawerPosition = 13;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public void onBackPressed() {

        // Back closes an open drawer. Otherwise the task moves to the background, and the activity
        // is not finished.
        if(drawerLayout.isDrawerOpen(sliderMenuLeft)) {

            drawerLayout.closeDrawer(sliderMenuLeft);

        } else {

            moveTaskToBack(true);

        }
    }

    @Override
    public void onPositiveClick(DialogFragment dialog) {
        // Confirming re-activates the current session by its token.
        getAppState().activateSession(getUserSession().getToken(), true);
    }

    @Override
    public void onPasswordEntered(String token, SwitchDriverAuthDialog dialog, boolean flag) {
        getAppState().activateSession(token, flag);
    }

    @Override
    public void onNegativeClick(DialogFragment dialog) {
    }

    @Override
    public void onNeutralClick(DialogFragment dialog) {
    }

    private void confirmUncertify(LocalDate date) {
        DialogFragment dialog = UncertifyLogDialog.newInstance(date);
        dialog.show(getFragmentManager(), "ConfirmUncertifyDialog");
    }

    @Override
    public void onSessionsSelected(ArrayList<IUserSession> sessions) {

    }
    /**
     * Maps a drawer item id to its action, and returns at once when the id equals
     * defaultDrawerPosition. Most ids start an activity or a dialog and return without recording
     * the id. Ids 3 and 11 can leave the switch and open fuel receipts; all other ids, such as
     * dashboard id 4, replace the content fragment.
     */
    private void selectDrawerItem(int drawerItem, int position) {
        if (defaultDrawerPosition == drawerItem) {
            return;
        }

        switch (drawerItem) {
            case 2: {
                Intent intent = new Intent(this, DriverDocumentListActivity.class);
                // False opens the general document list; the fuel-receipt path at the end of this
                // method passes true.
                intent.putExtra("ARG_IS_FUEL_RECEIPT", false);
                startActivity(intent);
                return;
            }
            case 3:
                break;

            case 5:
                Intent intent = new Intent(MainActivityDrawer.this, JobSiteListActivity.class);
                startActivity(intent);
                return;

            case 6:
                requestLogout(getUserSession().getAccount());
                return;

            case 10:
                Intent settingsIntent = new Intent(getApplicationContext(), AppPreferencesActivity.class);
                settingsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(settingsIntent);
                return;

            case 11: {
                // Looks up today's daily log in the process default zone set by applyUserTimeZone.
                // A certified day asks to uncertify it instead of opening receipts.
                IDriverDaily driverDaily = getHosAlgorithm().getDriverDaily(DateTime.now());
                if (driverDaily.isCertified()) {
                    confirmUncertify(driverDaily.getLogDate());
                    return;
                }
                break;
            }

            case 12:
                startActivity(new Intent(MainActivityDrawer.this, WorkOrderListActivity.class));
                return;

            case 13: {
                // The dialog's dismissal is reported back through onDismissed.
                DialogFragment dialog = SwitchEquipmentDialog.newInstance(true, null, true, SwitchEquipmentDialog.ActionType.SWITCH);

                dialog.show(getFragmentManager(), "switchTruckDialogFragment");
                return;
            }

            case 14: {
                Intent inspectionIntent = new Intent(MainActivityDrawer.this, RoadsideInspectionStartActivity.class);
                startActivity(inspectionIntent);
                return;
            }

            case 15:
                Intent helpIntent = new Intent(getApplicationContext(), UserHelpActivity.class);
                helpIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(helpIntent);
                return;

            case 16:
                return;

            case 18:
                startActivity(new Intent(MainActivityDrawer.this, IFTAActivity.class));
                return;

            case 19:
                    startActivity(new Intent(MainActivityDrawer.this, ChatMainActivity.class));
                return;

            case 20:
                // Does nothing when the device is connected; otherwise a toast asks the user to
                // connect first.
                if (isVbusConnected()) {
                    return;
                }
                Toast.makeText(this, "Please connect with ELD first!", Toast.LENGTH_LONG).show();
                return;

            case 21: {
                // Without team driving enabled, this id does nothing.
                if (getAcctPropUtils().isTeamDrivingEnabled()) {
                    Intent drivingModeIntent = new Intent(MainActivityDrawer.this, CoDriverActivity.class);
                    drivingModeIntent.putExtra("isMoving", isMoving);
                    startActivity(drivingModeIntent);
                }
                return;
            }

            case 22: {
                // Ids 22 and 23 both open MalfunctionListActivity for the active vehicle and
                // differ only in the is_malfunction extra: false lists data diagnostics, true
                // lists malfunctions.
                Long activeVehicle = appPrefs.getActiveVehicleId();
                Intent dataIntent = new Intent(this, MalfunctionListActivity.class);
                dataIntent.putExtra("vehicle_asset_id", activeVehicle);
                dataIntent.putExtra("is_malfunction", false);
                startActivity(dataIntent);
                return;
            }
            case 23: {
                Long activeVehicle = appPrefs.getActiveVehicleId();
                Intent malfucIntent = new Intent(this, MalfunctionListActivity.class);
                malfucIntent.putExtra("vehicle_asset_id", activeVehicle);
                malfucIntent.putExtra("is_malfunction", true);
                startActivity(malfucIntent);
                return;
            }

            case 24:
                startActivity(new Intent(MainActivityDrawer.this, MapActivity.class));
                return;

            case 25: {
                // Opens the referral URL from resources in WebViewActivity, with the referral
                // title.
                WebViewActivity.start(this,
                        getString(R.string.activity_referral),
                        getString(R.string.referral_url),
                        2);
                return;
            }

            default: {
                // The fragment comes from selectedItem, which refreshDrawerItems always sets
                // to the dashboard item, not from the item that was clicked. Only this branch
                // records the id, so items that launch an activity can be chosen again.
                Fragment fragment = selectedItem.createFragment();
                getFragmentManager().beginTransaction().replace(R.id.frame_container, fragment).commit();
                defaultDrawerPosition = drawerItem;
                return;
            }
        }

        // item 3, and item 11 when the day is not certified, open the fuel receipts
        Intent fuelIntent = new Intent(this, DriverDocumentListActivity.class);
        fuelIntent.putExtra("ARG_IS_FUEL_RECEIPT", true);
        startActivity(fuelIntent);
    }

    /**
     * Linear search of the adapter for an item id. Returns its list position, or -1 when the id is
     * absent.
     */
    private int findItemPosition(int item) {
        for (int i = 0; i < drawerAdapter.getCount(); i++) {
            if (item == drawerAdapter.getItem(i).getId()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Any key rebuilds the drawer, unlike preferenceChangeListener, which filters by
     * preferenceKeys.
     */
    public void onPreferenceChanged(String preferenceKey) {
        refreshDrawerItems();
    }

    private void preloadHelpPage() {
        // Loads the help page in an off-screen WebView with the app cache enabled, at most once a
        // day and only when the network is connected.
        long lastShownLong = appPrefs.getHelpPageReloadTime();
        DateTime lastShown = new DateTime(lastShownLong);

        if (!networkUtils.isNetworkConnected()) {
            return;
        }

        // After a success the stored time is the start of the next day, so it stays after today's
        // start for the rest of the day. A success today stores tomorrow 00:00, which blocks
        // reloads until tomorrow's start of day equals it; a failure stores 0, so the next call
        // retries.
        if(lastShown.isAfter(DateTime.now().withTimeAtStartOfDay())){
            return;
        }

        int primaryColor = DeviceUtils.getThemeColor(this, R.attr.colorPrimary);
        WebView webView;

        try {
            webView = new WebView(this);
            WebSettings webSettings = webView.getSettings();
            webSettings.setAppCacheEnabled(true);
            webSettings.setJavaScriptEnabled(true);
            // Builds an RRGGBB hex code from the theme's primary color: red 255, green 87 and blue
            // 34 give "FF5722". It is sent as the primaryColor query parameter.
            String colorCode = String.format("%02X%02X%02X", Color.red(primaryColor), Color.green(primaryColor), Color.blue(primaryColor));
            String uhUrl = getResources().getString(R.string.uh_url) + "?primaryColor=" + colorCode;
            webView.setWebViewClient(new HelpPageWebViewClient());
            webView.loadUrl(uhUrl);

        } catch (AndroidRuntimeException e) {

            // WebView creation can throw AndroidRuntimeException. The preload is then skipped, and
            // the message is toasted when one is present.
            if (e.getMessage() != null) {

                Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();

            }

            Log.e(TAG, "Error Loading WebView", e);


        }

    }

    /**
     * Tracks load failure and runs a stall watchdog. onPageFinished stores the next reload time
     * based on pageFailed.
     */
    private class HelpPageWebViewClient extends WebViewClient {
        private boolean pageFailed = false;
        private int loadingProgressSnapshot;
        /**
         * Shared by every reload of this client and never reset. The watchdog therefore allows two
         * reloads in total and stops the page on the third stall.
         */
        private int retryCount = 3;

        @Override
        public void onPageStarted(final WebView view, String url, Bitmap favicon) {
            // Each start, including a reload by the watchdog, clears the failure flag and the
            // progress snapshot.
            pageFailed = false;
            loadingProgressSnapshot = 0;
            if (appPrefs.isDebugMode()) {
                Toast.makeText(MainActivityDrawer.this, getString(R.string.loading_help_page), Toast.LENGTH_SHORT).show();
            }

            final Handler handler = new Handler();
            // Every 10 seconds the watchdog compares progress with the last snapshot. Growth saves
            // the new value and reschedules; no growth marks failure and reloads or stops. With
            // retryCount 3, the first stall drops it to 2 and reloads, the second to 1 and
            // reloads, and the third to 0 and stops.
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {

                    if (view.getProgress() > loadingProgressSnapshot ) {
                        loadingProgressSnapshot = view.getProgress();
                        handler.postDelayed(this, 10000);
                    } else {
                        handler.removeCallbacks(this);

                        pageFailed = true;
                        if (--retryCount > 0) {
                            view.reload();
                            Log.e(TAG, "Request takes too long... reload WebView [" + retryCount + "]");
                        } else {
                            view.stopLoading();
                            Log.e(TAG, "Requests takes too long... stop WebView");
                        }
                    }

                    // Once progress reaches 100, the pending recheck is removed and the watchdog
                    // ends.
                    if (loadingProgressSnapshot == 100) {
                        handler.removeCallbacks(this);
                    }

                }
            }, 10000);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            pageFailed = true;
            super.onReceivedError(view, request, error);
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            pageFailed = true;
            super.onReceivedHttpError(view, request, errorResponse);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            // Any error reported since the last start, or a watchdog stall, counts as failure.
            if (!pageFailed) {
                if (appPrefs.isDebugMode()) {
                    Toast.makeText(MainActivityDrawer.this, getString(R.string.help_page_successfully_loaded), Toast.LENGTH_SHORT).show();
                }
                long time = DateTime.now().withTimeAtStartOfDay().plusDays(1).getMillis();
                appPrefs.setHelpPageReloadTime(time);
            }
            else {
                appPrefs.setHelpPageReloadTime(0L);
                Log.e(TAG, "Error while loading help page");
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onUpdateClicked() {
        // Opens the firmware dialog as a new task and records the firmware outcome through
        // PoiTracker.
        Intent firmwareDialogIntent = new Intent(getAppContext(),  FirmwareUpdateDialog.class);
        firmwareDialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(firmwareDialogIntent);

        PoiTracker tracker = new PoiTracker();
        tracker.trackFirmwareOutcome();
    }

    @Override
    public void onEvent(ConnectionStatusHolder holder) {
        // Overrides the base handler and calls it last. A connection starts a firmware check; a
        // disconnection hides the firmware bar, marks the session manager disconnected and
        // recounts pending items.
        if (holder.getConnectionStatus().isConnected()) {
            FirmwareUpdater.getInstance(getApplicationContext()).checkForUpdates();
        } else {
            vbusBarController.hide();
            VtApplication.getInstance().getAppComponent().getSessionManager().setVbusConnected(false);
            loadPendingCount();
        }
        connectionIcon.setImageResource(holder.getConnectionStatus().isConnected() ? R.drawable.ic_vbus_connected_white :
                R.drawable.home_title_bar_not_connected);
        super.onEvent(holder);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ActiveFlag fwAvailable) {
        // An active flag hides the firmware bar; otherwise a fresh firmware check is started.
        if (fwAvailable.getActive()) {
            vbusBarController.hide();
        } else {
            FirmwareUpdater.getInstance(getApplicationContext()).checkForUpdates();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void GeofenceGetEvent(GeofenceSyncEvent evRaw) {

        // Starts sync only after a successful geofence fetch, such as the one requested at the end
        // of onCreate.
        if(EventBus.getDefault() != null && evRaw.getSuccess()) {

            VtApplication.syncManager.startSync();

        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EnabledFlag fwAvailable) {
        Log.d("apollo", "isFwUpgradeAvailable: " + fwAvailable.getEnabled());
        // Shows or hides the firmware-update bar to match the flag, the same way setupTitleBar
        // does with the sticky copy.
        if (fwAvailable.getEnabled()) {
            vbusBarController.show();
        } else {
            vbusBarController.hide();
        }


    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(DrawerCloseEvent evRaw) {
        drawerLayout.closeDrawer(sliderMenuLeft);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EmptyEvent evRaw) {
        // Reloads the malfunction counts, the same step that runs at the end of onResume.
        loadMalfunctionCounts();
    }

    /**
     * At most one dialog exists at a time. The field is non-null while a dialog is shown and is
     * cleared by its buttons or by the drawer-open path.
     */
    private Dialog newVersionDialog;

    private String newFeatureText;

    /**
     * Gap that must pass before the same server version is offered again: one day.
     */
    private long updateCheckIntervalMillis = DateUtils.DAY_IN_MILLIS;

    private long updateReminderMillis = 5 * DateUtils.MINUTE_IN_MILLIS;

    private long storedVersionCode = -1;

    private void showNewVersionDialog () {

        // With the drawer open, a showing dialog is dismissed and nothing new appears this time.
        if (drawerLayout.isDrawerOpen(sliderMenuLeft)) {

            if (newVersionDialog != null && newVersionDialog.isShowing()) {

                newVersionDialog.dismiss();

                newVersionDialog = null;

            }

            return;
        }

        // storedVersionCode holds the server version code stored on the previous check. When the
        // server still reports that same version, the dialog appears again only once a day has
        // passed since it was last shown, and only if "never remind" is not set. A newer version
        // code always shows the dialog.
        if (storedVersionCode == latestVersionCode) {

            if (!isUpdateReminderDue()) {

                return;

            }

            if (AppSettings.getInstance().isRemindUpdateNewVersionAgain()) {

                return;

            }
        }

        // Prevents a second dialog while one is already on screen.
        if (newVersionDialog != null && newVersionDialog.isShowing()) {
            return;
        }
        View customizeUpdateDialog = getLayoutInflater().inflate(R.layout.new_version_update_dialog, null);

        final TextView nextTime = (TextView)customizeUpdateDialog.findViewById(R.id.update_next_time);

        final TextView updateNow = (TextView)customizeUpdateDialog.findViewById(R.id.update_try_now);

        final CheckBox checkBox = (CheckBox)customizeUpdateDialog.findViewById(R.id.update_never_remind);

        // Ticking never-remind greys out and disables update-now, so that choice can only be saved
        // through the later button.
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    updateNow.setAlpha(0.5f);
                    updateNow.setEnabled(false);
                } else {
                    updateNow.setAlpha(1.0f);
                    updateNow.setEnabled(true);
                }
            }
        });

        final TextView newFeature = (TextView) customizeUpdateDialog.findViewById(R.id.new_feature);

        // The server's message appears as the new-feature text only when it is non-empty.
        if(!TextUtils.isEmpty(newFeatureText)) {
            newFeature.setText(newFeatureText);
            newFeature.setVisibility(View.VISIBLE);
        }

        newVersionDialog = new AlertDialog.Builder(this).setView(customizeUpdateDialog).create();

        // Not cancelable, so the dialog closes only through its two buttons or the drawer-open
        // path.
        newVersionDialog.setCancelable(false);

        nextTime.setOnClickListener(v -> {

            newVersionDialog.dismiss();

            newVersionDialog = null;

            // Both buttons store the never-remind choice and the current time, which
            // isUpdateReminderDue compares against a day later.
            AppSettings.getInstance().setRemindUpdateNewVersionAgain(checkBox.isChecked());

            AppSettings.getInstance().setLastShowUpdateDialogTime(System.currentTimeMillis());

        });

        updateNow.setOnClickListener(v -> {

            AppSettings.getInstance().setRemindUpdateNewVersionAgain(checkBox.isChecked());

            DeviceUtils.launchPackage(VtApplication.getInstance(), "com.example.driverapp");

            AppSettings.getInstance().setLastShowUpdateDialogTime(System.currentTimeMillis());

            newVersionDialog.dismiss();

            newVersionDialog = null;

        });

        newVersionDialog.show();

        Window dialogWindow = newVersionDialog.getWindow();

        WindowManager.LayoutParams layoutParams = dialogWindow.getAttributes();

        // Set after show(), once the window exists. getDimension returns the dp_300 dimension in
        // pixels.
        int dialogWidth = (int)getResources().getDimension(R.dimen.dp_300);

        layoutParams.width = dialogWidth;

        dialogWindow.setAttributes(layoutParams);

    }

    /**
     * True when more than a day has passed since the dialog was last closed through a button. A
     * stored 0 makes it true.
     */
    private boolean isUpdateReminderDue() {
        long lastShowTime = AppSettings.getInstance().getLastShowUpdateDialogTime();

        long curTime = System.currentTimeMillis();

        long delay = curTime - lastShowTime;

        return delay > updateCheckIntervalMillis;

    }

    /**
     * Server version code from the last successful check. It is written on the OkHttp callback
     * thread and read by showNewVersionDialog on the UI thread.
     */
    private long latestVersionCode = 0;

    private void checkForNewVersion() {

        // storedVersionCode holds the server version code stored on the last check; it is -1
        // before this line.
        storedVersionCode = AppSettings.getInstance().getOdlServerVersionCode();

        HashMap<String, String> params = new HashMap<>();

        params.put("platform", "android");

        // The request is enqueued, so the response arrives on an OkHttp thread and UI work is
        // posted with runOnUiThread. Failures are ignored.
        apiService.getCall(getUserSession().getAccount(), getString(R.string.api_update_new_version), params).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {

                    String res = response.body().string();

                    try {
                        org.json.JSONObject obj = new org.json.JSONObject(res);

                        // Reads the version code from the "map" object under the key
                        // "verson_code", spelled as the server sends it. A missing key throws
                        // JSONException, which is logged.
                        obj = obj.getJSONObject("map");

                        if (obj != null) {
                            String versionCodeString = obj.getString("verson_code");

                            String message = obj.getString("message");

                            latestVersionCode = Integer.valueOf(versionCodeString);

                            int versionCode = AppVersionUtil.getVersionCode(getAppContext());

                            newFeatureText = message;

                            // The dialog opens only when the installed version code is below the
                            // server's. The new code is stored after showNewVersionDialog runs, so
                            // that call still compares against the previously stored code.
                            if (versionCode < latestVersionCode) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        showNewVersionDialog();//show the new version dialog
                                        AppSettings.getInstance().setOdlServerVersionCode(latestVersionCode);

                                    }
                                });
                            }

                        }
                    } catch (org.json.JSONException e) {
                        e.printStackTrace();
                    }

                }
                response.close();

            }
        });


    }

    private void fetchImAccount() {
        // Skips the request when both an IM account name and a token are already stored for this
        // user.
        if (!TextUtils.isEmpty(AppSettings.getInstance().getImAccountInfo(getUserName()))) {
            if (!TextUtils.isEmpty(AppSettings.getInstance().getImAccountPassword(getUserName()))) {
                return;
            }
        }
        final String userName = getUserName();

        String url = getString(R.string.ap_get_message_account_info) + userName;

        apiService.getCall(getUserSession().getAccount(), url, null).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
            if (response.isSuccessful()) {
                String res = response.body().string();
                try {
                    org.json.JSONObject obj = new org.json.JSONObject(res);

                    String password = obj.getString("token");

                    // A non-empty token is stored with the user name as the IM account name, and
                    // login starts at once. An empty token stores nothing.
                    if (!TextUtils.isEmpty(password)) {

                        AppSettings.getInstance().setImAccountInfo("" + getUserName(), userName);

                        AppSettings.getInstance().setImAccountPassword("" + getUserName(), password);

                        loginImService();

                        return;

                    }
                } catch (org.json.JSONException e) {
                    e.printStackTrace();
                }

            }
            response.close();
            }
        });


    }

    /**
     * Fetches account details off the main thread for the account looked up in onCreate. It writes
     * whether IFTA is enabled to the account's user data as "true" or "false". Only the first
     * entry is read; an empty list or an error changes nothing.
     */
    private void fetchAccountDetails() {

        if(accountService != null) {
            io.reactivex.Observable.fromCallable(() -> (List) accountService.fetchAll(account, (Map) null).getData())
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe((allAccounts) -> {
                        if (allAccounts != null && allAccounts.size() > 0) {

                            AccountDetails details = (AccountDetails) allAccounts.get(0);

                            if (details != null) {

                                authUtil.getAccountManager().setUserData(account, "KEY_ACCOUNT_HAS_IFTA", String.valueOf(details.getFeatures().isIfta()));

                            }

                        }
                    }, throwable -> {


                    });
        }

    }

    private void showRateAppPrompt() {
        // The prompt appears only when the user preference allows it, and no more than three times
        // in all.
        if (!getUserPreferences().getShowRatingPop()) {
            return;
        }
        int dialogCount = appPrefs.getRateDialogCount();
        if (dialogCount >= 3) {
            return;
        }
        int remindDays = appPrefs.getRatePromptDays();

        // first prompt after 3, later prompts after 30
        if (remindDays >= 30 || ((dialogCount == 0) && (remindDays >= 3))){
            DialogFragment dialog = new RateAppDialog();
            dialog.show(getFragmentManager(), null);
            // Resets the day counter and counts this prompt. With count 0 and 3 days the dialog
            // shows and the count becomes 1; with count 1, 10 days is not enough but 30 is; after
            // the third showing nothing more appears.
            appPrefs.setRatePromptDays(0);
            appPrefs.setRateDialogCount(++dialogCount);
        }
    }


}
