/*
 * Keeps one user's settings as plain fields, backed by the UserPreferences2 key-value store, with
 * every store key taken from a string resource through Resources. loadPreferences runs from the
 * constructor and from reload and fills almost every field. When a key is absent it falls back to
 * a resource default, an account value from HosAccountProperties, or a literal. Each setter
 * updates its field and at once writes the value back under the same key and in the same stored
 * type that loadPreferences reads, so there is no separate save step. A few values are worked out
 * on each call instead of being cached: the data date when tied to the current day, the cycle
 * chosen by country, the joined home terminal address, and two flags read directly from the store.
 * Change listeners and per-vehicle connect times go straight to the store without a cached field.
 */
package com.solnonia.vtlib.model.impl;

import android.content.res.Resources;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.solnonia.model.IUserPreferences;
import com.solnonia.model.OnUserPreferenceChangeListener;
import com.solnonia.model.impl.AlertOnLockScreen;
import com.solnonia.model.impl.Cargo;
import com.solnonia.model.impl.Country;
import com.solnonia.model.impl.Cycle;
import com.solnonia.model.impl.HosException;
import com.solnonia.model.impl.LockScreenStyle;
import com.solnonia.model.impl.OdometerUnits;
import com.solnonia.vtlib.AppResources.BoolRes;
import com.solnonia.vtlib.AppResources.Integers;
import com.solnonia.vtlib.AppResources.StringResources;
import com.solnonia.vtlib.preferences.UserPreferences2;
import com.solnonia.vtlib.util.HosAccountProperties;
import org.apache.commons.lang3.EnumUtils;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalTime;

/**
 * Most getters return the field cached by the last loadPreferences or setter call. A value written
 * to prefsDataStore by another writer is not seen here until reload() runs, except by the methods
 * that read the store directly.
 */
public final class UserPreferences implements IUserPreferences {
   
    /**
     * Used in two ways: to turn each resource id into the store key string, and to supply resource
     * defaults for absent keys. loadPreferences needs it, so it must be set before loadPreferences
     * is first called.
     */
    private final Resources res;
    /**
     * Supplies defaults for the carrier, DOT number, main office fields and the manage-equipment
     * flag. Those defaults apply only while the matching key is absent from the store.
     */
    private final HosAccountProperties acctPropUtils;
    /**
     * Every cached field is read from and written to this store. It also supplies the user id and
     * holds the change listeners.
     */
    private final UserPreferences2 prefsDataStore;

    private final String username;
     /**
      * Always replaced as a whole list, never changed in place here. The setter keeps the caller's
      * list object as given.
      */
     private List<Long> attachedTrailerAssetIds;

    @SerializedName("userId")
    private final boolean isPrimaryUser;
    /**
     * Read from the store once, in the constructor. reload() does not refresh it.
     */
    private final long userServerId;

    private int applicationDataRetentionDays;
    private int applicationUpdateInterval;
    private boolean autoLoadTrackingOn;
    private Cargo cargo;
    private String carrier;
    private String carrierUsDotNumber;
    private String cdlNumber;
    private String cdlIssuingState;
    private Country country;
    private Cycle cycleCan;
    private Cycle cycleUsa;
    /**
     * Only used when useDataDateCurrentDay is false; otherwise getDataDate works out today's
     * midnight on each call and ignores this field.
     */
    private DateTime dataDate;
    private boolean useDataDateCurrentDay;
    private boolean debugCommandAlkon;
    private String deviceType;
    private String driverSignature;
    private boolean editDrivingTimeEnabled;
    private String exceptionRemarks;
    private boolean exemptDriver;
    private int gpsDesiredAccuracy;
    private int gpsLockTimeout;
    private int gpsUpdateInterval;
    private boolean useGridViewEditing;
    private int gridViewEditIncrementMin;
    private String homeTerminalCity;
    private String homeTerminalState;
    private String homeTerminalStreet;
    /**
     * Resolved from a stored zone id. Setting it through the setter also changes the Joda default
     * zone used by every later DateTime.
     */
    private DateTimeZone homeTerminalTimeZone;
    private String homeTerminalZip;
    /**
     * Stored as one string through HosException.parseExceptions and HosException.joinExceptions,
     * not as separate keys.
     */
    private EnumSet<HosException> hosExceptions;
    private boolean includeAccelerationData;
    private boolean includeBatteryLevelData;
    private boolean includeGeocodedLocationData;
    private boolean includeWirelessNetworkData;
    private boolean keepScreenOn;
    private boolean lockScreenDisabled;
    private LockScreenStyle lockScreenStyle;
    private AlertOnLockScreen alertOnLockScreen;
    private boolean logUncaughtExceptions;
    private boolean discardInvalidFacts;

    private String mainOfficeCity;
    private String mainOfficePhone;
    private String mainOfficeState;
    private String mainOfficeStreet;
    private String mainOfficeZip;
    private String mechanicSignature;
    private boolean offRoad;
    private boolean personalConveyance;
    private String pdfReceiverEmail;
    private boolean serverControlsSettings;
    private boolean serverPasswordChange;
    private String shipmentDocsManifest;
    private String shippingDocsShipperCommodity;
    private boolean shouldPerformIntrastateCheck;
    private boolean showAlertsActivity;
    private boolean showAssetsActivity;
    private boolean showCameraActivity;
    private boolean showCommandAlkonActivity;
    private boolean showDebuggingFeatures;
    private boolean showDriverLogs;
    private boolean showAllEvents;
    private boolean showInspActivity;
    private boolean showJobSiteActivity;
    private boolean showLocationActivity;
    private boolean showMapActivity;
    private boolean showMileageActivity;
    private boolean showPanicActivity;
    private boolean showPersonalConveyance;
    private boolean showWorkOrderActivity;
    private boolean showYardMoves;
    private boolean showManageEquipment;
    private boolean showDeleteEquipment;
    private boolean stayAwake;
    /**
     * Stored as the ISO text of a Joda LocalTime, so the setter's toString output is the same text
     * that LocalTime.parse reads back.
     */
    private LocalTime startTimeOfDay;
    private boolean trackingOn;
    private OdometerUnits odometerUnits;
    private boolean use34HourRestart;
    private boolean tollRoad;
    private boolean yardMoves;
    private int vbusUpdateInterval;
    private boolean vbusDataSyncEnabled;
    private boolean workOrderDisplayAllUsers;
    private boolean workOrderDisplayClosed;
    private boolean workOrderDisplayAllDays;
    private boolean canUseOffDutyDeferral;
    private boolean showReferral;
    private boolean showRatingPop;

    /**
     * Holds -1 when nothing is stored under its key.
     */
    private long lastSelectedTrailerFromServerId;
    private long lastSelectedVehicleFormServerId;

    /**
     * Both asset ids hold -1 when nothing is stored. The setters persist them as longs, the same
     * type readLong uses.
     */
    private long vehicleAssetId;
    private long trailerAssetId;

    /**
     * All settings are loaded before the constructor returns, so a stored value that cannot be
     * parsed makes construction itself throw.
     */
    public UserPreferences(Resources res, HosAccountProperties acctPropUtils, UserPreferences2 prefsDataStore, String username, boolean isPrimaryUser) {
        this.res = res;
        this.acctPropUtils = acctPropUtils;
        this.prefsDataStore = prefsDataStore;
        this.username = username;
       
        this.isPrimaryUser = isPrimaryUser;
        // Starts the list empty so that loadPreferences, which only replaces it when the key
        // exists, leaves an empty list for a user with no stored trailer ids.
        this.attachedTrailerAssetIds = CollectionsKt.emptyList();

        // Must run after prefsDataStore is assigned. It is the only store read for this final
        // field, which reload never touches.
        userServerId = this.prefsDataStore.getUserId();

        // Runs last because it depends on res, acctPropUtils and prefsDataStore all being
        // assigned.
        loadPreferences();

    }

    public final UserPreferences2 getPrefsDataStore() {
        return prefsDataStore;
    }

    @Override
    public void reload() {
        // Rereads every cached setting from the store. Setters persist immediately, so this only
        // picks up values written by other code, such as fields with no setter like cdlNumber or
        // dataDate. attachedTrailerAssetIds keeps its current list if the key has since been
        // removed.
        loadPreferences();
    }

    /**
     * Each read resolves the key from its resource id and passes a default for when the key is
     * missing. Keys written as strings are parsed here, so the same stored type must be used on
     * both sides; reading a key with a different getter than the one that wrote it depends on how
     * the store handles mismatches.
     */
    private void loadPreferences() {
        // Kept in the store as a string and parsed here. A non-numeric stored value throws
        // NumberFormatException out of loadPreferences, because only the GPS update interval has a
        // fallback.
        applicationDataRetentionDays = Integer.parseInt(readString(
                    StringResources.preference_application_data_retention_days_key,
                    res.getString(StringResources.preference_application_data_retention_days)));

        applicationUpdateInterval = Integer.parseInt(readString(
                    StringResources.preference_application_update_interval_key,
                    res.getString(StringResources.preference_application_update_interval)));

        autoLoadTrackingOn = readBoolean(
                    StringResources.preference_autoload_tracking_on_key,
                    res.getBoolean(BoolRes.preference_autoload_tracking_on));

        // The CDL fields default to the empty_string resource and have no setter in this class, so
        // they change only through other store writers followed by reload.
        cdlNumber = readString(StringResources.key_prefs_cdl_number,
                res.getString(StringResources.empty_string));

        cdlIssuingState = readString(StringResources.key_prefs_cdl_issuing_state,
                res.getString(StringResources.empty_string));

        useDataDateCurrentDay = readBoolean(
                    StringResources.preference_data_use_current_day_key,
                    res.getBoolean(BoolRes.preference_data_date_use_current_day));

        // When tied to the current day, the value is today's midnight in the Joda default zone.
        // Otherwise it is the stored millisecond count, and a missing key gives 0, the epoch
        // instant.
        dataDate = useDataDateCurrentDay
                    ? DateTime.now().withTime(0, 0, 0, 0)
                    : new DateTime(readLong(StringResources.preference_data_date_key, 0L));

        deviceType = readString(StringResources.preference_device_type_key,
                res.getString(StringResources.preference_device_type));

        // Stored as an int, but the default comes from a string resource parsed to int. A
        // non-numeric resource throws here even when a value is stored, because the default is
        // built first.
        gpsDesiredAccuracy = readInt(
                    StringResources.preference_gps_desired_accuracy_key,
                    Integer.parseInt(res.getString(StringResources.preference_gps_desired_accuracy)));

        gpsLockTimeout = readInt(
                    StringResources.preference_gps_lock_timeout_key,
                    Integer.parseInt(res.getString(StringResources.preference_gps_lock_timeout)));

        // A stored value such as "abc" falls back to the parsed resource default instead of
        // failing the whole load. The resource itself must still parse.
        try {
            gpsUpdateInterval = Integer.parseInt(
                    readString(StringResources.preference_gps_update_interval_key,
                    res.getString(StringResources.preference_gps_update_interval)));
        } catch (NumberFormatException e) {
            gpsUpdateInterval = Integer.parseInt(
                    res.getString(StringResources.preference_gps_update_interval));
        }

        useGridViewEditing = readBoolean(
                    StringResources.preference_use_gridview_editing_key,
                    res.getBoolean(BoolRes.preference_use_gridview_editing));

        gridViewEditIncrementMin = readInt(
                    StringResources.preference_gridview_edit_increment_min_key,
                    res.getInteger(Integers.preference_gridview_edit_increment_min));

        includeAccelerationData = readBoolean(
                    StringResources.preference_include_acceleration_data_key,
                    res.getBoolean(BoolRes.preference_include_acceleration_data));

        includeBatteryLevelData = readBoolean(
                    StringResources.preference_include_battery_level_data_key,
                    res.getBoolean(BoolRes.preference_include_battery_level_data));

        includeGeocodedLocationData = readBoolean(
                    StringResources.preference_include_geocoded_location_data_key,
                    res.getBoolean(BoolRes.preference_include_geocoded_location_data));

        includeWirelessNetworkData = readBoolean(
                    StringResources.preference_include_wireless_network_data_key,
                    res.getBoolean(BoolRes.preference_include_wireless_network_data));

        keepScreenOn = readBoolean(
                    StringResources.preference_keep_screen_on_key,
                    res.getBoolean(BoolRes.preference_keep_screen_on));

        showCameraActivity = readBoolean(
                    StringResources.preference_show_camera_key,
                    res.getBoolean(BoolRes.preference_show_camera_activity));

        serverControlsSettings = readBoolean(
                    StringResources.preference_server_controls_settings_key,
                    res.getBoolean(BoolRes.preference_server_controls_settings));

        serverPasswordChange = readBoolean(
                    StringResources.preference_server_password_changed_key,
                    res.getBoolean(BoolRes.preference_server_password_changed));

        showAlertsActivity = readBoolean(
                    StringResources.preference_show_alerts_key,
                    res.getBoolean(BoolRes.preference_show_alert_activity));

        showAssetsActivity = readBoolean(
                    StringResources.preference_show_assets_key,
                    res.getBoolean(BoolRes.preference_show_asset_activity));

        showCommandAlkonActivity = readBoolean(
                    StringResources.preference_show_command_alkon_key,
                    res.getBoolean(BoolRes.preference_show_command_alkon_activity));

        showDebuggingFeatures = readBoolean(
                    StringResources.preference_show_debugging_features_key,
                    res.getBoolean(BoolRes.preference_show_debugging_features));

        showDriverLogs = readBoolean(
                    StringResources.preference_show_driverlogs_key,
                    res.getBoolean(BoolRes.preference_show_driverlogs_activity));

        showAllEvents = readBoolean(
                    StringResources.preference_show_all_events_key,
                    res.getBoolean(BoolRes.preference_show_all_events));

        showInspActivity = readBoolean(
                    StringResources.preference_show_insp_key,
                    res.getBoolean(BoolRes.preference_show_insp_activity));

        showJobSiteActivity = readBoolean(
                    StringResources.preference_show_jobsite_key,
                    res.getBoolean(BoolRes.preference_show_jobsite_activity));

        showLocationActivity = readBoolean(
                    StringResources.preference_show_location_key,
                    res.getBoolean(BoolRes.preference_show_location_activity));

        showMapActivity = readBoolean(
                    StringResources.preference_show_map_key,
                    res.getBoolean(BoolRes.preference_show_map_activity));

        showMileageActivity = readBoolean(
                    StringResources.preference_show_mileage_key,
                    res.getBoolean(BoolRes.preference_show_mileage_activity));

        showPanicActivity = readBoolean(
                    StringResources.preference_show_panic_key,
                    res.getBoolean(BoolRes.preference_show_panic_activity));

        showPersonalConveyance = readBoolean(
                    StringResources.preference_show_personal_conveyance_key,
                    res.getBoolean(BoolRes.preference_show_personal_conveyance));

        shouldPerformIntrastateCheck = readBoolean(
                    StringResources.preference_should_perform_intrastate_check_key,
                    res.getBoolean(BoolRes.preference_should_perform_intrastate_check));

        showWorkOrderActivity = readBoolean(
                    StringResources.preference_show_workorder_key,
                    res.getBoolean(BoolRes.preference_show_workorder_activity));

        showYardMoves = readBoolean(
                    StringResources.preference_show_yard_moves_key,
                    res.getBoolean(BoolRes.preference_show_yard_moves));

        showDeleteEquipment = readBoolean(
                    StringResources.preference_delete_equipment_key,
                    res.getBoolean(BoolRes.preference_delete_equipment));

        // Unlike the other flags, the default comes from the account: the flag follows
        // HosAccountProperties until a value is stored under this key.
        showManageEquipment = readBoolean(StringResources.preference_manage_equipment_key, acctPropUtils.isDriverManageEquipmentAllowed());

        stayAwake = readBoolean(
                    StringResources.preference_stay_awake_key,
                    res.getBoolean(BoolRes.preference_stay_awake));

        // The default is MIDNIGHT's text, so a missing key gives 00:00. Stored text that
        // LocalTime.parse rejects throws IllegalArgumentException from the load.
        startTimeOfDay = LocalTime.parse(readString(
                    StringResources.key_prefs_start_time_of_day,
                    LocalTime.MIDNIGHT.toString()));

        trackingOn = readBoolean(
                    StringResources.preference_tracking_on_key,
                    res.getBoolean(BoolRes.preference_tracking_on));

        // EnumUtils.getEnum matches constant names exactly. A stored or resource name that matches
        // no constant, including one that differs only in case, gives MILES instead of throwing.
        // The same fallback rule covers the other enum reads below, each with its own default
        // constant.
        odometerUnits = (OdometerUnits) EnumUtils.getEnum(OdometerUnits.class,
                readString(
                    StringResources.preference_unit_of_distance_key,
                    res.getString(StringResources.preference_unit_of_distance)),
                    OdometerUnits.MILES);

        use34HourRestart = readBoolean(
                    StringResources.preference_use_34hour_restart_key,
                    res.getBoolean(BoolRes.preference_use_34hour_restart));

        lockScreenStyle = (LockScreenStyle) EnumUtils.getEnum(LockScreenStyle.class,
                readString(
                    StringResources.preference_lock_screen_style_key,
                    res.getString(StringResources.preference_lock_screen_style)),
                    LockScreenStyle.CLOCKS);

        alertOnLockScreen = (AlertOnLockScreen) EnumUtils
                .getEnum(AlertOnLockScreen.class, readString(
                        StringResources.preference_alert_on_lock_screen_key,
                        res.getString(StringResources.preference_alert_on_lock_screen)),
                    AlertOnLockScreen.ALERT_2_HOUR);

        // Like applicationUpdateInterval, this is a stored string parsed with no fallback.
        // setVbusUpdateInterval writes it back with String.valueOf, so values this class writes
        // always parse.
        vbusUpdateInterval = Integer.parseInt(
                readString(StringResources.preference_vbus_save_interval_key,
                res.getString(StringResources.preference_vbus_save_interval)));
        vbusDataSyncEnabled = readBoolean(
                StringResources.preference_vbus_data_sync_enabled_key,
                res.getBoolean(BoolRes.preference_vbus_data_sync_enabled));

        workOrderDisplayAllDays = readBoolean(
                StringResources.preference_workorder_display_all_days_key,
                res.getBoolean(BoolRes.preference_workorder_display_all_days));

        workOrderDisplayAllUsers = readBoolean(
                StringResources.preference_workorder_display_all_users_key,
                res.getBoolean(BoolRes.preference_workorder_display_all_users));

        workOrderDisplayClosed = readBoolean(
                StringResources.preference_workorder_display_closed_key,
                res.getBoolean(BoolRes.preference_workorder_display_closed_workorders));

        debugCommandAlkon = readBoolean(
                StringResources.preference_debug_command_alkon_key,
                res.getBoolean(BoolRes.preference_debug_command_alkon));

        discardInvalidFacts = readBoolean(
                StringResources.preference_discard_invalid_facts_key,
                res.getBoolean(BoolRes.preference_discard_invalid_facts));

        logUncaughtExceptions = readBoolean(
                StringResources.preference_debug_log_uncaught_exceptions_key,
                res.getBoolean(BoolRes.preference_debug_log_uncaught_exceptions));

        lockScreenDisabled = readBoolean(
                StringResources.preference_disable_lock_screen_key,
                res.getBoolean(BoolRes.preference_disable_lock_screen));

        editDrivingTimeEnabled = readBoolean(
                StringResources.preference_enable_edit_driving_time_key,
                res.getBoolean(BoolRes.preference_enable_edit_driving_time));

        // Free-text fields such as remarks, signatures and addresses default to the empty string
        // literal, so their getters return "" rather than null when nothing is stored.
        exceptionRemarks = readString(StringResources.key_prefs_hos_exception_remarks,
                "");

        // The whole exception set comes from one stored string. The parsing rules, and what an
        // empty string yields, belong to HosException.parseExceptions.
        hosExceptions = HosException.parseExceptions(
                    readString(StringResources.key_prefs_hos_exceptions,
                    res.getString(StringResources.key_prefs_exceptions_default)));

        driverSignature = readString(StringResources.key_prefs_driver_signature,
                "");

        exemptDriver = readBoolean(StringResources.key_prefs_exempt_driver, false);

        homeTerminalCity = readString(
                    StringResources.key_prefs_home_terminal_city,
                    "");

        homeTerminalState = readString(StringResources.key_prefs_home_terminal_state,
                    "");

        homeTerminalStreet = readString(
                    StringResources.key_prefs_home_terminal_street,
                    "");

        homeTerminalZip = readString(StringResources.key_prefs_home_terminal_zipcode,
                    "");

        // The resource default covers a missing key. The isEmpty check below also covers a key
        // stored as empty, which would otherwise reach forID as an empty id.
        String timeZoneId = readString(
                StringResources.key_prefs_home_terminal_timezone,
                res.getString(StringResources.key_prefs_home_terminal_timezone_default));
        if (TextUtils.isEmpty(timeZoneId)) {
            timeZoneId = res.getString(
                    StringResources.key_prefs_home_terminal_timezone_default);
        }
        // Joda throws IllegalArgumentException for an id it does not know, so a bad stored zone id
        // fails the load. Unlike the setter, this does not change the Joda default zone.
        homeTerminalTimeZone = DateTimeZone.forID(timeZoneId);


        // The account carrier is only a default: once setSelectedCarrier stores a value, that
        // value wins over the account on every later load. The main office fields below follow the
        // same rule.
        carrier = readString(StringResources.key_prefs_carrier, acctPropUtils.getCarrier());

        carrierUsDotNumber = readString(
                    StringResources.key_prefs_carrier_us_dot_number,
                    acctPropUtils.getCarrierUsDotNumber());

        mainOfficeCity = readString(
                    StringResources.key_prefs_main_office_city,
                    acctPropUtils.getMainOfficeCity());

        mainOfficePhone = readString(
                    StringResources.key_prefs_main_office_phone,
                    acctPropUtils.getMainOfficePhone());

        mainOfficeState = readString(
                    StringResources.key_prefs_main_office_state,
                    acctPropUtils.getMainOfficeState());

        mainOfficeStreet = readString(
                    StringResources.key_prefs_main_office_street,
                    acctPropUtils.getMainOfficeStreet());

        mainOfficeZip = readString(
                    StringResources.key_prefs_main_office_zipcode,
                    acctPropUtils.getMainOfficeZip());

        // Falls back to PROPERTY when the stored or resource name matches no Cargo constant.
        cargo = (Cargo) EnumUtils.getEnum(Cargo.class, readString(
                    StringResources.key_prefs_cargo,
                    res.getString(StringResources.key_prefs_cargo_default)),
                    Cargo.PROPERTY);

        mechanicSignature = readString(
                StringResources.key_prefs_mechanic_signature,
                "");

        offRoad = readBoolean(StringResources.key_prefs_off_road, false);


        tollRoad = readBoolean(StringResources.key_prefs_toll_road, false);

        personalConveyance = readBoolean(StringResources.key_prefs_personal_use, false);

        // Country drives getCycle and setCycle, which pick the US cycle only for Country.USA. An
        // unmatched name gives USA.
        country = (Country) EnumUtils.getEnum(Country.class, readString(
                    StringResources.key_prefs_country,
                    res.getString(StringResources.key_prefs_country_default)),
                    Country.USA);

        shipmentDocsManifest = readString(
                    StringResources.key_prefs_shipping_docs_manifest,
                    "");

        shippingDocsShipperCommodity = readString(
                StringResources.key_prefs_shipping_docs_shipper_commodity,
                "");

        yardMoves = readBoolean(StringResources.key_prefs_yard_moves, false);

        pdfReceiverEmail = readString(
                StringResources.key_prefs_pdf_receiver_email,
                res.getString(StringResources.empty_string));

        // These two ids default to -1 and have no getter or setter in this class.
        lastSelectedTrailerFromServerId = readLong(
                StringResources.key_prefs_trailer_form_server_id,
                -1L);

        lastSelectedVehicleFormServerId = readLong(
                StringResources.key_prefs_vehicle_form_server_id,
                -1L);

        // Both cycles are kept whatever the country is, each with its own key and fallback
        // constant, so switching country brings back the other country's last cycle.
        cycleCan = (Cycle) EnumUtils.getEnum(Cycle.class,
                readString(StringResources.key_prefs_cycle_ca,
                res.getString(StringResources.key_prefs_cycle_ca_default)),
                Cycle.Can70hr7daysSouth);

        cycleUsa = (Cycle) EnumUtils.getEnum(Cycle.class,
                readString(StringResources.key_prefs_cycle_usa,
                res.getString(StringResources.key_prefs_cycle_usa_default)),
                Cycle.US70hr8days);

        // Defaults to true, unlike most literal-default flags here, which default to false.
        canUseOffDutyDeferral = readBoolean(
                StringResources.key_prefs_can_use_off_duty_deferral,
                true);

        trailerAssetId = readLong(StringResources.key_prefs_trailer_asset_id, -1L);
        vehicleAssetId = readLong(StringResources.key_prefs_vehicle_asset_id, -1L);

        showReferral = readBoolean(
                StringResources.preference_show_referral,
                true);

        showRatingPop = readBoolean(
                StringResources.preference_show_rating_pop,
                true);

        // The null default separates a missing key, which leaves the list unchanged, from a stored
        // empty string, which is parsed into an empty list.
        final String attachedTrailerIds = readString(StringResources.key_prefs_attached_trailer_ids, null);

        if (attachedTrailerIds != null) {
            // comma-separated list; entries that are not plain digits are skipped
            final Iterable entries = StringsKt
                    .split(attachedTrailerIds, new String[]{","}, false, 0);

            // Keeps only entries that are all ASCII digits. For "12,abc,7,,-3" the split gives
            // five parts and only "12" and "7" survive, because empty parts and signs fail the
            // pattern.
            final Collection digitEntries = new ArrayList();

            for (Object entry : entries) {
                // A new Regex is compiled for each entry. The anchors require the whole entry to
                // be digits, so " 7" with a space is dropped.
                if (new Regex("^[0-9]+$").matches((String) entry)) {
                    digitEntries.add(entry);
                }
            }

            // Sized from the number of kept entries, with 10 used only when the size is not known.
            final Collection<Long> trailerIds =
                    new ArrayList<Long>(CollectionsKt.collectionSizeOrDefault(digitEntries, 10));

            for (final Object entry : digitEntries) {
                // The pattern allows digit strings longer than a long can hold, so an entry such
                // as twenty nines throws NumberFormatException out of the load.
                trailerIds.add(Long.parseLong((String) entry));
            }

            // For the example above the result is [12, 7]. Duplicates and order are kept as
            // stored.
            attachedTrailerAssetIds = (List) trailerIds;
        }
    }

    @Override
    public long getUserServerId() {
        return userServerId;
    }

    @Override
    public String getUsername() {
        return username;
    }

    @Override
    public int getApplicationUpdateInterval() {
        return applicationUpdateInterval;
    }

    @Override
    public List<Long> getAttachedTrailerAssetIds() {
        return attachedTrailerAssetIds;
    }

    @Override
    public void setAttachedTrailerAssetIds(final List<Long> list) {

        // The list is kept by reference before it is saved, so later changes the caller makes to
        // it show up in the getter but are not persisted.
        attachedTrailerAssetIds = list;
        // Joins with commas and no prefix or postfix. A limit of -1 means nothing is cut off, so
        // [12, 7] is stored as "12,7". An empty list is stored as "", which loadPreferences reads
        // back as an empty list.
        final String joined = CollectionsKt.joinToString(attachedTrailerAssetIds, ",", "", "", -1, "...", (Function1) null);
        writeString( StringResources.key_prefs_attached_trailer_ids, joined);
    }

    @Override
    public boolean getAutoLoadTrackingOn() {
        return autoLoadTrackingOn;
    }

    @Override
    public Cargo getCargo() {
        return cargo;
    }

    @Override
    public void setCargo(final Cargo cargo) {
        // The Kotlin Intrinsics check throws at once on a null argument, before the field or store
        // changes. Every setter that uses it keeps this order: check, assign, write.
        Intrinsics.checkParameterIsNotNull(cargo, "cargo");
        this.cargo = cargo;
        writeString(StringResources.key_prefs_cargo, cargo.name());
    }

    @Override
    public String getCarrier() {
        return carrier;
    }

    @Override
    public void setSelectedCarrier(final String carrier) {
        this.carrier = carrier;
        writeString(StringResources.key_prefs_carrier, carrier);
    }

    @Override
    public String getCarrierUsDotNumber() {
        return carrierUsDotNumber;
    }

    @Override
    public void setSelectedCarrierUsDotNumber(final String carrierUsDotNumber) {
        this.carrierUsDotNumber = carrierUsDotNumber;
        writeString(StringResources.key_prefs_carrier_us_dot_number, carrierUsDotNumber);
    }

    @Override
    public String getCdlNumber() {
        return cdlNumber;
    }

    @Override
    public String getCdlIssuingState() {
        return cdlIssuingState;
    }

    @Override
    public Country getCountry() {
        return country;
    }

    @Override
    public void setCountry(final com.solnonia.model.impl.Country country) {
        Intrinsics.checkParameterIsNotNull(country, "country");
        this.country = country;
        writeString(StringResources.key_prefs_country, country.name());
    }

    @Override
    public Cycle getCycle() {
        // Only Country.USA picks the US cycle; any other country gets the Canadian cycle.
        return Intrinsics.areEqual(country, Country.USA) ? getCycleUsa() : getCycleCan();
    }

    @Override
    public void setCycle(final com.solnonia.model.impl.Cycle cycle) {
        Intrinsics.checkParameterIsNotNull(cycle, "cycle");

        // Writes to whichever cycle the current country selects, so calling setCountry after
        // setCycle can leave the new country with its old cycle. Set the country first.
        if (Intrinsics.areEqual(country, Country.USA)) {
            setCycleUsa(cycle);
        } else {
            setCycleCan(cycle);
        }
    }

    @Override
    public Cycle getCycleCan() {
        return cycleCan;
    }

    @Override
    public void setCycleCan(final com.solnonia.model.impl.Cycle cycle) {
        Intrinsics.checkParameterIsNotNull(cycle, "cycleCan");
        cycleCan = cycle;
        writeString(StringResources.key_prefs_cycle_ca, cycle.name());
    }

    @Override
    public Cycle getCycleUsa() {
        return cycleUsa;
    }

    @Override
    public void setCycleUsa(final com.solnonia.model.impl.Cycle cycle) {
        Intrinsics.checkParameterIsNotNull(cycle, "cycleUsa");
        cycleUsa = cycle;

        writeString(StringResources.key_prefs_cycle_usa, cycle.name());
    }

    @Override
    public DateTime getDataDate() {
        // Each call to the current-day branch works out midnight again, so the value moves on when
        // the day changes with no reload. The other branch returns a new DateTime at the stored
        // instant.
        return useDataDateCurrentDay
                ? DateTime.now().withTime(0, 0, 0, 0)
                : new DateTime(dataDate);
    }

    @Override
    public boolean getDiscardInvalidFacts() {
        return discardInvalidFacts;
    }

    @Override
    public void setDiscardInvalidFacts(final boolean value) {
        discardInvalidFacts = value;
        writeBoolean(StringResources.preference_discard_invalid_facts_key, value);
    }

    @Override
    public boolean getDebugCommandAlkon() {
        return debugCommandAlkon;
    }

    @Override
    public void setDebugCommandAlkon(final boolean value) {
        debugCommandAlkon = value;
        writeBoolean(StringResources.preference_debug_command_alkon_key, value);
    }

    @Override
    public String getDeviceType() {
        return deviceType;
    }

    @Override
    public String getDriverSignature() {
        return driverSignature;
    }

    @Override
    public void setDriverSignature(final String signature) {
        Intrinsics.checkParameterIsNotNull(signature, "driverSignature");
        driverSignature = signature;
        writeString(StringResources.key_prefs_driver_signature, signature);
    }

    @Override
    public boolean getEditDrivingTimeEnabled() {
        return editDrivingTimeEnabled;
    }

    @Override
    public void setEditDrivingTimeEnabled(final boolean value) {
        editDrivingTimeEnabled = value;
        writeBoolean(StringResources.preference_enable_edit_driving_time_key, value);
    }

    @Override
    public boolean getExemptDriver() {
        return exemptDriver;
    }

    @Override
    public int getGpsDesiredAccuracy() {
        return gpsDesiredAccuracy;
    }

    @Override
    public void setGpsDesiredAccuracy(final int value) {
        gpsDesiredAccuracy = value;
        writeInt(StringResources.preference_gps_desired_accuracy_key, value);
    }

    @Override
    public int getGpsLockTimeout() {
        return gpsLockTimeout;
    }

    @Override
    public void setGpsLockTimeout(final int value) {
        gpsLockTimeout = value;
        writeInt(StringResources.preference_gps_lock_timeout_key, value);
    }

    @Override
    public int getGpsUpdateInterval() {
        return gpsUpdateInterval;
    }

    @Override
    public void setGpsUpdateInterval(final int value) {
        gpsUpdateInterval = value;

        // Written as a string, not an int, because loadPreferences reads this key with readString
        // and parses it.
        writeString(StringResources.preference_gps_update_interval_key,
                String.valueOf(value));
    }

    @Override
    public boolean getUseGridViewEditing() {
        return useGridViewEditing;
    }

    @Override
    public void setUseGridViewEditing(final boolean value) {
        useGridViewEditing = value;
        writeBoolean(StringResources.preference_use_gridview_editing_key, value);
    }

    @Override
    public int getGridViewEditIncrementMin() {
        return gridViewEditIncrementMin;
    }

    @Override
    public void setGridViewEditIncrementMin(final int value) {
        gridViewEditIncrementMin = value;
        // Written as an int, to match the readInt that loadPreferences uses for this key.
        writeInt(
                StringResources.preference_gridview_edit_increment_min_key, value);
    }

    @Override
    public String getHomeTerminalAddress() {
        // Joins the four parts with single spaces. Empty parts leave extra spaces: an empty city
        // gives "1 Main  TX 78701" with a double space in the middle, which the trim below does
        // not remove.
        String address = getHomeTerminalStreet() + " " + getHomeTerminalCity() + " " + getHomeTerminalState() + " " + getHomeTerminalZip();

        // trims characters <= ' ' from both ends
        int end = address.length() - 1;
        boolean startFound = false;
        int start = 0;

        // One loop trims both ends: it first moves start past leading characters at or below 32,
        // then moves end back past trailing ones. For " Austin TX " start ends at 1 and end at 9,
        // giving "Austin TX".
        while (start <= end) {
            boolean isWhitespace;
            if (startFound) {
                isWhitespace = (((int) address.charAt(end)) <= 32);
            } else {
                isWhitespace = (((int) address.charAt(start)) <= 32);
            }
            if (!startFound) {
                if (!isWhitespace) {
                    startFound = true;
                } else {
                    start++;
                }
            } else if (!isWhitespace) {
                break;
            } else {
                --end;
            }
        }
        // When all four parts are empty the joined text is three spaces. start runs to 3 while end
        // stays at 2, so the result is the empty string.
        return address.subSequence(start, end + 1).toString();
    }

    @Override
    public String getHomeTerminalCity() {
        return homeTerminalCity;
    }

    @Override
    public void setHomeTerminalCity(final String homeTerminalCity) {
        Intrinsics.checkParameterIsNotNull(homeTerminalCity, "homeTerminalCity");
        this.homeTerminalCity = homeTerminalCity;
        writeString(StringResources.key_prefs_home_terminal_city, homeTerminalCity);
    }

    @Override
    public String getHomeTerminalState() {
        return homeTerminalState;
    }

    @Override
    public void setHomeTerminalState(final String homeTerminalState) {
        Intrinsics.checkParameterIsNotNull(homeTerminalState, "homeTerminalState");
        this.homeTerminalState = homeTerminalState;
        writeString(StringResources.key_prefs_home_terminal_state, homeTerminalState);
    }

    @Override
    public String getHomeTerminalStreet() {
        return homeTerminalStreet;
    }

    @Override
    public void setHomeTerminalStreet(final String homeTerminalStreet) {
        Intrinsics.checkParameterIsNotNull(homeTerminalStreet, "homeTerminalStreet");
        this.homeTerminalStreet = homeTerminalStreet;
        writeString(StringResources.key_prefs_home_terminal_street, homeTerminalStreet);
    }

    @Override
    public DateTimeZone getHomeTerminalTimeZone() {
        return homeTerminalTimeZone;
    }

    @Override
    public void setHomeTerminalTimeZone(final DateTimeZone dateTimeZone) {
        Intrinsics.checkParameterIsNotNull(dateTimeZone, "homeTerminalTimeZone");
        this.homeTerminalTimeZone = dateTimeZone;

        // Joda's DateTimeZone.toString returns the zone id, so the stored text is what
        // DateTimeZone.forID reads back on the next load.
        writeString(
                StringResources.key_prefs_home_terminal_timezone,
                dateTimeZone.toString());

        // Changes the default zone for the whole JVM, which affects every later Joda object built
        // without an explicit zone, including the current-day midnight in getDataDate.
        DateTimeZone.setDefault(dateTimeZone);
    }

    @Override
    public String getHomeTerminalZip() {
        return homeTerminalZip;
    }

    @Override
    public void setHomeTerminalZip(final String homeTerminalZip) {
        Intrinsics.checkParameterIsNotNull(homeTerminalZip, "homeTerminalZip");
        this.homeTerminalZip = homeTerminalZip;
        writeString(StringResources.key_prefs_home_terminal_zipcode, homeTerminalZip);
    }

    @Override
    public EnumSet<HosException> getHosExceptions() {
        return hosExceptions;
    }

    @Override
    public void setHosExceptions(final EnumSet<HosException> hosExceptions) {
        Intrinsics.checkParameterIsNotNull(hosExceptions, "hosExceptions");
        this.hosExceptions = hosExceptions;

        // Saved as a single joined string, so loadPreferences can rebuild the set with
        // HosException.parseExceptions.
        writeString(StringResources.key_prefs_hos_exceptions, HosException.joinExceptions(hosExceptions));
    }

    @Override
    public boolean getIncludeAccelerationData() {
        return includeAccelerationData;
    }

    @Override
    public boolean getIncludeBatteryLevelData() {
        return includeBatteryLevelData;
    }

    @Override
    public boolean getIncludeGeocodedLocationData() {
        return includeGeocodedLocationData;
    }

    @Override
    public boolean getKeepScreenOn() {
        return keepScreenOn;
    }

    @Override
    public void setKeepScreenOn(final boolean value) {
        keepScreenOn = value;

        writeBoolean(StringResources.preference_keep_screen_on_key, value);
    }

    @Override
    public boolean getLogUncaughtExceptions() {
        return logUncaughtExceptions;
    }

    @Override
    public void setLogUncaughtExceptions(final boolean value) {
        logUncaughtExceptions = value;
        writeBoolean(
                StringResources.preference_debug_log_uncaught_exceptions_key,
                value);
    }

    @Override
    public LockScreenStyle getLockScreenStyle() {
        return lockScreenStyle;
    }

    @Override
    public void setLockScreenStyle(final LockScreenStyle lockScreenStyle) {
        Intrinsics.checkParameterIsNotNull(lockScreenStyle, "lockScreenStyle");
        this.lockScreenStyle = lockScreenStyle;
        writeString(StringResources.preference_lock_screen_style_key, lockScreenStyle.name());
    }

    @Override
    public AlertOnLockScreen getAlertOnLockScreen() {
        return alertOnLockScreen;
    }

    @Override
    public void setAlertOnLockScreen(final AlertOnLockScreen alertOnLockScreen) {
        Intrinsics.checkParameterIsNotNull(alertOnLockScreen, "alertOnLockScreen");
        this.alertOnLockScreen = alertOnLockScreen;
        writeString(StringResources.preference_alert_on_lock_screen_key, alertOnLockScreen.name());
    }

    @Override
    public boolean getLockScreenDisabled() {
        return lockScreenDisabled;
    }

    @Override
    public void setLockScreenDisabled(final boolean value) {
        lockScreenDisabled = value;
        writeBoolean(StringResources.preference_disable_lock_screen_key, value);
    }

    /**
     * Each read and write helper resolves the key from its resource id on every call and passes
     * the value or default to the store in the matching type. A key must always be read with the
     * same type it was written with.
     */
    private boolean readBoolean(int textResId, boolean defValue) {
        final String key = res.getString(textResId);
        return prefsDataStore.getBoolean(key, defValue);
    }

    private void writeBoolean(int textResId, boolean value) {
        final String key = res.getString(textResId);
        prefsDataStore.putBoolean(key, value);
    }

    private int readInt(int textResId, int defValue) {
        final String key = res.getString(textResId);
        return prefsDataStore.getInt(key, defValue);
    }

    private void writeInt(int textResId, int value) {
        final String key = res.getString(textResId);
        prefsDataStore.putInt(key, value);
    }

    private long readLong(int textResId, long defValue) {
        final String key = res.getString(textResId);
        return prefsDataStore.getLong(key, defValue);
    }

    /**
     * Used by the vehicle and trailer asset id setters, matching their readLong calls in
     * loadPreferences.
     */
    private void writeLong(int textResId, long value) {
        final String key = res.getString(textResId);
        prefsDataStore.putLong(key, value);
    }

    private String readString(int textResId, String defValue) {
        final String key = res.getString(textResId);
        return prefsDataStore.getString(key, defValue);
    }

    private void writeString(int textResId, String value) {
        final String key = res.getString(textResId);
        prefsDataStore.putString(key, value);
    }

    @Override
    public String getMechanicSignature() {
        return mechanicSignature;
    }

    @Override
    public void setMechanicSignature(final String mechanicSignature) {
        Intrinsics.checkParameterIsNotNull(mechanicSignature, "mechanicSignature");
        this.mechanicSignature = mechanicSignature;
        writeString(StringResources.key_prefs_mechanic_signature, mechanicSignature);
    }

    @Override
    public boolean getOffRoad() {
        return offRoad;
    }

    @Override
    public void setOffRoad(final boolean value) {
        offRoad = value;
        writeBoolean(StringResources.key_prefs_off_road, value);
    }

    @Override
    public boolean getPersonalConveyance() {
        return personalConveyance;
    }

    @Override
    public void setPersonalConveyance(final boolean value) {
        personalConveyance = value;
        writeBoolean(StringResources.key_prefs_personal_use, value);
    }

    @Override
    public String getPdfReceiverEmail() {
        return pdfReceiverEmail;
    }

    @Override
    public void setPdfReceiverEmail(final String pdfReceiverEmail) {
        Intrinsics.checkParameterIsNotNull(pdfReceiverEmail, "pdfReceiverEmail");
        this.pdfReceiverEmail = pdfReceiverEmail;
        writeString(StringResources.key_prefs_pdf_receiver_email, pdfReceiverEmail);
    }

    @Override
    public boolean getUseDataDateCurrentDay() {
        return useDataDateCurrentDay;
    }

    @Override
    public boolean getServerControlsSettings() {
        return serverControlsSettings;
    }

    /**
     * Only persists the flag. serverPasswordChange has no getter in this class.
     */
    @Override
    public void setServerPasswordChange(final boolean value) {
        serverPasswordChange = value;
        writeBoolean(StringResources.preference_server_password_changed_key, value);
    }

    @Override
    public String getShipmentDocsManifest() {
        return shipmentDocsManifest;
    }

    @Override
    public void setShipmentDocsManifest(final String shipmentDocsManifest) {
        Intrinsics.checkParameterIsNotNull(shipmentDocsManifest, "shipmentDocsManifest");
        this.shipmentDocsManifest = shipmentDocsManifest;
        writeString(StringResources.key_prefs_shipping_docs_manifest, shipmentDocsManifest);
    }

    @Override
    public String getShippingDocsShipperCommodity() {
        return shippingDocsShipperCommodity;
    }

    @Override
    public void setShippingDocsShipperCommodity(final String shippingDocsShipperCommodity) {
        Intrinsics.checkParameterIsNotNull(shippingDocsShipperCommodity, "shippingDocsShipperCommodity");
        this.shippingDocsShipperCommodity = shippingDocsShipperCommodity;
        // Empty-string defaults in loadPreferences and the non-null check here keep this field
        // from being null.
        writeString(StringResources.key_prefs_shipping_docs_shipper_commodity, shippingDocsShipperCommodity
        );
    }

    @Override
    public boolean getShowAlertsActivity() {
        return showAlertsActivity;
    }

    @Override
    public boolean getShowAssetsActivity() {
        return showAssetsActivity;
    }

    @Override
    public boolean getShowCameraActivity() {
        return showCameraActivity;
    }

    @Override
    public boolean getShowCommandAlkonActivity() {
        return showCommandAlkonActivity;
    }

    @Override
    public boolean getShowDebuggingFeatures() {
        return showDebuggingFeatures;
    }

    @Override
    public boolean getShowDriverLogs() {
        return showDriverLogs;
    }

    @Override
    public boolean getShowAllEvents() {
        return showAllEvents;
    }

    @Override
    public void setShowAllEvents(final boolean value) {
        showAllEvents = value;
        writeBoolean(StringResources.preference_show_all_events_key, value);
    }

    @Override
    public boolean getShowInspActivity() {
        return showInspActivity;
    }

    @Override
    public boolean getShowJobSiteActivity() {
        return showJobSiteActivity;
    }

    @Override
    public boolean getShowLocationActivity() {
        return showLocationActivity;
    }

    @Override
    public void setShowLocationActivity(final boolean value) {
        showLocationActivity = value;
        writeBoolean(StringResources.preference_show_location_key, value);
    }

    @Override
    public boolean getShowMapActivity() {
        return showMapActivity;
    }

    @Override
    public boolean getShowPanicActivity() {
        return showPanicActivity;
    }

    @Override
    public boolean getShowPersonalConveyance() {
        return showPersonalConveyance;
    }

    @Override
    public boolean getShouldPerformIntrastateCheck() {
        return shouldPerformIntrastateCheck;
    }

    @Override
    public void setShouldPerformIntrastateCheck(final boolean value) {
        shouldPerformIntrastateCheck = value;
        writeBoolean(StringResources.preference_should_perform_intrastate_check_key, value);
    }

    @Override
    public boolean getShowWorkOrderActivity() {
        return showWorkOrderActivity;
    }

    @Override
    public boolean getShowYardMoves() {
        return showYardMoves;
    }

    @Override
    public boolean getShowManageEquipment() {
        return showManageEquipment;
    }

    @Override
    public boolean getShowDeleteEquipment() {
        return showDeleteEquipment;
    }

    @Override
    public boolean getStayAwake() {
        return stayAwake;
    }

    @Override
    public LocalTime getStartTimeOfDay() {
        return startTimeOfDay;
    }

    @Override
    public void setStartTimeOfDay(final LocalTime localTime) {
        Intrinsics.checkParameterIsNotNull(localTime, "startTimeOfDay");
        startTimeOfDay = localTime;

        // Saved as the ISO text of the time, for example "05:30:00.000", which LocalTime.parse
        // accepts on the next load.
        writeString(
                StringResources.key_prefs_start_time_of_day,
                localTime.toString());
    }

    @Override
    public boolean getTollRoad() {
        return tollRoad;
    }

    @Override
    public void setTollRoad(final boolean value) {
        tollRoad = value;
        writeBoolean(StringResources.key_prefs_toll_road, value);
    }

    @Override
    public boolean getTrackingOn() {
        return trackingOn;
    }

    @Override
    public void setTrackingOn(final boolean value) {
        trackingOn = value;
        writeBoolean(StringResources.preference_tracking_on_key, value);
    }

    @Override
    public OdometerUnits getOdometerUnits() {
        return odometerUnits;
    }

    @Override
    public void setOdometerUnits(final OdometerUnits odometerUnits) {
        Intrinsics.checkParameterIsNotNull(odometerUnits, "odometerUnits");
        this.odometerUnits = odometerUnits;

        writeString(
                StringResources.preference_unit_of_distance_key,
                odometerUnits.name());
    }

    @Override
    public boolean getUse34HourRestart() {
        return use34HourRestart;
    }

    @Override
    public void setUse34HourRestart(final boolean value) {
        use34HourRestart = value;

        writeBoolean(StringResources.preference_use_34hour_restart_key, value);
    }

    @Override
    public boolean getYardMoves() {
        return yardMoves;
    }

    @Override
    public void setYardMoves(final boolean value) {
        yardMoves = value;
        writeBoolean(StringResources.key_prefs_yard_moves, value);
    }

    @Override
    public int getVbusUpdateInterval() {
        return vbusUpdateInterval;
    }

    @Override
    public void setVbusUpdateInterval(final int value) {
        vbusUpdateInterval = value;

        // Stored as a string so the Integer.parseInt in loadPreferences reads the same value back.
        writeString(StringResources.preference_vbus_save_interval_key,
                String.valueOf(value));
    }

    @Override
    public boolean getVbusDataSyncEnabled() {
        return vbusDataSyncEnabled;
    }

    @Override
    public boolean getWorkOrderDisplayAllUsers() {
        return workOrderDisplayAllUsers;
    }

    @Override
    public void setWorkOrderDisplayAllUsers(final boolean value) {
        workOrderDisplayAllUsers = value;
        writeBoolean(
                StringResources.preference_workorder_display_all_users_key,
                value);
    }

    @Override
    public boolean getWorkOrderDisplayClosed() {
        return workOrderDisplayClosed;
    }

    @Override
    public void setWorkOrderDisplayClosed(final boolean value) {
        workOrderDisplayClosed = value;
        writeBoolean(StringResources.preference_workorder_display_closed_key, value);
    }

    @Override
    public long getVehicleAssetId() {
        return vehicleAssetId;
    }

    @Override
    public void setVehicleAssetId(final long value) {
        vehicleAssetId = value;

        // A later load reads this with readLong under the same key, so the type here must stay
        // long.
        writeLong(StringResources.key_prefs_vehicle_asset_id, value);
    }

    @Override
    public long getTrailerAssetId() {
        return trailerAssetId;
    }

    @Override
    public void setTrailerAssetId(final long value) {
        trailerAssetId = value;

        writeLong(StringResources.key_prefs_trailer_asset_id, value);
    }

    @Override
    public boolean getCanUseOffDutyDeferral() {
        return canUseOffDutyDeferral;
    }

    @Override
    public void setCanUseOffDutyDeferral(final boolean value) {
        canUseOffDutyDeferral = value;

        writeBoolean(StringResources.key_prefs_can_use_off_duty_deferral, value);
    }

    @Override
    public boolean getShowReferral() {
        return showReferral;
    }

    @Override
    public void setShowReferral(final boolean value) {
        showReferral = value;

        writeBoolean(StringResources.preference_show_referral, value);
    }

    @Override
    public boolean getShowRatingPop() {
        return showRatingPop;
    }

    @Override
    public void setShowRatingPop(final boolean value) {
        showRatingPop = value;

        writeBoolean(StringResources.preference_show_rating_pop, value);
    }

    /**
     * Whether the dashboard asks for the vehicle on resume when none is selected. On unless stored
     * off.
     */
    @Override
    public boolean isSwitchEquipmentPrompt() {
        // Reads the store on every call instead of caching, so a value written elsewhere takes
        // effect without reload().
        return readBoolean(StringResources.preference_switch_equipment_prompt_key, true);
    }

    /**
     * Whether Canadian certify times are kept across a rules rebuild. Off unless stored on.
     */
    @Override
    public boolean isCertifyTimeTracked() {
        // Also uncached: each call goes to the store, and the false default applies until a value
        // is stored.
        return readBoolean(StringResources.preference_certify_time_tracked_key, false);
    }

    @Override
    public void addUserPrefChangeListener(final OnUserPreferenceChangeListener onUserPreferenceChangeListener) {
        Intrinsics.checkParameterIsNotNull(onUserPreferenceChangeListener, "userPrefChangeListener");
        // Registration is held by the store, not by this object, so a listener stays registered as
        // long as the store keeps it, whether or not this wrapper is reloaded.
        prefsDataStore.addListener(onUserPreferenceChangeListener);
    }

    @Override
    public void removeUserPrefChangeListener(final OnUserPreferenceChangeListener onUserPreferenceChangeListener) {
        Intrinsics.checkParameterIsNotNull(onUserPreferenceChangeListener, "userPrefChangeListener");
        // Must be passed the same listener object that was added for the store to find it.
        prefsDataStore.removeListener(onUserPreferenceChangeListener);
    }

    @Override
    public void setVehicleLastConnectTime(final long vehicleId, final String timeStamp) {
        Intrinsics.checkParameterIsNotNull(timeStamp, "timeStamp");
        // The key is the resource prefix with the vehicle id appended in decimal, so vehicle 42
        // uses the prefix followed by "42". Each vehicle has its own entry and none of them is
        // cached.
        String key = res.getString(StringResources.key_prefs_vehicle_last_connect_time) + vehicleId;
        prefsDataStore.putString(key, timeStamp);
    }

    @Override
    public String getVehicleLastConnectTime(final long vehicleId) {
        String key = res.getString(StringResources.key_prefs_vehicle_last_connect_time) + vehicleId;
        // The empty-string default means a vehicle that never connected returns "". The null check
        // below throws NullPointerException only if the store returns null for this key anyway.
        String timeStamp = prefsDataStore.getString(key, "");
        if (timeStamp == null) {
            Intrinsics.throwNpe();
        }
        return timeStamp;
    }

    @Override
    public long getLongPreference(final String key) {
        Intrinsics.checkParameterIsNotNull(key, "key");
        // Unlike the helpers above, the key is used as given, not resolved from a resource id, and
        // no default is passed here.
        return prefsDataStore.getLongPref(key);
    }
}
