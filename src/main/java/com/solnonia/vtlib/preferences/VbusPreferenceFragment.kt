/*
 * Builds the vehicle bus settings screen from an XML resource and wires its entries to user and
 * device preferences taken from the application component. onCreate fetches those objects and the
 * regulation mode before calling super.onCreate, so they are ready when the base class calls
 * onCreatePreferences. The save interval entry reads and writes through the user preferences. The
 * speed threshold entry is removed in ELD mode, and two other entries open the debug and
 * connectivity review activities. While resumed, the fragment listens for shared preference
 * changes to show or hide the debug entry.
 */
package com.solnonia.vtlib.preferences

import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.support.v14.preference.PreferenceFragment
import android.support.v7.preference.ListPreference
import android.support.v7.preference.Preference
import android.util.Log
import com.solnonia.model.IUserPreferences
import com.solnonia.model.impl.RegulationMode
import com.solnonia.vtlib.R
import com.solnonia.vtlib.app.VtApplication
import com.solnonia.vtlib.model.impl.UserPreferences
import com.solnonia.vtlib.services.service_vbus.VbusServiceDebugActivity
import com.solnonia.vtlib.util.HosAccountProperties

class VbusPreferenceFragment : PreferenceFragment(), SharedPreferences.OnSharedPreferenceChangeListener {

    companion object {
        private val TAG = "VbusPreferenceFragment"
    }

    private var serviceDebugPref: Preference? = null
    private lateinit var devicePrefs: AppPreferences
    private lateinit var userPrefs: IUserPreferences
    private var saveIntervalPref: ListPreference? = null
    private var speedThresholdPref: Preference? = null
    private lateinit var acctPropUtil: HosAccountProperties
    private lateinit var regulationMode: RegulationMode

    override fun onCreate(savedInstanceState: Bundle?) {
        val app = VtApplication.getInstance()
        val appComp = app.getAppComponent()

        this.acctPropUtil = appComp.accountPropertyUtil
        this.devicePrefs = appComp.devicePrefs

        val userSession = appComp.applicationState.userSession
        this.userPrefs = userSession.preferences

        val asset = appComp.applicationState.getCurrentAsset()
        // With no current asset, AOBRD is assumed, so the speed threshold entry is kept.
        this.regulationMode = asset?.getRegulationModeValue() ?: RegulationMode.AOBRD

        // Called last because the base onCreate runs onCreatePreferences, which needs the fields
        // set above.
        super.onCreate(savedInstanceState)
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.preferences_vbus, rootKey)

        // The cast requires userPrefs to be the UserPreferences implementation; its data store
        // backs the save interval entry instead of the default shared preferences.
        val ds = (userPrefs as UserPreferences).getPrefsDataStore()

        serviceDebugPref = findPreference(getString(R.string.preference_vbus_service_debug_btn))
        // Visible only once devicePrefs reports a previous start; onSharedPreferenceChanged
        // updates this later.
        serviceDebugPref?.setVisible(devicePrefs.getPreviouslyStarted())

        speedThresholdPref = findPreference(getString(R.string.preference_vbus_speed_threshold_aobrd_key))
        updateSpeedThresholdSummary()

        saveIntervalPref = findPreference(getString(R.string.preference_vbus_save_interval_key)) as? ListPreference
        saveIntervalPref?.setPreferenceDataStore(ds)
        // The entry's value is the interval in seconds as a string, seeded from the stored
        // setting.
        saveIntervalPref?.setValue(userPrefs.getVbusUpdateInterval().toString())
        // The new interval is written to userPrefs before the summary refresh reads it back, and
        // returning true lets the list accept the value.
        saveIntervalPref?.setOnPreferenceChangeListener { _, value ->
            userPrefs.setVbusUpdateInterval((value as String).toInt())
            refreshSaveIntervalSummary()
            true
        }
        refreshSaveIntervalSummary()

        findPreference(getString(R.string.preference_vbus_service_debug_btn))
            .setOnPreferenceClickListener {
                startActivity(Intent(activity, VbusServiceDebugActivity::class.java))
                true
            }

        findPreference(getString(R.string.preference_vbus_review_connectivity_key))
            .setOnPreferenceClickListener {
                startActivity(Intent(activity, VbusConnectivityReviewActivity::class.java))
                true
            }
    }

    override fun onResume() {
        super.onResume()
        // Registered only between onResume and onPause, so changes are handled only while the
        // screen is in the foreground.
        preferenceScreen.sharedPreferences.registerOnSharedPreferenceChangeListener(this)
    }

    override fun onPause() {
        super.onPause()
        preferenceScreen.sharedPreferences.unregisterOnSharedPreferenceChangeListener(this)
    }

    override fun onSharedPreferenceChanged(sharedPref: SharedPreferences, key: String) {
        when (key) {
            // Any other key is only logged.
            getString(R.string.preference_vbus_previously_started_key) -> serviceDebugPref?.setVisible(devicePrefs.getPreviouslyStarted())
            else -> Log.w(TAG, "Unknown preference (need to add): $key")
        }
    }

    /**
     * Picks a format by size: 30 uses the seconds format with 30, 60 the singular minute format
     * with 1, and 300 the plural minutes format with 5. Partial minutes are cut off, so 90 shows
     * 1.
     */
    private fun refreshSaveIntervalSummary() {
        val selectedInterval = userPrefs.getVbusUpdateInterval()
        saveIntervalPref?.setSummary(String.format(
            when {
                selectedInterval < 60 -> getString(R.string.vbus_interval_seconds_summary)
                selectedInterval == 60 -> getString(R.string.vbus_interval_minute_summary)
                else -> getString(R.string.vbus_interval_minutes_summary)
            },
            // Intervals of a minute or more are shown in minutes
            if (selectedInterval < 60) selectedInterval else selectedInterval / 60
        ))
    }

    private fun updateSpeedThresholdSummary() {
        if (RegulationMode.ELD.equals(regulationMode)) {
            // In ELD mode the threshold entry is removed from the screen entirely.
            preferenceScreen.removePreference(speedThresholdPref)
        } else {
            val units = userPrefs.getOdometerUnits()
            val vbusSpeedThreshold = acctPropUtil.vbusSpeedThresholdAobrd
            val summaryFormat = getString(R.string.speed_threshold_summary)
            // The format receives the account's AOBRD speed threshold and then the odometer unit
            // label.
            speedThresholdPref?.setSummary(String.format(
                summaryFormat,
                vbusSpeedThreshold, units.getLabel()
            ))
        }
    }

}
