/*
 * Records the time of the last request for each combination of user, object type and HTTP method.
 * saveMetric deletes any row for the combination and inserts a new one, taking the local id from
 * the returned URI. findLatest reads back the newest row for the same combination. Enums are
 * stored by name and parsed back with EnumParser, using null as the fallback.
 */
package com.solnonia.vtlib.provider.adapters;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.solnonia.model.IModel;
import com.solnonia.vtlib.model.impl.RequestMetric;
import com.solnonia.vtlib.remote.HttpMethod;
import com.solnonia.vtlib.provider.VtContract;
import com.solnonia.vtlib.sync.model.SyncObjectType;
import com.solnonia.vtlib.util.EnumParser;

import org.joda.time.DateTime;

public class RequestMetricProvider extends BaseRepository {

    @Override
    public ContentValues toContentValues(IModel model) {
        return toValues((RequestMetric) model);
    }


    @Override
    public IModel fromCursor(Cursor cursor) {
        return readMetric(cursor);
    }

    public RequestMetricProvider(Context context) {
        super(context, VtContract.RequestMetric2.CONTENT_URI, VtContract.RequestMetric2.COLUMNS);
    }

    /**
     * No fillBaseFields call here: only _id and the four metric columns are read.
     */
    public RequestMetric readMetric(Cursor cursor) {
        RequestMetric metric = new RequestMetric();

        metric.setLocalId(cursor.getLong(cursor.getColumnIndex("_id")));
        metric.setObjectType(EnumParser.enumValueOrDefault(SyncObjectType.class,
                cursor.getString(cursor.getColumnIndex("object_type")), null));
        metric.setTimestamp(new DateTime(cursor.getLong(cursor.getColumnIndex("timestamp"))));
        metric.setUserServerId(cursor.getLong(cursor.getColumnIndex("user_id")));
        metric.setMethod(EnumParser.enumValueOrDefault(HttpMethod.class,
                cursor.getString(cursor.getColumnIndex("request_method")), null));

        return metric;
    }

    /**
     * Object type and method must be non-null, since name() is called on each; the timestamp must
     * be non-null for getMillis.
     */
    public ContentValues toValues(RequestMetric metric) {
        ContentValues values = new ContentValues();

        values.put("timestamp", metric.getTimestamp().getMillis());
        values.put("object_type", metric.getObjectType().name());
        values.put("user_id", metric.getUserServerId());
        values.put("request_method", metric.getMethod().name());

        return values;
    }

    public RequestMetric findLatest(long userId, SyncObjectType type, HttpMethod method) {
        String whereClause = "user_id = ? and object_type = ? and request_method = ?";

        String[] values = new String[] {String.valueOf(userId), type.name(), method.name()};

        // LIMIT 1 is appended to the sort-order string, so the provider receives "timestamp DESC
        // LIMIT 1" and returns at most the newest row.
        Cursor c = getResolver().query(VtContract.RequestMetric2.CONTENT_URI, null, whereClause, values,
                "timestamp DESC LIMIT 1");

        return (RequestMetric) readOne(c);
    }

    public RequestMetric saveMetric(long userId, SyncObjectType type, HttpMethod method, DateTime timestamp) {
        RequestMetric metric = new RequestMetric(userId, type, timestamp, method);

        String whereClause = "user_id = ? and object_type = ? and request_method = ?";

        String[] values = new String[] {String.valueOf(userId), type.name(), method.name()};

        // The delete and the insert are two separate resolver calls, not one batch.
        getResolver().delete(VtContract.RequestMetric2.CONTENT_URI, whereClause, values);

        Uri uri = getResolver().insert(VtContract.RequestMetric2.CONTENT_URI, toValues(metric));

        // The new row id is the last segment of the inserted URI; for example a URI ending in
        // "/15" gives 15.
        long id = Long.parseLong(uri.getLastPathSegment());

        metric.setLocalId(id);

        return metric;
    }
}
