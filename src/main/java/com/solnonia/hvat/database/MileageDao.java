/*
 * Maps Mileage items to and from the "path" table through a raw BaseDao. The Model-typed overrides
 * cast the item and delegate to the Mileage-typed methods. toMileage reads columns by position
 * 0–6, so it depends on the table's column order. toContentValues writes by column name and leaves
 * _id to the database.
 */
package com.solnonia.hvat.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.solnonia.vtlib.model.impl.Mileage;
import com.solnonia.vtlib.model.impl.Model;

import java.util.List;

import org.joda.time.DateTime;

@Deprecated
public class MileageDao extends BaseDao {

    @Override
    protected ContentValues toContentValues(Model item) {
        return toContentValues((Mileage) item);
    }

    @Override
    protected Model fromCursor(Cursor cursor) {
        return toMileage(cursor);
    }

    public MileageDao(SQLiteDatabase database) {
        super(database, "path");
    }

    protected Mileage toMileage(Cursor cursor) {
        Mileage m = new Mileage();
        m.setLocalId(cursor.getLong(0)); //_id, primary key
        m.setServerId(cursor.getLong(1));
        // Only 1 reads as recording; any other stored value reads as false.
        m.setRecording(cursor.getInt(2) == 1); //is_recording
        m.setMeters(cursor.getDouble(3)); //meters
        m.setStartTime(new DateTime(cursor.getLong(4))); //start_time
        // Column 5 holds stop_time in epoch millis, the same form that toContentValues writes.
        m.setStopTime(new DateTime(cursor.getLong(5)));
        m.setTag(cursor.getString(6)); //tag
        return m;
    }

    protected ContentValues toContentValues(Mileage m) {
        ContentValues values = new ContentValues();
        values.put("path_server_id", m.getServerId());
        values.put("is_recording", (m.isRecording()) ? 1 : 0);
        values.put("meters", m.getMeters());
        values.put("start_time", m.getStartTime().getMillis());
        values.put("stop_time", m.getStopTime().getMillis());
        values.put("tag", m.getTag());
        return values;
    }

    /**
     * Returns Mileage items that have start time at or after the supplied dateTime, ordered by start time in descending order.
     */
    public List<Mileage> findSince(DateTime dateTime) {
        // The bound argument is the time in millis as a string. Rows arrive newest first, for
        // example ten-o'clock before nine-o'clock starts.
        Cursor c = database.query("path", null, "start_time>= ?", new String[]{String.valueOf(dateTime.getMillis())}, null, null, "start_time DESC", null);
        return readAll(c);
    }
}
