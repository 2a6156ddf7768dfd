/*
 * Persists Fact rows together with their name/value field rows, which live in a separate child
 * table under Fact2.FIELD_URI. Reading a fact makes a second query to load its fields, and
 * inserting queues the fact insert followed by field inserts that back-reference it within the
 * same batch. Updates match rows by account name and event time instead of by id, and
 * findDirtyLocal returns at most twenty facts per call.
 */
package com.solnonia.vtlib.provider.adapters;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.google.android.gms.maps.model.LatLng;
import com.solnonia.model.IModel;
import com.solnonia.model.impl.RestState;
import com.solnonia.vtlib.model.impl.Fact;
import com.solnonia.vtlib.provider.VtContract.Fact2;

import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

public class FactDao extends BaseRepository {
    public FactDao(Context context) {
        super(context, Fact2.CONTENT_URI, Fact2.COLUMNS);
    }

    /**
     * fillBaseFields runs before the field query, which is keyed on f.getLocalId(). Each row
     * read costs one extra query for its fields.
     */
    public Fact fromCursor(Cursor c) {

        Fact f = new Fact();

        fillBaseFields(c, f);
        f.setAssetId(c.getLong(c.getColumnIndex("asset_id")));
        f.setAccountName(c.getString(c.getColumnIndex("asset_name")));
        f.setEventTime(new DateTime(c.getLong(c.getColumnIndex("event_time"))));
        f.setExternalDeviceId(c.getString(c.getColumnIndex("external_device_id")));
        f.setLocation(
                c.getDouble(c.getColumnIndex("longitude")),
                c.getDouble(c.getColumnIndex("latitude"))
        );
        Map<String, String> fieldMap =
                FieldValueTableHelper.queryFieldMap(getResolver(), Fact2.FIELD_URI, "fact_id", f.getLocalId());
        f.putAllFields(fieldMap);

        return f;
    }

    public ContentValues toContentValues(Fact f) {

        ContentValues v = toBaseValues(f);
        v.put("asset_id", f.getAssetId());
        v.put("asset_name", f.getAccountName());
        v.put("event_time", f.getEventTime().getMillis());
        v.put("external_device_id", f.getExternalDeviceId());
        // getLatLng must return a non-null value; the location is split into separate longitude
        // and latitude columns.
        LatLng l = f.getLatLng();
        v.put("longitude", l.longitude);
        v.put("latitude", l.latitude);

        return v;
    }

    public Fact findLatest() {
        ContentResolver r = getResolver();
        // Returns the fact with the highest _ID, with LIMIT 1 carried inside the sort string.
        Cursor c = r.query(Fact2.CONTENT_URI, null, null, null, "_ID DESC  LIMIT 1");
        return (Fact) readOne(c);
    }

    @Override
    public List<Fact> findDirtyLocal(Long max) {
        List<Fact> events = super.findDirtyLocal(max);
        // Caps the batch at 20: with 35 dirty facts subList(0, 20) returns the first 20, and with
        // 7 all 7 are returned.
        int count = Math.min(20, events.size());
        return events.subList(0, count);
    }

    /**
     * Matches rows by asset_name and event_time rather than row id, so every row with that pair is
     * updated. server_id becomes null unless getServerId() is positive, and rest_state is reset
     * to NONE. Field rows are not touched.
     */
    public void addUpdateOperation(List<ContentProviderOperation> ops, Fact item) {

        ContentValues values = new ContentValues();
        values.put("server_id", item.getServerId() > 0 ? item.getServerId() : null);
        values.put("event_time", item.getEventTime().getMillis());
        values.put("rest_state", RestState.NONE.name());
        String selection = "asset_name=? and event_time=?";
        String[] selectionArgs = new String[] {
                item.getAccountName(), String.valueOf(item.getEventTime().getMillis())
        };

        ContentProviderOperation op =
                ContentProviderOperation.newUpdate(Fact2.CONTENT_URI).withValues(values).withSelection(selection, selectionArgs).build();
        ops.add(op);
    }

    @Override
    public ContentValues toContentValues(IModel model) {
        return toContentValues((Fact) model);
    }

    public IModel modelFromCursor(Cursor c) {
        return fromCursor(c);
    }

    /**
     * Generic inserts go through addSaveOperations, so the field rows are queued together with the
     * fact.
     */
    @Override
    public void addInsertOperation(List ops, IModel model) {
        addSaveOperations(ops, (Fact) model);
    }

    @Override
    public void addUpdateOperation(List ops, IModel model) {
        addUpdateOperation(ops, (Fact) model);
    }

    public void addSaveOperations(List<ContentProviderOperation> ops, Fact f) {
        super.addInsertOperation(ops, f);

        // The fact's insert was the last operation queued, so its index is the back-reference the
        // field inserts use to pick up the new row id.
        int position = ops.size() - 1;

        FieldValueTableHelper.addInsertOperations(
                ops, getResolver(), Fact2.FIELD_URI, "fact_id", f, position
        );
    }
}
