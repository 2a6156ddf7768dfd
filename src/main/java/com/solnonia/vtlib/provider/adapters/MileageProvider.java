/*
 * Maps mileage records to and from rows of the Mileage2 content URI and finds the record with the
 * latest start time. The recording flag is stored as 1/0 and the start and stop times as epoch
 * milliseconds. The class is marked deprecated.
 */
package com.solnonia.vtlib.provider.adapters;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.solnonia.model.IModel;
import com.solnonia.vtlib.model.impl.Mileage;
import com.solnonia.vtlib.provider.VtContract;

import org.joda.time.DateTime;

@Deprecated
public class MileageProvider extends BaseRepository {

    @Override
    public ContentValues toContentValues(IModel model) {
        return toValues((Mileage) model);
    }

    @Override
    public IModel fromCursor(Cursor cursor) {
        return readMileage(cursor);
    }

    public MileageProvider(Context resolver) {
        super(resolver, VtContract.Mileage2.CONTENT_URI, VtContract.Mileage2.COLUMNS);
    }

    public Mileage readMileage(Cursor cursor) {
        Mileage mileage = new Mileage();
        fillBaseFields(cursor, mileage);

        // Only a stored 1 counts as recording; any other value reads as false.
        mileage.setRecording(cursor.getInt(cursor.getColumnIndex("is_recording")) == 1);
        mileage.setMeters(cursor.getDouble(cursor.getColumnIndex("meters")));
        mileage.setStartTime(new DateTime(cursor.getLong(cursor.getColumnIndex("start_time"))));
        mileage.setStopTime(new DateTime(cursor.getLong(cursor.getColumnIndex("stop_time"))));
        mileage.setTag(cursor.getString(cursor.getColumnIndex("tag")));

        return mileage;
    }

    /**
     * getMillis is called on both times, so start and stop times must both be set before saving.
     */
    public ContentValues toValues(Mileage mileage) {
        ContentValues values = toBaseValues(mileage);

        values.put("is_recording", mileage.isRecording() ? 1 : 0);
        values.put("meters", mileage.getMeters());
        values.put("start_time", mileage.getStartTime().getMillis());
        values.put("stop_time", mileage.getStopTime().getMillis());
        values.put("tag", mileage.getTag());

        return values;
    }

    /**
     * No selection is given, so all rows are sorted by start_time descending and readOne receives
     * a cursor whose first row has the latest start.
     */
    public Mileage findLatest() {
        Cursor c = getResolver().query(VtContract.Mileage2.CONTENT_URI, null, null, null, "start_time DESC");
        return (Mileage) readOne(c);
    }

}
