/*
 * Converts driver daily logs between the IDriverDaily model and rows under the DriverDaily2
 * content URI, with custom field values kept in a separate field table. readDaily and
 * toContentValues map each column: instants and durations are stored as milliseconds, enums by
 * name, booleans as 0 or 1, and name lists as joined strings. Single inserts go through insert,
 * which falls back to an update when a row for the same user and log date already exists. The two
 * appendOperations methods build batch operations that write the daily row and then its field
 * values.
 */
package com.solnonia.vtlib.provider.adapters;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.solnonia.drivertraq.certify.AssetChangeFormatter;
import com.solnonia.model.IDriverDaily;
import com.solnonia.model.IModel;
import com.solnonia.model.impl.Cargo;
import com.solnonia.model.impl.Cycle;
import com.solnonia.model.impl.HosException;
import com.solnonia.vtlib.exception.SqlException;
import com.solnonia.vtlib.model.impl.DriverDaily;
import com.solnonia.vtlib.provider.VtContract.DriverDaily2;
import com.solnonia.vtlib.util.EnumParser;

import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Duration;
import org.joda.time.LocalDate;
import org.joda.time.LocalTime;

/**
 * Maps driver daily logs to and from rows. Custom field values live in a separate table keyed by
 * the daily's localId.
 */
public class DriverDailyCache extends BaseRepository {

    private static final String tag = DriverDailyCache.class.getSimpleName();
    private Context context;

    @Override
    public ContentValues toContentValues(IModel model) {
        return toContentValues((IDriverDaily) model);
    }

    /**
     * Batch inserts and updates are routed to appendOperations so the field-value table is written
     * along with the daily row.
     */
    @Override
    public void addInsertOperation(List ops, IModel model) {
        appendOperations(ops, (IDriverDaily) model);
    }

    @Override
    public void addUpdateOperation(List ops, IModel model, boolean checkVersion, boolean incrementVersion) {
        appendOperations(ops, (IDriverDaily) model, checkVersion, incrementVersion);
    }

    /**
     * Single inserts use insert below, which handles a duplicate row for the same user and date.
     */
    @Override
    public Uri insert2(IModel model) {
        return insert((IDriverDaily) model);
    }

    @Override
    public IModel fromCursor(Cursor c) {
        return readDaily(c);
    }

    public DriverDailyCache(Context context) {
        super(context, DriverDaily2.CONTENT_URI, DriverDaily2.COLUMNS);
        this.context = context;
    }

    public IDriverDaily readDaily(Cursor c) {
        DriverDaily daily = new DriverDaily();
        fillBaseFields(c, daily);

        // Optional columns are read only when they are not null, and otherwise the model keeps its
        // default; can_off_duty_deferral holds epoch millis.
        if (!c.isNull(c.getColumnIndex("android_os_version")))
            daily.setAndroidOsVersion(c.getString(c.getColumnIndex("android_os_version")));
        if (!c.isNull(c.getColumnIndex("android_software_version")))
            daily.setAndroidSoftwareVersion(c.getString(c.getColumnIndex("android_software_version")));
        if (!c.isNull(c.getColumnIndex("can_off_duty_deferral")))
            daily.setCanOffDutyDeferral(new DateTime(c.getLong(c.getColumnIndex("can_off_duty_deferral"))));

        // Cargo uses plain valueOf, so an unknown stored name throws IllegalArgumentException,
        // unlike the cycles below, which are parsed with defaults.
        daily.setCargo(Cargo.valueOf(c.getString(c.getColumnIndex("cargo"))));
        daily.setCarrier(c.getString(c.getColumnIndex("carrier")));
        daily.setCarrierUsDotNumber(c.getString(c.getColumnIndex("carrier_us_dot_num")));
        // certified is stored as an integer, and any non-zero value reads as true.
        daily.setCertified(c.getInt(c.getColumnIndex("certified")) != 0);

        if (!c.isNull(c.getColumnIndex("certify_timestamp")))
            daily.setCertifyTimestamp(new DateTime(c.getLong(c.getColumnIndex("certify_timestamp"))));

        daily.setCoDriverName(c.getString(c.getColumnIndex("co_driver_name")));

        // A null cycle_ca leaves the Canadian cycle unset; a stored name is parsed with
        // Can70hr7daysSouth as the default.
        if (!c.isNull(c.getColumnIndex("cycle_ca")))
            daily.setCycleCan(EnumParser.enumValueOrDefault(Cycle.class, c.getString(c.getColumnIndex("cycle_ca")), Cycle.Can70hr7daysSouth));

        // Stored US cycle names are normalized before parsing. A value starting with the
        // seven-letter prefix Virgina gets the prefix Virginia with the rest kept, so Virgina plus
        // a suffix becomes Virginia plus the same suffix. Texas70Hr7days becomes Texas70hr7days,
        // and other values pass through unchanged.
        String usaCycle = c.getString(c.getColumnIndex("cycle_usa"));
        if (usaCycle.startsWith("Virgina"))
            usaCycle = "Virginia" + usaCycle.substring(7);
        else if(usaCycle.equals("Texas70Hr7days"))
            usaCycle = "Texas70hr7days";

        // Names that still match no Cycle constant are parsed with US70hr8days as the default.
        daily.setCycleUsa(EnumParser.enumValueOrDefault(Cycle.class, usaCycle, Cycle.US70hr8days));

        daily.setDriverEmail(c.getString(c.getColumnIndex("driver_email")));
        daily.setDriverName(c.getString(c.getColumnIndex("driver_name")));
        daily.setDriverPhone(c.getString(c.getColumnIndex("driver_phone")));

        // Exceptions are one string column read by HosException.parseExceptions; toContentValues
        // writes null for an empty list, so a null column means there are none.
        if (!c.isNull(c.getColumnIndex("exceptions")))
            daily.setExceptions(HosException.parseExceptions(c.getString(c.getColumnIndex("exceptions"))));

        if (!c.isNull(c.getColumnIndex("exception_remarks")))
            daily.setExceptionRemarks(c.getString(c.getColumnIndex("exception_remarks")));

        // The home office time zone is stored as its zone id string and rebuilt with
        // DateTimeZone.forID.
        daily.setHomeOfficeTimeZone(DateTimeZone.forID(c.getString(c.getColumnIndex("time_zone"))));
        daily.setHomeTerminalAddress(c.getString(c.getColumnIndex("home_terminal_address")));

        if (!c.isNull(c.getColumnIndex("ios_os_version")))
            daily.setIosOsVersion(c.getString(c.getColumnIndex("ios_os_version")));
        if (!c.isNull(c.getColumnIndex("ios_software_version")))
            daily.setIosSoftwareVersion(c.getString(c.getColumnIndex("ios_software_version")));

        // log_date is an ISO yyyy-MM-dd string, the same form that findByUserAndDate matches on.
        daily.setLogDate(LocalDate.parse(c.getString(c.getColumnIndex("log_date"))));
        daily.setManualLog(c.getInt(c.getColumnIndex("manual_log")) != 0);
        daily.setMainOfficeAddress(c.getString(c.getColumnIndex("main_office_address")));
        daily.setPdfToken(c.getString(c.getColumnIndex("pdf_token")));
        daily.setShippingDocsManifestNo(c.getString(c.getColumnIndex("shipping_docs_manifest_no")));
        daily.setShippingDocsShipperCommodity(c.getString(c.getColumnIndex("shipping_docs_shipper_commodity")));
        // start_time_of_day holds milliseconds since midnight, so 21600000 reads as 06:00.
        daily.setStartTimeOfDay(LocalTime.fromMillisOfDay(c.getLong(c.getColumnIndex("start_time_of_day"))));

        // Each total is a Duration in milliseconds, so 3600000 reads as one hour; a null column
        // leaves that total unset.
        if (!c.isNull(c.getColumnIndex("total_driving_hours")))
            daily.setTotalDrivingHours(new Duration(c.getLong(c.getColumnIndex("total_driving_hours"))));

        if (!c.isNull(c.getColumnIndex("total_on_duty_nd_hours")))
            daily.setTotalOnDutyNDHours(new Duration(c.getLong(c.getColumnIndex("total_on_duty_nd_hours"))));

        if (!c.isNull(c.getColumnIndex("total_off_duty_hours")))
            daily.setTotalOffDutyHours(new Duration(c.getLong(c.getColumnIndex("total_off_duty_hours"))));

        if (!c.isNull(c.getColumnIndex("total_sleeper_hours")))
            daily.setTotalSleeperHours(new Duration(c.getLong(c.getColumnIndex("total_sleeper_hours"))));

        if (!c.isNull(c.getColumnIndex("total_waiting_well_site")))
            daily.setTotalWaitingAtWellSiteHours(new Duration(c.getLong(c.getColumnIndex("total_waiting_well_site"))));

        // Trailer and truck names are normalized and then split into lists; attached trailers are
        // only split, and only when the column is present.
        daily.setListOfTrailersUsed(AssetChangeFormatter.splitNames(AssetChangeFormatter.normalizeNames(c.getString(c.getColumnIndex("trailer")))));
        if (!c.isNull(c.getColumnIndex("attached_trailers")))
            daily.setAttachedTrailerNames(AssetChangeFormatter.splitNames(c.getString(c.getColumnIndex("attached_trailers"))));

        daily.setListOfVehiclesUsed(AssetChangeFormatter.splitNames(AssetChangeFormatter.normalizeNames(c.getString(c.getColumnIndex("truck")))));

        // This column is treated as nullable here, while toContentValues always writes 0 or 1.
        if (!c.isNull(c.getColumnIndex("use_gps_odometer")))
            daily.setUseGpsOdometer(c.getInt(c.getColumnIndex("use_gps_odometer")) != 0);

        // user_id holds the user's server id, which findByUserAndDate matches on.
        daily.setUserServerId(c.getLong(c.getColumnIndex("user_id")));
        daily.setUserName(c.getString(c.getColumnIndex("username")));
        // Field values are looked up by localId, which fillBaseFields must have set before this
        // call.
        daily.setFields(FieldValueTableHelper.queryFieldMap(getResolver(), DriverDaily2.FIELD_URI, "daily_id", daily.getLocalId()));

        return daily;
    }

    public ContentValues toContentValues(IDriverDaily daily) {
        ContentValues cv = toBaseValues(daily);
        putValue(cv, "android_os_version", daily.getAndroidOsVersion());
        putValue(cv, "android_software_version", daily.getAndroidSoftwareVersion());
        putValue(cv, "can_off_duty_deferral", daily.getCanOffDutyDeferral());

        // Cargo, both cycles, the time zone, the log date and the start time are dereferenced
        // without null checks, so each must be set before the daily is saved.
        cv.put("cargo", daily.getCargo().name());
        cv.put("carrier", daily.getCarrier());
        cv.put("carrier_us_dot_num", daily.getCarrierUsDotNumber());
        // Booleans are written as 1 or 0, matching the non-zero test in readDaily.
        cv.put("certified", daily.isCertified() ? 1 : 0);

        putValue(cv, "certify_timestamp", daily.getCertifyTimestamp());

        cv.put("co_driver_name", daily.getCoDriverName());
        cv.put("cycle_ca", daily.getCycleCan().name());
        cv.put("cycle_usa", daily.getCycleUsa().name());
        cv.put("driver_email", daily.getDriverEmail());
        cv.put("driver_name", daily.getDriverName());
        cv.put("driver_phone", daily.getDriverPhone());

        // A null or empty exception list and an empty remarks string are both stored as SQL null,
        // which readDaily skips.
        if (daily.getExceptions() == null || daily.getExceptions().size() == 0)
            cv.putNull("exceptions");
        else
            cv.put("exceptions", HosException.joinExceptions(daily.getExceptions()));

        if (TextUtils.isEmpty(daily.getExceptionRemarks()))
            cv.putNull("exception_remarks");
        else
            cv.put("exception_remarks", daily.getExceptionRemarks());

        cv.put("time_zone", daily.getHomeOfficeTimeZone().toString());
        cv.put("home_terminal_address", daily.getHomeTerminalAddress());
        
        putValue(cv, "ios_os_version", daily.getIosOsVersion());
        putValue(cv, "ios_software_version", daily.getIosSoftwareVersion());

        cv.put("log_date", daily.getLogDate().toString());
        cv.put("main_office_address", daily.getMainOfficeAddress());
        cv.put("manual_log", daily.isManualLog() ? 1 : 0);
        cv.put("pdf_token", daily.getPdfToken());

        cv.put("shipping_docs_manifest_no", daily.getShippingDocsManifestNo());
        cv.put("shipping_docs_shipper_commodity", daily.getShippingDocsShipperCommodity());
        // Written as milliseconds of the day, the inverse of LocalTime.fromMillisOfDay in
        // readDaily.
        cv.put("start_time_of_day", daily.getStartTimeOfDay().getMillisOfDay());

        // Name lists are joined into single strings, which readDaily splits back with
        // AssetChangeFormatter.
        String listOfTrailersUsed = AssetChangeFormatter.joinNames(daily.getListOfTrailersUsed());
        String attachedTrailers = AssetChangeFormatter.joinNames(daily.getAttachedTrailerNames());
        String listOfVehiclesUsed = AssetChangeFormatter.joinNames(daily.getListOfVehiclesUsed());

        cv.put("trailer", listOfTrailersUsed);
        cv.put("attached_trailers", attachedTrailers);
        cv.put("truck", listOfVehiclesUsed);
        cv.put("use_gps_odometer", daily.isUseGpsOdometer() ? 1 : 0);
        cv.put("user_id", daily.getUserServerId());
        cv.put("username", daily.getUserName());

        // Totals are written through putValue, like the other nullable columns.
        putValue(cv, "total_driving_hours", daily.getTotalDrivingHours());
        putValue(cv, "total_on_duty_nd_hours", daily.getTotalOnDutyNDHours());
        putValue(cv, "total_off_duty_hours", daily.getTotalOffDutyHours());
        putValue(cv, "total_sleeper_hours", daily.getTotalSleeperHours());
        putValue(cv, "total_waiting_well_site", daily.getTotalWaitingAtWellSiteHours());

        return cv;
    }

    public Uri insert(IDriverDaily daily) {
        try {
            return super.insert2(daily);
        } catch (SqlException e) {
            // A constraint failure means a row for this user and log date was already inserted by
            // another writer. The existing row's localId is copied onto this daily and that row
            // is updated instead. Null is returned in that case, and any other SQL error is
            // rethrown.
            if (e.getCause() instanceof SQLiteConstraintException) {
                Log.e(tag, "Race condition reached between sync adapter and daily cache.", e);

                long userId = daily.getUserServerId();
                LocalDate date = daily.getLogDate();

                // Recover by updating
                IDriverDaily dbDaily = findByUserAndDate(userId, date);
                daily.setLocalId(dbDaily.getLocalId());
                update2(daily);

                return null;
            } else {
                throw e;
            }
        }
    }

    /**
     * Find the first DriverDaily in the database for a user and date.
     *
     * @param serverUserId The user id.
     * @param logDate      The log date.
     * @return The DriverDaily.
     */
    public IDriverDaily findByUserAndDate(long serverUserId, LocalDate logDate) {
        // Both values are bound as strings: the user id in decimal and the date in ISO form, so
        // user 42 gives the argument "42".
        final String selection = "user_id=? and log_date=?";
        final String[] selectionArgs = {String.valueOf(serverUserId), logDate.toString()};

        // The limit is appended to the sort-order string, so at most one row comes back before
        // readOne reads it.
        return (IDriverDaily) readOne(getResolver().query(DriverDaily2.CONTENT_URI, null, selection, selectionArgs, "log_date ASC limit 1"));
    }

    /**
     * Update path: the daily row's update operation is added first, followed by operations that
     * replace its field values.
     */
    public void appendOperations(List<ContentProviderOperation> ops, IDriverDaily daily, boolean checkVersion, boolean incrementVersion) {
        super.addUpdateOperation(ops, daily, checkVersion, incrementVersion);
        FieldValueTableHelper.addReplaceOperations(ops, getResolver(), DriverDaily2.FIELD_URI, "daily_id", daily);
    }

    /**
     * Insert path: the daily row has no id yet, so the index of its insert operation is passed on
     * for the field-value inserts to refer to.
     */
    public void appendOperations(List<ContentProviderOperation> ops, IDriverDaily daily) {
        super.addInsertOperation(ops, daily);
        // Taken after the base insert call, so if that call appends one operation to a list of 3,
        // the index is 3.
        int index = ops.size() - 1;
        FieldValueTableHelper.addInsertOperations(ops, getResolver(), DriverDaily2.FIELD_URI, "daily_id", daily, index);
    }
}
