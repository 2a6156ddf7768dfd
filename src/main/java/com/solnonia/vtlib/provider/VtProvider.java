/*
 * Serves the rows of a local SQLite database through the Android content-provider interface. A
 * static UriMatcher turns each incoming URI into an integer code, and every method switches on
 * that code. Collection codes act on a whole table using the caller's selection, codes ending in a
 * numeric id narrow the same table to that _ID, and a set of join codes run the caller's selection
 * string as complete SQL. getTableName turns a code into a table name for query, insert, update
 * and delete, and each of those asks the shared databaseHelper for a database on every call, so
 * resetDatabase changes the store for all later calls. Writes notify observers of the URI unless
 * its query string is exactly "doNotNotify", and applyBatch runs a list of operations inside one
 * transaction.
 */
package com.solnonia.vtlib.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.solnonia.vtlib.exception.SqlException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Besides the static matcher, the provider keeps no per-request state; its only instance field is
 * databaseHelper, which resetDatabase replaces.
 */
public class VtProvider extends ContentProvider {

    /**
     * Log tag, used only by the error log in applyBatch.
     */
    private static final String TAG = "VtProvider";
    /**
     * Every path below is registered under this single authority, so a URI carrying any other
     * authority yields NO_MATCH.
     */
    private static final String AUTHORITY = VtContract.AUTHORITY;
    /**
     * Filled once in the static block and only read afterwards, by match calls in getType, query,
     * insert, update and delete.
     */
    private static final UriMatcher uriMatcher;

    static {
        // NO_MATCH is the code for the root URI and for any unregistered path. Every switch in
        // this class sends it to its throwing branch: UnsupportedOperationException in getType,
        // IllegalArgumentException elsewhere.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        // Most tables get a block of ten codes: the collection path takes the first, the "#" item
        // path the next, and related tables or join paths take the rest. For example, the asset
        // path maps to 11 and asset/42 maps to 12.
        uriMatcher.addURI(AUTHORITY, "asset", 11);
        // "#" matches only a segment of digits. So asset/42 gives 12, while
        // asset/asset_join_fields cannot be read as an id and gives 15.
        uriMatcher.addURI(AUTHORITY, "asset/#", 12);
        uriMatcher.addURI(AUTHORITY, "asset_field", 13);
        uriMatcher.addURI(AUTHORITY, "asset_to_form", 14);
        // Join path: query runs the caller's selection as full SQL, and no table is mapped to this
        // code.
        uriMatcher.addURI(AUTHORITY, "asset/asset_join_fields", 15);
        uriMatcher.addURI(AUTHORITY, "asset_visibility_set", 16);
        // Another join under asset; it is the only join code whose query appends an ORDER BY.
        uriMatcher.addURI(AUTHORITY, "asset/asset_join_visibility_sets", 17);

        // asset_event and asset_status share one block of ten, using 21/22 and 25/26.
        uriMatcher.addURI(AUTHORITY, "asset_event", 21);
        uriMatcher.addURI(AUTHORITY, "asset_event/#", 22);

        uriMatcher.addURI(AUTHORITY, "asset_status", 25);
        uriMatcher.addURI(AUTHORITY, "asset_status/#", 26);

        uriMatcher.addURI(AUTHORITY, "device_manager_connection_status", 31);
        uriMatcher.addURI(AUTHORITY, "device_manager_connection_status/#", 32);

        uriMatcher.addURI(AUTHORITY, "driver_calc", 41);
        uriMatcher.addURI(AUTHORITY, "driver_calc/#", 42);

        uriMatcher.addURI(AUTHORITY, "driver_daily", 51);
        uriMatcher.addURI(AUTHORITY, "driver_daily/#", 52);
        // daily_field has only a collection code, so per-id operations on it are not matched.
        uriMatcher.addURI(AUTHORITY, "daily_field", 53);

        uriMatcher.addURI(AUTHORITY, "driver_daily_document", 61);
        uriMatcher.addURI(AUTHORITY, "driver_daily_document/#", 62);
        // The media table for daily documents takes 63/64 inside the driver_daily_document block.
        uriMatcher.addURI(AUTHORITY, "media_driver_daily_document", 63);
        uriMatcher.addURI(AUTHORITY, "media_driver_daily_document/#", 64);

        uriMatcher.addURI(AUTHORITY, "driver_history", 71);
        uriMatcher.addURI(AUTHORITY, "driver_history/#", 72);
        // Both driver_history join codes run the selection as raw SQL, so the numeric segment
        // matched by 74 is never read. The item form is registered before the collection form, and
        // for distinct paths that order does not matter.
        uriMatcher.addURI(AUTHORITY, "driver_history_JOIN_driver_history/#", 74);
        uriMatcher.addURI(AUTHORITY, "driver_history_JOIN_driver_history", 73);

        uriMatcher.addURI(AUTHORITY, "dvir", 81);
        // dvir breaks the block pattern: the item path is 83 and the join path is 82. Id handling
        // in each switch therefore keys on 83.
        uriMatcher.addURI(AUTHORITY, "dvir/#", 83);
        uriMatcher.addURI(AUTHORITY, "dvir/dvir_join_dvir_forms", 82);
        uriMatcher.addURI(AUTHORITY, "dvir_signature", 84);
        uriMatcher.addURI(AUTHORITY, "dvir_signature/#", 85);
        uriMatcher.addURI(AUTHORITY, "dvir_form", 91);
        uriMatcher.addURI(AUTHORITY, "dvir_form/#", 92);
        // Join table between dvir and dvir_form. Writes treat it as a plain table, but query
        // treats its selection as raw SQL.
        uriMatcher.addURI(AUTHORITY, "dvir_to_dvir_form", 86);
        uriMatcher.addURI(AUTHORITY, "dvir_form_media_map", 93);
        uriMatcher.addURI(AUTHORITY, "dvir_form_media_map/#", 94);
        uriMatcher.addURI(AUTHORITY, "dvir_area", 101);
        uriMatcher.addURI(AUTHORITY, "dvir_area/#", 102);
        // dvir_area join path; like 124 and 144, query handles it as raw SQL from the selection.
        uriMatcher.addURI(AUTHORITY, "dvir_area/dvir_area_joins", 103);
        uriMatcher.addURI(AUTHORITY, "dvir_media", 111);
        uriMatcher.addURI(AUTHORITY, "dvir_media/#", 112);
        uriMatcher.addURI(AUTHORITY, "dvir_point", 121);
        uriMatcher.addURI(AUTHORITY, "dvir_point/#", 122);
        // dvir_point_to_media has only a collection code (123), and dvir_point's join path takes
        // 124.
        uriMatcher.addURI(AUTHORITY, "dvir_point_to_media", 123);
        uriMatcher.addURI(AUTHORITY, "dvir_point/dvir_point_joins", 124);

        uriMatcher.addURI(AUTHORITY, "eld_malfunction", 131);
        uriMatcher.addURI(AUTHORITY, "eld_malfunction/#", 132);

        uriMatcher.addURI(AUTHORITY, "fact", 141);
        uriMatcher.addURI(AUTHORITY, "fact/#", 142);
        uriMatcher.addURI(AUTHORITY, "fact_field", 143);
        // fact join path; fact_field, at 143, is an ordinary table.
        uriMatcher.addURI(AUTHORITY, "fact/fact_join_fields", 144);

        uriMatcher.addURI(AUTHORITY, "jobsite", 151);
        uriMatcher.addURI(AUTHORITY, "jobsite/#", 152);
        uriMatcher.addURI(AUTHORITY, "jobsite_field", 153);

        // logged_in_user has a collection code only, so item reads, updates and deletes by id are
        // not matched for it.
        uriMatcher.addURI(AUTHORITY, "logged_in_user", 161);

        uriMatcher.addURI(AUTHORITY, "mileage", 171);
        uriMatcher.addURI(AUTHORITY, "mileage/#", 172);

        uriMatcher.addURI(AUTHORITY, "request_metric", 181);
        uriMatcher.addURI(AUTHORITY, "request_metric/#", 182);
        // request_data_metric sits in the request_metric block at 185/186.
        uriMatcher.addURI(AUTHORITY, "request_data_metric", 185);
        uriMatcher.addURI(AUTHORITY, "request_data_metric/#", 186);

        uriMatcher.addURI(AUTHORITY, "user", 191);
        uriMatcher.addURI(AUTHORITY, "user/#", 192);

        uriMatcher.addURI(AUTHORITY, "user_preference", 201);
        uriMatcher.addURI(AUTHORITY, "user_preference/#", 202);

        uriMatcher.addURI(AUTHORITY, "vbus_data", 211);
        uriMatcher.addURI(AUTHORITY, "vbus_data/#", 212);
        uriMatcher.addURI(AUTHORITY, "vbus_data_field", 213);

        uriMatcher.addURI(AUTHORITY, "workorder", 221);
        uriMatcher.addURI(AUTHORITY, "workorder/#", 222);
        uriMatcher.addURI(AUTHORITY, "workorder_field", 223);
        uriMatcher.addURI(AUTHORITY, "workorder_check", 224);
        uriMatcher.addURI(AUTHORITY, "workorder_check/#", 225);
        uriMatcher.addURI(AUTHORITY, "media_workorder", 226);
        uriMatcher.addURI(AUTHORITY, "media_workorder/#", 227);

        uriMatcher.addURI(AUTHORITY, "zone", 231);
        uriMatcher.addURI(AUTHORITY, "zone/#", 232);

        // account_property uses 1 and 2, outside the ten-step scheme of the other tables.
        uriMatcher.addURI(AUTHORITY, "account_property", 1);
        uriMatcher.addURI(AUTHORITY, "account_property/#", 2);

        // location_event_data takes 233/234, directly after zone's 232.
        uriMatcher.addURI(AUTHORITY, "location_event_data", 233);
        uriMatcher.addURI(AUTHORITY, "location_event_data/#", 234);
    }

    private static final boolean assertionsOff = true;

    /**
     * Holds the database connection source for all operations. The methods read this field on
     * every call instead of keeping a database, so a swap by resetDatabase reaches them all.
     */
    private VtLibDatabaseHelper databaseHelper;

    @Override
    public String getType(Uri uri) {
        // Collection codes return a vnd.android.cursor.dir type and item codes a
        // vnd.android.cursor.item type, each followed by a per-table subtype. For example, asset/7
        // matches 12 and returns vnd.android.cursor.item/asset.
        switch (uriMatcher.match(uri)) {
            case 1:
                return "vnd.android.cursor.dir/account_properties";
            case 2:
                return "vnd.android.cursor.item/account_property";
            case 11:
                return "vnd.android.cursor.dir/assets";
            case 12:
                return "vnd.android.cursor.item/asset";
            case 13:
                return "vnd.android.cursor.dir/asset_fields";
            case 14:
                return "vnd.android.cursor.dir/asset_forms";
            case 21:
                return "vnd.android.cursor.dir/asset_events";
            case 22:
                return "vnd.android.cursor.item/asset_event";
            case 25:
                return "vnd.android.cursor.dir/asset_statuses";
            case 26:
                return "vnd.android.cursor.item/asset_status";
            case 31:
                return "vnd.android.cursor.dir/device_manager_connection_statuses";
            case 32:
                return "vnd.android.cursor.item/device_manager_connection_status";
            case 41:
                return "vnd.android.cursor.dir/driver_calcs";
            case 42:
                return "vnd.android.cursor.item/driver_calc";
            case 51:
                return "vnd.android.cursor.dir/driver_dailys";
            case 52:
                return "vnd.android.cursor.item/driver_daily";
            case 53:
                return "vnd.android.cursor.dir/daily_fields";
            case 61:
                return "vnd.android.cursor.dir/driver_daily_documents";
            case 62:
                return "vnd.android.cursor.item/driver_daily_document";
            case 63:
                return "vnd.android.cursor.dir/driver_daily_document_medias";
            case 64:
                return "vnd.android.cursor.item/driver_daily_document_media";
            case 71:
                return "vnd.android.cursor.dir/driver_histories";
            case 72:
                return "vnd.android.cursor.item/driver_history";
            case 81:
                return "vnd.android.cursor.dir/dvirs";
            case 83:
                return "vnd.android.cursor.item/dvir";
            case 84:
                return "vnd.android.cursor.dir/dvir_signatures";
            case 85:
                return "vnd.android.cursor.item/dvir_signature";
            case 86:
                return "vnd.android.cursor.dir/dvir_to_dvir_forms";
            case 91:
                return "vnd.android.cursor.dir/dvir_forms";
            case 92:
                return "vnd.android.cursor.item/dvir_form";
            case 93:
                return "vnd.android.cursor.dir/dvir_form_medias";
            case 94:
                return "vnd.android.cursor.item/dvir_form_media";
            case 101:
                return "vnd.android.cursor.dir/dvir_areas";
            case 102:
                return "vnd.android.cursor.item/dvir_area";
            case 111:
                return "vnd.android.cursor.dir/dvir_medias";
            case 112:
                return "vnd.android.cursor.item/dvir_media";
            case 121:
                return "vnd.android.cursor.dir/dvir_points";
            case 122:
                return "vnd.android.cursor.item/dvir_point";
            case 123:
                return "vnd.android.cursor.dir/dvir_point_to_medias";
            case 131:
                return "vnd.android.cursor.dir/monitors";
            case 132:
                return "vnd.android.cursor.item/monitor";
            case 141:
                return "vnd.android.cursor.dir/facts";
            case 142:
                return "vnd.android.cursor.item/fact";
            case 143:
                return "vnd.android.cursor.dir/fact_fields";
            case 151:
                return "vnd.android.cursor.dir/jobsites";
            case 152:
                return "vnd.android.cursor.item/jobsite";
            case 153:
                return "vnd.android.cursor.dir/jobsite_fields";
            case 161:
                return "vnd.android.cursor.dir/logged_in_users";
            case 171:
                return "vnd.android.cursor.dir/mileages";
            case 172:
                return "vnd.android.cursor.item/mileage";
            case 181:
                return "vnd.android.cursor.dir/request_metrics";
            case 182:
                return "vnd.android.cursor.item/request_metric";
            case 185:
                return "vnd.android.cursor.dir/request_data_metrics";
            case 186:
                return "vnd.android.cursor.item/request_data_metric";
            case 191:
                return "vnd.android.cursor.dir/users";
            case 192:
                return "vnd.android.cursor.item/user";
            case 201:
                return "vnd.android.cursor.dir/user_preferences";
            case 202:
                return "vnd.android.cursor.item/user_preference";
            case 211:
                return "vnd.android.cursor.dir/vbus_datas";
            case 212:
                return "vnd.android.cursor.item/vbus_data";
            case 213:
                return "vnd.android.cursor.dir/vbus_data_fields";
            case 221:
                return "vnd.android.cursor.dir/workorders";
            case 222:
                return "vnd.android.cursor.item/workorder";
            case 223:
                return "vnd.android.cursor.dir/workorder_fields";
            case 224:
                return "vnd.android.cursor.dir/workorder_checks";
            case 225:
                return "vnd.android.cursor.item/workorder_check";
            case 226:
                return "vnd.android.cursor.dir/workorder_medias";
            case 227:
                return "vnd.android.cursor.item/workorder_media";
            case 231:
                return "vnd.android.cursor.dir/zones";
            case 232:
                return "vnd.android.cursor.item/zone";
            case 233:
                return "vnd.android.cursor.dir/location_event";
            case 234:
                return "vnd.android.cursor.item/location_events";
        }
        // These codes have no case above and reach this line: NO_MATCH, asset_visibility_set's 16,
        // and the join codes 15, 17, 73, 74, 82, 103, 124 and 144. getType throws for all of them,
        // even though query accepts them.
        throw new UnsupportedOperationException("Unknown uri: " + uri);
    }

    @Override
    public boolean onCreate() {
        // Only builds the helper. A database is requested from it at the start of each operation,
        // and returning true reports that the provider loaded.
        databaseHelper = new VtLibDatabaseHelper(getContext());

        return true;
    }

    /**
     * The current helper is closed before the database is deleted, so no connection from it stays
     * open on the file. A fresh helper is then built, and because every operation reads
     * databaseHelper again, the next call works against the new database.
     */
    public void resetDatabase() {
        databaseHelper.close();
        VtLibDatabaseHelper.deleteDatabase(getContext());
        databaseHelper = new VtLibDatabaseHelper(getContext());
    }

    /**
     * Table branches check the projection against the contract's column set where one is given,
     * set the table, add an _ID filter for item codes, and add a default order when the caller
     * gave none. All of them then break to the single builder.query at the end. Join branches
     * instead return early from db.rawQuery, using selection as the whole SQL text.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {

        // Collects the table name and the fixed _ID clause chosen in the switch. Only branches
        // that break out of the switch use it.
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        Cursor cursor = null;
        int match = uriMatcher.match(uri);
        // Obtained before the switch because the join branches query it directly with rawQuery.
        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        switch (match) {
            case 1:
                // The projection may only name columns in the contract's COLUMNS set.
                // checkProjection throws IllegalArgumentException otherwise, before any SQL runs.
                checkProjection(VtContract.AccountProperty2.CONTENT_URI, VtContract.AccountProperty2.COLUMNS, projection);
                builder.setTables(getTableName(match));
                break;
            case 2:
                checkProjection(VtContract.AccountProperty2.CONTENT_URI, VtContract.AccountProperty2.COLUMNS, projection);
                builder.setTables(getTableName(match));
                // Item URIs pin the query to the numeric last segment. The builder ANDs this
                // clause with any caller selection, so account_property/9 with selection "a = ?"
                // returns row 9 only if its a matches.
                builder.appendWhere("_ID =" + uri.getLastPathSegment());
                break;
            case 181:
                checkProjection(VtContract.RequestMetric2.CONTENT_URI, VtContract.RequestMetric2.COLUMNS, projection);
                builder.setTables(getTableName(match));
                break;
            case 182:
                checkProjection(VtContract.RequestMetric2.CONTENT_URI, VtContract.RequestMetric2.COLUMNS, projection);
                builder.setTables(getTableName(match));
                builder.appendWhere("_ID =" + uri.getLastPathSegment());
                break;
            case 185:
                checkProjection(VtContract.RequestDataMetric2.CONTENT_URI, VtContract.RequestDataMetric2.COLUMNS, projection);
                builder.setTables(getTableName(match));
                break;
            case 186:
                checkProjection(VtContract.RequestDataMetric2.CONTENT_URI, VtContract.RequestDataMetric2.COLUMNS, projection);
                builder.setTables(getTableName(match));
                builder.appendWhere("_ID =" + uri.getLastPathSegment());
                break;
            case 191:
                checkProjection(VtContract.User2.CONTENT_URI, VtContract.User2.COLUMNS, projection);
                builder.setTables(getTableName(match));
                break;
            case 192:
                checkProjection(VtContract.User2.CONTENT_URI, VtContract.User2.COLUMNS, projection);
                builder.setTables(getTableName(match));
                builder.appendWhere("_ID =" + uri.getLastPathSegment());
                break;
            case 131:
                checkProjection(VtContract.EldMalfunction2.CONTENT_URI, VtContract.EldMalfunction2.COLUMNS, projection);
                builder.setTables(getTableName(match));
                // A sortOrder from the caller always wins; only a null or empty one is replaced,
                // here by ascending _id.
                if (TextUtils.isEmpty(sortOrder)) sortOrder = "_id ASC";
                break;
            case 132:
                checkProjection(VtContract.EldMalfunction2.CONTENT_URI, VtContract.EldMalfunction2.COLUMNS, projection);
                builder.setTables(getTableName(match));
                builder.appendWhere("_ID =" + uri.getLastPathSegment());
                break;
            case 71:
                checkProjection(VtContract.DriverHistory2.CONTENT_URI, VtContract.DriverHistory2.COLUMNS, projection);
                builder.setTables(getTableName(match));
                // Sorts by event_time, then valid_begin_time. The expression "valid_end_time is
                // null" is 0 for a set end time and 1 for null, so among ties, rows with an end
                // time come first and open-ended rows last; the final key then orders the set end
                // times.
                if (TextUtils.isEmpty(sortOrder))
                    sortOrder = "event_time ASC, valid_begin_time ASC, valid_end_time is null ASC, valid_end_time ASC";
                break;
            case 72:
                checkProjection(VtContract.DriverHistory2.CONTENT_URI, VtContract.DriverHistory2.COLUMNS, projection);
                builder.setTables(getTableName(match));
                builder.appendWhere("_ID =" + uri.getLastPathSegment());
                break;
            // join queries carry their complete SQL in the selection
            case 73:
                // selectionArgs bind the ? placeholders in that SQL. The projection and sortOrder
                // are not used on this path, but the cursor still gets the URI for change
                // notifications.
                cursor = db.rawQuery(selection, selectionArgs);
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                return cursor;
            case 74:
                // Same raw path as 73; the id at the end of the URI is not read.
                cursor = db.rawQuery(selection, selectionArgs);
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                return cursor;
            case 171:
                checkProjection(VtContract.Mileage2.CONTENT_URI, VtContract.Mileage2.COLUMNS, projection);
                builder.setTables(getTableName(match));
                if (TextUtils.isEmpty(sortOrder))
                    sortOrder = "start_time DESC";
                break;
            case 172:
                checkProjection(VtContract.Mileage2.CONTENT_URI, VtContract.Mileage2.COLUMNS, projection);
                builder.setTables(getTableName(match));
                builder.appendWhere("_ID =" + uri.getLastPathSegment());
                break;
            case 221:
                checkProjection(VtContract.Workorder.CONTENT_URI, VtContract.Workorder.COLUMNS, projection);
                builder.setTables(getTableName(match));
                if (TextUtils.isEmpty(sortOrder))
                    sortOrder = "_id ASC";
                break;
            case 224:
                checkProjection(VtContract.WorkorderCheck.CONTENT_URI, VtContract.WorkorderCheck.COLUMNS, projection);
                builder.setTables(getTableName(match));
                if (TextUtils.isEmpty(sortOrder))
                    sortOrder = "_id ASC";
                break;
            case 226:
                checkProjection(VtContract.MediaWorkorder.CONTENT_URI, VtContract.MediaWorkorder.COLUMNS, projection);
                builder.setTables(getTableName(match));
                if (TextUtils.isEmpty(sortOrder))
                    sortOrder = "_id ASC";
                break;
            case 222:
                checkProjection(VtContract.Workorder.CONTENT_URI, VtContract.Workorder.COLUMNS, projection);
                builder.setTables(getTableName(match));
                builder.appendWhere("_ID =" + uri.getLastPathSegment());
                break;
            case 223:
                // workorder_field has no projection check, so the requested column names go
                // straight to the builder. The same holds for 213, 13, 16, 14, 143, 153, 53, 63
                // and 64.
                builder.setTables(getTableName(match));
                break;

            case 225:
                checkProjection(VtContract.WorkorderCheck.CONTENT_URI, VtContract.WorkorderCheck.COLUMNS, projection);
                builder.setTables(getTableName(match));
                builder.appendWhere("_ID =" + uri.getLastPathSegment());
                break;

            case 227:
                checkProjection(VtContract.MediaWorkorder.CONTENT_URI, VtContract.MediaWorkorder.COLUMNS, projection);
                builder.setTables(getTableName(match));
                builder.appendWhere("_ID =" + uri.getLastPathSegment());
                break;

            case 81:
                checkProjection(VtContract.Dvir2.CONTENT_URI, VtContract.Dvir2.COLUMNS, projection);
                builder.setTables(getTableName(match));
                if (TextUtils.isEmpty(sortOrder)) sortOrder = "_id ASC";
                break;

            case 83:
                checkProjection(VtContract.Dvir2.CONTENT_URI, VtContract.Dvir2.COLUMNS, projection);
                builder.setTables(getTableName(match));
                builder.appendWhere("_ID =" + uri.getLastPathSegment());
                break;

            case 82:
                // The dvir join reads through raw SQL supplied in selection, like the other join
                // codes.
                cursor = db.rawQuery(selection, selectionArgs);
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                return cursor;
            case 211:
                checkProjection(VtContract.VbusData2.CONTENT_URI, VtContract.VbusData2.COLUMNS, projection);
                builder.setTables(getTableName(match));
                if (TextUtils.isEmpty(sortOrder))
                    sortOrder = "timestamp ASC";
                break;

            case 212:
                checkProjection(VtContract.VbusData2.CONTENT_URI, VtContract.VbusData2.COLUMNS, projection);
                builder.setTables(getTableName(match));
                builder.appendWhere("_ID =" + uri.getLastPathSegment());
                break;

            case 213:
                builder.setTables(getTableName(match));
                break;
            case 84:
            case 85:
                // The signature collection and item codes share this branch. Only 85 adds the _ID
                // filter, and the default _id order is applied to both.
                checkProjection(VtContract.DvirSignature2.CONTENT_URI, VtContract.DvirSignature2.COLUMNS, projection);
                builder.setTables(getTableName(match));
                if (match == 85) builder.appendWhere("_ID =" + uri.getLastPathSegment());
                if (TextUtils.isEmpty(sortOrder))
                    sortOrder = "_id ASC";
                break;
            case 91:
                checkProjection(VtContract.DvirForm2.CONTENT_URI, VtContract.DvirForm2.COLUMNS, projection);
                builder.setTables(getTableName(match));
                if (TextUtils.isEmpty(sortOrder)) sortOrder = "_id ASC";
                break;
            case 92:
                checkProjection(VtContract.DvirForm2.CONTENT_URI, VtContract.DvirForm2.COLUMNS, projection);
                builder.setTables(getTableName(match));
                builder.appendWhere("_ID =" + uri.getLastPathSegment());
                break;
            case 11:
                checkProjection(VtContract.Asset2.CONTENT_URI, VtContract.Asset2.COLUMNS, projection);
                builder.setTables(getTableName(match));
                // COLLATE NOCASE sorts names regardless of letter case. So "apple" comes before
                // "Banana", even though "B" has the lower byte value.
                if (TextUtils.isEmpty(sortOrder)) sortOrder = "name COLLATE NOCASE ASC";
                break;
            case 12:
                checkProjection(VtContract.Asset2.CONTENT_URI, VtContract.Asset2.COLUMNS, projection);
                builder.setTables(getTableName(match));
                builder.appendWhere("_ID =" + uri.getLastPathSegment());
                break;
            case 15:
                cursor = db.rawQuery(selection, selectionArgs);
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                return cursor;
            case 17:
                // Code 17 is the only join path that uses sortOrder. It appends ORDER BY to the
                // caller's SQL, so with no sortOrder, "SELECT * FROM asset" becomes "SELECT * FROM
                // asset ORDER BY name COLLATE NOCASE ASC". The supplied SQL must therefore not end
                // in its own ORDER BY or a LIMIT.
                String sorted = selection + " ORDER BY " + (TextUtils.isEmpty(sortOrder) ? "name COLLATE NOCASE ASC" : sortOrder);
                cursor = db.rawQuery(sorted, selectionArgs);
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                return cursor;
            case 13:
                builder.setTables(getTableName(match));
                break;
            case 16:
                builder.setTables(getTableName(match));
                break;
            case 14:
                builder.setTables(getTableName(match));
                // asset_to_form defaults to the same case-insensitive name order as assets,
                // without a projection check.
                if (TextUtils.isEmpty(sortOrder)) sortOrder = "name COLLATE NOCASE ASC";
                break;
            case 86:
                // dvir_to_dvir_form is read through raw SQL here, while insert, update and delete
                // treat 86 as an ordinary table.
                cursor = db.rawQuery(selection, selectionArgs);
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                return cursor;
            case 141:
                checkProjection(VtContract.Fact2.CONTENT_URI, VtContract.Fact2.COLUMNS, projection);
                builder.setTables(getTableName(match));
                if (TextUtils.isEmpty(sortOrder)) sortOrder = "_id ASC";
                break;
            case 142:
                checkProjection(VtContract.Fact2.CONTENT_URI, VtContract.Fact2.COLUMNS, projection);
                builder.setTables(getTableName(match));
                builder.appendWhere("_ID =" + uri.getLastPathSegment());
                break;
            case 144:
                cursor = db.rawQuery(selection, selectionArgs);
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                return cursor;
            case 143:
                builder.setTables(getTableName(match));
                break;
            case 41:
                checkProjection(VtContract.DriverCalc2.CONTENT_URI, VtContract.DriverCalc2.COLUMNS, projection);
                builder.setTables(getTableName(match));
                if (TextUtils.isEmpty(sortOrder)) sortOrder = "_id ASC";
                break;
            case 42:
                checkProjection(VtContract.DriverCalc2.CONTENT_URI, VtContract.DriverCalc2.COLUMNS, projection);
                builder.setTables(getTableName(match));
                builder.appendWhere("_ID =" + uri.getLastPathSegment());
                break;
            case 231:
                checkProjection(VtContract.Zone2.CONTENT_URI, VtContract.Zone2.COLUMNS, projection);
                builder.setTables(getTableName(match));
                if (TextUtils.isEmpty(sortOrder)) sortOrder = "_id ASC";
                break;
            case 232:
                checkProjection(VtContract.Zone2.CONTENT_URI, VtContract.Zone2.COLUMNS, projection);
                builder.setTables(getTableName(match));
                builder.appendWhere("_ID =" + uri.getLastPathSegment());
                break;
            case 233:
                checkProjection(VtContract.LocationEvent.CONTENT_URI, VtContract.LocationEvent.COLUMNS, projection);
                // Location events get no default ordering, so row order is left to SQLite when the
                // caller gives none.
                builder.setTables(getTableName(match));
                break;
            case 234:
                checkProjection(VtContract.LocationEvent.CONTENT_URI, VtContract.LocationEvent.COLUMNS, projection);
                builder.setTables(getTableName(match));
                builder.appendWhere("_ID =" + uri.getLastPathSegment());
                break;
            case 51:
                checkProjection(VtContract.DriverDaily2.CONTENT_URI, VtContract.DriverDaily2.COLUMNS, projection);
                builder.setTables(getTableName(match));
                if (TextUtils.isEmpty(sortOrder))
                    sortOrder = "log_date ASC";
                break;
            case 52:
                checkProjection(VtContract.DriverDaily2.CONTENT_URI, VtContract.DriverDaily2.COLUMNS, projection);
                builder.setTables(getTableName(match));
                builder.appendWhere("_ID =" + uri.getLastPathSegment());
                break;
            case 53:
                builder.setTables(getTableName(match));
                break;
            case 151:
                checkProjection(VtContract.Jobsite.CONTENT_URI, VtContract.Jobsite.COLUMNS, projection);
                builder.setTables(getTableName(match));
                if (TextUtils.isEmpty(sortOrder)) sortOrder = "_id ASC";
                break;
            case 161:
                checkProjection(VtContract.LoggedInUser.CONTENT_URI, VtContract.LoggedInUser.COLUMNS, projection);
                builder.setTables(getTableName(match));
                // Logged-in users default to order by email. No item branch exists for this table.
                if (TextUtils.isEmpty(sortOrder))
                    sortOrder = "email ASC";
                break;
            case 152:
                checkProjection(VtContract.Jobsite.CONTENT_URI, VtContract.Jobsite.COLUMNS, projection);
                builder.setTables(getTableName(match));
                builder.appendWhere("_ID =" + uri.getLastPathSegment());
                break;
            case 153:
                builder.setTables(getTableName(match));
                break;
            case 101:
                checkProjection(VtContract.DvirArea2.CONTENT_URI, VtContract.DvirArea2.COLUMNS, projection);
                builder.setTables(getTableName(match));
                if (TextUtils.isEmpty(sortOrder)) sortOrder = "_id ASC";
                break;
            case 102:
                checkProjection(VtContract.DvirArea2.CONTENT_URI, VtContract.DvirArea2.COLUMNS, projection);
                builder.setTables(getTableName(match));
                builder.appendWhere("_ID =" + uri.getLastPathSegment());
                break;
            case 103:
                cursor = db.rawQuery(selection, selectionArgs);
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                return cursor;
            case 121:
                checkProjection(VtContract.DvirPoint2.CONTENT_URI, VtContract.DvirPoint2.COLUMNS, projection);
                builder.setTables(getTableName(match));
                if (TextUtils.isEmpty(sortOrder)) sortOrder = "_id ASC";
                break;
            case 122:
                checkProjection(VtContract.DvirPoint2.CONTENT_URI, VtContract.DvirPoint2.COLUMNS, projection);
                builder.setTables(getTableName(match));
                builder.appendWhere("_ID =" + uri.getLastPathSegment());
                break;
            case 123:
                // dvir_point_to_media is checked against the DvirFormMediaMap column set, so a
                // projection passes only if all its names are in that set.
                checkProjection(VtContract.DvirFormMediaMap.CONTENT_URI, VtContract.DvirFormMediaMap.COLUMNS, projection);
                builder.setTables(getTableName(match));
                if (TextUtils.isEmpty(sortOrder)) sortOrder = "_id ASC";
                break;
            case 124:
                cursor = db.rawQuery(selection, selectionArgs);
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                return cursor;
            case 93:
                checkProjection(VtContract.DvirFormMediaMap.CONTENT_URI, VtContract.DvirFormMediaMap.COLUMNS, projection);
                builder.setTables(getTableName(match));
                if (TextUtils.isEmpty(sortOrder)) sortOrder = "_id ASC";
                break;
            case 94:
                checkProjection(VtContract.DvirFormMediaMap.CONTENT_URI, VtContract.DvirFormMediaMap.COLUMNS, projection);
                builder.setTables(getTableName(match));
                builder.appendWhere("_ID =" + uri.getLastPathSegment());
                break;
            case 111:
                checkProjection(VtContract.DvirMedia.CONTENT_URI, VtContract.DvirMedia.COLUMNS, projection);
                builder.setTables(getTableName(match));
                if (TextUtils.isEmpty(sortOrder)) sortOrder = "_id ASC";
                break;
            case 112:
                checkProjection(VtContract.DvirMedia.CONTENT_URI, VtContract.DvirMedia.COLUMNS, projection);
                builder.setTables(getTableName(match));
                builder.appendWhere("_ID =" + uri.getLastPathSegment());
                break;
            case 201:
                checkProjection(VtContract.UserPreference2.CONTENT_URI, VtContract.UserPreference2.COLUMNS, projection);
                builder.setTables(getTableName(match));
                if (TextUtils.isEmpty(sortOrder))
                    sortOrder = "_id ASC";
                break;
            case 202:
                checkProjection(VtContract.UserPreference2.CONTENT_URI, VtContract.UserPreference2.COLUMNS, projection);
                builder.setTables(getTableName(match));
                builder.appendWhere("_ID =" + uri.getLastPathSegment());
                break;

            case 61:
                checkProjection(VtContract.DriverDailyDocument2.CONTENT_URI, VtContract.DriverDailyDocument2.COLUMNS, projection);
                builder.setTables(getTableName(match));
                if (TextUtils.isEmpty(sortOrder))
                    sortOrder = "document_type ASC";
                break;
            case 62:
                checkProjection(VtContract.DriverDailyDocument2.CONTENT_URI, VtContract.DriverDailyDocument2.COLUMNS, projection);
                builder.setTables(getTableName(match));
                builder.appendWhere("_ID =" + uri.getLastPathSegment());
                break;
            case 63:
                // The media rows for daily documents are read without a projection check, for both
                // the collection code and the item code.
                builder.setTables(getTableName(match));
                if (TextUtils.isEmpty(sortOrder))
                    sortOrder = "_id ASC";
                break;
            case 64:
                builder.setTables(getTableName(match));
                builder.appendWhere("_ID =" + uri.getLastPathSegment());
                break;
            case 21:
                checkProjection(VtContract.AssetEvent2.CONTENT_URI, VtContract.AssetEvent2.COLUMNS, projection);
                builder.setTables(getTableName(match));
                if (TextUtils.isEmpty(sortOrder)) sortOrder = "_id ASC";
                break;
            case 22:
                checkProjection(VtContract.AssetEvent2.CONTENT_URI, VtContract.AssetEvent2.COLUMNS, projection);
                builder.setTables(getTableName(match));
                builder.appendWhere("_ID =" + uri.getLastPathSegment());
                break;
            case 25:
                checkProjection(VtContract.AssetStatus2.CONTENT_URI, VtContract.AssetStatus2.COLUMNS, projection);
                builder.setTables(getTableName(match));
                if (TextUtils.isEmpty(sortOrder)) sortOrder = "_id ASC";
                break;
            case 26:
                checkProjection(VtContract.AssetStatus2.CONTENT_URI, VtContract.AssetStatus2.COLUMNS, projection);
                builder.setTables(getTableName(match));
                builder.appendWhere("_ID =" + uri.getLastPathSegment());
                break;
            case 31:
                checkProjection(VtContract.DeviceManagerConnectionStatus2.CONTENT_URI, VtContract.DeviceManagerConnectionStatus2.COLUMNS, projection);
                builder.setTables(getTableName(match));
                if (TextUtils.isEmpty(sortOrder)) sortOrder = "_id ASC";
                break;
            case 32:
                checkProjection(VtContract.DeviceManagerConnectionStatus2.CONTENT_URI, VtContract.DeviceManagerConnectionStatus2.COLUMNS, projection);
                builder.setTables(getTableName(match));
                builder.appendWhere("_ID =" + uri.getLastPathSegment());
                break;
            default:
                // Every registered code has a branch above, so only NO_MATCH reaches this throw.
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        // groupBy and having are always null. A null projection returns every column, and
        // selection is ANDed with any _ID clause set above.
        cursor = builder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
        // Registers the cursor against the requested URI, so the notifyChange calls made by
        // insert, update and delete can tell its owner that the data changed.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    /**
     * Collection codes delete by the caller's selection alone, so a null selection removes every
     * row of the table. Item codes restrict the delete to the id from the path. The method returns
     * the row count and notifies only when that count is above zero.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {

        int itemsDeleted;
        int match = uriMatcher.match(uri);
        String id;
        String where;
        SQLiteDatabase db = databaseHelper.getWritableDatabase();

        switch (match) {
            case 1:
            case 11:
            case 13:
            case 14:
            case 16:
            case 21:
            case 25:
            case 31:
            case 41:
            case 51:
            case 53:
            case 61:
            case 63:
            case 71:
            case 81:
            case 84:
            case 86:
            case 91:
            case 93:
            case 101:
            case 111:
            case 121:
            case 123:
            case 131:
            case 141:
            case 143:
            case 151:
            case 153:
            case 161:
            case 171:
            case 181:
            case 185:
            case 191:
            case 201:
            case 211:
            case 213:
            case 221:
            case 223:
            case 224:
            case 226:
            case 231:
            case 233:
                // Join codes are absent from both lists and fall to the default throw.
                itemsDeleted = db.delete(getTableName(match), selection, selectionArgs);
                break;
            case 2:
            case 12:
            case 22:
            case 26:
            case 32:
            case 42:
            case 52:
            case 62:
            case 64:
            case 72:
            case 83:
            case 85:
            case 92:
            case 94:
            case 102:
            case 112:
            case 122:
            case 132:
            case 142:
            case 152:
            case 172:
            case 182:
            case 186:
            case 192:
            case 202:
            case 212:
            case 222:
            case 225:
            case 227:
            case 232:
            case 234:
                // The last segment is digits because these codes come only from "#" paths.
                id = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    // With no extra selection, the id alone forms the clause and selectionArgs are
                    // dropped.
                    itemsDeleted = db.delete(getTableName(match), "_ID = " + id, null);
                } else {
                    where = "_ID =" + id + " and " + selection;
                    itemsDeleted = db.delete(getTableName(match),
                            where, selectionArgs);
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        // A query string of exactly doNotNotify suppresses the notification; any other query, or
        // none, lets it through. The false argument asks for no sync to the network.
        if (itemsDeleted > 0 && !"doNotNotify".equals(uri.getQuery())) {
            getContext().getContentResolver().notifyChange(uri, null, false);
        }

        return itemsDeleted;
    }

    /**
     * Only collection codes accept inserts. Item codes throw UnsupportedOperationException, and
     * join or unknown codes throw IllegalArgumentException. On success, the method returns the
     * request URI with the new row id appended.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {

        Uri insertedUri;
        long id;
        int match = uriMatcher.match(uri);
        SQLiteDatabase db = databaseHelper.getWritableDatabase();

        if (!assertionsOff && db == null) throw new AssertionError();

        switch (match) {
            case 1:
            case 11:
            case 13:
            case 14:
            case 16:
            case 21:
            case 25:
            case 31:
            case 41:
            case 51:
            case 53:
            case 61:
            case 63:
            case 71:
            case 81:
            case 84:
            case 86:
            case 91:
            case 93:
            case 101:
            case 111:
            case 121:
            case 123:
            case 131:
            case 141:
            case 143:
            case 151:
            case 153:
            case 161:
            case 171:
            case 181:
            case 185:
            case 191:
            case 201:
            case 211:
            case 213:
            case 221:
            case 223:
            case 224:
            case 226:
            case 231:
            case 233:
                try {
                    // insertOrThrow raises SQLException when the insert fails, for example on a
                    // constraint violation, and it is rewrapped as SqlException carrying the
                    // values and the URI. Since insert declares no checked exceptions,
                    // SqlException is unchecked and reaches the caller or applyBatch.
                    id = db.insertOrThrow(getTableName(match), null, values);
                } catch (SQLException e) {
                    throw new SqlException(values, String.format("Problem while inserting into uri: %s ", uri), e);
                }
                // A non-positive row id is also treated as a failure and raised with no cause.
                if (id <= 0) throw new SqlException(values, String.format("Problem while inserting into uri: %s ", uri), null);

                // Unlike update and delete, this notification needs no count, because reaching
                // this line means a row was added.
                if (!"doNotNotify".equals(uri.getQuery())) {
                    getContext().getContentResolver().notifyChange(uri, null, false);
                }
                // For example, a URI ending in asset with new id 42 returns one ending in
                // asset/42, which matches code 12 for later reads.
                insertedUri = ContentUris.withAppendedId(uri, id);
                break;
            case 2:
            case 12:
            case 22:
            case 26:
            case 32:
            case 42:
            case 52:
            case 62:
            case 64:
            case 72:
            case 83:
            case 85:
            case 92:
            case 94:
            case 102:
            case 112:
            case 122:
            case 132:
            case 142:
            case 152:
            case 172:
            case 182:
            case 186:
            case 192:
            case 202:
            case 212:
            case 222:
            case 225:
            case 227:
            case 232:
            case 234:
                // A row cannot be inserted at an explicit id path; callers must insert through the
                // collection URI.
                throw new UnsupportedOperationException("Insert not supported on URI: " + uri);
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        return insertedUri;
    }

    /**
     * Uses the same dispatch as delete. Collection codes update the rows matched by the caller's
     * selection, and a null selection updates every row. Item codes limit the update to the path
     * id.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int updated;
        int match = uriMatcher.match(uri);
        String id;
        String where;
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        switch (match) {
            case 1:
            case 11:
            case 13:
            case 14:
            case 16:
            case 21:
            case 25:
            case 31:
            case 41:
            case 51:
            case 53:
            case 61:
            case 63:
            case 71:
            case 81:
            case 84:
            case 86:
            case 91:
            case 93:
            case 101:
            case 111:
            case 121:
            case 123:
            case 131:
            case 141:
            case 143:
            case 151:
            case 153:
            case 161:
            case 171:
            case 181:
            case 185:
            case 191:
            case 201:
            case 211:
            case 213:
            case 221:
            case 223:
            case 224:
            case 226:
            case 231:
            case 233:
                updated = db.update(getTableName(match), values, selection, selectionArgs);
                break;
            case 2:
            case 12:
            case 22:
            case 26:
            case 32:
            case 42:
            case 52:
            case 62:
            case 64:
            case 72:
            case 83:
            case 85:
            case 92:
            case 94:
            case 102:
            case 112:
            case 122:
            case 132:
            case 142:
            case 152:
            case 172:
            case 182:
            case 186:
            case 192:
            case 202:
            case 212:
            case 222:
            case 225:
            case 227:
            case 232:
            case 234:
                // The id comes from a "#" segment, so it is digits, and it is joined into the
                // clause as text.
                id = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    updated = db.update(getTableName(match),
                            values, "_ID = " + id, null);
                } else {
                    where = "_ID =" + id + " and " + selection;
                    updated = db.update(getTableName(match),
                            values, where, selectionArgs);
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        // Notifies only when at least one row changed and the query string is not exactly
        // doNotNotify.
        if (updated > 0 && !"doNotNotify".equals(uri.getQuery()))
            getContext().getContentResolver().notifyChange(uri, null, false);
        return updated;
    }


    /**
     * Maps a matcher code to its table, with a table's collection and item codes sharing one name.
     * Join codes have no table and fall to null. The switches in this class call it only for codes
     * listed here.
     */
    private String getTableName(int uriCode) {
        switch (uriCode) {
            case 1:
            case 2:
                return "account_property";
            case 11:
            case 12:
                return "asset";
            case 13:
                return "asset_field";
            case 14:
                return "asset_to_form";
            case 16:
                return "asset_visibility_set";
            case 21:
            case 22:
                return "asset_event";
            case 25:
            case 26:
                return "asset_status";
            case 31:
            case 32:
                return "device_manager_connection_status";
            case 41:
            case 42:
                return "driver_calc";
            case 51:
            case 52:
                return "driver_daily";
            case 53:
                return "daily_field";
            case 61:
            case 62:
                return "driver_daily_document";
            case 63:
            case 64:
                return "media_driver_daily_document";
            case 71:
            case 72:
                return "driver_history";
            case 81:
            case 83:
                return "dvir";
            case 84:
            case 85:
                return "dvir_signature";
            case 86:
                return "dvir_to_dvir_form";
            case 91:
            case 92:
                return "dvir_form";
            case 93:
            case 94:
                return "dvir_form_media_map";
            case 101:
            case 102:
                return "dvir_area";
            case 111:
            case 112:
                return "dvir_media";
            case 121:
            case 122:
                return "dvir_point";
            case 123:
                return "dvir_point_to_media";
            case 131:
            case 132:
                return "eld_malfunction";
            case 141:
            case 142:
                return "fact";
            case 143:
                return "fact_field";
            case 151:
            case 152:
                return "jobsite";
            case 153:
                return "jobsite_field";
            case 161:
                return "logged_in_user";
            case 171:
            case 172:
                return "mileage";
            case 181:
            case 182:
                return "request_metric";
            case 185:
            case 186:
                return "request_data_metric";
            case 191:
            case 192:
                return "user";
            case 201:
            case 202:
                return "user_preference";
            case 211:
            case 212:
                return "vbus_data";
            case 213:
                return "vbus_data_field";
            case 221:
            case 222:
                return "workorder";
            case 223:
                return "workorder_field";
            case 224:
            case 225:
                return "workorder_check";
            case 226:
            case 227:
                return "media_workorder";
            case 231:
            case 232:
                return "zone";
            case 233:
            case 234:
                return "location_event_data";
            default:
                return null;
        }
    }

    /**
     * Runs every operation in one transaction on the writable database. Each
     * ContentProviderOperation.apply calls back into this provider's insert, update or delete and
     * is handed the results array, so an operation can refer to an earlier result by index.
     */
    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
        // One slot per operation, filled in order.
        ContentProviderResult[] results = new ContentProviderResult[operations.size()];
        SQLiteDatabase db = this.databaseHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            for (int i = 0; i < results.length; i++) {
                // apply receives index i and the partly filled array, so back-references can only
                // point to operations before i.
                results[i] = operations.get(i).apply(this, results, i);
            }
            // Reached only after the last operation returns; any exception skips it.
            db.setTransactionSuccessful();
        } catch (OperationApplicationException e) {
            Log.e(TAG, "An error occurred while performing a batch update.", e);
            throw e;
        } finally {
            // endTransaction commits when setTransactionSuccessful was reached and rolls back
            // otherwise. So a failure at operation i also undoes operations 0 to i-1.
            db.endTransaction();
        }
        return results;
    }

    /**
     * A null projection means all columns and passes. Otherwise, the known columns are removed
     * from a set of the requested names, and any leftovers are reported together. For example,
     * {_id, foo, foo} against {_id, name} leaves {foo} and throws with foo in the message.
     * Duplicates collapse, an empty array passes, and names must match COLUMNS exactly, including
     * case.
     */
    private void checkProjection(Uri uri, Set<String> validColumns, String[] projection) {
        if (projection == null) {
            return;
        }

        // Working on a new HashSet means removeAll changes neither the caller's array nor the
        // contract's column set.
        Set<String> columnSet = new HashSet<>(Arrays.asList(projection));
        columnSet.removeAll(validColumns);
        if (!columnSet.isEmpty()) {
            throw new IllegalArgumentException(String.format("Unknown columns in projection for Uri %s: %s", uri, TextUtils.join(", ", columnSet)));
        }
    }
}
