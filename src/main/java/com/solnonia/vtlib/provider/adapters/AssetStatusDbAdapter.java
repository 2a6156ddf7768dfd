/*
 * Converts vehicle asset status rows to and from AssetStatus: asset id, event time, optional
 * position, optional total engine hours, odometer in km and user. Times are stored as epoch
 * milliseconds and the engine hours as a millisecond duration. The finders look a status up by
 * asset id alone, or by asset id or server id, and pass the cursor to readOne.
 */
package com.solnonia.vtlib.provider.adapters;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.solnonia.model.IModel;
import com.solnonia.vtlib.model.impl.AssetStatus;
import com.solnonia.vtlib.provider.VtContract;

import org.joda.time.DateTime;
import org.joda.time.Duration;

public class AssetStatusDbAdapter extends BaseRepository {

	public AssetStatusDbAdapter(Context context) {
        super(context, VtContract.AssetStatus2.CONTENT_URI, VtContract.AssetStatus2.COLUMNS);
    }

	@Override
	public ContentValues toContentValues(IModel model) {
		return toValues((AssetStatus) model);
	}

	public IModel modelFromCursor(Cursor cursor) {
		return fromCursor(cursor);
	}

	public AssetStatus fromCursor(Cursor c) {
		AssetStatus assetStatus = new AssetStatus();

		fillBaseFields(c, assetStatus);

		assetStatus.setVehicleAssetId(c.getLong(c.getColumnIndex("asset_id")));
		assetStatus.setEventTime(new DateTime(c.getLong(c.getColumnIndex("event_time"))));

		// Latitude, longitude and engine hours are set only when their column is not NULL;
		// otherwise the setter is not called and the model keeps whatever it started with.
		if (!c.isNull(c.getColumnIndex("latitude")))
			assetStatus.setLatitude(c.getDouble(c.getColumnIndex("latitude")));

		if (!c.isNull(c.getColumnIndex("longitude")))
			assetStatus.setLongitude(c.getDouble(c.getColumnIndex("longitude")));

		if (!c.isNull(c.getColumnIndex("total_engine_hours")))
			assetStatus.setTotalEngineHours(
					new Duration(c.getLong(c.getColumnIndex("total_engine_hours"))));

		assetStatus.setTotalOdometerKm(c.getDouble(c.getColumnIndex("total_odometer_km")));
		assetStatus.setUserServerId(c.getLong(c.getColumnIndex("user_id")));

		return assetStatus;
	}

	public ContentValues toValues(AssetStatus assetStatus) {
		ContentValues values = toBaseValues(assetStatus);

		putValue(values, "asset_id", assetStatus.getVehicleAssetId());
		// getEventTime() and getTotalEngineHours() are dereferenced, so both must be non-null when
		// the status is written.
		putValue(values, "event_time", assetStatus.getEventTime().getMillis());
		putValue(values, "latitude", assetStatus.getLatitude());
		putValue(values, "longitude", assetStatus.getLongitude());
		putValue(values, "total_engine_hours", assetStatus.getTotalEngineHours().getMillis());
		putValue(values, "total_odometer_km", assetStatus.getTotalOdometerKm());
		putValue(values, "user_id", assetStatus.getUserServerId());
		
		return values;
	}

	public AssetStatus findByAssetId(long vehicleAssetId) {
		String where = "asset_id==?";
		// The asset id is bound as text, for example 15 becomes "15".
		String[] args = {String.valueOf(vehicleAssetId)};

		Cursor c = getResolver().query(getUri(), null, where, args, null);

		return (AssetStatus) readOne(c);
	}

	public AssetStatus findByAssetIdOrServerId(long vehicleAssetId, long serverId) {
		String[] whereClauses = {
				"asset_id==?",
				"server_id==?",
		};

		String[] args = {
				String.valueOf(vehicleAssetId),
				String.valueOf(serverId)
		};

		// The join gives "asset_id==? OR server_id==?", and the arguments above are listed in the
		// same order as the clauses.
		String where = TextUtils.join(" OR ", whereClauses);

		Cursor c = getResolver().query(getUri(), null, where, args, null);

		return (AssetStatus) readOne(c);
	}
}
