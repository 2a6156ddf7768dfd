/*
 * Converts VbusData records between content-provider rows and model objects, and keeps their extra
 * key/value fields in a separate field table keyed by "vbus_data_id". Reading sets only the
 * non-null columns, then loads the extra fields; writing starts from the base values and adds each
 * column. The insert and update paths append the record's operation to a batch, followed by the
 * operations for its field rows. The two dirty queries select DIRTY records that have an asset,
 * split by whether they already have a server id.
 */
package com.solnonia.vtlib.provider.adapters;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.solnonia.model.IModel;
import com.solnonia.model.impl.RestState;
import com.solnonia.vtlib.model.impl.VbusData;
import com.solnonia.vtlib.provider.VtContract;

import java.util.List;

import org.joda.time.DateTime;

public class VbusDataProvider extends BaseRepository {

	public VbusDataProvider(Context context) {
		super(context, VtContract.VbusData2.CONTENT_URI, VtContract.VbusData2.COLUMNS);
	}

	/**
	 * Each column is checked with isNull, so SQL NULLs leave the model's defaults in place instead
	 * of becoming 0. The cursor is expected to hold every column read here.
	 */
	public VbusData cursorToVbusData(Cursor cursor) {
		VbusData vbusData = new VbusData();
		// This must run before the field lookup at the end of this method, which keys on
		// getLocalId().
		fillBaseFields(cursor, vbusData);

		if (!cursor.isNull(cursor.getColumnIndex("asset_id"))) {
			vbusData.setVehicleAssetId(cursor.getLong(cursor.getColumnIndex("asset_id")));
		}
		if (!cursor.isNull(cursor.getColumnIndex("driver_history_id"))) {
			vbusData.setDriverHistoryId(cursor.getLong(cursor.getColumnIndex("driver_history_id")));
		}
		if (!cursor.isNull(cursor.getColumnIndex("battery_voltage"))) {
			vbusData.setBatteryVoltage(cursor.getDouble(cursor.getColumnIndex("battery_voltage")));
		}
		if (!cursor.isNull(cursor.getColumnIndex("engine_speed_rpm"))) {
			vbusData.setEngineSpeedRpm(cursor.getDouble(cursor.getColumnIndex("engine_speed_rpm")));
		}
		if (!cursor.isNull(cursor.getColumnIndex("engine_coolant_temp"))) {
			vbusData.setEngineCoolantTemperature(cursor.getDouble(cursor.getColumnIndex("engine_coolant_temp")));
		}
		if (!cursor.isNull(cursor.getColumnIndex("engine_oil_pressure"))) {
			vbusData.setEngineOilPressure(cursor.getDouble(cursor.getColumnIndex("engine_oil_pressure")));
		}
		if (!cursor.isNull(cursor.getColumnIndex("engine_total_hours"))) {
			vbusData.setEngineTotalHours(cursor.getDouble(cursor.getColumnIndex("engine_total_hours")));
		}
		if (!cursor.isNull(cursor.getColumnIndex("fuel_economy"))) {
			vbusData.setFuelEconomy(cursor.getDouble(cursor.getColumnIndex("fuel_economy")));
		}
		if (!cursor.isNull(cursor.getColumnIndex("fuel_total_used"))) {
			vbusData.setTotalFuelUsed(cursor.getDouble(cursor.getColumnIndex("fuel_total_used")));
		}
		if (!cursor.isNull(cursor.getColumnIndex("fuel_rate"))) {
			vbusData.setFuelRate(cursor.getDouble(cursor.getColumnIndex("fuel_rate")));
		}
		if (!cursor.isNull(cursor.getColumnIndex("high_res_odometer"))) {
            vbusData.setHighResOdometerKm(cursor.getDouble(cursor.getColumnIndex("high_res_odometer")));
        }
		if (!cursor.isNull(cursor.getColumnIndex("ignition"))) {
			// Any positive value counts as on; for example, 2 gives true.
			vbusData.setIgnition(cursor.getInt(cursor.getColumnIndex("ignition")) > 0);
		}
		if (!cursor.isNull(cursor.getColumnIndex("latitude"))) {
			vbusData.setLatitude(cursor.getDouble(cursor.getColumnIndex("latitude")));
		}
		if (!cursor.isNull(cursor.getColumnIndex("longitude"))) {
			vbusData.setLongitude(cursor.getDouble(cursor.getColumnIndex("longitude")));
		}
		if (!cursor.isNull(cursor.getColumnIndex("odometer"))) {
			vbusData.setOdometerKm(cursor.getDouble(cursor.getColumnIndex("odometer")));
		}
		if (!cursor.isNull(cursor.getColumnIndex("parking_brake"))) {
			// Parking brake is kept as the raw integer rather than turned into a boolean.
			vbusData.setParkingBrake(cursor.getInt(cursor.getColumnIndex("parking_brake")));
		}
		if (!cursor.isNull(cursor.getColumnIndex("pto_status"))) {
			vbusData.setPtoStatus(cursor.getInt(cursor.getColumnIndex("pto_status")) > 0);
		}
		if (!cursor.isNull(cursor.getColumnIndex("seat_belt"))) {
			// Only exactly 1 counts as buckled, so 2 gives false here, although 2 would give true
			// for ignition or pto_status.
			vbusData.setSeatBelt(cursor.getInt(cursor.getColumnIndex("seat_belt")) == 1);
		}
		if (!cursor.isNull(cursor.getColumnIndex("throttle"))) {
			vbusData.setThrottle(cursor.getDouble(cursor.getColumnIndex("throttle")));
		}
		if (!cursor.isNull(cursor.getColumnIndex("timestamp"))) {
			// The stored value is epoch milliseconds.
			vbusData.setTimestamp(new DateTime(cursor.getLong(cursor.getColumnIndex("timestamp"))));
		}
		if (!cursor.isNull(cursor.getColumnIndex("trans_current_gear"))) {
			vbusData.setTransCurrentGear(cursor.getInt(cursor.getColumnIndex("trans_current_gear")));
		}
		if (!cursor.isNull(cursor.getColumnIndex("trip_odometer"))) {
			vbusData.setTripOdometerKm(cursor.getDouble(cursor.getColumnIndex("trip_odometer")));
		}
		if (!cursor.isNull(cursor.getColumnIndex("user_id"))) {
			vbusData.setUserServerId(cursor.getLong(cursor.getColumnIndex("user_id")));
		}
		if (!cursor.isNull(cursor.getColumnIndex("vehicle_speed"))) {
			vbusData.setVehicleSpeedKph(cursor.getDouble(cursor.getColumnIndex("vehicle_speed")));
		}
		if (!cursor.isNull(cursor.getColumnIndex("vin"))) {
			vbusData.setVin(cursor.getString(cursor.getColumnIndex("vin")));
		}

		// Extra fields are looked up by the record's localId under "vbus_data_id". This is one
		// more query per row, so reading a list costs one field query per record.
		vbusData.putAllFields(
				FieldValueTableHelper.queryFieldMap(
						getResolver(),
						VtContract.VbusData2.FIELD_URI, "vbus_data_id",
                        vbusData.getLocalId()));

		return vbusData;
	}

    @Override
    public ContentValues toContentValues(IModel model) {

        // Any model that is not a VbusData throws ClassCastException.
        return toContentValues(((VbusData)model));
    }

    public ContentValues toContentValues(VbusData vbusData) {

        // The column names must match those read in cursorToVbusData; the extra fields are not
        // part of these values and are written by the operation methods below.
        ContentValues values = toBaseValues(vbusData);

        putValue(values, "asset_id", vbusData.getVehicleAssetId());
        putValue(values, "battery_voltage", vbusData.getBatteryVoltage());
        putValue(values, "driver_history_id", vbusData.getDriverHistoryId());
        putValue(values, "engine_coolant_temp", vbusData.getEngineCoolantTemperature());
        putValue(values, "engine_oil_pressure", vbusData.getEngineOilPressure());
        putValue(values, "engine_speed_rpm", vbusData.getEngineSpeedRpm());
        putValue(values, "engine_total_hours", vbusData.getEngineTotalHours());
        putValue(values, "fuel_economy", vbusData.getFuelEconomy());
        putValue(values, "fuel_rate", vbusData.getFuelRate());
        putValue(values, "fuel_total_used", vbusData.getTotalFuelUsed());
        putValue(values, "high_res_odometer", vbusData.getHighResOdometerKm());
        putValue(values, "ignition", vbusData.getIgnition());
        putValue(values, "latitude", vbusData.getLatitude());
        putValue(values, "longitude", vbusData.getLongitude());
        putValue(values, "odometer", vbusData.getOdometerKm());
        putValue(values, "parking_brake", vbusData.getParkingBrake());
        putValue(values, "pto_status", vbusData.getPtoStatus());
        putValue(values, "seat_belt", vbusData.getSeatBelt());
        putValue(values, "timestamp", vbusData.getTimestamp());
        putValue(values, "throttle", vbusData.getThrottle());
        putValue(values, "trip_odometer", vbusData.getTripOdometerKm());
        putValue(values, "trans_current_gear", vbusData.getTransCurrentGear());
	    putValue(values, "user_id", vbusData.getUserServerId());
        putValue(values, "vehicle_speed", vbusData.getVehicleSpeedKph());
        putValue(values, "vin", vbusData.getVin());

        return values;
    }

	public void addOperations(List<ContentProviderOperation> ops, VbusData vbusData, boolean checkVersion, boolean incrementVersion) {
		// The record's update comes first in the batch, followed by replace operations for its
		// field rows.
		super.addUpdateOperation(ops, vbusData, checkVersion, incrementVersion);
		FieldValueTableHelper.addReplaceOperations(ops,getResolver(), VtContract.VbusData2.FIELD_URI, "vbus_data_id", vbusData);
	}

    public void addOperations(List<ContentProviderOperation> ops, VbusData vbusData) {
        super.addInsertOperation(ops, vbusData);
        // This is the position of the insert just appended. It must be computed right after
        // addInsertOperation and before anything else is added, because it is handed to the field
        // inserts.
        int index = ops.size()-1;
        FieldValueTableHelper.addInsertOperations(ops,getResolver(), VtContract.VbusData2.FIELD_URI, "vbus_data_id", vbusData,index);
    }

	@Override
	public List<VbusData> findDirtyLocal(Long userId) {

		// Selects records that have no server id yet, are marked DIRTY and have an asset, oldest
		// _id first.
		String selection = "server_id is null and rest_state in (?) and asset_id is not null";
		String[] selectionArgs = new String[1];
		selectionArgs[0] = RestState.DIRTY.name();

		// The user filter is applied only when the table has a user_id column; a null userId
		// matches every user.
		if(userId != null && hasColumns(new String[]{"user_id"})) {
            selection += " and user_id=" + userId;
		}

		Cursor cursor = getResolver().query(getUri(), null, selection, selectionArgs, "_id ASC");
		return readList(cursor);
	}

	@Override
	public List<VbusData> findDirtyServerRecords(Long userId) {

		// The same filter as findDirtyLocal, but for records that already have a server id.
		String selection = "server_id is not null  and rest_state in (?) and asset_id is not null";
		String[] selectionArgs = new String[1];
		selectionArgs[0] = RestState.DIRTY.name();

		if(userId != null && hasColumns(new String[]{"user_id"})) {
			selection += " and user_id=" + userId;
		}

		Cursor cursor = getResolver().query(getUri(), null, selection, selectionArgs, "_id");
		return readList(cursor);
	}

	@Override
	public IModel fromCursor(Cursor cursor) {
		return cursorToVbusData(cursor);
	}
	@Override
	public void addUpdateOperation(List ops, IModel model, boolean checkVersion, boolean incrementVersion) {
		addOperations(ops, ((VbusData) model), checkVersion, incrementVersion);
		
	}
    @Override
    public void addInsertOperation(List ops, IModel model) {
        addOperations(ops, ((VbusData) model));
    }
}
