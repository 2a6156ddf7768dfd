/*
 * Builds the device settings screen from an XML preference resource and ties its widgets to the
 * foreground user's preferences and to device-wide theme and font settings. onCreate takes every
 * collaborator from the application component before calling the superclass, because the
 * superclass onCreate runs onCreatePreferences, which reads those fields. Distance-unit and
 * keep-screen-on edits are handled by per-preference change listeners that write the user
 * preferences, request an incremental preference sync and refresh the UI. Theme and font edits
 * arrive through the shared-preference listener. A content observer refreshes the driver status
 * summary; both listeners are active only between onResume and onPause.
 */
package com.solnonia.vtlib.preferences

import android.content.ContentResolver
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Configuration
import android.database.ContentObserver
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.support.v14.preference.PreferenceFragment
import android.support.v7.preference.ListPreference
import android.support.v7.preference.Preference
import android.util.Log

import com.solnonia.model.IUserPreferences
import com.solnonia.model.impl.OdometerUnits
import com.solnonia.vtlib.R
import com.solnonia.vtlib.app.VtApplication
import com.solnonia.vtlib.model.IUserSession
import com.solnonia.vtlib.model.impl.UserPreferences
import com.solnonia.vtlib.provider.VtContract
import com.solnonia.vtlib.sync.model.SyncType
import com.solnonia.vtlib.sync.syncadapter.SyncManager
import com.solnonia.vtlib.util.AppVersionUtil
import com.solnonia.vtlib.util.DeviceUtils
import com.solnonia.vtlib.util.DailyLogManager
import com.solnonia.vtlib.util.EnumParser
import com.solnonia.vtlib.util.FirmwareUpdateDialog
import com.solnonia.vtlib.util.HosAccountProperties
import com.solnonia.vtlib.util.SharedPreferencesUtil
import com.solnonia.vtlib.util.VtActivity

class DevicePreferenceFragment : PreferenceFragment(), SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Every lateinit field is assigned in onCreate and must not be read before it.
     */
    private lateinit var accountPropertyUtil: HosAccountProperties
    private lateinit var devicePrefs: AppPreferences
    private lateinit var driverDailyUtil: DailyLogManager
    private lateinit var resolver: ContentResolver
    private lateinit var syncHelper: SyncManager
    private lateinit var userSession: IUserSession
    private lateinit var userPrefs: IUserPreferences

    override fun onCreate(savedInstanceState: Bundle?) {

        val vtApp = VtApplication.getInstance()
        val appComponent = vtApp.getAppComponent()

        accountPropertyUtil = appComponent.accountPropertyUtil
        devicePrefs = appComponent.devicePrefs
        driverDailyUtil = appComponent.driverDailyUtil
        resolver = appComponent.contentResolver
        syncHelper = appComponent.syncHelper
        // The session is captured once at creation, so a later change of foreground session is not
        // seen by this fragment.
        userSession = appComponent.applicationState.foregroundSession
        userPrefs = userSession.preferences

        // Must come after the assignments above: the base onCreate calls onCreatePreferences,
        // which would otherwise hit uninitialized lateinit fields.
        super.onCreate(savedInstanceState)
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.preferences_device, rootKey)
        // The cast requires the session's preferences to be a UserPreferences; any other
        // implementation throws ClassCastException here.
        val datastore = (userPrefs as UserPreferences).prefsDataStore

        val unitOfDistanceKey = findPreference(getString(R.string.preference_unit_of_distance_key)) as? ListPreference

        // The stored value is matched against entry values, which setUnitOfDistanceEntries fills
        // with the enum names.
        unitOfDistanceKey?.setValue(userPrefs.odometerUnits.toString())
        // With a data store attached, the library persists this preference through the store
        // instead of shared preferences, so the change listener below does the real work rather
        // than onSharedPreferenceChanged.
        unitOfDistanceKey?.setPreferenceDataStore(datastore)
        // Unparseable strings fall back to MILES. Returning true lets the ListPreference keep the
        // new value after the preference is saved, the sync is requested, the daily log is
        // refreshed and the summary is redrawn.
        unitOfDistanceKey?.setOnPreferenceChangeListener(Preference.OnPreferenceChangeListener { _, newValue ->
            userPrefs.odometerUnits = EnumParser.enumValueOrDefault(
                    OdometerUnits::class.java,
                    newValue as String,
                    OdometerUnits.MILES)
            syncHelper.requestUserPreferenceSync(SyncType.INCREMENTAL_SYNC, userSession)
            driverDailyUtil.refreshDaily(userSession)
            updateUnitOfDistanceSummary()
            return@OnPreferenceChangeListener true
        })

        val keepScreenOnKey = findPreference(getString(R.string.preference_keep_screen_on_key)) as? VtSwitchPreferenceCompat

        keepScreenOnKey?.setChecked(userPrefs.keepScreenOn)
        keepScreenOnKey?.setPreferenceDataStore(datastore)
        keepScreenOnKey?.setOnPreferenceChangeListener(Preference.OnPreferenceChangeListener { _, newValue ->
            userPrefs.setKeepScreenOn((newValue  as Boolean))
            syncHelper.requestUserPreferenceSync(SyncType.INCREMENTAL_SYNC, userSession)
            // Applied to the current activity right away so the screen behaviour changes without
            // waiting for a restart.
            AppVersionUtil.applyKeepScreenOn(activity, userPrefs)
            return@OnPreferenceChangeListener true
        })

        // Unlike the other lookups this result is used without a null check, so the key must exist
        // in preferences_device.
        val firmwareDowngradeKey = findPreference(getString(R.string.key_prefs_downgrade))
        // A disabled preference delivers no clicks, so the listener only runs once the preference
        // is enabled.
        firmwareDowngradeKey.setEnabled(false)
        firmwareDowngradeKey.setOnPreferenceClickListener(FirmwareDowngradeClickListener)

        //set themes
        setThemeEntries()
        // Entries and entry values must be in place before initThemeValue and initFontStyleValue,
        // which look up labels by index.
        setFontStyleEntries()
        setUnitOfDistanceEntries()

        updateDriverStatusSummary()

        initThemeValue()
        initFontStyleValue()
        updateUnitOfDistanceSummary()
        updateVbusIntervalSummary()
    }

    /**
     * Entries (display names) and values (enum names) are filled in enum declaration order, so
     * index i in both arrays describes the same unit.
     */
    private fun setUnitOfDistanceEntries() {
        val unitOfDistance = findPreference(getString(R.string.preference_unit_of_distance_key)) as? ListPreference

        if (unitOfDistance != null) {
            val values = OdometerUnits.values()
            val entries = arrayOfNulls<String>(values.size)
            val entryValues = arrayOfNulls<String>(values.size)

            for (i in values.indices) {
                entries[i] = values[i].displayName
                entryValues[i] = values[i].name
            }

            unitOfDistance.setEntries(entries)
            unitOfDistance.setEntryValues(entryValues)
        }
    }

    /**
     * Only the entry values are set here: each item of the typed array is a resource reference,
     * turned into its entry name. For example, a style reference becomes its bare style name.
     */
    private fun setThemeEntries() {
        val colorThemes = findPreference(getString(R.string.preference_theme_key)) as? ListPreference
        val colorThemesResoures = resources.obtainTypedArray(R.array.color_themes)

        val colorThemeIndex = colorThemesResoures.length()
        val namedColorIndex = arrayOfNulls<String>(colorThemeIndex)

        for (i in 0 until colorThemeIndex) {
            // A default of 0 means a non-reference item yields id 0, and getResourceEntryName then
            // throws Resources.NotFoundException.
            val resId = colorThemesResoures.getResourceId(i, 0)
            namedColorIndex[i] = resources.getResourceEntryName(resId)
        }

        // The TypedArray must be recycled once the ids are read.
        colorThemesResoures.recycle()
        colorThemes?.setEntryValues(namedColorIndex)
    }

    /**
     * Offers exactly two fonts, Normal and Large. Values are the style entry names. Labels are
     * taken by position from font_style_values, which therefore needs at least two items.
     */
    private fun setFontStyleEntries() {
        val fontStyleValues = resources.getStringArray(R.array.font_style_values)
        val fontStyle = findPreference(getString(R.string.preference_font_style_key)) as? ListPreference
        val screenSize = resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK

        val themelist = ArrayList<Int>()
        themelist.add(R.style.FontStyleNormal)
        themelist.add(R.style.FontStyleLarge)

        val namedFontIndex = arrayOfNulls<String>(themelist.size)
        val namedFontValues = arrayOfNulls<String>(themelist.size)

        if (fontStyle != null) {
            // On small screens the choice is locked, but entries are still filled so the summary
            // can show the current label.
            if (DeviceUtils.isSmallScreen(activity)) {
                fontStyle.setEnabled(false)
            }

            for (index in themelist.indices) {
                namedFontIndex[index] = resources.getResourceEntryName(themelist[index])
                namedFontValues[index] = fontStyleValues[index]
            }
            fontStyle.setEntries(namedFontValues)
            fontStyle.setEntryValues(namedFontIndex)
        }
    }

    override fun onResume() {
        super.onResume()

        // notifyForDescendants is false, so only notifications for this exact URI reach the
        // observer.
        resolver.registerContentObserver(VtContract.AccountProperty2.CONTENT_URI, false, contentObserver)

        preferenceScreen.sharedPreferences.registerOnSharedPreferenceChangeListener(this)
    }

    override fun onPause() {
        super.onPause()

        resolver.unregisterContentObserver(contentObserver)
        preferenceScreen.sharedPreferences.unregisterOnSharedPreferenceChangeListener(this)
    }

    /**
     * The account property holds minutes; the summary shows whole hours by integer division. For
     * example, 120 uses the plural string with 2; 60 uses the singular string with 1.
     */
    private fun updateDriverStatusSummary() {
        val driverStatusUpdateFreq = findPreference(getString(R.string.account_prop_hos_driverstatus_updatefrequency))
        val dutyDriveMinutes = accountPropertyUtil.driverStatusUpdateFrequency

        if (driverStatusUpdateFreq != null) {
            val message: String
            if (dutyDriveMinutes > 60) {
                message = String.format(
                        getString(R.string.driver_status_update_frequency_plural_summary),
                        dutyDriveMinutes / 60
                )
            } else {
                message = String.format(
                        getString(R.string.driver_status_update_frequency_summary),
                        dutyDriveMinutes / 60
                )
            }
            driverStatusUpdateFreq.setSummary(message)
        }
    }

    /**
     * The summary shows the enum display name, not the stored enum name.
     */
    private fun updateUnitOfDistanceSummary() {
        val odometerUnits = userPrefs.odometerUnits
        val message = String.format(getString(R.string.unit_of_distance_summary), odometerUnits.displayName)
        val unitOfDistance = findPreference(getString(R.string.preference_unit_of_distance_key))

        unitOfDistance?.setSummary(message)
    }

    /**
     * The interval is in seconds. For example, 30 uses the seconds string with 30, 60 uses the
     * singular minute string with 1, and 300 uses the minutes string with 5; 90 also gives 1
     * through integer division.
     */
    private fun updateVbusIntervalSummary() {
        val interval = findPreference(getString(R.string.preference_vbus_save_interval_key)) as? ListPreference
        val seconds = userPrefs.vbusUpdateInterval
        if (interval != null) {
            val inWords = if (seconds < 60) {
                String.format(getString(R.string.vbus_interval_seconds_summary), seconds)
            } else if (seconds == 60){
                String.format(getString(R.string.vbus_interval_minute_summary), seconds / 60)

            } else {
                String.format(getString(R.string.vbus_interval_minutes_summary), seconds / 60)
            }

            interval.setSummary(inWords)
        }
    }

    /**
     * With no stored value, the device theme's resource entry name is found among the entry
     * values, selected, and its label used as summary. Otherwise the summary shows the stored
     * value string itself.
     */
    private fun initThemeValue() {
        val initThemeValue = findPreference(getString(R.string.preference_theme_key)) as? ListPreference


        if (initThemeValue != null) {

            val themeValue = if (initThemeValue.value == null) {
                val themeKey = resources.getResourceEntryName(devicePrefs.themeResId)
                val themeIndex = initThemeValue.entryValues.toList().indexOf(themeKey)

                initThemeValue.setValueIndex(themeIndex)
                initThemeValue.entries[themeIndex]
            } else {
                initThemeValue.value
            }
            initThemeValue.setSummary(themeValue)
        }
    }

    /**
     * With no stored value, index 0 is selected, which setFontStyleEntries maps to
     * FontStyleNormal. Otherwise the summary shows the current entry's label.
     */
    private fun initFontStyleValue() {
        val indexValue = findPreference(getString(R.string.preference_font_style_key)) as? ListPreference


        if (indexValue != null) {
            val indexValueDefault = if (indexValue.value == null) {
                indexValue.setValueIndex(0)
                indexValue.entries[0]
            } else {
                indexValue.entry
            }
            indexValue.setSummary(indexValueDefault)

        }
    }

    /**
     * Keys are compared against resource strings. Preferences backed by the data store are not
     * expected here.
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String) {
        if (key == getString(R.string.account_prop_hos_driverstatus_updatefrequency)) {
            updateDriverStatusSummary()
        } else if (key == getString(R.string.preference_theme_key)) {
            val savedKey = devicePrefs.themeResId
            val default = resources.getResourceEntryName(savedKey)
            // Falls back to the current device theme's entry name if the key has no string value.
            val themeKey = sharedPreferences.getString(key, default)
            devicePrefs.setTheme(themeKey)
            initThemeValue()
        } else if (key == getString(R.string.preference_font_style_key)) {
            val savedKey = resources.getResourceEntryName(R.style.FontStyleNormal)
            val themeKey = sharedPreferences.getString(key, savedKey)
            devicePrefs.setFontStyle(themeKey)
            // The hosting activity must be a VtActivity or this cast throws.
            val vtActivity = activity as VtActivity

            // Maps the chosen style to a scale: Small 0.8, Normal 1.0, Large 1.2. A name matching
            // none of them leaves the previous scale.
            when (themeKey) {
                resources.getResourceEntryName(R.style.FontStyleSmall) -> vtActivity.setGlobalFontSize(0.8f)
                resources.getResourceEntryName(R.style.FontStyleNormal) -> vtActivity.setGlobalFontSize(1.0f)
                resources.getResourceEntryName(R.style.FontStyleLarge) -> vtActivity.setGlobalFontSize(1.2f)
            }
            // The scale is saved before recreate so the rebuilt activity can read it back.
            SharedPreferencesUtil.putFloat("global font size", vtActivity.getGlobalFontSize())
            initFontStyleValue()
            // Recreating the activity rebuilds its views and this fragment with the new font
            // scale.
            activity.recreate()
        } else {
            Log.e(TAG, "Unknown parameter (need to add): $key")
        }
    }

    /**
     * Handler() binds to the looper of the thread that builds the fragment, so onChange runs there
     * and may touch the preference views.
     */
    private val contentObserver = object : ContentObserver(Handler()) {

        override fun onChange(selfChange: Boolean, uri: Uri?) {
            if (VtContract.AccountProperty2.CONTENT_URI == uri) {
                updateDriverStatusSummary()
            }
        }

        // Callbacks without a URI forward null, which fails the URI match, so they refresh
        // nothing.
        override fun onChange(selfChange: Boolean) {
            onChange(selfChange, null)
        }
    }

    companion object {
        private val TAG = "DevicePreferenceFragment"
    }

    /**
     * Uses the application context, which is why FLAG_ACTIVITY_NEW_TASK is needed to start an
     * activity from outside an activity context. The down_grade extra is set to true for the
     * dialog. Returning true marks the click as handled.
     */
    private object FirmwareDowngradeClickListener : Preference.OnPreferenceClickListener {
        override fun onPreferenceClick(preference: Preference): Boolean {
            val vtApp = VtApplication.getInstance().applicationContext
            Intent(vtApp, FirmwareUpdateDialog::class.java)
                    .apply { putExtra("down_grade", true) }
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .also { VtApplication.getInstance().applicationContext.startActivity(it) }
            return true
        }
    }
}
