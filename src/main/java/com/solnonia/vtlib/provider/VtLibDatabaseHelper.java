/*
 * Creates and migrates the local SQLite database "vtlib.db" as an SQLiteOpenHelper. Static helpers
 * build UNIQUE, PRIMARY KEY, FOREIGN KEY and CREATE INDEX fragments. These are joined with the
 * column-name constants into one CREATE string per table, and onCreate runs those strings,
 * splitting the ones that carry appended index statements. onUpgrade runs a chain of
 * version-guarded upgradeToNN steps that add columns, rewrite stored values or recreate tables,
 * then queues an expedited full sync for the primary logged-in account. onDowngrade drops and
 * rebuilds every table, and onOpen turns on foreign-key enforcement so the ON DELETE CASCADE
 * clauses take effect.
 */
package com.solnonia.vtlib.provider;

import android.accounts.Account;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.sync.model.SyncType;
import com.solnonia.vtlib.sync.syncadapter.SyncManager;
import com.solnonia.vtlib.sync.syncadapter.SyncRequest;

/**
 * Helper class for VtLib data model
 */
public class VtLibDatabaseHelper extends SQLiteOpenHelper {

    /**
     * Passed to SQLiteOpenHelper in the constructor. A stored version below it makes the framework
     * call onUpgrade with 57 as the target, and a stored version above it calls onDowngrade.
     * Raising it needs a matching guarded step in onUpgrade. New installs also need the same
     * change in the table strings that onCreate runs, because onCreate never calls the upgrade
     * steps.
     */
    private static final int CURRENT_DATABASE_VERSION = 57;

    /**
     * Builds a UNIQUE clause over the given column(s).
     */
    private static String uniqueClause(String... columns) {
        // Example: uniqueClause("log_date", "user_id") yields " UNIQUE(log_date, user_id)". The
        // leading space lets it follow the trailing comma of the previous column definition in the
        // table strings. With one column, as for asset_status, the result is just "
        // UNIQUE(asset_id)".
        StringBuilder name = new StringBuilder();
        name.append(" UNIQUE(");
        name.append(TextUtils.join(", ", columns));
        name.append(")");
        return name.toString();
    }

    /**
     * Joins with " ," rather than ", ", so primaryKeyClause("asset_id", "name") returns " PRIMARY
     * KEY (asset_id ,name)", which SQLite parses the same way. It is used for the name/value side
     * tables, so each owner row holds at most one value per name. A second insert with the same
     * pair hits a constraint conflict.
     */
    private static String primaryKeyClause(String... columns) {
        StringBuilder name = new StringBuilder();
        name.append(" PRIMARY KEY (");
        name.append(TextUtils.join(" ,", columns));
        name.append(")");
        return name.toString();
    }

    /**
     * Builds, for example, " FOREIGN KEY(asset_id) REFERENCES asset(_id) ON DELETE CASCADE".
     * Deleting a parent row then deletes every child row pointing at it, but only on connections
     * where foreign_keys is on. SQLite does not check at CREATE time that the referenced table
     * exists, so a table may point at one that onCreate builds later.
     */
    private static String foreignKeyClause(String columnName, String tableName, String columnPrimaryKey) {
        return new StringBuilder().append(" FOREIGN KEY").append("(").append(columnName).append(")")
                .append(" REFERENCES ").append(tableName).append("(").append(columnPrimaryKey).append(")")
                .append(" ON DELETE CASCADE").toString();
    }

    /**
     * Unlike the other helpers, returns a whole statement ending in ";", meant to be appended
     * after a table's closing ");". Example: indexClause("asset_idx", "asset", "server_id") gives
     * " CREATE INDEX asset_idx ON asset(server_id);". Any string that includes one must go through
     * execStatements, since execSQL runs one statement. Index names share one namespace in the
     * schema, so reusing a name fails when the second index is created.
     */
    private static String indexClause(String name, String tableName, String... indexTableColumnNames) {
        StringBuilder uniqueIndex = new StringBuilder();
        uniqueIndex.append(" CREATE INDEX ").append(name).append(" ON ").append(tableName)
                .append("(").append(TextUtils.join(", ", indexTableColumnNames)).append(");");
        return uniqueIndex.toString();
    }

    /**
     * Runs each ";"-separated statement of the given string in turn.
     */
    private static void execStatements(SQLiteDatabase db, String sql) {
        // The split is purely textual, so no statement may contain ";" inside a quoted literal;
        // the table strings here contain none. String.split drops trailing empty pieces, so the
        // extra ";" that factTable appends after its second index yields nothing. The trim check
        // catches whitespace-only pieces between separators.
        for (String statement : sql.split(";")) {
            if (!TextUtils.isEmpty(statement.trim())) {
                // Each piece is executed untrimmed. SQLite ignores the leading space that
                // indexClause puts before CREATE INDEX.
                db.execSQL(statement);
            }
        }
    }

    // Column names common to HOS and USER model objects
    private static final String COL_SERVERID = "server_id";
    /**
     * last_mod_date and rest_state, together with server_id, appear in most of the table
     * definitions below. upgradeTo41 and upgradeTo42 reset last_mod_date to 0 on every user row
     * and every asset row.
     */
    private static final String COL_LASTMOD = "last_mod_date";
    private static final String COL_RESTSTATE = "rest_state";

    // Model object ID
    private static final String COL_ID = "_id";
    /**
     * model_reference_id is the foreign key by which each file-path table points at its owning
     * row's _id, with cascading delete. The five file-path tables are media_driver_daily_document,
     * media_workorder, dvir_signature, dvir_form_media_map and dvir_point_to_media, and each has a
     * different owner table.
     */
    private static final String COL_MODEL_REF_ID = "model_reference_id";
    /**
     * version_num defaults to 1 in asset, dvir, dvir_form, dvir_to_dvir_form, dvir_area,
     * dvir_media, dvir_point, jobsite and workorder. It defaults to 0 in driver_daily,
     * driver_daily_document, driver_history and eld_malfunction. A row inserted without the column
     * starts at its table's default.
     */
    private static final String COL_VERSION = "version_num";
    private static final String COL_ABSOLUTE_PATH = "absolute_path";

    // Asset
    private static final String COL_ACCT_ID = "account_id";
    /**
     * date is a column in asset_event's definition here. upgradeTo39 also reads a date column from
     * driver_daily as the source it copies into log_date.
     */
    private static final String COL_DATE = "date";
    private static final String COL_MANIFEST_NUM = "shipping_docs_manifest_no";
    private static final String COL_SHIPPING_DOCUMENTS_SHIPPER_COMMODITY = "shipping_docs_shipper_commodity";
    private static final String COL_TRAILER_NUMBERS = "trailer_numbers";
    /**
     * driver_calc and vbus_data reference driver_history._id through this column with cascading
     * deletes. Removing a driver_history row therefore removes its calc and vehicle-bus rows.
     */
    private static final String COL_DRIVER_HISTORY_ID = "driver_history_id";
    /**
     * eld_malfunction links to a driver history row only by this text value, not by a foreign key.
     * Deleting that driver_history row therefore leaves the malfunction row in place.
     */
    private static final String COL_DRIVER_HISTORY_UUID = "driver_history_uuid";
    private static final String COL_CO_DRIVER_USER_IDS = "co_driver_user_ids";
    private static final String COL_CO_DRIVER_USERNAMES = "co_driver_usernames";
    private static final String COL_USERNAME = "username";
    /**
     * asset_id is a cascading foreign key to asset._id in asset_field, asset_visibility_set,
     * asset_to_form, driver_history, eld_malfunction and vbus_data. In asset_event, asset_status,
     * fact, driver_daily_document, device_manager_connection_status and location_event_data it is
     * a plain column, and those rows survive an asset delete.
     */
    private static final String COL_ASSET_ID = "asset_id";
    private static final String COL_ASSET_NAME = "asset_name";
    private static final String COL_ODOMETER_KM = "odometer_km";
    /**
     * Added to existing asset tables by upgradeTo50 and declared double. SQLite gives that
     * declared type REAL affinity, so numeric text written here is stored as a floating value.
     */
    private static final String COL_ODOMETER_OFFSET_KM = "odometer_offset_km";
    private static final String COL_FUEL_TYPE = "fuel_type";
    private static final String COL_ASSET_GROUP = "asset_group";
    private static final String COL_ASSET_TYPE = "asset_type";
    private static final String COL_DRIVER_EDIT = "driver_edit";
    private static final String COL_VISIBILITY_SET_ID = "visibility_set_id";
    private static final String COL_FORM_ID = "form_id";
    private static final String COL_IMAGE_URL = "image_url";
    private static final String COL_IMAGE = "image";
    private static final String COL_EXTERNAL_ID = "external_id";
    private static final String COL_LICENSE_PLATE = "license_plate";
    private static final String COL_LICENSE_PLATE_STATE = "license_plate_state";
    private static final String COL_REGULATION_MODE = "regulation_mode";
    private static final String COL_USE_GPS_ODOMETER = "use_gps_odometer";
    private static final String COL_USE_MANUAL_ENGINE_HOURS = "use_manual_engine_hours";
    private static final String COL_USE_CYCLE_RESET = "use_cycle_reset";
    private static final String COL_GPS_SOURCE = "gps_source";
    private static final String COL_ENGINE_HOURS = "engine_hours";
    private static final String COL_DELETED_AT = "deleted_at";
    private static final String COL_HOME_TERMINAL_ID = "home_terminal_id";
    private static final String COL_VIDEO_URL = "video_url";
    /**
     * Stored as portType, without the underscore used by the snake_case names around it.
     * upgradeTo54 adds it to existing asset tables.
     */
    private static final String COL_PORT_TYPE = "portType";
    private static final String COL_CARRIER = "carrier";
    private static final String COL_CARRIER_US_DOT_NUM = "carrier_us_dot_num";
    private static final String COL_CYCLE_USA = "cycle_usa";
    private static final String COL_CYCLE_CA = "cycle_ca";
    private static final String COL_HOME_TERMINAL_ADDRESS = "home_terminal_address";
    private static final String COL_MAIN_OFFICE_ADDRESS = "main_office_address";
    private static final String COL_TIME_ZONE = "time_zone";
    private static final String COL_CAN_OFF_DUTY_DEFERRAL = "can_off_duty_deferral";
    private static final String COL_START_TIME_OF_DAY = "start_time_of_day";
    private static final String COL_CO_DRIVER_NAME = "co_driver_name";
    private static final String COL_TRAILER = "trailer";
    private static final String COL_TRUCK = "truck";
    private static final String COL_CERTIFIED = "certified";
    private static final String COL_CARGO = "cargo";
    private static final String COL_EXCEPTIONS = "exceptions";
    private static final String COL_EXCEPTION_REMARKS = "exception_remarks";
    private static final String COL_ADDRESS = "address";
    private static final String COL_CITY = "city";
    private static final String COL_COUNTRY = "country";
    private static final String COL_ATTACHED_TRAILERS = "attached_trailers";
    private static final String COL_STATE = "state";
    private static final String COL_COST = "cost";
    private static final String COL_LITER = "liter";
    private static final String COL_CERTIFY_TIMESTAMP = "certify_timestamp";
    /**
     * Part of driver_daily's UNIQUE(log_date, user_id), so each user has at most one daily row per
     * log_date. SQLite treats NULLs as distinct under UNIQUE, so rows with a NULL in either column
     * are not held to this. driver_daily_date_idx also indexes the column on its own.
     */
    private static final String COL_LOG_DATE = "log_date";
    /**
     * Declared int in driver_history. Databases upgraded through upgradeTo41 receive it as an
     * added column, with NULL in rows that existed before.
     */
    private static final String COL_EVENT_SEQUENCE_IDENTIFIER = "event_sequence_identifier";
    private static final String COL_ANDROID_OS_VERSION = "android_os_version";
    private static final String COL_ANDROID_SOFTWARE_VERSION = "android_software_version";
    private static final String COL_IOS_OS_VERSION = "ios_os_version";
    private static final String COL_IOS_SOFTWARE_VERSION = "ios_software_version";
    private static final String COL_REFERENCE_NUMBER = "reference_number";
    private static final String COL_DOCUMENT_TYPE = "document_type";
    private static final String COL_DESCRIPTION = "description";
    private static final String COL_TOTAL_DRIVING_HOURS = "total_driving_hours";
    private static final String COL_TOTAL_ON_DUTY_ND_HOURS = "total_on_duty_nd_hours";
    private static final String COL_TOTAL_OFF_DUTY_HOURS = "total_off_duty_hours";
    private static final String COL_TOTAL_SLEEPER_HOURS = "total_sleeper_hours";
    private static final String COL_TOTAL_WAITING_WELL_SITE = "total_waiting_well_site";
    /**
     * driving_hours, on_duty_hours and off_duty_hours appear in no table string here. upgradeTo39
     * only reads them, as the sources it copies into the matching total_* columns.
     */
    private static final String COL_DRIVING_HOURS = "driving_hours";
    private static final String COL_ON_DUTY_HOURS = "on_duty_hours";
    private static final String COL_OFF_DUTY_HOURS = "off_duty_hours";
    private static final String COL_AUTO_EVENT_END_TIMESTAMP = "auto_event_end_timestamp";
    private static final String COL_IFTA_STATE = "ifta_state";
    private static final String COL_TOTAL_ENGINE_HOURS = "total_engine_hours";
    private static final String COL_TOTAL_ODOMETER_KM = "total_odometer_km";
    private static final String COL_CHANGE_REQUESTED_BY = "change_requested_by";
    private static final String COL_CHANGE_REQUESTED_BY_NAME = "change_requested_by_name";
    private static final String COL_CERTIFICATION_COUNT = "certification_count";
    private static final String COL_CERTIFICATION_DATE = "certification_date";
    private static final String COL_DRIVER_EMAIL = "driver_email";
    private static final String COL_DRIVER_NAME = "driver_name";
    private static final String COL_DRIVER_PHONE = "driver_phone";
    private static final String COL_MANUAL_LOG = "manual_log";
    private static final String COL_MOBILE_DEVICE_IDENTIFIER = "mobile_device_identifier";
    private static final String COL_PDF_TOKEN = "pdf_token";
    /**
     * Owner key of daily_field, pointing at driver_daily._id rather than at server_id. Together
     * with the field name it forms daily_field's primary key.
     */
    private static final String COL_DAILY_ID = "daily_id";
    private static final String COL_DATETIME = "date_time";
    /**
     * driver_daily_document stores this without a foreign key. Documents therefore stay when their
     * driver_daily row is deleted, and only their own media rows cascade with them.
     */
    private static final String COL_DRIVER_DAILY_ID = "driver_daily_id";
    private static final String COL_BREAK_RESET_TIMESTAMP = "break_reset_timestamp";
    private static final String COL_CYCLE_RESET_TIMESTAMP = "cycle_reset_timestamp";
    private static final String COL_SHIFT_RESET_TIMESTAMP = "shift_reset_timestamp";
    private static final String COL_VIOLATIONS = "violations";
    private static final String COL_DIAGNOSTIC_INDICATOR = "diagnostic_indicator";
    private static final String COL_MALFUNCTION_INDICATOR = "malfunction_indicator";

    // DVIR
    private static final String COL_GENERAL_COMMENTS = "general_comments";
    private static final String COL_CONDITION = "condition";
    private static final String COL_CERTIFY_MESSAGE = "certify_message";
    private static final String COL_INSPECTION_TYPE = "inspection_type";
    private static final String COL_INSPECTOR_TYPE = "inspector_type";
    private static final String COL_SIGNATURE_FILENAME = "signature_filename";
    private static final String COL_START_TIME = "start_time";
    private static final String COL_STOP_TIME = "stop_time";
    private static final String COL_STATUS = "status";
    private static final String COL_EQUIPMENT_ID = "equipment_id";
    private static final String COL_IS_TEMPLATE = "is_template";
    private static final String COL_MEDIA_ID = "media_id";
    private static final String COL_DVIR_ID = "dvir_id";
    private static final String COL_DVIR_FORM_ID = "dvir_form_id";
    private static final String COL_ORDER_INDEX = "order_index";
    private static final String COL_FILENAME = "filename";
    private static final String COL_MEDIA = "media";
    private static final String COL_AREA_ID = "area_id";
    private static final String COL_COMMENT = "comment";
    private static final String COL_REPAIR_COMMENT = "repair_comment";
    private static final String COL_REPAIR_ORDER_NUMBER = "repair_order_number";
    private static final String COL_REPAIRED = "repaired";
    private static final String COL_SEVERITY = "severity";

    // VtLib table names common to HOS and USER model objects
    private static final String TABLE_ASSET = "asset";
    private static final String TABLE_ASSET_TO_FORM = "asset_to_form";
    private static final String TABLE_ASSET_FIELD = "asset_field";
    private static final String TABLE_ASSET_EVENT = "asset_event";
    private static final String TABLE_ASSET_STATUS = "asset_status";
    private static final String TABLE_ASSET_VISIBILITY_SET = "asset_visibility_set";
    private static final String TABLE_DRIVER_CALC = "driver_calc";
    private static final String TABLE_DRIVER_DAILY = "driver_daily";
    private static final String TABLE_DVIR = "dvir";
    private static final String TABLE_DVIR_FORM = "dvir_form";
    private static final String TABLE_DVIR_TO_DVIR_FORM = "dvir_to_dvir_form";
    private static final String TABLE_DVIR_FORM_MEDIA_MAP = "dvir_form_media_map";
    private static final String TABLE_DVIR_AREA = "dvir_area";
    private static final String TABLE_DVIR_MEDIA = "dvir_media";
    private static final String TABLE_DVIR_POINT = "dvir_point";
    private static final String TABLE_DVIR_POINT_TO_MEDIA = "dvir_point_to_media";
    private static final String TABLE_DRIVER_DAILY_DOCUMENT = "driver_daily_document";
    private static final String TABLE_MEDIA_DRIVER_DAILY_DOCUMENT = "media_driver_daily_document";
    private static final String TABLE_DAILY_FIELD = "daily_field";
    private static final String TABLE_DRIVER_HISTORY = "driver_history";
    private static final String TABLE_DVIR_SIGNATURE = "dvir_signature";
    private static final String TABLE_ELD_MALFUNCTION = "eld_malfunction";
    private static final String TABLE_FACT = "fact";
    private static final String TABLE_FACT_FIELD = "fact_field";
    private static final String TABLE_JOBSITE = "jobsite";
    private static final String TABLE_JOBSITE_FIELD = "jobsite_field";
    private static final String TABLE_MILEAGE = "mileage";
    private static final String TABLE_REQUEST_METRIC = "request_metric";
    private static final String TABLE_REQUEST_DATA_METRIC = "request_data_metric";
    private static final String TABLE_USER = "user";
    private static final String TABLE_USER_PREFERENCE = "user_preference";
    /**
     * getLoggedInAccount reads this table during onUpgrade to find the account that receives the
     * post-upgrade sync.
     */
    private static final String TABLE_LOGGED_IN_USER = "logged_in_user";
    private static final String TABLE_WORKORDER = "workorder";
    private static final String TABLE_WORKORDER_CHECK = "workorder_check";
    private static final String TABLE_WORKORDER_FIELD = "workorder_field";
    private static final String TABLE_MEDIA_WORKORDER = "media_workorder";
    private static final String TABLE_ZONE = "zone";
    private static final String TABLE_DEVICE_MANAGER_CONNECTION_STATUS = "device_manager_connection_status";
    private static final String TABLE_VBUS_DATA = "vbus_data";
    private static final String TABLE_VBUS_DATA_FIELD = "vbus_data_field";
    private static final String TABLE_ACCOUNT_PROPERTY = "account_property";
    /**
     * The constant's name differs from the stored table name, which is location_event_data. The
     * table has no unique server_id and no index, and it is created by onCreate or by upgradeTo55.
     */
    private static final String TABLE_DRIVER_HISTORY_EVENTS = "location_event_data";

    // Model object column names
    private static final String COL_ZONE_ID = "zone_id";
    private static final String COL_ZONE_NAME = "zone_name";
    private static final String COL_ZONE_DIR = "zone_dir";
    private static final String COL_NOTE = "note";
    private static final String COL_SUFFIX = "suffix";
    private static final String COL_CENTER_WKT = "center_wkt";
    private static final String COL_EXTERNAL_URL = "external_url";
    private static final String COL_END_TIME = "end_time";
    private static final String COL_EXTERNAL_DEVICE_ID = "external_device_id";
    private static final String COL_EVENT_TYPE = "event_type";
    private static final String COL_EVENT_TIME = "event_time";
    /**
     * fact_field references fact._id through this column with cascading deletes. asset_event
     * stores a fact_id as a plain int with no foreign key.
     */
    private static final String COL_FACT_ID = "fact_id";
    private static final String COL_TIMESTAMP = "timestamp";
    private static final String COL_BEGIN_TIMESTAMP = "begin_timestamp";
    private static final String COL_END_TIMESTAMP = "end_timestamp";
    private static final String COL_IS_RECORDING = "is_recording";
    /**
     * workorder references jobsite._id through this column. Deleting a jobsite deletes its
     * workorders, and those deletes continue to workorder_check, workorder_field and
     * media_workorder.
     */
    private static final String COL_JOBSITE_ID = "jobsite_id";
    private static final String COL_LAST_REPORT = "last_report";
    private static final String COL_LATITUDE = "latitude";
    private static final String COL_LAST_FACT = "last_fact";
    private static final String COL_LONGITUDE = "longitude";
    private static final String COL_METERS = "meters";
    private static final String COL_NAME = "name";
    private static final String COL_FULL_ADDRESS = "full_address";
    private static final String COL_POSTAL_CODE = "postal_code";
    private static final String COL_STREET = "street";
    private static final String COL_TAG = "tag";
    private static final String COL_TYPE = "type";
    private static final String COL_WKT = "shape_wkt";
    private static final String COL_RADIUS = "radius";
    private static final String COL_TITLE = "title";
    private static final String COL_UNITS = "units";
    private static final String COL_CONNECTION_STATUS = "connection_status";
    private static final String COL_VIN = "vin";
    private static final String COL_LOCATION = "location";
    private static final String COL_DRIVER_EDIT_REASON_CODE = "edit_reason_code";
    private static final String COL_RECORD_STATUS = "record_status";
    private static final String COL_RECORD_ORIGIN = "record_origin";
    private static final String COL_VALID_BEGIN_TIME = "valid_begin_time";
    private static final String COL_VALID_END_TIME = "valid_end_time";
    private static final String COL_RELATED_UUID = "related_uuid";
    /**
     * driver_history indexes uuid with driver_history_uuid_idx, which is a plain index, not a
     * unique one. Two rows with the same uuid are therefore accepted.
     */
    private static final String COL_UUID = "uuid";
    private static final String COL_PHYSICAL_ODOMETER_KM = "physical_odometer_km";
    /**
     * Only location_event_data uses this camel-case name. driver_history uses physical_odometer_km
     * instead, so code that copies values between the two tables must map the names.
     */
    private static final String COL_EVENT_PHYSICAL_ODOMETER_KM = "physicalOdometerKm";
    private static final String COL_VIRTUAL_ODOMETER_KM = "vbus_odometer_km";
    private static final String COL_ODOMETER_SOURCE = "odometer_source";
    private static final String COL_DATA_CHECK = "data_check";
    private static final String COL_DISTANCE_LAST_GPS_KM = "distance_last_gps_km";
    /**
     * ignoredUserIds keeps a camel-case name in the schema. It is a text column on driver_history,
     * added to existing tables by upgradeTo53.
     */
    private static final String COL_IGNORED_USERIDS = "ignoredUserIds";
    private static final String COL_SPEED = "speed";
    private static final String COL_DIRECTION = "direction";
    /**
     * isLive is an int column on location_event_data. upgradeTo57 adds it to existing tables
     * together with speed, type and direction.
     */
    private static final String COL_IS_LIVE = "isLive";

    // Request metrics
    private static final String COL_OBJECT_TYPE = "object_type";
    private static final String COL_REQUEST_METHOD = "request_method";
    /**
     * The value "user" is the same text as TABLE_USER. In request_data_metric it is a plain text
     * column, not a reference to the user table.
     */
    private static final String COL_USER = "user";
    private static final String COL_URL = "url";
    private static final String COL_START_TIMESTAMP = "start_timestamp";
    private static final String COL_COMPRESSED_REQUEST_LENGTH = "compressed_request_length";
    private static final String COL_REQUEST_LENGTH = "request_length";
    private static final String COL_COMPRESSED_RESPONSE_LENGTH = "compressed_response_length";
    private static final String COL_RESPONSE_LENGTH = "response_length";

    // Users
    private static final String COL_USER_ID = "user_id";
    private static final String COL_EMAIL = "email";
    private static final String COL_FIRST_NAME = "first_name";
    private static final String COL_LAST_NAME = "last_name";
    private static final String COL_PERMISSIONS = "permissions";
    /**
     * Part of user_preference's UNIQUE(key, user_id), so a user holds one row per key. upgradeTo48
     * filters on the key values HOS_CYCLE_USA and HOS_CYCLE.
     */
    private static final String COL_KEY = "key";
    private static final String COL_PREF_TYPE = "pref_type";
    private static final String COL_STRING_VALUE = "string_val";
    /**
     * getLoggedInAccount selects the rows where this column equals 1 and uses the email of the
     * first match.
     */
    private static final String COL_IS_PRIMARY = "is_primary";
    private static final String COL_IS_BACKGROUND_SERVICE = "is_background_service";
    private static final String COL_VALUE = "value";

    // Workorders
    private static final String COL_ACTUAL_START_TIME = "actual_start_time";
    private static final String COL_ACTUAL_STOP_TIME = "actual_stop_time";
    private static final String COL_COMPLETE_TIME = "complete_time";
    private static final String COL_REQUESTED_START_TIME = "requested_start_time";
    private static final String COL_TOTAL_TIME_WORKED = "total_time_worked";
    private static final String COL_VIEW_TIMESTAMP = "view_timestamp";
    /**
     * workorder_check and workorder_field reference workorder._id through this column with
     * cascading deletes. In workorder_field it is also half of the (workorder_id, name) primary
     * key.
     */
    private static final String COL_WORKORDER_ID = "workorder_id";
    private static final String COL_CHECK_IN = "check_in";
    private static final String COL_CHECK_OUT = "check_out";
    private static final String COL_USER_EMAIL = "user_email";

    // VBus data
    private static final String COL_BATTERY_VOLTAGE = "battery_voltage";
    private static final String COL_ENGINE_OIL_PRESSURE = "engine_oil_pressure";
    private static final String COL_ENGINE_SPEED_RPM = "engine_speed_rpm";
    private static final String COL_ENGINE_COOLANT_TEMP = "engine_coolant_temp";
    private static final String COL_FUEL_ECONOMY = "fuel_economy";
    private static final String COL_FUEL_RATE = "fuel_rate";
    private static final String COL_ENGINE_TOTAL_HOURS = "engine_total_hours";
    private static final String COL_HIGH_RES_ODOMETER = "high_res_odometer";
    private static final String COL_IGNITION = "ignition";
    private static final String COL_ODOMETER = "odometer";
    private static final String COL_PARKING_BRAKE = "parking_brake";
    private static final String COL_PTO_STATUS = "pto_status";
    private static final String COL_SEAT_BELT = "seat_belt";
    private static final String COL_THROTTLE = "throttle";
    private static final String COL_FUEL_TOTAL_USED = "fuel_total_used";
    private static final String COL_TRANS_CURRENT_GEAR = "trans_current_gear";
    private static final String COL_TRIP_ODOMETER = "trip_odometer";
    private static final String COL_VEHICLE_SPEED = "vehicle_speed";
    /**
     * vbus_data_field's owner key, pointing at vbus_data._id. Removing a vbus_data row, directly
     * or through its asset or driver_history row, removes its fields.
     */
    private static final String COL_VBUS_DATA_ID = "vbus_data_id";

    // Asset Model Impl
    private static final String assetTable = "create table " + TABLE_ASSET + " ("
            + COL_ID + " integer primary key autoincrement,"
            + COL_VERSION + " int default 1,"
            + COL_SERVERID + " int unique,"
            + COL_LASTMOD + " int,"
            + COL_RESTSTATE + " text,"
            + COL_ASSET_GROUP + " blob,"
            + COL_IMAGE + " blob,"
            + COL_ASSET_TYPE + " text,"
            + COL_DELETED_AT + " int,"
            + COL_EXTERNAL_ID + " text,"
            + COL_EXTERNAL_URL + " text,"
            + COL_GPS_SOURCE + " text,"
            + COL_HOME_TERMINAL_ID + " int,"
            + COL_IMAGE_URL + " text,"
            + COL_LAST_REPORT + " int,"
            + COL_LAST_FACT + " blob,"
            + COL_LICENSE_PLATE + " text,"
            + COL_LICENSE_PLATE_STATE + " text,"
            + COL_NAME + " text,"
            + COL_REGULATION_MODE + " text,"
            + COL_USE_GPS_ODOMETER + " int,"
            + COL_USE_MANUAL_ENGINE_HOURS + " int,"
            + COL_VIDEO_URL + " text,"
            + COL_VIN + " text,"
            + COL_PORT_TYPE + " text,"
            + COL_ODOMETER_OFFSET_KM + " double"
            + ");"
            + indexClause("asset_idx", TABLE_ASSET, COL_SERVERID);

    /**
     * Name/value pairs per asset, keyed by (asset_id, name). upgradeTo42 renames several stored
     * names in place. When foreign keys are on, deleting an asset removes its fields.
     */
    private static final String assetFieldTable = "create table " + TABLE_ASSET_FIELD + " ("
            + COL_ASSET_ID + " int,"
            + COL_NAME + " text,"
            + COL_VALUE + " text,"
            + primaryKeyClause(COL_ASSET_ID, COL_NAME) + ","
            + foreignKeyClause(COL_ASSET_ID, TABLE_ASSET, COL_ID)
            + ");";

    /**
     * Maps assets to visibility set ids, and the composite key rejects a duplicate pairing.
     * visibility_set_idx serves lookups by set id, which the key's index does not cover because
     * that index leads with asset_id.
     */
    private static final String assetVisibilitySetTable = "create table " + TABLE_ASSET_VISIBILITY_SET + " ("
            + COL_ASSET_ID + " int,"
            + COL_VISIBILITY_SET_ID + " int,"
            + primaryKeyClause(COL_ASSET_ID, COL_VISIBILITY_SET_ID) + ","
            + foreignKeyClause(COL_ASSET_ID, TABLE_ASSET, COL_ID)
            + ");"
            + indexClause("visibility_set_idx", TABLE_ASSET_VISIBILITY_SET, COL_VISIBILITY_SET_ID);

    /**
     * Join table between asset and dvir_form; a row disappears when either side is deleted. It is
     * a single statement, so onCreate and upgradeTo40 run it with plain execSQL.
     */
    private static final String assetToFormTable = "create table " + TABLE_ASSET_TO_FORM + " ("
            + COL_ASSET_ID + " int,"
            + COL_FORM_ID + " int,"
            + primaryKeyClause(COL_ASSET_ID, COL_FORM_ID) + ","
            + foreignKeyClause(COL_ASSET_ID, TABLE_ASSET, COL_ID)
            + ","
            + foreignKeyClause(COL_FORM_ID, TABLE_DVIR_FORM, COL_ID)
            + ");";

    /**
     * Has no foreign key to asset, so deleting an asset leaves its events in place. execStatements
     * must run this string because of the appended assetevent_idx statement.
     */
    private static final String assetEventTable = "create table " + TABLE_ASSET_EVENT + " ("
            + COL_ID + " integer primary key autoincrement,"
            + COL_SERVERID + " int unique,"
            + COL_LASTMOD + " int,"
            + COL_RESTSTATE + " text,"
            + COL_ASSET_ID + " int,"
            + COL_ASSET_NAME + " text,"
            + COL_DATE + " int,"
            + COL_FACT_ID + " int,"
            + COL_LATITUDE + " real,"
            + COL_LONGITUDE + " real,"
            + COL_NAME + " text,"
            + COL_TYPE + " text,"
            + COL_ZONE_DIR + " text,"
            + COL_ZONE_ID + " int,"
            + COL_ZONE_NAME + " int"
            + ");"
            + indexClause("assetevent_idx", TABLE_ASSET_EVENT, COL_SERVERID);

    /**
     * UNIQUE(asset_id) limits the table to one status row per asset. A second insert for the same
     * asset fails unless the insert uses a conflict strategy such as replace. The table is created
     * by onCreate and by upgradeTo45.
     */
    private static final String assetStatusTable = "create table " + TABLE_ASSET_STATUS + " ("
            + COL_ID + " integer primary key autoincrement,"
            + COL_SERVERID + " int unique,"
            + COL_LASTMOD + " int,"
            + COL_RESTSTATE + " text,"
            + COL_ASSET_ID + " int,"
            + COL_EVENT_TIME + " int,"
            + COL_LATITUDE + " real,"
            + COL_LONGITUDE + " real,"
            + COL_TOTAL_ENGINE_HOURS + " int,"
            + COL_TOTAL_ODOMETER_KM + " real,"
            + COL_USER_ID + " int,"
            + uniqueClause(COL_ASSET_ID)
            + ");"
            + indexClause("asset_status_idx", TABLE_ASSET_STATUS, COL_SERVERID);

    // Driver Calc Model Impl

    private static final String driverCalcTable = "create table " + TABLE_DRIVER_CALC + " ("
            + COL_ID + " integer primary key autoincrement,"
            + COL_SERVERID + " int unique,"
            + COL_LASTMOD + " int,"
            + COL_RESTSTATE + " text,"
            + COL_BREAK_RESET_TIMESTAMP + " int,"
            + COL_CYCLE_RESET_TIMESTAMP + " int,"
            + COL_SHIFT_RESET_TIMESTAMP + " int,"
            + COL_DRIVER_HISTORY_ID + " int,"
            + COL_VIOLATIONS + " text,"
            + COL_USER_ID + " int,"
            + foreignKeyClause(COL_DRIVER_HISTORY_ID, TABLE_DRIVER_HISTORY, COL_ID)
            + ");"
            + indexClause("driver_calc_idx", TABLE_DRIVER_CALC, COL_DRIVER_HISTORY_ID);

    // Driver Daily Model Impl

    private static final String driverDailyTable = "create table " + TABLE_DRIVER_DAILY + " ("
            + COL_ID + " integer primary key autoincrement,"
            + COL_VERSION + " int default 0,"
            + COL_SERVERID + " int unique,"
            + COL_LASTMOD + " int,"
            + COL_RESTSTATE + " text,"
            + COL_ANDROID_OS_VERSION + " text,"
            + COL_ANDROID_SOFTWARE_VERSION + " text,"
            + COL_ATTACHED_TRAILERS + " text,"
            + COL_CAN_OFF_DUTY_DEFERRAL + " int,"
            + COL_CARGO + " text,"
            + COL_CARRIER + " text,"
            + COL_CARRIER_US_DOT_NUM + " text,"
            + COL_CERTIFIED + " int,"
            + COL_CERTIFY_TIMESTAMP + " int,"
            + COL_CO_DRIVER_NAME + " text,"
            + COL_CYCLE_USA + " text,"
            + COL_CYCLE_CA + " text,"
            + COL_DRIVER_EMAIL + " text,"
            + COL_DRIVER_NAME + " text,"
            + COL_DRIVER_PHONE + " text,"
            + COL_EXCEPTIONS + " text,"
            + COL_EXCEPTION_REMARKS + " text,"
            + COL_TIME_ZONE + " text,"
            + COL_HOME_TERMINAL_ADDRESS + " text,"
            + COL_IOS_OS_VERSION + " text,"
            + COL_IOS_SOFTWARE_VERSION + " text,"
            + COL_LOG_DATE + " text,"
            + COL_MAIN_OFFICE_ADDRESS + " text,"
            + COL_MANUAL_LOG + " int,"
            + COL_MOBILE_DEVICE_IDENTIFIER + " text,"
            + COL_PDF_TOKEN + " text,"
            + COL_MANIFEST_NUM + " text,"
            + COL_SHIPPING_DOCUMENTS_SHIPPER_COMMODITY + " text,"
            + COL_START_TIME_OF_DAY + " int,"
            + COL_TRAILER + " text,"
            + COL_TRUCK + " text,"
            + COL_TOTAL_DRIVING_HOURS + " int,"
            + COL_TOTAL_ON_DUTY_ND_HOURS + " int,"
            + COL_TOTAL_OFF_DUTY_HOURS + " int,"
            + COL_TOTAL_SLEEPER_HOURS + " int,"
            + COL_TOTAL_WAITING_WELL_SITE + " int,"
            + COL_USE_GPS_ODOMETER + " text,"
            + COL_USER_ID + " int,"
            + COL_USERNAME + " text,"
            + uniqueClause(COL_LOG_DATE, COL_USER_ID)
            + ");"
            + indexClause("driver_daily_date_idx", TABLE_DRIVER_DAILY, COL_LOG_DATE);

    /**
     * Per-daily name/value pairs keyed by (daily_id, name) and tied to driver_daily._id. user_id
     * is stored but is not part of the key, so one daily cannot hold the same name twice, even for
     * different users.
     */
    private static final String dailyFieldTable = "create table " + TABLE_DAILY_FIELD + " ("
            + COL_DAILY_ID + " int,"
            + COL_NAME + " text,"
            + COL_VALUE + " text,"
            + COL_USER_ID + " int,"
            + primaryKeyClause(COL_DAILY_ID, COL_NAME) + ","
            + foreignKeyClause(COL_DAILY_ID, TABLE_DRIVER_DAILY, COL_ID)
            + ");";

    //Driver Daily Document Model Impl
    private static final String driverDailyDocumentTable = "create table " + TABLE_DRIVER_DAILY_DOCUMENT + " ("
            + COL_ID + " integer primary key autoincrement,"
            + COL_VERSION + " int default 0,"
            + COL_SERVERID + " int unique,"
            + COL_LASTMOD + " int,"
            + COL_RESTSTATE + " text,"
            + COL_USER_ID + " int,"
            + COL_DATETIME + " int,"
            + COL_DRIVER_DAILY_ID + " int,"
            + COL_DOCUMENT_TYPE + " text,"
            + COL_REFERENCE_NUMBER + " text,"
            + COL_NOTE + " text,"
            + COL_ADDRESS + " text,"
            + COL_ASSET_ID + " int,"
            + COL_CITY + " text,"
            + COL_COUNTRY + " text,"
            + COL_FUEL_TYPE + " text,"
            + COL_ODOMETER_KM + " real,"
            + COL_STATE + " text,"
            + COL_COST + " real,"
            + COL_LITER + " real"
            + ");"
            + indexClause("driver_daily_document_idx", TABLE_DRIVER_DAILY_DOCUMENT, COL_SERVERID);

    /**
     * File paths attached to a driver_daily_document row through model_reference_id. A cascading
     * delete removes only these rows, not the files named in absolute_path.
     */
    private static final String mediaDriverDailyDocumentTable = "create table " + TABLE_MEDIA_DRIVER_DAILY_DOCUMENT + " ("
            + COL_ID + " integer primary key autoincrement,"
            + COL_SERVERID + " int unique,"
            + COL_LASTMOD + " int,"
            + COL_RESTSTATE + " text,"
            + COL_ABSOLUTE_PATH + " text,"
            + COL_MODEL_REF_ID + " int,"
            + foreignKeyClause(COL_MODEL_REF_ID, TABLE_DRIVER_DAILY_DOCUMENT, COL_ID)
            + ");";

    // Driver History Model Impl

    private static final String driverHistoryTable = "create table " + TABLE_DRIVER_HISTORY + " ("
            + COL_ID + " integer primary key autoincrement,"
            + COL_VERSION + " int default 0,"
            + COL_SERVERID + " int unique,"
            + COL_LASTMOD + " int,"
            + COL_RESTSTATE + " text,"
            + COL_AUTO_EVENT_END_TIMESTAMP + " int,"
            + COL_ASSET_ID + " int,"
            + COL_CERTIFICATION_COUNT + " int,"
            + COL_CERTIFICATION_DATE + " text,"
            + COL_CO_DRIVER_USER_IDS + " text,"
            + COL_CO_DRIVER_USERNAMES + " text,"
            + COL_DATA_CHECK + " int,"
            + COL_DIAGNOSTIC_INDICATOR + " int,"
            + COL_DISTANCE_LAST_GPS_KM + " real,"
            + COL_DRIVER_EDIT_REASON_CODE + " text,"
            + COL_ENGINE_HOURS + " int,"
            + COL_EVENT_SEQUENCE_IDENTIFIER + " int,"
            + COL_EVENT_TIME + " int,"
            + COL_EVENT_TYPE + " text,"
            + COL_IFTA_STATE + " text,"
            + COL_GPS_SOURCE + " text,"
            + COL_LOCATION + " text,"
            + COL_LATITUDE + " real,"
            + COL_LONGITUDE + " real,"
            + COL_MALFUNCTION_INDICATOR + " int,"
            + COL_NOTE + " text,"
            + COL_ODOMETER_KM + " real,"
            + COL_RECORD_ORIGIN + " int,"
            + COL_RECORD_STATUS + " text,"
            + COL_REGULATION_MODE + " test,"
            + COL_RELATED_UUID + " text,"
            + COL_MANIFEST_NUM + " text,"
            + COL_TRAILER_NUMBERS + " text,"
            + COL_USER_ID + " int,"
            + COL_USERNAME + " text,"
            + COL_VIN + " text,"
            + COL_IGNORED_USERIDS + " text,"
            + COL_USE_CYCLE_RESET + " int,"
            + COL_CHANGE_REQUESTED_BY + " int,"
            + COL_CHANGE_REQUESTED_BY_NAME + " text,"
            + COL_DELETED_AT + " int,"
            + COL_DRIVER_EDIT + " int,"
            + COL_UUID + " text,"
            + COL_VALID_BEGIN_TIME + " int,"
            + COL_VALID_END_TIME + " int,"
            + COL_ODOMETER_SOURCE + " text,"
            + COL_PHYSICAL_ODOMETER_KM + " double,"
            + COL_VIRTUAL_ODOMETER_KM + " double,"
            + foreignKeyClause(COL_ASSET_ID, TABLE_ASSET, COL_ID)
            + ");"
            + indexClause("driver_history_server_idx", TABLE_DRIVER_HISTORY, COL_SERVERID)
            + indexClause("driver_history_uuid_idx", TABLE_DRIVER_HISTORY,  COL_UUID);

    // DVIR Model Impl
    private static final String dvirTable = "create table " + TABLE_DVIR + " ("
            + COL_ID + " integer primary key autoincrement,"
            + COL_LASTMOD + " int,"
            + COL_RESTSTATE + " text,"
            + COL_SERVERID + " int unique,"
            + COL_USER_ID + " int,"
            + COL_VERSION + " integer default 1,"
            + COL_ACCT_ID + " int,"
            + COL_GENERAL_COMMENTS + " text,"
            + COL_CONDITION + " text,"
            + COL_CERTIFY_MESSAGE + " text,"
            + COL_END_TIME + " int,"
            + COL_INSPECTION_TYPE + " text,"
            + COL_INSPECTOR_TYPE + " text,"
            + COL_LOCATION + " text,"
            + COL_ODOMETER_KM + " real,"
            + COL_SIGNATURE_FILENAME + " text,"
            + COL_START_TIME + " int,"
            + COL_STATUS + " text"
            + ");"
            + indexClause("dvir_idx", TABLE_DVIR, COL_SERVERID);

    /**
     * Same layout as the other file-path tables, owned by workorder. onCreate runs it after
     * workorderTable.
     */
    private static final String mediaWorkorderTable = "create table " + TABLE_MEDIA_WORKORDER + " ("
            + COL_ID + " integer primary key autoincrement,"
            + COL_SERVERID + " int unique,"
            + COL_LASTMOD + " int,"
            + COL_RESTSTATE + " text,"
            + COL_ABSOLUTE_PATH + " text,"
            + COL_MODEL_REF_ID + " int,"
            + foreignKeyClause(COL_MODEL_REF_ID, TABLE_WORKORDER, COL_ID)
            + ");";

    /**
     * File paths owned by a dvir row, removed with that dvir. It is a single statement, so both
     * onCreate and upgradeTo40 use plain execSQL for it.
     */
    private static final String dvirSignatureTable = "create table " + TABLE_DVIR_SIGNATURE + " ("
            + COL_ID + " integer primary key autoincrement,"
            + COL_SERVERID + " int unique,"
            + COL_LASTMOD + " int,"
            + COL_RESTSTATE + " text,"
            + COL_ABSOLUTE_PATH + " text,"
            + COL_MODEL_REF_ID + " int,"
            + foreignKeyClause(COL_MODEL_REF_ID, TABLE_DVIR, COL_ID)
            + ");";

    /**
     * References both dvir_media through media_id and asset through equipment_id, and deleting
     * either parent deletes the form. That delete then continues through asset_to_form,
     * dvir_to_dvir_form, dvir_form_media_map and dvir_area to the areas' points and their media
     * rows.
     */
    private static final String dvirFormTable = "create table " + TABLE_DVIR_FORM + " ("
            + COL_ID + " integer primary key autoincrement,"
            + COL_VERSION + " integer default 1,"
            + COL_SERVERID + " int unique,"
            + COL_LASTMOD + " int,"
            + COL_RESTSTATE + " text,"
            + COL_USER_ID + " int,"
            + COL_ACCT_ID + " int,"
            + COL_DESCRIPTION + " text,"
            + COL_EQUIPMENT_ID + " int,"
            + COL_IS_TEMPLATE + " text,"
            + COL_MEDIA_ID+ " int,"
            + COL_NAME + " text,"
            + foreignKeyClause(COL_MEDIA_ID, TABLE_DVIR_MEDIA, COL_ID) + ","
            + foreignKeyClause(COL_EQUIPMENT_ID, TABLE_ASSET, COL_ID)
            + ");"
            + indexClause("dvir_form_idx", TABLE_DVIR_FORM, COL_SERVERID);

    /**
     * Links dvir to dvir_form through its own surrogate _id. Unlike asset_to_form, which keys on
     * the pair, the same dvir/form pair may therefore appear more than once. A row is removed when
     * either its dvir or its form is deleted.
     */
    private static final String dvirToDvirFormTable = "create table " + TABLE_DVIR_TO_DVIR_FORM + " ("
            + COL_ID + " integer primary key autoincrement,"
            + COL_VERSION + " integer default 1,"
            + COL_SERVERID + " int unique,"
            + COL_LASTMOD + " int,"
            + COL_RESTSTATE + " text,"
            + COL_DVIR_ID + " int,"
            + COL_DVIR_FORM_ID + " int,"
            + foreignKeyClause(COL_DVIR_ID, TABLE_DVIR, COL_ID) + ","
            + foreignKeyClause(COL_DVIR_FORM_ID, TABLE_DVIR_FORM, COL_ID)
            + ");";

    /**
     * File paths owned by a dvir_form row through model_reference_id. They cascade away with the
     * form.
     */
    private static final String dvirFormMediaMapTable = "create table " + TABLE_DVIR_FORM_MEDIA_MAP + " ("
            + COL_ID + " integer primary key autoincrement,"
            + COL_SERVERID + " int unique,"
            + COL_LASTMOD + " int,"
            + COL_RESTSTATE + " text,"
            + COL_ABSOLUTE_PATH + " text,"
            + COL_MODEL_REF_ID + " int,"
            + foreignKeyClause(COL_MODEL_REF_ID, TABLE_DVIR_FORM, COL_ID)
            + ");";

    /**
     * An area belongs to a form and optionally to a media row, and it is deleted when either of
     * those is deleted. Its points follow through dvir_point.area_id.
     */
    private static final String dvirAreaTable = "create table " + TABLE_DVIR_AREA + " ("
            + COL_ID + " integer primary key autoincrement,"
            + COL_VERSION + " integer default 1,"
            + COL_SERVERID + " int unique,"
            + COL_LASTMOD + " int,"
            + COL_RESTSTATE + " text,"
            + COL_DVIR_FORM_ID + " int,"
            + COL_MEDIA_ID + " int,"
            + COL_NAME + " text,"
            + COL_ORDER_INDEX + " int,"
            + foreignKeyClause(COL_DVIR_FORM_ID, TABLE_DVIR_FORM, COL_ID) + ","
            + foreignKeyClause(COL_MEDIA_ID, TABLE_DVIR_MEDIA, COL_ID)
            + ");"
            + indexClause("dvir_area_idx", TABLE_DVIR_AREA, COL_SERVERID);

    /**
     * Has no foreign keys of its own but is the parent of dvir_form and dvir_area. Deleting a
     * media row can therefore delete forms, areas, points and all their file-path rows.
     */
    private static final String dvirMediaTable = "create table " + TABLE_DVIR_MEDIA + " ("
            + COL_ID + " integer primary key autoincrement,"
            + COL_VERSION + " integer default 1,"
            + COL_SERVERID + " int unique,"
            + COL_LASTMOD + " int,"
            + COL_RESTSTATE + " text,"
            + COL_ACCT_ID + " int,"
            + COL_FILENAME + " text,"
            + COL_MEDIA + " text,"
            + COL_NAME + " text"
            + ");"
            + indexClause("dvir_media_idx", TABLE_DVIR_MEDIA, COL_SERVERID);

    /**
     * Points hang off dvir_area through area_id and cascade away with it. dvir_point_to_media rows
     * in turn follow the point.
     */
    private static final String dvirPointTable = "create table " + TABLE_DVIR_POINT + " ("
            + COL_ID + " integer primary key autoincrement,"
            + COL_VERSION + " integer default 1,"
            + COL_SERVERID + " int unique,"
            + COL_LASTMOD + " int,"
            + COL_RESTSTATE + " text,"
            + COL_AREA_ID + " int,"
            + COL_TYPE + " text,"
            + COL_COMMENT + " text,"
            + COL_NAME + " text,"
            + COL_ORDER_INDEX + " text,"
            + COL_REPAIR_COMMENT + " text,"
            + COL_REPAIR_ORDER_NUMBER + " text,"
            + COL_REPAIRED + " text,"
            + COL_SEVERITY + " text,"
            + COL_TIMESTAMP + " int,"
            + COL_VALUE + " text,"
            + foreignKeyClause(COL_AREA_ID, TABLE_DVIR_AREA, COL_ID)
            + ");"
            + indexClause("dvir_point_idx", TABLE_DVIR_POINT, COL_SERVERID);

    /**
     * File paths owned by a dvir_point row, the last link of the media, form, area, point delete
     * chain.
     */
    private static final String dvirPointToMediaTable = "create table " + TABLE_DVIR_POINT_TO_MEDIA + " ("
            + COL_ID + " integer primary key autoincrement,"
            + COL_SERVERID + " int unique,"
            + COL_LASTMOD + " int,"
            + COL_RESTSTATE + " text,"
            + COL_ABSOLUTE_PATH + " text,"
            + COL_MODEL_REF_ID + " int,"
            + foreignKeyClause(COL_MODEL_REF_ID, TABLE_DVIR_POINT, COL_ID)
            + ");";


    // HOS ELD Malfunction Model Impl
    private static final String eldMalfunctionTable = "create table " + TABLE_ELD_MALFUNCTION + " ("
            + COL_ID + " integer primary key autoincrement,"
            + COL_VERSION + " int default 0,"
            + COL_SERVERID + " int unique,"
            + COL_LASTMOD + " int,"
            + COL_RESTSTATE + " text,"
            + COL_ASSET_ID + " int,"
            + COL_BEGIN_TIMESTAMP + " int,"
            + COL_DESCRIPTION + " text,"
            + COL_DRIVER_HISTORY_UUID + " text,"
            + COL_END_TIMESTAMP + " int,"
            + COL_EVENT_TYPE + " text,"
            + COL_USER_ID + " int,"
            + foreignKeyClause(COL_ASSET_ID, TABLE_ASSET, COL_ID)
            + ");"
            + indexClause("maldiag_idx", TABLE_ELD_MALFUNCTION, COL_SERVERID);


    // Fact Model Impl
    private static final String factTable = "create table " + TABLE_FACT + " ("
            + COL_ID + " integer primary key autoincrement,"
            + COL_SERVERID + " int unique,"
            + COL_LASTMOD + " int,"
            + COL_RESTSTATE + " text,"
            + COL_ASSET_ID + " int,"
            + COL_ASSET_NAME + " text,"
            + COL_EXTERNAL_DEVICE_ID + " text,"
            + COL_LONGITUDE + " real,"
            + COL_LATITUDE + " real,"
            + COL_EVENT_TIME + " int"
            + ");"
            + indexClause("fact1_idx", TABLE_FACT, COL_SERVERID)
            + indexClause("fact2_idx", TABLE_FACT, COL_ASSET_NAME, COL_EVENT_TIME)
            + ";";

    /**
     * Name/value pairs per fact, keyed by (fact_id, name) and removed with their fact row.
     */
    private static final String factFieldTable = "create table " + TABLE_FACT_FIELD + " ("
            + COL_FACT_ID + " int,"
            + COL_NAME + " text,"
            + COL_VALUE + " text,"
            + primaryKeyClause(COL_FACT_ID, COL_NAME) + ","
            + foreignKeyClause(COL_FACT_ID, TABLE_FACT, COL_ID)
            + ");";

    // Jobsite Model Impl
    private static final String jobsiteTable = "create table " + TABLE_JOBSITE + " ("
            + COL_ID + " integer primary key autoincrement,"
            + COL_VERSION + " integer default 1,"
            + COL_SERVERID + " int unique,"
            + COL_LASTMOD + " int,"
            + COL_RESTSTATE + " text,"
            + COL_FULL_ADDRESS + " text,"
            + COL_STREET  + " text,"
            + COL_CITY  + " text,"
            + COL_STATE + " text,"
            + COL_POSTAL_CODE + " text,"
            + COL_COUNTRY + " text,"
            + COL_IMAGE + " text,"
            + COL_LATITUDE + " double,"
            + COL_LONGITUDE + " double,"
            + COL_NAME + " text,"
            + COL_NOTE + " text"
            + ");"
            + indexClause("jobsite_server_id_idx", TABLE_JOBSITE, COL_SERVERID);


    /**
     * Name/value pairs per jobsite, keyed by (jobsite_id, name) and removed with their jobsite.
     */
    private static final String jobsiteFieldTable = "create table " + TABLE_JOBSITE_FIELD + " ("
            + COL_JOBSITE_ID + " int,"
            + COL_NAME + " text,"
            + COL_VALUE + " text,"
            + primaryKeyClause(COL_JOBSITE_ID, COL_NAME) + ","
            + foreignKeyClause(COL_JOBSITE_ID, TABLE_JOBSITE, COL_ID)
            + ");";

    // Mileage Model Impl

    private static final String mileageTable = "create table " + TABLE_MILEAGE + " ("
            + COL_ID + " integer primary key autoincrement,"
            + COL_SERVERID + " int unique,"
            + COL_LASTMOD + " int,"
            + COL_RESTSTATE + " text,"
            + COL_IS_RECORDING + " int,"
            + COL_METERS + " real,"
            + COL_START_TIME + " int,"
            + COL_STOP_TIME + " int,"
            + COL_TAG + " text"
            + ");"
            + indexClause("mileage_idx", TABLE_MILEAGE, COL_SERVERID)
            + indexClause("mileage_start_idx", TABLE_MILEAGE, COL_START_TIME);

    // Driver History Events Model Impl
    private static final String driverHistoryEventsTable = "create table " + TABLE_DRIVER_HISTORY_EVENTS + " ("
            + COL_ID + " integer primary key autoincrement,"
            + COL_USER_ID + " int ,"
            + COL_ACCT_ID + " int ,"
            + COL_SERVERID + " int ,"
            + COL_LASTMOD + " int,"
            + COL_RESTSTATE + " text,"
            + COL_USERNAME + " text,"
            + COL_LOCATION + " text,"
            + COL_LATITUDE + " double,"
            + COL_LONGITUDE + " double,"
            + COL_VIN + " text,"
            + COL_DISTANCE_LAST_GPS_KM + " double,"
            + COL_ASSET_ID + " int,"
            + COL_IFTA_STATE + " text,"
            + COL_GPS_SOURCE  + " text,"
            + COL_REGULATION_MODE  + " text,"
            + COL_EVENT_TIME  + " text,"
            + COL_NOTE  + " text,"
            + COL_EVENT_PHYSICAL_ODOMETER_KM + " double,"
            + COL_SPEED + " double,"
            + COL_TYPE + " text,"
            + COL_IS_LIVE + " int,"
            + COL_DIRECTION + " int"
            + ");";

    // Request Model Impl

    private static final String requestMetricTable = "create table " + TABLE_REQUEST_METRIC + " ("
            + COL_ID + " integer primary key autoincrement,"
            + COL_OBJECT_TYPE + " int,"
            + COL_REQUEST_METHOD + " text,"
            + COL_TIMESTAMP + " int,"
            + COL_USER_ID + " int,"
            + uniqueClause(COL_OBJECT_TYPE, COL_REQUEST_METHOD, COL_USER_ID)
            + ");";

    // Request Data Metric
    private static final String requestDataMetricTable = "create table " + TABLE_REQUEST_DATA_METRIC + " ("
            + COL_ID + " integer primary key autoincrement,"
            + COL_USER + " text,"
            + COL_URL + " text,"
            + COL_START_TIMESTAMP + " int,"
            + COL_END_TIMESTAMP + " int,"
            + COL_COMPRESSED_REQUEST_LENGTH + " int,"
            + COL_REQUEST_LENGTH + " int,"
            + COL_COMPRESSED_RESPONSE_LENGTH + " int,"
            + COL_RESPONSE_LENGTH + " int"
            + ");";

    // User Model Impl

    private static final String userTable = "create table " + TABLE_USER + " ("
            + COL_ID + " integer primary key autoincrement,"
            + COL_SERVERID + " int unique,"
            + COL_LASTMOD + " int,"
            + COL_RESTSTATE + " text,"
            + COL_EMAIL + " text,"
            + COL_FIRST_NAME + " text,"
            + COL_LAST_NAME + " text,"
            + COL_SUFFIX + " text,"
            + COL_PERMISSIONS + " text"
            + ");"
            + indexClause("user_idx", TABLE_USER, COL_SERVERID);

    // User Preferences

    private static final String userPreferenceTable = "create table " + TABLE_USER_PREFERENCE + " ("
            + COL_ID + " integer primary key autoincrement,"
            + COL_SERVERID + " int unique,"
            + COL_LASTMOD + " int,"
            + COL_RESTSTATE + " text,"
            + COL_KEY + " text,"
            + COL_PREF_TYPE + " text,"
            + COL_USER_ID + " int,"
            + COL_STRING_VALUE + " text,"
            + uniqueClause(COL_KEY, COL_USER_ID)
            + ");"
            + indexClause("key_idx", TABLE_USER_PREFERENCE, COL_USER_ID, COL_KEY);

    // Logged in user
    private static final String loggedInUserTable = "create table " + TABLE_LOGGED_IN_USER + " ("
            + COL_ID + " integer primary key autoincrement,"
            + COL_SERVERID + " int unique,"
            + COL_LASTMOD + " int,"
            + COL_RESTSTATE + " text,"
            + COL_EMAIL + " text,"
            + COL_IS_PRIMARY + " int,"
            + COL_IS_BACKGROUND_SERVICE + " int"
            + ");";

    // Workorder Model Impl
    private static final String workorderTable = "create table " + TABLE_WORKORDER + " ("
            + COL_ID + " integer primary key autoincrement,"
            + COL_VERSION + " integer default 1,"
            + COL_SERVERID + " int unique,"
            + COL_LASTMOD + " int,"
            + COL_RESTSTATE + " text,"
            + COL_ACTUAL_START_TIME + " int,"
            + COL_ACTUAL_STOP_TIME + " int,"
            + COL_COMMENT + " text,"
            + COL_COMPLETE_TIME + " int,"
            + COL_DESCRIPTION + " text,"
            + COL_JOBSITE_ID + " int,"
            + COL_REQUESTED_START_TIME + " int,"
            + COL_SIGNATURE_FILENAME + " text,"
            + COL_TOTAL_TIME_WORKED + " int,"
            + COL_USER_ID + " int,"
            + COL_VIEW_TIMESTAMP + " int,"
            + foreignKeyClause(COL_JOBSITE_ID, TABLE_JOBSITE, COL_ID)
            + ");";

    /**
     * Check-in and check-out rows per workorder. Each has its own _id, so a workorder can have
     * many, and all are removed with the workorder.
     */
    private static final String workorderCheckTable = "create table " + TABLE_WORKORDER_CHECK + " ("
            + COL_ID + " integer primary key autoincrement,"
            + COL_CHECK_IN + " int,"
            + COL_CHECK_OUT + " int,"
            + COL_USER_EMAIL + " text,"
            + COL_WORKORDER_ID + " int,"
            + foreignKeyClause(COL_WORKORDER_ID, TABLE_WORKORDER, COL_ID)
            + ");";

    /**
     * Name/value pairs per workorder, keyed by (workorder_id, name) and removed with the
     * workorder.
     */
    private static final String workorderFieldTable = "create table " + TABLE_WORKORDER_FIELD + " ("
            + COL_WORKORDER_ID + " int,"
            + COL_NAME + " text,"
            + COL_VALUE + " text,"
            + primaryKeyClause(COL_WORKORDER_ID, COL_NAME) + ","
            + foreignKeyClause(COL_WORKORDER_ID, TABLE_WORKORDER, COL_ID)
            + ");";

    // Zone Model Impl
    private static final String zoneTable = "create table " + TABLE_ZONE + " ("
            + COL_ID + " integer primary key autoincrement,"
            + COL_SERVERID + " int unique,"
            + COL_LASTMOD + " int,"
            + COL_RESTSTATE + " text,"
            + COL_CENTER_WKT + " blob,"
            + COL_DESCRIPTION + " int,"
            + COL_RADIUS + " real,"
            + COL_WKT + " blob,"
            + COL_TITLE + " text,"
            + COL_UNITS + " text"
            + ");";

    // Device Manager Connection Status Model Impl
    private static final String deviceManagerConnectionStatusTable = "create table " + TABLE_DEVICE_MANAGER_CONNECTION_STATUS + " ("
            + COL_ID + " integer primary key autoincrement,"
            + COL_SERVERID + " int unique,"
            + COL_LASTMOD + " int,"
            + COL_RESTSTATE + " text,"
            + COL_CONNECTION_STATUS + " text,"
            + COL_BEGIN_TIMESTAMP + " int,"
            + COL_END_TIMESTAMP + " int,"
            + COL_USER_ID + " int,"
            + COL_ASSET_ID + " int"
            + ");";

    // Account Property Model Impl
    private static final String accountPropertyTable = "create table " + TABLE_ACCOUNT_PROPERTY + " ("
            + COL_ID + " integer primary key autoincrement,"
            + COL_SERVERID + " int unique,"
            + COL_LASTMOD + " int,"
            + COL_RESTSTATE + " text,"
            + COL_NAME + " text,"
            + COL_VALUE + " text"
            + ");"
            + indexClause("account_properties_idx", TABLE_ACCOUNT_PROPERTY, COL_SERVERID);

    // VBus Data Model Impl
    private static final String vbusDataTable = "create table " + TABLE_VBUS_DATA + " ("
            + COL_ID + " integer primary key autoincrement,"
            + COL_SERVERID + " int unique,"
            + COL_LASTMOD + " int,"
            + COL_RESTSTATE + " text,"
            + COL_ASSET_ID + " int,"
            + COL_BATTERY_VOLTAGE + " real,"
            + COL_DRIVER_HISTORY_ID + " int,"
            + COL_ENGINE_OIL_PRESSURE + " real,"
            + COL_ENGINE_SPEED_RPM + " real,"
            + COL_ENGINE_COOLANT_TEMP + " real,"
            + COL_FUEL_ECONOMY + " real,"
            + COL_FUEL_RATE + " real,"
            + COL_ENGINE_TOTAL_HOURS + " real,"
            + COL_HIGH_RES_ODOMETER + " real,"
            + COL_IGNITION + " int,"
            + COL_LATITUDE + " real,"
            + COL_LONGITUDE + " real,"
            + COL_ODOMETER + " real,"
            + COL_PARKING_BRAKE + " int,"
            + COL_PTO_STATUS + " int,"
            + COL_SEAT_BELT + " int,"
            + COL_THROTTLE + " real,"
            + COL_TIMESTAMP + " int,"
            + COL_FUEL_TOTAL_USED + " real,"
            + COL_TRANS_CURRENT_GEAR + " int,"
            + COL_TRIP_ODOMETER + " real,"
            + COL_VEHICLE_SPEED + " real,"
            + COL_USER_ID + " int,"
            + COL_VIN + " text,"
            + foreignKeyClause(COL_ASSET_ID, TABLE_ASSET, COL_ID)
            + ","
            + foreignKeyClause(COL_DRIVER_HISTORY_ID, TABLE_DRIVER_HISTORY, COL_ID)
            + ");"
            + indexClause("vbus_idx", TABLE_VBUS_DATA, COL_TIMESTAMP);

    /**
     * Name/value pairs per vbus_data row, keyed by (vbus_data_id, name) and removed with that row.
     */
    private static final String vbusDataFieldTable = "create table " + TABLE_VBUS_DATA_FIELD + " ("
            + COL_VBUS_DATA_ID + " int,"
            + COL_NAME + " text,"
            + COL_VALUE + " text,"
            + primaryKeyClause(COL_VBUS_DATA_ID, COL_NAME) + ","
            + foreignKeyClause(COL_VBUS_DATA_ID, TABLE_VBUS_DATA, COL_ID)
            + ");";


    /**
     * Package-private, so only code in this package can construct the helper. The null factory
     * selects the default cursor type. SQLiteOpenHelper creates or migrates vtlib.db lazily, on
     * the first getReadableDatabase or getWritableDatabase call.
     */
    VtLibDatabaseHelper(Context context) {
        super(context, "vtlib.db", null, CURRENT_DATABASE_VERSION);
    }

    /**
     * Deletes the vtlib database.
     */
    public static boolean deleteDatabase(Context context){
        // Removes the file by name through the Context and returns the Context's result, true only
        // when a database was deleted.
        return context.deleteDatabase("vtlib.db");
    }

    /**
     * Runs once for a new file inside the framework's transaction, so if any statement throws,
     * nothing is kept and the next open tries again. Strings with appended CREATE INDEX statements
     * go through execStatements, and single statements use execSQL directly. The list must stay in
     * step with dropAllTables, which onDowngrade relies on to clear the same 42 tables before
     * calling this again.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.w(VtLibDatabaseHelper.class.getSimpleName(),
                "Creating database " + "vtlib.db");

        // asset is built first. SQLite does not require a parent table to exist when a child table
        // is created, so asset_to_form can reference dvir_form, which is only built further down.
        execStatements(db, assetTable);
        db.execSQL(assetFieldTable);
        db.execSQL(assetToFormTable);
        execStatements(db, assetEventTable);
        execStatements(db, assetStatusTable);
        execStatements(db, assetVisibilitySetTable);
        execStatements(db, driverCalcTable);
        execStatements(db, driverDailyTable);
        db.execSQL(dailyFieldTable);
        execStatements(db, driverDailyDocumentTable);
        db.execSQL(mediaDriverDailyDocumentTable);
        execStatements(db, driverHistoryTable);
        execStatements(db, eldMalfunctionTable);
        execStatements(db, factTable);
        db.execSQL(factFieldTable);
        execStatements(db, dvirTable);
        db.execSQL(dvirSignatureTable);
        execStatements(db, dvirFormTable);
        db.execSQL(dvirToDvirFormTable);
        db.execSQL(dvirFormMediaMapTable);
        execStatements(db, dvirAreaTable);
        execStatements(db, dvirPointTable);
        db.execSQL(dvirPointToMediaTable);
        execStatements(db, dvirMediaTable);
        execStatements(db, jobsiteTable);
        db.execSQL(jobsiteFieldTable);
        execStatements(db, mileageTable);
        db.execSQL(requestMetricTable);
        db.execSQL(requestDataMetricTable);
        execStatements(db, userTable);
        execStatements(db, userPreferenceTable);
        db.execSQL(loggedInUserTable);
        db.execSQL(workorderTable);
        db.execSQL(workorderCheckTable);
        db.execSQL(workorderFieldTable);
        db.execSQL(mediaWorkorderTable);
        db.execSQL(zoneTable);
        db.execSQL(deviceManagerConnectionStatusTable);
        execStatements(db, vbusDataTable);
        db.execSQL(vbusDataFieldTable);
        execStatements(db, accountPropertyTable);
        // location_event_data has no index, so a single execSQL suffices.
        db.execSQL(driverHistoryEventsTable);
    }

    /**
     * Each step runs when the stored version is at or below the step's predecessor and the target
     * reaches the step's number. Steps therefore apply in ascending order, and a multi-version
     * jump runs every step in between. Example: from 52 to 57 runs upgradeTo53, upgradeTo54,
     * upgradeTo55 and upgradeTo57. A stored 55 or 56 runs only upgradeTo57, and a stored 20 runs
     * every step from upgradeTo34 on.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w(VtLibDatabaseHelper.class.getSimpleName(),
                "Upgrading database from version " + oldVersion + " to "
                        + newVersion + ", which will destroy all old data");

        // The checks are independent ifs rather than else-ifs, so after this step the following
        // guards are still evaluated and the chain continues.
        if (oldVersion <= 33 && newVersion >= 34) {
            // Upgrade from 33 to 34
            upgradeTo34(db);
        }

        if (oldVersion <= 34 && newVersion >= 35) {
            // Upgrade from 34 to 35
            upgradeTo35(db);
        }

        if (oldVersion <= 35 && newVersion >= 36) {
            // Upgrade from 35 to 36
            upgradeTo36(db);
        }

        if (oldVersion <= 36 && newVersion >= 37) {
            // Upgrade from 36 to 37
            upgradeTo37(db);
        }

        if (oldVersion <= 37 && newVersion >= 38) {
            // Upgrade from 37 to 38
            upgradeTo38(db);
        }

        if (oldVersion <= 38 && newVersion >= 39) {
            // Upgrade from 38 to 39
            upgradeTo39(db);
        }

        if (oldVersion <= 39 && newVersion >= 40) {
            // Upgrade from 39 to 40
            upgradeTo40(db);
        }

        if (oldVersion <= 40 && newVersion >= 41) {
            // Upgrade from 40 to 41
            upgradeTo41(db);
        }

        if (oldVersion <= 41 && newVersion >= 42) {
            // Upgrade from 41 to 42
            upgradeTo42(db);
        }

        if (oldVersion <= 42 && newVersion >= 43) {
            upgradeTo43(db);
        }

        if (oldVersion <= 43 && newVersion >= 44) {
            upgradeTo44(db);
        }

        if (oldVersion <= 44 && newVersion >= 45) {
            upgradeTo45(db);
        }

        if (oldVersion <= 45 && newVersion >= 46) {
            upgradeTo46(db);
        }

        if (oldVersion <= 46 && newVersion >= 47) {
            upgradeTo47(db);
        }

        if (oldVersion <= 47 && newVersion >= 48) {
            upgradeTo48(db);
        }

        if (oldVersion <= 48 && newVersion >= 49) {
            upgradeTo49(db);
        }

        if (oldVersion <= 49 && newVersion >= 50) {
            upgradeTo50(db);
        }

        if (oldVersion <= 50 && newVersion >= 51) {
            upgradeTo51(db);
        }

        if (oldVersion <= 51 && newVersion >= 52) {
            upgradeTo52(db);
        }

        if (oldVersion <= 52 && newVersion >= 53) {
            upgradeTo53(db);
        }

        if (oldVersion <= 53 && newVersion >= 54) {
            upgradeTo54(db);
        }

        // upgradeTo55 uses plain execSQL. A location_event_data table that already exists makes it
        // throw, which rolls back the whole onUpgrade.
        if (oldVersion <= 54 && newVersion >= 55) {
            upgradeTo55(db);
        }

        if (oldVersion <= 56 && newVersion >= 57) {
            upgradeTo57(db);
        }

        // Request an expedited full sync for the primary logged-in account
        if (newVersion >= 12) {
            // Runs after all steps on the same handle the framework passed in, so the query sees
            // the migrated logged_in_user table. With the current version of 57, the newVersion >=
            // 12 test always holds.
            final Account loggedInAccount = getLoggedInAccount(db);

            // If no primary row exists in logged_in_user, or the account lookup yields null, no
            // sync request is queued.
            if (loggedInAccount != null) {
                // Built for that one account with expedited priority and a full sync type. The
                // sync manager is reached through the VtApplication singleton, which must
                // therefore be available when the database is first opened at a new version.
                SyncRequest syncRequest = new SyncRequest.SyncRequestBuilder()
                        .setAccount(loggedInAccount)
                        .setPriority(SyncManager.SyncPriority.SYNC_EXPEDITED)
                        .setSyncType(SyncType.FULL_SYNC)
                        .build();

                VtApplication.getInstance().getAppComponent().getSyncManager().addRequest(syncRequest);
            }
        }
    }

    /**
     * Reads the email of the first logged_in_user row with is_primary = 1, passing the 1 as a
     * bound argument string, and closes the cursor before the account lookup. No ORDER BY is
     * given, so when several rows are primary, SQLite decides which comes first. Returns null when
     * no row matches or when the stored email is NULL.
     */
    private Account getLoggedInAccount(SQLiteDatabase db) {

        String email = null;

        Cursor cursor = db.query(TABLE_LOGGED_IN_USER, new String[] {
                        COL_EMAIL },
                COL_IS_PRIMARY + " = ?",
                new String[] { Integer.toString(1) }, null, null, null);

        if (cursor.moveToFirst()) {
            email = cursor.getString(0);
        }

        cursor.close();

        if (email == null) {
            return null;
        }

        return VtApplication.getInstance().getAppComponent().getAuthenticationUtil().getAccountByName(email);
    }

    /**
     * Runs when the stored version is higher than CURRENT_DATABASE_VERSION. dropAllTables discards
     * the rows of every table it lists before onCreate rebuilds them.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // dropAllTables and onCreate both run inside the framework's downgrade transaction. If
        // either throws, the old tables are restored intact and the stored version stays
        // unchanged.
        dropAllTables(db);
        onCreate(db);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        if (!db.isReadOnly()) {
            // Enable foreign key constraints
            db.execSQL("PRAGMA foreign_keys=ON;");
        }
    }

    /**
     * Drops each of the 42 tables that onCreate builds. IF EXISTS keeps a table missing at an
     * older version from throwing. Dropping a table also drops its indexes, so onCreate's CREATE
     * INDEX statements do not collide with old ones. A table added to onCreate needs a matching
     * line here, or the CREATE in onCreate fails on downgrade.
     */
    private void dropAllTables(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_ASSET + ";");
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_ASSET_FIELD + ";");
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_ASSET_TO_FORM + ";");
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_ASSET_EVENT + ";");
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_ASSET_STATUS + ";");
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_ASSET_VISIBILITY_SET + ";");
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_FACT + ";");
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_FACT_FIELD + ";");
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_JOBSITE + ";");
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_JOBSITE_FIELD + ";");
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_MILEAGE + ";");
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_ELD_MALFUNCTION + ";");
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_REQUEST_METRIC + ";");
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_REQUEST_DATA_METRIC + ";");
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_USER + ";");
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_USER_PREFERENCE + ";");
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_LOGGED_IN_USER);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_WORKORDER + ";");
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_WORKORDER_CHECK + ";");
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_WORKORDER_FIELD + ";");
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_MEDIA_WORKORDER + ";");
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_ZONE + ";");
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_DVIR + ";");
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_DVIR_SIGNATURE + ";");
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_DVIR_FORM + ";");
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_DVIR_TO_DVIR_FORM + ";");
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_DVIR_FORM_MEDIA_MAP + ";");
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_DVIR_AREA + ";");
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_DVIR_POINT + ";");
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_DVIR_POINT_TO_MEDIA + ";");
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_DVIR_MEDIA + ";");
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_DRIVER_CALC + ";");
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_DRIVER_DAILY + ";");
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_DAILY_FIELD + ";");
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_DRIVER_DAILY_DOCUMENT + ";");
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_MEDIA_DRIVER_DAILY_DOCUMENT + ";");
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_DRIVER_HISTORY + ";");
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_DEVICE_MANAGER_CONNECTION_STATUS + ";");
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_VBUS_DATA + ";");
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_VBUS_DATA_FIELD + ";");
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_ACCOUNT_PROPERTY + ";");
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_DRIVER_HISTORY_EVENTS + ";");
    }

    /**
     * Adds is_background_service to logged_in_user and two text columns to driver_history. ADD
     * COLUMN appends each column at the end, with NULL in existing rows. Each ALTER goes through
     * executeSafely, so a column that already exists only logs an error and the next ALTER still
     * runs.
     */
    private void upgradeTo34(SQLiteDatabase db) {
        executeSafely(db,
                String.format("ALTER TABLE %s ADD COLUMN %s %s;", TABLE_LOGGED_IN_USER,
                        COL_IS_BACKGROUND_SERVICE, "int"),
                String.format("Error adding column %s to table %s", COL_IS_BACKGROUND_SERVICE, TABLE_LOGGED_IN_USER));

        executeSafely(db,
                String.format("ALTER TABLE %s ADD COLUMN %s %s;", TABLE_DRIVER_HISTORY,
                        COL_MANIFEST_NUM, "text"),
                String.format("Error adding column %s to table %s", COL_MANIFEST_NUM, TABLE_DRIVER_HISTORY));

        executeSafely(db,
                String.format("ALTER TABLE %s ADD COLUMN %s %s;", TABLE_DRIVER_HISTORY,
                        COL_TRAILER_NUMBERS, "text"),
                String.format("Error adding column %s to table %s", COL_TRAILER_NUMBERS, TABLE_DRIVER_HISTORY));
    }

    /**
     * Adds change_requested_by to driver_history and three total_* columns to driver_daily.
     * upgradeTo39 adds the same three totals again. On a jump from 34 or below, those later ALTERs
     * fail as duplicates and executeSafely only logs them.
     */
    private void upgradeTo35(SQLiteDatabase db) {
        executeSafely(db,
                String.format("ALTER TABLE %s ADD COLUMN %s %s;", TABLE_DRIVER_HISTORY,
                        COL_CHANGE_REQUESTED_BY, "int"),
                String.format("Error adding column %s to table %s", COL_CHANGE_REQUESTED_BY, TABLE_DRIVER_HISTORY));

        executeSafely(db,
                String.format("ALTER TABLE %s ADD COLUMN %s %s;", TABLE_DRIVER_DAILY,
                        COL_TOTAL_DRIVING_HOURS, "int"),
                String.format("Error adding column %s to table %s", COL_TOTAL_DRIVING_HOURS, TABLE_DRIVER_DAILY));

        executeSafely(db,
                String.format("ALTER TABLE %s ADD COLUMN %s %s;", TABLE_DRIVER_DAILY,
                        COL_TOTAL_ON_DUTY_ND_HOURS, "int"),
                String.format("Error adding column %s to table %s", COL_TOTAL_ON_DUTY_ND_HOURS, TABLE_DRIVER_DAILY));

        executeSafely(db,
                String.format("ALTER TABLE %s ADD COLUMN %s %s;", TABLE_DRIVER_DAILY,
                        COL_TOTAL_OFF_DUTY_HOURS, "int"),
                String.format("Error adding column %s to table %s", COL_TOTAL_OFF_DUTY_HOURS, TABLE_DRIVER_DAILY));

    }

    /**
     * Adds deleted_at to asset, and existing assets hold NULL there.
     */
    private void upgradeTo36(SQLiteDatabase db) {
        executeSafely(db,
                String.format("ALTER TABLE %s ADD COLUMN %s %s;", TABLE_ASSET,
                        COL_DELETED_AT, "int"),
                String.format("Error adding column %s to table %s", COL_DELETED_AT, TABLE_ASSET));
    }

    /**
     * Creates request_data_metric with plain execSQL, so the step throws and rolls back onUpgrade
     * if the table already exists. The column list matches requestDataMetricTable. upgradeTo41
     * later tries to add the two compressed length columns again, and executeSafely logs those as
     * duplicates.
     */
    private void upgradeTo37(SQLiteDatabase db) {
        db.execSQL("create table " + TABLE_REQUEST_DATA_METRIC + " ("
                + COL_ID + " integer primary key autoincrement,"
                + COL_USER + " text,"
                + COL_URL + " text,"
                + COL_START_TIMESTAMP + " int,"
                + COL_END_TIMESTAMP + " int,"
                + COL_COMPRESSED_REQUEST_LENGTH + " int,"
                + COL_REQUEST_LENGTH + " int,"
                + COL_COMPRESSED_RESPONSE_LENGTH + " int,"
                + COL_RESPONSE_LENGTH + " int"
                + ");"
        );
    }

    private void upgradeTo38(SQLiteDatabase db) {
        // These are the current definitions, not the ones from that version. They run outside
        // executeSafely and throw if any table already exists, which rolls back the whole upgrade.
        // upgradeTo40 drops and recreates all of them except dvir_media.
        execStatements(db, dvirTable);
        execStatements(db, dvirAreaTable);
        execStatements(db, dvirPointTable);
        db.execSQL(dvirPointToMediaTable);
        // dvir_media is created here, and upgradeTo40 neither drops nor recreates it, so its rows
        // survive that later step.
        execStatements(db, dvirMediaTable);
    }

    /**
     * Each total column is added and then filled from an older column by an UPDATE over every row;
     * the UPDATE needs the new column, so the order matters. The ALTERs go through executeSafely
     * but the UPDATEs use execSQL, so an SQL error in an UPDATE aborts the whole upgrade
     * transaction. The sleeper and waiting totals are only added and stay NULL.
     */
    private void upgradeTo39(SQLiteDatabase db) {
        executeSafely(db,
                String.format("ALTER TABLE %s ADD COLUMN %s %s;",
                        TABLE_DRIVER_DAILY, COL_TOTAL_DRIVING_HOURS, "int"),
                String.format("Error adding column %s to table %s",
                        COL_TOTAL_DRIVING_HOURS, TABLE_DRIVER_DAILY));

        db.execSQL(
                String.format("UPDATE %s SET %s = %s;", TABLE_DRIVER_DAILY,
                        COL_TOTAL_DRIVING_HOURS, COL_DRIVING_HOURS));

        executeSafely(db,
                String.format("ALTER TABLE %s ADD COLUMN %s %s;",
                        TABLE_DRIVER_DAILY, COL_TOTAL_ON_DUTY_ND_HOURS, "int"),
                String.format("Error adding column %s to table %s",
                        COL_TOTAL_ON_DUTY_ND_HOURS, TABLE_DRIVER_DAILY));

        db.execSQL(
                String.format("UPDATE %s SET %s = %s;", TABLE_DRIVER_DAILY,
                        COL_TOTAL_ON_DUTY_ND_HOURS, COL_ON_DUTY_HOURS));

        executeSafely(db,
                String.format("ALTER TABLE %s ADD COLUMN %s %s;",
                        TABLE_DRIVER_DAILY, COL_TOTAL_OFF_DUTY_HOURS, "int"),
                String.format("Error adding column %s to table %s",
                        COL_TOTAL_OFF_DUTY_HOURS, TABLE_DRIVER_DAILY));

        db.execSQL(
                String.format("UPDATE %s SET %s = %s;", TABLE_DRIVER_DAILY,
                        COL_TOTAL_OFF_DUTY_HOURS, COL_OFF_DUTY_HOURS));

        executeSafely(db,
                String.format("ALTER TABLE %s ADD COLUMN %s %s;",
                        TABLE_DRIVER_DAILY, COL_TOTAL_SLEEPER_HOURS, "int"),
                String.format("Error adding column %s to table %s",
                        COL_TOTAL_SLEEPER_HOURS, TABLE_DRIVER_DAILY));

        executeSafely(db,
                String.format("ALTER TABLE %s ADD COLUMN %s %s;",
                        TABLE_DRIVER_DAILY, COL_TOTAL_WAITING_WELL_SITE, "int"),
                String.format("Error adding column %s to table %s",
                        COL_TOTAL_WAITING_WELL_SITE, TABLE_DRIVER_DAILY));

        // log_date is added and then filled with a copy of date for every driver_daily row, as the
        // final statement of this step.
        executeSafely(db,
                String.format("ALTER TABLE %s ADD COLUMN %s %s;",
                        TABLE_DRIVER_DAILY, COL_LOG_DATE, "int"),
                String.format("Error adding column %s to table %s",
                        COL_LOG_DATE, TABLE_DRIVER_DAILY));

        db.execSQL(
                String.format("UPDATE %s SET %s = %s;", TABLE_DRIVER_DAILY,
                        COL_LOG_DATE, COL_DATE));
    }

    /**
     * Adds manual_log, then drops dvir, dvir_area, dvir_point, dvir_point_to_media and
     * asset_to_form, discarding their rows, and recreates them from the current strings.
     * dvir_form, dvir_signature, dvir_to_dvir_form and dvir_form_media_map are created without a
     * prior drop. If any of those already exists, the step throws and rolls back onUpgrade.
     */
    private void upgradeTo40(SQLiteDatabase db) {
        executeSafely(db,
                String.format("ALTER TABLE %s ADD COLUMN %s %s;",
                        TABLE_DRIVER_DAILY, COL_MANUAL_LOG, "int"),
                String.format("Error adding column %s to table %s",
                        COL_MANUAL_LOG, TABLE_DRIVER_DAILY));

        db.execSQL("DROP TABLE IF EXISTS " + TABLE_DVIR + ";");
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_DVIR_AREA + ";");
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_DVIR_POINT + ";");
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_DVIR_POINT_TO_MEDIA + ";");
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_ASSET_TO_FORM + ";");

        // The creates follow the drops so that the index names dvir_idx, dvir_area_idx and
        // dvir_point_idx are free again, since a dropped table takes its indexes with it.
        execStatements(db, dvirTable);
        execStatements(db, dvirFormTable);
        execStatements(db, dvirAreaTable);
        execStatements(db, dvirPointTable);
        db.execSQL(dvirPointToMediaTable);
        db.execSQL(dvirSignatureTable);
        db.execSQL(dvirToDvirFormTable);
        db.execSQL(dvirFormMediaMapTable);
        db.execSQL(assetToFormTable);
    }

    /**
     * Adds mobile_device_identifier to driver_daily and permissions to user, then resets
     * last_mod_date to 0 on every user row. It also adds event_sequence_identifier to
     * driver_history. Finally it adds the two compressed length columns to request_data_metric and
     * sets both to -1 on every existing row.
     */
    private void upgradeTo41(SQLiteDatabase db) {
        executeSafely(db,
                String.format("ALTER TABLE %s ADD COLUMN %s %s;",
                        TABLE_DRIVER_DAILY, COL_MOBILE_DEVICE_IDENTIFIER, "text"),
                String.format("Error adding column %s to table %s",
                        COL_MOBILE_DEVICE_IDENTIFIER, TABLE_DRIVER_DAILY));

        executeSafely(db,
                String.format("ALTER TABLE %s ADD COLUMN %s %s;",
                        TABLE_USER, COL_PERMISSIONS, "text"),
                String.format("Error adding column %s to table %s",
                        COL_PERMISSIONS, TABLE_USER));

        executeSafely(db,
                String.format("UPDATE %s SET %s=%s;", TABLE_USER, COL_LASTMOD, "0"),
                String.format("Error updating column %s to table %s", COL_LASTMOD, TABLE_USER));

        executeSafely(db,
                String.format("ALTER TABLE %s ADD COLUMN %s %s;",
                        TABLE_DRIVER_HISTORY, COL_EVENT_SEQUENCE_IDENTIFIER, "int"),
                String.format("Error adding column %s to table %s",
                        COL_EVENT_SEQUENCE_IDENTIFIER, TABLE_DRIVER_HISTORY));

        executeSafely(db,
                String.format("ALTER TABLE %s ADD COLUMN %s int", TABLE_REQUEST_DATA_METRIC,
                        COL_COMPRESSED_RESPONSE_LENGTH),
                String.format("Error adding column %s to table %s", COL_COMPRESSED_RESPONSE_LENGTH,
                        TABLE_REQUEST_DATA_METRIC));

        executeSafely(db,
                String.format("ALTER TABLE %s ADD COLUMN %s int", TABLE_REQUEST_DATA_METRIC,
                        COL_COMPRESSED_REQUEST_LENGTH),
                String.format("Error adding column %s to table %s", COL_COMPRESSED_REQUEST_LENGTH,
                        TABLE_REQUEST_DATA_METRIC));

        // db.update with a null where clause touches every row. Rows written later get whatever
        // their insert supplies, so the -1 applies only to rows that existed at upgrade time.
        ContentValues values = new ContentValues();
        values.put(COL_COMPRESSED_RESPONSE_LENGTH, -1);
        values.put(COL_COMPRESSED_REQUEST_LENGTH, -1);

        db.update(TABLE_REQUEST_DATA_METRIC, values, null, null);
    }

    /**
     * Rewrites asset_type values from upper case to capitalised form, adds three columns and
     * renames several asset_field names. It then creates asset_visibility_set, adds
     * home_terminal_id and resets asset last_mod_date to 0. Order matters for the field renames:
     * '__eld_device_type' becomes '__eld_device' first, and the later correlated updates look up
     * that '__eld_device' row to decide how to rename.
     */
    private void upgradeTo42(SQLiteDatabase db) {
        // Matching is exact and case-sensitive under SQLite's default collation. 'VEHICLE' becomes
        // 'Vehicle', while a stored 'vehicle' is left unchanged.
        executeSafely(db,
                String.format("UPDATE %s SET %s='%s' where %s='%s';",
                        TABLE_ASSET, COL_ASSET_TYPE, "Vehicle", COL_ASSET_TYPE, "VEHICLE"),
                String.format("Error updating column %s to table %s", COL_ASSET_TYPE, TABLE_ASSET));

        executeSafely(db,
                String.format("UPDATE %s SET %s='%s' where %s='%s';",
                        TABLE_ASSET, COL_ASSET_TYPE, "Trailer", COL_ASSET_TYPE, "TRAILER"),
                String.format("Error updating column %s to table %s", COL_ASSET_TYPE, TABLE_ASSET));

        executeSafely(db,
                String.format("UPDATE %s SET %s='%s' where %s='%s';",
                        TABLE_ASSET, COL_ASSET_TYPE, "User", COL_ASSET_TYPE, "USER"),
                String.format("Error updating column %s to table %s", COL_ASSET_TYPE, TABLE_ASSET));

        executeSafely(db,
                String.format("ALTER TABLE %s ADD COLUMN %s %s;",
                        TABLE_DRIVER_HISTORY, COL_CHANGE_REQUESTED_BY_NAME, "text"),
                String.format("Error adding column %s to table %s",
                        COL_CHANGE_REQUESTED_BY_NAME, TABLE_DRIVER_HISTORY));

        executeSafely(db,
                String.format("ALTER TABLE %s ADD COLUMN %s text", TABLE_USER, COL_SUFFIX),
                String.format("Error adding column %s to table %s",
                        COL_SUFFIX, TABLE_USER));

        executeSafely(db,
                String.format("ALTER TABLE %s ADD COLUMN %s %s;",
                        TABLE_ELD_MALFUNCTION, COL_DESCRIPTION, "text"),
                String.format("Error adding column %s to table %s",
                        COL_DESCRIPTION, TABLE_ELD_MALFUNCTION));

        executeSafely(db,
                String.format("UPDATE %s SET %s='%s' WHERE %s='%s';",
                        TABLE_ASSET_FIELD, COL_NAME, "__eld_device", COL_NAME, "__eld_device_type"),
                String.format("Error updating column %s to table %s", COL_NAME, TABLE_ASSET_FIELD));

        executeSafely(db,
                String.format("UPDATE %s SET %s='%s' where %s='%s';",
                        TABLE_ASSET_FIELD, COL_NAME, "__eld_password", COL_NAME, "__eld_admin_password"),
                String.format("Error updating column %s to table %s", COL_NAME, TABLE_ASSET_FIELD));

        // For every asset_field row named '__eld_wifi_device_name', the subquery reads the value
        // of the same asset's '__eld_device' row; the unqualified name inside the subquery binds
        // to f2. If that value is one of the two listed, the row is renamed '__eld_device_name'.
        // The (asset_id, name) key lets the subquery return at most one value. An asset without an
        // '__eld_device' row gives NULL, NULL IN (...) is not true, and the row keeps its name.
        executeSafely(db,
                String.format("UPDATE %1$s SET %2$s ='__eld_device_name' "
                                + "WHERE (SELECT %3$s FROM %1$s f2 "
                                + "WHERE f2.asset_id = %1$s.asset_id AND %2$s ='__eld_device') "
                                + "IN ('Digi WVA', 'Lytx SV2') AND %2$s ='__eld_wifi_device_name';",
                        TABLE_ASSET_FIELD, COL_NAME, COL_VALUE),
                String.format("Error updating column %s to table %s", COL_NAME, TABLE_ASSET_FIELD));

        // If an asset already has a row with the target name, the (asset_id, name) key rejects the
        // whole UPDATE statement. SQLite undoes that statement's changes for every asset, and
        // executeSafely only logs the error.
        executeSafely(db,
                String.format("UPDATE %1$s SET %2$s ='__eld_mac_address' "
                                + "WHERE (SELECT %3$s FROM %1$s f2 "
                                + "WHERE f2.asset_id = %1$s.asset_id AND %2$s ='__eld_device') "
                                + "IN ('Digi WVA', 'Lytx SV2') AND %2$s ='__eld_wifi_direct_mac_address';",
                        TABLE_ASSET_FIELD, COL_NAME, COL_VALUE),
                String.format("Error updating column %s to table %s", COL_NAME, TABLE_ASSET_FIELD));

        executeSafely(db,
                String.format("UPDATE %1$s SET %2$s ='__eld_pin' "
                                + "WHERE (SELECT %3$s FROM %1$s f2 "
                                + "WHERE f2.asset_id = %1$s.asset_id AND %2$s ='__eld_device') "
                                + "IN ('Digi WVA', 'Lytx SV2') AND %2$s ='__eld_wifi_direct_pin';",
                        TABLE_ASSET_FIELD, COL_NAME, COL_VALUE),
                String.format("Error updating column %s to table %s", COL_NAME, TABLE_ASSET_FIELD));

        // Mirrors the three updates above with NOT IN, so the bluetooth-named fields are renamed
        // only when the device value is outside the list. For each asset, only the wifi family or
        // only the bluetooth family is renamed, never both, so a new name cannot arise twice. NULL
        // NOT IN (...) is also not true, so an asset with no '__eld_device' row keeps both sets of
        // names.
        executeSafely(db,
                String.format("UPDATE %1$s SET %2$s ='__eld_device_name' "
                                + "WHERE (SELECT %3$s FROM %1$s f2 "
                                + "WHERE f2.asset_id = %1$s.asset_id AND %2$s ='__eld_device') "
                                + "NOT IN ('Digi WVA', 'Lytx SV2') AND %2$s ='__eld_bluetooth_device_name';",
                        TABLE_ASSET_FIELD, COL_NAME, COL_VALUE),
                String.format("Error updating column %s to table %s", COL_NAME, TABLE_ASSET_FIELD));

        executeSafely(db,
                String.format("UPDATE %1$s SET %2$s ='__eld_mac_address' "
                                + "WHERE (SELECT %3$s FROM %1$s f2 "
                                + "WHERE f2.asset_id = %1$s.asset_id AND %2$s ='__eld_device') "
                                + "NOT IN ('Digi WVA', 'Lytx SV2') AND %2$s ='__eld_bluetooth_mac_address';",
                        TABLE_ASSET_FIELD, COL_NAME, COL_VALUE),
                String.format("Error updating column %s to table %s", COL_NAME, TABLE_ASSET_FIELD));

        executeSafely(db,
                String.format("UPDATE %1$s SET %2$s ='__eld_pin' "
                                + "WHERE (SELECT %3$s FROM %1$s f2 "
                                + "WHERE f2.asset_id = %1$s.asset_id AND %2$s ='__eld_device') "
                                + "NOT IN ('Digi WVA', 'Lytx SV2') AND %2$s ='__eld_bluetooth_pin';",
                        TABLE_ASSET_FIELD, COL_NAME, COL_VALUE),
                String.format("Error updating column %s to table %s", COL_NAME, TABLE_ASSET_FIELD));

        // This runs outside executeSafely and throws if asset_visibility_set already exists, which
        // rolls back the whole upgrade.
        execStatements(db, assetVisibilitySetTable);

        executeSafely(db,
                String.format("ALTER TABLE %s ADD COLUMN %s %s;",
                        TABLE_ASSET, COL_HOME_TERMINAL_ID, "int"),
                String.format("Error adding column %s to table %s",
                        COL_HOME_TERMINAL_ID, TABLE_ASSET));

        // Resets last_mod_date to 0 on every asset row, as upgradeTo41 does for users. This runs
        // after home_terminal_id is added.
        executeSafely(db,
                String.format("UPDATE %s SET %s=%s;", TABLE_ASSET, COL_LASTMOD, "0"),
                String.format("Error updating column %s to table %s", COL_LASTMOD, TABLE_ASSET));
    }

    /**
     * Adds ifta_state as text to driver_history, and existing rows hold NULL there.
     */
    private void upgradeTo43(SQLiteDatabase db) {
        executeSafely(db,
                String.format("ALTER TABLE %s ADD COLUMN %s %s;",
                        TABLE_DRIVER_HISTORY, COL_IFTA_STATE, "text"),
                String.format("Error adding column %s to table %s",
                        COL_IFTA_STATE, TABLE_DRIVER_HISTORY));
    }

    /**
     * Adds ten columns to driver_daily_document, one ALTER each. Because each ALTER is separate
     * and guarded, a column that already exists is skipped with a log entry while the others are
     * still added.
     */
    private void upgradeTo44(SQLiteDatabase db) {
        executeSafely(db,
                String.format("ALTER TABLE %s ADD COLUMN %s %s;",
                        TABLE_DRIVER_DAILY_DOCUMENT, COL_ADDRESS, "text"),
                String.format("Error adding column %s to table %s",
                        COL_ADDRESS, TABLE_DRIVER_DAILY_DOCUMENT));

        executeSafely(db,
                String.format("ALTER TABLE %s ADD COLUMN %s %s;",
                        TABLE_DRIVER_DAILY_DOCUMENT, COL_ASSET_ID, "int"),
                String.format("Error adding column %s to table %s",
                        COL_ASSET_ID, TABLE_DRIVER_DAILY_DOCUMENT));

        executeSafely(db,
                String.format("ALTER TABLE %s ADD COLUMN %s %s;",
                        TABLE_DRIVER_DAILY_DOCUMENT, COL_CITY, "text"),
                String.format("Error adding column %s to table %s",
                        COL_CITY, TABLE_DRIVER_DAILY_DOCUMENT));

        executeSafely(db,
                String.format("ALTER TABLE %s ADD COLUMN %s %s;",
                        TABLE_DRIVER_DAILY_DOCUMENT, COL_COUNTRY, "text"),
                String.format("Error adding column %s to table %s",
                        COL_COUNTRY, TABLE_DRIVER_DAILY_DOCUMENT));

        executeSafely(db,
                String.format("ALTER TABLE %s ADD COLUMN %s %s;",
                        TABLE_DRIVER_DAILY_DOCUMENT, COL_DATETIME, "int"),
                String.format("Error adding column %s to table %s",
                        COL_DATETIME, TABLE_DRIVER_DAILY_DOCUMENT));

        executeSafely(db,
                String.format("ALTER TABLE %s ADD COLUMN %s %s;",
                        TABLE_DRIVER_DAILY_DOCUMENT, COL_FUEL_TYPE, "text"),
                String.format("Error adding column %s to table %s",
                        COL_FUEL_TYPE, TABLE_DRIVER_DAILY_DOCUMENT));

        executeSafely(db,
                String.format("ALTER TABLE %s ADD COLUMN %s %s;",
                        TABLE_DRIVER_DAILY_DOCUMENT, COL_ODOMETER_KM, "real"),
                String.format("Error adding column %s to table %s",
                        COL_ODOMETER_KM, TABLE_DRIVER_DAILY_DOCUMENT));

        executeSafely(db,
                String.format("ALTER TABLE %s ADD COLUMN %s %s;",
                        TABLE_DRIVER_DAILY_DOCUMENT, COL_STATE, "text"),
                String.format("Error adding column %s to table %s",
                        COL_STATE, TABLE_DRIVER_DAILY_DOCUMENT));

        executeSafely(db,
                String.format("ALTER TABLE %s ADD COLUMN %s %s;",
                        TABLE_DRIVER_DAILY_DOCUMENT, COL_COST, "real"),
                String.format("Error adding column %s to table %s",
                        COL_COST, TABLE_DRIVER_DAILY_DOCUMENT));

        executeSafely(db,
                String.format("ALTER TABLE %s ADD COLUMN %s %s;",
                        TABLE_DRIVER_DAILY_DOCUMENT, COL_LITER, "real"),
                String.format("Error adding column %s to table %s",
                        COL_LITER, TABLE_DRIVER_DAILY_DOCUMENT));
    }

    /**
     * Adds one driver_daily column and three asset columns. It then creates asset_status and its
     * index through execStatements, outside executeSafely, so an existing asset_status table or
     * asset_status_idx index throws and rolls back onUpgrade.
     */
    private void upgradeTo45(SQLiteDatabase db) {
        executeSafely(db,
                String.format("ALTER TABLE %s ADD COLUMN %s %s;",
                        TABLE_DRIVER_DAILY, COL_ATTACHED_TRAILERS, "text"),
                String.format("Error adding column %s to table %s",
                        COL_ATTACHED_TRAILERS, TABLE_DRIVER_DAILY));

        executeSafely(db,
                String.format("ALTER TABLE %s ADD COLUMN %s %s;",
                        TABLE_ASSET, COL_LICENSE_PLATE_STATE, "text"),
                String.format("Error adding column %s to table %s",
                        COL_LICENSE_PLATE_STATE, TABLE_ASSET));

        executeSafely(db,
                String.format("ALTER TABLE %s ADD COLUMN %s %s;",
                        TABLE_ASSET, COL_USE_GPS_ODOMETER, "int"),
                String.format("Error adding column %s to table %s",
                        COL_USE_GPS_ODOMETER, TABLE_ASSET));

        executeSafely(db,
                String.format("ALTER TABLE %s ADD COLUMN %s %s;",
                        TABLE_ASSET, COL_USE_MANUAL_ENGINE_HOURS, "int"),
                String.format("Error adding column %s to table %s",
                        COL_USE_MANUAL_ENGINE_HOURS, TABLE_ASSET));

        execStatements(db, assetStatusTable);
    }

    /**
     * Adds four text columns to driver_daily and auto_event_end_timestamp to driver_history, each
     * guarded separately.
     */
    private void upgradeTo46(SQLiteDatabase db) {
        executeSafely(db,
                String.format("ALTER TABLE %s ADD COLUMN %s %s;",
                        TABLE_DRIVER_DAILY, COL_ANDROID_OS_VERSION, "text"),
                String.format("Error adding column %s to table %s",
                        COL_ANDROID_OS_VERSION, TABLE_DRIVER_DAILY));

        executeSafely(db,
                String.format("ALTER TABLE %s ADD COLUMN %s %s;",
                        TABLE_DRIVER_DAILY, COL_ANDROID_SOFTWARE_VERSION, "text"),
                String.format("Error adding column %s to table %s",
                        COL_ANDROID_SOFTWARE_VERSION, TABLE_DRIVER_DAILY));

        executeSafely(db,
                String.format("ALTER TABLE %s ADD COLUMN %s %s;",
                        TABLE_DRIVER_DAILY, COL_IOS_OS_VERSION, "text"),
                String.format("Error adding column %s to table %s",
                        COL_IOS_OS_VERSION, TABLE_DRIVER_DAILY));

        executeSafely(db,
                String.format("ALTER TABLE %s ADD COLUMN %s %s;",
                        TABLE_DRIVER_DAILY, COL_IOS_SOFTWARE_VERSION, "text"),
                String.format("Error adding column %s to table %s",
                        COL_IOS_SOFTWARE_VERSION, TABLE_DRIVER_DAILY));

        executeSafely(db,
                String.format("ALTER TABLE %s ADD COLUMN %s %s;",
                        TABLE_DRIVER_HISTORY, COL_AUTO_EVENT_END_TIMESTAMP, "int"),
                String.format("Error adding column %s to table %s",
                        COL_AUTO_EVENT_END_TIMESTAMP, TABLE_DRIVER_HISTORY));
    }

    /**
     * Adds gps_source to driver_history and use_gps_odometer to driver_daily. In driver_daily the
     * column is declared text, as in driverDailyTable, while asset stores use_gps_odometer as int.
     */
    private void upgradeTo47(SQLiteDatabase db) {
        executeSafely(db,
                String.format("ALTER TABLE %s ADD COLUMN %s %s;",
                        TABLE_DRIVER_HISTORY, COL_GPS_SOURCE, "text"),
                String.format("Error adding column %s to table %s",
                        COL_GPS_SOURCE, TABLE_DRIVER_HISTORY));

        executeSafely(db,
                String.format("ALTER TABLE %s ADD COLUMN %s %s;",
                        TABLE_DRIVER_DAILY, COL_USE_GPS_ODOMETER, "text"),
                String.format("Error adding column %s to table %s",
                        COL_USE_GPS_ODOMETER, TABLE_DRIVER_DAILY));
    }

    /**
     * Adds regulation_mode to asset and driver_history, then rewrites three cycle names, both in
     * driver_daily.cycle_usa and in user_preference values. The preference updates only touch rows
     * whose key is HOS_CYCLE_USA or HOS_CYCLE, so a matching string under any other key is left
     * alone.
     */
    private void upgradeTo48(SQLiteDatabase db) {
        executeSafely(db,
                String.format("ALTER TABLE %s ADD COLUMN %s %s;",
                        TABLE_ASSET, COL_REGULATION_MODE, "text"),
                String.format("Error adding column %s to table %s",
                        COL_REGULATION_MODE, TABLE_ASSET));

        executeSafely(db,
                String.format("ALTER TABLE %s ADD COLUMN %s %s;",
                        TABLE_DRIVER_HISTORY, COL_REGULATION_MODE, "text"),
                String.format("Error adding column %s to table %s",
                        COL_REGULATION_MODE, TABLE_DRIVER_HISTORY));

        // Example: a driver_daily row with cycle_usa 'Texas70Hr7days' ends up as 'Texas70hr7days'.
        // Matching is exact, so only the three listed spellings change.
        executeSafely(db,
                String.format("UPDATE %1$s SET %2$s ='Virginia70hr7days' "
                                + "WHERE %2$s ='Virgina70hr7days';",
                        TABLE_DRIVER_DAILY, COL_CYCLE_USA),
                String.format("Error updating column %s to table %s", COL_CYCLE_USA,
                        TABLE_DRIVER_DAILY));

        executeSafely(db,
                String.format("UPDATE %1$s SET %2$s ='Virginia80hr8days' "
                                + "WHERE %2$s ='Virgina80hr8days';",
                        TABLE_DRIVER_DAILY, COL_CYCLE_USA),
                String.format("Error updating column %s to table %s", COL_CYCLE_USA,
                        TABLE_DRIVER_DAILY));

        executeSafely(db,
                String.format("UPDATE %1$s SET %2$s ='Texas70hr7days' "
                                + "WHERE %2$s ='Texas70Hr7days';",
                        TABLE_DRIVER_DAILY, COL_CYCLE_USA),
                String.format("Error updating column %s to table %s", COL_CYCLE_USA,
                        TABLE_DRIVER_DAILY));

        executeSafely(db,
                String.format("UPDATE %1$s SET %2$s ='Virginia70hr7days' "
                                + "WHERE (%3$s ='HOS_CYCLE_USA' OR %3$s ='HOS_CYCLE') "
                                + "AND %2$s ='Virgina70hr7days';",
                        TABLE_USER_PREFERENCE, COL_STRING_VALUE, COL_KEY),
                String.format("Error updating column %s to table %s", COL_STRING_VALUE,
                        TABLE_USER_PREFERENCE));

        executeSafely(db,
                String.format("UPDATE %1$s SET %2$s ='Virginia80hr8days' "
                                + "WHERE (%3$s ='HOS_CYCLE_USA' OR %3$s ='HOS_CYCLE') "
                                + "AND %2$s ='Virgina80hr8days';",
                        TABLE_USER_PREFERENCE, COL_STRING_VALUE, COL_KEY),
                String.format("Error updating column %s to table %s", COL_STRING_VALUE,
                        TABLE_USER_PREFERENCE));

        executeSafely(db,
                String.format("UPDATE %1$s SET %2$s ='Texas70hr7days' "
                                + "WHERE (%3$s ='HOS_CYCLE_USA' OR %3$s ='HOS_CYCLE') "
                                + "AND %2$s ='Texas70Hr7days';",
                        TABLE_USER_PREFERENCE, COL_STRING_VALUE, COL_KEY),
                String.format("Error updating column %s to table %s", COL_STRING_VALUE,
                        TABLE_USER_PREFERENCE));
    }

    /**
     * Adds gps_source as text to asset, and existing assets hold NULL there.
     */
    private void upgradeTo49(SQLiteDatabase db) {
        executeSafely(db,
                String.format("ALTER TABLE %s ADD COLUMN %s %s;",
                        TABLE_ASSET, COL_GPS_SOURCE, "text"),
                String.format("Error adding column %s to table %s",
                        COL_GPS_SOURCE, TABLE_ASSET));
    }

    /**
     * Adds odometer_offset_km to asset with the same declared type as assetTable uses, so upgraded
     * and new databases agree.
     */
    private void upgradeTo50(SQLiteDatabase db) {
        executeSafely(db,
                String.format("ALTER TABLE %s ADD COLUMN %s %s;",
                        TABLE_ASSET, COL_ODOMETER_OFFSET_KM, "double"),
                String.format("Error adding column %s to table %s",
                        COL_ODOMETER_OFFSET_KM, TABLE_ASSET));
    }

    /**
     * Adds odometer_source as text to driver_history.
     */
    private void upgradeTo51(SQLiteDatabase db) {
        executeSafely(db,
                String.format("ALTER TABLE %s ADD COLUMN %s %s;",
                        TABLE_DRIVER_HISTORY, COL_ODOMETER_SOURCE, "text"),
                String.format("Error adding column %s to table %s",
                        COL_ODOMETER_SOURCE, TABLE_DRIVER_HISTORY));
    }

    /**
     * Adds physical_odometer_km and vbus_odometer_km as double columns to driver_history, each
     * guarded separately, so one existing column does not block the other.
     */
    private void upgradeTo52(SQLiteDatabase db) {
        executeSafely(db,
                String.format("ALTER TABLE %s ADD COLUMN %s %s;",
                        TABLE_DRIVER_HISTORY, COL_PHYSICAL_ODOMETER_KM, "double"),
                String.format("Error adding column %s to table %s",
                        COL_PHYSICAL_ODOMETER_KM, TABLE_DRIVER_HISTORY));

        executeSafely(db,
                String.format("ALTER TABLE %s ADD COLUMN %s %s;",
                        TABLE_DRIVER_HISTORY, COL_VIRTUAL_ODOMETER_KM, "double"),
                String.format("Error adding column %s to table %s",
                        COL_VIRTUAL_ODOMETER_KM, TABLE_DRIVER_HISTORY));
    }

    /**
     * Adds ignoredUserIds as text to driver_history, and existing rows hold NULL there.
     */
    private void upgradeTo53(SQLiteDatabase db) {
        executeSafely(db,
                String.format("ALTER TABLE %s ADD COLUMN %s %s;",
                        TABLE_DRIVER_HISTORY, COL_IGNORED_USERIDS, "text"),
                String.format("Error adding column %s to table %s",
                        COL_IGNORED_USERIDS, TABLE_DRIVER_HISTORY));
    }

    /**
     * Adds portType as text to asset, guarded by executeSafely.
     */
    private void upgradeTo54(SQLiteDatabase db) {
        executeSafely(db,
                String.format("ALTER TABLE %s ADD COLUMN %s %s;",
                        TABLE_ASSET, COL_PORT_TYPE, "text"),
                String.format("Error adding column %s to table %s",
                        TABLE_ASSET, TABLE_ASSET));
    }

    /**
     * Creates location_event_data from the current definition with plain execSQL, so an existing
     * table throws and rolls back onUpgrade. That definition already includes speed, type, isLive
     * and direction. A database going from 54 or below therefore gets duplicate-column errors in
     * upgradeTo57, which executeSafely only logs.
     */
    private void upgradeTo55(SQLiteDatabase db) {
        db.execSQL(driverHistoryEventsTable);
    }

    /**
     * Adds four columns to location_event_data, one ALTER each, so one column that already exists
     * does not block the rest. Example: at version 56 with a table lacking all four, all four are
     * added and hold NULL in existing rows.
     */
    private void upgradeTo57(SQLiteDatabase db) {
        executeSafely(db,
                String.format("ALTER TABLE %s ADD COLUMN %s %s;",
                        TABLE_DRIVER_HISTORY_EVENTS, COL_SPEED, "double"),
                String.format("Error adding column %s to table %s",
                        TABLE_DRIVER_HISTORY_EVENTS, TABLE_DRIVER_HISTORY_EVENTS));

        executeSafely(db,
                String.format("ALTER TABLE %s ADD COLUMN %s %s;",
                        TABLE_DRIVER_HISTORY_EVENTS, COL_TYPE, "text"),
                String.format("Error adding column %s to table %s",
                        TABLE_DRIVER_HISTORY_EVENTS, TABLE_DRIVER_HISTORY_EVENTS));

        executeSafely(db,
                String.format("ALTER TABLE %s ADD COLUMN %s %s;",
                        TABLE_DRIVER_HISTORY_EVENTS, COL_IS_LIVE, "int"),
                String.format("Error adding column %s to table %s",
                        TABLE_DRIVER_HISTORY_EVENTS, TABLE_DRIVER_HISTORY_EVENTS));

        executeSafely(db,
                String.format("ALTER TABLE %s ADD COLUMN %s %s;",
                        TABLE_DRIVER_HISTORY_EVENTS, COL_DIRECTION, "int"),
                String.format("Error adding column %s to table %s",
                        TABLE_DRIVER_HISTORY_EVENTS, TABLE_DRIVER_HISTORY_EVENTS));
    }

    /**
     * Catches only android.database.SQLException, which execSQL raises for SQL errors such as a
     * duplicate column name. It logs the error under tag VtLibDb with the caller's message and
     * returns normally, so the upgrade step continues. SQLite undoes the failed statement, but
     * earlier statements stay applied and commit with the rest. Runtime exceptions of other types
     * still propagate.
     */
    private void executeSafely(SQLiteDatabase db, String sql, String msg) {
        try {
            db.execSQL(sql);
            return;
        } catch (SQLException se) {
            Log.e("VtLibDb", msg, se);
            return;
        }
    }

}
