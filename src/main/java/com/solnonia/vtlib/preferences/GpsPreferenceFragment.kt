/*
 * Shows the GPS and tracking settings screen and keeps it in step with the foreground session's
 * user preferences. onCreate fetches those preferences; onCreatePreferences then points the
 * preference manager's storage at their data store, inflates the XML and gives each control its
 * current value. It also attaches listeners that write accepted values back and refresh the
 * matching summary. Switching tracking on starts VtService. When the server controls settings, the
 * update interval, tracking and autoload-tracking entries are hidden.
 */
package com.solnonia.vtlib.preferences

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.support.v14.preference.PreferenceFragment
import android.support.v7.preference.EditTextPreference
import android.support.v7.preference.ListPreference
import android.support.v7.preference.Preference
import com.solnonia.model.IUserPreferences
import com.solnonia.vtlib.R
import com.solnonia.vtlib.app.VtApplication
import com.solnonia.vtlib.model.impl.UserPreferences
import com.solnonia.vtlib.services.VtService

class GpsPreferenceFragment : PreferenceFragment() {
    /**
     * Each control is looked up with a safe cast, so it stays null if its key is missing or has
     * another type, and every later use goes through ?.
     */
    private var accuracyPreference: EditTextPreference? = null
    private var lockTimeoutPreference: ListPreference? = null
    private var updateIntervalPreference: ListPreference? = null
    private var trackingOnPreference: VtSwitchPreferenceCompat? = null

    private lateinit var userPrefs: IUserPreferences

    override fun onCreate(savedInstanceState: Bundle?) {
        // Must run before super.onCreate, because the base onCreate calls onCreatePreferences,
        // which reads userPrefs; the lateinit field would throw if it were still unset.
        userPrefs = VtApplication.getComponent(activity).foregroundSession.preferences

        super.onCreate(savedInstanceState)
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // Set before inflation so the inflated preferences read and write through this data store
        // instead of default SharedPreferences; the cast requires the session preferences to be a
        // UserPreferences.
        preferenceManager.preferenceDataStore = (userPrefs as UserPreferences).prefsDataStore

        setPreferencesFromResource(R.xml.preferences_gps, rootKey)

        accuracyPreference = findPreference(
            getString(R.string.preference_gps_desired_accuracy_key)
        ) as? EditTextPreference
        accuracyPreference?.text = userPrefs.gpsDesiredAccuracy.toString()
        accuracyPreference?.onPreferenceChangeListener =
            Preference.OnPreferenceChangeListener { _, newValue ->
                val accuracy = (newValue as String).toIntOrNull()
                    ?: return@OnPreferenceChangeListener false
                userPrefs.gpsDesiredAccuracy = accuracy
                refreshAccuracySummary()
                true
            }

        lockTimeoutPreference = findPreference(
            getString(R.string.preference_gps_lock_timeout_key)
        ) as? ListPreference
        lockTimeoutPreference?.value = userPrefs.gpsLockTimeout.toString()
        lockTimeoutPreference?.onPreferenceChangeListener =
            Preference.OnPreferenceChangeListener { _, newValue ->
                userPrefs.gpsLockTimeout = (newValue as String).toInt()
                refreshLockTimeoutSummary()
                true
            }

        updateIntervalPreference = findPreference(
            getString(R.string.preference_gps_update_interval_key)
        ) as? ListPreference
        updateIntervalPreference?.value = userPrefs.gpsUpdateInterval.toString()
        updateIntervalPreference?.onPreferenceChangeListener =
            Preference.OnPreferenceChangeListener { _, newValue ->
                userPrefs.gpsUpdateInterval = (newValue as String).toInt()
                refreshUpdateIntervalSummary()
                true
            }

        trackingOnPreference = findPreference(
            getString(R.string.preference_tracking_on_key)
        ) as? VtSwitchPreferenceCompat
        trackingOnPreference?.onPreferenceChangeListener =
            Preference.OnPreferenceChangeListener { _, newValue ->
                userPrefs.trackingOn = newValue as Boolean

                // Only the on transition starts the service; switching off just stores false here.
                if (userPrefs.trackingOn) {
                    // From Android O on, the service is started with startForegroundService, and
                    // older versions use startService; the application context is used rather than
                    // the activity.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        VtApplication.getInstance().applicationContext.startForegroundService(
                            Intent(
                                activity,
                                VtService::class.java
                            )
                        )
                    } else {
                        VtApplication.getInstance().applicationContext.startService(
                            Intent(
                                activity,
                                VtService::class.java
                            )
                        )
                    }
                }

                true
            }

        // Fills all summaries once at creation, since the listeners only refresh them on later
        // changes.
        updatePreferenceStates()
    }

    private fun updatePreferenceStates() {
        refreshAccuracySummary()
        refreshLockTimeoutSummary()
        refreshUpdateIntervalSummary()

        // Hiding happens only when the flag is true; nothing here makes these entries visible
        // again.
        if (userPrefs.serverControlsSettings) {
            findPreference(getString(R.string.preference_gps_update_interval_key))?.isVisible =
                false
            findPreference(getString(R.string.preference_tracking_on_key))?.isVisible = false
            findPreference(getString(R.string.preference_autoload_tracking_on_key))?.isVisible =
                false
        }
    }

    private fun refreshAccuracySummary() {
        accuracyPreference?.summary = String.format(
            getString(R.string.gps_accuracy_summary),
            userPrefs.gpsDesiredAccuracy
        )
    }

    private fun refreshLockTimeoutSummary() {
        lockTimeoutPreference?.summary = String.format(
            getString(R.string.gps_lock_timeout_summary),
            userPrefs.gpsLockTimeout
        )
    }

    private fun refreshUpdateIntervalSummary() {
        // Whole minutes are shown in minutes, anything else in seconds
        updateIntervalPreference?.summary = if (userPrefs.gpsUpdateInterval % 60 == 0) {
            // With an interval of 120 this formats 2 into the minute text; with 90 the seconds
            // text is used with 90.
            String.format(
                getString(R.string.gps_update_interval_minute_summary),
                userPrefs.gpsUpdateInterval / 60
            )
        } else {
            String.format(
                getString(R.string.gps_update_interval_seconds_summary),
                userPrefs.gpsUpdateInterval
            )
        }
    }
}
