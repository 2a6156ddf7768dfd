/*
 * Builds a driver status snapshot for each syncing user session from its HOS algorithm, the device
 * GPS, the sticky vehicle bus event and the selected asset. It uploads that snapshot in the
 * background and, for locked sessions, passes the same remaining-time figures to the integration
 * publisher. publishStatuses holds a class-wide lock for the whole pass, and the background save
 * takes the same lock, so an upload waits until the current pass finishes. Remaining cycle time
 * caps shift time, and both cap drive time.
 */
package com.solnonia.vtlib.services.driverstatus;

import android.accounts.Account;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.solnonia.hos.duration.TimeUtils;
import com.solnonia.hos.util.HosExceptionChecks;
import com.solnonia.hos_integration.util.IntegrationPointsPublisher;
import com.solnonia.model.IAsset;
import com.solnonia.model.IDriverDaily;
import com.solnonia.model.IDriverHos;
import com.solnonia.model.IDriverViolation;
import com.solnonia.model.impl.TriSpan;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.events.VbusDataHolder;
import com.solnonia.vtlib.model.IHosAlgorithm;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.DriverStatus;
import com.solnonia.vtlib.model.impl.VbusData;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.provider.adapters.AssetDbHelper;
import com.solnonia.vtlib.remote.DriverStatusApi;
import com.solnonia.vtlib.services.gps.GpsLocation;
import com.solnonia.vtlib.services.service_violation.ResetInfo;
import com.solnonia.vtlib.util.AppVersionUtil;

import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.joda.time.DateTime;
import org.joda.time.Duration;

/**
 * Publishes the current state of the HOS algorithm, GPS coordinates, and the next violation
 */
public class DriverStatusPublisher {

    private static final String TAG = "b";
    /**
     * Static, so one lock is shared by every instance: both the publishing loop and each
     * background upload hold it.
     */
    private static final Object LOCK = new Object();
    private final DriverStatusApi driverStatusStore;
    private final AppPreferences preferences;
    private final AssetDbHelper modelStore;
    private final Context appContext;
    private final IntegrationPointsPublisher integrationPublisher;

    public DriverStatusPublisher(Context context, DriverStatusApi driverStatusStore, AppPreferences preferences, AssetDbHelper modelStore, IntegrationPointsPublisher integrationPublisher) {
        // Keeps the application context rather than the one passed in, so the publisher does not
        // hold on to a shorter-lived context.
        this.appContext = context.getApplicationContext();
        this.driverStatusStore = driverStatusStore;
        this.preferences = preferences;
        this.modelStore = modelStore;
        this.integrationPublisher = integrationPublisher;

    }

    /**
     * bypassCache allows an upload, but only for sessions whose asset resolves to one with a
     * positive server id. Sessions that are not syncing are skipped entirely, integration
     * publishing included.
     */
    public void publishStatuses(Set<IUserSession> sessions, boolean bypassCache) {
        //don't do this more than once at a time.
        synchronized (LOCK) {
            // One timestamp serves every session and every span query, so the figures produced in
            // one pass agree with each other.
            DateTime now = DateTime.now();

            for (IUserSession session : sessions) {

                if (!session.isSyncing()) {
                    continue;
                }

                IHosAlgorithm hosAlgorithm = session.getHosContainer().getAlgorithm();
                IDriverHos currentHos = hosAlgorithm.getPreviousDriverHos();
                DateTime occurredAt = currentHos.getEventTime();

                if (occurredAt.isEqual(new DateTime(0L))) { //If the last event time is the epoch, use current time
                    occurredAt = DateTime.now();
                }

                IDriverDaily today = hosAlgorithm.getDriverDaily(now);

                TriSpan cycleSpan = hosAlgorithm.getCycleDutySpan(now, today);
                Duration cycleAvailable = cycleSpan.left;
                Duration cycleLimit = cycleSpan.limit;

                TriSpan shiftSpan = hosAlgorithm.getShiftElapsedSpan(now, today);
                // Example: with 5h of cycle left and 8h of shift left, shiftAvailable is 5h; with
                // 11h of drive left, driveAvailable is the shortest of 5h, 5h and 11h, which is
                // 5h.
                Duration shiftAvailable = TimeUtils.shorterOf(cycleAvailable, shiftSpan.left);
                Duration shiftLimit = TimeUtils.shorterOf(cycleLimit, shiftSpan.limit);

                TriSpan driveSpan = hosAlgorithm.getShiftDriveSpan(now, today);
                // driveAvailable and driveLimit combine the cycle, shift and drive values, so they
                // already take the shift ones into account.
                Duration driveAvailable = TimeUtils.shorterOf(cycleAvailable, shiftAvailable, driveSpan.left);
                Duration driveLimit = TimeUtils.shorterOf(cycleLimit, shiftLimit, driveSpan.limit);

                // ResetInfo supplies how much time a reset would regain, when it happens, and
                // which reset type it is; the type's label is sent as gainTimeWhich.
                ResetInfo resetInfo = new ResetInfo(hosAlgorithm, now);
                Duration gainedTime = resetInfo.getDuration();
                DateTime resetTime = resetInfo.getResetTime();

                IDriverViolation nextViolation = currentHos.getNextViolation();

                GpsLocation location = VtApplication.getComponent(appContext).getEitherDeviceGps();
                // Reads the last posted VbusDataHolder sticky event instead of waiting for a new
                // one.
                VbusData vbusData = EventBus.getDefault().getStickyEvent(VbusDataHolder.class).getVbusData();
                Double vehicleSpeed = vbusData.getVehicleSpeedKph();

                // The break starts from the preference value and is replaced further down when a
                // rest break is required. Asset, power state and speed are added below only when
                // they are available.
                DriverStatus.Builder status = new DriverStatus.Builder()
                        .availableBreak(preferences.getBreakDuration())
                        .availableCycle(cycleAvailable)
                        .availableDrive(driveAvailable)
                        .availableShift(shiftAvailable)
                        .eventTime(occurredAt)
                        .accountServerId(currentHos.getUserServerId())
                        .gainTimeHowMuch(gainedTime)
                        .gainTimeWhen(resetTime)
                        .gainTimeWhich(resetInfo.getType().getLabel())
                        .eventType(currentHos.getEventType())
                        .gpsSource(location.getGpsFix().getGpsSource())
                        .latitude(location.getLatitude())
                        .longitude(location.getLongitude())
                        .location(location.getLocationString(false))
                        .mobileOSVersion(Build.VERSION.RELEASE)
                        .nextViolation(nextViolation != null ? nextViolation.getSeverity() : null)
                        .nextViolationTimestamp(nextViolation != null ? nextViolation.getOccurredAt() : null)
                        .softwareVersion(AppVersionUtil.getVersionName(appContext))
                        .userServerId(session.getPreferences().getUserServerId());

                IAsset asset;
                Long assetId = null;

                // Read-only sessions use the app-wide default asset, and other sessions use the
                // vehicle chosen in their own preferences.
                if (session.isReadOnly()) {
                    assetId = preferences.getDefaultAssetId();
                } else {
                    assetId = session.getPreferences().getVehicleAssetId();
                }

                if (assetId != null) {
                    asset = modelStore.findById(assetId);
                } else {
                    asset = null;
                }

                boolean forceSync = bypassCache;

                // With no asset, or with a server id of zero or below, no asset id is set and the
                // upload is suppressed even if bypassCache is true.
                if (asset == null || asset.getServerId() <= 0) {
                    forceSync = false;
                } else {
                    status.assetId(asset.getServerId());
                }

                // Power state is reported only when the bus data includes a coolant temperature;
                // otherwise the field stays unset.
                if (vbusData.getEngineCoolantTemperature() != null) {
                    status.vehiclePowerOn(VtApplication.getComponent(appContext).isPowerOn());
                }

                if (vehicleSpeed != null) {
                    status.speedKm(vehicleSpeed);
                }

                // When the country's rules require a rest break for today, the time left before
                // the break-drive limit overrides the preference default.
                if (HosExceptionChecks.requiresRestBreak(hosAlgorithm.getCountry(), today)) {
                    TriSpan breakDriveSpan = hosAlgorithm.getBreakDriveSpan(now);
                    status.availableBreak(breakDriveSpan.left);
                }

                // The status is built only when it is going to be uploaded.
                if (forceSync) {
                    saveDriverStatus(session.getAccount(), status.build());
                }

                // Integration points depend only on the session being locked, not on forceSync, so
                // they are published even when no upload happens.
                if (session.isLocked()) {
                    integrationPublisher.publishPoints(
                            cycleAvailable,
                            driveAvailable,
                            shiftAvailable,
                            cycleLimit,
                            driveLimit,
                            shiftLimit,
                            today,
                            resetInfo,
                            now,
                            currentHos,
                            session
                    );
                }
            }
        }
    }

    /**
     * Save the current driver status in the background
     *
     * @param account the account to save for
     * @param ds      the status to save
     */
    private void saveDriverStatus(final Account account, final DriverStatus ds) {
        // AsyncTask.execute runs the upload off the calling thread, and taking LOCK makes it wait
        // for any publishing pass in progress. Exceptions are logged and dropped, so a failed
        // upload is not retried here.
        AsyncTask.execute(() -> {

            synchronized (LOCK) {
                try {
                    driverStatusStore.saveModel(account, ds, null);
                } catch (Exception e) {
                    Log.e(TAG, "Error Creating DriverStatus", e);
                }
            }
        });
    }
}
