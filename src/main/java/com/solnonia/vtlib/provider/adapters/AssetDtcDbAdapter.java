/*
 * Converts asset DTC rows to and from AssetDTCModel: two time strings, user, asset and account
 * ids, vin, two fuel readings, bus type, error codes, direction, version, mil_on, position,
 * location, gps_locked and OS version. The shared base columns go through fillBaseFields and
 * toBaseValues first, then each remaining column is mapped one by one. Every read is guarded by a
 * null check on the cursor and every write by a null check on the model, and a failed check gives
 * null for that field instead of a lookup.
 */
package com.solnonia.vtlib.provider.adapters;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.solnonia.model.IModel;
import com.solnonia.vtlib.model.impl.AssetDTCModel;
import com.solnonia.vtlib.provider.VtContract;

public final class AssetDtcDbAdapter extends BaseRepository {

    public AssetDtcDbAdapter(Context context) {
        super(context, VtContract.AssetDtcData.CONTENT_URI, VtContract.AssetDtcData.COLUMNS);
    }

    @Override
    public ContentValues toContentValues(IModel model) {
        return toValues((AssetDTCModel)model);
    }

    public IModel modelFromCursor(Cursor cursor) {
        return fromCursor(cursor);
    }

    public AssetDTCModel fromCursor(Cursor c) {
        AssetDTCModel model = new AssetDTCModel();
        fillBaseFields(c, model);
        // The two time columns are copied as the stored strings, with no parsing into dates here.
        model.setMobileTime(c != null ? c.getString(c.getColumnIndex("mobile_time")) : null);
        model.setEldTime(c != null ? c.getString(c.getColumnIndex("eld_time")) : null);
        // The primitive getters cannot return null, so a numeric field in the model is null only
        // when the cursor itself is null; the value is boxed before it is passed to the setter.
        model.setUserId(c != null ? Long.valueOf(c.getLong(c.getColumnIndex("user_id"))) : null);
        model.setAssetId(c != null ? Long.valueOf(c.getLong(c.getColumnIndex("asset_id"))) : null);
        model.setAccountId(c != null ? Long.valueOf(c.getLong(c.getColumnIndex("account_id"))): null);
        model.setVin(c != null ? c.getString(c.getColumnIndex("vin")) : null);
        model.setFuelFirst(c != null ? Double.valueOf(c.getDouble(c.getColumnIndex("fuel_first"))) : null);
        model.setFuelSecond(c != null ? Double.valueOf(c.getDouble(c.getColumnIndex("fuel_second"))) : null);
        model.setBusType(c != null ? c.getString(c.getColumnIndex("bus_type")) : null);
        model.setErrCodes(c != null ? c.getString(c.getColumnIndex("err_codes")) : null);
        // Direction, version, mil_on and gps_locked are all read as ints.
        model.setDirection(c != null ? Integer.valueOf(c.getInt(c.getColumnIndex("direction"))) : null);
        model.setVersion(c != null ? Integer.valueOf(c.getInt(c.getColumnIndex("version"))) : null);
        model.setMilOn(c != null ? Integer.valueOf(c.getInt(c.getColumnIndex("mil_on"))) : null);
        model.setLongitude(c != null ? Double.valueOf(c.getDouble(c.getColumnIndex("longitude"))) : null);
        model.setLatitude(c != null ? Double.valueOf(c.getDouble(c.getColumnIndex("latitude"))) : null);
        model.setLocation(c != null ? c.getString(c.getColumnIndex("location")) : null);
        model.setGpsLocked(c != null ? Integer.valueOf(c.getInt(c.getColumnIndex("gps_locked"))) : null);
        model.setOsVersion(c != null ? c.getString(c.getColumnIndex("os_version")) : null);
        return model;
    }

    public ContentValues toValues(AssetDTCModel model) {
        ContentValues values = toBaseValues(model);
        // Each put picks the ContentValues overload that matches the getter's type, and a null
        // value is stored as SQL NULL, so a missing field clears its column.
        values.put("mobile_time", model != null ? model.getMobileTime() : null);
        values.put("eld_time", model != null ? model.getEldTime() : null);
        values.put("user_id", model != null ? model.getUserId() : null);
        values.put("asset_id", model != null ? model.getAssetId() : null);
        values.put("account_id", model != null ? model.getAccountId(): null);
        values.put("vin", model != null ? model.getVin() : null);
        values.put("fuel_first", model != null ? model.getFuelFirst() : null);
        values.put("fuel_second", model != null ? model.getFuelSecond() : null);
        values.put("bus_type", model != null ? model.getBusType() : null);
        values.put("err_codes", model != null ? model.getErrCodes() : null);
        values.put("direction", model != null ? model.getDirection() : null);
        values.put("version", model != null ? model.getVersion() : null);
        values.put("mil_on", model != null ? model.getMilOn() : null);
        values.put("longitude", model != null ? model.getLongitude() : null);
        values.put("latitude", model != null ? model.getLatitude() : null);
        values.put("location", model != null ? model.getLocation() : null);
        values.put("gps_locked", model != null ? model.getGpsLocked() : null);
        values.put("os_version", model != null ? model.getOsVersion() : null);
        return values;
    }
}
