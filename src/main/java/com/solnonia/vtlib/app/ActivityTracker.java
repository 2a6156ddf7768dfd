/*
 * Follows which activities are started by keeping them in a shared static list, most recently
 * started first, and uses the list size to detect when the app moves to the foreground or
 * background. The start that fills an empty list sets inForeground, updates the open-date
 * properties and sends an app-start event. The stop that empties the list clears the flag and
 * sends an app-end event. Each activity destruction schedules ForceKillRunnable, which checks the
 * same list after a short delay.
 */
package com.solnonia.vtlib.app;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;

import com.solnonia.vtlib.util.MixpanelTracker;

import kotlin.collections.CollectionsKt;

import java.util.ArrayList;

public final class ActivityTracker implements Application.ActivityLifecycleCallbacks {
    public static final ActivityTracker INSTANCE = new ActivityTracker();
    /**
     * Index 0 is the latest started activity. An entry leaves the list when its activity stops,
     * not when it is destroyed.
     */
    private static final ArrayList<Activity> activities = new ArrayList<>();
    private static final org.joda.time.format.DateTimeFormatter dateFormatter = org.joda.time.format.DateTimeFormat.forPattern("MM/dd/yyyy HH:mm:ss");
    private static boolean inForeground;

    private ActivityTracker() {
    }

    public final boolean isInForeground() {
        return inForeground;
    }

    public final ArrayList<Activity> getActivities() {
        return activities;
    }

    public final Activity getTopActivity() {
        // Returns null once the last activity has stopped and until the next one starts.
        return CollectionsKt.getOrNull(activities, 0);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        activities.add(0, activity);
        if (activities.size() == 1) {
            inForeground = true;
            onForeground();
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        activities.remove(activity);
        if (activities.size() == 0) {
            inForeground = false;
            onBackground();
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // The Handler binds to the calling thread's looper. If another activity starts within the
        // 200 ms delay, the runnable finds a non-empty list and records nothing.
        new Handler().postDelayed(ForceKillRunnable.INSTANCE, 200L);
    }

    private final void onForeground() {
        long currentMillis = System.currentTimeMillis();
        String lastOpenedDate = dateFormatter.withZoneUTC().print(currentMillis);

        new MixpanelTracker.EventBuilder()
                .addProperty("ELD First Open Date", lastOpenedDate)
                .unregisterSuperProperties();
        new MixpanelTracker.EventBuilder()
                .addProperty("ELD Last Open Date", lastOpenedDate)
                .registerSuperProperties();

        MixpanelTracker.trackEvent("Application Start", "App State", "Resume");
    }

    private final void onBackground() {
        MixpanelTracker.trackEvent("Application End", "App State", "Suspend");
    }
}
