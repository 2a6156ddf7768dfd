/*
 * Provides an abstract base activity that places each subclass layout below a title bar and a vbus
 * connection bar. It reacts to vehicle bus, Bluetooth and HOS changes with dialogs, notifications
 * and a driving lock screen. Most state arrives through sticky EventBus events
 * (ConnectionStatusHolder, VbusDataHolder), which isVbusConnected and the onEvent handlers read.
 * More arrives through preference and HOS container listeners that onResume attaches and onPause
 * detaches. Vehicle speed samples drive the lock screen through RxJava timers. Receivers and the
 * EventBus registration made in onCreate are released in onDestroy, and a theme change restarts
 * the activity through a bundle carried in its own intent.
 */
package com.solnonia.vtlib.util;

import android.accounts.Account;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pt.sdk.BaseStatus;
import com.pt.sdk.StatusHandler;
import com.pt.sdk.TrackerService;
import com.pt.sdk.VehicleDiagTroubleCode;
import com.pt.sdk.request.GetDiagTroubleCodes;
import com.solnonia.hos.duration.TimeUtils;
import com.solnonia.drivertraq.dialogs.AutoCloseDialog;
import com.solnonia.drivertraq.dialogs.BaseDialogFragment;
import com.solnonia.drivertraq.dialogs.ConfirmOdometerDialog;
import com.solnonia.drivertraq.dialogs.EquipmentChangedEvent;
import com.solnonia.drivertraq.dialogs.HistorySuggestionsDialog;
import com.solnonia.drivertraq.dialogs.HomeNotificationDialog;
import com.solnonia.drivertraq.dialogs.NewVehicleDetectedDialog;
import com.solnonia.drivertraq.dialogs.PersonalUseWarningActivityDialog;
import com.solnonia.drivertraq.dialogs.ShortHaulConfirmDialog;
import com.solnonia.drivertraq.dialogs.SwitchEquipmentDialog;
import com.solnonia.drivertraq.dialogs.VbusDeviceInfoDialog;
import com.solnonia.drivertraq.dialogs.WeighStationDialog;
import com.solnonia.drivertraq.lock_screen.LockScreenActivity;
import com.solnonia.drivertraq.main.MainDashboardFragment;
import com.solnonia.hos_integration.receivers.VtBroadcastReceiver;
import com.solnonia.hvat.commandalkon.prefs.CommandStatePrefs;
import com.solnonia.hvat.main_activity.MainActivity;
import com.solnonia.hvat.main_activity_drawer.DrawerCallback;
import com.solnonia.hvat.main_activity_drawer.MainActivityDrawer;
import com.solnonia.model.IAsset;
import com.solnonia.model.IDriverDaily;
import com.solnonia.model.IDriverHistory;
import com.solnonia.model.IDriverHos;
import com.solnonia.model.IDriverViolation;
import com.solnonia.model.IUserPreferences;
import com.solnonia.model.OnUserPreferenceChangeListener;
import com.solnonia.model.impl.AssetType;
import com.solnonia.model.impl.Country;
import com.solnonia.model.impl.EventType;
import com.solnonia.model.impl.RegulationMode;
import com.solnonia.model.impl.TriSpan;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.compliance_tests.MalfunctionListActivity;
import com.solnonia.vtlib.compliance_tests.MalfunctionNotifier;
import com.solnonia.vtlib.logging2.CrashHandler;
import com.solnonia.vtlib.logging2.FileLogger;
import com.solnonia.vtlib.dialogs.ErrorDialog;
import com.solnonia.vtlib.dialogs.ErrorMessageDialog;
import com.solnonia.vtlib.dialogs.InfoDialog;
import com.solnonia.vtlib.dialogs.LogoutDialog;
import com.solnonia.vtlib.dialogs.vehicle.VbusConnector;
import com.solnonia.vtlib.events.BusProtocolEvent;
import com.solnonia.vtlib.events.ConnectionStatusHolder;
import com.solnonia.vtlib.events.EmptyMarker;
import com.solnonia.vtlib.events.EventTypeHolder;
import com.solnonia.vtlib.events.EventTypeRecord;
import com.solnonia.vtlib.events.TimedEvent;
import com.solnonia.vtlib.events.VbusDataHolder;
import com.solnonia.vtlib.events.VbusStatus;
import com.solnonia.vtlib.logging.DebugLogWriter;
import com.solnonia.vtlib.model.IHosAlgorithm;
import com.solnonia.vtlib.model.IHosContainerChangedListener;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.TestLocationEventDataModel;
import com.solnonia.vtlib.model.impl.ConnectionStatus;
import com.solnonia.vtlib.model.impl.VbusData;
import com.solnonia.vtlib.permission.PermissionRequester;
import com.solnonia.vtlib.poi.WeighStationDetector;
import com.solnonia.vtlib.poi.dialog.LowFuelDialog;
import com.solnonia.vtlib.poi.dialog.HosApproachDialog;
import com.solnonia.vtlib.poi.place.Place;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.provider.adapters.DriverHistoryDao;
import com.solnonia.vtlib.provider.adapters.EldMalfunctionDao;
import com.solnonia.vtlib.services.service_logs.LogFileWriter;
import com.solnonia.vtlib.services.service_logs.model.LogStatus;
import com.solnonia.vtlib.services.service_vbus.VbusDeviceName;
import com.solnonia.vtlib.sync.SyncProgressDialog;
import com.solnonia.vtlib.sync.model.SyncObjectType;
import com.solnonia.vtlib.sync.model.SyncType;
import com.solnonia.vtlib.title_bar.StatusBarUtils;
import com.solnonia.vtlib.title_bar.TitleBar;
import com.solnonia.vtlib.title_bar.TitleBarProvider;
import com.solnonia.vtlib.title_bar.TitleBarViews;
import com.solnonia.vtlib.vbus.utils.VbusDataCache;
import com.solnonia.vtlib.vbus.utils.VbusDisconnectedBar;
import com.solnonia.vtlib.vehicle_list.PortType;
import com.solnonia.vtlib.vehicle_list.VehicleRow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.LocalDate;

/**
 * Base activity hosting the title bar, the vbus connection bar and the common ELD dialogs.
 * Extended by the MainActivity and LockScreenActivity.
 */
public abstract class VtActivity extends BaseActivity implements LogoutDialog.LogoutDialogListener,
        SyncProgressDialog.SyncDialogCallback, TitleBarProvider {
    /**
     * Saved-state key that carries showPendingEldDialogs across re-creation; written in
     * onSaveInstanceState and read in onCreate.
     */
    private static final String ARG_SHOW_PENDING_ELD_DIALOGS = "ARG_SHOW_PENDING_ELD_DIALOGS";
    /**
     * Saved-state key for shouldCreateOffDutyOnLogout, so an off-duty choice made before a
     * re-creation still reaches finishLogout.
     */
    private static final String ARG_SHOULD_CREATE_OFF_DUTY_ON_LOGOUT = "ARG_SHOULD_CREATE_OFF_DUTY_ON_LOGOUT";

    /**
     * Asset lookups used throughout the class; assigned from the application component in
     * onCreate, so it is null before that.
     */
    protected AssetManager equipmentUtil;
    private LogUploader uploadLogsUtil;
    private HosAccountProperties acctPropUtils;
    /**
     * Vehicle used by the connect and odometer checks. It is refreshed from the primary asset in
     * onResume and when the vehicle asset id preference changes, and it may be null when no
     * vehicle is assigned.
     */
    private IAsset selectedVehicle;
    private AppPreferences devicePrefs;
    private DriverHistoryDao driverHistoryDbHelper;
    private EldMalfunctionDao eldMalfunctionDbHelper;
    private MenuItem menuVbusConnectionIndicator;
    private LinearLayout mRootLayout;
    private FrameLayout mTitleBarLayout;
    private FrameLayout mConnectionBarLayout;
    private PermissionRequester permissionHelper;
    private DrawerCallback updateTitleBarIcon;
    /**
     * Copy of the show-driver-logs preference taken in onCreate; a later change to that preference
     * relaunches into another activity instead of updating this field.
     */
    private boolean showDriverLogs;
    private UnidentifiedReceiver myReceiver;
    /**
     * Theme, font style and auto day/night values captured by applyThemeSettings; onRestart
     * compares them with the current device preferences to decide whether to relaunch.
     */
    private int currentTheme;
    private int currentFontStyle;
    private boolean isDayNightModeAutoEnabled;
    /**
     * Night-mode bits of uiMode from the last check, compared in refreshDayNightMode so the
     * activity is recreated only when they actually change.
     */
    private int lastResMode;
    private NewVehicleDetectedDialog newVehicleDetectDialog;
    private boolean enableEldFeatures;
    /**
     * Set when an EventTypeRecord arrives or when restored from saved state; onResume then shows
     * the resume dialogs and vehicle selection, and showResumeDialogs clears it.
     */
    private boolean showPendingEldDialogs = false;
    /**
     * Off-duty choice from the logout dialog, passed to finishLogout once the logout sync
     * completes or is skipped.
     */
    private boolean shouldCreateOffDutyOnLogout;
    private MalfunctionNotifier malUtil = new MalfunctionNotifier();
    /**
     * Open malfunction count for the last vehicle, filled asynchronously by loadMalfunctionCounts
     * and exposed to other classes as a public field.
     */
    public int malfuncCount;
    /**
     * Recent diagnostic count for the last vehicle, filled by the second query in
     * loadMalfunctionCounts.
     */
    public int dataDaignCount;
    /**
     * ELD speed threshold in miles per hour, used whenever the current asset is not in AOBRD mode.
     */
    private Double eldSpeedThresholdMPH = 5.0; // 5 MPH
    /**
     * Speed in km/h at or above which a vbus sample counts as moving: 5.0 x 1.609344 = 8.04672
     * km/h by default. It is recomputed for AOBRD assets in onResume and whenever the distance
     * unit preference changes.
     */
    private Double lockScreenSpeedThresholdKph = eldSpeedThresholdMPH * 1.609344;
    private VbusDisconnectedBar vbusConnectionBar;

    private View backBtnView;

    /**
     * True between onResume and onPause; lock screen launches and home alerts are skipped while it
     * is false.
     */
    private boolean isActivityResumed;
    /**
     * Tracks whether this activity launched the lock screen. While it is true, any positive speed
     * keeps the screen up, so stopping needs less than the full threshold that starting needs.
     */
    private boolean isLockScreenDisplayed = false;
    private LinearLayout testDataLayout;

    private LinearLayout testDistanceLayout;
    private LinearLayout testFakeGPS;
    private HashMap<String, View> distanceFields;
    private HashMap<String, View> fields;
    private Button btnStart;
    private Button btnStop;
    private TextView titleView;
    private EditText etLat;
    private EditText etLon;
    private EditText etLatOffset;
    private EditText etLonOffset;
    private Dialog gpsRemindDialog;
    private VtBroadcastReceiver vtBroadcastReceiver;
    /**
     * Unidentified driving records plus requested edits, computed by updatePendingRequests and
     * checked by hasUnassignedHours.
     */
    public int unassignedHourCount = 0;
    /**
     * Loop counter of showHomeNotification, kept as a field; it holds 0 after each full pass.
     */
    private int dayIndex = 0;
    /**
     * Runs on the main handler 3000 ms after each HOS container change. It first recounts pending
     * requests on that thread. Then, on an io thread, it copies the current duty record's personal
     * conveyance flag into preferences and requests an incremental sync only if a stored value
     * changed. For an online session that is not Driving, it also broadcasts
     * STOP_ON_DUTY_CHAIN_SUBSCRIPTION locally.
     */
    private IHosContainerChangedListener hosEngineChangeListener = algorithm -> VtApplication.getMainHandler().postDelayed(new Runnable() {
        @Override
        public void run() {
            updatePendingRequests();
            io.reactivex.Observable.fromCallable((Callable<Boolean>) () -> {
                IDriverHos driverHos = algorithm.getDriverHos();
                boolean isPersonalConveyance = driverHos.isPersonalConveyance();
                boolean _isPersonalConveyance = getUserPreferences().getPersonalConveyance();
                boolean shouldSync = false;
                // Preferences are written only when they differ from the HOS flag, so an unchanged
                // value triggers no sync.
                if (_isPersonalConveyance != isPersonalConveyance) {
                    getUserPreferences().setPersonalConveyance(isPersonalConveyance);
                    shouldSync = true;
                }
                boolean isPersonalUse = driverHos.isPersonalConveyance();
                if (getUserPreferences().getShowPersonalConveyance() != isPersonalUse) {
                    getUserPreferences().setPersonalConveyance(isPersonalUse);
                    shouldSync = true;
                }
                if (shouldSync) {
                    getApplicationComponent().getSyncManager().requestAllSync(SyncType.INCREMENTAL_SYNC, getUserSession());
                }
                // The broadcast goes through LocalBroadcastManager, so it stays inside the app
                // process.
                if (getUserSession().isOnline() && algorithm.getDriverHos().getEventType() != EventType.Driving) {
                    Intent intent = new Intent("STOP_ON_DUTY_CHAIN_SUBSCRIPTION");
                    LocalBroadcastManager.getInstance(VtActivity.this).sendBroadcast(intent);
                }
                return hasPendingRequests;
            }).subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(hasPendingRequests -> {
            });
        }
    }, 3000);

    public HosAccountProperties getAcctPropUtils() {
        return acctPropUtils;
    }

    /**
     * A tap on the connection bar goes straight to connectToVbus, which runs its own GPS, session
     * and vehicle checks.
     */
    private VbusDisconnectedBar.ConnectListener notificationBarListener = () -> connectToVbus();

    /**
     * Reacts to three preference keys and ignores all others. Show-driver-logs relaunches into the
     * drawer or the plain main activity. The vehicle asset id reloads selectedVehicle and rechecks
     * the connection bar and malfunction alerts. The distance unit recomputes the lock screen
     * speed threshold.
     */
    private OnUserPreferenceChangeListener userPrefChangeListener = key -> {
        if (getString(R.string.preference_show_driverlogs_key).equals(key)) {
            Intent intent;
            boolean showDriverLogs = getUserPreferences().getShowDriverLogs();
            if (showDriverLogs) {
                intent = new Intent(VtActivity.this, MainActivityDrawer.class);
            } else {
                intent = new Intent(VtActivity.this, MainActivity.class);
            }
            // SINGLE_TOP with CLEAR_TOP reuses an existing instance of the target and drops any
            // activities above it; finish then removes this one.
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            VtActivity.this.startActivity(intent);
            VtActivity.this.finish();
        } else if (getString(R.string.key_prefs_vehicle_asset_id).equals(key)) {
            long assetId = getUserPreferences().getVehicleAssetId();
            selectedVehicle = equipmentUtil.getAssetById(assetId);

            if (showDriverLogs && !isVbusConnected()) {
                showConnectionBarIfNeeded();
            }
            // The malfunction check runs on the main handler 1000 ms after the vehicle change.
            VtApplication.getMainHandler().postDelayed(() -> {
                VtActivity.this.showMalfunctionAlerts();
            }, 1000);
        } else if (getString(R.string.preference_unit_of_distance_key).equals(key)) {
            double vbusThreshold;
            double distanceUnitFactor;
            // AOBRD assets use the account threshold converted from the user's odometer unit by
            // unitFactor; all other assets use the fixed 5 MPH, giving 5.0 x 1.609344 = 8.04672
            // km/h.
            if (appState.getCurrentAsset() != null && appState.getCurrentAsset().getRegulationModeValue() == RegulationMode.AOBRD) {
                vbusThreshold = acctPropUtils.getVbusSpeedThresholdAobrd();
                distanceUnitFactor = AppVersionUtil.unitFactor(getUserPreferences().getOdometerUnits());
            } else {
                vbusThreshold = eldSpeedThresholdMPH;
                distanceUnitFactor = 1.609344;
            }
            lockScreenSpeedThresholdKph = vbusThreshold * distanceUnitFactor;
        }
    };

    /**
     * Result of the last updatePendingRequests call: true when the HOS algorithm is active or any
     * unassigned record exists. showEquipmentSelectionPrompt reads it.
     */
    private boolean hasPendingRequests;

    private static final String TAG = "ci";
    public static final String TOTAL_ENGINE_HOURS = "engineHours";
    public static final String TOTAL_UNCERTIFIED_LOGS = "total_uncertified_logs";
    /**
     * Static engine state shared by every instance of this class; enginueHours is reset to 0 on
     * each vbus disconnect.
     */
    public static boolean hasStartEnginue;
    public static long enginueHours;
    private static double totalOdometerKm;
    /**
     * Static, so once one instance shows the pending resume dialogs, no other instance repeats
     * them until an EventTypeRecord clears the flag.
     */
    private static boolean notShowResumeDialog;

    private TitleBar mTitleBar;

    public boolean isShowingFromConnection = false;

    /**
     * Each moving sample restarts this 11 second timer; if no further moving sample arrives in
     * time, the lock screen check runs with autoLock false.
     */
    private static final Duration LOCK_SCREEN_TIMEOUT = Duration.standardSeconds(11);
    /**
     * Period of the automatic day/night theme check that onResume starts.
     */
    private static final Duration FIVE_MINUTES = Duration.standardMinutes(5);

    /**
     * Static test coordinates that testGPShandler advances on each timer tick.
     */
    public static double testLat;
    public static double testLon;

    public static final String GLOBAL_FONT_SIZE = "global font size";
    /**
     * Static font scale applied by getResources in every instance. It defaults to 1.0 and is
     * loaded from shared preferences at the end of onCreate.
     */
    private static float globalFontSize = 1.0f;
    /**
     * Intent extra name for the saved-state bundle that onRestart attaches when it relaunches this
     * activity after a theme change.
     */
    public static final String INTENT_ARGS_BUNDLE = "bundle";

    private double testLatOffset = 0D;
    private double testLonOffset = 0D;
    /**
     * Main-thread handler for the test GPS timer. On message 1 it adds the latitude and longitude
     * offsets to the static test position and writes the result into etLat and etLon, so both
     * fields must exist before the task is scheduled. Example: lat 40.0 with offset 0.001 becomes
     * 40.001 after one tick.
     */
    private Handler testGPShandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                testLat += testLatOffset;
                testLon += testLonOffset;
                etLat.setText("" + testLat);
                etLon.setText("" + testLon);
            }
        }
    };
    /**
     * Daemon timer, so it does not keep the process alive; onDestroy cancels it.
     */
    private Timer timer = new Timer(true);
    /**
     * The timer thread is not the main thread, so the task only sends message 1 and leaves the
     * view updates to the handler.
     */
    private TimerTask task = new TimerTask() {
        @Override
        public void run() {
            Message message = new Message();
            message.what = 1;
            testGPShandler.sendMessage(message);
        }
    };
    /**
     * Static distance totals and GPS source flag shared by every instance of this class.
     */
    public static Double totalGPSDistance = 0D;
    public static Double totalMobileDistance = 0D;
    public static Boolean isELDGPS = false;
    /**
     * True while the disconnected bar is shown. It decides whether a connection triggers vehicle
     * selection and whether setConnectionBar shows the replacement bar.
     */
    private boolean isShowConnectionBar = false;
    /**
     * Restored from the showConnectionbar saved-state key; when false, showConnectionBarIfNeeded
     * keeps the bar hidden after re-creation.
     */
    private boolean shouldShowConnectionBar = true;
    private boolean isShowTitleBar = true;
    private ConfirmOdometerDialog confirmOdometerDialog;
    private io.reactivex.disposables.Disposable dayNightThemeCheckSubscription;
    private io.reactivex.disposables.Disposable lockScreenTimeoutSubscription;
    private io.reactivex.disposables.Disposable lockScreenRemovalSubscription;
    /**
     * Logs adapter and A2DP connection state changes through LogFileWriter. Only adapter STATE_OFF
     * changes state: it posts a sticky DISCONNECTED status, which also reaches this class's
     * ConnectionStatusHolder handler, and clears the vehicle app state.
     */
    private BroadcastReceiver mBluetoothStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    // A missing EXTRA_STATE reads as 0, which matches none of the listed states,
                    // so nothing happens.
                    switch (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0)) {
                        case BluetoothAdapter.STATE_OFF:
                            EventBus.getDefault().postSticky(new ConnectionStatusHolder(ConnectionStatus.DISCONNECTED));
                            LogFileWriter.isEnabled("Bluetooth STATE_OFF");
                            clearAppState();
                            break;
                        case BluetoothAdapter.STATE_ON:
                            LogFileWriter.isEnabled("Bluetooth STATE_ON");
                            break;
                        case BluetoothAdapter.STATE_TURNING_OFF:
                            LogFileWriter.isEnabled("Bluetooth STATE_TURNING_OFF");
                            break;
                        case BluetoothAdapter.STATE_TURNING_ON:
                            LogFileWriter.isEnabled("Bluetooth TURNING_ON");
                            break;
                    }
                    break;
                case BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED:
                    // A missing profile state reads as -1 and falls through without logging.
                    switch (intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1)) {
                        case BluetoothProfile.STATE_CONNECTED:

                            // The device extra can be absent; each branch logs the name and
                            // address only when it is present.
                            BluetoothDevice connectedDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                            if (connectedDevice != null) {
                                LogFileWriter.isEnabled("device " + connectedDevice.getName() + ",address: " +
                                        connectedDevice.getAddress() + " connected");
                            }
                            break;
                        case BluetoothProfile.STATE_CONNECTING:

                            BluetoothDevice connectingDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                            if (connectingDevice != null) {
                                LogFileWriter.isEnabled("device " + connectingDevice.getName() + ",address: " +
                                        connectingDevice.getAddress() + " connecting");
                            }
                            break;
                        case BluetoothProfile.STATE_DISCONNECTED:

                            BluetoothDevice disconnectedDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                            if (disconnectedDevice != null) {
                                LogFileWriter.isEnabled("device " + disconnectedDevice.getName() + ",address: " +
                                        disconnectedDevice.getAddress() + " disconnected");
                            }
                            break;
                        case BluetoothProfile.STATE_DISCONNECTING:
                            BluetoothDevice disconnectingDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                            if (disconnectingDevice != null) {
                                LogFileWriter.isEnabled("device " + disconnectingDevice.getName() + ",address: " +
                                        disconnectingDevice.getAddress() + " disconnecting");
                            }
                            break;

                    }
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Scale value that isFontSizeBig compares against.
     */
    public static final Float FONT_SIZE_BIG = 1.2f;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // When onRestart relaunched this activity after a theme change, its saved state arrives as
        // an intent extra and is used in place of a null savedInstanceState.
        if (getIntent().hasExtra(INTENT_ARGS_BUNDLE) && savedInstanceState == null) {
            savedInstanceState = getIntent().getBundleExtra(INTENT_ARGS_BUNDLE);
        }

        // Window features must be requested before any content is set, so this comes ahead of
        // super.onCreate and setContentView.
        supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        super.onCreate(savedInstanceState);

        // Calls the superclass version to install the base layout with the title, connection bar
        // and root containers. This class's own setContentView override instead appends subclass
        // layouts into that root.
        super.setContentView(R.layout.vt_activity_layout);

        if (savedInstanceState != null) {
            // Restores the connection bar visibility that onSaveInstanceState stored.
            shouldShowConnectionBar = savedInstanceState.getBoolean("showConnectionbar");
        }
        uploadLogsUtil = getApplicationComponent().getLogUploader();
        acctPropUtils = getApplicationComponent().getAccountProperties();
        devicePrefs = getApplicationComponent().getDevicePreferences();
        driverHistoryDbHelper = getApplicationComponent().getDriverHistoryDao();
        eldMalfunctionDbHelper = getApplicationComponent().getEldMalfunctionDao();
        equipmentUtil = getApplicationComponent().getAssetManager();
        // ELD features are enabled only when the permission checker accepts the user's
        // preferences. When they are off, home bar actions show an error and the connection bar
        // stays hidden.
        enableEldFeatures = getApplicationComponent().getUserPermissionChecker().isDriverPreference(getUserPreferences());

        showPendingEldDialogs = savedInstanceState != null &&
                savedInstanceState.getBoolean(ARG_SHOW_PENDING_ELD_DIALOGS, false);

        shouldCreateOffDutyOnLogout = savedInstanceState != null &&
                savedInstanceState.getBoolean(ARG_SHOULD_CREATE_OFF_DUTY_ON_LOGOUT, false);

        // Reads devicePrefs, so it must follow the component lookups above.
        applyThemeSettings();

        CrashHandler.install(getApplicationContext());

        AppVersionUtil.checkVersion(this, getUserPreferences());

        // Initialize night mode.
        lastResMode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;

        permissionHelper = new PermissionRequester(this);

        showDriverLogs = getUserPreferences().getShowDriverLogs();

        // Finds the containers by id in the base layout, so it needs super.setContentView to have
        // run and must come before any subclass calls setContentView.
        updateTitleBar();

        // Launch type 0 marks personal use active and shows the resume dialogs, the authorize
        // notification and the home notification. Any other launch shows the home notification
        // only if the previous run set the force-kill flag.
        if (getIntent().getIntExtra("launch_type", -1) == 0) {
            devicePrefs.setPersonalUseActive(getUserSession(), true);
            showResumeDialogs(false);
            showAuthorizeNotification();
            showHomeNotification();
        } else {
            checkForceKill();
        }

        boolean needShowMalfunctionAlert = getIntent().getBooleanExtra("from_splash_screen", false);
        if (needShowMalfunctionAlert) {
            showMalfunctionAlerts();
        }

        // The extras are removed so that a relaunch with this same intent, as onRestart performs,
        // does not repeat the launch dialogs.
        getIntent().removeExtra("launch_type");
        getIntent().removeExtra("from_splash_screen");
        if (showDriverLogs && !isVbusConnected()) {
            showConnectionBarIfNeeded();
        }

        if (showDriverLogs) {
            loadMalfunctionCounts();
        }

        // Shows a snackbar warning when location is off at creation time.
        if (!VtApplication.getInstance().getAppComponent().getLocationHelper().isLocationEnabled()) {
            showLocationDisabledWarning();
        }

        // Registers the @Subscribe handlers below; onDestroy unregisters them.
        EventBus.getDefault().register(this);

        if (getResources().getBoolean(R.bool.support_magellan_fleet_navigation)) {
            setupFleetNavButton();
        }
        // The first receiver handles the unidentified action by opening the history suggestions
        // dialog. Both receivers registered here are unregistered in onDestroy.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.truckerpath.unidentified");
        myReceiver = new UnidentifiedReceiver();
        registerReceiver(myReceiver, intentFilter);
        // Actions handled by VtBroadcastReceiver; it is registered on this activity's context, so
        // it receives them only while this activity exists.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.solnonia.intent.action.HOS_ACCOUNT_SETTINGS");
        filter.addAction("com.solnonia.intent.action.HOS_ELD_LOGIN");
        filter.addAction("com.solnonia.intent.action.HOS_ELD_LOGOUT");
        filter.addAction("com.solnonia.intent.action.HOS_CHANGE_DRIVER_HISTORY");
        filter.addAction("com.solnonia.intent.action.HOS_CHANGE_SHIPPING_MANIFEST");
        filter.addAction("com.solnonia.intent.action.HOS_CHANGE_TRAILER");
        filter.addAction("com.solnonia.intent.action.HOS_GET_CERTIFIED_LOG_PDF");
        filter.addAction("com.solnonia.intent.action.HOS_GET_DRIVERS_PROFILE");
        filter.addAction("com.solnonia.intent.action.HOS_GET_EQUIPMENT_LIST");
        filter.addAction("com.solnonia.intent.action.HOS_GET_LOGGED_IN_USERS");
        filter.addAction("com.solnonia.intent.action.HOS_GET_SHIPPING_MANIFEST");
        filter.addAction("com.solnonia.intent.action.HOS_PENDING_EDIT_REQUESTS");
        filter.addAction("com.solnonia.intent.action.HOS_SET_LOCKSCREEN_DISABLED");
        filter.addAction("com.solnonia.intent.action.HOS_SWITCH_DRIVER");
        filter.addAction("com.solnonia.intent.action.HOS_SWITCH_VEHICLE");
        filter.addAction("com.solnonia.intent.action.HOS_VBUS_CONNECTION_CHANGED");
        filter.addAction("com.solnonia.intent.action.HOS_VEHICLE_QUERY");
        filter.addAction("com.solnonia.intent.action.HOS_VEHICLE_UPDATE");
        filter.addAction("com.solnonia.intent.action.HOS_WVA_CONNECT");
        filter.addAction("com.solnonia.intent.action.HOS_WVA_DISCONNECT");
        vtBroadcastReceiver = new VtBroadcastReceiver();
        this.registerReceiver(vtBroadcastReceiver, filter);
        registerBluetoothReceiver();
        // Loaded last, so resources read earlier in onCreate use the static value left by any
        // previous instance.
        globalFontSize = SharedPreferencesUtil.getFloat(GLOBAL_FONT_SIZE, 1.0f);
    }

    @Override
    public void setContentView(int layoutResId) {
        View inflatedLayout = this.getLayoutInflater().inflate(layoutResId, null);
        LinearLayout.LayoutParams localLayoutParams = new LinearLayout.LayoutParams(-1, -1);
        if (mRootLayout != null)
            mRootLayout.addView(inflatedLayout, localLayoutParams);
        int titleBarColor = getResources().getColor(R.color.title_bar_color);
        applyTitleBarColor(titleBarColor, false);
    }

    /**
     * Finds the three containers of the base layout, then fills the title bar container or hides
     * it. Finally it attaches a new disconnected bar, with the tap listener, to the connection
     * container.
     */
    private void updateTitleBar() {
        mRootLayout = findViewById(R.id.vt_activity_root_container);
        mConnectionBarLayout = findViewById(R.id.connection_bar_container);
        mTitleBarLayout = findViewById(R.id.title_bar_container);

        if (isShowTitleBar) {
            View localView2 = inflateTitleBar(getLayoutInflater(), mTitleBarLayout);
            addTitleBarView(mTitleBarLayout, localView2);
        } else {
            mTitleBarLayout.setVisibility(View.GONE);
        }

        vbusConnectionBar = new VbusDisconnectedBar(mConnectionBarLayout);
        vbusConnectionBar.setListener(notificationBarListener);
        initNoop();
    }

    /**
     * Null views are skipped; a view without layout params gets match-parent width and
     * wrap-content height (-1, -2).
     */
    protected void addTitleBarView(FrameLayout frameLayout, View view) {
        if (view == null)
            return;
        if (view.getLayoutParams() == null) {
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(-1, -2);
            view.setLayoutParams(lp);
        }
        frameLayout.addView(view);
    }

    protected View inflateTitleBar(LayoutInflater layoutInflater, FrameLayout frameLayout) {
        // Inflated without attaching, so addTitleBarView controls when it is added; this activity
        // supplies the left, middle and right views through the TitleBarProvider methods.
        mTitleBar = (TitleBar) layoutInflater.inflate(R.layout.titlebar_layout, frameLayout, false);
        mTitleBar.applyContentProvider(this);
        return mTitleBar;
    }

    protected TitleBar getTitleBar() {
        return mTitleBar;
    }

    @Override
    protected void onResume() {
        super.onResume();

        selectedVehicle = equipmentUtil.getPrimaryAsset(getUserSession());

        VbusConnector.getInstance()
                .setAsset(selectedVehicle)
                .setFragmentManager(getFragmentManager());

        if (showDriverLogs) {
            // Attached only when driver logs are shown; onPause removes it without checking.
            getHosContainer().addListener(hosEngineChangeListener);
        }

        // Recomputes the lock screen threshold for AOBRD assets; otherwise the previous value is
        // kept.
        if (appState.getCurrentAsset() != null && appState.getCurrentAsset().getRegulationModeValue() == RegulationMode.AOBRD) {
            lockScreenSpeedThresholdKph = acctPropUtils.getVbusSpeedThresholdAobrd() * AppVersionUtil.unitFactor(getUserPreferences().getOdometerUnits());
        }
        getUserPreferences().addUserPrefChangeListener(userPrefChangeListener);
        isActivityResumed = true;

        scheduleDayNightCheck();

        // Pending dialogs are shown once per EventTypeRecord across all instances, because
        // notShowResumeDialog is static.
        if (showPendingEldDialogs && !notShowResumeDialog) {
            notShowResumeDialog = true;
            showResumeDialogs(false);
            showVehicleSelection();
        }

        // Hides the bar when the sticky status already reports connected on resume.
        if (isVbusConnected() && vbusConnectionBar != null) {
            vbusConnectionBar.hide();
        }
        // Runs after isActivityResumed is set to true, because showHomeAlerts returns early while
        // it is false.
        showHomeAlerts();
    }


    /**
     * Adapter state and A2DP connection changes go to mBluetoothStateReceiver, which onDestroy
     * unregisters.
     */
    private void registerBluetoothReceiver() {
        IntentFilter mBluetoothFilter = new IntentFilter();
        mBluetoothFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        mBluetoothFilter.addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
        registerReceiver(mBluetoothStateReceiver, mBluetoothFilter);
    }

    @Override
    protected void onPause() {
        // Undoes the day/night timer and the two listeners that onResume attached.
        super.onPause();
        cancelDayNightCheck();
        getHosContainer().removeListener(hosEngineChangeListener);
        getUserPreferences().removeUserPrefChangeListener(userPrefChangeListener);
        isActivityResumed = false;
    }

    @Override
    protected void onDestroy() {
        // Releases everything registered in onCreate and stops the test timer and both lock screen
        // timers; onPause has already cancelled the day/night timer.
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        unregisterReceiver(myReceiver);
        unregisterReceiver(vtBroadcastReceiver);
        unregisterReceiver(mBluetoothStateReceiver);
        timer.cancel();
        if (lockScreenTimeoutSubscription != null) lockScreenTimeoutSubscription.dispose();
        if (lockScreenRemovalSubscription != null) lockScreenRemovalSubscription.dispose();
    }

    @Override
    protected void onRestart() {

        // A changed theme, font style or auto day/night setting cannot be applied to a live
        // activity. The current state is therefore saved into a bundle and attached to the launch
        // intent under INTENT_ARGS_BUNDLE, and the activity finishes and starts again. onCreate
        // then restores from that bundle.
        if (currentTheme != devicePrefs.getThemeRes() || currentFontStyle != devicePrefs.getFontStyleRes() ||
                isDayNightModeAutoEnabled != devicePrefs.isDayNightModeAuto()) {
            //Store bundle and restart activity when theme settings are changed
            Bundle savedInstanceState = new Bundle();
            onSaveInstanceState(savedInstanceState);

            Intent intent = getIntent();
            intent.putExtra(INTENT_ARGS_BUNDLE, savedInstanceState);
            finish();
            startActivity(intent);
        }

        AppVersionUtil.checkVersion(this, getUserPreferences());
        super.onRestart();
    }

    /**
     * Without ELD features, every action shows the account error dialog. Refresh opens an
     * incremental sync dialog. Data and malfunction open the malfunction list for the last
     * vehicle, with a flag choosing which kind. Pending opens the switch equipment dialog when
     * there is no primary asset, and the history suggestions dialog otherwise.
     */
    public void onHomeBarClicked(int actionId) {
        if (!enableEldFeatures) {
            ErrorMessageDialog.newInstance("").show(getFragmentManager(), "accountUnableDialog");
        } else {
            if (actionId == R.id.home_bar_refresh) {
                SyncProgressDialog.newInstance(
                        getUserSession().getAccount(),
                        SyncType.INCREMENTAL_SYNC,
                        null,
                        true,
                        false,
                        false)
                        .show(getFragmentManager(), "com.solnonia.vtlib.sync.SyncDialog");
            } else if (actionId == R.id.home_bar_data || actionId == R.id.home_bar_malfuc) {
                boolean isMalfunction = actionId == R.id.home_bar_malfuc;
                Long vehicleAssetId = devicePrefs.getLastVehicleAssetId();

                Intent intent = new Intent(getAppContext(), MalfunctionListActivity.class);
                intent.putExtra("vehicle_asset_id", vehicleAssetId);
                intent.putExtra("is_malfunction", isMalfunction);
                startActivity(intent);
            } else if (actionId == R.id.home_bar_pending) {
                // Without a primary vehicle, only the switch equipment dialog opens; the
                // suggestions are not shown.
                if (equipmentUtil.getPrimaryAsset(getUserSession()) == null) {
                    SwitchEquipmentDialog.newInstance(true, null, true, SwitchEquipmentDialog.ActionType.SWITCH).show(getFragmentManager(), "switchTruckDialogFragment");
                    return;
                }
                showEquipmentSelectionPrompt(true);
            }
        }
    }

    /**
     * A tap while connected opens the device info dialog; any other state starts the connect flow.
     */
    public void toggleVbusConnection() {
        if (isVbusConnected()) {
            disconnectFromVbus();
        } else {
            connectToVbus();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventTypeHolder event) {
        if (!isFinishing())
            loadMalfunctionCounts();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(VbusStatus holder) {
        holder.getVbusData();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(VbusDataHolder holder) {
        Double vehicleSpeedKph = holder.getVbusData().getVehicleSpeedKph();
        // Samples are ignored while not connected or when they carry no speed.
        if (isVbusConnected() && vehicleSpeedKph != null) {
            if ((isLockScreenDisplayed && vehicleSpeedKph > 0.0) || vehicleSpeedKph >= lockScreenSpeedThresholdKph) {
                if (holder.getVbusData().getLiveEvent().intValue() == 1) {
                    // vehicle is moving: show the lock screen and restart its timeout
                    if (lockScreenRemovalSubscription != null) lockScreenRemovalSubscription.dispose();
                    dismissLockScreenAndCheck(true);
                    scheduleLockScreenTimeout();
                    return;
                }
            }
            // A running timer is left alone, so a run of stationary samples fires one removal 3
            // seconds after the first of them, not after the last.
            if (lockScreenRemovalSubscription == null || lockScreenRemovalSubscription.isDisposed()) {
                lockScreenRemovalSubscription = io.reactivex.Observable.timer(3L, TimeUnit.SECONDS)
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribe(elapsed -> {
                                    Log.i(TAG, "threeSecondStationaryTimer " + DateTime.now().toString("hh:mm:ss"));
                                    dismissLockScreenAndCheck(false);
                                }
                        );
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ConnectionStatusHolder statusHolder) {

        VvbusLog.getInstance().log(statusHolder.getConnectionStatus(), "vtActivity 1040");

        // Status events that arrive before updateTitleBar created the bar are ignored entirely,
        // including the disconnect cleanup.
        if (vbusConnectionBar == null) {
            return;
        }
        if (statusHolder.getConnectionStatus().isConnected()) {
            if (!isShowConnectionBar) {
                showVehicleSelection();
            }
            vbusConnectionBar.hide();
            isShowConnectionBar = false;
            appState.setVbusConnected(true);
            requestDtcCodes();
            try {
                IAsset asset = getApplicationComponent().getAssetManager().getPrimaryAsset(getApplicationComponent().getSessionStore().getCurrentSession());
                if (asset != null) {
                    LogFileWriter.isEnabled("Connected to ELD: " + asset.getEldDeviceName() + ",address: " + asset.getEldMacAddress());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            vbusConnectionBar.show();
            isShowConnectionBar = true;
        }
        // Checked separately from isConnected, so a status that is neither, such as connecting,
        // only shows the bar.
        if (statusHolder.getConnectionStatus().isDisconnected()) {
            getApplicationComponent().getLogUploader().uploadLogs(false);
            clearAppState();
            getApplicationComponent().getSessionStore().setVbusData((VbusData) null);
            recordVehicleUsage();
            enginueHours = 0;
            try {
                IAsset asset = getApplicationComponent().getAssetManager().getPrimaryAsset(getApplicationComponent().getSessionStore().getCurrentSession());
                if (asset != null) {
                    LogFileWriter.isEnabled("Disconnected to ELD: " + asset.getEldDeviceName() + ",address: " + asset.getEldMacAddress());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        updateVbusMenuIcon();
    }

    /**
     * Posts a TimedEvent for the primary vehicle, flagged false when no last connect time was
     * stored and true otherwise, then stores now as the new time. Any exception is swallowed, so
     * the disconnect handling continues.
     */
    private void recordVehicleUsage() {
        try {
            IUserPreferences userPreferences = VtApplication.getInstance().getAppComponent().getSessionStore().getCurrentSession().getPreferences();
            IAsset asset = VtApplication.getInstance().getAppComponent().getAssetManager().getPrimaryAsset(VtApplication.getInstance().getAppComponent().getSessionStore().getCurrentSession());
            if (asset != null) {
                long assetId = asset.getServerId();
                if (userPreferences.getVehicleLastConnectTime(assetId).isEmpty()) {
                    EventBus.getDefault().post(new TimedEvent(assetId, DateTime.now(), false));
                } else {
                    EventBus.getDefault().post(new TimedEvent(assetId, DateTime.now(), true));
                }
                userPreferences.setVehicleLastConnectTime(assetId, DateTime.now().toString());
            }
        } catch (Exception e) {
        }
    }

    /**
     * Resets speed, log status, and the engine and moving flags, and sets the last vbus data time
     * to a fixed early timestamp. It runs on Bluetooth off and on vbus disconnect.
     */
    private void clearAppState() {
        appState.setVehicleSpeed(0.0D);
        appState.setLogStatus(LogStatus.DISCONNECTED);
        appState.setEngineRunning(false);
        appState.setMoving(false);
        appState.setLastVbusDataTime(DateTime.parse("1970-01-01T00:00:00+0000"));
    }

    /**
     * Asks the tracker for diagnostic trouble codes. On status code 0 it logs a readable summary
     * and posts a sticky BusProtocolEvent. The event carries the bus name, the comma-joined codes,
     * the version and the MIL flag as 1 or 0. Other status codes and errors are ignored.
     */
    private void requestDtcCodes() {
        GetDiagTroubleCodes getDTCRequest = new GetDiagTroubleCodes();
        TrackerService.getInstance().sendRequest(getDTCRequest, new StatusHandler() {
            @Override
            public void onError(Context context) {
            }

            @Override
            public void onRecv(Context context, BaseStatus status) {
                VehicleDiagTroubleCode vehicleDTC = new VehicleDiagTroubleCode(status);
                if (status.getCode() == 0) {
                    StringBuilder mDTC = new StringBuilder();
                    StringBuilder mDTCForPT = new StringBuilder();
                    mDTC.append("Malfunction Indicator:").append(vehicleDTC.mDtc.mil).append("\n");
                    mDTC.append("Bus:").append(vehicleDTC.mDtc.busType.name()).append("\n");
                    // Each code is followed by a comma and the last comma is then removed, so
                    // P0100 and P0200 give "P0100,P0200". With no codes, the event string stays
                    // empty.
                    if (vehicleDTC.mDtc.codes.size() != 0) {
                        for (String code : vehicleDTC.mDtc.codes) {
                            mDTC.append(code).append(",");
                            mDTCForPT.append(code).append(",");
                        }
                        mDTC.deleteCharAt(mDTC.length() - 1);
                        mDTCForPT.deleteCharAt(mDTCForPT.length() - 1);
                    } else {
                        mDTC.append("No codes.");
                    }
                    Log.d("getDTC", mDTC.toString());
                    DebugLogWriter.writeVbusLog("DTC : " + mDTC.toString());
                    EventBus.getDefault().postSticky(new BusProtocolEvent(vehicleDTC.mDtc.busType.name(), mDTCForPT.toString(), vehicleDTC.mDtc.version, vehicleDTC.mDtc.mil ? 1 : 0));
                }
            }
        }, 2000);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventTypeRecord event) {
        notShowResumeDialog = false;
        showPendingEldDialogs = true;

        if (isActivityResumed) {
            showResumeDialogs(false);
        }

        showAuthorizeNotification();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EmptyMarker event) {
        showHomeAlerts();
    }


    /**
     * Shows at most one alert per call, in this order: the HOS time-running-out alert, pending
     * alert type 1, type 2, then the nearest weigh station. It returns early when not resumed or
     * when another home dialog is visible. The dismiss listener set in onAttachFragment calls it
     * again, so alerts appear one after another.
     */
    private void showHomeAlerts() {
        if (!isActivityResumed || isDialogShowing("HomeNotificationDialog")
                || isDialogShowing("HomeAlertDialog") || isDialogShowing("confirmOdometerDialog")) {
            return;
        }

        // On the lock screen, alerts use the shorter 10 second timeout and the shouldShow flag;
        // elsewhere they use 30 seconds.
        boolean shouldShow = this instanceof LockScreenActivity;

        AppPreferences pref = getApplicationComponent().getDevicePreferences();

        if (pref.isHomeAlertPending()) {
            // The HOS pending flag is cleared even when no limit is close, so each flag triggers
            // the check once.
            pref.setHomeAlertPending(false);
            IHosAlgorithm algorithm = getHosAlgorithm();
            DateTime now = DateTime.now();
            IDriverDaily driverDaily = algorithm.getDriverDaily(now);
            TriSpan breakDriveSpan = algorithm.getBreakDriveSpan(now);
            TriSpan shiftElapsedSpan = algorithm.getShiftElapsedSpan(now, driverDaily);
            TriSpan shiftDriveSpan = algorithm.getShiftDriveSpan(now, driverDaily);
            // driving24HR is the smallest of shift drive, shift elapsed and break drive time left;
            // driving14HR the smaller of the first two; driving11HR the shift drive time alone.
            Duration driving24HR = TimeUtils.shorterOf(shiftDriveSpan.left, shiftElapsedSpan.left, breakDriveSpan.left);
            Duration driving14HR = TimeUtils.shorterOf(shiftDriveSpan.left, shiftElapsedSpan.left);
            Duration driving11HR = shiftDriveSpan.left;
            // Cycle on-duty time left is capped by driving24HR and then floored at zero by
            // longerOf.
            Duration cycleOnDuty = TimeUtils.shorterOf(HosHistoryUtils.Companion.shouldShowBreakTimeLeft(algorithm)
                    ? algorithm.getCycleDutySpan(now, driverDaily).left : algorithm.getCycleDutySpan(now, driverDaily).left, driving24HR);
            Duration cycleOnDutyAmend = TimeUtils.longerOf(cycleOnDuty, Duration.ZERO);
            // Threshold is 30 s plus 30 min, 1_830_000 ms. Example: 25 minutes left in driving14HR
            // is 1_500_000 ms, at or below the threshold, so the approach dialog opens and the
            // lower-priority alerts wait for a later call.
            long timeOffset = 30_000 + 1_800_000;

            if (driving24HR.getMillis() <= timeOffset || driving14HR.getMillis() <= timeOffset
                    || driving11HR.getMillis() <= timeOffset || cycleOnDutyAmend.getMillis() <= timeOffset) {
                int timeOut = shouldShow ? 10_000 : 30_000;
                HosApproachDialog.factory.newInstance(timeOut, shouldShow)
                        .show(getFragmentManager(), "HomeAlertDialog");
                return;
            }
        }

        int suitableAlertType;
        // Type 1 wins over type 2 when both are pending; the chosen flag is cleared before the
        // dialog opens.
        if (pref.isAlertPending(1)) {
            suitableAlertType = 1;
        } else if (pref.isAlertPending(2)) {
            suitableAlertType = 2;
        } else {
            suitableAlertType = -1;
        }

        if (suitableAlertType != -1) { //there is alert suitable for showing
            pref.setAlertPending(suitableAlertType, false);
            int timeOut = shouldShow ? 10_000 : 30_000;
            LowFuelDialog.factory.newInstance(timeOut, shouldShow, suitableAlertType)
                    .show(getFragmentManager(), "HomeAlertDialog");
        } else { //show weigh station alert
            // With no pending typed alert, the nearest weigh station is shown and then marked done
            // so it does not repeat.
            Place nearestPlace = WeighStationDetector.INSTANCE.getNearestPlace();
            if (nearestPlace != null) {
                int timeOut = shouldShow ? 10_000 : 30_000;
                String fullAddress = nearestPlace.getFullAddress();
                WeighStationDialog.factory.newInstance(timeOut, shouldShow, fullAddress)
                        .show(getFragmentManager(), "HomeAlertDialog");
                WeighStationDetector.INSTANCE.markPlaceDone(nearestPlace.getId());
            }
        }
    }

    /**
     * True only for a DialogFragment under the tag whose dialog exists and is on screen; a
     * fragment that is added but not yet showing counts as false.
     */
    private boolean isDialogShowing(String tag) {
        Fragment fragment = getFragmentManager().findFragmentByTag(tag);
        if (fragment instanceof DialogFragment) {
            Dialog dialog = ((DialogFragment) fragment).getDialog();
            return dialog != null && dialog.isShowing();
        } else
            return false;
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);

        if (fragment instanceof HomeNotificationDialog
                || fragment instanceof AutoCloseDialog
                || fragment instanceof ConfirmOdometerDialog) {
            ((BaseDialogFragment) fragment).setDismissListener(dialogInterface -> showHomeAlerts());
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Both pending flags are saved for onCreate to restore, together with the connection bar
        // visibility when a bar exists.
        outState.putBoolean(ARG_SHOW_PENDING_ELD_DIALOGS, showPendingEldDialogs);
        outState.putBoolean(ARG_SHOULD_CREATE_OFF_DUTY_ON_LOGOUT, shouldCreateOffDutyOnLogout);
        if (outState != null && vbusConnectionBar != null) {
            outState.putBoolean("showConnectionbar", vbusConnectionBar.isVisible());
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Clears showPendingEldDialogs after showing the personal use warning and exempt driver
     * prompt, so onResume does not show them again until the flag is set.
     */
    private void showResumeDialogs(boolean forceDialog) {
        showPersonalUseWarning();
        showExemptDriverPrompt();
        showPendingEldDialogs = false;
    }

    private void showVehicleSelection() {
        showVehicleOdometerDialog(false);
    }

    /**
     * Chooses between doing nothing, the new vehicle dialog and the odometer confirmation, based
     * on the VIN in the sticky VbusDataHolder, which must already be posted. Selection is skipped
     * when all of these hold: the VIN is valid; it equals the selected vehicle's VIN without a
     * leading dash; a value is stored under its upper-case form; the port is not OBD2; and the day
     * stored under the VIN equals today's day of year.
     */
    private void showVehicleOdometerDialog(boolean updatePrimaryAsset) {

        boolean switchVehicle = true;

        VbusData vbusData = EventBus.getDefault().getStickyEvent(VbusDataHolder.class).getVbusData();
        String vin = vbusData.getVin();

        if (VinValidator.isValidVin(vin) && selectedVehicle != null) {
            int storedDay = 0;
            try {
                // A missing or non-numeric stored day leaves 0, which never equals a day of year
                // (1 to 366), so selection runs.
                storedDay = Integer.parseInt(SharedPreferencesUtil.getString(vin, "0"));
            } catch (Exception e) {
            }

            String selectedVehicleModel = selectedVehicle.getVin();
            // Asset VINs may carry a leading dash, which is stripped before comparing; for example
            // "-ABC" compares as "ABC".
            if (!TextUtils.isEmpty(selectedVehicleModel) && selectedVehicleModel.startsWith("-")) {
                selectedVehicleModel = selectedVehicleModel.substring(1);
            }
            // the connected VIN was already confirmed for the selected vehicle today
            if (vin.equals(selectedVehicleModel)
                    && SharedPreferencesUtil.getValue(vin.toUpperCase()) != null
                    && !PortType.OBD2.getLabel().equals(selectedVehicle.getPortType())
                    && storedDay == DateTime.now().getDayOfYear()) {
                switchVehicle = false;
            }
        }
        // The list collects assigned vehicles: all of them when the VIN is empty, otherwise those
        // whose VIN matches. Only its size is used below.
        if (switchVehicle) {
            List<VehicleRow> list = new ArrayList<>();
            IUserSession userSession = VtApplication.getInstance().getAppComponent().getSessionStore().getCurrentSession();
            List<IAsset> assets = equipmentUtil.findAssetsByIdArray(userSession.getSetIds());

            if (TextUtils.isEmpty(vin)) {
                for (IAsset asset : assets) {
                    if (asset.getAssetType() == AssetType.Vehicle) {
                        addVehicleEntry(asset, list);
                    }
                }
            } else {
                for (IAsset asset : assets) {
                    if (asset.getAssetType() == AssetType.Vehicle) {
                        String assetVin = asset.getVin();
                        if (!TextUtils.isEmpty(assetVin) && assetVin.startsWith("-")) {
                            assetVin = assetVin.substring(1);
                        }
                        if (vin.equals(assetVin)) {
                            addVehicleEntry(asset, list);
                        }
                    }
                }
            }
            // A valid VIN with no matching assigned vehicle opens the new vehicle dialog, unless
            // that dialog is already showing or the primary asset is being updated. Every other
            // case replaces any visible odometer dialog with a fresh one.
            if (VinValidator.isValidVin(vin) && list.size() == 0 && !updatePrimaryAsset) {
                if (newVehicleDetectDialog == null || newVehicleDetectDialog.getDialog() == null || !newVehicleDetectDialog.getDialog().isShowing()) {
                    newVehicleDetectDialog = NewVehicleDetectedDialog.factory.createInstance();
                    newVehicleDetectDialog.show(getFragmentManager(), "NewVehicleDetectDialog");
                }
            } else {
                if (confirmOdometerDialog != null && confirmOdometerDialog.getDialog() != null && confirmOdometerDialog.getDialog().isShowing()) {
                    confirmOdometerDialog.dismiss();
                }
                confirmOdometerDialog = ConfirmOdometerDialog.newInstance(0D);
                confirmOdometerDialog.show(getFragmentManager(), "confirmOdometerDialog");
            }
        }
    }

    /**
     * Builds an unselected row with a hidden port layout and an empty port type.
     */
    private void addVehicleEntry(IAsset asset, List<VehicleRow> list) {
        VehicleRow v = new VehicleRow();
        v.asset = asset;
        v.selected = false;
        v.portLayoutVisible = false;
        v.portType = "";
        list.add(v);
    }


    @Override
    public void onLogout(DialogFragment df, ArrayList<Account> accounts, boolean createOffDuty) {
        shouldCreateOffDutyOnLogout = createOffDuty;
        getAppState().logoutUsers(accounts, this);
        uploadLogsUtil.uploadLogs(true);
        uploadLogsUtil.uploadDatas();
    }

    @Override
    public void onSyncCompleted(ArrayList<Account> accounts) {
        DeviceUtils.persistSelectedVehicle(selectedVehicle);
        finishLogoutIfSyncing(accounts);
        syncDriverHistory();
    }

    @Override
    public void onSyncFailed(ArrayList<Account> accounts) {
    }

    @Override
    public void onSyncSkipped(ArrayList<Account> accounts) {
        finishLogoutIfSyncing(accounts);
    }

    public void syncDriverHistory() {
        getApplicationComponent().getSyncManager().requestSyncForUser(getApplicationComponent().getSessionManager().getActiveSession(), SyncObjectType.DRIVER_HISTORY, SyncType.INCREMENTAL_SYNC);
    }

    /**
     * Makes sure a last odometer value is stored for the primary vehicle. The trampoline scheduler
     * runs the work on the calling thread, so the database reads happen there. When the stored
     * value is 1 km or less, it scans the vehicle's driver history over the last 10950 days, from
     * the end of the list, for the first odometer above 1. It stores that value, or the old one if
     * none is found. Exceptions thrown inside go to onError, which ignores them.
     */
    protected void initOdometer() {
        try {
            io.reactivex.Observable.create(new io.reactivex.ObservableOnSubscribe<Object>() {
                @Override
                public void subscribe(io.reactivex.ObservableEmitter<Object> emitter) {
                    IAsset asset = getApplicationComponent().getAssetManager().getPrimaryAsset(getAppState().getCurrentSession());
                    String vehicleModel = "";
                    if (asset != null) {
                        // The preference key gets a suffix derived from the VIN; without a primary
                        // asset the suffix is empty.
                        vehicleModel = DeviceUtils.toKeySuffix(asset.getVin());
                    }
                    double vinOdometerKm = Double.parseDouble(SharedPreferencesUtil.getString
                            ("vehicle_last_odometer" + vehicleModel, "0"));
                    if (vinOdometerKm <= 1) {
                        long vehicleId = getUserPreferences().getVehicleAssetId();
                        DateTime endTime = DateTime.now();
                        DateTime startTime = endTime.minusDays(10950);
                        List<IDriverHistory> obcOdodRecords = getApplicationComponent().getDriverHistoryDao().findByAssetBetween(vehicleId, startTime, endTime);
                        int len = obcOdodRecords.size();
                        for (int i = len - 1; i >= 0; i--) {
                            if (obcOdodRecords.get(i).getOdometerKm() > 1) {
                                vinOdometerKm = obcOdodRecords.get(i).getOdometerKm();
                                break;
                            }
                        }
                    }
                    SharedPreferencesUtil.putString("vehicle_last_odometer" + vehicleModel, "" + vinOdometerKm);
                }
            }).subscribeOn(io.reactivex.schedulers.Schedulers.trampoline())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(new io.reactivex.Observer<Object>() {
                        @Override
                        public void onComplete() {
                            Log.d(TAG, "init odometer complete");
                        }

                        @Override
                        public void onSubscribe(io.reactivex.disposables.Disposable disposable) {

                        }

                        @Override
                        public void onError(Throwable e) {

                        }

                        @Override
                        public void onNext(Object o) {
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the disconnected bar only for an online session with ELD features, and only when the
     * saved state did not hide it. The flag is set even if no bar object exists.
     */
    protected void showConnectionBarIfNeeded() {
        if (getUserSession().isOnline() && enableEldFeatures && this.shouldShowConnectionBar) {
            if (vbusConnectionBar != null)
                vbusConnectionBar.show();
            isShowConnectionBar = true;
        }
    }

    /**
     * Refuses logout with an info dialog while the work order activity is shown and the command
     * state is not stable; otherwise the logout dialog opens.
     */
    protected void requestLogout(final Account account) {
        final boolean hasWorkOrder = CommandStatePrefs.getInstance(this).getCurrentState().isStable();
        if (getUserPreferences().getShowWorkOrderActivity() && !hasWorkOrder) {
            InfoDialog.newInstance(getString(R.string.logout_not_allowed),
                    getString(R.string.you_cannot_logout_while_assigned_work_order),
                    getString(R.string.ok), null).show(getFragmentManager(), null);
        } else {
            performLogout(account);
        }
    }

    /**
     * Creates the fleet navigation view only when an action bar exists. Its button starts the
     * activity named by a string resource in a new task and shows an error dialog if no activity
     * handles it.
     */
    private void setupFleetNavButton() {
        if (getSupportActionBar() != null) {
            LayoutInflater inflater = LayoutInflater.from(this);
            View customView = inflater.inflate(R.layout.mgn_fleet_nav_custom_view, null);
            customView.findViewById(R.id.mgnFleetNavigationBtn).setOnClickListener(v -> {
                try {
                    Intent intent = new Intent(getString(R.string.magellan_startup_activity));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    ErrorDialog.newInstance(getString(R.string.magellan_error_message)).show(getFragmentManager(), "ActivityNotFoundError");
                    Log.e(TAG, e.getLocalizedMessage());
                }
            });
        }
    }

    /**
     * Stores the values that onRestart compares against, then applies the theme with the font
     * style overlaid on it.
     */
    private void applyThemeSettings() {
        isDayNightModeAutoEnabled = devicePrefs.isDayNightModeAuto();
        DeviceUtils.initTheme();
        currentTheme = devicePrefs.getThemeRes();
        currentFontStyle = devicePrefs.getFontStyleRes();
        setTheme(currentTheme);
        getTheme().applyStyle(currentFontStyle, true);
    }

    /**
     * Reapplies the day/night setting and recreates only when the night bits of uiMode changed, so
     * a periodic check with no change leaves the activity as it is.
     */
    public void refreshDayNightMode() {
        getDelegate().applyDayNight();
        final int resMode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        if (lastResMode != resMode) {
            lastResMode = resMode;
            recreate();
        }
    }

    private void showVbusRestrictionError() {
        ErrorDialog.newInstance("This action can only be done by the Primary Driver.")
                .show(getFragmentManager(), "VbusRestrictionErrorDialog");
    }

    /**
     * GPS must be enabled first. A session that is not online gets the restriction error. With a
     * selected vehicle that is not deleted, any connection in progress is stopped and the
     * connector asks the user to confirm a new one. Otherwise a deleted vehicle gets a warning
     * toast, and in both cases the switch equipment screen is requested through EventBus.
     */
    private void connectToVbus() {

        if (!checkGpsEnabled(true)) return;

        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();

        if (devicePrefs.isDebugLogging() && btAdapter != null) {
            FileLogger.logMessage(TAG, "VtActivity.connectToVbusDevice starting" +
                    " btAdapter.getState()=" + btAdapter.getState());
        }
        if (!getUserSession().isOnline()) {
            showVbusRestrictionError();
        } else if (selectedVehicle != null &&
                selectedVehicle.getDeletedAt() == null) {
            // Stops the running vbus service before asking for a new connection.
            if (isVbusConnecting()) {
                if (devicePrefs.isDebugLogging()) {
                    FileLogger.logMessage(TAG, "VtActivity.connectToVbusDevice" +
                            " finishing isVbusConnecting()==true");
                }
                getApplicationComponent().getVbusManager().setVbusServiceRunning(false, getUserSession());

            }
            VbusConnector.getInstance()
                    .setAsset(selectedVehicle)
                    .showConfirmConnect(getAppContext());

            if (devicePrefs.isDebugLogging()) {
                FileLogger.logMessage(TAG, "VtActivity.connectToVbusDevice finishing");
            }
        } else {
            if (selectedVehicle != null &&
                    selectedVehicle.getDeletedAt() != null) {
                // The assigned asset is marked as deleted, so the user has to switch to a valid asset.
                android.widget.Toast.makeText(this, String.format(getString(R.string.warning_switch_equipment_due_equipment_deleted),
                        selectedVehicle.getName()), android.widget.Toast.LENGTH_LONG).show();
            }
            //open select vehicle
            EventBus.getDefault().post(new MainDashboardFragment.SwitchEquipmentEvent());
        }
    }

    /**
     * Opens the device info dialog for the connected asset, or the restriction error for a session
     * that is not online.
     */
    private void disconnectFromVbus() {
        if (devicePrefs.isDebugLogging()) {
            FileLogger.logMessage(TAG, "VtActivity.disconnectFromVbusDevice " +
                    "isVbusConnected()=" + isVbusConnected());
        }

        if (!getUserSession().isOnline()) {
            showVbusRestrictionError();
        } else {
            VbusDeviceInfoDialog.newInstance(devicePrefs.getConnectedAsset()).show(getFragmentManager(), "ConnectedVbusDeviceInfoDialog");
        }
    }


    /**
     * Launches LockScreenActivity only while resumed, and tells the session store the lock screen
     * is active. A repeat launch is skipped when the lock screen is already up and the vbus
     * manager name is the simulator label.
     */
    private void showLockScreen() {
        VbusData status = EventBus.getDefault().getStickyEvent(VbusDataHolder.class).getVbusData();
        if (isActivityResumed) {
            if (isLockScreenDisplayed && status.getManagerName().equals(VbusDeviceName.Simulator.getLabel())) {
                return;
            }

            Intent intent = new Intent(this.getAppContext(), LockScreenActivity.class);
            startActivity(intent);
            isLockScreenDisplayed = true;
            VtApplication.getInstance().getAppComponent().getSessionStore().setLockScreenActive(true);
        }
    }

    /**
     * Acts only when a fragment tagged syncDialogLogout exists, so ordinary sync completions leave
     * the activity open.
     */
    private void finishLogoutIfSyncing(ArrayList<Account> accountsToLogout) {

        if (getFragmentManager().findFragmentByTag("syncDialogLogout") != null) {
            finish();
            getAppState().finishLogout(accountsToLogout, shouldCreateOffDutyOnLogout);
        }
    }


    /**
     * Counts edit requests for this user plus unidentified driving on the last vehicle and stores
     * the total in unassignedHourCount. It refreshes the drawer callback and returns whether the
     * HOS algorithm is active or anything is pending. When driver logs are hidden, it returns
     * false without touching the count.
     */
    public boolean updatePendingRequests() {
        if (!getUserPreferences().getShowDriverLogs()) {
            return false;
        }

        List<IDriverHistory> rlsDriverHistory = new ArrayList<>();
        List<IDriverHistory> requestedDriverHistory = new ArrayList<>();

        requestedDriverHistory.addAll(driverHistoryDbHelper.findChangeRequested(getUserServerId()));
        if (requestedDriverHistory.size() > 0) {
            requestedDriverHistory = DeviceUtils.filterHistory(requestedDriverHistory, getUserPreferences().getUserServerId(), false);
        }

        Long vehicleId = devicePrefs.getLastVehicleAssetId();

        if (vehicleId != null) {

            List<IDriverHistory> drivingEvents = driverHistoryDbHelper.findDrivingEvents(vehicleId, getAppState(), true);

            if (drivingEvents.size() > 0) {
                drivingEvents = DeviceUtils.filterHistory(drivingEvents, getUserPreferences().getUserServerId(), true);
            }

            // an off duty event directly followed by driving marks unidentified driving
            List<IDriverHistory> unidentifiedRequests = new ArrayList<>();
            // Records are examined in pairs (i, i+1). An OffDuty at or before the asset connect
            // time, followed by a Driving record, marks that Driving record as unidentified. The
            // Driving record's in-memory time is moved back to the OffDuty time and linked to it.
            // Example: OffDuty, Driving, OffDuty, Driving gives two requests when both off-duty
            // times precede the connect time.
            for (int i = 0; i < drivingEvents.size() - 1; i++) {
                IDriverHistory driving = drivingEvents.get(i);
                if (driving.getEventType() == EventType.OffDuty) {
                    IDriverHistory onDuty = drivingEvents.get(i + 1);
                    if (onDuty.getEventType() == EventType.Driving
                            && !driving.getEventTime().isAfter(VbusDataCache.getAssetConnectTime())) {
                        onDuty.setEventTime(driving.getEventTime());
                        onDuty.setEndHistoryId(driving.getLocalId());
                        unidentifiedRequests.add(onDuty);
                    }
                }
            }

            rlsDriverHistory.addAll(unidentifiedRequests);
        }

        unassignedHourCount = rlsDriverHistory.size() + requestedDriverHistory.size();
        if (updateTitleBarIcon != null) {
            updateTitleBarIcon.onRefresh();
        }

        hasPendingRequests = getHosAlgorithm().isActive() || unassignedHourCount > 0;
        return hasPendingRequests;
    }

    /**
     * Opens the logout dialog, marks personal use active, and shows the resume dialogs and the
     * home notification.
     */
    private void performLogout(Account account) {
        LogoutDialog.newInstance(account).show(getFragmentManager(), null);
        devicePrefs.setPersonalUseActive(getUserSession(), true);
        showResumeDialogs(true);
        showHomeNotification();
    }

    /**
     * Asks the lock screen to finish through a local broadcast and clears the flag, whether or not
     * a lock screen was shown.
     */
    private void dismissLockScreen() {
        Intent intent = new Intent("finish_lock_screen");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

        isLockScreenDisplayed = false;
    }

    /**
     * With autoLock true, it logs the next HOS violation and then shows the lock screen if the
     * session is online and the user has not disabled it. Every other case dismisses it, including
     * each timer call with false.
     */
    protected void dismissLockScreenAndCheck(boolean autoLock) {
        if (autoLock) {
            // log stationary, in motion violation
            IDriverHos driverHos = getHosAlgorithm().getDriverHos();
            IDriverViolation violation = driverHos.getNextViolation();
            if (violation != null) {
                FileLogger.logMessage(TAG, "violation history=" + driverHos.getLocalId() + " occurredAt=" + violation.getOccurredAt());
            }
        }

        // The lock screen is shown only while moving, for the primary session and when it is not disabled
        if (autoLock && getUserSession().isOnline() && getUserPreferences() != null && !getUserPreferences().getLockScreenDisabled()) {
            showLockScreen();
        } else {
            dismissLockScreen();
        }
    }

    /**
     * Operator precedence groups all the && conditions and then applies || force, so force alone
     * is enough to open the dialog.
     */
    private void showEquipmentSelectionPrompt(boolean force) {
        if (enableEldFeatures && hasPendingRequests && showDriverLogs && !getUserSession().isReadOnly() &&
                equipmentUtil.getPrimaryAsset(getUserSession()) != null || force) {
            HistorySuggestionsDialog.newInstance().show(getFragmentManager(), HistorySuggestionsDialog.class.getSimpleName());
        }
    }

    /**
     * Builds a snackbar that lists personal conveyance and then yard moves as authorized or not,
     * filling the two format slots in that order; nothing is shown when neither is enabled.
     */
    private void showAuthorizeNotification() {

        boolean showPC = acctPropUtils.isPersonalConveyanceShown() && getUserPreferences().getShowPersonalConveyance();
        boolean showYM = acctPropUtils.isYardMovesShown() && getUserPreferences().getShowYardMoves();

        if (!showPC && !showYM) {
            return;
        }

        View rootView = findViewById(android.R.id.content);
        String messageStr = getString(R.string.pcym_authorize_use_notification_content);
        String authorized = getString(R.string.authorized);
        String notAuthorized = getString(R.string.not_authorized);

        String[] auths = {showPC ? authorized : notAuthorized, showYM ? authorized : notAuthorized};
        messageStr = String.format(messageStr, (Object[]) auths);

        new SnackbarBuilder(this, rootView, messageStr).setDuration(5_000).show();
    }

    private void showExemptDriverPrompt() {
        // Shown for exempt drivers when driver logs are on, except when the country is Canada.
        if (getUserPreferences().getExemptDriver() && showDriverLogs) {
            // no exempt driver prompt in Canada
            if (getUserPreferences().getCountry() == Country.Canada) {
                return;
            }

            ShortHaulConfirmDialog dialog = ShortHaulConfirmDialog.newInstance();
            dialog.show(getFragmentManager(), "ExemptDriverPrompt");
        }
    }

    private void showLocationDisabledWarning() {
        View rootView = findViewById(android.R.id.content);
        new SnackbarBuilder(this, rootView, getString(R.string.warning_location_is_disabled)).setDuration(5_000).show();
    }

    /**
     * Launched as an activity in a new task when personal conveyance is shown and personal use is
     * marked active for this session.
     */
    private void showPersonalUseWarning() {
        if (getUserPreferences().getShowPersonalConveyance() && devicePrefs.isPersonalUseActive(getUserSession())) {
            Intent intent = new Intent(this, PersonalUseWarningActivityDialog.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    /**
     * Queries open malfunctions and recent diagnostics for the last vehicle and posts a
     * notification for each positive count; without a last vehicle nothing happens.
     */
    private void showMalfunctionAlerts() {

        Long vehicleId = devicePrefs.getLastVehicleAssetId();

        if (vehicleId != null) {
            eldMalfunctionDbHelper.countOpenMalfunctions(getUserServerId(), vehicleId).
                    observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).
                    subscribe(integer -> {
                        if (integer > 0) {
                            malUtil.showDiagnosticNotification(vehicleId, getString(R.string.uncleared_malfunctions), true);

                        }
                    });
            eldMalfunctionDbHelper.countRecentDiagnostics(getUserServerId(), vehicleId).
                    observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).
                    subscribe(diagnosticCount -> {
                        if (diagnosticCount > 0) {
                            malUtil.showDiagnosticNotification(vehicleId, getString(R.string.uncleared_diagnostics), false);
                        }
                    });
        }
    }

    /**
     * True only when ELD features are on, at least one unassigned record was counted, driver logs
     * are shown, the session is writable and a primary vehicle exists.
     */
    public boolean hasUnassignedHours() {
        return enableEldFeatures && unassignedHourCount != 0 && showDriverLogs && !getUserSession().isReadOnly()
                && equipmentUtil.getPrimaryAsset(getUserSession()) != null;
    }

    /**
     * Stores both counts in the public fields as their queries return on the main thread, and
     * passes each to the drawer callback as a boolean.
     */
    public void loadMalfunctionCounts() {

        long userId = getUserServerId();
        Long vehicleId = devicePrefs.getLastVehicleAssetId();

        if (vehicleId != null) {
            eldMalfunctionDbHelper.countOpenMalfunctions(userId, vehicleId).
                    observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).
                    subscribe(family -> {
                        malfuncCount = family;
                        updateMalfunctionIcon(family > 0);
                    });

            eldMalfunctionDbHelper.countRecentDiagnostics(userId, vehicleId).
                    observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).
                    subscribe(familyDaignostic -> {
                        dataDaignCount = familyDaignostic;
                        updateMalfunctionIcon(familyDaignostic > 0);
                    });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(android.view.Menu menu) {
        getMenuInflater().inflate(R.menu.vt_activity, menu);
        menuVbusConnectionIndicator = menu.findItem(R.id.vbus_connection_indicator);
        updateVbusMenuIcon();
        return true;
    }

    /**
     * Three states: the connected icon, a progress action view while connecting, or the not
     * connected icon. Connected is tested first, so isConnectingOrLater only matters when not yet
     * connected.
     */
    private void updateVbusMenuIcon() {
        if (menuVbusConnectionIndicator == null) {
            return;
        }

        if (isVbusConnected()) {
            clearVbusMenuAction();
            menuVbusConnectionIndicator.setIcon(R.drawable.ic_vbus_connected_white);
        } else if (isVbusConnecting()) {

            showVbusProgress();
        } else {
            clearVbusMenuAction();
            menuVbusConnectionIndicator.setIcon(R.drawable.home_title_bar_not_connected);
        }
    }


    /**
     * Removing the action view lets the plain icon show again.
     */
    private void clearVbusMenuAction() {
        if (menuVbusConnectionIndicator != null) {
            menuVbusConnectionIndicator.setActionView(null);
        }
    }


    /**
     * Tapping the progress view opens VbusProgressDialogActivity.
     */
    private void showVbusProgress() {
        if (menuVbusConnectionIndicator != null) {
            View view = getLayoutInflater().inflate(R.layout.vbus_indeterminate_progress_action, null);
            view.setOnClickListener(v -> {
                Intent intent = new Intent(VtActivity.this, VbusProgressDialogActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            });
            menuVbusConnectionIndicator.setActionView(view);
        }
    }

    /**
     * Reads the sticky ConnectionStatusHolder, which must be posted before any call.
     */
    public boolean isVbusConnected() {
        return EventBus.getDefault().getStickyEvent(ConnectionStatusHolder.class).getConnectionStatus().isConnected();
    }

    private boolean isVbusConnecting() {
        return EventBus.getDefault().getStickyEvent(ConnectionStatusHolder.class).getConnectionStatus().isConnectingOrLater();
    }


    /**
     * Cancels any earlier subscription, then checks every five minutes, the first check after five
     * minutes. It refreshes only while auto day/night is enabled, reading the setting at each
     * tick.
     */
    private void scheduleDayNightCheck() {
        cancelDayNightCheck();
        dayNightThemeCheckSubscription = io.reactivex.Observable.interval(FIVE_MINUTES.getMillis(), TimeUnit.MILLISECONDS)
                .filter((io.reactivex.functions.Predicate<Long>) elapsed -> {
                    return devicePrefs.isDayNightModeAuto();
                })
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(elapsed -> refreshDayNightMode());
    }

    private void cancelDayNightCheck() {
        if (dayNightThemeCheckSubscription != null) {
            dayNightThemeCheckSubscription.dispose();
            dayNightThemeCheckSubscription = null;
        }
    }

    /**
     * Replaces any running timeout, so the 11 seconds count from the latest moving sample.
     */
    private void scheduleLockScreenTimeout() {
        if (lockScreenTimeoutSubscription != null) {
            lockScreenTimeoutSubscription.dispose();
            lockScreenTimeoutSubscription = null;
        }

        lockScreenTimeoutSubscription = io.reactivex.Observable.timer(LOCK_SCREEN_TIMEOUT.getMillis(), TimeUnit.MILLISECONDS)
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(elapsed -> dismissLockScreenAndCheck(false));
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public View createLeftView(Context ctx, ViewGroup vg) {
        if (backBtnView == null) {
            backBtnView = TitleBarViews.createBackImageView(ctx);
            backBtnView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }
        return backBtnView;
    }

    @Override
    public View createRightView(Context ctx, ViewGroup vg) {
        return null;
    }

    @Override
    public View createMiddleView(Context ctx, ViewGroup vg) {
        if (titleView == null) {
            titleView = TitleBarViews.createPlainTextView(ctx);
        }
        String title = getTitleText();
        if (title != null)
            titleView.setText(title);

        titleView.setTextColor(getResources().getColorStateList(R.color.title_bar_text_color));
        return titleView;
    }

    /**
     * Subclasses override this to supply the title text.
     */
    public String getTitleText() {
        return null;
    }

    /**
     * Shows or hides the title bar container; the title bar view itself stays inflated.
     */
    public void setTitleBarVisible(boolean visible) {
        isShowTitleBar = false;
        mTitleBarLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Removes the base connection bar container from the root and replaces the bar with the given
     * one, or with none for null. The replacement is shown if the old bar was showing and the
     * usual conditions hold.
     */
    public void setConnectionBar(VbusDisconnectedBar connectionBar) {
        mRootLayout.removeView(mConnectionBarLayout);
        vbusConnectionBar = null;
        if (connectionBar == null) {
            return;
        }
        vbusConnectionBar = connectionBar;
        vbusConnectionBar.setListener(notificationBarListener);
        if (isShowConnectionBar) {
            showConnectionBarIfNeeded();
        }
    }

    /**
     * The callback gets refreshes from updatePendingRequests and malfunction state from
     * updateMalfunctionIcon.
     */
    public void setTitleBarIconUpdater(DrawerCallback callback) {
        updateTitleBarIcon = callback;
    }

    private void updateMalfunctionIcon(boolean hasMalfunction) {
        if (updateTitleBarIcon != null) {
            updateTitleBarIcon.onEditModeChanged(hasMalfunction);
        }
    }

    /**
     * Requires createMiddleView to have created titleView first.
     */
    public void setTitleText(String title) {
        titleView.setText(title);
    }

    public void applyTitleBarColor(int color, boolean use_statusBarColor) {
        StatusBarUtils.setStatusBarColor(this, color, use_statusBarColor);
    }

    /**
     * Returns true when the GPS provider is on. Otherwise it shows a single non-cancelable
     * reminder whose ok button opens location settings, and returns false. isShowingFromConnection
     * keeps the caller's value only while GPS is off.
     */
    public boolean checkGpsEnabled(boolean isShowing) {
        isShowingFromConnection = isShowing;
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        String content = "Allow \"Roadbook Logs\" to access your location while you are using the app";
        if (!gps_enabled) {
            if (gpsRemindDialog == null || !gpsRemindDialog.isShowing()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(VtActivity.this);
                builder.setMessage(content);
                builder.setPositiveButton("ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Intent myIntent = new Intent(
                                Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivityForResult(myIntent, 0);
                    }
                });
                builder.setNeutralButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
                builder.setCancelable(false);
                gpsRemindDialog = builder.create();
                gpsRemindDialog.show();
            }
            return false;
        }
        isShowingFromConnection = false;
        return true;
    }

    @Override
    public Resources getResources() {
        Resources res = super.getResources();
        Configuration config = res.getConfiguration();
        config.fontScale = globalFontSize;
        res.updateConfiguration(config, res.getDisplayMetrics());
        return res;
    }

    /**
     * Writes the static scale that getResources uses; this method does not save it to shared
     * preferences.
     */
    public void setGlobalFontSize(float fontSize) {
        VtActivity.globalFontSize = fontSize;
    }

    public float getGlobalFontSize() {
        return globalFontSize;
    }

    /**
     * Exact float comparison against 1.2f; any other stored value, such as 1.1f, gives false.
     */
    public boolean isFontSizeBig() {
        return globalFontSize == FONT_SIZE_BIG;
    }

    private void initNoop() {
    }


    /**
     * A force-kill flag in shared preferences shows the home notification once and is then
     * cleared.
     */
    private void checkForceKill() {
        boolean isAppForceKill = SharedPreferencesUtil.getBoolean("is_app_force_kill", false);
        if (isAppForceKill) {
            showHomeNotification();
            SharedPreferencesUtil.putBoolean("is_app_force_kill", false);
        }
    }

    /**
     * Skipped when a dialog with this tag already exists. It counts driving and on-duty records
     * for the primary user on the last vehicle, and earlier log days that need certification. The
     * dialog is shown if either count is non-zero.
     */
    private void showHomeNotification() {
        HomeNotificationDialog homeNotificationDialog = (HomeNotificationDialog) getFragmentManager().findFragmentByTag("HomeNotificationDialog");
        if (homeNotificationDialog == null) {
            int assignCount = 0;
            Long vehicleId = getApplicationComponent().getDevicePreferences().getLastVehicleAssetId();
            if (vehicleId != null) {
                long userId = getApplicationComponent().getSessionStore().getPrimarySession().getPreferences().getUserServerId();
                assignCount = getApplicationComponent().getDriverHistoryDao().countDrivingAndOnDuty(userId, vehicleId);
            }

            IUserSession userSession = getApplicationComponent().getSessionStore().getCurrentSession();
            IHosAlgorithm algorithm = userSession.getHosAlgorithm();
            // Cycle length minus one gives the number of past days checked. Example: an 8 day
            // cycle checks the 7 days before today's log date, from 7 days back down to 1; today
            // itself is never checked.
            int currentCycDays = algorithm.getDriverDaily(DateTime.now()).getDriveLimits(algorithm.getCountry()).getCycleDays().getDays() - 1;
            LocalDate today = algorithm.getLogDate(DateTime.now());
            int needCertDays = 0;
            for (dayIndex = currentCycDays; dayIndex > 0; dayIndex--) {
                final IDriverDaily hosDailyLog = algorithm.getDailyForDate(today.minusDays(dayIndex));
                // A day needs certification when it is uncertified or was edited after
                // certification, and it counts only if it has recent duty records.
                boolean needsCertification = !hosDailyLog.isCertified() || DailyLogManager.hasEditsAfterCertification(algorithm, hosDailyLog);

                if (needsCertification && DailyLogManager.hasRecentDutyRecords(algorithm.getAllDriverHos(), hosDailyLog)) {
                    needCertDays++;
                }
            }

            if (assignCount != 0 || needCertDays != 0) {
                HomeNotificationDialog.Companion.newInstance(assignCount, needCertDays).show(getFragmentManager(), "HomeNotificationDialog");
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EquipmentChangedEvent event) {
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(TestLocationEventDataModel model) {
    }

    /**
     * Receives the unidentified broadcast registered in onCreate and opens the history suggestions
     * dialog on the UI thread, tagged with this activity's local class name.
     */
    class UnidentifiedReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            runOnUiThread(() -> {
                HistorySuggestionsDialog.newInstance().show(getFragmentManager()
                        , VtActivity.this.getLocalClassName());
            });
        }
    }
}
