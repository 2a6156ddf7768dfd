/*
 * Maps DVIR area rows to DvirArea objects and back, loading each area's points through a
 * DvirPointRepository and writing them in the same batch as the area. Insert paths record the
 * batch index of the area operation before adding it, so that new points can back-reference the id
 * the area gets. The update path passes -1 instead, so new points use the area's stored local id.
 * Points of a stored area that lack a local id are first matched against stored rows, so they
 * update those rows rather than adding duplicates.
 */
package com.solnonia.vtlib.provider.base;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.solnonia.vtlib.model.impl.DvirArea;
import com.solnonia.vtlib.model.impl.DvirPoint;
import com.solnonia.vtlib.provider.VtContract;
import com.solnonia.vtlib.provider.adapters.BaseRepository;

import java.util.List;

/**
 * Repository for the areas of a DVIR form. Each area is read and written with its points.
 */
public class DvirAreaProvider extends BaseRepository<DvirArea> {

    private final DvirPointRepository pointRepository;

    public DvirAreaProvider(Context context) {
        super(context, VtContract.DvirArea2.CONTENT_URI, VtContract.DvirArea2.COLUMNS);
        // Each provider holds its own point repository, built with a DvirMediaRepository for the
        // same context.
        this.pointRepository = new DvirPointRepository(context, new DvirMediaRepository(context));
    }

    @Override
    public DvirArea fromCursor(Cursor c) {
        DvirArea area = new DvirArea();
        fillBaseFields(c, area);
        area.setDvirFormId(c.getLong(c.getColumnIndex("dvir_form_id")));
        area.setIndex(c.getInt(c.getColumnIndex("order_index")));
        area.setName(c.getString(c.getColumnIndex("name")));
        // Reading an area runs a further query for its points, keyed by the local id the area
        // holds after fillBaseFields.
        area.setDvirPoints(pointRepository.findPointsByArea(area.getLocalId()));
        return area;
    }

    @Override
    public ContentValues toContentValues(DvirArea area) {
        ContentValues v = toBaseValues(area);
        v.put("dvir_form_id", area.getDvirFormId());
        v.put("order_index", area.getIndex());
        v.put("name", area.getName());
        return v;
    }

    public List<DvirArea> findAreasByForm(long formId) {
        // Areas are ordered by order_index, the value toContentValues writes from getIndex.
        Cursor c = getResolver().query(getUri(), null, "dvir_form_id = ?",
                new String[] {String.valueOf(formId)}, "order_index ASC");
        return readList(c);
    }

    public DvirArea findByName(long formId, String name) {
        // Used to match an area without a local id to a stored one of the same form; the name must
        // match exactly.
        Cursor c = getResolver().query(getUri(), null, "dvir_form_id = ? AND name = ?",
                new String[] {String.valueOf(formId), name}, null);
        return readOne(c);
    }

    @Override
    public void addInsertOperation(List<ContentProviderOperation> operations, DvirArea area) {
        // Taken before the area insert is appended. With 3 operations already queued the index is
        // 3, the position the area insert gets if the base class appends it next.
        int areaIndex = operations.size();
        super.addInsertOperation(operations, area);
        addPointOperations(operations, area, areaIndex);
    }

    @Override
    public void addUpdateOperation(List<ContentProviderOperation> operations, DvirArea area, boolean checkVersion, boolean incrementVersion) {
        super.addUpdateOperation(operations, area, checkVersion, incrementVersion);
        // -1 marks that the area already has a row, so its new points get its local id rather than
        // a back reference.
        addPointOperations(operations, area, -1);
    }

    /**
     * Adds the area insert with its form id taken from the operation at formIndex, then its points.
     */
    public void addAreaInsertWithForm(List<ContentProviderOperation> operations, DvirArea area, int formIndex) {
        // Back-reference values override those from toContentValues, so dvir_form_id is the id
        // produced by the form operation at formIndex.
        int areaIndex = operations.size();
        operations.add(ContentProviderOperation.newInsert(getUri())
                .withValues(toContentValues(area))
                .withValueBackReference("dvir_form_id", formIndex)
                .build());
        addPointOperations(operations, area, areaIndex);
    }

    // New points of a new area take its id from the operation at areaIndex.
    private void addPointOperations(List<ContentProviderOperation> operations, DvirArea area, int areaIndex) {
        // An area with a null point list writes only its own row.
        if (area.getDvirPoints() == null) return;
        for (DvirPoint point : area.getDvirPoints()) {
            // A point known only by server id, or by name in a stored area, updates its stored row.
            if (point.getLocalId() == 0 && area.getLocalId() > 0) {
                point.setDvirAreaId(area.getLocalId());
                DvirPoint existing = pointRepository.findExistingPoint(point);
                // With no stored match the local id stays 0, and the point is written as new
                // below.
                if (existing != null) point.setLocalId(existing.getLocalId());
            }
            if (point.getLocalId() > 0) {
                pointRepository.addPointUpdate(operations, point, false, false);
            } else if (areaIndex >= 0) {
                // New point of a new area: its area id is read from the area insert at areaIndex.
                pointRepository.addPointInsertWithArea(operations, point, areaIndex);
            } else {
                // New point of an already stored area, reached from the update path, so the area's
                // local id is set directly.
                point.setDvirAreaId(area.getLocalId());
                pointRepository.addPointOperations(operations, point);
            }
        }
    }
}
