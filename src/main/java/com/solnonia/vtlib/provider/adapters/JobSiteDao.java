/*
 * Maps job site rows to JobSite objects and back, with custom fields held in a child table under
 * Jobsite.FIELD_URI through FieldValueTableHelper. Each read costs a second query for the fields.
 * A generic insert queues the base insert plus field inserts that back-reference it, while a
 * generic update queues the base update and then deletes and re-inserts all field rows keyed by
 * the existing local id.
 */
package com.solnonia.vtlib.provider.adapters;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.solnonia.model.IModel;
import com.solnonia.vtlib.model.impl.JobSite;
import com.solnonia.vtlib.provider.VtContract.Jobsite;

import java.util.List;
import java.util.Map;

public class JobSiteDao extends BaseRepository {

    public JobSiteDao(Context context) {
        super(context, Jobsite.CONTENT_URI, Jobsite.COLUMNS);
    }

    public JobSite fromCursor(Cursor c) {

        JobSite j = new JobSite();

        fillBaseFields(c, j);
        double longitude = c.getDouble(c.getColumnIndex("longitude"));
        double latitude = c.getDouble(c.getColumnIndex("latitude"));

        j
                .setFullAddress(c.getString(c.getColumnIndex("full_address")))
                .setStreet(c.getString(c.getColumnIndex("street")))
                .setCity(c.getString(c.getColumnIndex("city")))
                .setState(c.getString(c.getColumnIndex("state")))
                .setPostalCode(c.getString(c.getColumnIndex("postal_code")))
                .setCountry(c.getString(c.getColumnIndex("country")))
                .setImage(c.getString(c.getColumnIndex("image")))
                .setLocation(longitude, latitude)
                .setName(c.getString(c.getColumnIndex("name")))
                .setNote(c.getString(c.getColumnIndex("note")));

        // The field query is keyed on j.getLocalId(), which is read after fillBaseFields.
        Map<String, String> fieldMap =
                FieldValueTableHelper.queryFieldMap(getResolver(), Jobsite.FIELD_URI, "jobsite_id", j.getLocalId());

        j.setFields(fieldMap);
        return j;
    }

    public ContentValues toContentValues(JobSite j) {

        ContentValues v = toBaseValues(j);
        v.put("full_address", j.getFullAddress());
        v.put("street", j.getStreet());
        v.put("city", j.getCity());
        v.put("state", j.getState());
        v.put("postal_code", j.getPostalCode());
        v.put("country", j.getCountry());
        v.put("image", j.getImage());
        v.put("latitude", j.getLongitude());
        v.put("longitude", j.getLatitude());
        v.put("name", j.getName());
        v.put("note", j.getNote());

        return v;
    }

    @Override
    public ContentValues toContentValues(IModel model) {
        return toContentValues((JobSite) model);
    }

    /**
     * Generic inserts go to addUpdateOperations, which queues a base insert followed by
     * back-referenced field inserts.
     */
    @Override
    public void addInsertOperation(List ops, IModel model) {
        addUpdateOperations(ops, (JobSite) model);
    }

    @Override
    public void addUpdateOperation(List ops, IModel model, boolean checkVersion, boolean incrementVersion) {
        addSaveOperations(ops, (JobSite) model, checkVersion, incrementVersion);
    }

    public IModel modelFromCursor(Cursor c) {
        return fromCursor(c);
    }

    public void addSaveOperations(
            List<ContentProviderOperation> ops, JobSite jobSite, boolean checkVersion, boolean incrementVersion
    ) {
        // The field replacement is queued after the base save operations and uses
        // jobSite.getLocalId() as a literal key, not a back-reference.
        super.addUpdateOperation(ops, jobSite, checkVersion, incrementVersion);

        FieldValueTableHelper.addReplaceOperations(
                ops, getResolver(), Jobsite.FIELD_URI, "jobsite_id", jobSite
        );
    }

    public void addUpdateOperations(List<ContentProviderOperation> ops, JobSite jobSite) {
        super.addInsertOperation(ops, jobSite);

        // The base insert is last in ops at this point, so position is its index and the field
        // rows receive its new id when the batch is applied.
        int position = ops.size() - 1;

        FieldValueTableHelper.addInsertOperations(
                ops, getResolver(), Jobsite.FIELD_URI, "jobsite_id", jobSite, position
        );
    }
}
