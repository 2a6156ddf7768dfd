/*
 * Drives periodic HOS checks through the handler supplied to PreferenceWatcher. onStart clears any
 * pending run and posts one at once. Each run then reposts itself, so exactly one chain is alive
 * until onStop removes the pending callback. In debug mode, starting and stopping each show a
 * short toast.
 */
package com.solnonia.vtlib.services.service_violation;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.widget.Toast;

import com.solnonia.vtlib.AppResources.StringResources;
import com.solnonia.vtlib.model.IHosContainer;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.services.PreferenceWatcher;

import org.joda.time.Duration;

/**
 * While started, a check runs every minute on the handler. Each run calls runChecks on the session's
 * HOS container and then posts itself again.
 */
public class ViolationMonitorService extends PreferenceWatcher {

    private static final Duration CHECK_INTERVAL = Duration.standardMinutes(1);

    /**
     * Field initializers run after the super constructor returns, so getUserSession() here sees
     * whatever the PreferenceWatcher constructor has set up.
     */
    private final IHosContainer hosContainer = getUserSession().getHosContainer();

    private Runnable checkTask = new Runnable() {

        @Override
        public void run() {

            // runChecks runs on the handler's thread. If it throws, the repost below is never
            // reached and no further checks are scheduled.
            hosContainer.runChecks();

            // Re-schedule runnable for another minute.
            getHandler().postDelayed(checkTask, CHECK_INTERVAL.getMillis());
        }
    };

    public ViolationMonitorService(Context context, Handler handler, IUserSession userSession,
                                   AppPreferences appPrefs, SharedPreferences userPrefs) {

        super(context, handler, userSession, appPrefs, userPrefs);
    }

    @Override
    protected void onStart() {
        // Force start immediately
        getHandler().removeCallbacks(checkTask);
        // Removing first means a repeated onStart restarts the single chain at once rather than
        // running two chains in parallel.
        getHandler().post(checkTask);

        if (getPreferences().isDebugMode()) {
            CharSequence text = getContext().getString(StringResources.driver_violation_service_started);
            Toast.makeText(getContext(), text, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onStop() {
        // The chain only continues through its pending post, so removing that callback stops all
        // future checks.
        getHandler().removeCallbacks(checkTask);

        if (getPreferences().isDebugMode()) {
            CharSequence text = getContext().getString(StringResources.driver_violation_service_stopped);
            Toast.makeText(getContext(), text, Toast.LENGTH_SHORT).show();
        }
    }

}
