/*
 * Deprecated adapter that converts asset event rows (asset id and name, date, fact id, position,
 * name, type and zone data) to and from AssetEvent. The date is stored as epoch milliseconds and
 * turned back into a Joda DateTime when it is read. The position is kept as separate latitude and
 * longitude columns, which fromCursor reads and toValues writes from the model's latitude and
 * longitude.
 */
package com.solnonia.vtlib.provider.adapters;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.solnonia.model.IModel;
import com.solnonia.vtlib.model.impl.AssetEvent;
import com.solnonia.vtlib.provider.VtContract;

import org.joda.time.DateTime;

@Deprecated
public class AssetEventDbAdapter extends BaseRepository {

	public AssetEventDbAdapter(Context context) {
        super(context, VtContract.AssetEvent2.CONTENT_URI, VtContract.AssetEvent2.COLUMNS);
    }

	@Override
	public ContentValues toContentValues(IModel model) {
		return toValues((AssetEvent) model);
	}

	public IModel modelFromCursor(Cursor cursor) {
		return fromCursor(cursor);
	}

	public AssetEvent fromCursor(Cursor c) {
    	AssetEvent event = new AssetEvent();

        fillBaseFields(c, event);

        event.setAssetId(c.getLong(c.getColumnIndex("asset_id")));
        event.setAssetName(c.getString(c.getColumnIndex("asset_name")));
        // DateTime(long) builds the instant in the default time zone; a stored 0 becomes the epoch
        // instant, not a missing date.
        event.setDate(new DateTime(c.getLong(c.getColumnIndex("date"))));
        event.setFactId(c.getLong(c.getColumnIndex("fact_id")));

        double lat = c.getDouble(c.getColumnIndex("latitude"));
        double lng = c.getDouble(c.getColumnIndex("longitude"));
        // The longitude read from the row is passed first and the latitude second.
        event.setLatLng(lng, lat);

        event.setName(c.getString(c.getColumnIndex("name")));
        event.setType(c.getString(c.getColumnIndex("type")));
        event.setZoneDir(c.getString(c.getColumnIndex("zone_dir")));
        event.setZoneId(c.getLong(c.getColumnIndex("zone_id")));
        event.setZoneName(c.getString(c.getColumnIndex("zone_name")));

        return event;
    }

	public ContentValues toValues(AssetEvent ae) {
        ContentValues values = toBaseValues(ae);

        values.put("asset_id", ae.getAssetId());
        values.put("asset_name", ae.getAssetName());
        // getDate() and getLatLng() are dereferenced here, so both must be set before the event is
        // converted.
        values.put("date", ae.getDate().getMillis());
        values.put("fact_id", ae.getFactId());
        values.put("latitude", ae.getLatLng().latitude);
        values.put("longitude", ae.getLatLng().longitude);
        values.put("name", ae.getName());
        values.put("type", ae.getType());
        values.put("zone_dir", ae.getZoneDir());
        values.put("zone_id", ae.getZoneId());
        values.put("zone_name", ae.getZoneName());

        return values;
    }
}
