/*
 * Converts work orders to and from rows and ties in their child data: media through the injected
 * WorkOrderItemDbAdapter, and field values through FieldValueTableHelper, both keyed by the work
 * order's localId. fromCursor fills the base fields first, then the times and durations stored as
 * epoch milliseconds, then loads the children. The insert and update overrides send batches to
 * methods that append the work order's own operation, record its index, and then append the field
 * and media operations with that index. Deleting by _id or server_id first removes the signature
 * file named in the row, then the row itself.
 */
package com.solnonia.vtlib.provider.adapters;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.solnonia.model.IModel;
import com.solnonia.model.impl.RestState;
import com.solnonia.vtlib.model.impl.WorkOrder;
import com.solnonia.vtlib.provider.VtContract;

import java.io.File;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Duration;

/**
 * Work orders keep their media and field values in child tables keyed by the work order's
 * localId, which doubles as the local _id (see getSignatureFilenameById).
 */
public class WorkOrderDbAdapter extends BaseRepository {
    
    /**
     * This adapter is injected and used both to load media in fromCursor and to sync media in the
     * batch methods.
     */
    private final WorkOrderItemDbAdapter itemAdapter;

    public WorkOrderDbAdapter(Context context, WorkOrderItemDbAdapter itemAdapter) {
        super(context, VtContract.Workorder.CONTENT_URI, VtContract.Workorder.COLUMNS);
        this.itemAdapter = itemAdapter;
    }

    @Override
    public ContentValues toContentValues(IModel model) {
        return toValues((WorkOrder) model);
    }

    @Override
    public void addInsertOperation(List operations, IModel model) {
        addInsertOperations(operations, (WorkOrder) model);
    }

    @Override
    public void addUpdateOperation(List operations, IModel model, boolean checkVersion, boolean incrementVersion) {
        addUpdateOperations(operations, (WorkOrder) model, checkVersion, incrementVersion);
    }

    public IModel modelFromCursor(Cursor cursor) {
        return fromCursor(cursor);
    }

    public WorkOrder fromCursor(Cursor cursor) {
        WorkOrder wo = new WorkOrder();
        
        fillBaseFields(cursor, wo);

        // Each time column is read with getLong and wrapped in a DateTime, so a stored 0 gives the
        // epoch instant rather than null.
        wo.setActualStartTime(new DateTime(cursor.getLong(
                cursor.getColumnIndex("actual_start_time"))));

        wo.setActualStopTime(new DateTime(cursor.getLong(
                cursor.getColumnIndex("actual_stop_time"))));

        wo.setComment(cursor.getString(cursor.getColumnIndex("comment")));
        // A complete_time of 0 marks an unfinished work order, which is what the two list queries
        // below rely on.
        wo.setCompletedTime(new DateTime(cursor.getLong(cursor.getColumnIndex("complete_time"))));
        wo.setDescription(cursor.getString(cursor.getColumnIndex("description")));
        wo.setJobSiteId(cursor.getLong(cursor.getColumnIndex("jobsite_id")));

        wo.setRequestedStartTime(new DateTime(cursor.getLong(
                cursor.getColumnIndex("requested_start_time"))));

        String signatureFilename = cursor.getString(cursor.getColumnIndex("signature_filename"));

        // A null or empty filename leaves the model's signature filename unset instead of storing
        // an empty string.
        if (!TextUtils.isEmpty(signatureFilename)) {
            wo.setSignatureFilename(signatureFilename);
        }

        wo.setTotalTimeWorked(new Duration(cursor.getLong(
                cursor.getColumnIndex("total_time_worked"))));

        // user_id is set only when it is not NULL, which matches toValues writing NULL for a
        // missing user.
        if (!cursor.isNull(cursor.getColumnIndex("user_id"))) {
            wo.setUserServerId(cursor.getLong(cursor.getColumnIndex("user_id")));
        }

        wo.setViewTimestamp(new DateTime(cursor.getLong(
                cursor.getColumnIndex("view_timestamp"))));

        // Children are looked up by localId, so localId must already be filled in by
        // fillBaseFields.
        wo.setMedia(itemAdapter.findAllByReference(wo.getLocalId()));
        // Field values come from FIELD_URI rows whose workorder_id equals the localId.
        wo.setFields(FieldValueTableHelper.queryFieldMap(getResolver(), VtContract.Workorder.FIELD_URI, "workorder_id", wo.getLocalId()));

        return wo;
    }

    public ContentValues toValues(WorkOrder wo) {
        ContentValues values = toBaseValues(wo);

        // Every DateTime and Duration getter is dereferenced, so each must be non-null; a
        // completed time at the epoch writes 0 and leaves the order unfinished.
        values.put("actual_start_time", wo.getActualStartTime().getMillis());
        values.put("actual_stop_time", wo.getActualStopTime().getMillis());
        values.put("comment", wo.getComment());
        values.put("complete_time", wo.getCompletedTime().getMillis());
        values.put("description", wo.getDescription());
        values.put("jobsite_id", wo.getJobSiteId());
        values.put("requested_start_time", wo.getRequestedStartTime().getMillis());

        if (wo.getSignatureFilename() == null) {
            // An explicit NULL clears the column on update, where leaving the key out would keep
            // the old filename.
            values.putNull("signature_filename");
        } else {
            values.put("signature_filename", wo.getSignatureFilename());
        }

        values.put("total_time_worked", wo.getTotalTimeWorked().getMillis());

        if (wo.getUserServerId() == null) {
            values.putNull("user_id");
        } else {
            values.put("user_id", wo.getUserServerId());
        }

        values.put("view_timestamp", wo.getViewTimestamp().getMillis());

        return values;
    }

    public List<WorkOrder> getCompletedWorkOrders(long userServerId) {
        // complete_time>0 picks finished orders and rows in the DELETING rest state are left out;
        // for user 7 the arguments are {"7", "DELETING"}.
        String where = "user_id=? and rest_state!=? and complete_time>0";

        String[] args = {String.valueOf(userServerId), RestState.DELETING.name()};

        Cursor c = getResolver().query(VtContract.Workorder.CONTENT_URI, null, where, args, null);
        
        return readList(c);
    }

    public List<WorkOrder> getIncompleteWorkOrders(long userServerId) {
        // This is the same query for unfinished orders, which have complete_time equal to 0.
        String where = "user_id=? and rest_state!=? and complete_time=0";

        String[] args = {String.valueOf(userServerId), RestState.DELETING.name()};

        Cursor c = getResolver().query(VtContract.Workorder.CONTENT_URI, null, where, args, null);

        return readList(c);
    }

    public void addUpdateOperations(List<ContentProviderOperation> operations, WorkOrder wo, boolean checkVersion, boolean incrementVersion) {
        // super is called directly because addUpdateOperation is overridden to call this method,
        // so calling it without super would loop back here.
        super.addUpdateOperation(operations, wo, checkVersion, incrementVersion);

        // After the base call this is the index of the last operation in the list, and the child
        // operations receive it as the work order's position.
        int wo_op_index = operations.size() - 1;

        FieldValueTableHelper.addReplaceOperations(operations, getResolver(), VtContract.Workorder.FIELD_URI, "workorder_id", wo);

        // Media is synced under the work order's localId, with the same index passed along.
        itemAdapter.syncMedia(operations, wo.getMedia(), wo.getLocalId(), wo_op_index);
    }

    public void addInsertOperations(List<ContentProviderOperation> operations, WorkOrder wo) {
        // As in the update path, super avoids dispatching back into the overridden
        // addInsertOperation.
        super.addInsertOperation(operations, wo);

        int wo_op_index = operations.size() - 1;

        // On insert the work order's operation index is also passed to the field value inserts.
        FieldValueTableHelper.addInsertOperations(operations, getResolver(), VtContract.Workorder.FIELD_URI, "workorder_id", wo, wo_op_index);

        itemAdapter.syncMedia(operations, wo.getMedia(), wo.getLocalId(), wo_op_index);
    }

    @Override
    public int deleteById(long id) {
        // The filename is read before the row is deleted, because it can no longer be looked up
        // once the row is gone.
        String filename = getSignatureFilenameById(id);

        deleteFile(filename);

        return super.deleteById(id);
    }

    @Override
    public int deleteByServerId(long serverId) {
        String filename = getSignatureFilenameByServerId(serverId);

        deleteFile(filename);

        return super.deleteByServerId(serverId);
    }

    /**
     * Returns false for a null filename, a file that does not exist, or a delete that fails; both
     * callers ignore the result.
     */
    private boolean deleteFile(String filename) {
        boolean deleted = false;

        if (filename != null) {
            File file = new File(filename);

            if (file.exists()) {
                deleted = file.delete();
            }
        }

        return deleted;
    }

    public String getSignatureFilenameById(long id) {
        return getSignatureFilename(id, "_id");
    }

    public String getSignatureFilenameByServerId(long serverId) {
        return getSignatureFilename(serverId, "server_id");
    }

    /**
     * primary_key is put straight into the selection text; the two callers above pass only "_id"
     * or "server_id". The projection has one column, so it is read at index 0; null is returned
     * when no row matches, and the cursor is closed before returning.
     */
    public String getSignatureFilename(long id, String primary_key) {
        Cursor c = getResolver().query(
                VtContract.Workorder.CONTENT_URI,
                new String[]{ "signature_filename" },
                String.format("%s=?", primary_key),
                new String[] { String.valueOf(id) },
                null);

        String filename = null;

        if (c.moveToFirst()) {
            filename = c.getString(0);
        }

        c.close();

        return filename;
    }

}
