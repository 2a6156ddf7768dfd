/*
 * Records connection periods for the device manager: each row has a begin time, an end time that
 * stays NULL while the connection is open, an optional asset, a ConnectionStatus and a user.
 * insertStatus looks up an open row, closes it with the current time and inserts the new row, both
 * in one applyBatch call. closeOpenConnections ends every open row at once. fromCursor and
 * toValues convert the timestamps to and from epoch milliseconds and the status to and from its
 * enum name.
 */
package com.solnonia.vtlib.provider.adapters;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.util.Log;

import com.solnonia.model.IModel;
import com.solnonia.vtlib.model.impl.ConnectionStatus;
import com.solnonia.vtlib.model.impl.DeviceManagerConnectionStatus;
import com.solnonia.vtlib.provider.VtContract;
import com.solnonia.vtlib.util.EnumParser;

import java.util.ArrayList;

import org.joda.time.DateTime;

public class DeviceManagerConnectionStatusDbAdapter extends BaseRepository {
	
	private static final String TAG = "g";

	public DeviceManagerConnectionStatusDbAdapter(Context context) {
        super(context, VtContract.DeviceManagerConnectionStatus2.CONTENT_URI, VtContract.DeviceManagerConnectionStatus2.COLUMNS);
    }

	@Override
	public ContentValues toContentValues(IModel model) {
		return toValues((DeviceManagerConnectionStatus) model);
	}

	public IModel modelFromCursor(Cursor cursor) {
		return fromCursor(cursor);
	}

	public DeviceManagerConnectionStatus fromCursor(Cursor c) {
		DeviceManagerConnectionStatus status = new DeviceManagerConnectionStatus();

		fillBaseFields(c, status);

		status.setBeginTimestamp(new DateTime(c.getLong(c.getColumnIndex("begin_timestamp"))));

        // The end time and asset id are set only when their columns are not NULL, so an open row
        // reads back with no end timestamp.
        if (!c.isNull(c.getColumnIndex("end_timestamp"))) {
            status.setEndTimestamp(new DateTime(c.getLong(c.getColumnIndex("end_timestamp"))));
        }

		if (!c.isNull(c.getColumnIndex("asset_id"))) {
            status.setAssetId(c.getLong(c.getColumnIndex("asset_id")));
        }

		// The status is stored as the enum constant's name; DISCONNECTED is passed as the fallback
		// for a stored value the parser cannot map.
		status.setConnectionStatus(EnumParser.enumValueOrDefault(
				ConnectionStatus.class, 
				c.getString(c.getColumnIndex("connection_status")),
				ConnectionStatus.DISCONNECTED));

		status.setUserServerId(c.getLong(c.getColumnIndex("user_id")));
		
		return status;
	}

	public ContentValues toValues(DeviceManagerConnectionStatus status) {
		ContentValues values = toBaseValues(status);

        putValue(values, "begin_timestamp", status.getBeginTimestamp());
        putValue(values, "end_timestamp", status.getEndTimestamp());
        putValue(values, "asset_id", status.getAssetId());

		values.put("begin_timestamp", status.getBeginTimestamp().getMillis());
		// getConnectionStatus() must be non-null; name() is the form that fromCursor parses back.
		values.put("connection_status", status.getConnectionStatus().name());
		values.put("user_id", status.getUserServerId());
		
		return values;
	}

	public DeviceManagerConnectionStatus findOpenConnection() {
		// This matches every open row of any asset, and the result is whatever readOne makes of
		// that cursor.
		String where = "end_timestamp IS NULL";
		Cursor c = getResolver().query(VtContract.DeviceManagerConnectionStatus2.CONTENT_URI, null, where, null, null);

		return (DeviceManagerConnectionStatus) readOne(c);
	}

    public DeviceManagerConnectionStatus findOpenByAssetId(long assetId) {
        // This adds the asset match to the same open-row test, so only an open row for that asset
        // is found.
        String where = "asset_id ==?AND end_timestamp IS NULL";

        String[] args = {String.valueOf(assetId)};

        Cursor c = getResolver().query(VtContract.DeviceManagerConnectionStatus2.CONTENT_URI, null, where, args, null);

        return (DeviceManagerConnectionStatus) readOne(c);
    }

    public Uri insertStatus(ConnectionStatus connectionStatus, long userServerId, Long assetId) {
        // Only the row returned by findOpenConnection is closed, whatever asset it belongs to.
        DeviceManagerConnectionStatus openStatus = findOpenConnection();
        ArrayList<ContentProviderOperation> batch = new ArrayList<>();
        // One timestamp ends the old row and begins the new one, so the two periods meet exactly.
        DateTime timestamp = DateTime.now();

        // Close the currently open record before starting a new one
        if (openStatus != null) {
            openStatus.setEndTimestamp(timestamp);
            addUpdateOperation(batch, openStatus);
        }

        DeviceManagerConnectionStatus status = new DeviceManagerConnectionStatus();

        status.setConnectionStatus(connectionStatus);
        status.setBeginTimestamp(timestamp);
        status.setUserServerId(userServerId);
        status.setAssetId(assetId);

        // The insert is appended last, so its result is the last element of the returned array.
        addInsertOperation(batch, status);

        try {
            ContentProviderResult[] result = getResolver().applyBatch(VtContract.AUTHORITY, batch);
            // Results come back in batch order: with an open row the batch is [update, insert] and
            // result[1] is the insert.
            Uri uri = result[result.length-1].uri;

            // The new row's id is the last path segment of the returned URI, and it is stored as
            // localId.
            status.setLocalId(Long.parseLong(uri.getLastPathSegment()));

            return uri;
        } catch (RemoteException | OperationApplicationException e) {
            // On failure the error is logged and null is returned, and nothing is retried.
            Log.e(TAG, "Error inserting record", e);

            return null;
        }
    }

    public int closeOpenConnections() {
        ContentValues values = new ContentValues();

        // Every open row gets the same end time; the return value is the number of rows updated,
        // which is 0 when none were open.
        values.put("end_timestamp", DateTime.now().getMillis());

        return getResolver().update(VtContract.DeviceManagerConnectionStatus2.CONTENT_URI, values, "end_timestamp is null", null);
    }

}
