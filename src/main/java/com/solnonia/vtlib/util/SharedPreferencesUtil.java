/*
 * Wraps the app's default SharedPreferences in static typed getters and putters keyed by string.
 * Each call looks the preferences up again through VtApplication.getInstance(), so that instance
 * must exist before any use. Writes use apply(), which updates the in-memory values at once and
 * saves to disk in the background.
 */
package com.solnonia.vtlib.util;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.solnonia.vtlib.app.VtApplication;

/**
 * Static access to the app's default SharedPreferences, for values kept outside the settings
 * screens (per-vehicle odometer and engine hours, font size, flags).
 */
public class SharedPreferencesUtil {

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(VtApplication.getInstance());
    }

    public static String getString(String key, String defValue) {
        return prefs().getString(key, defValue);
    }

    /**
     * Gives null when the key is absent.
     */
    public static String getString(String key) {
        return getString(key, null);
    }

    /**
     * Gives an empty string, not null, when the key is absent.
     */
    public static String getStringOrEmpty(String key) {
        return getString(key, "");
    }

    /**
     * Gives the stored object of whatever type, or null when absent, with no type check.
     */
    public static Object getValue(String key) {
        return prefs().getAll().get(key);
    }

    public static void putString(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    /**
     * Throws ClassCastException if the key holds a value of another type, as the other typed
     * getters do.
     */
    public static boolean getBoolean(String key, boolean defValue) {
        return prefs().getBoolean(key, defValue);
    }

    public static void putBoolean(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
    }

    public static int getInt(String key, int defValue) {
        return prefs().getInt(key, defValue);
    }

    public static void putInt(String key, int value) {
        prefs().edit().putInt(key, value).apply();
    }

    public static long getLong(String key, long defValue) {
        return prefs().getLong(key, defValue);
    }

    public static void putLong(String key, long value) {
        prefs().edit().putLong(key, value).apply();
    }

    public static float getFloat(String key, float defValue) {
        return prefs().getFloat(key, defValue);
    }

    public static void putFloat(String key, float value) {
        prefs().edit().putFloat(key, value).apply();
    }
}
