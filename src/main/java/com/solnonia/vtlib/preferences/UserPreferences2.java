/*
 * Stores the preferences of one user through the UserPreferenceProvider, letting the support
 * preference framework read and write them as a PreferenceDataStore. Each overridden getter looks
 * the key up and returns the caller's default unless a preference exists with the matching
 * PrefType. Each setter writes through the provider and then calls every registered
 * OnUserPreferenceChangeListener with the key.
 */
package com.solnonia.vtlib.preferences;

import android.support.v7.preference.PreferenceDataStore;

import com.solnonia.model.IUserPreference;
import com.solnonia.model.OnUserPreferenceChangeListener;
import com.solnonia.model.impl.PrefType;
import com.solnonia.vtlib.provider.adapters.UserPreferenceProvider;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Facade for handling User Preferences for the given application user.
 */
public final class UserPreferences2 extends PreferenceDataStore {

	private final long userId;
	private final UserPreferenceProvider userPrefsDbHelper;
	/**
	 * A copy-on-write set ignores duplicate listeners and lets listeners add or remove themselves
	 * during notifyListeners without a ConcurrentModificationException.
	 */
	private final CopyOnWriteArraySet<OnUserPreferenceChangeListener> listeners;

	public UserPreferences2(long userId, UserPreferenceProvider userPrefsDbHelper) {

		this.userId = userId;
		this.userPrefsDbHelper = userPrefsDbHelper;
		listeners = new CopyOnWriteArraySet<>();
	}

	/**
	 * Returns the vt user id for these User Preferences
	 */
	public final long getUserId() {
		return this.userId;
	}
	/**
	 * Adds a user pref change listener to the current set.
	 */
	public final void addListener(OnUserPreferenceChangeListener userPrefChangeListener) {

		listeners.add(userPrefChangeListener);
	}

	/**
	 * Removes a user pref change listener from the current set
	 */
	public final void removeListener(OnUserPreferenceChangeListener userPrefChangeListener) {

		listeners.remove(userPrefChangeListener);
	}

	@Override
	public boolean getBoolean(String key, boolean defaultVal) {

		IUserPreference boolPref = userPrefsDbHelper.findPreference(userId, key);

		// A boolean preference answers with its isDefault() flag.
		return ((boolPref != null ? boolPref.getPrefType() : null) == PrefType.BOOL_PREF) ? boolPref.isDefault() : defaultVal;
	}

	@Override
	public void putBoolean(String key, boolean val) {

		userPrefsDbHelper.setBoolPreference(userId, key, val);

		notifyListeners(key);
	}

	@Override
	public int getInt(String key, int defaultVal) {

		IUserPreference intPref = userPrefsDbHelper.findPreference(userId, key);

		// An int preference answers with its getRevision() value.
		return ((intPref != null ? intPref.getPrefType() : null) == PrefType.INT_PREF) ? intPref.getRevision() : defaultVal;
	}

	public final long getLongPref(String key) {

		IUserPreference stringPref = userPrefsDbHelper.findPreference(userId, key);

		// There is no type check and no default here: the key must exist and hold a value that
		// Long.parseLong accepts, otherwise an exception is thrown.
		return Long.parseLong(stringPref.getValue());
	}

	@Override
	public void putInt(String key, int val) {

		userPrefsDbHelper.setIntPreference(userId, key, val);

		notifyListeners(key);
	}

	@Override
	public long getLong(String key, long defaultVal) {

		IUserPreference longPref = userPrefsDbHelper.findPreference(userId, key);

		// Long preferences keep their value as a string, which is parsed here.
		return ((longPref != null ? longPref.getPrefType() : null) == PrefType.LONG_PREF) ? Long.parseLong(longPref.getValue()) : defaultVal;
	}

	@Override
	public void putLong(String key, long val) {

		userPrefsDbHelper.setLongPreference(userId, key, val);

		notifyListeners(key);
	}

	@Override
	public String getString(String key, String defaultVal) {

		IUserPreference boolPref = userPrefsDbHelper.findPreference(userId, key);

		if ((boolPref != null ? boolPref.getPrefType() : null) == PrefType.STRING_PREF) {
			String value = boolPref.getValue();
			if (value != null) {
				return value;
			}
			// A string preference with a null value, combined with a null default, makes the call
			// throw NullPointerException instead of returning null.
			if (defaultVal == null) {
				throw new NullPointerException();
			}
		}
		return defaultVal;
	}

	@Override
	public void putString(String key, String val) {

		userPrefsDbHelper.setStringPreference(userId, key, val);

		notifyListeners(key);
	}

	private final void notifyListeners(String key) {

		// Listeners run synchronously on the caller's thread after the provider write.
		for (OnUserPreferenceChangeListener listener : this.listeners) {
			listener.onPreferenceChanged(key);
		}
	}
}
