/*
 * Starts and stops a fixed set of compliance monitors when the PreferenceWatcher base calls
 * onStart and onStop, and optionally shows a toast for each change. The monitor set is given at
 * construction and held as a read-only view.
 */
package com.solnonia.vtlib.services.service_malfunction;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.widget.Toast;

import com.solnonia.vtlib.compliance_tests.Monitor;
import com.solnonia.vtlib.AppResources;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.services.PreferenceWatcher;

import java.util.Collections;
import java.util.Set;

/**
 * System for checking for malfunctions.
 */
public class MalfunctionService extends PreferenceWatcher {

    private final Set<Monitor> tests;

    public MalfunctionService(Context context, Handler handler, IUserSession userSession,
                              Set<Monitor> tests, AppPreferences preferences,
                              SharedPreferences sharedPreferences) {
        super(context, handler, userSession, preferences, sharedPreferences);

        // This is a view over the caller's set: it blocks changes through this field, but changes
        // the caller makes to its own set still show through.
        this.tests = Collections.unmodifiableSet(tests);
    }

    @Override
    protected void onStart() {
        // Monitors start in the set's iteration order, and an exception from one start ends the
        // loop before the rest are started.
        for (Monitor s : tests) {
            s.start();
        }

        // A toast appears only when the preferences enable toasts.
        if (getPreferences().shouldShowToasts()) {
            Toast.makeText(getContext(), getContext().getString(AppResources.StringResources.malfunction_service_started),
                    Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onStop() {
        for (Monitor s : tests) {
            s.stop();
        }

        if (getPreferences().shouldShowToasts()) {
            Toast.makeText(getContext(), getContext().getString(AppResources.StringResources.malfunction_service_stopped),
                    Toast.LENGTH_LONG).show();
        }
    }

}
