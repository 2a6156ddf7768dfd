/*
 * Maps driver calculation records, keyed by a driver history id, between cursor rows and
 * ContentValues for the DriverCalc2 content URI. readCalc and toContentValues mirror each other:
 * the three reset timestamps are stored as nullable epoch milliseconds and the violation list as a
 * JSON string. markDeleted and markDirty set the record's rest state, write it, and then ask the
 * sync manager for an incremental driver-calc sync.
 */
package com.solnonia.vtlib.provider.adapters;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.solnonia.model.IDriverCalc;
import com.solnonia.model.IModel;
import com.solnonia.model.impl.RestState;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.Calc;
import com.solnonia.vtlib.model.impl.DriverCalc;
import com.solnonia.vtlib.provider.VtContract.DriverCalc2;
import com.solnonia.vtlib.sync.model.SyncType;
import com.solnonia.vtlib.sync.syncadapter.SyncManager;
import com.solnonia.vtlib.util.DriverViolationJson;

import org.joda.time.DateTime;

public class DriverCalcCache extends BaseRepository {
    private final String tag = DriverCalcCache.class.getSimpleName();
    /**
     * Used only by markDeleted and markDirty, to start a sync after a local write.
     */
    private final SyncManager syncAdapter;

    @Override
    public ContentValues toContentValues(IModel m) {
        return toContentValues((IDriverCalc) m);
    }

    @Override
    public IModel fromCursor(Cursor c) {
        return readCalc(c);
    }

    public DriverCalcCache(Context context, SyncManager syncAdapter) {
        super(context, DriverCalc2.CONTENT_URI, DriverCalc2.COLUMNS);
        this.syncAdapter = syncAdapter;
    }

    public IDriverCalc readCalc(Cursor c) {
        long driverHistoryId = c.getLong(c.getColumnIndex("driver_history_id"));
        long userId = c.getLong(c.getColumnIndex("user_id"));

        // Each reset timestamp is read as epoch millis, and a null column yields null rather than
        // a DateTime at the epoch.
        DateTime breakResetTimestamp = !c.isNull(c.getColumnIndex("break_reset_timestamp"))
                ? new DateTime(c.getLong(c.getColumnIndex("break_reset_timestamp"))) : null;
        DateTime cycleResetTimestamp = !c.isNull(c.getColumnIndex("cycle_reset_timestamp"))
                ? new DateTime(c.getLong(c.getColumnIndex("cycle_reset_timestamp"))) : null;
        DateTime shiftResetTimestamp = !c.isNull(c.getColumnIndex("shift_reset_timestamp"))
                ? new DateTime(c.getLong(c.getColumnIndex("shift_reset_timestamp"))) : null;

        Calc.Builder builder = new Calc.Builder()
                .setDriverHistoryId(driverHistoryId)
                .setBreakResetTimestamp(breakResetTimestamp)
                .setCycleResetTimestamp(cycleResetTimestamp)
                .setShiftResetTimestamp(shiftResetTimestamp)
                .setUserId(userId);

        // If the violations JSON fails to parse, the error is logged and the calc is built without
        // violations, so one bad column does not stop the row from loading.
        try {
            String jsonViolations = c.getString(c.getColumnIndex("violations"));
            builder.setViolations(DriverViolationJson.parseViolations(jsonViolations));
        } catch (org.json.JSONException e1) {
            Log.e(tag, "DriverViolations json parse error", e1);
        }

        // Base fields from the same row are copied onto the built calc, and the result is cast
        // back to IDriverCalc.
        IDriverCalc calc = new DriverCalc(builder.build());
        return (IDriverCalc) fillBaseFields(c, calc);
    }

    public ContentValues toContentValues(IDriverCalc calc) {
        ContentValues cv = toBaseValues(calc);
        putValue(cv, "break_reset_timestamp", calc.getBreakResetTimestamp());
        putValue(cv, "cycle_reset_timestamp", calc.getCycleResetTimestamp());
        putValue(cv, "shift_reset_timestamp", calc.getShiftResetTimestamp());
        cv.put("driver_history_id", calc.getDriverHistoryId());
        cv.put("user_id", calc.getUserId());

        // A serialize failure is logged, and the violations key is left out of the values rather
        // than written as null.
        try {
            String jsonViolations = DriverViolationJson.toJson(calc.getViolations());
            cv.put("violations", jsonViolations);
        } catch (org.json.JSONException e) {
            Log.e(tag, "DriverViolations json serialize error", e);
        }

        return cv;
    }

    public IDriverCalc findByHistoryId(long historyId) {
        final String selection = "driver_history_id=?";
        final String[] selectionArgs = {String.valueOf(historyId)};

        Cursor c = getResolver().query(DriverCalc2.CONTENT_URI, null, selection, selectionArgs, null);
        // At most one row is expected per history id, but the assert runs only when Java
        // assertions are enabled, so otherwise readOne gets whatever the query returned.
        assert c != null && c.getCount() <= 1;
        return (IDriverCalc) readOne(c);
    }

    /**
     * The state is set before update2 so that the written row carries DELETING, and the
     * incremental sync is requested only after the write.
     */
    public void markDeleted(IDriverCalc calc, IUserSession userSession) {
        calc.setRestState(RestState.DELETING);
        update2(calc);
        syncAdapter.requestDriverCalcSync(SyncType.INCREMENTAL_SYNC, userSession);
    }

    /**
     * Same order as markDeleted, but with DIRTY and save instead of update2.
     */
    public void markDirty(IDriverCalc calc, IUserSession userSession) {
        calc.setRestState(RestState.DIRTY);
        save(calc);
        syncAdapter.requestDriverCalcSync(SyncType.INCREMENTAL_SYNC, userSession);
    }
}
