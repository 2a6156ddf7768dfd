/*
 * Turns the vehicle-bus data stream from a VbusConnection into duty-status events, malfunction
 * records and stored samples. The constructor reads preferences, builds speed and RPM hysteresis
 * counters, registers preference and broadcast listeners, subscribes to the stream and then starts
 * the connection. dispose must be called to undo each of these. Each sample passes a GPS gate,
 * then the VIN, power, motion, integration and sync-timeout steps in that order, and a throttled
 * copy is saved. Motion changes start a stopped timer that prompts for, and then logs, On Duty,
 * and a daily timer that logs intermediate events while moving. Stream, timer and listener
 * callbacks all read and write the shared state flags.
 */
package com.solnonia.vtlib.services.service_vbus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.solnonia.hos_integration.util.IntegrationPointsPublisher;
import com.solnonia.model.IDriverHistory;
import com.solnonia.model.IDriverHos;
import com.solnonia.model.IUserPreferences;
import com.solnonia.model.OnUserPreferenceChangeListener;
import com.solnonia.model.impl.EventType;
import com.solnonia.model.impl.GpsSource;
import com.solnonia.model.impl.OdometerUnits;
import com.solnonia.model.impl.RegulationMode;
import com.solnonia.model.impl.RestState;
import com.solnonia.vtlib.AppResources;
import com.solnonia.vtlib.app.SessionManager;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.dialogs.OneMinuteConfirmOnDutyActivityDialog;
import com.solnonia.vtlib.events.ConnectionStatusHolder;
import com.solnonia.vtlib.events.ToggleState;
import com.solnonia.vtlib.events.VbusDataHolder;
import com.solnonia.vtlib.exception.ReportException;
import com.solnonia.vtlib.injection.AppComponent;
import com.solnonia.vtlib.logging2.FileLogger;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.ConnectionStatus;
import com.solnonia.vtlib.model.impl.EldMalfunction;
import com.solnonia.vtlib.model.impl.VbusData;
import com.solnonia.vtlib.odometer.event.DrivingEvent;
import com.solnonia.vtlib.odometer.event.IntermediateEvent;
import com.solnonia.vtlib.odometer.event.OnDutyEvent;
import com.solnonia.vtlib.odometer.event.PowerOffEvent;
import com.solnonia.vtlib.odometer.event.PowerOnEvent;
import com.solnonia.vtlib.malfunction.DeviceOutOfServiceEvent;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.provider.adapters.AssetDbHelper;
import com.solnonia.vtlib.provider.adapters.DeviceManagerConnectionStatusDbAdapter;
import com.solnonia.vtlib.provider.adapters.EldMalfunctionDao;
import com.solnonia.vtlib.provider.adapters.VbusDataProvider;
import com.solnonia.vtlib.sync.model.SyncType;
import com.solnonia.vtlib.sync.syncadapter.SyncManager;
import com.solnonia.vtlib.util.AppVersionUtil;
import com.solnonia.vtlib.util.HosAccountProperties;
import com.solnonia.vtlib.util.VbusErrorDialogActivity;
import com.solnonia.vtlib.util.VinValidator;
import com.solnonia.vtlib.vbus.connection2.VbusConnection;
import com.solnonia.vtlib.vbus.utils.NotLoggedInDialogActivity;

import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.joda.time.DateTime;
import org.joda.time.Duration;

/**
 * Holds the per-connection processing state. One instance lives from construction until dispose.
 */
public class VbusProcessing {

    private static final String LOG_TAG = "f";
    /**
     * Each incoming sample cancels the pending timeout, and the sample then arms a new one, so a
     * sync failure is recorded only after 20 seconds with no data at all.
     */
    private static final Duration SYNC_TIMEOUT = Duration.standardSeconds(20);

    private final OnUserPreferenceChangeListener preferencesListener;
    private final AssetDbHelper dataStore;
    private final DeviceManagerConnectionStatusDbAdapter dataSource;
    private final AppPreferences settings;
    private final EldMalfunctionDao malfunctionStore;
    private final IntegrationPointsPublisher integrationPublisher;
    private final SyncManager syncManager;
    private final IUserSession userSession;
    private final VbusDataProvider vbusDataStore;
    private final VbusConnection vbusConnection;
    private final HosAccountProperties accountProperties;
    private final Context context;
    private final SessionManager sessionManager;
    private final SharedPreferences sharedPreferences;
    private final String deviceSerial;
    private final Long driverId;
    private final double syncThresholdSeconds = 5;
    private final WarningController warningController;
    /**
     * Starts true so samples are dropped until the selected GPS source reports a position or the
     * one-minute GPS timeout clears it. Nothing sets it back to true, so the gate works only once
     * per instance.
     */
    private boolean awaitingGps = true;
    private volatile boolean disposed;
    /**
     * Changed only in handlePowerChange. A change of this value is what logs a PowerOn or PowerOff
     * event.
     */
    private boolean powerOn;
    /**
     * Set by processMotion and cleared by the sync-timeout callback, which runs on a timer thread.
     * It is published to integrations and in ToggleState posts.
     */
    private volatile boolean driving;
    private volatile boolean moving;
    private SharedPreferences.OnSharedPreferenceChangeListener debugPrefsListener;
    /**
     * A local STOP_ON_DUTY_CHAIN_SUBSCRIPTION broadcast cancels a pending stopped timer, so
     * neither the Go On Duty prompt nor the automatic On Duty event fires.
     */
    private BroadcastReceiver stopOnDutyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            DateTime now = DateTime.now();
            Log.i(LOG_TAG, "stopOnDutyTimeoutChainSubscription: " + now.toString("hh:mm:ss"));
            stopStoppedTimer();
        }
    };
    private io.reactivex.disposables.Disposable dataSubscription;
    private GpsSource gpsSource;
    private double speedThreshold;
    private io.reactivex.disposables.Disposable stoppedTimer;
    private io.reactivex.disposables.Disposable dailyTimer;
    private io.reactivex.disposables.Disposable syncTimeout;
    private io.reactivex.disposables.Disposable gpsTimeout;
    /**
     * Period of the sample() step that throttles saved data. sample() reads it only when the
     * pipeline is built, so changing it requires subscribeToVbusData again.
     */
    private Duration saveInterval;
    private boolean vbusSyncEnabled;
    /**
     * Used to scale the AOBRD speed threshold into the units of the reported speed.
     */
    private OdometerUnits odometerUnits;
    /**
     * Last valid VIN that was compared, so the comparison and any mismatch warning happen once per
     * distinct VIN. Invalid or empty VINs do not replace it.
     */
    private String lastVin;
    /**
     * Decides moving from speed, with the reference value set to speedThreshold.
     */
    private ThresholdCounter speedHysteresis;
    /**
     * Decides power on or off from engine RPM, with the reference value set to rpmThreshold.
     */
    private ThresholdCounter rpmHysteresis;
    private int rpmThreshold;
    private final io.reactivex.Observable<VbusData> vbusDataStream;
    /**
     * Last duty event logged by this class. isDriving and goOnDutyAuto prefer it over the HOS
     * algorithm's record when its event time is later.
     */
    private IDriverHistory lastHistory;
    /**
     * Cleared by the connection listener and set by the first sample after the GPS gate, so
     * notifyConnected is sent once per connection.
     */
    private boolean connected = false;

    /**
     * Order matters: the hysteresis counters, listeners and the subscription are all set up before
     * vbusConnection.start() is called on the last line.
     */
    VbusProcessing(AssetDbHelper dataStore, DeviceManagerConnectionStatusDbAdapter dataSource, AppPreferences settings,
                   EldMalfunctionDao malfunctionStore, IntegrationPointsPublisher integrationPublisher,
                   SyncManager syncManager, IUserSession userSession,
                   VbusDataProvider vbusDataStore, VbusConnection vbusConnection) {

        FileLogger.logMessage(LOG_TAG, "VbusProcessing() objectId=" + toString());
        AppComponent component = VtApplication.getInstance().getAppComponent();
        accountProperties = component.getHosAccountProperties();
        context = component.getContext();
        sessionManager = component.getSessionManager();
        this.dataStore = dataStore;
        this.dataSource = dataSource;
        this.settings = settings;
        this.malfunctionStore = malfunctionStore;
        this.integrationPublisher = integrationPublisher;
        this.syncManager = syncManager;
        this.userSession = userSession;
        this.vbusDataStore = vbusDataStore;
        this.vbusConnection = vbusConnection;

        IUserPreferences prefs = userSession.getPreferences();

        odometerUnits = prefs.getOdometerUnits();
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The RPM key reparses the stored string with Integer.parseInt, which throws on
        // non-numeric text, and moves the counter's reference. The frequency and day-start keys
        // reschedule the daily timer only while one is running, so a change made while stationary
        // does not start one.
        debugPrefsListener = (changedPrefs, key) -> {
            if (key.equals(context.getString(AppResources.StringResources.preference_debug_engine_rpm_threshold_key))) {
                rpmThreshold = Integer.parseInt(changedPrefs.getString(key, context.getString(AppResources.StringResources.preference_debug_engine_rpm_threshold)));
                rpmHysteresis.setReferenceValue(rpmThreshold);
            } else if (key.equals(context.getString(AppResources.StringResources.preference_debug_intermediate_event_frequency_min_key)) ||
                    key.equals(context.getString(AppResources.StringResources.key_prefs_start_time_of_day))) {
                if (dailyTimer == null || dailyTimer.isDisposed()) return;
                scheduleDailyTimer();
            }
        };
        sharedPreferences.registerOnSharedPreferenceChangeListener(debugPrefsListener);

        // Each branch returns after handling its key, so at most one key's update runs per call.
        preferencesListener = new OnUserPreferenceChangeListener() {
            @Override
            public void onPreferenceChanged(String key) {
                if (key.equals(context.getString(AppResources.StringResources.preference_vbus_data_sync_enabled_key))) {
                    vbusSyncEnabled = userSession.getPreferences().getVbusDataSyncEnabled();
                    return;
                }

                if (key.equals(context.getString(AppResources.StringResources.preference_unit_of_distance_key))) {
                    odometerUnits = userSession.getPreferences().getOdometerUnits();
                    // In AOBRD mode the threshold is the account value times the unit factor; for
                    // example, 10 with a factor of 2 gives 20. Other modes fall back to the same
                    // fixed default the constructor uses.
                    speedThreshold = sessionManager.getCurrentAsset().getRegulationModeValue() == RegulationMode.AOBRD ?
                            accountProperties.getVbusSpeedThresholdAobrd() * AppVersionUtil.unitFactor(odometerUnits) : 8.04672;
                    speedHysteresis.setReferenceValue(speedThreshold);
                    return;
                }

                if (key.equals(context.getString(AppResources.StringResources.preference_vbus_save_interval_key))) {
                    saveInterval = Duration.standardSeconds(userSession.getPreferences().getVbusUpdateInterval());
                    // Rebuilds the pipeline so the new sample period takes effect. This also
                    // starts another GPS timeout.
                    subscribeToVbusData();
                    return;
                }

                if (key.equals(context.getString(AppResources.StringResources.preference_vbus_speed_threshold_aobrd_key))) {
                    RegulationMode regMode = sessionManager.getCurrentAsset().getRegulationModeValue();
                    // Assets that are not in AOBRD mode keep their current threshold.
                    if (regMode != RegulationMode.AOBRD) return;

                    double aobrdThreshold = accountProperties.getVbusSpeedThresholdAobrd();
                    double unitFactor = AppVersionUtil.unitFactor(odometerUnits);
                    speedThreshold = aobrdThreshold * unitFactor;
                    speedHysteresis.setReferenceValue(speedThreshold);
                }
            }
        };

        userSession.getPreferences().addUserPrefChangeListener(preferencesListener);

        gpsSource = GpsSource.EITHER_DEVICE;
        // The current asset's local id. It is stamped as the vehicle asset id on saved samples and
        // is the key for malfunction lookups.
        driverId = VtApplication.getInstance().getAppComponent().getSessionManager().getCurrentAsset().getLocalId();
        // The asset's VIN, compared in checkVin with the VIN reported on the bus.
        deviceSerial = VtApplication.getInstance().getAppComponent().getSessionManager().getCurrentAsset().getVin();
        speedThreshold = 8.04672;
        // Both counters use the hysteresis count reported by the connection.
        speedHysteresis = new ThresholdCounter(speedThreshold, vbusConnection.getHysteresisCount());
        rpmThreshold = settings.getEngineRpmThreshold();
        rpmHysteresis = new ThresholdCounter(rpmThreshold, vbusConnection.getHysteresisCount());
        saveInterval = Duration.standardSeconds(prefs.getVbusUpdateInterval());
        vbusSyncEnabled = prefs.getVbusDataSyncEnabled();
        warningController = new WarningController();
        // The stream is captured once. Both the data subscription and each daily-timer schedule
        // subscribe to it separately.
        vbusDataStream = vbusConnection.observeData();

        subscribeToVbusData();

        LocalBroadcastManager.getInstance(context).registerReceiver(stopOnDutyReceiver, new IntentFilter("STOP_ON_DUTY_CHAIN_SUBSCRIPTION"));

        // Resetting connected makes the next sample after the GPS gate send a fresh connected
        // notification.
        vbusConnection.setListener(() -> {
            connected = false;
        });

        vbusConnection.start();
    }

    static String getLogTag() {
        return LOG_TAG;
    }

    /**
     * Disposes any previous subscription before building a new one, so only one pipeline is
     * active. Every doOnNext handler sees every sample that passes the gate. Only the final save
     * is throttled by sample().
     */
    private void subscribeToVbusData() {
        unsubscribeVbusData();
        startGpsTimeout();

        dataSubscription = vbusDataStream

                .doOnNext((VbusData data) -> cancelSyncTimeout())

                .filter((VbusData data) -> {
                    // Once the gate has opened, every later sample passes without any position
                    // checks.
                    if (!awaitingGps) return true;
                    boolean vbusGps = data.getLatitude() != null || data.getLongitude() != null;
                    // The mobile position counts as present when either coordinate differs from
                    // 1000.
                    boolean mobileGps = sessionManager.getMobileDeviceGps().getLatitude() != 1000 || sessionManager.getMobileDeviceGps().getLongitude() != 1000;

                    // keep waiting until the selected source reports a position
                    switch (gpsSource) {
                        case EITHER_DEVICE:
                            // The &= can only clear the flag. For example, with EITHER_DEVICE, a
                            // non-null bus latitude makes the right side false, so awaitingGps
                            // becomes false and stays false.
                            awaitingGps &= !vbusGps && !mobileGps;
                            break;
                        case MOBILE_DEVICE:
                            awaitingGps &= !mobileGps;
                            break;
                        case VBUS_DEVICE:
                            awaitingGps &= !vbusGps;
                            break;
                    }

                    if (!awaitingGps) {
                        // Posted once, in the call that opens the gate. The one-minute timeout
                        // opens the gate without posting it.
                        EventBus.getDefault().postSticky(new ConnectionStatusHolder(ConnectionStatus.GPS_ACQUIRED));
                    }

                    return !awaitingGps;
                })

                .doOnNext((VbusData data) -> { // handle setting connection state
                    if (!connected) {
                        vbusConnection.notifyConnected("Connected to " + vbusConnection.getDeviceName());
                        connected = true;
                    }
                    // Kept as a sticky event, so goOnDutyAuto can read the latest sample later.
                    EventBus.getDefault().postSticky(new VbusDataHolder(data));
                })

                .doOnNext((VbusData data) -> { if (data.getVin() != null) checkVin(data); }) // handle VIN check
                .doOnNext((VbusData data) -> { if (data.getEngineSpeedRpm() != null) handlePowerChange(data); }) // handle RPM check
                .doOnNext((VbusData data) -> { if (data.getLiveEvent() != null && data.getLiveEvent() == 1 && data.getVehicleSpeedKph() != null) processMotion(data); })
                .doOnNext((VbusData data) -> integrationPublisher.publish(data, driving)) // handle posting VbusData to integrations
                .doOnNext((VbusData data) -> { if (!disposed) startSyncTimeout(data); }) // for monitoring ELD breakdown

                .sample(saveInterval.getMillis(), TimeUnit.MILLISECONDS) // samples at a specified interval
                .subscribe((VbusData data) -> saveVbusData(data, null)); // saves sampled data if online sync is enabled
    }

    private void unsubscribeVbusData() {
        if (dataSubscription != null) {
            dataSubscription.dispose();
            dataSubscription = null;
        }
    }

    /**
     * disposed is set first so samples still in flight do not arm new sync timeouts. The rest
     * unregisters the listeners and receiver, cancels the subscription and every timer, closes
     * database connections, silences the warning and disposes the connection.
     */
    public void dispose() {
        disposed = true;
        FileLogger.logMessage(LOG_TAG, "starting dispose VbusProcessing objectId=" + toString());
        sharedPreferences.unregisterOnSharedPreferenceChangeListener(debugPrefsListener);
        userSession.getPreferences().removeUserPrefChangeListener(preferencesListener);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(stopOnDutyReceiver);

        unsubscribeVbusData();
        cancelGpsTimeout();
        cancelSyncTimeout();
        stopStoppedTimer();
        cancelDailyTimer(); // for monitoring ELD breakdown
        dataSource.closeOpenConnections();
        warningController.dismiss();
        vbusConnection.dispose();
        FileLogger.logMessage(LOG_TAG, "ending dispose VbusProcessing objectId=" + toString());
    }

    /**
     * Shows the not-logged-in warning only when it is enabled in settings and there is no writable
     * session.
     */
    private void showNotLoggedInWarning() {

        if (!settings.isNotLoggedInWarningEnabled()) return;

        if ((userSession == null) || (userSession.isReadOnly())) {
            warningController.show();
        }
    }

    /**
     * Skips the save when sync is disabled, the data is null, or the sample already has a local
     * id. Otherwise the sample is stamped with the asset, the user and an optional driver-history
     * link, marked DIRTY, inserted, and an incremental sync is requested.
     */
    private void saveVbusData(VbusData data, Long historyId) {
        if (!vbusSyncEnabled) return;
        if (data == null || data.getLocalId() != 0) return;

        if (historyId != null) {
            data.setDriverHistoryId(historyId);
        }
        data.setVehicleAssetId(driverId);
        data.setUserServerId(userSession.getPreferences().getUserServerId());
        data.setRestState(RestState.DIRTY);

        vbusDataStore.insert2(data);
        syncManager.requestAllSync(SyncType.INCREMENTAL_SYNC, userSession);
    }

    private void checkVin(VbusData data) {
        String vbusVin = data.getVin();
        // Empty, repeated and invalid VINs end the check before any comparison.
        if (TextUtils.isEmpty(vbusVin)) return;
        if (vbusVin.equals(lastVin)) return;
        if (!VinValidator.isValidVin(vbusVin)) return;
        // One leading '-' is stripped from the asset VIN before the comparison.
        String phoneVin = deviceSerial.startsWith("-") ? deviceSerial.substring(1) : deviceSerial;
        if (!vbusVin.equals(phoneVin)) {
            showVinMismatchWarning();
        }
        // Updated even after a mismatch, so the warning is shown once per new VIN rather than on
        // every sample.
        lastVin = vbusVin;
    }

    /**
     * Power turns on when RPM rises through the threshold. It turns off only when RPM falls and
     * the speed is null or zero, so a falling RPM while the vehicle is moving keeps power on.
     * Events are logged only on a transition.
     */
    private void handlePowerChange(VbusData data) {
        boolean oldPowerOn = powerOn;
        rpmHysteresis.update(data.getEngineSpeedRpm());
        Double speed = data.getVehicleSpeedKph();

        if (rpmHysteresis.hasRisen()) {
            powerOn = true;
        } else if (rpmHysteresis.hasFallen() && (speed == null || speed == 0)) {
            powerOn = false;
        }

        if (oldPowerOn != powerOn) { // power state has changed
            DateTime timestamp = DateTime.now();
            if (powerOn) {
                Log.i(LOG_TAG, "PowerOn: " + timestamp.toString("hh:mm:ss"));
                new PowerOnEvent(userSession, data, dataStore, timestamp).logDriverEvent();
                // Only power-on is pushed to the session manager. startSyncTimeout reads that
                // flag.
                VtApplication.getInstance().getAppComponent().getSessionManager().setPowerOn(true);
            } else {
                Log.i(LOG_TAG, "PowerOff: " + DateTime.now().toString("hh:mm:ss"));
                new PowerOffEvent(userSession, data, dataStore, timestamp).logDriverEvent();
            }
        }
    }

    private void processMotion(VbusData data) {
        IDriverHos driverHos = userSession.getHosAlgorithm().getDriverHos();
        // When the latest HOS record is timestamped later than the phone clock, a toast is posted
        // on the main thread and the motion state is left unchanged.
        if (driverHos != null && driverHos.getEventTime().isAfter(DateTime.now())) {
            // We can't log the event if it is in the past, throw a toast to let the user know.
            VtApplication.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, "Please adjust the time on your phone!", Toast.LENGTH_SHORT).show();
                }
            });
            return;
        }

        Double speed = data.getVehicleSpeedKph();
        boolean oldMoving = moving;
        boolean saveData = false;
        IDriverHistory createdHistory = null;

        // if we have invalid speed information, just continue with current moving state
        if (speed <= 165) {
            speedHysteresis.update(speed);
            // Moving is set when speed rises through the threshold and cleared only when the
            // counter reports zero. Between those two states the previous value holds.
            if (speedHysteresis.hasRisen()) {
                moving = true;
            } else if (speedHysteresis.isZero()) {
                moving = false; // low enough for us to just consider it a "stop"
            }
        }
        boolean offDutyExemptionOn = userSession.getPreferences().getPersonalConveyance();
        boolean yardMovesExemptionOn = userSession.getPreferences().getYardMoves();

        // True only when neither personal conveyance nor yard moves is active.
        boolean noExemption = !offDutyExemptionOn && !yardMovesExemptionOn;

        if (moving) {

            driving = true;
            showNotLoggedInWarning();
            dismissConfirmOnDutyDialog();
            stopStoppedTimer();
            // Starts the daily timer only if none is running, so later moving samples do not
            // reschedule it.
            if (dailyTimer == null || dailyTimer.isDisposed()) {
                scheduleDailyTimer();
            }

            // A Driving event is logged only when the last duty is not already Driving, the HOS
            // record is not later than now, and neither exemption is on. Keeping it in lastHistory
            // lets the next isDriving check see it as soon as it is newer than the algorithm's
            // record.
            if (!isDriving() && (driverHos == null || driverHos.getEventTime().isBefore(DateTime.now())) && !userSession.getPreferences().getPersonalConveyance() && !userSession.getPreferences().getYardMoves()) {
                IDriverHistory drivingEvent = new DrivingEvent(userSession, data, DateTime.now()).logDriverEvent();
                lastHistory = drivingEvent;
                saveData = true;
                createdHistory = drivingEvent;
                VtApplication.getInstance().getAppComponent().getSessionManager().setDriving(true);
            }

        } else {
            driving = false;
            // Runs only on the moving-to-stopped transition, so later stationary samples do not
            // restart the stopped timer.
            if (oldMoving) { // just switched between moving and notMoving, do something
                warningController.dismiss();
                cancelDailyTimer(); // for monitoring ELD breakdown

                if (noExemption) {
                    startStoppedTimer();
                }
                Log.i(LOG_TAG, "Stationary Timer: " + DateTime.now().toString("hh:mm:ss"));
            }
        }

        // Only a newly logged Driving event forces an immediate save, outside the sampled path,
        // linked to that event's local id.
        if (saveData) {
            saveVbusData(data, createdHistory != null ? createdHistory.getLocalId() : null);
        }
        // Posted for every motion sample, whether or not the state changed.
        EventBus.getDefault().post(new ToggleState(driving));
    }

    /**
     * Cancels any running timer first, so only one stopped timer exists. After the configured
     * stopped timeout it shows the Go On Duty dialog if the session is online, writable and still
     * driving. One minute later it closes the dialog and logs On Duty if still driving.
     */
    private void startStoppedTimer() {

        stopStoppedTimer();

        stoppedTimer = io.reactivex.Observable.timer(settings.getStoppedTimeout().getMillis(), TimeUnit.MILLISECONDS)
                .doOnNext((Long tick) -> {
                    DateTime now = DateTime.now();
                    Log.i(LOG_TAG, "fiveMinuteStoppedTimer: " + now.toString("hh:mm:ss"));
                    if (userSession.isOnline()) {
                        if (!userSession.isReadOnly() && isDriving()) showGoOnDutyDialog();
                    }
                }).delay(1, TimeUnit.MINUTES)
                .subscribe((Long tick) -> {
                    dismissConfirmOnDutyDialog();
                    // If the "Go On Duty?" dialog is still showing until
                    // the timer runs out, then autocreate the On Duty event
                    if (isDriving()) {
                        goOnDutyAuto();
                    }
                });
    }

    private void stopStoppedTimer() {
        if (stoppedTimer != null) stoppedTimer.dispose();
    }

    /**
     * Arms a new timer only for non-AOBRD assets while the session reports power on, and only when
     * no MalSync event is open. When it fires it clears driving, records a SyncEngine malfunction
     * and may add a diagnostic event. The data captured here is the last sample before the
     * silence.
     */
    private void startSyncTimeout(VbusData data) {
        final long userServerId = userSession.getPreferences().getUserServerId();
        RegulationMode regMode = sessionManager.getCurrentAsset().getRegulationModeValue();

        // for monitoring ELD breakdown
        if (regMode != RegulationMode.AOBRD && sessionManager.isPowerOn()) {
            if (malfunctionStore.hasOpenEvent(driverId, EventType.MalSync)) return;
            // Replaces the reference without disposing it. This relies on the doOnNext at the head
            // of the pipeline having already cancelled the previous timer for this sample.
            syncTimeout = io.reactivex.Observable.timer(SYNC_TIMEOUT.getMillis(), TimeUnit.MILLISECONDS)
                    .subscribe((Long tick) -> {
                        FileLogger.logMessage(LOG_TAG, "sync timeout fired " );
                        driving = false;
                        EventBus.getDefault().post(new ToggleState(driving));

                        boolean didCreateNewMalfunction;

                        DateTime eventTimestamp = DateTime.now();

                        didCreateNewMalfunction = insertSyncFailureMalfunction(userServerId, eventTimestamp);
                        FileLogger.logMessage(LOG_TAG , "didCreateNewMalfunction: " + didCreateNewMalfunction);

                        if (didCreateNewMalfunction) {
                            FileLogger.logMessage(LOG_TAG, "adding Sync Diagnostic ");
                            addSyncDiagnostic(data, eventTimestamp);
                        }


                    });
        }

    }

    /**
     * Only when a timer was pending does it close an open SyncEngine malfunction. Because each
     * armed sample leaves a timer pending, this normally runs on every following sample.
     */
    private void cancelSyncTimeout() {
        if (syncTimeout != null) {
            syncTimeout.dispose();
            syncTimeout = null;
            // for monitoring ELD breakdown
            endSyncFailure(DateTime.now());
        }
    }

    private void addSyncDiagnostic(VbusData data, DateTime timestamp) {

        // only log the Engine Sync Diagnostic event if we haven't logged one in the last minute (avoids duplicate events)
        FileLogger.logMessage(LOG_TAG, "userSession.getLastSyncDiagnostic()=" + userSession.getLastSyncDiagnostic() + " now: " + DateTime.now() + " befoe: " + userSession.getLastSyncDiagnostic().plusMinutes(1).isBeforeNow());
        // The last sync diagnostic time is set below. For example, one logged at 10:00:00 blocks
        // another until after 10:01:00.
        if (userSession.getLastSyncDiagnostic().plusMinutes(1).isBeforeNow() ) {
            FileLogger.logMessage(LOG_TAG, "adding sync diagnostic");
            final String notes = "Engine Sync Diagnostic (did not acquire data fields within 5 seconds)";
            // Logged with the sample captured when the timer was armed, not the current one.
            new DeviceOutOfServiceEvent(userSession, data, EventType.DiagSync, notes, timestamp).logDriverEvent();
            userSession.setLastSyncDiagnostic(timestamp); // remember when the last sync diagnostic was logged
        }
    }

    /**
     * After one minute the GPS gate opens whether or not a position was seen. The reference is
     * overwritten on each resubscribe.
     */
    private void startGpsTimeout() {
        gpsTimeout = io.reactivex.Observable.timer(1, TimeUnit.MINUTES)
                .subscribe((Long tick) -> awaitingGps = false);
    }

    private void cancelGpsTimeout() {
        if (gpsTimeout != null) {
            gpsTimeout.dispose();
            gpsTimeout = null;
        }
    }

    /**
     * Closes the most recent SyncEngine record only if it has no end time, by rebuilding it with
     * the end timestamp.
     */
    private void endSyncFailure(DateTime timestamp) {
        EldMalfunction syncFail = malfunctionStore.findLastByType(driverId, EventType.SyncEngine);

        if (syncFail != null && syncFail.getEndTimestamp() == null) {
            EldMalfunction.Builder b = new EldMalfunction.Builder(syncFail);
            b.setEndTimestamp(timestamp);
            malfunctionStore.update2(b.build());
        }
    }

    /**
     * Inserts a SyncEngine malfunction only when the last one is missing or closed. It returns
     * true only when it inserted one and no open DiagSync record began in the past 24 hours. For
     * example, an unclosed DiagSync from 3 hours ago makes it return false.
     */
    private boolean insertSyncFailureMalfunction(long userServerId, DateTime timestamp) {


        EldMalfunction syncFail = malfunctionStore.findLastByType(driverId, EventType.SyncEngine);
        FileLogger.logMessage(LOG_TAG, "insertFiveSecondSyncFailureMonitoringEvent syncFail=" + (syncFail != null ? syncFail.toString() : "null"));

        boolean didCreateNewMalfunction = true;

        // only log the Engine Sync Failure event if none is still open (avoids duplicate events)
        if (syncFail == null || syncFail.getEndTimestamp() != null) {
            FileLogger.logMessage(LOG_TAG, "syncFail.getEndTimestamp()=" + (syncFail != null ? syncFail.getEndTimestamp() : "null"));
            EldMalfunction.Builder b = new EldMalfunction.Builder()
                    .setBeginTimestamp(timestamp)
                    .setEventType(EventType.SyncEngine)
                    .setUserServerId(userServerId)
                    .setVehicleAssetId(driverId)
                    .setRestState(RestState.DIRTY);
            FileLogger.logMessage(LOG_TAG, "SyncEngine inserted");

            malfunctionStore.insert2(b.build());

            // only log the Engine Sync Diagnostic event if no open one was started in the last 24 hours
            DateTime yesterday = DateTime.now().minusDays(1);
            // syncFail is reused here to hold the latest DiagSync record, not a SyncEngine record.
            syncFail = malfunctionStore.findLastByUserAndType(userServerId, driverId, EventType.DiagSync);
            if (syncFail != null && syncFail.getEndTimestamp() == null && syncFail.getBeginTimestamp().isAfter(yesterday) ) {
                didCreateNewMalfunction = false;
            }
        } else {
            didCreateNewMalfunction = false;
        }

        return didCreateNewMalfunction;
    }

    /**
     * Cancels the current schedule, then subscribes again from the current time.
     */
    private void scheduleDailyTimer() {
        cancelDailyTimer();
        DateTime now = DateTime.now();
        DateTime tomorrow = now.plusDays(1);
        DateTime tomorrowTime = userSession.getHosAlgorithm().getDayStart(tomorrow);

        // Milliseconds from now until the day start that getDayStart returns for tomorrow's date.
        // For example, 22:00 with a start at midnight gives 7,200,000.
        long delta = new Duration(now, tomorrowTime).getMillis();
        // A zero or negative gap is reported to Crashlytics and replaced by 5 seconds, so the
        // sample period stays positive.
        if (delta < 1) {
            Crashlytics.logException(new ReportException("Duration till next day was below 1 millis for the following info. \n" +
                    "Start: " + now.toString() + " \n" +
                    "End: " + tomorrowTime.toString() + " \n" +
                    "StartTimeOfDay: " + userSession.getPreferences().getStartTimeOfDay().toString() + " \n" +
                    "User Timezone: " + userSession.getPreferences().getHomeTerminalTimeZone().toString(), null));
            delta = Duration.standardSeconds(5).getMillis();
        }

        // Emits the first sample after the gap, once. concat then switches to one sample every 24
        // hours.
        io.reactivex.Observable<VbusData> stoppedStream = vbusDataStream
                .sample(delta, TimeUnit.MILLISECONDS)
                .take(1L);

        Duration intDuration = Duration.standardHours(24);

        io.reactivex.Observable<VbusData> movingStream = vbusDataStream
                .sample(intDuration.getMillis(), TimeUnit.MILLISECONDS);

        io.reactivex.Observable<VbusData> allConditionsStream = io.reactivex.Observable.concat(stoppedStream, movingStream);

        // A second stream emits at the configured intermediate-event frequency. sample() emits
        // only when new data arrived in the window.
        Duration emissionFreq = settings.getIntermediateEventFrequency();
        io.reactivex.Observable<VbusData> frequencyStream = vbusDataStream
                .sample(emissionFreq.getMillis(), TimeUnit.MILLISECONDS);

        // Each emission from either stream logs an IntermediateEvent, but only for assets in ELD
        // mode.
        dailyTimer = io.reactivex.Observable.merge(allConditionsStream, frequencyStream)
                .subscribe((VbusData data) -> {
                    RegulationMode regMode = sessionManager.getCurrentAsset().getRegulationModeValue();
                    if (regMode == RegulationMode.ELD) {
                        new IntermediateEvent(userSession, data, DateTime.now()).logDriverEvent();
                    }
                });
    }

    private void cancelDailyTimer() {
        if (dailyTimer != null) dailyTimer.dispose();
    }

    private void showGoOnDutyDialog() {
        Log.i(LOG_TAG, "showGoOnDutyDialog: " + DateTime.now().toString("hh:mm:ss"));
        Intent dialogIntent = new Intent(context, OneMinuteConfirmOnDutyActivityDialog.class);
        // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a non-activity context.
        dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(dialogIntent);
    }

    /**
     * Sent whenever motion resumes and when the stopped timer's grace minute ends.
     */
    private void dismissConfirmOnDutyDialog() {
        Intent killConfirmDialogIntent = new Intent("KILL_CONFIRM_ON_DUTY_DIALOG");
        LocalBroadcastManager.getInstance(context).sendBroadcast(killConfirmDialogIntent);
    }

    private void goOnDutyAuto() {
        DateTime eventTimestamp = DateTime.now();
        Log.i(LOG_TAG, "goOnDutyAuto: " + eventTimestamp.toString("hh:mm:ss"));
        IDriverHistory last = userSession.getHosAlgorithm().getDriverHos();
        // Picks whichever is newer, the algorithm's latest driver HOS record or lastHistory.
        if (lastHistory != null && last.getEventTime().isBefore(lastHistory.getEventTime())) {
            last = lastHistory;
        }
        // Skips logging when there is no record, the last one is already On Duty, or personal
        // conveyance is on. Yard moves is checked on the next line.
        boolean onDutyExemptOn = last == null || last.getEventType() == EventType.OnDuty || userSession.getPreferences().getPersonalConveyance();
        if (!onDutyExemptOn && !userSession.getPreferences().getYardMoves()) {
            // Uses the sticky holder posted by the pipeline for the latest sample.
            VbusDataHolder dataHolder = EventBus.getDefault().getStickyEvent(VbusDataHolder.class);
            VbusData data = dataHolder.getVbusData();
            lastHistory = new OnDutyEvent(userSession, data, eventTimestamp).logDriverEvent();
        }
    }

    /**
     * Reports driving from the newer of the algorithm's last duty record and lastHistory.
     * lastHistory is used only when the algorithm has a record to compare it with.
     */
    private boolean isDriving() {
        IDriverHistory last = userSession.getHosAlgorithm().getLastHosDuty();
        if (lastHistory != null && last != null && last.getEventTime().isBefore(lastHistory.getEventTime())){
            last = lastHistory;
        }
        return last != null && last.getEventType() == EventType.Driving;
    }

    private void showVinMismatchWarning() {
        String msg = context.getString(AppResources.StringResources.warning_vin_mismatch);
        String title = context.getString(AppResources.StringResources.warning_vin_title_mismatch);

        FileLogger.logMessage(LOG_TAG, msg);

        // extra log entry when vbus logging is enabled
        if (VtApplication.getInstance().getAppComponent().getPreferencesManager().isVbusLoggingEnabled()) {
            FileLogger.logMessage(LOG_TAG, "VbusProcessing.showVinWarningDialog " + msg);
        }

        Intent intent = new Intent(context, VbusErrorDialogActivity.class);
        intent.putExtra("TITLE", title);
        intent.putExtra("MESSAGE", msg);
        intent.putExtra("ARG_SHOW_RETRY_BUTTON", false);
        // CLEAR_TOP plus NEW_TASK opens the error dialog from a non-activity context with no retry
        // button.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    /**
     * Keeps the not-logged-in warning to one instance at a time. show is ignored while active. The
     * one-minute timer only silences the audible alert, and active stays true until dismiss, which
     * the stop transition and dispose call.
     */
    private class WarningController {

        private boolean active;
        private io.reactivex.disposables.Disposable autoDismissTimer;

        public void show() {

            if (active) return;

            showNotLoggedInDialog();
            active = true;
            autoDismissTimer = io.reactivex.Observable.timer(1, TimeUnit.MINUTES)
                    .subscribe((Long tick) -> killAudibleWarning());

        }

        private void showNotLoggedInDialog() {
            Intent hosNotLoggedInEnableLoggingIntent = new Intent(context, NotLoggedInDialogActivity.class);
            hosNotLoggedInEnableLoggingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(hosNotLoggedInEnableLoggingIntent);
        }

        /**
         * Disposes the auto-dismiss timer, sends the silence broadcast even if nothing is showing,
         * and allows the next show.
         */
        private void dismiss() {
            if (autoDismissTimer != null) autoDismissTimer.dispose();
            killAudibleWarning();
            active = false;
        }

        private void killAudibleWarning() {
            Intent killNotLoggedInAlert = new Intent("KILL_AUDIBLE_WARNING");
            LocalBroadcastManager.getInstance(context).sendBroadcast(killNotLoggedInAlert);
        }
    }
}
