/*
 * Runs after the delay that ActivityTracker sets when an activity is destroyed. If no activity is
 * started by then, it sets a force-kill flag in shared preferences and tracks an app close event.
 */
package com.solnonia.vtlib.app;

import com.solnonia.vtlib.util.MixpanelTracker;
import com.solnonia.vtlib.util.SharedPreferencesUtil;

final class ForceKillRunnable implements Runnable {
    public static final ForceKillRunnable INSTANCE = new ForceKillRunnable();

    @Override
    public final void run() {
        if (ActivityTracker.INSTANCE.getActivities().size() == 0) {
            SharedPreferencesUtil.putBoolean("is_app_force_kill", true);

            MixpanelTracker.trackEvent("Application End", "App State", "Close");
        }
    }

}
