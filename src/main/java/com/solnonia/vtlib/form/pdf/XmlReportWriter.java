package com.solnonia.vtlib.form.pdf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.util.Xml;

import com.crashlytics.android.Crashlytics;
import com.solnonia.model.IAsset;
import com.solnonia.model.IDriverDaily;
import com.solnonia.model.impl.AssetType;
import com.solnonia.model.impl.OdometerUnits;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.exception.ReportException;
import com.solnonia.vtlib.logging2.FileLogger;
import com.solnonia.vtlib.json.adapter.XmlHelper;
import com.solnonia.vtlib.media.Media;
import com.solnonia.vtlib.media.MediaUtils;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.Dvir;
import com.solnonia.vtlib.model.impl.DvirArea;
import com.solnonia.vtlib.model.impl.DvirForm;
import com.solnonia.vtlib.model.impl.DvirPoint;
import com.solnonia.vtlib.util.AssetManager;
import com.solnonia.vtlib.util.DeviceUtils;
import com.solnonia.vtlib.util.FileUtils2;
import com.solnonia.vtlib.util.LogReportUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.format.ISODateTimeFormat;
import org.xmlpull.v1.XmlSerializer;

class XmlReportWriter {

    /**
     * A null namespace makes XmlSerializer write plain, unqualified element names.
     */
    private static final String NAMESPACE = null;
    private final ByteArrayOutputStream outputBuffer;
    private final Context context;
    private final IDriverDaily driverDaily;
    private final List<Dvir> dvirs;
    private final IUserSession session;
    private final AssetManager assets;

    /**
     * These are the values that can be written to the XML stream.
     */
    private final String accountToken;
    private String copyright;
    /**
     * Created in the constructor for toXmlString; serializeTo replaces it with the caller's
     * serializer, so every later write goes there.
     */
    private XmlSerializer serializer;

    /**
     * @param context {@code Context} object for accessing resources.
     */
    XmlReportWriter(
            Context context,
            IUserSession session,
            AssetManager assets,
            List<Dvir> dvirs,
            IDriverDaily driverDaily,
            String accountToken,
            String copyright
    ) {
        this.context = context.getApplicationContext();
        this.driverDaily = driverDaily;
        this.dvirs = dvirs;
        this.accountToken = accountToken;
        this.copyright = copyright;
        outputBuffer = new ByteArrayOutputStream();
        serializer = Xml.newSerializer();
        this.session = session;
        this.assets = assets;
    }

    void serializeTo(XmlSerializer serializer, boolean certifiedOnly) throws IOException {
        // Writes only the inspections element; the caller owns the document start, the root
        // element and flushing.
        this.serializer = serializer;
        writeInspections(certifiedOnly);
    }

    public String toXmlString() {
        try {
            // The same ISO-8859-1 name is used for the output stream, the XML declaration, and
            // decoding the buffer back into a String.
            serializer.setOutput(outputBuffer, "ISO-8859-1");
            serializer.startDocument("ISO-8859-1", false);
            serializer.startTag(NAMESPACE, "reports");
            writeHeader();
            writeInspections(false);
            serializer.endTag(NAMESPACE, "reports");
            serializer.endDocument();
            serializer.flush();
            return outputBuffer.toString("ISO-8859-1");
        } catch (IOException e) {
            Log.e("PdfInspXmlSerializer", "Error serializing pdf logs.", e);
            FileLogger.logException(e);
            Crashlytics.logException(new ReportException("PdfInspXmlSerializer: Error serializing pdf logs.", e));
            return null;
        } finally {
            FileUtils2.closeQuietly(outputBuffer);
        }
    }

    private void writeHeader() throws IOException {
        XmlHelper.writeTag(serializer, "copyright", copyright, NAMESPACE);
        XmlHelper.writeTag(serializer, "accountToken", accountToken, NAMESPACE);
        // The logo is decoded from resources on every call and embedded unscaled.
        Bitmap logo = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_logo_large);
        XmlHelper.writeTag(serializer, "logo", ReportUploader.toBase64Png(logo, false), NAMESPACE);
    }

    private void writeInspections(boolean certifiedOnly) throws IOException {
        // With no list nothing is written, not even an empty inspections element.
        if (dvirs == null) {
            return;
        }
        serializer.startTag(NAMESPACE, "inspections");
        XmlHelper.writeTag(
                serializer,
                "showAllInsp",
                context.getResources().getString(R.string.show_all_insp),
                NAMESPACE
        );
        for (Dvir dvir : dvirs) {
            // When certifiedOnly is false every inspection is written; otherwise only those whose
            // isCertified is true.
            if (!certifiedOnly || dvir.isCertified()) {
                writeInspection(dvir);
            }
        }
        serializer.endTag(NAMESPACE, "inspections");
    }

    private void writeInspection(Dvir dvir) throws IOException {
        // The asset comes from the session's assignment on each inspection, not from the DVIR's
        // forms.
        IAsset asset = assets.getAssignedAsset(session);
        String imeNo = asset.getVin();
        // A leading dash is dropped, so a VIN of "-ABC123" is written as "ABC123"; when the asset
        // equals AssetManager.defaultAsset the value is blanked whatever its VIN.
        if (imeNo.startsWith("-")) {
            imeNo = imeNo.substring(1);
        }
        if (asset.equals(AssetManager.defaultAsset)) {
            imeNo = "";
        }
        // Null text and enum fields become empty strings, so these elements are always present in
        // the output.
        String remarks = dvir.getGeneralComments() != null ? dvir.getGeneralComments() : "";
        String equipmentCondition = dvir.getEquipmentCondition() != null ? dvir.getEquipmentCondition().getLabel() : "";
        String inspectionType = dvir.getInspectionType() != null ? dvir.getInspectionType().name() : "";
        String inspectorType = dvir.getInspectorType() != null ? dvir.getInspectorType().name() : "";
        String status = dvir.getStatus() != null ? dvir.getStatus().name() : "";
        String startTime = ISODateTimeFormat.dateTime().print(dvir.getStartTime());
        // The epoch instant marks an unset time and is written as an empty string; the end time is
        // treated the same way and also accepts null.
        if (dvir.getStartTime().equals(new DateTime(0L))) {
            startTime = "";
        }

        String endTime = dvir.getEndTime() != null && !dvir.getEndTime().equals(new DateTime(0L)) ? ISODateTimeFormat.dateTime().print(dvir.getEndTime()) : "";

        // Child elements are emitted in this fixed order, and tripType repeats the inspection type
        // value.
        serializer.startTag(NAMESPACE, "inspection");
        XmlHelper.writeTag(serializer, "equipmentCondition", equipmentCondition, NAMESPACE);
        XmlHelper.writeTag(serializer, "endDate", endTime, NAMESPACE);
        XmlHelper.writeTag(serializer, "imeNo", imeNo, NAMESPACE);
        XmlHelper.writeTag(serializer, "inspectionType", inspectionType, NAMESPACE);
        XmlHelper.writeTag(serializer, "inspectorType", inspectorType, NAMESPACE);
        XmlHelper.writeTag(serializer, "remarks", remarks, NAMESPACE);
        XmlHelper.writeTag(serializer, "signature", encodeSignature(dvir), NAMESPACE);
        XmlHelper.writeTag(serializer, "startDate", startTime, NAMESPACE);
        XmlHelper.writeTag(serializer, "status", status, NAMESPACE);
        XmlHelper.writeTag(serializer, "trailerId", trailerIds(dvir), NAMESPACE);
        XmlHelper.writeTag(serializer, "tripType", inspectionType, NAMESPACE);
        XmlHelper.writeTag(serializer, "truckId", truckIds(dvir), NAMESPACE);

        // Carrier, DOT number and main office address are left out entirely when null, unlike the
        // other fields.
        if (driverDaily.getCarrier() != null) {
            XmlHelper.writeTag(serializer, "carrier", driverDaily.getCarrier(), NAMESPACE);
        }
        if (driverDaily.getCarrierUsDotNumber() != null) {
            XmlHelper.writeTag(serializer, "carrierDotNumber", driverDaily.getCarrierUsDotNumber(), NAMESPACE);
        }
        XmlHelper.writeTag(serializer, "driverEmail", driverDaily.getDriverEmail(), NAMESPACE);
        XmlHelper.writeTag(serializer, "driverName", driverDaily.getDriverName(), NAMESPACE);

        // The last data point of the last segment supplies the odometer when the DVIR has none
        List<LogReportUtils.LogSegment> segments = LogReportUtils.buildLogSegments(session, driverDaily);
        // Requires at least one segment and one odometer range; an empty list here throws
        // IndexOutOfBoundsException.
        LogReportUtils.LogSegment segment = segments.get(segments.size() - 1);
        List<?> segmentLogEvents = segment.getOdometerRanges();
        double[] statusLog = (double[]) segmentLogEvents.get(segmentLogEvents.size() - 1);

        // A NaN DVIR reading falls back to element 1 of the last range's array, which is also
        // treated as kilometres.
        double endOdometerKm = Double.isNaN(dvir.getOdometerKm()) ? statusLog[1] : dvir.getOdometerKm();
        OdometerUnits savedUnits = session.getPreferences().getOdometerUnits();
        double odometer = DeviceUtils.convertDistance(endOdometerKm, OdometerUnits.KILOMETERS, savedUnits);
        // Math.round gives the nearest whole unit, so a converted 62.6 is written as "63".
        XmlHelper.writeTag(serializer, "endOdometer", String.valueOf(Math.round(odometer)), NAMESPACE);

        if (driverDaily.getMainOfficeAddress() != null) {
            XmlHelper.writeTag(serializer, "mainAddress", driverDaily.getMainOfficeAddress(), NAMESPACE);
        }
        // The label names the same units the odometer value was converted into.
        XmlHelper.writeTag(serializer, "odometerUnit", savedUnits.getLabel(), NAMESPACE);

        writeForms(dvir.getDvirForms());

        serializer.endTag(NAMESPACE, "inspection");
    }

    private String encodeSignature(Dvir dvir) {
        String sig = "";
        if (dvir.getSignature() != null) {
            // When the signature file cannot be decoded, decodeFile returns null and toBase64Png
            // turns that into an empty string.
            sig = ReportUploader.toBase64Png(
                    BitmapFactory.decodeFile(dvir.getSignature().getPath()),
                    false
            );
        }
        return sig;
    }

    /**
     * Returns the comma-joined names, with no spaces, of each form's equipment whose asset is a
     * Vehicle, for example "T100,T200". Forms with no equipment id or an unknown asset are
     * skipped, and duplicates are kept.
     */
    private String truckIds (Dvir dvir) {
        StringBuilder ids = new StringBuilder();
        for (DvirForm form : dvir.getDvirForms()) {
            if (form.getEquipmentId() != null) {
                IAsset asset = assets.getAsset(form.getEquipmentId());
                if (asset != null && asset.getAssetType() == AssetType.Vehicle) {
                    if (ids.length() > 0) {
                        ids.append(",");
                    }
                    ids.append(asset.getName());
                }
            }
        }
        return ids.toString();
    }

    /**
     * Same rule as truckIds, but it selects Trailer assets.
     */
    private String trailerIds (Dvir dvir) {
        StringBuilder trailerIds = new StringBuilder();
        for (DvirForm form : dvir.getDvirForms()) {
            if (form.getEquipmentId() != null) {
                IAsset asset = assets.getAsset(form.getEquipmentId());
                if (asset != null && asset.getAssetType() == AssetType.Trailer) {
                    if (trailerIds.length() > 0) {
                        trailerIds.append(",");
                    }
                    trailerIds.append(asset.getName());
                }
            }
        }
        return trailerIds.toString();
    }

    private void writeForms(List<DvirForm> forms) throws IOException {
        serializer.startTag(NAMESPACE, "forms");
        // Each level writes its wrapper element even for an empty list, so an inspection without
        // forms still has an empty forms element.
        for (DvirForm form : forms) {
            serializer.startTag(NAMESPACE, "form");
            XmlHelper.writeTag(serializer, "name", form.getName(), NAMESPACE);
            writeAreas(form.getAreas());
            serializer.endTag(NAMESPACE, "form");
        }
        serializer.endTag(NAMESPACE, "forms");
    }

    private void writeAreas(List<DvirArea> areas) throws IOException {
        serializer.startTag(NAMESPACE, "areas");
        for (DvirArea area : areas) {
            serializer.startTag(NAMESPACE, "area");
            XmlHelper.writeTag(serializer, "name", area.getName(), NAMESPACE);
            writeItems(area.getDvirPoints());
            serializer.endTag(NAMESPACE, "area");
        }
        serializer.endTag(NAMESPACE, "areas");
    }

    private void writeItems(List<DvirPoint> points) throws IOException {
        serializer.startTag(NAMESPACE, "items");
        for (DvirPoint point: points) {
            List<Media> images = point.getMedia();

            serializer.startTag(NAMESPACE, "item");
            String value = "";
            if (point.getValue() != null) {
                value = point.getValue();
            }
            String comment = "";
            if (point.getComment() != null) {
                comment = point.getComment();
            }
            XmlHelper.writeTag(serializer, "name", point.getName(), NAMESPACE);
            // The value element is named from the point type with "Point" replaced by "Item"; a
            // type string "TextPoint" would give a TextItem element.
            XmlHelper.writeTag(serializer, point.getType().getType().replace("Point", "Item"), value, NAMESPACE);
            XmlHelper.writeTag(serializer, "comment", comment, NAMESPACE);

            // Every item gets an images element, which is empty when the item has no media.
            serializer.startTag(NAMESPACE, "images");
            for (Media image : images) {
                 writeImage(image);
            }
            serializer.endTag(NAMESPACE, "images");
            serializer.endTag(NAMESPACE, "item");
        }
        serializer.endTag(NAMESPACE, "items");
    }

    private void writeImage(Media media) throws IOException {
        // Photos are turned upright using their EXIF rotation, then cropped and scaled to 250 x
        // 250 and Base64-encoded.
        Bitmap bitmap = BitmapFactory.decodeFile(media.getPath());
        int rotation = MediaUtils.getExifRotation(media);
        bitmap = MediaUtils.rotateBitmap(bitmap, rotation);
        String encodedImage = ReportUploader.toBase64Png(
                bitmap,
                true
        );
        XmlHelper.writeTag(serializer, "image", encodedImage, NAMESPACE);
    }
}
