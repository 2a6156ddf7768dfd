/*
 * Maps DVIR rows to Dvir objects and back. Each read also loads the signature media by the DVIR's
 * local id and the forms linked through dvir_to_dvir_form, each loaded in full by
 * DvirFormProvider. Writes are batched ContentProviderOperations: the DVIR's own operation comes
 * first, then its signature, then for each form either an update or an insert followed by a link
 * row. New rows reference earlier operations by their index in the list, so the list must be
 * applied in the order built and as one batch. Two queries list a user's DVIRs within a time
 * range.
 */
package com.solnonia.vtlib.provider.base;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.solnonia.model.impl.RestState;
import com.solnonia.vtlib.form.model.DvirStatus;
import com.solnonia.vtlib.form.model.InspectionType;
import com.solnonia.vtlib.form.model.InspectorType;
import com.solnonia.vtlib.media.Media;
import com.solnonia.vtlib.model.impl.Dvir;
import com.solnonia.vtlib.model.impl.DvirCondition;
import com.solnonia.vtlib.model.impl.DvirForm;
import com.solnonia.vtlib.provider.VtContract;
import com.solnonia.vtlib.provider.adapters.BaseRepository;
import com.solnonia.vtlib.util.EnumParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.joda.time.DateTime;

/**
 * Repository for DVIRs. A DVIR is read and written with its forms (linked through
 * dvir_to_dvir_form) and its signature media.
 */
public class DvirProvider extends BaseRepository<Dvir> {

    /**
     * Reads and writes the DVIR's forms, together with their areas, points and media.
     */
    private final DvirFormProvider formProvider;
    /**
     * Holds the DVIR's signature media, keyed by the DVIR's local id.
     */
    private final InspectionMediaRepository signatureProvider;

    public DvirProvider(Context context) {
        super(context, VtContract.Dvir2.CONTENT_URI, VtContract.Dvir2.COLUMNS);
        this.formProvider = new DvirFormProvider(context);
        this.signatureProvider = new InspectionMediaRepository(context);
    }

    @Override
    public Dvir fromCursor(Cursor c) {
        Dvir dvir = new Dvir();
        fillBaseFields(c, dvir);
        dvir.setUserServerId(c.getLong(c.getColumnIndex("user_id")));
        dvir.setAccountServerId(c.getLong(c.getColumnIndex("account_id")));
        dvir.setGeneralComments(c.getString(c.getColumnIndex("general_comments")));
        // Enum columns are stored as text and parsed with null given as the default value.
        dvir.setEquipmentCondition(EnumParser.enumValueOrDefault(DvirCondition.class, c.getString(c.getColumnIndex("condition")), null));
        dvir.setCertifyMessage(c.getString(c.getColumnIndex("certify_message")));
        // Times are stored as epoch milliseconds. A NULL column leaves the field unset instead of
        // building a time from whatever getLong returns for NULL.
        if (!c.isNull(c.getColumnIndex("end_time")))
            dvir.setEndTime(new DateTime(c.getLong(c.getColumnIndex("end_time"))));
        dvir.setInspectionType(EnumParser.enumValueOrDefault(InspectionType.class, c.getString(c.getColumnIndex("inspection_type")), null));
        dvir.setInspectorType(EnumParser.enumValueOrDefault(InspectorType.class, c.getString(c.getColumnIndex("inspector_type")), null));
        dvir.setLocation(c.getString(c.getColumnIndex("location")));
        dvir.setOdometerKm(c.getDouble(c.getColumnIndex("odometer_km")));
        if (!c.isNull(c.getColumnIndex("start_time")))
            dvir.setStartTime(new DateTime(c.getLong(c.getColumnIndex("start_time"))));
        dvir.setStatus(EnumParser.enumValueOrDefault(DvirStatus.class, c.getString(c.getColumnIndex("status")), null));
        // Both child reads use the local id set by fillBaseFields, so each DVIR read runs extra
        // queries for its signature and forms.
        dvir.setSignature(signatureProvider.findByReference(dvir.getLocalId()));
        dvir.setDvirForms(findForms(dvir.getLocalId()));
        return dvir;
    }

    @Override
    public ContentValues toContentValues(Dvir dvir) {
        ContentValues v = toBaseValues(dvir);
        v.put("user_id", dvir.getUserServerId());
        v.put("account_id", dvir.getAccountServerId());
        v.put("general_comments", dvir.getGeneralComments());
        putValue(v, "condition", dvir.getEquipmentCondition());
        v.put("certify_message", dvir.getCertifyMessage());
        putValue(v, "end_time", dvir.getEndTime());
        putValue(v, "inspection_type", dvir.getInspectionType());
        putValue(v, "inspector_type", dvir.getInspectorType());
        v.put("location", dvir.getLocation());
        v.put("odometer_km", dvir.getOdometerKm());
        // Only the signature's path is kept on the DVIR row. The media row itself is written in
        // addChildOperations.
        v.put("signature_filename", dvir.getSignature() != null ? dvir.getSignature().getPath() : null);
        putValue(v, "start_time", dvir.getStartTime());
        putValue(v, "status", dvir.getStatus());
        return v;
    }

    private List<DvirForm> findForms(long dvirId) {
        List<DvirForm> forms = new ArrayList<>();
        // The selection string here is a whole SELECT over the link table, with the DVIR id bound
        // to its single placeholder. The cursor's first column is the form id, and ordering by _id
        // returns forms in the order their links were inserted.
        Cursor c = getResolver().query(VtContract.DvirToDvirForm.CONTENT_URI, null,
                "SELECT dvir_form_id FROM dvir_to_dvir_form WHERE dvir_id=? ORDER BY _id ASC",
                new String[] {String.valueOf(dvirId)}, null);
        // A null cursor gives an empty list.
        if (c == null) return forms;
        try {
            while (c.moveToNext()) {
                DvirForm form = formProvider.findById(c.getLong(0));
                // A link whose form is not found is skipped.
                if (form != null) forms.add(form);
            }
        } finally {
            // Closed in finally, so the cursor is released even if a form read throws.
            c.close();
        }
        return forms;
    }

    /**
     * DVIRs of the user started in [start, end) with a form for one of the equipment ids, newest
     * first. Rows being deleted are left out.
     */
    public List<Dvir> findDvirs(List<Long> equipmentIds, long userId, DateTime start, DateTime end) {
        // Arguments must follow placeholder order: user, start, end, deleting state, then one per
        // equipment id. For example, ids [7, 9] give "IN (?,?)" with arguments ending in "7", "9".
        List<String> args = new ArrayList<>();
        args.add(String.valueOf(userId));
        args.add(String.valueOf(start.getMillis()));
        args.add(String.valueOf(end.getMillis()));
        args.add(RestState.DELETING.name());
        for (Long id : equipmentIds) args.add(String.valueOf(id));
        // DISTINCT is needed because a DVIR with two forms on listed equipment joins twice. The
        // start bound is inclusive and the end bound exclusive.
        String q = "SELECT DISTINCT dvir.* FROM (dvir INNER JOIN dvir_to_dvir_form link ON link.dvir_id=dvir._id)" +
                " INNER JOIN dvir_form dvirForm ON link.dvir_form_id=dvirForm._id" +
                " WHERE dvir.user_id=? AND dvir.start_time>=? AND dvir.start_time<? AND dvir.rest_state!=?" +
                " AND dvirForm.equipment_id IN (" + TextUtils.join(",", Collections.nCopies(equipmentIds.size(), "?")) + ")" +
                " ORDER BY dvir.start_time DESC";
        // The full query goes in the selection argument of the join URI, with the projection left
        // null.
        Cursor c = getResolver().query(VtContract.Dvir2.JOIN_URI, null, q, args.toArray(new String[0]), null);
        return readList(c);
    }

    /**
     * DVIRs of the user started in [start, end), oldest first. Rows being deleted are left out.
     */
    public List<Dvir> findDvirsForUser(long userId, DateTime start, DateTime end) {
        // Same time range as findDvirs, with no equipment filter.
        Cursor c = getResolver().query(getUri(), null,
                "user_id=? AND start_time>=? AND start_time<? AND rest_state!=?",
                new String[] {String.valueOf(userId), String.valueOf(start.getMillis()),
                        String.valueOf(end.getMillis()), RestState.DELETING.name()}, "start_time ASC");
        return readList(c);
    }

    @Override
    public void addInsertOperation(List<ContentProviderOperation> operations, Dvir dvir) {
        // Taken before the DVIR operation is appended, so that new children can back-reference it
        // by this index.
        int dvirIndex = operations.size();
        super.addInsertOperation(operations, dvir);
        addChildOperations(operations, dvir, dvirIndex);
    }

    @Override
    public void addUpdateOperation(List<ContentProviderOperation> operations, Dvir dvir, boolean checkVersion, boolean incrementVersion) {
        // Recorded on updates too. A stored DVIR gives its local id to link rows, but the
        // signature call still receives this index.
        int dvirIndex = operations.size();
        super.addUpdateOperation(operations, dvir, checkVersion, incrementVersion);
        addChildOperations(operations, dvir, dvirIndex);
    }

    /**
     * Writes the signature and the forms; a form without a local id is inserted and linked to the
     * DVIR, whose id comes from the operation at dvirIndex when it has none yet.
     */
    private void addChildOperations(List<ContentProviderOperation> operations, Dvir dvir, int dvirIndex) {
        if (dvir.getSignature() != null) {
            // Gets both the DVIR's local id and its batch index; which one applies is decided by
            // the media repository.
            signatureProvider.addMediaOperation(operations, dvir.getSignature(), dvir.getLocalId(), dvirIndex);
        }
        if (dvir.getDvirForms() == null) return;
        for (DvirForm form : dvir.getDvirForms()) {
            // Stored forms are updated without a version check or increment, and no link row is
            // added, so their existing link is kept.
            if (form.getLocalId() > 0) {
                formProvider.addUpdateOperation(operations, form, false, false);
                continue;
            }
            // If 5 operations are queued when the form is reached, the form insert sits at 5. The
            // link's dvir_form_id then reads the id produced by operation 5.
            int formIndex = operations.size();
            formProvider.addInsertOperation(operations, form);
            // Each link row is stamped with the current time and rest_state NONE.
            ContentProviderOperation.Builder link = ContentProviderOperation.newInsert(VtContract.DvirToDvirForm.CONTENT_URI)
                    .withValue("last_mod_date", DateTime.now().getMillis())
                    .withValue("rest_state", RestState.NONE.name())
                    .withValueBackReference("dvir_form_id", formIndex);
            // A stored DVIR gives its id directly; a new DVIR's id is read back from the operation
            // at dvirIndex.
            if (dvir.getLocalId() > 0) link.withValue("dvir_id", dvir.getLocalId());
            else link.withValueBackReference("dvir_id", dvirIndex);
            // The link is appended after the form's own child operations, but still points at the
            // form by formIndex.
            operations.add(link.build());
        }
    }
}
