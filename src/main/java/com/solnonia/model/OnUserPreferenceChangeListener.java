package com.solnonia.model;

/**
 * Listener for user preference changes.
 */
public interface OnUserPreferenceChangeListener {
    /**
     * Only the changed key is passed, so read the new value from IUserPreferences.
     */
    void onPreferenceChanged(String key);
}
