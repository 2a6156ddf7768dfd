/*
 * Maps DvirPoint models to and from rows of the point table and builds batch operations that write
 * a point together with its media. Reading a point also loads its media through the
 * DvirMediaRepository passed in. Every point insert or update adds the point operation first and
 * then calls syncMedia. syncMedia uses the index of that point operation as a back reference, so
 * new media can pick up the point's new id within the same batch. The remaining methods look up
 * points by area, by area and name, or by server id, find the latest earlier value of a point, and
 * bulk-set the value of all points in an area.
 */
package com.solnonia.vtlib.provider.base;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.solnonia.model.impl.RestState;
import com.solnonia.vtlib.form.model.DvirPointType;
import com.solnonia.vtlib.form.view.CheckState;
import com.solnonia.vtlib.model.impl.DvirArea;
import com.solnonia.vtlib.model.impl.DvirPoint;
import com.solnonia.vtlib.model.impl.DvirPointSeverity;
import com.solnonia.vtlib.provider.VtContract;
import com.solnonia.vtlib.provider.adapters.BaseRepository;
import com.solnonia.vtlib.util.EnumParser;

import java.util.List;

import org.joda.time.DateTime;

public class DvirPointRepository extends BaseRepository<DvirPoint> {

    /**
     * Used both to read a point's media and to add media operations when a point is written.
     */
    private final DvirMediaRepository mediaRepository;

    public DvirPointRepository(Context context, DvirMediaRepository mediaRepository) {
        super(context, VtContract.DvirPoint2.CONTENT_URI, VtContract.DvirPoint2.COLUMNS);
        this.mediaRepository = mediaRepository;
    }

    public DvirPoint cursorToPoint(Cursor c) {
        DvirPoint point = new DvirPoint();
        // fillBaseFields sets localId first; the media lookup at the end of this method keys on
        // that id.
        fillBaseFields(c, point);

        point.setDvirAreaId(c.getLong(c.getColumnIndex("area_id")));
        point.setComment(c.getString(c.getColumnIndex("comment")));
        // Null type, severity and timestamp columns leave those fields unset, because valueOf
        // throws on a null name.
        if (!c.isNull(c.getColumnIndex("type"))) {
            point.setType(DvirPointType.valueOf(c.getString(c.getColumnIndex("type"))));
        }
        point.setName(c.getString(c.getColumnIndex("name")));
        point.setIndex(c.getInt(c.getColumnIndex("order_index")));
        point.setRepairComment(c.getString(c.getColumnIndex("repair_comment")));
        point.setRepairOrderNumber(c.getString(c.getColumnIndex("repair_order_number")));
        if (!c.isNull(c.getColumnIndex("repaired"))) {
            // The repaired status is parsed with a null fallback instead of valueOf.
            point.setRepairedStatus(EnumParser.enumValueOrDefault(DvirPoint.RepairedStatus.class,
                    c.getString(c.getColumnIndex("repaired")), null));
        }
        point.setValue(c.getString(c.getColumnIndex("value")));
        if (!c.isNull(c.getColumnIndex("severity"))) {
            point.setSeverity(DvirPointSeverity.valueOf(c.getString(c.getColumnIndex("severity"))));
        }
        if (!c.isNull(c.getColumnIndex("timestamp"))) {
            point.setTimestamp(new DateTime(c.getLong(c.getColumnIndex("timestamp"))));
        }

        // Each point read runs one more query, fetching the media whose model_reference_id equals
        // the point's local id.
        point.setMedia(mediaRepository.findAllByReference(point.getLocalId()));

        return point;
    }

    public ContentValues pointToValues(DvirPoint point) {
        // Base values hold last_mod_date and rest_state, server_id only when it is above 0, and
        // version_num only when the table has that column.
        ContentValues v = toBaseValues(point);
        v.put("area_id", point.getDvirAreaId());
        v.put("comment", point.getComment());
        // putValue writes null as SQL NULL, stores the timestamp as epoch millis (the form
        // cursorToPoint reads back), and writes the enums as their String.valueOf text.
        putValue(v, "type", point.getType());
        v.put("name", point.getName());
        v.put("order_index", point.getIndex());
        v.put("repair_comment", point.getRepairComment());
        v.put("repair_order_number", point.getRepairOrderNumber());
        putValue(v, "repaired", point.getRepairedStatus());
        v.put("value", point.getValue());
        putValue(v, "severity", point.getSeverity());
        putValue(v, "timestamp", point.getTimestamp());
        return v;
    }

    public void addPointOperations(List<ContentProviderOperation> operations, DvirPoint point) {
        // Calls the superclass method directly, because this class's own addInsertOperation calls
        // back into addPointOperations.
        super.addInsertOperation(operations, point);
        addMediaOperations(operations, point);
    }

    /**
     * backReference is the index of an earlier insert in the same batch; its result id becomes
     * area_id, so a point can be added under an area that has no id yet.
     */
    public void addPointInsertWithArea(List<ContentProviderOperation> operations, DvirPoint point, int backReference) {
        ContentProviderOperation.Builder pointBuilder = ContentProviderOperation.newInsert(getUri())
                .withValues(pointToValues(point))
                .withValueBackReference("area_id", backReference);

        operations.add(pointBuilder.build());

        addMediaOperations(operations, point);
    }

    public void addPointUpdate(List<ContentProviderOperation> operations, DvirPoint point, boolean checkVersion, boolean incrementVersion) {
        // Calls the superclass method directly, because the override below calls back into
        // addPointUpdate.
        super.addUpdateOperation(operations, point, checkVersion, incrementVersion);
        addMediaOperations(operations, point);
    }

    // Media rows reference the point added by the last operation in the batch.
    private void addMediaOperations(List<ContentProviderOperation> operations, DvirPoint point) {
        // The point operation was just added, so it is the last one. Example: with 3 operations
        // already queued, the point goes in at index 3 and backRef is 3.
        int backRef = operations.size() - 1;
        mediaRepository.syncMedia(operations, point.getMedia(), point.getLocalId(), backRef);
    }

    public void markAreaPassed(DvirArea area) {
        // Sets value to PASSED and clears severity on every point of the area in one direct
        // update, outside any batch, leaving rest_state and last_mod_date unchanged.
        ContentValues v = new ContentValues();
        v.put("value", CheckState.PASSED.getValue());
        v.putNull("severity");
        getResolver().update(VtContract.DvirPoint2.CONTENT_URI, v,
                "area_id = ?", new String[] {String.valueOf(area.getLocalId())});
    }

    public void markAreaNeutral(DvirArea area) {
        // Same bulk update as markAreaPassed, but with the NEUTRAL value.
        ContentValues v = new ContentValues();
        v.put("value", CheckState.NEUTRAL.getValue());
        v.putNull("severity");
        getResolver().update(VtContract.DvirPoint2.CONTENT_URI, v,
                "area_id = ?", new String[] {String.valueOf(area.getLocalId())});
    }

    public DvirPoint findPreviousPoint(DvirPoint point, String areaName, long equipmentId) {
        // The whole SQL text is sent as the selection of JOIN_URI. It matches same-named points in
        // same-named areas on forms for the same equipment, skips forms in DELETING, and sorts
        // newest first, so readOne returns the latest earlier value.
        String q = "SELECT dvirPoint.* FROM (" +
                "dvir_area dvirArea INNER JOIN dvir_form dvirForm ON dvirArea.dvir_form_id=dvirForm._id)" +
                " INNER JOIN dvir_point dvirPoint ON dvirPoint.area_id=dvirArea._id" +
                " WHERE dvirArea.name=?" +
                " AND dvirPoint.name=?" +
                " AND dvirPoint.value IS NOT NULL" +
                " AND dvirPoint.timestamp<?" +
                " AND dvirForm.equipment_id=?" +
                " AND dvirForm.rest_state!=?" +
                " ORDER BY dvirPoint.timestamp DESC";
        Cursor c = getResolver().query(VtContract.DvirPoint2.JOIN_URI, null,
                q, new String[] {areaName, point.getName(),
                        point.getTimestamp() != null ? String.valueOf(point.getTimestamp().getMillis())
                                : String.valueOf(point.getTimestamp()),
                        String.valueOf(equipmentId), RestState.DELETING.name()},
                null);
        return readOne(c);
    }

    public List<DvirPoint> findPointsByArea(long id) {
        Cursor c = getResolver().query(VtContract.DvirPoint2.CONTENT_URI, null,
                "area_id = ?", new String[] {String.valueOf(id)}, "order_index ASC");
        return readList(c);
    }

    @Override
    public DvirPoint fromCursor(Cursor cursor) {
        return cursorToPoint(cursor);
    }

    @Override
    public ContentValues toContentValues(DvirPoint model) {
        return pointToValues(model);
    }

    @Override
    public void addInsertOperation(List<ContentProviderOperation> operations, DvirPoint model) {
        addPointOperations(operations, model);
    }

    @Override
    public void addUpdateOperation(List<ContentProviderOperation> operations, DvirPoint model, boolean checkVersion, boolean incrementVersion) {
        addPointUpdate(operations, model, checkVersion, incrementVersion);
    }

    /**
     * A match by server id is tried first, and only when serverId is above 0; otherwise the lookup
     * falls back to area and name, and null is returned if neither matches.
     */
    DvirPoint findExistingPoint(DvirPoint point) {
        DvirPoint existingPoint = null;
        if (point.getServerId() > 0) existingPoint = findByServerId(point.getServerId());
        return existingPoint != null ? existingPoint :
                findByAreaAndName(point.getDvirAreaId(), point.getName());
    }

    public DvirPoint findByAreaAndName(long areaId, String name) {
        // If several rows share the area and name, readOne returns only the first.
        Cursor c = getResolver().query(getUri(),
                null, "area_id=? AND name=?", new String[] { String.valueOf(areaId), name }, null);
        return readOne(c);
    }
}
