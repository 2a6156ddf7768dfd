/*
 * Wraps the default SharedPreferences for device settings and app state. Settings keys are
 * resolved through string resources by key(), defaults come from defaultString(), and each setter
 * writes one value with its own apply. Many getters are aliases that return one stored value, e.g.
 * several theme-named getters return getThemeResId. Per-account values add the session's account
 * name to the key through sessionKey. The selected vehicle is the asset stored under
 * last_vehicle_asset_id, looked up through AssetDbHelper.
 */
package com.solnonia.vtlib.preferences;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import com.solnonia.model.IAsset;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.provider.adapters.AssetDbHelper;
import com.solnonia.vtlib.services.service_vbus.VbusDeviceName;
import com.solnonia.vtlib.services.service_vbus.VbusDeviceType;
import com.solnonia.vtlib.util.AssetUtils;
import com.solnonia.vtlib.vbus.connection2.DataParameter;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import org.joda.time.Duration;

/**
 * Device-wide settings and app state, kept in the package's default SharedPreferences: the file the
 * settings screens write. Keys of the settings come from the string resources named
 * "preference_..._key"; app state uses plain keys.
 */
public class AppPreferences {

    /**
     * Used only to turn resource names into key text, default values and style ids.
     */
    private final Resources resources;
    private final String packageName;
    private final SharedPreferences prefs;
    /**
     * Only getSelectedVehicle reads it, to turn the stored asset id into an asset.
     */
    private final AssetDbHelper assetDbHelper;

    public AppPreferences(Resources resources, String packageName, SharedPreferences prefs, AssetDbHelper assetDbHelper) {
        this.resources = resources;
        this.packageName = packageName;
        this.prefs = prefs;
        this.assetDbHelper = assetDbHelper;
    }

    /** The key text of the string resource with this name (the name itself when there is none). */
    private String key(String resName) {
        // getIdentifier returns 0 for an unknown name, so a missing resource leaves the name
        // itself as the key, and reads and writes still agree.
        int id = resources.getIdentifier(resName, "string", packageName);
        return id != 0 ? resources.getString(id) : resName;
    }

    /**
     * Unlike key, a missing resource gives the fallback here. The numeric callers parse the
     * result, so resource text that is not a number throws NumberFormatException.
     */
    private String defaultString(String resName, String fallback) {
        int id = resources.getIdentifier(resName, "string", packageName);
        return id != 0 ? resources.getString(id) : fallback;
    }

    /**
     * Returns 0 when no style has that name; both style getters check for it.
     */
    private int style(String name) {
        return resources.getIdentifier(name, "style", packageName);
    }

    private boolean bool(String resName, boolean def) { return prefs.getBoolean(key(resName), def); }

    /**
     * Each put opens its own editor and applies it, so the value is visible to this
     * SharedPreferences at once but is written to disk later.
     */
    private void put(String k, boolean v) { prefs.edit().putBoolean(k, v).apply(); }

    private void put(String k, long v) { prefs.edit().putLong(k, v).apply(); }

    private void put(String k, int v) { prefs.edit().putInt(k, v).apply(); }

    private void put(String k, String v) { prefs.edit().putString(k, v).apply(); }

    /**
     * With no account the suffix is empty, e.g. "logout_pending_"; with an account named "driver1"
     * the key is "logout_pending_driver1".
     */
    private static String sessionKey(String k, IUserSession session) {
        return k + "_" + (session.getAccount() != null ? session.getAccount().name : "");
    }

    /**
     * Separates a missing key from a stored 0, which getLong's default alone cannot do.
     */
    private Long longOrNull(String k) { return prefs.contains(k) ? prefs.getLong(k, 0) : null; }

    public void reload() {
        // SharedPreferences keep their values in memory; nothing to reload besides the file itself.
        prefs.getAll();
    }

    // --- theme and font

    public int getThemeResId() {
        // An unknown stored theme name falls back to the AppTheme style; if that style is missing
        // too, the result is 0.
        int id = style(prefs.getString(key("preference_theme_key"), "AppTheme"));
        return id != 0 ? id : style("AppTheme");
    }

    /**
     * Stores the style name, not its id; getThemeResId resolves the name on each read.
     */
    public void setTheme(String themeKey) { put(key("preference_theme_key"), themeKey); }

    public int getFontStyleRes() {
        // Uses the same fallback as the theme, with FontStyleNormal.
        int id = style(prefs.getString(key("preference_font_style_key"), "FontStyleNormal"));
        return id != 0 ? id : style("FontStyleNormal");
    }

    public void setFontStyle(String fontStyleKey) { put(key("preference_font_style_key"), fontStyleKey); }

    /**
     * These four getters return the theme style id; the four after them return the font style id.
     */
    public int getThemeRes() { return getThemeResId(); }

    public int getThemeId() { return getThemeResId(); }

    public int getColorTheme() { return getThemeResId(); }

    public int getBaseTheme() { return getThemeResId(); }

    public int getThemeStyleId() { return getFontStyleRes(); }

    public int getThemeOverlayId() { return getFontStyleRes(); }

    public int getBaseThemeResId() { return getFontStyleRes(); }

    public int getDpSize() { return getFontStyleRes(); }

    /** The settings list's real-time alert switch: the HOS/weigh-station monitoring VtService reads (isHosMonitoringEnabled). */
    public void setHosMonitoringEnabled(boolean enabled) { put(key("preference_should_perform_intrastate_check_key"), enabled); }

    public boolean isDayNightModeAuto() { return prefs.getBoolean("day_night_mode_auto", false); }

    // --- debugging

    public boolean isDebugMode() { return bool("preference_is_debug_mode_key", false); }

    public void setDebugMode(boolean debugMode) { put(key("preference_is_debug_mode_key"), debugMode); }

    /**
     * The logging, toast, request-metric, deleted-record, retained-day and back-button getters all
     * return isDebugMode as well.
     */
    public boolean isDebugEnabled() { return isDebugMode(); }

    /**
     * This switch is separate from debug mode; isEnabled returns it.
     */
    public boolean isDebuggingEnabled() { return bool("preference_show_debugging_features_key", false); }

    public void setDebuggingEnabled(boolean enabled) { put(key("preference_show_debugging_features_key"), enabled); }

    public boolean isEnabled() { return isDebuggingEnabled(); }

    public boolean isFileLoggingEnabled() { return isDebugMode(); }

    public boolean isLoggingEnabled() { return isDebugMode(); }

    public boolean isDebugLogging() { return isDebugMode(); }

    public boolean isVbusLoggingEnabled() { return isDebugMode(); }

    public boolean isToastEnabled() { return isDebugMode(); }

    public boolean shouldShowToasts() { return isDebugMode(); }

    public boolean isRequestMetricsEnabled() { return isDebugMode(); }

    public boolean isRequestDataMetricsEnabled() { return isDebugMode(); }

    public boolean showDeletedRecords() { return isDebugMode(); }

    public boolean showAllRetainedDays() { return isDebugMode(); }

    /**
     * isSimulationEnabled returns this same flag.
     */
    public boolean isFakeGps() { return bool("preference_is_fake_gps_key", false); }

    public void setFakeGps(boolean fakeGps) { put(key("preference_is_fake_gps_key"), fakeGps); }

    public boolean isSimulationEnabled() { return isFakeGps(); }

    public boolean isLockOverride() { return bool("preference_disable_lock_screen_key", false); }

    /**
     * Returns the same flag as isLockOverride.
     */
    public boolean isDismissLockScreenAllowed() { return isLockOverride(); }

    public boolean getUseHttpProtocol() { return bool("preference_use_http_protocol_key", false); }

    public void setUseHttpProtocol(boolean useHttp) { put(key("preference_use_http_protocol_key"), useHttp); }

    /**
     * The scheme for server requests is http only while that switch is on.
     */
    public String getScheme() { return getUseHttpProtocol() ? "http" : "https"; }

    /**
     * A stored int wins; otherwise the resource value, or 400 without it, is parsed.
     */
    public int getEngineRpmThreshold() { return prefs.getInt("engine_rpm_threshold", Integer.parseInt(defaultString("preference_debug_engine_rpm_threshold", "400"))); }

    public void setEngineRpmThreshold(int rpm) { put("engine_rpm_threshold", rpm); }

    public Duration getVehicleStationaryTimeout() {
        // Stored as whole seconds, with the resource value as the default, or 300 without it.
        return Duration.standardSeconds(prefs.getLong("vehicle_stationary_timeout_secs", Long.parseLong(defaultString("preference_debug_vehicle_stationary_timeout_secs", "300"))));
    }

    /**
     * getStandardSeconds truncates, e.g. 90.5 seconds is saved as 90.
     */
    public void setVehicleStationaryTimeout(Duration timeout) { put("vehicle_stationary_timeout_secs", timeout.getStandardSeconds()); }

    public Duration getStoppedTimeout() { return getVehicleStationaryTimeout(); }

    public Duration getIntermediateEventFrequency() {
        // Stored as whole minutes, with the resource value or 60 as the default; the setter drops
        // any part of a minute.
        return Duration.standardMinutes(prefs.getLong("intermediate_event_frequency_min", Long.parseLong(defaultString("preference_debug_intermediate_event_frequency_min", "60"))));
    }

    public void setIntermediateEventFrequency(Duration frequency) { put("intermediate_event_frequency_min", frequency.getStandardMinutes()); }

    /**
     * Stored in minutes with 30 as the default; no setter writes this key in the shown code.
     */
    public Duration getBreakDuration() { return Duration.standardMinutes(prefs.getLong("break_duration_min", 30)); }

    // --- server

    public String getServerUrl() { return prefs.getString(key("preference_server_key"), defaultString("preference_server", "")); }

    public void setServerUrl(String url) { put(key("preference_server_key"), url); }

    /**
     * This and getApiBaseUrl both return the stored server URL.
     */
    public String getServerAddress() { return getServerUrl(); }

    public String getApiBaseUrl() { return getServerUrl(); }

    /** Address of the Wi-Fi vehicle device's socket. */
    public String getHostAddress() { return prefs.getString("vbus_host_address", "localhost"); }

    public boolean isSignUpEnabled() { return prefs.getBoolean("sign_up_enabled", true); }

    public boolean isBackButtonEnabled() { return isDebugMode(); }

    // --- start-up and accounts

    public boolean isEulaAccepted() { return prefs.getBoolean("eula_accepted", false); }

    public void setEulaAccepted(boolean accepted) { put("eula_accepted", accepted); }

    /** The device went through the start (its EULA is accepted there); nothing stores a separate "initialized" flag. */
    public boolean isInitialized() { return isEulaAccepted(); }

    public int getPrefsVersion() { return prefs.getInt("prefs_version", 1); }

    /**
     * -1 marks that there is no current account; isLoggedIn and hasForegroundSession test for it.
     */
    public long getCurrentAccountId() { return prefs.getLong("current_account_id", -1); }

    public void setCurrentAccountId(long id) { put("current_account_id", id); }

    public long getAccountId() { return getCurrentAccountId(); }

    public long getUserId() { return getCurrentAccountId(); }

    /**
     * Uses the same key as getCurrentAccountId, but returns null rather than -1 when the key was
     * never written.
     */
    public Long getDriverId() { return longOrNull("current_account_id"); }

    public Long getUnassignedDriverId() { return longOrNull("unassigned_driver_id"); }

    public boolean isLoggedIn() { return getCurrentAccountId() != -1; }

    public boolean hasForegroundSession() { return isLoggedIn(); }

    public void setAddAccountRequested(boolean requested) { put("add_account_requested", requested); }

    /**
     * These flags are stored per account through sessionKey, so two accounts on the device keep
     * separate values.
     */
    public void setLogoutPending(IUserSession session, boolean pending) { put(sessionKey("logout_pending", session), pending); }

    public void updateSessionState(IUserSession session, boolean active) { put(sessionKey("session_active", session), active); }

    public void setFcmToken(String token) { put("fcm_token", token); }

    public String getFcmToken() { return prefs.getString("fcm_token", null); }

    /**
     * Per account, so each account reads its own flag; the warning shows while personal use is
     * inactive.
     */
    public boolean isPersonalUseActive(IUserSession session) { return prefs.getBoolean(sessionKey("personal_use_active", session), false); }

    public void setPersonalUseActive(IUserSession session, boolean active) { put(sessionKey("personal_use_active", session), active); }

    public boolean shouldShowPersonalUseWarning(IUserSession session) { return !isPersonalUseActive(session); }

    public boolean isDriverOptionsEnabled() { return bool("preference_show_driverlogs_key", true); }

    public boolean isNotLoggedInWarningEnabled() { return bool("preference_alert_on_lock_screen_key", true); }

    public boolean isHosMonitoringEnabled() { return bool("preference_should_perform_intrastate_check_key", true); }

    /**
     * Malfunction checks run only outside debug mode.
     */
    public boolean isMalfunctionCheckEnabled() { return !isDebugMode(); }

    public boolean isIncludeOdometer() { return prefs.getBoolean("include_odometer", true); }

    // --- vehicle and ELD device

    public boolean isVbusEnabled() { return bool("preference_vbus_data_sync_enabled_key", true); }

    /**
     * This plain-key switch is separate from the resource-keyed sync switch above; the disconnect
     * prompt follows it.
     */
    public boolean isVbusConnectionEnabled() { return prefs.getBoolean("vbus_connection_enabled", true); }

    public void setVbusConnectionEnabled(boolean enabled) { put("vbus_connection_enabled", enabled); }

    public boolean isDisconnectPromptEnabled() { return isVbusConnectionEnabled(); }

    public boolean getPreviouslyStarted() { return bool("preference_vbus_previously_started_key", false); }

    /**
     * Writes the key that getPreviouslyStarted reads.
     */
    public void setVbusServiceStarted(boolean started) { put(key("preference_vbus_previously_started_key"), started); }

    public boolean isKeepWifiDirectConnection() { return prefs.getBoolean("keep_wifi_direct_connection", false); }

    public VbusDeviceName getVbusDevice() {
        VbusDeviceName name = AssetUtils.getAssetVbusService(getSelectedVehicle());
        // When the lookup yields null, the Simulator device is used.
        return name != null ? name : VbusDeviceName.Simulator;
    }

    public VbusDeviceName getVbusConfig() { return getVbusDevice(); }

    /**
     * Returns an empty Optional when the device name has no device type.
     */
    public Optional<VbusDeviceType> getVbusDeviceType() { return Optional.ofNullable(getVbusDevice().getDeviceType()); }

    /**
     * Always returns every DataParameter, whatever is stored.
     */
    public Set<DataParameter> getDataParameters() { return EnumSet.allOf(DataParameter.class); }

    /**
     * Stored names are converted with valueOf, so a name that is no longer in DataParameter throws
     * IllegalArgumentException; an unset key gives an empty set.
     */
    public Set<DataParameter> getRequiredVars() { Set<DataParameter> vars = EnumSet.noneOf(DataParameter.class); for (String v : prefs.getStringSet(key("preference_required_vars_key"), new HashSet<String>())) vars.add(DataParameter.valueOf(v)); return vars; }

    public Long getLastVehicleAssetId() { return longOrNull("last_vehicle_asset_id"); }

    /**
     * The six aliases from here on all return the stored last vehicle asset id, or null when none
     * was stored.
     */
    public Long getVehicleAssetId() { return getLastVehicleAssetId(); }

    public Long getActiveVehicleId() { return getLastVehicleAssetId(); }

    public Long getAssetId() { return getLastVehicleAssetId(); }

    public Long getDefaultAssetId() { return getLastVehicleAssetId(); }

    public Long getOdometerAssetId() { return getLastVehicleAssetId(); }

    public Long getDeviceId() { return getLastVehicleAssetId(); }

    public IAsset getSelectedVehicle() {
        Long id = getLastVehicleAssetId();
        // Runs a database lookup on each call; no asset is kept here.
        return id != null ? assetDbHelper.findById(id) : null;
    }

    /**
     * Returns the same asset as getSelectedVehicle.
     */
    public IAsset getConnectedAsset() { return getSelectedVehicle(); }

    public long getSequenceNumber() { return prefs.getLong("sequence_number", 0); }

    public void setSequenceNumber(long seq) { put("sequence_number", seq); }

    // --- alerts, prompts and counters

    public boolean isAlertPending(int alertType) { return prefs.getBoolean("alert_pending_" + alertType, false); }

    /**
     * There is one key per alert type, e.g. type 3 uses "alert_pending_3".
     */
    public void setAlertPending(int alertType, boolean pending) { put("alert_pending_" + alertType, pending); }

    public boolean isHomeAlertPending() { return prefs.getBoolean("home_alert_pending", false); }

    public void setHomeAlertPending(boolean pending) { put("home_alert_pending", pending); }

    public void setHosWarningSent(boolean sent) { put("home_alert_pending", sent); }

    public boolean isFuelAlertEnabled() { return !prefs.getBoolean("fuel_alert_sent_1", false); }

    public void setFuelAlertSent(int alertType, boolean sent) { put("alert_pending_" + alertType, sent); }

    public int getUncertifiedCount() { return prefs.getInt("uncertified_count", 0); }

    public void setUncertifiedCount(int count) { put("uncertified_count", count); }

    public int getCertifiedLogCount() { return prefs.getInt("certified_log_count", 0); }

    public void setCertifiedLogCount(int count) { put("certified_log_count", count); }

    public int getRateDialogCount() { return prefs.getInt("rate_dialog_count", 0); }

    public void setRateDialogCount(int count) { put("rate_dialog_count", count); }

    /** Days since the prompt count was set (first read: the first day of use). */
    public int getRatePromptDays() {
        // Seeding with 0 stores the current time, so the first read returns 0.
        if (!prefs.contains("rate_prompt_since")) setRatePromptDays(0);
        // Integer division rounds down, e.g. 47 hours since the stored start gives 1.
        return (int) ((System.currentTimeMillis() - prefs.getLong("rate_prompt_since", 0)) / DateUtils.DAY_IN_MILLIS);
    }

    /**
     * Stores a start time rather than a count: days = 3 stores now minus three days, so the value
     * read grows by one each day.
     */
    public void setRatePromptDays(int days) { put("rate_prompt_since", System.currentTimeMillis() - days * DateUtils.DAY_IN_MILLIS); }

    public long getHelpPageReloadTime() { return prefs.getLong("help_page_reload_time", 0); }

    public void setHelpPageReloadTime(long time) { put("help_page_reload_time", time); }

    /**
     * Returns Long.MAX_VALUE until the key is written, unlike the 0 defaults elsewhere; the daily,
     * duty and shift getters below do the same.
     */
    public long getLastCycleMillis() { return prefs.getLong("last_cycle_millis", Long.MAX_VALUE); }

    public void setLastCycleMillis(long millis) { put("last_cycle_millis", millis); }

    public long getLastDailyMillis() { return prefs.getLong("last_daily_millis", Long.MAX_VALUE); }

    public void setLastDailyMillis(long millis) { put("last_daily_millis", millis); }

    public long getLastDutyMillis() { return prefs.getLong("last_duty_millis", Long.MAX_VALUE); }

    public void setLastDutyMillis(long millis) { put("last_duty_millis", millis); }

    public long getLastShiftMillis() { return prefs.getLong("last_shift_millis", Long.MAX_VALUE); }

    public void setLastShiftMillis(long millis) { put("last_shift_millis", millis); }
}
