/*
 * Converts driver history events between the model and rows of the DriverHistory2 content provider
 * table, and runs that table's queries. readHistory turns one cursor row into a DriverHistory, and
 * toContentValues turns a model back into column values on top of the base fields from the parent
 * repository; the IModel overrides send the generic repository calls to these two. Each finder
 * joins its conditions with and, passes the remaining values as selection arguments in the same
 * order as the ? marks, and hands the cursor to readList or readOne. Every finder skips rows whose
 * rest_state is DELETING or whose deleted_at is set.
 */
package com.solnonia.vtlib.provider.adapters;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.solnonia.drivertraq.dialogs.HistorySuggestionsDialog;
import com.solnonia.model.IDriverHistory;
import com.solnonia.model.IModel;
import com.solnonia.model.impl.EventType;
import com.solnonia.model.impl.GpsSource;
import com.solnonia.model.impl.IftaState;
import com.solnonia.model.impl.RecordOrigin;
import com.solnonia.model.impl.RecordStatus;
import com.solnonia.model.impl.RegulationMode;
import com.solnonia.model.impl.RestState;
import com.solnonia.vtlib.app.SessionManager;
import com.solnonia.vtlib.exception.ReportException;
import com.solnonia.vtlib.model.impl.DriverHistory;
import com.solnonia.vtlib.provider.VtContract;
import com.solnonia.vtlib.util.EnumParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.LocalDate;

/**
 * Declares no fields, so all state lives in the base repository and in the provider behind its
 * resolver.
 */
public class DriverHistoryDao extends BaseRepository {
    @Override
    public ContentValues toContentValues(IModel record) {
        // The cast throws ClassCastException if a model of another kind is passed in.
        return toContentValues((IDriverHistory) record);
    }

    @Override
    public IModel fromCursor(Cursor cursor) {
        // Builds a new DriverHistory for the cursor's current row.
        return readHistory(cursor);
    }

    /**
     * Hands the DriverHistory2 URI and its column list to the base class, tying this repository to
     * that one table.
     */
    public DriverHistoryDao(Context mContext) {
        super(mContext, VtContract.DriverHistory2.CONTENT_URI, VtContract.DriverHistory2.COLUMNS);
    }

    /**
     * Reads only the row the cursor is already on and never moves it. Nullable columns are tested
     * with isNull first and, when null, the setter is skipped so the model keeps its own default.
     * Columns read without that test, such as event_time, event_type and valid_begin_time, are
     * expected to hold values. Timestamps are epoch milliseconds wrapped in DateTime.
     */
    public IDriverHistory readHistory(Cursor cursor) {
        IDriverHistory history = new DriverHistory();
        fillBaseFields(cursor, history);

        if (!cursor.isNull(cursor.getColumnIndex("auto_event_end_timestamp")))
            history.setAutoEventEndTimestamp(new DateTime(cursor.getLong(cursor.getColumnIndex("auto_event_end_timestamp"))));

        if (!cursor.isNull(cursor.getColumnIndex("asset_id")))
            history.setVehicleAssetId(cursor.getLong(cursor.getColumnIndex("asset_id")));

        history.setCertificationCount(cursor.getInt(cursor.getColumnIndex("certification_count")));

        // The column holds ISO local date text, which LocalDate.parse requires.
        if (!cursor.isNull(cursor.getColumnIndex("certification_date")))
            history.setCertificationDate(LocalDate.parse(cursor.getString(cursor.getColumnIndex("certification_date"))));

        // The ids are stored as one comma-joined string, the reverse of the TextUtils.join in
        // toContentValues: "12,34" splits to ["12","34"] and parses to [12, 34]. Any piece that is
        // not a number makes Long.parseLong throw.
        if (!cursor.isNull(cursor.getColumnIndex("co_driver_user_ids"))) {
            String[] serverIdsString = cursor.getString(cursor.getColumnIndex("co_driver_user_ids")).split(",");
            List<Long> serverIds = new ArrayList<>(serverIdsString.length);
            for (String id : serverIdsString) {
                serverIds.add(Long.parseLong(id));
            }
            history.setCoDriverUserIds(serverIds);
        }

        if (!cursor.isNull(cursor.getColumnIndex("co_driver_usernames"))) {
            // Wrapped in a new ArrayList because Arrays.asList alone returns a fixed-size list
            // that the model could not add to.
            String[] usernames = cursor.getString(cursor.getColumnIndex("co_driver_usernames")).split(",");
            history.setCoDriverUsernames(new ArrayList(Arrays.asList(usernames)));
        }

        history.setDataCheck(cursor.getInt(cursor.getColumnIndex("data_check")));

        // Flags are stored as integers, so any nonzero value reads back as true.
        history.setDiagnosticIndicator(cursor.getInt(cursor.getColumnIndex("diagnostic_indicator")) != 0);

        history.setDistanceLastGpsKm(cursor.getDouble(cursor.getColumnIndex("distance_last_gps_km")));

        if (!cursor.isNull(cursor.getColumnIndex("edit_reason_code")))
            history.setEditReasonCode(cursor.getString(cursor.getColumnIndex("edit_reason_code")));

        if (!cursor.isNull(cursor.getColumnIndex("engine_hours")))
            history.setEngineHours(new Duration(cursor.getLong(cursor.getColumnIndex("engine_hours"))));

        if (!cursor.isNull(cursor.getColumnIndex("event_sequence_identifier")))
            history.setEventSequenceIdentifier(cursor.getLong(cursor.getColumnIndex("event_sequence_identifier")));

        history.setEventTime(new DateTime(cursor.getLong(cursor.getColumnIndex("event_time"))));

        // valueOf throws IllegalArgumentException on text that names no EventType, unlike the enum
        // columns below, which go through EnumParser with a fallback.
        history.setEventType(EventType.valueOf(cursor.getString(cursor.getColumnIndex("event_type"))));

        if (!cursor.isNull(cursor.getColumnIndex("ifta_state")))
            history.setIftaState(EnumParser.enumValueOrDefault(IftaState.class, cursor.getString(cursor.getColumnIndex("ifta_state")), null));

        if (!cursor.isNull(cursor.getColumnIndex("gps_source")))
            history.setGpsSource(EnumParser.enumValueOrDefault(GpsSource.class, cursor.getString(cursor.getColumnIndex("gps_source")), null));

        history.setLocation(cursor.getString(cursor.getColumnIndex("location")));

        // toContentValues writes NULL for a NaN latitude or longitude, so a NULL here leaves the
        // model's default untouched.
        if (!cursor.isNull(cursor.getColumnIndex("latitude")))
            history.setLatitude(cursor.getDouble(cursor.getColumnIndex("latitude")));

        if (!cursor.isNull(cursor.getColumnIndex("longitude")))
            history.setLongitude(cursor.getDouble(cursor.getColumnIndex("longitude")));

        history.setMalfunctionIndicator(cursor.getInt(cursor.getColumnIndex("malfunction_indicator")) != 0);

        history.setNote(cursor.getString(cursor.getColumnIndex("note")));

        history.setOdometerKm(cursor.getDouble(cursor.getColumnIndex("odometer_km")));

        // Fallbacks for the three enum columns are Driver, Active and AOBRD, so rows with
        // unreadable text in these columns still load.
        history.setRecordOrigin(EnumParser.enumValueOrDefault(RecordOrigin.class, cursor.getString(cursor.getColumnIndex("record_origin")), RecordOrigin.Driver));

        history.setRecordStatus(EnumParser.enumValueOrDefault(RecordStatus.class, cursor.getString(cursor.getColumnIndex("record_status")), RecordStatus.Active));

        history.setRegulationMode(EnumParser.enumValueOrDefault(RegulationMode.class, cursor.getString(cursor.getColumnIndex("regulation_mode")), RegulationMode.AOBRD));

        if (!cursor.isNull(cursor.getColumnIndex("related_uuid")))
            history.setRelatedUuid(UUID.fromString(cursor.getString(cursor.getColumnIndex("related_uuid"))));

        history.setShippingDocsManifestNo(cursor.getString(cursor.getColumnIndex("shipping_docs_manifest_no")));

        history.setTrailerNumbers(cursor.getString(cursor.getColumnIndex("trailer_numbers")));

        history.setUserServerId(cursor.getLong(cursor.getColumnIndex("user_id")));

        history.setUsername(cursor.getString(cursor.getColumnIndex("username")));

        history.setVin(cursor.getString(cursor.getColumnIndex("vin")));

        if (!cursor.isNull(cursor.getColumnIndex("ignoredUserIds"))) {
            // Kept as the raw stored string; unlike the co-driver columns, it is not split into a
            // list here.
            history.setIgnoredUserIds(cursor.getString(cursor.getColumnIndex("ignoredUserIds")));
        }

        history.setUseCycleReset(cursor.getInt(cursor.getColumnIndex("use_cycle_reset")) != 0);

        if (!cursor.isNull(cursor.getColumnIndex("change_requested_by")))
            history.setChangeRequestedBy(cursor.getLong(cursor.getColumnIndex("change_requested_by")));


        if (!cursor.isNull(cursor.getColumnIndex("change_requested_by_name")))
            history.setChangeRequestedByName(cursor.getString(cursor.getColumnIndex("change_requested_by_name")));

        if (!cursor.isNull(cursor.getColumnIndex("deleted_at")))
            history.setDeletedAt(new DateTime(cursor.getLong(cursor.getColumnIndex("deleted_at"))));

        history.setDriverEdit(cursor.getInt(cursor.getColumnIndex("driver_edit")) != 0);

        if (!cursor.isNull(cursor.getColumnIndex("uuid")))
            history.setUuid(UUID.fromString(cursor.getString(cursor.getColumnIndex("uuid"))));

        // Read without a null test, although toContentValues leaves this column out when the model
        // has no begin time.
        history.setValidBeginTime(new DateTime(cursor.getLong(cursor.getColumnIndex("valid_begin_time"))));

        if (!cursor.isNull(cursor.getColumnIndex("valid_end_time")))
            history.setValidEndTime(new DateTime(cursor.getLong(cursor.getColumnIndex("valid_end_time"))));

        if (!cursor.isNull(cursor.getColumnIndex("odometer_source"))) {
            history.setOdometerSource(cursor.getString(cursor.getColumnIndex("odometer_source")));
        }

        if (!cursor.isNull(cursor.getColumnIndex("physical_odometer_km"))) {
            history.setPhysicalOdometerKm(cursor.getDouble(cursor.getColumnIndex("physical_odometer_km")));
        }

        if (!cursor.isNull(cursor.getColumnIndex("vbus_odometer_km"))) {
            history.setVbusOdometerKm(cursor.getDouble(cursor.getColumnIndex("vbus_odometer_km")));
        }

        return history;
    }

    public ContentValues toContentValues(IDriverHistory history) {
        // The model must have a non-null event time, event type, record origin, record status and
        // regulation mode, because each is dereferenced directly below; any of them null throws
        // NullPointerException.
        ContentValues values = toBaseValues(history);

        // Nullable fields go through the base class's putValue, while plain or required ones are
        // put straight into the values.
        putValue(values, "auto_event_end_timestamp", history.getAutoEventEndTimestamp());
        putValue(values, "asset_id", history.getVehicleAssetId());
        values.put("certification_count", history.getCertificationCount());
        putValue(values, "certification_date", history.getCertificationDate());
        // A null or empty list puts no key at all, so this column is not written in that case. A
        // list [12, 34] is stored as "12,34" and split back by readHistory.
        if (history.getCoDriverUserIds() != null && history.getCoDriverUserIds().size() > 0) {
            values.put("co_driver_user_ids", TextUtils.join(",", history.getCoDriverUserIds()));
        }

        if (history.getCoDriverUsernames() != null && history.getCoDriverUsernames().size() > 0) {
            values.put("co_driver_usernames", TextUtils.join(",", history.getCoDriverUsernames()));
        }
        values.put("data_check", history.getDataCheck());
        // The Boolean is put as is here, while use_cycle_reset and driver_edit below are turned
        // into 1 or 0 first; readHistory reads all of them with != 0.
        values.put("diagnostic_indicator", history.getDiagnosticIndicator());
        values.put("distance_last_gps_km", history.getDistanceLastGpsKm());
        values.put("edit_reason_code", history.getEditReasonCode());
        putValue(values, "engine_hours", history.getEngineHours());
        putValue(values, "event_sequence_identifier", history.getEventSequenceIdentifier());
        // Stored as epoch milliseconds, matching the getLong read in readHistory.
        values.put("event_time", history.getEventTime().getMillis());
        values.put("event_type", history.getEventType().name());
        putValue(values, "ifta_state", history.getIftaState());
        putValue(values, "gps_source", history.getGpsSource());
        values.put("location", history.getLocation());

        // NaN marks a missing coordinate in the model and is stored as SQL NULL, which readHistory
        // turns back into an unset field.
        if (Double.isNaN(history.getLatitude())) {
            values.putNull("latitude");
        } else {
            values.put("latitude", history.getLatitude());
        }

        if (Double.isNaN(history.getLongitude())) {
            values.putNull("longitude");
        } else {
            values.put("longitude", history.getLongitude());
        }

        values.put("malfunction_indicator", history.getMalfunctionIndicator());
        values.put("note", history.getNote());
        values.put("odometer_km", history.getOdometerKm());
        // Enums are stored by name(), which is the text the EnumParser calls in readHistory match
        // against.
        values.put("record_origin", history.getRecordOrigin().name());
        values.put("record_status", history.getRecordStatus().name());
        values.put("regulation_mode", history.getRegulationMode().name());
        putValue(values, "related_uuid", history.getRelatedUuid());
        values.put("shipping_docs_manifest_no", history.getShippingDocsManifestNo());
        values.put("trailer_numbers", history.getTrailerNumbers());
        values.put("user_id", history.getUserServerId());
        values.put("username", history.getUsername());
        values.put("vin", history.getVin());
        values.put("ignoredUserIds", history.getIgnoredUserIds());
        values.put("use_cycle_reset", history.getUseCycleReset() ? 1 : 0);
        putValue(values, "change_requested_by", history.getChangeRequestedBy());
        putValue(values, "change_requested_by_name", history.getChangeRequestedByName());
        putValue(values, "deleted_at", history.getDeletedAt());
        values.put("driver_edit", history.getDriverEdit() ? 1 : 0);
        putValue(values, "uuid", history.getUuid());
        // When the begin time is null the key is omitted, so the column is not written from this
        // model.
        if (history.getValidBeginTime() != null) values.put("valid_begin_time", history.getValidBeginTime().getMillis());

        putValue(values, "valid_end_time", history.getValidEndTime());
        putValue(values, "odometer_source", history.getOdometerSource());
        putValue(values, "physical_odometer_km", history.getPhysicalOdometerKm());
        putValue(values, "vbus_odometer_km", history.getVbusOdometerKm());

        return values;
    }

    @Override
    public List<IDriverHistory> findAllByUser(long userId) {
        Cursor cursor = getResolver().query(
                VtContract.DriverHistory2.CONTENT_URI,
                null,
                "rest_state!=? AND user_id==? AND deleted_at is null",
                new String[]{
                        RestState.DELETING.name(),
                        String.valueOf(userId)
                },
                null);

        return readList(cursor);
    }

    /**
     * The user id comes from the session's stored preferences, not from a parameter. Only Active
     * rows still current (valid_end_time null) for the given asset and user are matched, with
     * event_time no earlier than HistorySuggestionsDialog.defaultStartDate. withOffDuty widens the
     * event types from Driving alone to Driving plus OffDuty.
     */
    public List<IDriverHistory> findDrivingEvents(long assetId, SessionManager sessionManager, boolean withOffDuty) {
        final long userId = sessionManager.getAccountSession().getPreferences().getUserServerId();

        String whereList[];
        if (withOffDuty)
            whereList = new String[]{
                    "event_type in ('" + EventType.Driving + "','" + EventType.OffDuty + "')",
                    "asset_id==?",
                    "rest_state!=?",
                    "user_id==?",
                    "record_status==?",
                    "valid_end_time is null",
                    "deleted_at is null",
                    "event_time>=?"};
        else
            whereList = new String[]{
                    "event_type in ('" + EventType.Driving + "')",
                    "asset_id==?",
                    "rest_state!=?",
                    "user_id==?",
                    "record_status==?",
                    "valid_end_time is null",
                    "deleted_at is null",
                    "event_time>=?"};

        // The arguments follow the ? order: asset, DELETING, user, Active, start millis. In the
        // sort, "valid_end_time is null" yields 1 for open rows, so DESC puts open versions ahead
        // of ended ones at equal times.
        Cursor cursor = getResolver().query(
                VtContract.DriverHistory2.CONTENT_URI,
                null,
                TextUtils.join(" and ", whereList),
                new String[]{
                        String.valueOf(assetId),
                        RestState.DELETING.name(),
                        String.valueOf(userId),
                        RecordStatus.Active.name(),
                        String.valueOf(HistorySuggestionsDialog.defaultStartDate.getMillis())
                },
                "event_time DESC, "
                        + "valid_begin_time DESC, "
                        + "valid_end_time is null DESC, "
                        + "valid_end_time DESC");

        return readList(cursor);
    }

    /**
     * Runs the same filter and sort as findDrivingEvents but with Driving and OnDuty as the event
     * types and the user passed in, then returns only the row count; the sort order does not
     * change the count.
     */
    public int countDrivingAndOnDuty(long userId, long assetId) {
        String whereList[] = new String[]{
                "event_type in ('" + EventType.Driving + "','" + EventType.OnDuty + "')",
                "asset_id==?",
                "rest_state!=?",
                "user_id==?",
                "record_status==?",
                "valid_end_time is null",
                "deleted_at is null",
                "event_time>=?"};

        Cursor cursor = getResolver().query(
                VtContract.DriverHistory2.CONTENT_URI,
                null,
                TextUtils.join(" and ", whereList),
                new String[]{
                        String.valueOf(assetId),
                        RestState.DELETING.name(),
                        String.valueOf(userId),
                        RecordStatus.Active.name(),
                        String.valueOf(HistorySuggestionsDialog.defaultStartDate.getMillis())
                },
                "event_time DESC, "
                        + "valid_begin_time DESC, "
                        + "valid_end_time is null DESC, "
                        + "valid_end_time DESC");
        int result = 0;
        // A null cursor gives 0. The cursor is closed here because it never reaches readList.
        if (cursor != null) {
            result = cursor.getCount();
            cursor.close();
        }
        return result;
    }

    /**
     * Picks the single newest Active row of the user by event_time, whatever its type or
     * valid_end_time.
     */
    public IDriverHistory findLatestActive(long userId) {

        String whereList[] = new String[]{
                "record_status==?",
                "rest_state!=?",
                "user_id==?",
                "deleted_at is null",
        };

        Cursor cursor = getResolver().query(
                VtContract.DriverHistory2.CONTENT_URI,
                null,
                TextUtils.join(" and ", whereList),
                new String[]{
                        RecordStatus.Active.name(),
                        RestState.DELETING.name(),
                        String.valueOf(userId),
                },
                "event_time DESC LIMIT 1");

        return (IDriverHistory) readOne(cursor);
    }

    /**
     * Finds the newest current row (valid_end_time null) of the user on the asset among the five
     * duty-status event types; unlike findDrivingEvents, record_status is not filtered.
     */
    public IDriverHistory findLatestDutyEvent(long userId, long assetId) {
        String whereList[] = new String[]{
                "event_type in ('" + EventType.OffDuty + "','" + EventType.Sleeper + "','" + EventType.Driving + "','" + EventType.OnDuty + "','" + EventType.WaitingAtSite + "')",
                "asset_id==?",
                "rest_state!=?",
                "user_id==?",
                "valid_end_time is null",
                "deleted_at is null",
        };

        Cursor cursor = getResolver().query(
                VtContract.DriverHistory2.CONTENT_URI,
                null,
                TextUtils.join(" and ", whereList),
                new String[]{
                        String.valueOf(assetId),
                        RestState.DELETING.name(),
                        String.valueOf(userId),
                },
                "event_time DESC LIMIT 1");

        return (IDriverHistory) readOne(cursor);
    }

    /**
     * Several versions can share one uuid, so the one with the latest valid_begin_time is
     * returned. A null uuid throws NullPointerException at uuid.toString().
     */
    public IDriverHistory findByUuid(long userId, UUID uuid) {

        String whereList[] = new String[]{
                "rest_state!=?",
                "user_id==?",
                "uuid==?",
                "deleted_at IS NULL",
        };

        Cursor cursor = getResolver().query(
                VtContract.DriverHistory2.CONTENT_URI,
                null,
                TextUtils.join(" and ", whereList),
                new String[]{
                        RestState.DELETING.name(),
                        String.valueOf(userId),
                        uuid.toString()
                },
                "valid_begin_time DESC LIMIT 1");

        return (IDriverHistory) readOne(cursor);
    }

    /**
     * Lists the user's rows whose status is InactiveChangeRequested, newest event first, using the
     * same tie-break order as findDrivingEvents.
     */
    public List<IDriverHistory> findChangeRequested(long userId) {
        String whereList[] = new String[]{
                "record_status==?",
                "rest_state!=?",
                "user_id==?",
                "deleted_at IS NULL",
        };

        Cursor cursor = getResolver().query(
                getUri(),
                null,
                TextUtils.join(" and ", whereList),
                new String[]{
                        RecordStatus.InactiveChangeRequested.name(),
                        RestState.DELETING.name(),
                        String.valueOf(userId)
                },
                "event_time DESC, "
                        + "valid_begin_time DESC, "
                        + "valid_end_time is null DESC, "
                        + "valid_end_time DESC");

        return readList(cursor);
    }

    /**
     * The time range is half open: rows at fromEventTime are included and rows at toEventTime are
     * not, so a range from midnight to the next midnight covers one day exactly once. No sort
     * order is given.
     */
    public List<IDriverHistory> findByAssetsBetween(long userId, Long[] assetIdList, DateTime fromEventTime, DateTime toEventTime) {
        String where[] = new String[]{
                "asset_id in (" + TextUtils.join(",", assetIdList) + ")",
                "user_id==?",
                "rest_state!=?",
                "event_time>=?",
                "event_time<?",
                "deleted_at is null"
        };
        Cursor cursor = getResolver().query(
                VtContract.DriverHistory2.CONTENT_URI,
                null,
                TextUtils.join(" and ", where),
                new String[]{
                        String.valueOf(userId),
                        RestState.DELETING.name(),
                        String.valueOf(fromEventTime.getMillis()),
                        String.valueOf(toEventTime.getMillis()),
                },
                null);

        return readList(cursor);
    }

    /**
     * Matches every user on the asset in the half-open range [fromEventTime, toEventTime) and
     * sorts the rows by user, then oldest first.
     */
    public List<IDriverHistory> findByAssetBetween(long assetId, DateTime fromEventTime, DateTime toEventTime) {
        String where[] = new String[]{
                "asset_id==?",
                "event_time>=?",
                "event_time<?",
                "rest_state!=?",
                "deleted_at is null"
        };
        // With ASC, "valid_end_time is null" puts ended versions (0) before the open one (1) at
        // equal times, the reverse of the DESC queries above.
        Cursor cursor = getResolver().query(
                getUri(),
                null,
                TextUtils.join(" and ", where),
                new String[]{
                        String.valueOf(assetId),
                        String.valueOf(fromEventTime.getMillis()),
                        String.valueOf(toEventTime.getMillis()),
                        RestState.DELETING.name(),
                },
                "user_id ASC, "
                        + "event_time ASC, "
                        + "valid_begin_time ASC, "
                        + "valid_end_time is null ASC, "
                        + "valid_end_time ASC"
        );

        return readList(cursor);
    }

    /**
     * Same filter and sort as findByAssetBetween, but keyed on the vehicle's VIN instead of its
     * asset id.
     */
    public List<IDriverHistory> findByVinBetween(String vin, DateTime fromEventTime, DateTime toEventTime) {
        String where[] = new String[]{
                "vin==?",
                "event_time>=?",
                "event_time<?",
                "rest_state!=?",
                "deleted_at is null"
        };
        Cursor cursor = getResolver().query(
                getUri(),
                null,
                TextUtils.join(" and ", where),
                new String[]{
                        String.valueOf(vin),
                        String.valueOf(fromEventTime.getMillis()),
                        String.valueOf(toEventTime.getMillis()),
                        RestState.DELETING.name(),
                },
                "user_id ASC, "
                        + "event_time ASC, "
                        + "valid_begin_time ASC, "
                        + "valid_end_time is null ASC, "
                        + "valid_end_time ASC"
        );
        return readList(cursor);
    }

    /**
     * Returns the newest current power on or off event on the asset for any user; both the plain
     * and the RP variants are matched.
     */
    public IDriverHistory findLatestPowerEvent(long assetId) {
        String whereList[] = new String[]{
                "event_type in (" +
                        "'" + EventType.PowerOff + "'," +
                        "'" + EventType.PowerOffRP + "'," +
                        "'" + EventType.PowerOn + "',"+
                        "'" + EventType.PowerOnRP + "')",
                "asset_id==?",
                "rest_state!=?",
                "valid_end_time is null",
                "deleted_at is null",
        };

        Cursor cursor = getResolver().query(
                getUri(),
                null,
                TextUtils.join(" and ", whereList),
                new String[]{
                        String.valueOf(assetId),
                        RestState.DELETING.name(),
                },
                "event_time DESC LIMIT 1");

        return (IDriverHistory) readOne(cursor);
    }

    @Override
    public int deleteById(long localId) {
        // Reports a non-fatal event before the row is deleted.
        com.crashlytics.android.Crashlytics.logException(new ReportException("Deleting DriverHistory on SQLite db", null));
        // The returned count comes from the base class's delete; the report is logged whether or
        // not a row matches localId.
        return super.deleteById(localId);
    }
}
