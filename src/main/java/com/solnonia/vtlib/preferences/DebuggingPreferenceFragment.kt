/*
 * Builds a debugging settings screen from an XML preference resource and wires each entry to app
 * services taken from the application component. onCreate pulls those services into lateinit
 * fields before the superclass builds the screen, and setupPreferences then attaches click
 * handlers that open activities, view or email log files, or copy a password. Most switches read
 * and write through the foreground session's preference data store, with change listeners that
 * push each new value into the user preferences. Values stored in the screen's own shared
 * preferences are copied into the device preferences by onSharedPreferenceChanged, which is
 * registered only between onResume and onPause.
 */
package com.solnonia.vtlib.preferences

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.support.v14.preference.PreferenceFragment
import android.support.v7.preference.Preference
import android.util.Log
import android.widget.Toast

import com.solnonia.model.IUserPreferences
import com.solnonia.vtlib.AppResources
import com.solnonia.vtlib.app.VtApplication
import com.solnonia.vtlib.authentication.util.AccountHelper
import com.solnonia.vtlib.logging2.CrashHandler
import com.solnonia.vtlib.logging2.FileLogger
import com.solnonia.vtlib.diagnostics.DiagnosticLog
import com.solnonia.vtlib.logging.DebugLogWriter
import com.solnonia.vtlib.logging.VbusLogWriter
import com.solnonia.vtlib.model.impl.UserPreferences
import com.solnonia.vtlib.services.service_logs.LogFileWriter
import com.solnonia.vtlib.services.service_malfunction.MalfunctionReviewActivity
import com.solnonia.vtlib.util.EmailSender
import com.solnonia.vtlib.util.FileUtils2
import com.solnonia.vtlib.util.HosAccountProperties

import java.net.URLConnection
import java.util.ArrayList

import org.joda.time.Duration

/**
 * Preference screen for debugging options that also listens to its own shared preferences while
 * resumed, so that edits are copied into the device preferences.
 */
class DebuggingPreferenceFragment : PreferenceFragment(), SharedPreferences.OnSharedPreferenceChangeListener {
    companion object {
        private val TAG = "DebuggingPreferenceFragment"
    }

    /**
     * Context used for intents, toasts, the clipboard service and file URIs; it is taken from the
     * hosting activity in onCreate.
     */
    private lateinit var appContext: Context

    private lateinit var devicePrefs: AppPreferences
    private lateinit var userPrefs: IUserPreferences
    private lateinit var acctPropUtil: HosAccountProperties
    private lateinit var accountGeneral: AccountHelper
    private lateinit var emailUtil: EmailSender

    /**
     * The fields must be set before super.onCreate, because the superclass calls
     * onCreatePreferences from there and setupPreferences reads userPrefs, accountGeneral,
     * acctPropUtil and devicePrefs. Reading a lateinit field that is not yet set would throw
     * UninitializedPropertyAccessException.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        appContext = activity.baseContext

        val app = VtApplication.getInstance()
        val appComp = app.appComponent
        accountGeneral = appComp.accountGeneral
        acctPropUtil = appComp.accountPropertyUtil
        devicePrefs = appComp.devicePrefs
        emailUtil = appComp.emailSender
        userPrefs = appComp.applicationState.foregroundSession.preferences

        super.onCreate(savedInstanceState)
    }

    /**
     * Inflates the debugging preference XML under rootKey and then wires the preferences it
     * contains, so every lookup in setupPreferences depends on keys that XML defines.
     */
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(AppResources.XmlRes.preferences_debugging, rootKey)

        setupPreferences()
    }

    /**
     * Registration is paired with the unregister in onPause, so changes reach
     * onSharedPreferenceChanged only while the screen is in the foreground.
     */
    override fun onResume() {
        super.onResume()
        preferenceScreen.sharedPreferences.registerOnSharedPreferenceChangeListener(this)
    }

    override fun onPause() {
        super.onPause()
        preferenceScreen.sharedPreferences.unregisterOnSharedPreferenceChangeListener(this)
    }

    /**
     * Looks up each preference by its string-resource key and attaches handlers. A preference
     * accessed through ?. is skipped when the XML lacks it; the password and location-path entries
     * are used directly.
     */
    private fun setupPreferences() {
        val debuggingFeaturesPref = findPreference(getString(AppResources.StringResources.preference_debugging_features_key))
        // The debugging-features entry is shown only when the user preference
        // showDebuggingFeatures is true.
        debuggingFeaturesPref?.setVisible(userPrefs.showDebuggingFeatures)

        val viewLogFilePref = findPreference(getString(AppResources.StringResources.preference_debug_view_debug_log))
        viewLogFilePref?.onPreferenceClickListener = object : Preference.OnPreferenceClickListener {
            override fun onPreferenceClick(preference: Preference?): Boolean {
                openDebugLogFile()
                return true
            }
        }

        val emailLogFileButton = findPreference(getString(AppResources.StringResources.preference_debug_email_debug_log))
        emailLogFileButton?.onPreferenceClickListener = object : Preference.OnPreferenceClickListener {
            override fun onPreferenceClick(preference: Preference?): Boolean {
                sendDebugLogEmail()
                return true
            }
        }

        val reviewMalfunctionsBtn = findPreference(getString(AppResources.StringResources.preference_malfunction_review_key))
        reviewMalfunctionsBtn?.let {
            it.onPreferenceClickListener = object : Preference.OnPreferenceClickListener {
                override fun onPreferenceClick(preference: Preference?): Boolean {
                    val i = Intent(appContext, MalfunctionReviewActivity::class.java)
                    startActivity(i)
                    return true
                }
            }
        }

        val reviewDataUsagebtn = findPreference(getString(AppResources.StringResources.preference_debug_review_data_usage_key))
        reviewDataUsagebtn?.let {
            it.onPreferenceClickListener = object : Preference.OnPreferenceClickListener {
                override fun onPreferenceClick(preference: Preference?): Boolean {
                    val i = Intent(appContext, DataUsageReviewActivity::class.java)
                    startActivity(i)
                    return true
                }
            }
        }

        val copyUnIdPasswordPref = findPreference(getString(AppResources.StringResources.preference_unidentified_driver_password_key))
        // The title is replaced only when an unidentified-driver account exists; otherwise the XML
        // title stays.
        val account = accountGeneral.unidentifiedDriverAccount

        if (account != null) {
            val formatStr = getString(AppResources.StringResources.copy_unid_password_format)
            val string = String.format(formatStr, account.name)
            copyUnIdPasswordPref.title = string
        }

        // The password is looked up on every click rather than once at setup, so it reflects the
        // account as it is at that moment. It is then placed on the clipboard as plain text and a
        // long toast confirms the copy.
        copyUnIdPasswordPref.onPreferenceClickListener = object : Preference.OnPreferenceClickListener {
            override fun onPreferenceClick(preference: Preference?): Boolean {
                val password = accountGeneral.getPassword(accountGeneral.unidentifiedDriverAccount)
                val clipboard = appContext.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                val clip = ClipData.newPlainText("UnidentifiedDriverPassword", password)
                clipboard.primaryClip = clip

                val text = getString(AppResources.StringResources.password_copied_to_clipboard)
                val duration = Toast.LENGTH_LONG
                Toast.makeText(appContext, text, duration).show()
                return true
            }
        }

        // The cast to UserPreferences gives access to its data store, which the switches below use
        // for storage instead of the screen's shared preferences.
        val preferenceManager = (userPrefs as UserPreferences).prefsDataStore

        // alkon command support
        val alkonPref = findPreference(getString(AppResources.StringResources.preference_debug_command_alkon_key)) as? VtSwitchPreferenceCompat
        // With a data store set, the switch persists through that store, so
        // onSharedPreferenceChanged does not handle it; the change listener below writes the value
        // into userPrefs instead.
        alkonPref?.preferenceDataStore = preferenceManager
        // The switch state is seeded from the current user preference so the screen opens showing
        // the stored value.
        alkonPref?.isChecked = userPrefs.debugCommandAlkon
        // Returning true accepts the change so the switch updates; newValue is the switch's
        // Boolean state.
        alkonPref?.onPreferenceChangeListener = object : Preference.OnPreferenceChangeListener {
            override fun onPreferenceChange(preference: Preference?, newValue: Any?): Boolean {
                userPrefs.debugCommandAlkon = newValue as Boolean
                return true
            }
        }

        /*
         * Setup uncaught exception handling
         */
        val exceptionPref = findPreference(getString(AppResources.StringResources.preference_debug_log_uncaught_exceptions_key)) as? VtSwitchPreferenceCompat
        exceptionPref?.preferenceDataStore = preferenceManager
        exceptionPref?.isChecked = userPrefs.logUncaughtExceptions
        exceptionPref?.onPreferenceChangeListener = object : Preference.OnPreferenceChangeListener {
            override fun onPreferenceChange(preference: Preference?, newValue: Any?): Boolean {
                val log = newValue as Boolean
                userPrefs.logUncaughtExceptions = log
                // Turning the switch on installs the crash handler for the current activity, and
                // turning it off removes it, so the effect is immediate as well as stored.
                if (log) {
                    CrashHandler.install(activity)
                } else {
                    CrashHandler.uninstall()
                }
                return true
            }
        }

        val discardInvalidFactsPref = findPreference(getString(AppResources.StringResources.preference_discard_invalid_facts_key)) as? VtSwitchPreferenceCompat
        discardInvalidFactsPref?.preferenceDataStore = preferenceManager
        discardInvalidFactsPref?.isChecked = userPrefs.discardInvalidFacts
        discardInvalidFactsPref?.onPreferenceChangeListener = object : Preference.OnPreferenceChangeListener {
            override fun onPreferenceChange(preference: Preference?, newValue: Any?): Boolean {
                userPrefs.discardInvalidFacts = newValue as Boolean
                return true
            }
        }

        val enableEditPref = findPreference(getString(AppResources.StringResources.preference_enable_edit_driving_time_key)) as? VtSwitchPreferenceCompat
        enableEditPref?.preferenceDataStore = preferenceManager
        enableEditPref?.isChecked = userPrefs.editDrivingTimeEnabled
        enableEditPref?.onPreferenceChangeListener = object : Preference.OnPreferenceChangeListener {
            override fun onPreferenceChange(preference: Preference?, newValue: Any?): Boolean {
                userPrefs.editDrivingTimeEnabled = newValue as Boolean
                return true
            }
        }

        val disableLockScreenPref = findPreference(getString(AppResources.StringResources.preference_disable_lock_screen_key)) as? VtSwitchPreferenceCompat
        disableLockScreenPref?.preferenceDataStore = preferenceManager
        disableLockScreenPref?.isChecked = userPrefs.lockScreenDisabled
        disableLockScreenPref?.onPreferenceChangeListener = object : Preference.OnPreferenceChangeListener {
            override fun onPreferenceChange(preference: Preference?, newValue: Any?): Boolean {
                userPrefs.lockScreenDisabled = newValue as Boolean
                return true
            }
        }

        val showLocationPref = findPreference(getString(AppResources.StringResources.preference_show_location_key)) as? VtSwitchPreferenceCompat
        showLocationPref?.preferenceDataStore = preferenceManager
        showLocationPref?.isChecked = userPrefs.showLocationActivity
        showLocationPref?.onPreferenceChangeListener = object : Preference.OnPreferenceChangeListener {
            override fun onPreferenceChange(preference: Preference?, newValue: Any?): Boolean {
                userPrefs.showLocationActivity = newValue as Boolean
                return true
            }
        }

        /*
         * Show a map with the location path of the vehicle
         */
        val locationPathMapPref = findPreference(getString(AppResources.StringResources.preference_show_location_path_key))
        // Opens the location path map in a new activity launched from the hosting activity.
        locationPathMapPref.onPreferenceClickListener = object : Preference.OnPreferenceClickListener {
            override fun onPreferenceClick(preference: Preference?): Boolean {
                val i = Intent(activity, LocationPathMapActivity::class.java)
                startActivity(i)
                return true
            }
        }

        // Fills in both summaries once at setup; the RPM summary is refreshed again whenever its
        // key changes.
        updateRpmSummary()
        updateSpeedThresholdSummary()
    }

    /**
     * Opens the current service log file in whatever app handles its type, and returns without
     * doing anything when there is no current log file.
     */
    private fun openDebugLogFile() {
        val logFile = LogFileWriter.getCurrentLogFile() ?: return

        val apkURI = FileUtils2.getFileUri(appContext, logFile)
        // The MIME type is guessed from the URI's file name, so a name such as a .txt file gives
        // text/plain; an unknown extension yields null.
        val mimeType = URLConnection.guessContentTypeFromName(apkURI.toString())

        val install = Intent(Intent.ACTION_VIEW).apply {
            // NEW_TASK is needed because the intent is started from a context that is not an
            // activity, and the read-URI grant lets the receiving app open the file URI.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION
            setDataAndType(apkURI, mimeType)
        }

        // When no installed app handles the type, a long toast is shown instead of the exception
        // propagating.
        try {
            appContext.startActivity(install)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(appContext, getString(AppResources.StringResources.error_no_handler_for_file_type), Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Collects the log files into a list of URIs and hands them to the email sender. If any
     * required file lookup returns null, the method returns and no email is sent.
     */
    private fun sendDebugLogEmail() {
        val appLogFile = FileLogger.getLogFile() ?: return
        val logsToSend = ArrayList<Uri>()

        val debugLogFile = DebugLogWriter.getDebugLogFile() ?: return
        val vbusDataLogFile = VbusLogWriter.getVbusLogFile() ?: return
        val serviceLogFile = LogFileWriter.getCurrentLogFile() ?: return

        // Only sends when this log exists, but it is not attached
        DebugLogWriter.getPrefixedLogFile("IOSIx_") ?: return
        val vbusData = DebugLogWriter.getPrefixedLogFile("Vbus_data_") ?: return

        val diagnosticFile = DiagnosticLog.getDiagnosticsFile() ?: return

        // The zipped log folder is the only optional attachment; a null zip is left out without
        // stopping the send.
        val logFolderZip = DebugLogWriter.zipLogFolder()

        // Attachment order is the app log, debug log, vbus log, service log, diagnostics file,
        // then the Vbus_data_ prefixed file, followed by the zip when one exists.
        logsToSend.add(FileUtils2.getFileUri(appContext, appLogFile))
        logsToSend.add(FileUtils2.getFileUri(appContext, debugLogFile))
        logsToSend.add(FileUtils2.getFileUri(appContext, vbusDataLogFile))
        logsToSend.add(FileUtils2.getFileUri(appContext, serviceLogFile))
        logsToSend.add(FileUtils2.getFileUri(appContext, diagnosticFile))
        logsToSend.add(FileUtils2.getFileUri(appContext, vbusData))

        if (logFolderZip != null) {
            logsToSend.add(FileUtils2.getFileUri(appContext, logFolderZip))
        }

        val emailAddress = arrayOf("debug.one@support.example", "debug.two@support.example", "debug.three@support.example")
        // The subject and body are both "Debug Log", and the attachments are sent with the
        // plain-text MIME type.
        emailUtil.sendEmail(emailAddress, null, "Debug Log", "Debug Log", EmailSender.plainTextMimeType, logsToSend)
    }

    /**
     * Shows the current engine RPM threshold from the device preferences in the threshold
     * preference's summary, or does nothing when that preference is absent.
     */
    private fun updateRpmSummary() {
        val rpmSummary = findPreference(getString(AppResources.StringResources.preference_debug_engine_rpm_threshold_key)) as Preference?

        rpmSummary?.let {
            // Kotlin string templates insert the value before String.format runs, so a threshold
            // of 800 gives "Vehicle considered power off when engine rpm under 800".
            val str = String.format("Vehicle considered power off when engine rpm under ${devicePrefs.engineRpmThreshold}")
            it.summary = str
        }
    }

    /**
     * Copies a changed shared preference into the matching device preference field, falling back
     * to the resource default when the key has no stored value.
     */
    override fun onSharedPreferenceChanged(sharedPref: SharedPreferences, key: String) {
        if (key == getString(AppResources.StringResources.preference_is_debug_mode_key)) {
            val isDebug = sharedPref.getBoolean(key, resources.getBoolean(AppResources.BoolRes.preference_is_debug_mode))
            devicePrefs.isDebugMode = isDebug
        } else if (key == getString(AppResources.StringResources.preference_is_fake_gps_key)) {
            val fakeGps = sharedPref.getBoolean(key, resources.getBoolean(AppResources.BoolRes.preference_is_fake_gps))
            devicePrefs.isFakeGps = fakeGps
        } else if (key == getString(AppResources.StringResources.preference_debug_engine_rpm_threshold_key)) {
            val rpmStr = sharedPref.getString(key, getString(AppResources.StringResources.preference_debug_engine_rpm_threshold))
            // The text value is parsed as an integer; non-numeric text makes Integer.parseInt
            // throw NumberFormatException.
            devicePrefs.engineRpmThreshold = Integer.parseInt(rpmStr)
            updateRpmSummary()
        } else if (key == getString(AppResources.StringResources.preference_debug_vehicle_stationary_timeout_secs_key)) {
            val timeoutStr = sharedPref.getString(key, getString(AppResources.StringResources.preference_debug_vehicle_stationary_timeout_secs))
            // The text is read as whole seconds, so "30" becomes a 30-second Duration.
            devicePrefs.vehicleStationaryTimeout = Duration.standardSeconds(java.lang.Long.parseLong(timeoutStr))
        } else if (key == getString(AppResources.StringResources.preference_debug_intermediate_event_frequency_min_key)) {
            val timeoutStr = sharedPref.getString(key, getString(AppResources.StringResources.preference_debug_intermediate_event_frequency_min))
            // The text is read as whole minutes, so "15" becomes a 15-minute Duration (900
            // seconds).
            devicePrefs.intermediateEventFrequency = Duration.standardMinutes(java.lang.Long.parseLong(timeoutStr))
        } else if (key == getString(AppResources.StringResources.preference_use_http_protocol_key)) {
            val useHttpProto = sharedPref.getBoolean(key, resources.getBoolean(AppResources.BoolRes.preference_use_http_protocol))
            devicePrefs.useHttpProtocol = useHttpProto
        } else {
            // Any key without a branch here is only logged as an error and is not copied to the
            // device preferences.
            Log.e(TAG, "Unknown parameter (need to add): $key")
        }
    }

    /**
     * Builds the summary from the account's AOBRD speed threshold and the display name of the
     * user's odometer units, leaving it unchanged when the preference is absent.
     */
    private fun updateSpeedThresholdSummary() {
        val preferenceKey = getString(AppResources.StringResources.preference_vbus_speed_threshold_aobrd_key)
        val pref = findPreference(preferenceKey) as Preference?
        val units = userPrefs.odometerUnits
        val speedThresh = acctPropUtil.vbusSpeedThresholdAobrd

        val message = getString(AppResources.StringResources.speed_threshold_summary)
        pref?.let {
            // The format string takes the threshold first and the unit name second; for example, a
            // threshold of 5 and units shown as "mph" are filled into those two places in that
            // order.
            it.summary = String.format(message, speedThresh, units.displayName)
        }
    }
}
