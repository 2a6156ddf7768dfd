package com.solnonia.vtlib.provider.base;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.solnonia.model.impl.RestState;
import com.solnonia.vtlib.model.impl.DvirArea;
import com.solnonia.vtlib.model.impl.DvirForm;
import com.solnonia.vtlib.provider.VtContract;
import com.solnonia.vtlib.provider.adapters.BaseRepository;

import java.util.List;

/**
 * Repository for DVIR forms, both templates and the forms filled in for a DVIR. A form is read and
 * written with its areas, their points and the form's media.
 */
public class DvirFormProvider extends BaseRepository<DvirForm> {

    private final DvirAreaProvider areaProvider;
    private final DatabaseHelper mediaProvider;

    public DvirFormProvider(Context context) {
        super(context, VtContract.DvirForm2.CONTENT_URI, VtContract.DvirForm2.COLUMNS);
        this.areaProvider = new DvirAreaProvider(context);
        this.mediaProvider = new DatabaseHelper(context);
    }

    @Override
    public DvirForm fromCursor(Cursor c) {
        DvirForm form = new DvirForm();
        fillBaseFields(c, form);
        form.setUserServerId(c.getLong(c.getColumnIndex("user_id")));
        if (!c.isNull(c.getColumnIndex("equipment_id")))
            form.setEquipmentId(c.getLong(c.getColumnIndex("equipment_id")));
        form.setDescript(c.getString(c.getColumnIndex("description")));
        form.setTemplate(c.getInt(c.getColumnIndex("is_template")) != 0);
        form.setName(c.getString(c.getColumnIndex("name")));
        form.setAreas(areaProvider.findAreasByForm(form.getLocalId()));
        form.setMedia(mediaProvider.findAllByReference(form.getLocalId()));
        return form;
    }

    @Override
    public ContentValues toContentValues(DvirForm form) {
        ContentValues v = toBaseValues(form);
        v.put("user_id", form.getUserServerId());
        putValue(v, "equipment_id", form.getEquipmentId());
        v.put("description", form.getDescript());
        putValue(v, "is_template", form.isTemplate());
        v.put("name", form.getName());
        return v;
    }

    /**
     * The forms a DVIR can be made from: the templates, by name.
     */
    @Override
    public List<DvirForm> findAll() {
        return findForms(true);
    }

    /**
     * The stored forms this store syncs: forms filled in for a DVIR here, templates in
     * DvirFormTemplateProvider. Rows being deleted are left out.
     */
    @Override
    public List<DvirForm> findAllByUser(long userId) {
        return findForms(isTemplateStore());
    }

    protected boolean isTemplateStore() {
        return false;
    }

    private List<DvirForm> findForms(boolean template) {
        Cursor c = getResolver().query(getUri(), null, "is_template = ? AND rest_state != ?",
                new String[] {template ? "1" : "0", RestState.DELETING.name()}, "name ASC");
        return readList(c);
    }

    public DvirForm findByName(String name) {
        Cursor c = getResolver().query(getUri(), null, "name = ?", new String[] {name}, null);
        return readOne(c);
    }

    @Override
    public void addInsertOperation(List<ContentProviderOperation> operations, DvirForm form) {
        int formIndex = operations.size();
        super.addInsertOperation(operations, form);
        addChildOperations(operations, form, formIndex);
    }

    @Override
    public void addUpdateOperation(List<ContentProviderOperation> operations, DvirForm form, boolean checkVersion, boolean incrementVersion) {
        int formIndex = operations.size();
        super.addUpdateOperation(operations, form, checkVersion, incrementVersion);
        addChildOperations(operations, form, formIndex);
    }

    /**
     * Areas of a form without a local id take the id from the form operation at formIndex.
     */
    private void addChildOperations(List<ContentProviderOperation> operations, DvirForm form, int formIndex) {
        if (form.getAreas() != null) {
            for (DvirArea area : form.getAreas()) {
                // An area known only by server id, or by name in a stored form, updates its stored row
                // and stays in that form.
                if (area.getLocalId() == 0 && form.getLocalId() > 0) {
                    area.setDvirFormId(form.getLocalId());
                    DvirArea existing = area.getServerId() > 0 ? areaProvider.findByServerId(area.getServerId()) : null;
                    if (existing == null) existing = areaProvider.findByName(form.getLocalId(), area.getName());
                    if (existing != null) area.setLocalId(existing.getLocalId());
                }
                if (area.getLocalId() > 0) {
                    areaProvider.addUpdateOperation(operations, area, false, false);
                } else if (form.getLocalId() > 0) {
                    area.setDvirFormId(form.getLocalId());
                    areaProvider.addInsertOperation(operations, area);
                } else {
                    areaProvider.addAreaInsertWithForm(operations, area, formIndex);
                }
            }
        }
        mediaProvider.syncMedia(operations, form.getMedia(), form.getLocalId(), formIndex);
    }
}
