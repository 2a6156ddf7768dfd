/*
 * Reads per-user preferences from the UserPreferenceProvider, resolving each key from a string
 * resource id and falling back to the caller's default when no preference is stored or its type
 * doesn't match. getDataRetentionDuration builds on getStringPref to turn a stored day count into
 * a Joda Duration.
 */
package com.solnonia.vtlib.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;

import com.solnonia.model.IUserPreference;
import com.solnonia.model.impl.PrefType;
import com.solnonia.vtlib.AppResources;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.provider.adapters.UserPreferenceProvider;

import org.joda.time.Duration;

/**
 * Preferences / user settings helper
 */
public class AppPreferenceHelper {

	private final SharedPreferences devicePrefs;
	private final UserPreferenceProvider prefsDbHelper;
	private final Resources resources;

	public AppPreferenceHelper(SharedPreferences defaultPreferences, UserPreferenceProvider prefsDbHelper, Resources resources) {

		// MODE_MULTI_PROCESS is requested only above Froyo; on older versions the device
		// preferences file is opened private.
		int mode = Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO ? Context.MODE_MULTI_PROCESS : Context.MODE_PRIVATE;

		this.devicePrefs = VtApplication.getInstance().getSharedPreferences("device_preferences", mode);

		this.prefsDbHelper = prefsDbHelper;
		this.resources = resources;
	}

	public boolean getBooleanPref(long userId, int prefKeyResId, boolean defaultValue) {

		String prefKey = resources.getString(prefKeyResId);
		IUserPreference prefValue = prefsDbHelper.findPreference(userId, prefKey);

		// A stored preference of any type other than BOOL_PREF is treated like a missing one. A
		// boolean preference yields its isDefault() flag.
		return (prefValue != null) ? prefValue.getPrefType() == PrefType.BOOL_PREF ? prefValue.isDefault() : defaultValue : defaultValue;
	}

	public String getStringPref(long userId, int prefKeyResId, String defaultVal) {

		String prefKey = resources.getString(prefKeyResId);
		IUserPreference prefValue = prefsDbHelper.findPreference(userId, prefKey);

		return (prefValue != null) ? prefValue.getPrefType() == PrefType.STRING_PREF ? prefValue.getValue() : defaultVal : defaultVal;
	}

	public Duration getDataRetentionDuration(long userId) {
		String defaultValue = resources.getString(AppResources.StringResources.preference_application_data_retention_days);
		String numDays = getStringPref(userId, AppResources.StringResources.preference_application_data_retention_days_key, defaultValue);
		// The stored value or resource default must be a decimal integer, because parseInt throws
		// otherwise; for example "30" gives a 30-day Duration.
		int num = Integer.parseInt(numDays);
		return Duration.standardDays(num);
	}
}
