/*
 * Maps location-event models to and from rows of the location-event content URI and offers queries
 * and deletes limited to one account. readLocationEvent and toValues pair each column with a model
 * field; event_time is stored as epoch milliseconds and turned back into a DateTime. findAll and
 * findByAccountId query the resolver and pass the cursor to the inherited readList. The delete
 * methods build their where clause inline and return the number of rows removed. Parameters and
 * results are checked with Kotlin's Intrinsics helpers, which throw when a value is null.
 */
package com.solnonia.vtlib.provider.adapters;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.solnonia.model.IModel;
import com.solnonia.vtlib.model.impl.LocationEventDataModel;
import com.solnonia.vtlib.provider.VtContract.LocationEvent;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;
import org.joda.time.DateTime;

public final class LocationEventProvider extends BaseRepository {
    @Override
    public ContentValues toContentValues(IModel iModel) {
        return toValues((LocationEventDataModel)iModel);
    }

    @Override
    public IModel fromCursor(Cursor cursor) {
        return readLocationEvent(cursor);
    }

    /**
     * Constructor
     *
     * @param context The Context within which to work.
     */
    public LocationEventProvider(Context context) {
        super(context, LocationEvent.CONTENT_URI, LocationEvent.COLUMNS);
        // The null check runs after the super call, so the base constructor receives the context
        // before it is checked.
        Intrinsics.checkParameterIsNotNull(context, "context");
    }

    /**
     * Base fields are filled first, then each column by name; physicalOdometerKm and isLive are
     * camel-case column names and must match the table exactly.
     */
    public LocationEventDataModel readLocationEvent(Cursor cursor) {
        Intrinsics.checkParameterIsNotNull(cursor, "cursor");
        LocationEventDataModel locEvent = new LocationEventDataModel();
        fillBaseFields(cursor, locEvent);
        locEvent.setAccountId(cursor.getLong(cursor.getColumnIndex("account_id")));
        locEvent.setUserId(cursor.getLong(cursor.getColumnIndex("user_id")));
        locEvent.setUsername(cursor.getString(cursor.getColumnIndex("username")));
        locEvent.setLocation(cursor.getString(cursor.getColumnIndex("location")));
        locEvent.setLatitude(cursor.getDouble(cursor.getColumnIndex("latitude")));
        locEvent.setLongitude(cursor.getDouble(cursor.getColumnIndex("longitude")));
        locEvent.setVin(cursor.getString(cursor.getColumnIndex("vin")));
        locEvent.setAssetId(cursor.getLong(cursor.getColumnIndex("asset_id")));
        locEvent.setDistanceLastGpsKm(cursor.getDouble(cursor.getColumnIndex("distance_last_gps_km")));
        locEvent.setPhysicalOdometerKm(cursor.getDouble(cursor.getColumnIndex("physicalOdometerKm")));
        locEvent.setIftaState(cursor.getString(cursor.getColumnIndex("ifta_state")));
        locEvent.setRegulationMode(cursor.getString(cursor.getColumnIndex("regulation_mode")));
        locEvent.setGpsSource(cursor.getString(cursor.getColumnIndex("gps_source")));
        locEvent.setNote(cursor.getString(cursor.getColumnIndex("note")));
        // The stored long is read as epoch milliseconds; for example 0 becomes the DateTime at the
        // Unix epoch in the default time zone.
        locEvent.setEventTime(new DateTime(cursor.getLong(cursor.getColumnIndex("event_time"))));
        locEvent.setSpeed(cursor.getDouble(cursor.getColumnIndex("speed")));
        locEvent.setType(cursor.getString(cursor.getColumnIndex("type")));
        locEvent.setIsLive(cursor.getInt(cursor.getColumnIndex("isLive")));
        locEvent.setDirection(cursor.getInt(cursor.getColumnIndex("direction")));

        return locEvent;
    }

    /**
     * Writes the same columns that readLocationEvent reads, so a model survives a save and reload
     * with the same field values.
     */
    public ContentValues toValues(LocationEventDataModel model) {
        Intrinsics.checkParameterIsNotNull(model, "model");
        ContentValues values = toBaseValues(model);
        values.put("user_id", model.getUserId());
        values.put("account_id", model.getAccountId());
        values.put("username", model.getUsername());
        values.put("location", model.getLocation());
        values.put("latitude", model.getLatitude());
        values.put("longitude", model.getLongitude());
        values.put("vin", model.getVin());
        values.put("asset_id", model.getAssetId());
        values.put("physicalOdometerKm", model.getPhysicalOdometerKm());
        values.put("distance_last_gps_km", model.getDistanceLastGpsKm());

        DateTime eventTime = model.getEventTime();
        // eventTime must be non-null here, because getMillis is called on it on the next line.
        Intrinsics.checkExpressionValueIsNotNull(eventTime, "model.eventTime");
        values.put("event_time", eventTime.getMillis());

        values.put("regulation_mode", model.getRegulationMode());
        values.put("ifta_state", model.getIftaState());
        values.put("gps_source", model.getGpsSource());
        values.put("note", model.getNote());
        values.put("speed", model.getSpeed());
        values.put("type", model.getType());
        values.put("isLive", model.getIsLive());
        values.put("direction", model.getDirection());

        Intrinsics.checkExpressionValueIsNotNull(values, "values");
        return values;
    }

    /**
     * A null projection, selection and sort order return every column of every row, in the
     * provider's default order.
     */
    @Override
    public List<LocationEventDataModel> findAll() {
        ContentResolver resolver = this.getResolver();
        Cursor cursor = resolver.query(LocationEvent.CONTENT_URI, null, null, null, null);
        List<LocationEventDataModel> result = this.readList(cursor);
        Intrinsics.checkExpressionValueIsNotNull(result, "getListCloseCursor(cursor)");
        return result;
    }

    /**
     * The conditions are kept in an array joined with " and "; with a single entry the join leaves
     * "account_id==?" as it is, and the id is passed as a string argument.
     */
    public final List<LocationEventDataModel> findByAccountId(long accountId) {
        String[] selection = {"account_id==?"};
        String[] selectionArgs = {String.valueOf(accountId)};

        ContentResolver resolver = this.getResolver();
        Cursor cursor = resolver.query(LocationEvent.CONTENT_URI, null, TextUtils.join(" and ", selection), selectionArgs, null);
        List<LocationEventDataModel> result = this.readList(cursor);
        Intrinsics.checkExpressionValueIsNotNull(result, "getListCloseCursor(cursor)");
        return result;
    }

    public final int deleteByAccountId(long accountId) {
        // The id is concatenated into the clause, so for example 42 yields "account_id=42"; no
        // selection arguments are used.
        return this.getResolver().delete(LocationEvent.CONTENT_URI, "account_id=" + accountId, null);
    }

    /**
     * Both bounds are inclusive. For example, start 1000, end 2000 and account 7 build
     * "event_time>=1000 AND event_time<=2000 AND account_id=7". If start is later than end, no row
     * matches and 0 is returned.
     */
    public final int deleteByEventTimeRange(DateTime startTime, DateTime endTime, long accountId) {
        Intrinsics.checkParameterIsNotNull(startTime, "startTime");
        Intrinsics.checkParameterIsNotNull(endTime, "endTime");
        ContentResolver resolver = this.getResolver();
        Uri uri = LocationEvent.CONTENT_URI;
        StringBuilder sb = new StringBuilder();
        sb.append("event_time>=");
        sb.append(startTime.getMillis());
        sb.append(" AND ");
        sb.append("event_time");
        sb.append("<=");
        sb.append(endTime.getMillis());
        sb.append(" AND ");
        sb.append("account_id");
        sb.append('=');
        sb.append(accountId);
        return resolver.delete(uri, sb.toString(), null);
    }
}
