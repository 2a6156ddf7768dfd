/*
 * Stores check-in and check-out times for work orders as epoch milliseconds, linked by the work
 * order's localId. A check_out of 0 marks an open check-in that has not been closed. Values are
 * built by hand without base fields, and rows are read back into WorkOrderCheckInOut objects. The
 * queries return every entry for a work order, the open entry for one work order, or any open
 * entry.
 */
package com.solnonia.vtlib.provider.adapters;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.solnonia.model.IModel;
import com.solnonia.vtlib.model.impl.WorkOrder;
import com.solnonia.vtlib.model.impl.WorkOrderCheckInOut;
import com.solnonia.vtlib.provider.VtContract;

import java.util.List;

import org.joda.time.DateTime;

public class WorkOrderCheckInOutProvider extends BaseRepository {

    public WorkOrderCheckInOutProvider(Context context) {
        super(context, VtContract.WorkorderCheck.CONTENT_URI, VtContract.WorkorderCheck.COLUMNS);
    }

    @Override public ContentValues toContentValues(IModel model) {

        return toContentValues((WorkOrderCheckInOut) model);
    }

    public WorkOrderCheckInOut cursorToCheckInOut(Cursor cursor) {
        WorkOrderCheckInOut checkInOut = new WorkOrderCheckInOut();

        // localId is filled from the row's _id. Lookups by work order compare workorder_id with
        // a WorkOrder's localId.
        checkInOut.setLocalId(cursor.getLong(cursor.getColumnIndex("_id")));
        // A stored 0 becomes a DateTime at epoch zero, not null, so an open entry reads back with
        // a zero check-out.
        checkInOut.setCheckIn(new DateTime(cursor.getLong(cursor.getColumnIndex("check_in"))));
        checkInOut.setCheckOut(new DateTime(cursor.getLong(cursor.getColumnIndex("check_out"))));
        checkInOut.setUserEmail(cursor.getString(cursor.getColumnIndex("user_email")));
        checkInOut.setWorkOrderId(cursor.getLong(cursor.getColumnIndex("workorder_id")));

        return checkInOut;
    }

    @Override public IModel fromCursor(Cursor cursor) {
        return cursorToCheckInOut(cursor);
    }

    public ContentValues toContentValues(WorkOrderCheckInOut checkInOut) {
        ContentValues values = new ContentValues();

        // Both getCheckIn() and getCheckOut() must be non-null; an open entry stores a
        // zero-millisecond check-out so that the open queries find it.
        values.put("check_in", checkInOut.getCheckIn().getMillis());
        values.put("check_out", checkInOut.getCheckOut().getMillis());
        values.put("user_email", checkInOut.getUserEmail());
        values.put("workorder_id", checkInOut.getWorkOrderId());

        return values;
    }

    public List<WorkOrderCheckInOut> findByWorkOrder(WorkOrder workOrder) {
        String selection = "workorder_id=?";
        // Matches against the work order's localId, which is the value stored in workorder_id.
        String[] selectionArgs = { String.valueOf(workOrder.getLocalId()) };
        Cursor cursor = getResolver().query(VtContract.WorkorderCheck.CONTENT_URI, null, selection, selectionArgs, "check_in ASC");
        return readList(cursor);
    }

    public WorkOrderCheckInOut findOpenCheckIn(WorkOrder worder) {
        String selection = "workorder_id = ? AND check_in > 0 AND check_out = 0";
        String[] selectionArgs = {String.valueOf(worder.getLocalId())};
        // If several entries are open for the work order, ordering by check_in ASC puts the
        // earliest first.
        Cursor cursor = getResolver().query(VtContract.WorkorderCheck.CONTENT_URI, null, selection, selectionArgs, "check_in ASC");
        return (WorkOrderCheckInOut) readOne(cursor);
    }

    public WorkOrderCheckInOut findActiveCheckIn() {
        String selection = "check_in > ? AND check_out = ?";
        String[] selectionArgs = { "0", "0" };
        // Searches across all work orders with no ordering, so when several entries are open the
        // provider's row order decides which one is returned.
        Cursor cursor = getResolver().query(VtContract.WorkorderCheck.CONTENT_URI, null, selection, selectionArgs, null);
        return (WorkOrderCheckInOut) readOne(cursor);
    }
}
