package com.solnonia.vtlib.provider;

import android.net.Uri;
import android.provider.BaseColumns;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Holds only static members; each nested holder reads AUTHORITY while building its URIs, so
 * touching any holder first initializes this outer class and runs loadAuthority.
 */
public class VtContract {

    /**
     * Computed once at class initialization; every CONTENT_URI, FIELD_URI and JOIN_URI below
     * embeds this value, so changing it afterwards is not possible.
     */
    public static final String AUTHORITY = loadAuthority();

    /**
     * Returns the CONTENT_AUTHORITY value of the authority class when that class can be loaded and
     * the field read, otherwise the default set on the next line. Reflection lets this code
     * tolerate the class being absent, which a direct field reference could not. Example: if
     * loadClass throws ClassNotFoundException, the catch leaves the default untouched and it is
     * returned.
     */
    private static String loadAuthority() {
        // Default authority, kept unless every step of the reflective read below succeeds.
        String authority = "com.solnonia.vtlib.provider" + ".v1";

        try {
            // Loaded by fully qualified name through the class loader that loaded VtProvider; if
            // no such class is found, ClassNotFoundException is raised and caught below.
            final Class providerAuthorityClass = VtProvider.class.getClassLoader().loadClass("com.solnonia.vtlib.provider.VtProviderAuthority");
            // getDeclaredField finds only a field declared directly on that class, not an
            // inherited one; any other name raises NoSuchFieldException.
            Field contentAuthority = providerAuthorityClass.getDeclaredField("CONTENT_AUTHORITY");
            // A null target is valid when reading a static field; toString turns the stored object
            // into the authority string.
            authority = contentAuthority.get(null).toString();
        } catch (NoSuchFieldException | ClassNotFoundException | IllegalArgumentException | IllegalAccessException e) {
            // Keep the default authority if the build-specific class or field cannot be read
        }
        // Reached either with the reflected value or, after one of the caught exceptions, with the
        // default.
        return authority;
    }

    /**
     * Adds nothing to BaseColumns; holders implement it to inherit the _ID and _COUNT constants.
     */
    public interface VtColumns extends BaseColumns {}

    /**
     * Also empty; four holders implement it alongside VtColumns, and all four declare the same
     * seven-entry column set.
     */
    public interface MediaColumns extends BaseColumns {}

    /**
     * Abstract with no abstract members, so it cannot be instantiated and serves only as a
     * namespace for its constants.
     */
    public static abstract class AssetDtcData implements VtColumns {

        /**
         * Built when this holder class first initializes, using AUTHORITY as resolved by then.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/asset_dtc_data");

        /**
         * The trailing index comments count list positions, but a HashSet keeps no order, so
         * iteration does not follow them; a repeated name would collapse to one entry without
         * error.
         */
        public static final Set<String> COLUMNS = Collections.unmodifiableSet(new HashSet<>(
                Arrays.asList(
                        _ID, // 0
                        "mobile_time",
                        "eld_time",
                        "user_id",
                        "asset_id",
                        "account_id", // 5
                        "vin",
                        "fuel_first",
                        "fuel_second",
                        "bus_type",
                        "err_codes", // 10
                        "direction",
                        "version",
                        "mil_on",
                        "longitude",
                        "latitude", // 15
                        "location",

                        "gps_locked",
                        "os_version"
                )));
    }

    /**
     * Columns mix snake_case and camelCase names such as physicalOdometerKm and isLive; set
     * membership is an exact, case-sensitive string match.
     */
    public static abstract class LocationEvent implements VtColumns {

        /**
         * The path segment is location_event_data, not the class name, so callers need this
         * constant rather than deriving the path.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/location_event_data");

        public static final Set<String> COLUMNS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
                _ID,
                "user_id",
                "last_mod_date",
                "rest_state",
                "server_id",
                "account_id",
                "location",
                "latitude",
                "longitude",
                "vin",
                "username",
                "distance_last_gps_km",
                "asset_id",
                "ifta_state",
                "gps_source",
                "regulation_mode",
                "event_time",
                "note",
                "physicalOdometerKm",
                "speed",
                "type",
                "isLive",
                "direction"
        )));
    }

    /**
     * Each row holds one name and its value, alongside the last_mod_date, rest_state and server_id
     * columns that many holders here repeat.
     */
    public static abstract class AccountProperty2 implements VtColumns {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/account_property");

        /**
         * Refers to _ID through BaseColumns explicitly; it is the same constant other holders
         * reach through VtColumns.
         */
        public static final Set<String> COLUMNS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
                BaseColumns._ID,
                "last_mod_date",
                "rest_state",
                "server_id",
                "name",
                "value"
        )));
    }

    /**
     * Marked deprecated, so references compile with a deprecation warning; its URI and column set
     * stay usable.
     */
    @Deprecated
    public static abstract class Zone2 implements VtColumns {

        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/zone");

        /**
         * shape_wkt and center_wkt are listed as plain names; the set records names only, not
         * column types or formats.
         */
        public static final Set<String> COLUMNS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
                BaseColumns._ID,
                "last_mod_date",
                "rest_state",
                "server_id",
                "title",
                "description",
                "shape_wkt",
                "center_wkt",
                "radius",
                "units"
        )));
    }

    /**
     * Implements both marker interfaces; _ID is inherited through both paths but is the same
     * BaseColumns constant, so no ambiguity arises.
     */
    public static abstract class MediaWorkorder implements VtColumns, MediaColumns {

        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/media_workorder");

        /**
         * count(*) as count is a SQL projection expression, not a column name; because set
         * membership is exact-string, only this spelling and spacing matches.
         */
        public static final Set<String> COLUMNS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
                BaseColumns._ID,
                "last_mod_date",
                "rest_state",
                "server_id",
                "absolute_path",
                "model_reference_id",
                "count(*) as count"
        )));
    }

    /**
     * Unlike Workorder, it has no last_mod_date, rest_state or server_id; its rows pair a
     * user_email with a workorder_id and check_in and check_out values.
     */
    public static abstract class WorkorderCheck implements VtColumns {

        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/workorder_check");

        public static final Set<String> COLUMNS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
                BaseColumns._ID,
                "check_in",
                "check_out",
                "user_email",
                "workorder_id"
        )));
    }

    public static abstract class Workorder implements VtColumns {

        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/workorder");
        /**
         * workorder_field is a sibling path of workorder, not a subpath under it.
         */
        public static final Uri FIELD_URI = Uri.parse("content://" + AUTHORITY + "/workorder_field");

        /**
         * Sixteen entries, _ID included; workorder-to-jobsite linkage appears here only as the
         * jobsite_id name.
         */
        public static final Set<String> COLUMNS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
                BaseColumns._ID,
                "last_mod_date",
                "rest_state",
                "server_id",
                "actual_start_time",
                "actual_stop_time",
                "complete_time",
                "comment",
                "description",
                "jobsite_id",
                "requested_start_time",
                "signature_filename",
                "total_time_worked",
                "user_id",
                "version_num",
                "view_timestamp"
        )));
    }

    /**
     * Declared concrete, unlike most holders here, so it can be instantiated, though an instance
     * carries no state beyond the inherited constants.
     */
    public static class VbusData2 implements VtColumns {

        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/vbus_data");
        /**
         * vbus_data_field is a separate top-level path, not a subpath of vbus_data.
         */
        public static final Uri FIELD_URI = Uri.parse("content://" + AUTHORITY + "/vbus_data_field");

        /**
         * Names are listed mostly alphabetically, but the HashSet ignores that order.
         */
        public static final Set<String> COLUMNS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
                _ID,
                "asset_id",
                "driver_history_id",
                "engine_coolant_temp",
                "engine_oil_pressure",
                "engine_speed_rpm",
                "engine_total_hours",
                "fuel_rate",
                "fuel_economy",
                "fuel_total_used",
                "last_mod_date",
                "high_res_odometer",
                "ignition",
                "latitude",
                "longitude",
                "rest_state",
                "odometer",
                "parking_brake",
                "pto_status",
                "seat_belt",
                "server_id",
                "throttle",
                "timestamp",
                "trip_odometer",
                "trans_current_gear",
                "user_id",
                "vehicle_speed",
                "vin"
        )));
    }

    /**
     * Carries the count(*) projection entry and, like WorkorderCheck, omits server_id and
     * rest_state.
     */
    public static abstract class LoggedInUser implements VtColumns {

        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/logged_in_user");

        public static final Set<String> COLUMNS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
                _ID,
                "email",
                "is_primary",
                "is_background_service",
                "count(*) as count"
        )));
    }

    /**
     * Each row stores its value in string_val with pref_type beside it; the set lists names only,
     * so how a value is converted is not defined here.
     */
    public static abstract class UserPreference2 implements VtColumns {

        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/user_preference");

        public static final Set<String> COLUMNS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
                _ID,
                "last_mod_date",
                "rest_state",
                "server_id",
                "key",
                "pref_type",
                "user_id",
                "string_val"
        )));
    }

    public static abstract class User2 implements VtColumns {

        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/user");

        /**
         * permissions is a single entry; nothing here splits or interprets it.
         */
        public static final Set<String> COLUMNS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
                BaseColumns._ID,
                "last_mod_date",
                "rest_state",
                "server_id",
                "email",
                "first_name",
                "last_name",
                "suffix",
                "permissions"
        )));
    }

    /**
     * Pairs raw and compressed lengths for both request and response, with start and end
     * timestamps per request.
     */
    public static abstract class RequestDataMetric2 implements VtColumns {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/request_data_metric");

        /**
         * Uses the column name user, while RequestMetric2 uses user_id, so a projection valid for
         * one set is not valid for the other.
         */
        public static final Set<String> COLUMNS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
                BaseColumns._ID,
                "user",
                "start_timestamp",
                "end_timestamp",
                "request_length",
                "compressed_request_length",
                "response_length",
                "compressed_response_length",
                "url"
        )));
    }

    public static abstract class RequestMetric2 implements VtColumns {

        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/request_metric");

        /**
         * Five entries with no last_mod_date, rest_state or server_id.
         */
        public static final Set<String> COLUMNS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
                BaseColumns._ID,
                "timestamp",
                "object_type",
                "user_id",
                "request_method"
        )));
    }

    /**
     * Deprecated like Zone2 and AssetEvent2; its constants remain usable with a compiler warning.
     */
    @Deprecated
    public static abstract class Mileage2 implements VtColumns {

        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/mileage");

        /**
         * is_recording, start_time and stop_time sit beside meters; no relation between them is
         * enforced by this set.
         */
        public static final Set<String> COLUMNS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
                BaseColumns._ID,
                "last_mod_date",
                "rest_state",
                "server_id",
                "is_recording",
                "meters",
                "start_time",
                "stop_time",
                "tag"
        )));
    }

    public static abstract class Jobsite implements VtColumns {

        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/jobsite");
        /**
         * jobsite_field is a sibling path of jobsite, not nested under it.
         */
        public static final Uri FIELD_URI = Uri.parse("content://" + AUTHORITY + "/jobsite_field");

        /**
         * Address parts (street, city, state, postal_code, country) are listed next to
         * full_address as separate entries.
         */
        public static final Set<String> COLUMNS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
                BaseColumns._ID,
                "last_mod_date",
                "rest_state",
                "server_id",
                "city",
                "country",
                "full_address",
                "image",
                "latitude",
                "longitude",
                "name",
                "note",
                "postal_code",
                "state",
                "street",
                "version_num"
        )));
    }

    public static abstract class Fact2 implements VtColumns {

        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/fact");
        /**
         * fact_field is a sibling top-level path.
         */
        public static final Uri FIELD_URI = Uri.parse("content://" + AUTHORITY + "/fact_field");
        /**
         * Unlike FIELD_URI, this path nests under the fact segment as fact/fact_join_fields, so it
         * has two path segments.
         */
        public static final Uri JOIN_URI = Uri.parse("content://" + AUTHORITY + "/fact/fact_join_fields");

        public static final Set<String> COLUMNS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
                BaseColumns._ID,
                "last_mod_date",
                "rest_state",
                "server_id",
                "asset_id",
                "asset_name",
                "event_time",
                "external_device_id",
                "latitude",
                "longitude"
        )));
    }

    public static abstract class EldMalfunction2 implements VtColumns {

        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/eld_malfunction");

        /**
         * References a driver history through driver_history_uuid, whereas VbusData2 and
         * DriverCalc2 use driver_history_id.
         */
        public static final Set<String> COLUMNS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
                BaseColumns._ID,

                "last_mod_date",
                "rest_state",
                "server_id",
                "version_num",
                "asset_id",
                "begin_timestamp",
                "description",
                "driver_history_uuid",
                "end_timestamp",
                "event_type",
                "user_id"
        )));
    }

    public static abstract class DvirPointToMedia implements VtColumns, MediaColumns {

        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/dvir_point_to_media");

        /**
         * Same seven entries as MediaWorkorder, including the count(*) projection.
         */
        public static final Set<String> COLUMNS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
                BaseColumns._ID,
                "last_mod_date",
                "rest_state",
                "server_id",
                "absolute_path",
                "model_reference_id",
                "count(*) as count"
        )));
    }

    /**
     * Despite the media name it implements only VtColumns and has its own columns (filename,
     * media, name) rather than the shared seven-entry set.
     */
    public static abstract class DvirMedia implements VtColumns {

        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/dvir_media");

        public static final Set<String> COLUMNS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
                BaseColumns._ID,
                "version_num",
                "server_id",
                "last_mod_date",
                "rest_state",
                "account_id",
                "filename",
                "media",
                "name"
        )));
    }

    public static abstract class DvirPoint2 implements VtColumns {

        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/dvir_point");
        /**
         * Nests under the dvir_point segment as dvir_point/dvir_point_joins.
         */
        public static final Uri JOIN_URI = Uri.parse("content://" + AUTHORITY + "/dvir_point/dvir_point_joins");

        /**
         * repaired, repair_comment and repair_order_number are listed independently; nothing here
         * ties one to another.
         */
        public static final Set<String> COLUMNS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
                BaseColumns._ID,

                "version_num",
                "server_id",
                "last_mod_date",
                "rest_state",

                "area_id",
                "comment",
                "type",
                "name",
                "order_index",
                "repair_comment",
                "repair_order_number",
                "repaired",
                "severity",
                "timestamp",
                "value"
        )));
    }

    public static abstract class DvirArea2 implements VtColumns {

        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/dvir_area");

        /**
         * dvir_form_id and media_id name other tables' keys only; no reference constraint is
         * expressed in this set.
         */
        public static final Set<String> COLUMNS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
                BaseColumns._ID,
                "version_num",
                "server_id",
                "last_mod_date",

                "rest_state",
                "dvir_form_id",
                "order_index",
                "media_id",
                "name"
        )));
    }

    /**
     * Shares the seven-entry media column set and implements MediaColumns as well.
     */
    public static abstract class DvirFormMediaMap implements VtColumns, MediaColumns {

        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/dvir_form_media_map");

        public static final Set<String> COLUMNS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
                BaseColumns._ID,
                "last_mod_date",
                "rest_state",
                "server_id",
                "absolute_path",
                "model_reference_id",
                "count(*) as count"
        )));
    }

    /**
     * Link rows that pair a dvir_id with a dvir_form_id, plus the shared version and state
     * columns.
     */
    public static abstract class DvirToDvirForm implements VtColumns {

        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/dvir_to_dvir_form");

        public static final Set<String> COLUMNS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
                BaseColumns._ID,
                "last_mod_date",
                "rest_state",
                "server_id",
                "version_num",
                "dvir_id",
                "dvir_form_id"
        )));

    }

    public static abstract class DvirForm2 implements VtColumns {

        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/dvir_form");

        /**
         * is_template sits beside equipment_id and user_id in the same set.
         */
        public static final Set<String> COLUMNS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
                BaseColumns._ID,

                "last_mod_date",
                "rest_state",
                "server_id",
                "user_id",
                "version_num",
                "equipment_id",
                "description",
                "is_template",
                "name"
        )));
    }

    /**
     * Has the same seven entries as the MediaColumns holders but implements only VtColumns, so
     * code that tests for MediaColumns would not match it.
     */
    public static abstract class DvirSignature2 implements VtColumns {

        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/dvir_signature");

        public static final Set<String> COLUMNS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
                BaseColumns._ID,
                "last_mod_date",
                "rest_state",
                "server_id",
                "absolute_path",
                "model_reference_id",
                "count(*) as count"
        )));
    }

    public static abstract class Dvir2 implements VtColumns {

        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/dvir");
        /**
         * Nests under the dvir segment as dvir/dvir_join_dvir_forms.
         */
        public static final Uri JOIN_URI = Uri.parse("content://" + AUTHORITY + "/dvir/dvir_join_dvir_forms");

        public static final Set<String> COLUMNS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
                BaseColumns._ID,
                "last_mod_date",
                "rest_state",
                "server_id",
                "user_id",
                "version_num",
                "account_id",
                "general_comments",
                "condition",
                "certify_message",
                "end_time",
                "inspection_type",
                "inspector_type",
                "location",
                "odometer_km",
                "signature_filename",
                "start_time",
                "status"
        )));
    }

    /**
     * Declared concrete, so it can be instantiated, though an instance carries no state.
     */
    public static class DriverHistory2 implements VtColumns {

        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/driver_history");
        /**
         * A single segment with uppercase JOIN, not a subpath of CONTENT_URI; its exact spelling
         * is what ends up in the URI.
         */
        public static final Uri JOIN_URI = Uri.parse("content://" + AUTHORITY + "/driver_history_JOIN_driver_history");

        /**
         * The largest set in this class; besides _ID it holds event, location, odometer and
         * edit-request names, the camelCase ignoredUserIds and the count(*) projection.
         */
        public static final Set<String> COLUMNS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
                BaseColumns._ID,
                "last_mod_date",
                "rest_state",
                "server_id",
                "version_num",
                "auto_event_end_timestamp",
                "asset_id",
                "certification_count",
                "certification_date",
                "data_check",
                "diagnostic_indicator",
                "distance_last_gps_km",
                "edit_reason_code",
                "engine_hours",
                "event_sequence_identifier",
                "event_time",
                "event_type",
                "ifta_state",
                "location",
                "latitude",
                "longitude",
                "malfunction_indicator",
                "note",
                "odometer_km",
                "record_origin",
                "record_status",
                "regulation_mode",
                "related_uuid",
                "shipping_docs_manifest_no",
                "trailer_numbers",
                "user_id",
                "username",
                "vin",
                "ignoredUserIds",
                "use_cycle_reset",

                "change_requested_by",
                "change_requested_by_name",
                "deleted_at",
                "driver_edit",
                "uuid",
                "valid_begin_time",
                "valid_end_time",
                "odometer_source",
                "physical_odometer_km",
                "vbus_odometer_km",

                "count(*) as count"
        )));
    }

    public static abstract class MediaDriverDailyDocument implements VtColumns, MediaColumns {

        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/media_driver_daily_document");

        /**
         * Same seven entries as the other MediaColumns holders.
         */
        public static final Set<String> COLUMNS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
                BaseColumns._ID,
                "last_mod_date",
                "rest_state",
                "server_id",
                "absolute_path",
                "model_reference_id",
                "count(*) as count"
        )));
    }

    public static abstract class DriverDailyDocument2 implements VtColumns {

        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/driver_daily_document");

        /**
         * Holds both document fields and fuel-related names (cost, fuel_type, liter, odometer_km)
         * in one set.
         */
        public static final Set<String> COLUMNS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
                _ID,
                "last_mod_date",
                "rest_state",
                "server_id",
                "user_id",

                "date_time",
                "driver_daily_id",
                "document_type",
                "note",
                "reference_number",
                "version_num",
                "address",
                "asset_id",
                "city",
                "country",
                "cost",
                "fuel_type",
                "liter",
                "odometer_km",
                "state"
        )));
    }

    /**
     * Declared concrete, unlike most holders, so it can be instantiated without effect.
     */
    public static class DriverCalc2 implements VtColumns {

        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/driver_calc");

        /**
         * Three reset timestamps (break, cycle, shift) are listed next to driver_history_id and
         * violations.
         */
        public static final Set<String> COLUMNS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
                _ID,
                "break_reset_timestamp",
                "cycle_reset_timestamp",
                "shift_reset_timestamp",

                "last_mod_date",
                "rest_state",
                "driver_history_id",
                "server_id",
                "user_id",
                "violations"
        )));
    }

    public static abstract class DriverDaily2 implements VtColumns {

        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/driver_daily");
        /**
         * The field path is daily_field, not driver_daily_field, so it does not follow the
         * CONTENT_URI segment.
         */
        public static final Uri FIELD_URI = Uri.parse("content://" + AUTHORITY + "/daily_field");

        /**
         * Only the first entry carries an index comment; set iteration order does not follow list
         * order anyway.
         */
        public static final Set<String> COLUMNS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
                _ID, // 0
                "last_mod_date",
                "rest_state",
                "server_id",
                "android_os_version",
                "android_software_version",
                "attached_trailers",
                "cargo",
                "carrier",
                "carrier_us_dot_num",
                "certified",
                "co_driver_name",
                "cycle_ca",
                "cycle_usa",
                "driver_email",
                "driver_name",
                "driver_phone",
                "exceptions",
                "exception_remarks",
                "time_zone",
                "home_terminal_address",
                "ios_os_version",
                "ios_software_version",
                "log_date",
                "main_office_address",
                "pdf_token",
                "shipping_docs_manifest_no",
                "shipping_docs_shipper_commodity",
                "trailer",
                "truck",
                "total_driving_hours",
                "total_on_duty_nd_hours",
                "total_off_duty_hours",
                "total_sleeper_hours",
                "total_waiting_well_site",
                "user_id",
                "username",
                "version_num"
        )));
    }

    public static abstract class DeviceManagerConnectionStatus2 implements VtColumns {

        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/device_manager_connection_status");

        /**
         * Each row spans begin_timestamp to end_timestamp with one connection_status; there is no
         * server_id or rest_state.
         */
        public static final Set<String> COLUMNS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
                _ID,
                "user_id",

                "begin_timestamp",
                "end_timestamp",
                "connection_status"
        )));
    }

    public static abstract class AssetStatus2 implements VtColumns {

        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/asset_status");

        /**
         * Totals are named with their units, total_engine_hours and total_odometer_km.
         */
        public static final Set<String> COLUMNS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
                BaseColumns._ID,
                "last_mod_date",
                "rest_state",
                "server_id",
                "asset_id",
                "event_time",
                "latitude",
                "longitude",
                "total_engine_hours",
                "total_odometer_km",
                "user_id"
        )));
    }

    /**
     * Deprecated; references compile with a deprecation warning, and its URI and columns remain
     * available.
     */
    @Deprecated
    public static abstract class AssetEvent2 implements VtColumns {

        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/asset_event");

        /**
         * Zone data appears here as zone_id, zone_name and zone_dir entries beside fact_id.
         */
        public static final Set<String> COLUMNS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
                BaseColumns._ID,
                "last_mod_date",
                "rest_state",
                "server_id",
                "asset_id",
                "asset_name",
                "date",
                "fact_id",
                "latitude",
                "longitude",
                "name",
                "type",
                "zone_dir",
                "zone_id",
                "zone_name"
        )));
    }

    /**
     * Declares six URIs: CONTENT_URI, three sibling top-level paths (asset_field, asset_to_form,
     * asset_visibility_set) and two joins nested under the asset segment.
     */
    public static abstract class Asset2 implements VtColumns {

        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/asset");
        public static final Uri FIELD_URI = Uri.parse("content://" + AUTHORITY + "/asset_field");
        /**
         * Nests under asset as asset/asset_join_fields, unlike FIELD_URI, which is a separate
         * top-level path.
         */
        public static final Uri JOIN_URI = Uri.parse("content://" + AUTHORITY + "/asset/asset_join_fields");

        public static final Uri FORM_URI = Uri.parse("content://" + AUTHORITY + "/asset_to_form");

        public static final Uri VISIBILITY_SET_URI = Uri.parse("content://" + AUTHORITY + "/asset_visibility_set");
        /**
         * Also nested under asset, as asset/asset_join_visibility_sets.
         */
        public static final Uri JOIN_VISIBILITY_SETS_URI = Uri.parse("content://" + AUTHORITY + "/asset/asset_join_visibility_sets");

        /**
         * Mixes snake_case names with camelCase portType and ends with the count(*) projection;
         * matching is exact-string.
         */
        public static final Set<String> COLUMNS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
                BaseColumns._ID,
                "version_num",
                "server_id",
                "last_mod_date",
                "rest_state",
                "asset_group",
                "asset_type",
                "deleted_at",
                "external_id",
                "external_url",
                "gps_source",
                "home_terminal_id",
                "image_url",
                "last_report",
                "last_fact",
                "license_plate",
                "license_plate_state",
                "name",
                "regulation_mode",
                "use_gps_odometer",
                "use_manual_engine_hours",
                "video_url",
                "vin",
                "portType",
                "odometer_offset_km",
                "count(*) as count"
        )));
    }
}
