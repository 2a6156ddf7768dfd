/*
 * Gives subclasses a start/stop lifecycle. While running, it forwards changes from a
 * SharedPreferences store and from the session's user preferences to hooks that subclasses
 * override. start and stop each run under the instance lock and return early if the component is
 * already in the requested state. start registers both listeners and then calls onStart. stop
 * unregisters them, clears the handler's pending callbacks and messages, then calls onStop.
 * Subclasses reach the context, handler, session and app preferences through the accessors. They
 * react by overriding the two change hooks, which do nothing by default.
 */
package com.solnonia.vtlib.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import com.solnonia.model.IUserPreferences;
import com.solnonia.model.OnUserPreferenceChangeListener;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.preferences.AppPreferences;

/**
 * Base class for components that need to watch app preferences.
 */
public abstract class PreferenceWatcher {
    private final Context context;
    private final Handler handler;
    private final AppPreferences preferences;
    private final IUserSession userSession;
    private final SharedPreferences sharedPreferences;

    // true if running or false otherwise.
    private boolean running;

    public PreferenceWatcher(Context context, 
                             Handler handler, 
                             IUserSession userSession, 
                             AppPreferences preferences, 
                             SharedPreferences sharedPreferences) {
        // Keeps the application context rather than the caller's, so the watcher never holds on to
        // an activity or another short-lived context passed in.
        this.context = context.getApplicationContext();
        this.userSession = userSession;
        this.handler = handler;
        this.preferences = preferences;
        this.sharedPreferences = sharedPreferences;
    }

    /**
     * Is this component running?
     *
     * @return true if running or false otherwise.
     */
    public boolean isRunning() {
        return running;
    }

    protected Handler getHandler() {
        return handler;
    }

    protected Context getContext() {
        return context;
    }

    public IUserSession getUserSession() {
        return userSession;
    }

    /**
     * Resolved through the session on every call rather than cached in a field.
     */
    public IUserPreferences getUserPreferences() {
        return userSession.getPreferences();
    }

    protected AppPreferences getPreferences() {
        return preferences;
    }

    /**
     * Start this component.
     */
    public final void start() {
        synchronized (this) {
            // A second start while running returns here, so the listeners are never registered
            // twice and onStart runs once per start.
            if (isRunning()) return;

            running = true;

            // The flag, both registrations and onStart all happen under the same lock that stop
            // takes, so a concurrent stop waits until onStart has returned.
            sharedPreferences.registerOnSharedPreferenceChangeListener(sharedPreferencesListener);
            getUserPreferences().addUserPrefChangeListener(userPreferenceListener);

            onStart();
        }
    }

    /**
     * Stop this component.
     */
    public final void stop() {
        synchronized (this) {
            if (!isRunning()) return;

            running = false;

            sharedPreferences.unregisterOnSharedPreferenceChangeListener(sharedPreferencesListener);
            getUserPreferences().removeUserPrefChangeListener(userPreferenceListener);
            // A null token removes every pending callback and message on this Handler, so delayed
            // posts made by a subclass do not survive a stop.
            getHandler().removeCallbacksAndMessages(null);

            onStop();
        }
    }

    /**
     * Called after this component has started.
     */
    protected void onStart() {
    }

    /**
     * Called after this component has stopped.
     */
    protected void onStop() {
    }

    protected void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    }

    protected void onUserPreferenceChanged(String key) {
    }

    /**
     * Kept in a field so the same listener instance reaches both register and unregister.
     * SharedPreferences holds its listeners weakly, so this strong reference also keeps the
     * listener alive while registered.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener sharedPreferencesListener = this::onSharedPreferenceChanged;

    private OnUserPreferenceChangeListener userPreferenceListener = this::onUserPreferenceChanged;
}
