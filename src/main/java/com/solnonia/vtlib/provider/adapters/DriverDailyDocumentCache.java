/*
 * Maps documents attached to a driver daily between DriverDailyDocument models and rows under the
 * DriverDailyDocument2 URI. The fuel receipt columns (city, state, vehicle asset, fuel type,
 * liters, cost and odometer) are read and written only when the document type is FUEL_RECEIPT.
 * Batch insert and update operations add the document row first and then media operations that
 * refer to it by its position in the list. queryByAssetAndDate finds the fuel receipts for one
 * vehicle within a time range.
 */
package com.solnonia.vtlib.provider.adapters;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.solnonia.model.IModel;
import com.solnonia.model.impl.IftaState;
import com.solnonia.model.impl.RestState;
import com.solnonia.vtlib.media.Media;
import com.solnonia.vtlib.model.impl.DocumentType;
import com.solnonia.vtlib.model.impl.DriverDailyDocument;
import com.solnonia.vtlib.model.impl.FuelType;
import com.solnonia.vtlib.provider.VtContract.DriverDailyDocument2;
import com.solnonia.vtlib.provider.base.DocumentMediaCache;
import com.solnonia.vtlib.util.EnumParser;

import java.util.List;

import org.joda.time.DateTime;

/**
 * Documents attached to a driver daily. Their media go through DocumentMediaCache, keyed by the
 * document's localId.
 */
public class DriverDailyDocumentCache extends BaseRepository {

    /**
     * Supplies a document's media when it is read, and adds media operations to every batch insert
     * or update.
     */
    private final DocumentMediaCache mediaCache;

    @Override
    public ContentValues toContentValues(IModel model) {
        return toContentValues((DriverDailyDocument) model);
    }

    /**
     * Batch writes go through appendOperations so that media are written with the document.
     */
    @Override
    public void addInsertOperation(List ops, IModel model) {
        appendOperations(ops, (DriverDailyDocument) model);
    }

    @Override
    public void addUpdateOperation(List ops, IModel model, boolean checkVersion, boolean incrementVersion) {
        appendOperations(ops, (DriverDailyDocument) model, checkVersion, incrementVersion);
    }

    @Override
    public IModel fromCursor(Cursor c) {
        return readDocument(c);
    }

    public DriverDailyDocumentCache(Context context, DocumentMediaCache mediaCache) {
        super(context, DriverDailyDocument2.CONTENT_URI, DriverDailyDocument2.COLUMNS);
        this.mediaCache = mediaCache;
    }

    public DriverDailyDocument readDocument(Cursor c) {
        DriverDailyDocument doc = new DriverDailyDocument();
        fillBaseFields(c, doc);
        doc.setUserServerId(c.getLong(c.getColumnIndex("user_id")));
        doc.setDriverDailyId(c.getLong(c.getColumnIndex("driver_daily_id")));

        // Gracefully handle unknown document type
        DocumentType type = EnumParser.enumValueOrDefault(DocumentType.class, c.getString(c.getColumnIndex("document_type")), null);
        // The stored string is tried first as an enum constant name and then as a label. If
        // neither matches, the type is null and no fuel receipt fields are read.
        if (type == null) type = DocumentType.fromLabel(c.getString(c.getColumnIndex("document_type")), null);
        doc.setDocumentType(type);

        doc.setReferenceNumber(c.getString(c.getColumnIndex("reference_number")));
        doc.setNote(c.getString(c.getColumnIndex("note")));
        // date_time is in epoch millis and stays unset when the column is null.
        if (!c.isNull(c.getColumnIndex("date_time")))
            doc.setDateTime(new DateTime(c.getLong(c.getColumnIndex("date_time"))));
        // Media are looked up by localId, so fillBaseFields must run first.
        List<Media> media = mediaCache.getMediaForDocument(doc.getLocalId());

        // The document type must be set before this call, because it decides whether the fuel
        // columns are read.
        readFuelReceiptFields(c, doc);

        doc.setMedia(media);
        return doc;
    }

    /**
     * Each fuel column is optional, and an unknown state or fuel type name becomes null rather
     * than failing.
     */
    private void readFuelReceiptFields(Cursor c, DriverDailyDocument doc) {
        if (doc.getDocumentType() != DocumentType.FUEL_RECEIPT) return;

        if (!c.isNull(c.getColumnIndex("city")))
            doc.setCity(c.getString(c.getColumnIndex("city")));

        if (!c.isNull(c.getColumnIndex("state")))
            doc.setState(EnumParser.enumValueOrDefault(IftaState.class, c.getString(c.getColumnIndex("state")), null));

        if (!c.isNull(c.getColumnIndex("asset_id")))
            doc.setVehicleAssetId(c.getLong(c.getColumnIndex("asset_id")));

        if (!c.isNull(c.getColumnIndex("fuel_type")))
            doc.setFuelType(EnumParser.enumValueOrDefault(FuelType.class, c.getString(c.getColumnIndex("fuel_type")), null));

        if (!c.isNull(c.getColumnIndex("liter")))
            doc.setLiters(c.getDouble(c.getColumnIndex("liter")));

        if (!c.isNull(c.getColumnIndex("cost")))
            doc.setCost(c.getDouble(c.getColumnIndex("cost")));

        if (!c.isNull(c.getColumnIndex("odometer_km")))
            doc.setOdometerKm(c.getDouble(c.getColumnIndex("odometer_km")));
    }

    public ContentValues toContentValues(DriverDailyDocument doc) {
        ContentValues cv = toBaseValues(doc);
        // A null date or type leaves its key out of the values instead of writing null.
        if (doc.getDateTime() != null)
            cv.put("date_time", doc.getDateTime().getMillis());
        cv.put("user_id", doc.getUserServerId());
        cv.put("driver_daily_id", doc.getDriverDailyId());
        if (doc.getDocumentType() != null)
            cv.put("document_type", doc.getDocumentType().name());
        cv.put("reference_number", doc.getReferenceNumber());
        cv.put("note", doc.getNote());
        writeFuelReceiptFields(cv, doc);
        return cv;
    }

    /**
     * Numeric fuel fields are put directly and city goes through putValue, while state and fuel
     * type are stored by enum name or as an explicit null.
     */
    private void writeFuelReceiptFields(ContentValues cv, DriverDailyDocument doc) {
        if (doc.getDocumentType() != DocumentType.FUEL_RECEIPT) return;

        putValue(cv, "city", doc.getCity());
        cv.put("liter", doc.getLiters());
        cv.put("cost", doc.getCost());
        cv.put("odometer_km", doc.getOdometerKm());
        cv.put("asset_id", doc.getVehicleAssetId());

        if (doc.getState() != null) {
            cv.put("state", doc.getState().name());
        } else {
            cv.putNull("state");
        }

        if (doc.getFuelType() != null) {
            cv.put("fuel_type", doc.getFuelType().name());
        } else {
            cv.putNull("fuel_type");
        }
    }

    /**
     * ops.size() - 1, taken after the base insert call, is passed along with the document's
     * localId as the index the media operations use for the document row.
     */
    public void appendOperations(List<ContentProviderOperation> ops, DriverDailyDocument doc) {
        super.addInsertOperation(ops, doc);
        mediaCache.addMediaOperations(ops, doc.getMedia(), doc.getLocalId(), ops.size() - 1);
    }

    /**
     * Updates follow the same order: the document's update operation first, then media operations
     * given the index of the last operation.
     */
    public void appendOperations(List<ContentProviderOperation> ops, DriverDailyDocument doc, boolean checkVersion, boolean incrementVersion) {
        super.addUpdateOperation(ops, doc, checkVersion, incrementVersion);
        mediaCache.addMediaOperations(ops, doc.getMedia(), doc.getLocalId(), ops.size() - 1);
    }

    /**
     * Runs queryByAssetAndDate and reads each returned row into a document.
     */
    public List<DriverDailyDocument> findByAssetAndDate(Long assetId, DateTime start, DateTime end) {
        return readList(queryByAssetAndDate(assetId, start, end));
    }

    public Cursor queryByAssetAndDate(Long assetId, DateTime start, DateTime end) {
        // The conditions are joined with and: a matching asset, date_time between start and end
        // inclusive, a rest state other than DELETING, and type FUEL_RECEIPT. For example, start 0
        // and end 1000 match date_time values 0 through 1000.
        final String[] selection = {
                "asset_id==?",
                "date_time>=?",
                "date_time<=?",
                "rest_state!=?",
                "document_type ==?"
        };

        // Arguments follow the order of the conditions above; times are bound as epoch millis and
        // enums by name.
        final String[] selectionArgs = {String.valueOf(assetId), String.valueOf(start.getMillis()), String.valueOf(end.getMillis()),
                RestState.DELETING.name(), DocumentType.FUEL_RECEIPT.name()};

        return getResolver().query(getUri(), null, TextUtils.join(" and ", selection), selectionArgs, null);
    }
}
