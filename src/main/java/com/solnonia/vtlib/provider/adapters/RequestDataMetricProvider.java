/*
 * Stores size and timing metrics for each request in the RequestDataMetric2 content URI and reads
 * them back for a time window. readMetric builds the metric through its constructor from the eight
 * stored columns, then sets the local id from _id. toValues writes those eight columns but no _id
 * or base fields. findInRange queries by timestamp bounds and converts the cursor with the
 * inherited readList.
 */
package com.solnonia.vtlib.provider.adapters;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.solnonia.model.IModel;
import com.solnonia.vtlib.model.IRequestDataMetric;
import com.solnonia.vtlib.model.impl.RequestDataMetric;
import com.solnonia.vtlib.provider.VtContract;

import java.util.List;

import org.joda.time.DateTime;

public class RequestDataMetricProvider extends BaseRepository {

    @Override
    public ContentValues toContentValues(IModel model) {
        return toValues((IRequestDataMetric) model);
    }

    @Override
    public IModel fromCursor(Cursor cursor) {
        return readMetric(cursor);
    }

    public RequestDataMetricProvider(Context context) {
        super(context, VtContract.RequestDataMetric2.CONTENT_URI, VtContract.RequestDataMetric2.COLUMNS);
    }

    public IRequestDataMetric readMetric(Cursor cursor) {
        String url = cursor.getString(cursor.getColumnIndex("url"));
        String user = cursor.getString(cursor.getColumnIndex("user"));
        long startTimestamp = cursor.getLong(cursor.getColumnIndex("start_timestamp"));
        long endTimestamp = cursor.getLong(cursor.getColumnIndex("end_timestamp"));
        long requestLength = cursor.getLong(cursor.getColumnIndex("request_length"));
        long compressedRequestLength = cursor.getLong(cursor.getColumnIndex("compressed_request_length"));
        long responseLength = cursor.getLong(cursor.getColumnIndex("response_length"));
        long compressedResponseLength = cursor.getLong(cursor.getColumnIndex("compressed_response_length"));

        // The constructor takes each compressed length before the matching raw length, which is
        // the reverse of the order the columns are read above; swapping arguments would mix them
        // up.
        RequestDataMetric metric = new RequestDataMetric(url, user, new DateTime(startTimestamp), new DateTime(endTimestamp),
                compressedRequestLength, requestLength, compressedResponseLength, responseLength);

        metric.setLocalId(cursor.getLong(cursor.getColumnIndex("_id")));

        return metric;
    }

    /**
     * Starts from empty ContentValues rather than toBaseValues, so only these eight columns are
     * written and _id is left for the provider to assign.
     */
    public ContentValues toValues(IRequestDataMetric metric) {
        ContentValues values = new ContentValues();

        values.put("user", metric.getUser());
        values.put("url", metric.getUrl());
        values.put("start_timestamp", metric.getStartTimestamp().getMillis());
        values.put("end_timestamp", metric.getEndTimestamp().getMillis());
        values.put("compressed_request_length", metric.getCompressedRequestLength());
        values.put("request_length", metric.getRequestLength());
        values.put("compressed_response_length", metric.getCompressedResponseLength());
        values.put("response_length", metric.getResponseLength());

        return values;
    }

    /**
     * A row matches only when it starts at or after the lower bound and ends at or before the
     * upper bound. For example, with a window of 1000–2000, a request spanning 900–1500 is
     * excluded. Both bounds are passed as millisecond strings.
     */
    public List<IRequestDataMetric> findInRange(DateTime greaterThanOrEqualTo, DateTime lessThanOrEqualTo) {
        Cursor c = getResolver().query(VtContract.RequestDataMetric2.CONTENT_URI, null,
                String.format("%s >= ? AND %s <= ?", "start_timestamp", "end_timestamp"),
                new String[]{Long.toString(greaterThanOrEqualTo.getMillis()), Long.toString(lessThanOrEqualTo.getMillis())}, null);
        return readList(c);
    }

}
