/*
 * Foreground service that keeps running while a trip is recorded and reports the trip's start and
 * stop as location-stamped facts. onCreate takes the location helper and session from the
 * application component and goes foreground at once, with a notification that reopens
 * MileageActivity. Clients bind, get the instance through MileageBinder, and call sendStartFact
 * and sendStopFact. Each fact is stamped with the last known location, or with fixed coordinates
 * when none exists, and is passed with the session to FactVersionUpdater.recordDeviceVersions.
 */
package com.solnonia.hvat.mileage;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.solnonia.model.IUserPreferences;
import com.solnonia.vtlib.AppResources;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.injection.AppComponent;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.Fact;
import com.solnonia.vtlib.model.impl.Mileage;
import com.solnonia.vtlib.util.DeviceUtils;
import com.solnonia.vtlib.util.FactVersionUpdater;
import com.solnonia.vtlib.util.LocationStatusHelper;

import org.joda.time.DateTime;

public class MileageRecordingService extends Service {
    //
    // Members
    //

    private final IBinder binder = new MileageBinder();
    /**
     * All three are filled in onCreate and read when facts are built.
     */
    private IUserSession session;
    private IUserPreferences preferences;
    private LocationStatusHelper locationProvider;


    /**
     * Gives bound clients the service object itself, which works only for callers in the same
     * process.
     */
    public class MileageBinder extends Binder {
        public MileageRecordingService getService() {
            return MileageRecordingService.this;
        }
    }

    //
    // Setup / Teardown
    //

    @Override
    public void onCreate() {
        AppComponent component = VtApplication.getInstance().getAppComponent();
        locationProvider = component.getLocationStatusHelper();
        session = component.getSessionManager().getSession();
        preferences = session.getPreferences();

        // Going foreground during onCreate meets the Android 8+ requirement for services launched
        // with startForegroundService.
        showForegroundNotification();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start request only logs the request and returns; the actual work happens through
        // the binder methods.
        Log.i("MileageService", "Received start id " + startId + ": " + intent);

        // We want this service to continue running until it is explicitly
        // stopped, so return sticky.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Make sure our notification is gone.
        stopForeground(true);
    }

    //
    // Binding
    //

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    //
    // Persistent status notifications
    //

    private void showForegroundNotification() {
        Intent activityIntent = new Intent(this, MileageActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses an existing MileageActivity at the top of its task
        // instead of stacking a new one.
        activityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 1, activityIntent, 0);

        // On Android 8 and later this channel id must name an existing notification channel, or
        // the notification is not shown.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "vt_alert_channel");

        notificationBuilder.setWhen(System.currentTimeMillis()).setContentTitle(getText(
                AppResources.StringResources.mileage_service_started)).setSmallIcon(DeviceUtils.pickNotificationIcon(
                AppResources.Drawables.ic_mileage,
                AppResources.Drawables.ic_stat_action_mileage_white)).setContentText(
                getText(AppResources.StringResources.mileage_service_label)).setContentIntent(pendingIntent);

        // Notification id 2 must be non-zero for startForeground; onDestroy removes the
        // notification through stopForeground(true).
        startForeground(2, notificationBuilder.build());
    }

    //
    // Mileage-related fact
    //

    public void sendStartFact(Mileage mileage) {
        // The fact is timestamped with the trip's start time and also carries that time as text,
        // along with the tag it shares with the stop fact.
        Fact fact = buildFact(mileage.getStartTime());
        fact.putField("MileageRecordingStart", mileage.getStartTime().toString());
        fact.putField("MileageTag", mileage.getTag());
        FactVersionUpdater.recordDeviceVersions(this, fact, session);
    }

    public void sendStopFact(Mileage mileage) {
        Fact fact = buildFact(mileage.getStopTime());
        fact.putField("MileageRecordingStop", mileage.getStopTime().toString());
        fact.putField("MileageTag", mileage.getTag());
        FactVersionUpdater.recordDeviceVersions(this, fact, session);
    }

    private Fact buildFact(DateTime time) {

        // The last known location can be null, for example before any fix exists; in that case the
        // fixed-coordinate variant is used.
        Location location = locationProvider.getLastKnownLocation();

        if (location == null) {
            return buildFactWithoutLocation(time);
        } else {
            return buildFactFromLocation(location, time);
        }
    }

    private Fact buildFactFromLocation(Location location, DateTime time) {
        // In this constructor longitude comes before latitude.
        return new Fact(preferences.getUsername(),
                preferences.getDeviceType(),
                location.getLongitude(),
                location.getLatitude(),
                location.getAltitude(),
                location.getSpeed(),
                location.getBearing(),
                time);
    }

    private Fact buildFactWithoutLocation(DateTime time) {
        // Uses fixed values of 1.0 for both longitude and latitude, with zero altitude, speed and
        // bearing.
        return new Fact(preferences.getUsername(),
                preferences.getDeviceType(),
                1.0, 1.0, 0.0, 0.0f, 0.0f,
                time);
    }
}
