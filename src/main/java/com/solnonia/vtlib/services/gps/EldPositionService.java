/*
 * Turns Android GPS fixes and VBUS readings into the position state held by SessionManager, and
 * runs the clock-drift and position-malfunction checks along the way. Each mobile fix goes through
 * gpsFixSubject, where it is checked for clock drift, stored as the newest fix together with the
 * odometer at that moment, published, used to clear open position malfunctions and passed to the
 * border-crossing handler. VBUS readings that carry an odometer go through vbusDataSubject, where
 * the position test runs; once a fix exists, a VBUS-based location is published with the distance
 * driven since that fix. Both pipelines observe on the worker handler's looper and share
 * lastOdometerKm, lastFixTime, lastGpsFix, lastVbusData and invalidPositionActive.
 */
package com.solnonia.vtlib.services.gps;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import io.reactivex.functions.Consumer;
import io.reactivex.functions.Predicate;

import com.crashlytics.android.Crashlytics;
import com.solnonia.model.IAsset;
import com.solnonia.model.impl.EventType;
import com.solnonia.model.impl.GpsSource;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.app.SessionManager;
import com.solnonia.vtlib.compliance_tests.PositionMalfunctionTest;
import com.solnonia.vtlib.compliance_tests.TimeMalfunctionTest;
import com.solnonia.vtlib.events.VbusDataHolder;
import com.solnonia.vtlib.logging.VbusLogWriter;
import com.solnonia.vtlib.malfunction.MalfunctionClearEvent;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.EldMalfunction;
import com.solnonia.vtlib.model.impl.VbusData;
import com.solnonia.vtlib.permission.PermissionGroup;
import com.solnonia.vtlib.permission.PermissionRequester;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.provider.adapters.EldMalfunctionDao;
import com.solnonia.vtlib.services.PreferenceWatcher;
import com.solnonia.vtlib.util.BorderCrossingHandler;
import com.solnonia.vtlib.util.DeviceFeatures;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.joda.time.DateTime;
import org.joda.time.Duration;

/**
 * Tracks the vehicle position from the mobile device GPS and from VBUS data, publishes it to the
 * application state and runs the position and clock drift compliance checks.
 */
public final class EldPositionService extends PreferenceWatcher {

    /**
     * A zero interval lets the provider send updates as often as it produces them.
     */
    private static final Duration GPS_CALLBACK_FREQUENCY_DEBUG = Duration.standardSeconds(0);
    /**
     * In debug mode the position limit drops from 60 minutes to 2, so the position test reaches
     * its limit quickly.
     */
    private static final Duration GPS_INVALID_POSITION_DAILY_LIMIT_DEBUG = Duration.standardMinutes(2);
    private static final Duration GPS_CALLBACK_FREQUENCY = Duration.standardSeconds(2);
    private static final Duration GPS_FAULT_MINUTES_UNTIL_MALFUNCTION = Duration.standardMinutes(60);
    /**
     * Five miles is 5 × 1.609344 = 8.04672 km; this is the distance passed to the position test.
     */
    private static final double FIVE_MILES_KM = 8.04672;
    private static final Duration MALFUNCTION_THRESHOLD_FOR_DEVICE_CLOCK_DRIFT = Duration.standardMinutes(10);

    private final SessionManager applicationState;
    private final EldMalfunctionDao eldMalfunctionDb;
    private final LocationManager locationManager;
    private final BorderCrossingHandler borderCrossingUtil;

    private final io.reactivex.subjects.PublishSubject<GpsFix> gpsFixSubject = io.reactivex.subjects.PublishSubject.create();
    private final io.reactivex.subjects.PublishSubject<VbusData> vbusDataSubject = io.reactivex.subjects.PublishSubject.create();

    private io.reactivex.disposables.Disposable gpsFixDisposable;
    private io.reactivex.disposables.Disposable vbusDisposable;

    private GpsFix lastGpsFix;
    private double lastOdometerKm = Double.NaN;
    private DateTime lastFixTime;
    private VbusData lastVbusData;

    private boolean invalidPositionActive;

    private GpsSource gpsSource;
    private Duration gpsCallbackFrequency;
    private Duration gpsInvalidPositionDailyTimeLimit;
    private Duration malfunctionThresholdForDeviceClockDrift;
    private double distanceThresholdKm;

    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location loc) {
            // Location speed is in metres per second, so 10 m/s becomes 36 km/h.
            double speedKph = loc.getSpeed() * 3.6;
            VbusLogWriter.writeVbusEntry("GpsSpeed: speedKph = ", String.valueOf(speedKph));
            Log.i("apollo", "mobileGps: " + loc.getLatitude() + "," + loc.getLongitude() + "," + loc.getAccuracy());
            // The limit is half a mile, 1609.344 m / 2 = 804.672 m; only fixes with a smaller
            // accuracy radius enter the pipeline.
            if (loc.getAccuracy() < (1.0 * 1000 * 1.609344) / 2) {
                GpsFix gpsFix = new GpsFix(loc.getLatitude(), loc.getLongitude(), GpsSource.MOBILE_DEVICE, new DateTime(loc.getTime()), speedKph, loc.getAccuracy());
                gpsFixSubject.onNext(gpsFix);
            } else {
                // Fixes that are too inaccurate are reported with an out-of-range position
                GpsFix gpsFix = new GpsFix(1000.0, 1000.0, GpsSource.MOBILE_DEVICE, new DateTime(loc.getTime()), speedKph, loc.getAccuracy());
                // This path skips the subject, so no clock check runs and the stored fix, odometer
                // and fix time stay unchanged.
                GpsLocationInfo gpsLoc = new GpsLocationInfo(gpsFix, 0.0, false);
                applicationState.setMobileDeviceGps(gpsLoc);
            }
        }

        @Override
        public void onProviderDisabled(String s) {}

        @Override
        public void onProviderEnabled(String s) {}

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {}
    };

    public EldPositionService(
            SessionManager applicationState,
            Context context,
            Handler workerHandler,
            IUserSession userSession,
            EldMalfunctionDao eldMalfunctionDbHelper,
            AppPreferences devicePrefs,
            SharedPreferences sharedPrefs,
            LocationManager locationManager,
            BorderCrossingHandler borderCrossingUtil) {
        super(context, workerHandler, userSession, devicePrefs, sharedPrefs);
        this.applicationState = applicationState;
        this.eldMalfunctionDb = eldMalfunctionDbHelper;
        this.locationManager = locationManager;
        this.borderCrossingUtil = borderCrossingUtil;

        IAsset asset = applicationState.getSelectedVehicle();
        // With no vehicle selected, the source falls back to EITHER_DEVICE.
        gpsSource = asset != null ? asset.getGpsSourceType() : GpsSource.EITHER_DEVICE;
    }

    @Override
    public void onStart() {
        // Must run before startGpsUpdates, which reads gpsCallbackFrequency to set the update
        // interval.
        applyDebugMode(getPreferences().isDebugMode());
        // Seeds lastVbusData from the sticky event, so the GPS pipeline has an odometer reading to
        // take before the next VBUS event arrives.
        lastVbusData = EventBus.getDefault().getStickyEvent(VbusDataHolder.class).getVbusData();

        // The subjects are PublishSubjects and do not replay, so subscriptions must exist before
        // the last known location is pushed through them.
        subscribeGpsFixes();
        subscribeVbusData();

        startGpsUpdates();
        EventBus.getDefault().register(this);

        if (getPreferences().isDebugMode()) {
            Toast.makeText(getContext(), "ELDPosition Service Started", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onStop() {
        // Location updates stop first, then the event bus, then the pipelines, so no new input
        // reaches disposed subscriptions.
        stopGpsUpdates();

        EventBus.getDefault().unregister(this);
        disposeGpsFixes();
        disposeVbusData();

        if (getPreferences().isDebugMode()) {
            Toast.makeText(getContext(), "ELDPosition Service Stopped", Toast.LENGTH_LONG).show();
        }
    }

    private void applyDebugMode(boolean debugMode) {
        if (debugMode) {
            gpsCallbackFrequency = GPS_CALLBACK_FREQUENCY_DEBUG;
            gpsInvalidPositionDailyTimeLimit = GPS_INVALID_POSITION_DAILY_LIMIT_DEBUG;
        } else {
            gpsCallbackFrequency = GPS_CALLBACK_FREQUENCY;
            gpsInvalidPositionDailyTimeLimit = GPS_FAULT_MINUTES_UNTIL_MALFUNCTION;
        }

        malfunctionThresholdForDeviceClockDrift = MALFUNCTION_THRESHOLD_FOR_DEVICE_CLOCK_DRIFT;
        distanceThresholdKm = FIVE_MILES_KM;
    }

    private void startGpsUpdates() {
        // Without a GPS chip or location permission, no fixes arrive and only VBUS data updates
        // the position test.
        if (DeviceFeatures.hasGps(getContext()) && PermissionRequester.isGranted(getContext(), PermissionGroup.Location)) {
            Location loc = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (loc != null) {
                // Sends the cached location through the same listener, so a position can appear
                // before the first live update.
                locationListener.onLocationChanged(loc);
            }

            try {
                locationManager.requestLocationUpdates(
                        LocationManager.GPS_PROVIDER,
                        gpsCallbackFrequency.getMillis(),
                        0f,
                        locationListener,
                        getHandler().getLooper()
                );
            } catch (Exception ex) {
                // The failure is logged and not rethrown, so the service keeps running without
                // live updates.
                Crashlytics.logException(ex);
            }
        }
    }

    private void stopGpsUpdates() {
        // removeUpdates is only called while location permission is still granted.
        if (PermissionRequester.isGranted(getContext(), PermissionGroup.Location)) {
            locationManager.removeUpdates(locationListener);
        }
    }

    @Subscribe
    public final void onEvent(VbusDataHolder event) {
        lastVbusData = event.getVbusData();

        // Queues the reading for the VBUS pipeline, which handles it on the worker looper.
        vbusDataSubject.onNext(lastVbusData);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        super.onSharedPreferenceChanged(sharedPreferences, key);
        if (key.equals(getContext().getResources().getString(R.string.preference_is_debug_mode_key))) {
            // Only the debug flag is re-read, so the GPS interval changes only the next time
            // startGpsUpdates runs.
            applyDebugMode(sharedPreferences.getBoolean(key, false));
        }
    }

    @Override
    public void onUserPreferenceChanged(String key) {
        super.onUserPreferenceChanged(key);

        if (key.equals(getContext().getResources().getString(R.string.preference_gps_source_key))) {
            stopGpsUpdates();
            IAsset asset = applicationState.getSelectedVehicle();
            gpsSource = asset != null ? asset.getGpsSourceType() : GpsSource.EITHER_DEVICE;

            // Updates always stop, but they restart only while the service is running, so a change
            // made while stopped takes effect on the next onStart.
            if (isRunning()) {
                startGpsUpdates();
            }
        }
    }

    private void subscribeGpsFixes() {
        disposeGpsFixes();
        // Both subjects observe on this looper, which is also the looper the listener runs on, so
        // the shared fields are updated on one thread.
        gpsFixDisposable = gpsFixSubject.observeOn(io.reactivex.android.schedulers.AndroidSchedulers.from(getHandler().getLooper()))
                .doOnNext((Consumer<GpsFix>) gpsFix -> checkClockDrift(gpsFix))
                .doOnNext((Consumer<GpsFix>) gpsFix -> {
                    // The odometer at this fix becomes the baseline for distance, or NaN when the
                    // reading has none, which makes handleVbusData reseed it.
                    lastOdometerKm = lastVbusData.getOdometerKm() != null ? lastVbusData.getOdometerKm() : Double.NaN;
                    lastFixTime = gpsFix.getFixTimestamp();
                    lastGpsFix = gpsFix;

                    GpsLocationInfo loc = new GpsLocationInfo(gpsFix, 0.0, false);
                    applicationState.setMobileDeviceGps(loc);
                })
                .doOnNext((Consumer<GpsFix>) gpsFix -> recordPositionMalfunctions())
                .doOnNext((Consumer<GpsFix>) gpsFix -> {
                    // Uses the VBUS reading held at the time of the fix, not one taken at the fix
                    // position.
                    borderCrossingUtil.onLocationChanged(lastVbusData, gpsFix.getLatitude(), gpsFix.getLongitude());
                })
                .subscribe();
    }

    private void recordPositionMalfunctions() {
        Long userId = getPreferences().getUserId();
        // Without a stored user id, no malfunctions are cleared.
        if (userId != null) {
            // A good fix clears every open MalPos malfunction for the user, each logged as a clear
            // event at the current time.
            for (EldMalfunction mf : eldMalfunctionDb.findOpenByTypes(userId, new EventType[]{EventType.MalPos})) {
                new MalfunctionClearEvent(getUserSession(), lastVbusData, mf, DateTime.now()).logDriverEvent();
            }
        }
    }

    private void disposeGpsFixes() {
        if (gpsFixDisposable != null) {
            gpsFixDisposable.dispose();
        }
        // Resetting to null makes repeated dispose calls no-ops.
        gpsFixDisposable = null;
    }

    private void checkClockDrift(GpsFix gpsFix) {
        // Passes the fix time, the receive time and the 10-minute drift threshold to the test.
        new TimeMalfunctionTest(getUserSession(), eldMalfunctionDb, getPreferences(),
                gpsFix.getFixTimestamp(), gpsFix.getReceivedAt(), malfunctionThresholdForDeviceClockDrift).runCheck();
    }

    private void subscribeVbusData() {
        disposeVbusData();
        // Readings without an odometer are dropped before any distance arithmetic.
        vbusDisposable = vbusDataSubject
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.from(getHandler().getLooper()))
                .filter(OdometerKmPresentFilter.INSTANCE)
                .doOnNext((Consumer<VbusData>) vbusData -> handleVbusData(vbusData))
                .filter((Predicate<VbusData>) it -> lastGpsFix != null)
                .doOnNext((Consumer<VbusData>) vbusData -> {
                    // If the odometer reads 1012.5 km and the baseline is 1000.0 km, the distance
                    // is 12.5 km.
                    double distanceTravelled = vbusData.getOdometerKm() - lastOdometerKm;
                    GpsLocation location = new GpsLocation(
                            new GpsFix(vbusData.getLatitude(), vbusData.getLongitude(), GpsSource.VBUS_DEVICE, DateTime.now(), vbusData.getVehicleSpeedKph()),
                            distanceTravelled, invalidPositionActive
                    );
                    // Carries the invalidPositionActive result that handleVbusData has just
                    // computed for this same reading.
                    applicationState.setGpsLocation(location);
                }).subscribe();
    }

    private void disposeVbusData() {
        if (vbusDisposable != null) {
            vbusDisposable.dispose();
        }
        vbusDisposable = null;
    }

    private void handleVbusData(VbusData vbusData) {
        // NaN means no baseline exists, so the current reading becomes the baseline and the
        // distance starts at zero; the fix time is only set from the odometer timestamp if no fix
        // has been seen.
        if (Double.isNaN(lastOdometerKm)) {
            lastOdometerKm = vbusData.getOdometerKm();
            if (lastFixTime == null) {
                lastFixTime = vbusData.getOdometerKmTimestamp();
            }
        }

        double distanceTravelled = vbusData.getOdometerKm() - lastOdometerKm;
        // The distance since the last fix, the 8.04672 km threshold, the time limit and the last
        // fix time go to the test, and its result marks whether the position is currently invalid.
        invalidPositionActive = new PositionMalfunctionTest(getUserSession(), distanceThresholdKm, gpsInvalidPositionDailyTimeLimit,
                distanceTravelled, lastFixTime, eldMalfunctionDb, getPreferences()).runCheck();
    }
}
