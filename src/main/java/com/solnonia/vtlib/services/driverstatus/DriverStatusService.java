/*
 * Runs DriverStatusPublisher.publishStatuses for all user sessions on the handler at a period in
 * seconds read from account properties. The loop starts in onStart and is cancelled in onStop.
 * Each run re-posts itself, and a content observer on the account property URI recomputes the
 * period and restarts the countdown when those properties change. The runnable and the observer
 * share the updateInterval field.
 */
package com.solnonia.vtlib.services.driverstatus;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.widget.Toast;

import com.solnonia.vtlib.app.SessionManager;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.provider.VtContract;
import com.solnonia.vtlib.services.PreferenceWatcher;
import com.solnonia.vtlib.util.HosAccountProperties;

import java.util.Set;

import org.joda.time.Duration;

/**
 * A service which periodically publishes the driver status of the logged in sessions and
 * reschedules itself when the update frequency changes.
 */
public class DriverStatusService extends PreferenceWatcher {

    private final DriverStatusPublisher publisher;
    private final HosAccountProperties intervalSettings;
    private final ContentResolver contentResolver;
    private ContentObserver observer = new ContentObserver(new Handler()) {

        @Override
        public void onChange(boolean selfChange, Uri uri) {

            // Only changes to the account property URI count; the no-URI overload passes null, so
            // it is ignored. Removing the pending callback before posting keeps a single refresh
            // queued: if the frequency drops from 60 to 30, the old run is dropped and the next
            // one comes 30 seconds from now.
            if (VtContract.AccountProperty2.CONTENT_URI.equals(uri)) {
                updateInterval = Duration.standardSeconds(intervalSettings.getDriverStatusUpdateFrequency());
                getHandler().removeCallbacks(refreshRunnable);
                getHandler().postDelayed(refreshRunnable, updateInterval.getMillis());
            }
        }

        @Override
        public void onChange(boolean selfChange) {
            onChange(selfChange, null);
        }
    };
    private Duration updateInterval;
    private Runnable refreshRunnable = new Runnable() {

        @Override
        public void run() {
            // The finally block re-posts even if publishing throws, so the loop continues, while
            // the exception still propagates out of run.
            try {
                SessionManager sessionManager = VtApplication.getComponent(getContext());
                Set<IUserSession> session = sessionManager.getUserSessions();
                // Passing true as bypassCache lets each scheduled tick upload statuses.
                publisher.publishStatuses(session, true);
            } finally {
                getHandler().postDelayed(refreshRunnable, updateInterval.getMillis());
            }
        }
    };

    public DriverStatusService(Context context, HosAccountProperties intervalSettings, AppPreferences preferences, DriverStatusPublisher publisher, SharedPreferences typedPref, IUserSession session, Handler handler) {
        super(context, handler, session, preferences, typedPref);
        this.intervalSettings = intervalSettings;
        this.publisher = publisher;
        contentResolver = context.getContentResolver();
    }

    @Override
    protected void onStart() {
        contentResolver.registerContentObserver(VtContract.AccountProperty2.CONTENT_URI, false, observer);
        // The interval must be set before the first post, because the runnable reads it when it
        // re-posts itself.
        updateInterval = Duration.standardSeconds(intervalSettings.getDriverStatusUpdateFrequency());
        getHandler().postDelayed(refreshRunnable, updateInterval.getMillis());

        if (getPreferences().isDebugEnabled()) {
            Toast.makeText(getContext(), "DriverStatus Service Started", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onStop() {
        contentResolver.unregisterContentObserver(observer);
        // Removing the pending callback stops the self-posting loop.
        getHandler().removeCallbacks(refreshRunnable);

        if (getPreferences().isDebugEnabled()) {
            Toast.makeText(getContext(), "DriverStatus Service Stopped", Toast.LENGTH_SHORT).show();
        }
    }
}
