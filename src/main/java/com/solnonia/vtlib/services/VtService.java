/*
 * Runs a long-lived foreground service that keeps the driver-log helpers and tracking running
 * according to user preferences, holds a partial wake lock and watches battery, connection state
 * and HOS clocks. onCreate injects dependencies, registers the preference listener, battery
 * receiver and EventBus subscriber, starts the HOS check loop on the injected handler, shows the
 * ongoing notification, starts helpers and starts the one-minute check timer; onDestroy undoes
 * these. EventKey events start a 60-second timer that opens sync and power malfunction records
 * with their diagnostics, and a reconnect closes the open ones. The minute check logs a MalSync or
 * MalPower event once open time in its window passes 30 minutes. Removing the task stores a
 * force-kill flag, time and log entry.
 */
package com.solnonia.vtlib.services;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.netease.nimlib.sdk.util.NIMUtil;
import com.solnonia.hos.duration.TimeUtils;
import com.solnonia.model.IAsset;
import com.solnonia.model.IDriverDaily;
import com.solnonia.model.IUserPreferences;
import com.solnonia.model.OnUserPreferenceChangeListener;
import com.solnonia.model.impl.EventType;
import com.solnonia.model.impl.RestState;
import com.solnonia.model.impl.TriSpan;
import com.solnonia.vtlib.AppResources;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.authentication.StartMainActivity;
import com.solnonia.vtlib.dialogs.NoLocationPermissionActivityDialog;
import com.solnonia.vtlib.events.ConnectionStatusHolder;
import com.solnonia.vtlib.events.EmptyMarker;
import com.solnonia.vtlib.events.EventKey;
import com.solnonia.vtlib.events.FlagHolder;
import com.solnonia.vtlib.events.VbusDataHolder;
import com.solnonia.vtlib.logging2.FileLogger;
import com.solnonia.vtlib.malfunction.DeviceOutOfServiceEvent;
import com.solnonia.vtlib.model.IHosAlgorithm;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.EldMalfunction;
import com.solnonia.vtlib.model.impl.VbusData;
import com.solnonia.vtlib.permission.PermissionGroup;
import com.solnonia.vtlib.permission.PermissionRequester;
import com.solnonia.vtlib.poi.WeighStationDetector;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.provider.adapters.EldMalfunctionDao;
import com.solnonia.vtlib.services.driverstatus.DriverStatusService;
import com.solnonia.vtlib.services.gps.EldPositionService;
import com.solnonia.vtlib.services.gps2.TrackingService;
import com.solnonia.vtlib.services.service_logs.LogFileWriter;
import com.solnonia.vtlib.services.service_logs.LogsCore;
import com.solnonia.vtlib.services.service_logs.ServiceLogEntry;
import com.solnonia.vtlib.services.service_logs.model.LogStatus;
import com.solnonia.vtlib.services.service_logs.model.StatusResolver;
import com.solnonia.vtlib.services.service_malfunction.MalfunctionService;
import com.solnonia.vtlib.services.service_violation.ViolationMonitorService;
import com.solnonia.vtlib.util.DeviceUtils;
import com.solnonia.vtlib.util.HosHistoryUtils;
import com.solnonia.vtlib.util.SharedPreferencesUtil;

import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.joda.time.DateTime;
import org.joda.time.Duration;

public class VtService extends Service {
    private static final String TAG = "VtService";

    @Inject
    DriverStatusService driverStatusHelper;
    @Inject
    ViolationMonitorService violationHelper;
    @Inject
    EldPositionService positionHelper;
    @Inject
    MalfunctionService malfunctionHelper;
    @Inject
    TrackingService trackingHelper;
    @Inject
    IUserPreferences userPreferences;
    @Inject
    AppPreferences preferences;
    /**
     * Quit at the end of onDestroy, after the HOS runnable has been removed from the handler.
     */
    @Inject
    HandlerThread handlerThread;
    @Inject
    LogsCore logsHelper;
    @Inject
    IUserSession userSession;
    @Inject
    Handler handler;
    @Inject
    EldMalfunctionDao database;

    private PowerManager.WakeLock wakeLock;
    /**
     * Net count of start commands asking to force tracking on: a true extra adds one, a false
     * extra subtracts one. Tracking stays on while the count is above zero, even with the tracking
     * preference off. The count is not clamped, so surplus false requests drive it negative and
     * need as many true ones to bring it back.
     */
    private int overrideCount;
    /**
     * Set first in onDestroy so the preference listener ignores changes while the helpers are
     * being stopped.
     */
    private boolean stopping;

    private final IBinder binder = new LocalBinder();

    /**
     * NaN until the first battery broadcast arrives, and again whenever a broadcast lacks a usable
     * level or scale.
     */
    private double batteryLevel = Double.NaN;

    /**
     * Null when no timer is pending; the matching stop method disposes the handle and clears it.
     */
    private Disposable recordStartTimer = null;
    private Disposable checkTimer = null;

    /**
     * Declares no members, so a bound client gets no route to the service's methods through it.
     */
    private class LocalBinder extends Binder {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Get the battery level. Value is in [0,1] and reflects the level at the time the
     * underlying broadcast intent was received.
     *
     * @return Battery level [0,1] or NaN if it could not be determined.
     */
    public double getBatteryLevel() {
        return batteryLevel;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Only the main process runs this service.
        if (!NIMUtil.isMainProcess(this)) {
            // stopSelf only asks the system to stop the service; execution still continues through
            // the rest of onCreate.
            stopSelf();
        }

        // Must come before any use of the injected fields below.
        VtApplication.getInstance().getAppComponent().getVtServiceComponentBuilder().build().inject(this);

        trackingHelper.setService(this);

        // Applies the stay-awake preference once here. Afterwards the battery receiver also
        // acquires or releases the lock from the battery level alone.
        updateWakeLock(userPreferences.getStayAwake());
        userPreferences.addUserPrefChangeListener(preferenceListener);
        // ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver gets the current state
        // right after registering and batteryLevel is filled soon after creation.
        registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        // Because the ConnectionStatusHolder handler is sticky, registering delivers the last
        // posted connection status at once.
        EventBus.getDefault().register(this);

        updateHosMonitoring();

        if (!PermissionRequester.isGranted(this, PermissionGroup.Location)) {
            // Posted to the main looper so it runs after onCreate.
            new Handler(Looper.getMainLooper()).post(() -> {
                Intent location_dialog_intent = new Intent(VtService.this, NoLocationPermissionActivityDialog.class);
                // NEW_TASK is required because the activity is started from a service context
                // rather than from an activity.
                location_dialog_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(location_dialog_intent);
            });
        }

        // The service goes to the foreground before restoreServices starts any helper.
        showForegroundNotification();
        restoreServices();

        // Called again on every start command. startDdCheckTimer disposes a running interval
        // first, so only one check loop exists at a time.
        startDdCheckTimer();

        Log.d("apollo", "VtService onCreate");

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Re-posts the same ongoing notification on every start command.
        showForegroundNotification();

        if (intent != null && intent.hasExtra("overrideTrackingServiceOn")) {
            // Only commands carrying the extra change the count. For example, two true commands
            // and one false leave overrideCount at 1, so tracking stays on.
            overrideCount += intent.getBooleanExtra("overrideTrackingServiceOn", false) ? 1 : -1;
            updateTrackingState();
        }
        Log.d("apollo", "VtService onStartCommand");

        startDdCheckTimer();

        // START_STICKY lets the system recreate the service after it is killed. A recreated
        // service can receive a null intent, which the check above handles.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Set before anything is torn down so that preference callbacks arriving during the stop
        // sequence do nothing.
        stopping = true;
        EventBus.getDefault().unregister(this);
        stopServices();
        releaseWakeLock();
        userPreferences.removeUserPrefChangeListener(preferenceListener);
        stopForeground(true);
        unregisterReceiver(batteryReceiver);
        // Removes only the HOS runnable from the shared handler. The weigh station detector is
        // stopped and the handler thread quit right after.
        handler.removeCallbacks(hosCheckRunnable);
        WeighStationDetector.INSTANCE.stop();
        handlerThread.quit();

        Log.d("apollo", "VtService onDestroy");

        stopDdStartTimer();

        stopDdCheckTimer();
    }

    private void updateWakeLock(boolean keepAwake) {
        if (keepAwake) {
            acquireWakeLock();
        } else {
            releaseWakeLock();
        }
    }

    private void releaseWakeLock() {
        if (wakeLock != null) {
            // The field is cleared after release, so repeated releases do nothing and a later
            // acquireWakeLock creates a fresh lock.
            wakeLock.release();
            wakeLock = null;
        }
    }

    private void acquireWakeLock() {
        // At most one lock is held: calling this while a lock exists does nothing, so a single
        // release always frees it.
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(
                    PowerManager.PARTIAL_WAKE_LOCK,
                    "Roadlog Location Service"
            );
            // Acquired without a timeout; it is held until releaseWakeLock runs.
            wakeLock.acquire();
        }
    }

    private void showForegroundNotification() {
        Intent startMainActivityIntent = new Intent(this, StartMainActivity.class);
        startMainActivityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // FLAG_CANCEL_CURRENT replaces any earlier pending intent with request code 0, so the
        // notification always carries this new intent.
        PendingIntent startMainActivityPending = PendingIntent.getActivity(this, 0, startMainActivityIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "vt_service_channel");
        builder.setWhen(System.currentTimeMillis())
                .setContentTitle(getString(AppResources.StringResources.app_name))
                .setSmallIcon(AppResources.DrawableIds.news_truck)
                .setContentText(getString(AppResources.StringResources.app_name) + " " + getString(AppResources.StringResources.service_running_format))
                .setContentIntent(startMainActivityPending)
                .setOngoing(true)
                .setTicker("VtService");

        // The same notification id is used on every call, so repeated calls update the single
        // ongoing notification instead of adding another.
        startForeground(177171, builder.build());
    }

    /**
     * Starts tracking when it is idle and either enabled or overridden, and stops it when it is
     * running and neither holds. For example, with the preference off, a count of 1 starts
     * tracking; a later false command brings the count to 0 and stops it.
     */
    private void updateTrackingState() {

        boolean trackingEnabled = userPreferences.getTrackingOn();

        // If we should be tracking, but tracking isn't running, start.
        if ((!trackingHelper.isRunning()) && (trackingEnabled || overrideCount > 0)) {
            trackingHelper.start();
        }
        // If the override flag is off and tracking isn't enabled and tracking is running, stop.
        else if ((trackingHelper.isRunning()) && (overrideCount <= 0 && !trackingEnabled)) {
            trackingHelper.stop();
            // If we aren't showing any of the other features, we can stop the service.
            if (!userPreferences.getShowDriverLogs()) {
                // With driver logs hidden as well, nothing is left to run, so the service stops
                // itself, which leads to onDestroy.
                stopSelf();
            }
        }

    }

    private void updateHosMonitoring() {
        if (preferences.isHosMonitoringEnabled()) {
            // Removing before posting keeps a single HOS loop, even though this method runs again
            // on every FlagHolder event.
            handler.removeCallbacks(hosCheckRunnable);
            handler.post(hosCheckRunnable);
            // Reads the last sticky connection status; the weigh station detector starts only when
            // monitoring is enabled and that status is connected.
            if (EventBus.getDefault().getStickyEvent(ConnectionStatusHolder.class).getConnectionStatus().isConnected())
                WeighStationDetector.INSTANCE.start(handler);
        } else {
            handler.removeCallbacks(hosCheckRunnable);
            WeighStationDetector.INSTANCE.stop();
        }
    }

    /**
     * Runs once a minute and checks whether any of the driver's HOS clocks dropped to 30 minutes or less
     * since the last run. If so, it flags the warning and posts an event to the UI. The remaining durations
     * are saved in the preferences on every run.
     */
    private Runnable hosCheckRunnable = new Runnable() {
        @Override
        public void run() {

            IHosAlgorithm hosAlgorithm = userSession.getHosAlgorithm();

            DateTime now = DateTime.now();

            IDriverDaily driverDaily = hosAlgorithm.getDriverDaily(now);

            TriSpan shiftDriveSpan = hosAlgorithm.getShiftDriveSpan(now, driverDaily);
            TriSpan shiftElapsedSpan = hosAlgorithm.getShiftElapsedSpan(now, driverDaily);
            TriSpan cycleDutySpan = hosAlgorithm.getCycleDutySpan(now, driverDaily);

            // Each clock is capped by the shorter clocks that bound it. For example, cycle duty 2h,
            // shift elapsed 1h and shift drive 5h give cycle 1h, daily 1h and shift 2h.
            Duration minCycleDuration = TimeUtils.shorterOf(cycleDutySpan.left, shiftElapsedSpan.left, shiftDriveSpan.left);
            Duration minDailyDuration = TimeUtils.shorterOf(cycleDutySpan.left, shiftElapsedSpan.left);
            Duration minShiftDuration = cycleDutySpan.left;
            // Uses the break time span or the break-drive span depending on the algorithm, then caps the
            // result by the cycle value.
            Duration minDutyDuration = TimeUtils.shorterOf(HosHistoryUtils.Companion.shouldShowBreakTimeLeft(hosAlgorithm) ? hosAlgorithm.getBreakTimeSpan(now).left : hosAlgorithm.getBreakDriveSpan(now).left, minCycleDuration);

            // Never below zero.
            minDutyDuration = TimeUtils.longerOf(minDutyDuration, Duration.ZERO);

            // 30 minutes plus 30 seconds of tolerance.
            Duration thresholdDuration = Duration.standardMinutes(30).plus(30000L);

            // If any of our clocks have dropped below 30 mins on active log, but weren't below 30 mins before, fire an event warning the user.
            if ((preferences.getLastCycleMillis() > thresholdDuration.getMillis() && minCycleDuration.getMillis() <= thresholdDuration.getMillis()) ||
                    (preferences.getLastDailyMillis() > thresholdDuration.getMillis() && minDailyDuration.getMillis() <= thresholdDuration.getMillis()) ||
                    (preferences.getLastShiftMillis() > thresholdDuration.getMillis() && minShiftDuration.getMillis() <= thresholdDuration.getMillis()) ||
                    (preferences.getLastDutyMillis() > thresholdDuration.getMillis() && minDutyDuration.getMillis() <= thresholdDuration.getMillis())) {
                // The warning fires only when a clock crosses the threshold, which is 1,830,000
                // ms. For example, a stored cycle value of 1,860,000 ms (31 min) and a new value
                // of 1,800,000 ms (30 min) fire it. The next run finds the stored value already
                // under the threshold, so it stays quiet until that clock rises above it again.
                preferences.setHosWarningSent(true);
                EventBus.getDefault().post(new EmptyMarker());
            }

            // Saved after the comparison so the next run compares against this run's values;
            // saving first would hide every crossing.
            preferences.setLastCycleMillis(minCycleDuration.getMillis());
            preferences.setLastDailyMillis(minDailyDuration.getMillis());
            preferences.setLastShiftMillis(minShiftDuration.getMillis());
            preferences.setLastDutyMillis(minDutyDuration.getMillis());

            // Reschedules itself one minute later on the same handler. The loop ends only when
            // updateHosMonitoring or onDestroy removes the callback.
            handler.postDelayed(this, Duration.standardMinutes(1).getMillis());
        }
    };

    /**
     * Listener for user preference changes.
     */
    private OnUserPreferenceChangeListener preferenceListener = key -> {

        // Once onDestroy has begun, changes are ignored so that just-stopped helpers are not
        // restarted.
        if (stopping) return;

        // Keys are matched against string resources; keys other than these two are ignored.
        if (key.equals(getString(AppResources.StringResources.preference_tracking_on_key))) {
            updateTrackingState();
        } else if (key.equals(getString(AppResources.StringResources.preference_show_driverlogs_key))) {
            // The four driver-log helpers always start and stop together, matching restoreServices
            // and stopServices.
            if (userPreferences.getShowDriverLogs()) {
                driverStatusHelper.start();
                violationHelper.start();
                positionHelper.start();
                malfunctionHelper.start();
            } else {
                driverStatusHelper.stop();
                violationHelper.stop();
                positionHelper.stop();
                malfunctionHelper.stop();
            }
        }
    };

    /**
     * Broadcast receiver to monitor the raw battery level.
     */
    private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra reads as -1, which fails the check below and leaves the level NaN.
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            double batteryPct = Double.NaN;

            if (level >= 0 && scale > 0) {
                // For example, level 42 and scale 100 give 0.42.
                batteryPct = (double) level / scale;
            }

            batteryLevel = batteryPct;

            // Releases the lock at 5% or below and acquires it otherwise, whatever the stay-awake
            // preference says. NaN fails this comparison, so an unknown level acquires the lock.
            if (batteryLevel <= 0.05) {
                releaseWakeLock();
            } else {
                acquireWakeLock();
            }
        }
    };

    /**
     * Sticky, so it also runs on registration with the last status. On connect it starts the weigh
     * station detector if monitoring is on, then closes open sync and power records, which also
     * cancels the pending start timer.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onEvent(ConnectionStatusHolder event) {
        if (event.getConnectionStatus().isConnected()) {
            if (preferences.isHosMonitoringEnabled()) WeighStationDetector.INSTANCE.start(handler);

            insertDdEndTimes();
        } else {
            WeighStationDetector.INSTANCE.stop();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(FlagHolder event) {
        // Re-reads the HOS monitoring setting and starts or stops the check loop and weigh station
        // detector to match.
        updateHosMonitoring();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventKey key) {
        // Each event type matches at most one branch. start_timer restarts the 60-second countdown
        // from zero, disposing any pending one first. stop_timer cancels it, and
        // insert_dd_end_time closes open records as a reconnect does. Other types are ignored.
        if (TextUtils.equals("start_timer", key.getEventType())) {
            stopDdStartTimer();
            startDdStartTimer();
        }
        if (TextUtils.equals("stop_timer", key.getEventType())) {
            stopDdStartTimer();
        }
        if (TextUtils.equals("insert_dd_end_time", key.getEventType())) {
            insertDdEndTimes();
        }
    }

    private void recordSyncDiagnostics() {
        // Both record kinds share this one begin time.
        DateTime beginTimestamp = DateTime.now();
        long userServerId = userSession.getPreferences().getUserServerId();

        VbusData vbusData = EventBus.getDefault().getStickyEvent(VbusDataHolder.class).getVbusData();
        FileLogger.logMessage(TAG, "adding Sync Diagnostic ");
        // A DiagSync or DiagPower diagnostic is logged only when a new malfunction was inserted
        // and no matching diagnostic began within the last day and is still open.
        if (insertSyncFailureEvent(userServerId, beginTimestamp, EventType.SyncEngine)) {
            insertSyncDiagnostic(vbusData, beginTimestamp, EventType.DiagSync);
        }

        if (insertSyncFailureEvent(userServerId, beginTimestamp, EventType.TabletNotCharging)) {
            insertSyncDiagnostic(vbusData, beginTimestamp, EventType.DiagPower);
        }
    }

    /**
     * Closes the latest open SyncEngine and TabletNotCharging records at the current time, then
     * cancels the pending start timer so that no new record opens right after the close.
     */
    private void insertDdEndTimes() {
        Log.d("apollo", "insert dd end time...");
        insertEndTime(DateTime.now(), EventType.SyncEngine);
        insertEndTime(DateTime.now(), EventType.TabletNotCharging);
        stopDdStartTimer();
    }

    private void insertEndTime(DateTime endTime, EventType eventType) {
        long userId = userSession.getPreferences().getUserServerId();
        long serverUserId = VtApplication.getInstance().getAppComponent().getSessionManager().getCurrentUserId();
        // Only the most recent record of the type is examined. If there is none, or it already has
        // an end time, nothing changes, so repeated calls never move an end time.
        EldMalfunction m = database.findLastByUserAndType(userId, serverUserId, eventType);
        if (m != null && m.getEndTimestamp() == null) {
            EldMalfunction.Builder malBuilder = new EldMalfunction.Builder(m);
            malBuilder.setEndTimestamp(endTime);
            // The updated record is built from the found one, with only the end timestamp set
            // here.
            database.update2(malBuilder.build());

            Log.d("apollo", eventType.getLabel() + " insert end time: " + endTime.toString());
        }

    }

    /**
     * Inserts a malfunction of the given type unless an open one began within the last day.
     * Returns true if one was inserted and no matching diagnostic is open since the last day.
     */
    private boolean insertSyncFailureEvent(long userId, DateTime beginTimestamp, EventType eventType) {
        boolean syncFailureEventInserted = false;
        long serverUserId = VtApplication.getInstance().getAppComponent().getSessionManager().getCurrentUserId();
        EldMalfunction syncFail = database.findLastByUserAndType(userId, serverUserId, eventType);
        FileLogger.logMessage(TAG, "insertFiveSecondSyncFailureMonitoringEvent syncFail=" + (syncFail != null ? syncFail.toString() : "null"));

        DateTime yesterday = DateTime.now().minusDays(1);
        boolean syncFailIsNull = (syncFail == null);
        boolean SyncFailEndIsNull = !syncFailIsNull && (syncFail.getEndTimestamp() == null);
        boolean StartIsAfterYesterday = !syncFailIsNull && (syncFail.getBeginTimestamp().isAfter(yesterday));
        // A new record is inserted unless the latest one is still open and began within the last
        // day. For example, an open record that began 3 hours ago makes this return false without
        // inserting; a closed record, or one that began 30 hours ago, leads to an insert.
        if (syncFailIsNull || !SyncFailEndIsNull || !StartIsAfterYesterday) {
            FileLogger.logMessage(TAG, "syncFail.getEndTimestamp()=" + (syncFail != null ? syncFail.getEndTimestamp() : "null"));

            EldMalfunction.Builder malBuilder = new EldMalfunction.Builder()
                    .setBeginTimestamp(beginTimestamp)
                    .setDescription(eventType.getDescription())
                    .setEventType(eventType)
                    .setUserServerId(userId)
                    .setVehicleAssetId(serverUserId)
                    .setRestState(RestState.DIRTY);
            FileLogger.logMessage(TAG, "MalSync inserted");

            database.insert2(malBuilder.build());
            syncFailureEventInserted = true;

            Log.d("apollo", eventType.getLabel() + " create malfunction");

            // TabletNotCharging pairs with DiagPower; every other type pairs with DiagSync.
            EventType diagType = (eventType == EventType.TabletNotCharging) ? EventType.DiagPower : EventType.DiagSync;
            EldMalfunction diag = database.findLastByUserAndType(userId, serverUserId, diagType);
            // The two flags are reused to describe the paired diagnostic record rather than the
            // malfunction.
            SyncFailEndIsNull = !(diag == null) && (diag.getEndTimestamp() == null);
            StartIsAfterYesterday = !(diag == null) && (diag.getBeginTimestamp().isAfter(yesterday));
            if (syncFailureEventInserted && SyncFailEndIsNull && StartIsAfterYesterday) {
                // The insert flag is always true at this point, so the result becomes false only
                // when that diagnostic is open and began within the last day.
                syncFailureEventInserted = false;
            }
        }
        return syncFailureEventInserted;
    }

    /**
     * Logs a diagnostic event of the given type and stores its start time in the session.
     */
    private void insertSyncDiagnostic(VbusData vbusData, DateTime beginTimestamp, EventType eventType) {
        // getLastSyncDiagnostic() must not be null here, because plusMinutes is called on it.
        FileLogger.logMessage(TAG,
                "userSession.getLastSyncDiagnostic()=" + userSession.getLastSyncDiagnostic() +
                        " now: " + DateTime.now() + " befoe: " + userSession.getLastSyncDiagnostic().plusMinutes(1).isBeforeNow());
        FileLogger.logMessage(TAG, "adding sync diagnostic");
        // DiagSync gets this fixed remark and DiagPower its type description; any other type gets
        // an empty remark.
        String remark = (eventType == EventType.DiagSync) ? "Engine Sync Diagnostic (did not acquire data fields within 5 seconds)" : "";
        if (eventType == EventType.DiagPower) {
            remark = eventType.getDescription();
        }

        DeviceOutOfServiceEvent linkedEvent = new DeviceOutOfServiceEvent(userSession, vbusData, eventType, remark, beginTimestamp);
        linkedEvent.logDriverEvent();

        Log.d("apollo", eventType.getLabel() + " insert start time: " + beginTimestamp.toString());

        // This diagnostic's start time is kept in the session as its last sync diagnostic.
        userSession.setLastSyncDiagnostic(beginTimestamp);
    }

    private void startDdStartTimer() {
        // Emits once after 60 seconds and runs recordSyncDiagnostics on the main thread; errors
        // are only printed. The handle is overwritten, so callers stop any earlier timer first, as
        // the start_timer branch does.
        recordStartTimer = io.reactivex.Observable.timer(60L, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe((Long intervalMillis) -> {
                    Log.d("apollo", "Record dd start time...");
                    recordSyncDiagnostics();
                }, Throwable::printStackTrace);
    }

    private void stopDdStartTimer() {
        if (recordStartTimer != null && !recordStartTimer.isDisposed()) {
            recordStartTimer.dispose();
            recordStartTimer = null;
        }
    }

    private void startDdCheckTimer() {
        stopDdCheckTimer();

        // A zero initial delay runs the first check at once, then one check every minute on the
        // main thread.
        checkTimer = io.reactivex.Observable.interval(0L, 1L, TimeUnit.MINUTES)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe((Long intervalMillis) -> {
                    Log.d("apollo", "Check dd...");
                    checkDdMalfunctions();
                }, Throwable::printStackTrace);
    }

    private void checkDdMalfunctions() {
        // Each kind logs its event once its open time in the window exceeds 30 minutes. Whether
        // later runs log again depends on the MalSync or MalPower record that
        // computeMalfunctionDuration finds next time.
        if (computeMalfunctionDuration(EventType.SyncEngine).isLongerThan(Duration.standardMinutes(30))) {
            VbusData vbusData = EventBus.getDefault().getStickyEvent(VbusDataHolder.class).getVbusData();
            DeviceOutOfServiceEvent linkedEvent = new DeviceOutOfServiceEvent(
                    userSession,
                    vbusData,
                    EventType.MalSync,
                    "",
                    DateTime.now()
            );
            linkedEvent.logDriverEvent();
        }
        if (computeMalfunctionDuration(EventType.TabletNotCharging).isLongerThan(Duration.standardMinutes(30))) {
            VbusData vbusData = EventBus.getDefault().getStickyEvent(VbusDataHolder.class).getVbusData();
            DeviceOutOfServiceEvent linkedEvent = new DeviceOutOfServiceEvent(
                    userSession,
                    vbusData,
                    EventType.MalPower,
                    "",
                    DateTime.now()
            );
            linkedEvent.logDriverEvent();
        }
    }

    /**
     * Sums the time covered by records of the given type from a window start until now. The window
     * starts one day ago, or at the end of the latest closed MalSync or MalPower record if that is
     * later. Example: a MalSync that closed 2 hours ago, a record from 110 to 50 minutes ago, and
     * one open since 20 minutes ago give 80 minutes.
     */
    private Duration computeMalfunctionDuration(EventType eventType) {
        DateTime now = DateTime.now();
        DateTime yesterday = now.minus(Duration.standardDays(1));
        DateTime effectiveStart = yesterday;

        long serverUserId = VtApplication.getInstance().getAppComponent().getSessionManager().getCurrentUserId();

        // Maps the source type to its malfunction type: TabletNotCharging to MalPower, anything
        // else to MalSync.
        EventType type = (eventType == EventType.TabletNotCharging) ? EventType.MalPower : EventType.MalSync;

        long userId = userSession.getPreferences().getUserServerId();

        EldMalfunction lastSync = database.findLastByUserAndType(userId, serverUserId, type);
        if (lastSync != null && lastSync.getEndTimestamp() != null) {
            DateTime syncEndTimestamp = lastSync.getEndTimestamp();
            effectiveStart = TimeUtils.laterOf(yesterday, syncEndTimestamp);
        }
        if (lastSync != null && lastSync.getEndTimestamp() == null) {
            // An open malfunction that began inside the window returns zero, so no new event is
            // logged on top of it.
            if (lastSync.getBeginTimestamp().isAfter(effectiveStart)) {
                return Duration.ZERO;
            }
        }

        List<EldMalfunction> records = database.findByTypeInRangeForUser(eventType, effectiveStart, now, serverUserId, userId);

        Duration totalDuration = new Duration(0L);
        for (EldMalfunction record : records) {
            DateTime begin = record.getBeginTimestamp();
            DateTime end = record.getEndTimestamp() != null ? record.getEndTimestamp() : now;
            // Durations are not clipped to the window, so a returned record that began before
            // effectiveStart counts in full.
            Duration duration = new Duration(begin, end);
            totalDuration = totalDuration.plus(duration);
        }
        return totalDuration;
    }

    private void stopDdCheckTimer() {
        if (checkTimer != null && !checkTimer.isDisposed()) {
            checkTimer.dispose();
            checkTimer = null;
        }
    }

    /**
     * Restore all parts of the service.
     */
    private void restoreServices() {
        // Starts only what the preferences enable; overrideCount is not consulted here and acts
        // only through onStartCommand.
        if (userPreferences.getTrackingOn()) {
            trackingHelper.start();
        }

        if (userPreferences.getShowDriverLogs()) {
            driverStatusHelper.start();
            violationHelper.start();
            positionHelper.start();
            malfunctionHelper.start();
        }
    }

    /**
     * Stop all parts of the service.
     */
    private void stopServices() {
        // Stops all five helpers unconditionally, including any that were never started.
        driverStatusHelper.stop();
        violationHelper.stop();
        positionHelper.stop();
        malfunctionHelper.stop();
        trackingHelper.stop();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        Log.i("apollo", "onTaskRemoved====");
        // Records a force-kill flag and the current time in shared preferences, then writes a log
        // entry.
        SharedPreferencesUtil.putBoolean("is_app_force_kill", true);
        SharedPreferencesUtil.putLong("APP_FORCE_KILL_TIME", System.currentTimeMillis());
        saveForceKillLog();
    }

    public boolean isTrackingActive() {
        // Returns the connected flag of the last sticky ConnectionStatusHolder and does not
        // consult trackingHelper.
        if (EventBus.getDefault().getStickyEvent(ConnectionStatusHolder.class).getConnectionStatus().isConnected()) {
            return true;
        } else {
            return false;
        }
    }

    private void saveForceKillLog() {

        LogStatus logStatus = StatusResolver.Companion.resolve();
        // The entry's remarks hold the device id.
        String logTime = DateTime.now().toString("yyyy-MM-dd'T'HH:mm:ssZ");


        DateTime vehicleTime = null;
        // Any exception while reading vehicle data is printed and leaves vehicleTime null, which
        // gives an empty vbusTime.
        try {
            VbusData vbusData = EventBus.getDefault().getStickyEvent(VbusDataHolder.class).getVbusData();
            // The vehicle time is taken only while connected; otherwise vbusTime stays empty.
            if (isTrackingActive()) {
                vehicleTime = vbusData.getOriginVbusTime();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        String vbusTime = "";
        if (vehicleTime != null) {
            vbusTime = vehicleTime.toString("yyyy-MM-dd'T'HH:mm:ssZ");
        }
        String eventCode = "AE";

        String remark = DeviceUtils.getDeviceId();


        // Maps the resolved status to a character: ALL_GREEN gives V, NO_DATA gives X,
        // DISCONNECTED keeps N, and any other status gives ?.
        char connectionStatus = 'N';
        switch (logStatus) {
            case ALL_GREEN:
                connectionStatus = 'V';
                break;
            case NO_DATA:
                connectionStatus = 'X';
                break;
            case DISCONNECTED:
                break;
            default:
                connectionStatus = '?';
                break;
        }

        String assetVin = "";
        // Read from the session manager and shadowing the injected userSession field; it may be
        // null, and that case leaves the VIN empty.
        IUserSession userSession = VtApplication.getInstance().getAppComponent().getSessionManager().getUserSession();
        // The asset VIN is read only for a locked session. Otherwise it stays empty.
        if (userSession != null && userSession.isLocked()) {
            IAsset asset = VtApplication.getInstance().getAppComponent().getAssetRepository().getPrimaryAsset(userSession);
            assetVin = (asset == null) ? "" : asset.getVin();
        }

        String text;
        ServiceLogEntry logsData = new ServiceLogEntry();
        logsData.setLogTime(logTime);
        logsData.setVbusTime(vbusTime);
        logsData.setEventCode(eventCode);
        logsData.setRemarks(remark);
        logsData.setConnectionStatus(connectionStatus);
        logsData.setAssetVin(assetVin);

        text = logsData.getText();
        Log.d("apollo", "LogsData: " + text);

        // The write's success is only logged; a failed write does not block the rest of the task
        // removal.
        boolean isSuccess = LogFileWriter.saveDataCollectionLog(logsData);
        Log.d("apollo", "Logs save success: " + isSuccess);
    }
}
