/*
 * Renders a set of inspection reports for one driver's day into a paginated PDF. The constructor
 * indexes every point of every report. Points are grouped by form name and then by area name into
 * rows keyed by point name. Each row keeps a check state per inspector type and per inspection
 * type, and points carrying a comment or media are collected separately. writeContent then adds,
 * in order, a header taken from the first and last reports, the item rows two per strip, a footer
 * with condition and signatures, and a notes and photos section on a new page. Every section goes
 * through one paginator, so call order fixes the page order.
 */
package com.solnonia.vtlib.form.pdf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solnonia.model.IAsset;
import com.solnonia.model.IDriverDaily;
import com.solnonia.model.impl.AssetType;
import com.solnonia.model.impl.OdometerUnits;
import com.solnonia.vtlib.AppResources;
import com.solnonia.vtlib.form.model.InspectionType;
import com.solnonia.vtlib.form.model.InspectorType;
import com.solnonia.vtlib.form.view.CheckState;
import com.solnonia.vtlib.media.Media;
import com.solnonia.vtlib.media.MediaUtils;
import com.solnonia.vtlib.model.impl.Dvir;
import com.solnonia.vtlib.model.impl.DvirArea;
import com.solnonia.vtlib.model.impl.DvirForm;
import com.solnonia.vtlib.model.impl.DvirPoint;
import com.solnonia.vtlib.util.AssetManager;
import com.solnonia.vtlib.util.DeviceUtils;
import com.solnonia.vtlib.util.FileUtils2;
import com.solnonia.vtlib.util.LogReportUtils;

import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.joda.time.DateTime;

/**
 * The fields below are filled once by indexPoints during construction and only read by the write
 * methods afterwards.
 */
class DvirPdfBuilder extends FormRenderBase {
    /**
     * Last element of the list. It supplies location, assets, odometer, end time, remarks,
     * equipment condition and the main signature.
     */
    private Dvir latestDvir;
    /**
     * Last report in the list whose inspection type is POST_TRIP. It stays null when there is
     * none, which blanks the post-trip date and skips the post-trip signature.
     */
    private Dvir postTripDvir;
    private List<Dvir> dvirs;
    private IDriverDaily driverDaily;
    /**
     * One entry per occurrence, in list order. A point noted in two reports appears twice here
     * even though its grid row is merged.
     */
    private List<DvirPoint> notedPoints = new ArrayList<>();
    /**
     * HashMap iteration order is not insertion order, so forms may print in a different order than
     * the reports list them. Areas and rows inside a form keep first-seen order.
     */
    private HashMap<String, List<AreaGroup>> areasByForm = new HashMap<>();
    /**
     * Either created by the first constructor or shared with the caller through the second one.
     */
    private PdfPaginator writer;
    private boolean skipTrailer = false;

    /**
     * Creates a builder with its own paginator.
     */
    DvirPdfBuilder(Context context, IDriverDaily latestDailyLog, List<Dvir> dvirs) {
        super(context);
        this.dvirs = dvirs;
        driverDaily = latestDailyLog;
        writer = new PdfPaginator(context, null);
        // Must run after dvirs is assigned, because it reads that field.
        indexPoints();
    }

    /**
     * Creates a builder that writes into the given paginator.
     */
    DvirPdfBuilder(Context context, IDriverDaily dlog, List<Dvir> dvirs, PdfPaginator writer) {
        super(context);
        this.dvirs = dvirs;
        this.driverDaily = dlog;
        this.writer = writer;
        // Same indexing as the other constructor. Sections written later are appended to whatever
        // the shared paginator already holds.
        indexPoints();
    }

    // Groups the points by form and area and merges the feedback of each inspector per point.
    private void indexPoints() {
        // A null list leaves latestDvir and postTripDvir null and both collections empty.
        if (dvirs == null) {
            return;
        }

        // An empty list leaves latestDvir null.
        latestDvir = dvirs.isEmpty() ? null : dvirs.get(dvirs.size() - 1);

        for (Dvir dvir : dvirs) {
            // Later POST_TRIP reports overwrite earlier ones, so the last one in the list wins.
            if (dvir.getInspectionType() == InspectionType.POST_TRIP) {
                postTripDvir = dvir;
            }

            for (DvirForm form : dvir.getDvirForms()) {
                for (DvirArea area : form.getAreas()) {
                    for (DvirPoint point : area.getDvirPoints()) {
                        // The fresh list is used only the first time a form name is seen;
                        // otherwise the stored list is mutated in place.
                        List<AreaGroup> areas = new ArrayList<>();

                        if (areasByForm.containsKey(form.getName())) {
                            areas = areasByForm.get(form.getName());
                        }

                        // AreaGroup equality compares only the area name, so this throwaway
                        // instance finds an existing group. Equal area names within one form merge
                        // across reports.
                        AreaGroup aGroup = new AreaGroup(area.getName());

                        if (areas.indexOf(aGroup) != -1) {
                            aGroup = areas.get(areas.indexOf(aGroup));
                        } else {
                            areas.add(aGroup);
                        }

                        // ItemRow equality compares only the point name. When the row already
                        // exists, the note kept is the one from its first occurrence.
                        ItemRow newRow = new ItemRow(point.getName(), point.getComment());
                        
                        // Checked per occurrence, before merging, so every report's copy of a
                        // commented point is collected.
                        if (!TextUtils.isEmpty(point.getComment()) || point.getMedia().size() > 0) {
                            notedPoints.add(point);
                        }

                        List<ItemRow> items = aGroup.getItems();
                        boolean contains = false;

                        if (items.indexOf(newRow) != -1) {
                            newRow = items.get(items.indexOf(newRow));
                            contains = true;
                        }

                        // One PointFeedback per inspector type per row. Example: a driver PRE_TRIP
                        // marking "Brakes" and a later driver POST_TRIP marking it fill two slots
                        // of the same object. A second driver PRE_TRIP overwrites the first slot.
                        PointFeedback feedback = new PointFeedback(dvir.getInspectorType());

                        if (newRow.getFeedbackByInspector().containsKey(dvir.getInspectorType())) {
                            feedback = newRow.getFeedbackByInspector().get(dvir.getInspectorType());
                        }

                        // An empty value stays NEUTRAL; otherwise the string is parsed by
                        // CheckState.fromValue.
                        CheckState checked = CheckState.NEUTRAL;

                        if (!TextUtils.isEmpty(point.getValue())) {
                            checked = CheckState.fromValue(point.getValue());
                        }

                        // An inspection type other than these three sets no slot, but the feedback
                        // object is still stored below.
                        switch (dvir.getInspectionType()) {
                            case PRE_TRIP:
                                feedback.setPreTripFeedback(checked);
                                break;
                            case POST_TRIP:
                                feedback.setPostTripFeedback(checked);
                                break;
                            case AD_HOC:
                                feedback.setAdhocFeedback(checked);
                        }

                        // Needed for a newly created feedback; for a reused one it re-puts the
                        // same object.
                        newRow.getFeedbackByInspector().put(dvir.getInspectorType(), feedback);

                        // A matched row is already in the list, so it is added only on its first
                        // occurrence.
                        if (!contains) {
                            aGroup.getItems().add(newRow);
                        }

                        // Stores the list the first time a form appears; afterwards it re-puts the
                        // same list.
                        areasByForm.put(form.getName(), areas);
                    }
                }
            }
        }
    }

    /**
     * When set, the document is not saved after its content is written.
     */
    void setSkipTrailer(boolean flag){
        // Takes effect only if called before writeContent.
        skipTrailer = flag;
    }

    @Override
    public void writeContent() throws FileNotFoundException {
        // This order is the order of sections in the PDF.
        writeHeader();
        writeForms();
        writeFooter();
        writeNotes();
        if (!skipTrailer){
            // The file name comes from the account and the first report, so writeContent needs a
            // non-empty list.
            writer.save(FileUtils2.getDvirFileName(getUserSession().getAccount(), dvirs.get(0)));
        }
    }

    private void writeHeader() {
        // The start time comes from the first report; location, assets and end time come from the
        // last one.
        Dvir dvir = dvirs.get(0);
        View headerLay = getInflater().inflate(AppResources.Layout.hos_pdf_dvir_header_layout, null);

        // assetNames joins the VINs of the trailer assets of the latest report. The result fills
        // imeNumberTv, or "None" when it is empty.
        String trailerIds = assetNames(latestDvir, AssetType.Trailer);
        // Fallback odometer: the second value of the last range of the last log segment. It
        // requires at least one segment and one range.
        List<LogReportUtils.LogSegment> segments = LogReportUtils.buildLogSegments(getUserSession(), driverDaily);
        List<double[]> logData = segments.get(segments.size() - 1).getOdometerRanges();
        double[] previous = logData.get(logData.size() - 1);
        double postedOdometer;
        // NaN means the report recorded no reading, so the log-derived value is used.
        if (Double.isNaN(latestDvir.getOdometerKm())){
            postedOdometer = previous[1];
        } else {
            postedOdometer = latestDvir.getOdometerKm();
        }

        OdometerUnits ou = getUserSession().getPreferences().getOdometerUnits();
        // Stored in kilometres, converted to the user's unit, then rounded. Example: a converted
        // 1234.5 becomes 1235.
        double dVal = DeviceUtils.convertDistance(postedOdometer, OdometerUnits.KILOMETERS, ou);
        long outputOdometer = Math.round(dVal);

        String sDate = dvir.getStartTime().toString("MM/dd/YY hh:mm a");
        // A time equal to the epoch instant is treated as unset and printed blank.
        String sTime = dvir.getStartTime().equals(new DateTime(0)) ? "" : sDate;
        String eDate = latestDvir.getEndTime().toString("MM/dd/YY hh:mm a");
        String eTime = latestDvir.getEndTime().equals(new DateTime(0)) ? "" : eDate;
        // Date only, and blank when there is no post-trip report.
        String postTripDate = postTripDvir != null ? postTripDvir.getStartTime().toString("MM/dd/YY"): "";

        ((TextView) headerLay.findViewById(AppResources.ViewIds.carrierNameTv)).setText(driverDaily.getCarrier());
        ((TextView) headerLay.findViewById(AppResources.ViewIds.usDotNumberTv)).setText(driverDaily.getCarrierUsDotNumber());
        ((TextView) headerLay.findViewById(AppResources.ViewIds.driverNameTv)).setText(driverDaily.getDriverName());
        ((TextView) headerLay.findViewById(AppResources.ViewIds.locationTv)).setText(latestDvir.getLocation());
        ((TextView) headerLay.findViewById(AppResources.ViewIds.truckTractorIdTv)).setText(assetNumbers(latestDvir, AssetType.Vehicle));
        ((TextView) headerLay.findViewById(AppResources.ViewIds.trailerIdTv)).setText(assetNumbers(latestDvir, AssetType.Trailer));
        ((TextView) headerLay.findViewById(AppResources.ViewIds.imeNumberTv)).setText(TextUtils.isEmpty(trailerIds) ? "None" : trailerIds);
        ((TextView) headerLay.findViewById(AppResources.ViewIds.odometerReadingTv)).setText(String.valueOf(outputOdometer) + " " + ou.getLabel());
        ((TextView) headerLay.findViewById(AppResources.ViewIds.startInspectionTv)).setText(sTime);
        ((TextView) headerLay.findViewById(AppResources.ViewIds.endInspectionTv)).setText(eTime);
        ((TextView) headerLay.findViewById(AppResources.ViewIds.dateOfPostTripTv)).setText(postTripDate);

        writer.addSection(headerLay);
    }

    private void writeForms() {
        // For each form, its heading, then each area heading followed by that area's rows.
        for(Map.Entry<String, List<AreaGroup>> entry : areasByForm.entrySet()) {
            writer.addSection(formView(entry.getKey()));

            for (AreaGroup group : entry.getValue()) {
                writer.addSection(areaView(group.getAreaName()));

                writeItems(group.getItems());
            }
        }
    }

    private View formView(String formName) {
        ViewGroup formView = (ViewGroup)getInflater().inflate(AppResources.Layout.hos_pdf_dvir_form, null);

        ((TextView)formView.findViewById(AppResources.ViewIds.formNameTv)).setText(formName);

        return formView;
    }

    private View areaView(String areaName) {
        ViewGroup areaView = (ViewGroup)getInflater().inflate(AppResources.Layout.hos_pdf_dvir_area, null);

        ((TextView)areaView.findViewById(AppResources.ViewIds.areaNameTv)).setText(areaName);

        return areaView;
    }


    /**
     * Places rows two per strip: odd counts go in the left column, even counts in the right.
     * Example: five rows produce strips (1,2), (3,4) and (5); only the last strip shows its
     * divider.
     */
    private void writeItems(List<ItemRow> items) {
        int count = 0;

        View wrapper = null;

        for (ItemRow itemRow : items) {
            count++;

            // A new strip is inflated after each flush.
            if (wrapper == null) {
                wrapper = getInflater().inflate(AppResources.Layout.hos_pdf_dvir_items_wrapper, null);
            }

            // Set alternate left or right placement.
            ViewGroup side = (ViewGroup) wrapper.findViewById(count % 2 != 0 ? AppResources.ViewIds.left : AppResources.ViewIds.right);

            // Inflated with side as parent but not attached, so side's layout params apply; it is
            // attached after the icons are set.
            ViewGroup itemView = (ViewGroup)getInflater().inflate(AppResources.Layout.hos_pdf_dvir_item_row, side, false);

            ((TextView)itemView.findViewById(AppResources.ViewIds.itemNameTv)).setText(itemRow.getPointName());
            
            // Sets three icons for each inspector type present on the row. Types that never
            // reported keep the layout's default images.
            for (Map.Entry<InspectorType, PointFeedback> feedback : itemRow.getFeedbackByInspector().entrySet()) {
                CheckState preTrip = feedback.getValue().getPreTripFeedback();
                int pTrip = 0;

                if (feedback.getKey() == InspectorType.DRIVER) {
                    pTrip = AppResources.ViewIds.driverPreTripPointFeedbackIv;
                    ((ImageView) itemView.findViewById(pTrip)).setImageResource(feedbackIcon(preTrip));
                } else if (feedback.getKey() == InspectorType.MECHANIC) {
                    pTrip = AppResources.ViewIds.mechanicPreTripPointFeedbackIv;
                    ((ImageView) itemView.findViewById(pTrip)).setImageResource(feedbackIcon(preTrip));
                } else if (feedback.getKey() == InspectorType.OTHER) {
                    pTrip = AppResources.ViewIds.otherPreTripPointFeedbackIv;
                    ((ImageView) itemView.findViewById(pTrip)).setImageResource(feedbackIcon(preTrip));
                }

                CheckState postTrip = feedback.getValue().getPostTripFeedback();
                int postT = 0;

                if (feedback.getKey() == InspectorType.DRIVER) {
                    postT = AppResources.ViewIds.driverPostTripPointFeedbackIv;
                    ((ImageView) itemView.findViewById(postT)).setImageResource(feedbackIcon(postTrip));
                } else if (feedback.getKey() == InspectorType.MECHANIC) {
                    postT = AppResources.ViewIds.mechanicPostTripPointFeedbackIv;
                    ((ImageView) itemView.findViewById(postT)).setImageResource(feedbackIcon(postTrip));
                } else if (feedback.getKey() == InspectorType.OTHER) {
                    postT = AppResources.ViewIds.otherPostTripPointFeedbackIv;
                    ((ImageView) itemView.findViewById(postT)).setImageResource(feedbackIcon(postTrip));
                }

                CheckState adhoc = feedback.getValue().getAdhocFeedback();
                int adH = 0;

                if (feedback.getKey() == InspectorType.DRIVER) {
                    adH = AppResources.ViewIds.driverAdhocPointFeedbackIv;
                } else if (feedback.getKey() == InspectorType.MECHANIC) {
                    adH = AppResources.ViewIds.mechanicAdhocPointFeedbackIv;
                } else if (feedback.getKey() == InspectorType.OTHER) {
                    adH = AppResources.ViewIds.otherAdhocPointFeedbackIv;
                } else {
                    // For an unlisted inspector type the two chains above set nothing, and this
                    // skips the ad hoc icon.
                    continue;
                }

                ((ImageView) itemView.findViewById(adH)).setImageResource(feedbackIcon(adhoc));
            }

            side.addView(itemView);

            // After an odd row, wait for its partner unless it is the last row.
            if (count % 2 != 0 && count != items.size()) {
                continue;
            }

            // The divider shows only under the final strip of the area.
            wrapper.findViewById(AppResources.ViewIds.wrapperDivider).setVisibility(count == items.size() ? View.VISIBLE : View.GONE);

            writer.addSection(wrapper);
            // Reset so the next pair gets a fresh strip.
            wrapper = null;
        }
    }

    /**
     * Uses the latest report for remarks, condition, main signature and its date.
     */
    private void writeFooter() {
        View footerLay = getInflater().inflate(AppResources.Layout.hos_pdf_dvir_finish_layout, null);
        ((TextView) footerLay.findViewById(AppResources.ViewIds.remarksTv)).setText(latestDvir.getGeneralComments());

        int CHECK = AppResources.DrawableIds.insp_checked;

        // At most one condition box is checked; any other condition leaves all three as laid out.
        switch(latestDvir.getEquipmentCondition()) {
            case DEFECTS_CORRECTED:
                ((ImageView)footerLay.findViewById(AppResources.ViewIds.dvirDefectsCorrectedIv)).setImageResource(CHECK);
                break;
            case UNSATISFACTORY:
                ((ImageView)footerLay.findViewById(AppResources.ViewIds.dvirConditionUnsatisfactoryIv)).setImageResource(CHECK);
                break;
            case SATISFACTORY:
                ((ImageView)footerLay.findViewById(AppResources.ViewIds.dvirConditionSatisfactoryIv)).setImageResource(CHECK);
                break;
        }

        int sigId = 0;
        int sigDateId = 0;

        // The signature is read from its file. BitmapFactory.decodeFile returns null when it
        // cannot decode, which leaves the image empty.
        Bitmap sigBmp = BitmapFactory.decodeFile(latestDvir.getSignature().getPath(), null);

        // Any non-driver inspector, including OTHER, goes into the mechanic signature and date
        // slots.
        if (latestDvir.getInspectorType() == InspectorType.DRIVER) {
            sigId = AppResources.ViewIds.dvirDriverSignatureIv;
            sigDateId = AppResources.ViewIds.dvirDriverSignatureDateTv;

            ((ImageView)footerLay.findViewById(sigId)).setImageBitmap(sigBmp);
        } else {
            sigId = AppResources.ViewIds.dvirMechanicSignatureIv;
            sigDateId = AppResources.ViewIds.dvirMechanicSignatureDateTv;

            ((ImageView)footerLay.findViewById(sigId)).setImageBitmap(sigBmp);
        }

        ((TextView) footerLay.findViewById(sigDateId)).setText(latestDvir.getEndTime().toString("MM/dd/YY"));

        // Post-trip driver signature, if there is one.
        if (postTripDvir != null &&
                postTripDvir.getInspectorType() == InspectorType.DRIVER) {
            Bitmap postTripSigBmp = BitmapFactory.decodeFile(postTripDvir.getSignature().getPath(), null);
            ((ImageView) footerLay.findViewById(AppResources.ViewIds.dvirPostTripDriverSignature)).setImageBitmap(postTripSigBmp);
        }

        writer.addSection(footerLay);
    }

    private void writeNotes() {
        // With no noted points, no new page and no title are added.
        if (notedPoints.isEmpty()) {
            return;
        }

        // Notes always begin on a fresh page after the footer.
        writer.startNewPage();

        View titleView = getInflater().inflate(AppResources.Layout.hos_pdf_dvir_notes_photos_title, null);

        writer.addSection(titleView);

        for (DvirPoint point : notedPoints) {
            View notes = getInflater().inflate(AppResources.Layout.hos_pdf_dvir_notes, null);

            TextView name = (TextView) notes.findViewById(AppResources.ViewIds.pointName);
            TextView condition = (TextView) notes.findViewById(AppResources.ViewIds.pointCondition);
            TextView desc = (TextView) notes.findViewById(AppResources.ViewIds.pointNote);

            // Same parsing as in indexPoints. NEUTRAL, or any state not listed below, prints an
            // empty condition.
            CheckState mark = CheckState.NEUTRAL;

            if (!TextUtils.isEmpty(point.getValue())) {
                mark = CheckState.fromValue(point.getValue());
            }

            String condStr = "";

            switch (mark) {
                case PASSED:
                    condStr = "PassedInspection";
                    break;
                case DEFECTIVE:
                    condStr = "FailedInspection";
                    break;
                case NA:
                    condStr = "NotApplicable";
                    break;
                default:
                    break;
            }

            name.setText(point.getName());
            condition.setText(condStr);
            desc.setText(point.getComment());

            writer.addSection(notes);

            // Each note is followed by its photos, or by the no-image block.
            writePhotos(point);
        }
    }

    private void writePhotos(DvirPoint point) {
        List<Media> photos = point.getMedia();

        // Points noted only for their comment reach here with no media. They get a single block
        // showing the legend with the image container hidden.
        if (photos.isEmpty()) {
            View noImageLayout = getInflater().inflate(AppResources.Layout.hos_pdf_dvir_photos, null);
            ((TextView) noImageLayout.findViewById(AppResources.ViewIds.dvirNoImageLegend)).setVisibility(View.VISIBLE);
            ((LinearLayout) noImageLayout.findViewById(AppResources.ViewIds.imageContainer)).setVisibility(View.GONE);

            writer.addSection(noImageLayout);

            return;
        }

        // count restarts for each row of four; totalCount runs across all photos. Example: six
        // photos give rows of 4 and 2, and the divider shows only after the second row.
        int count = 0;
        int totalCount = 0;

        View wrapper = null;

        for (Media img : photos) {
            count++;
            totalCount++;

            if (wrapper == null) {
                wrapper = getInflater().inflate(AppResources.Layout.hos_pdf_dvir_photos, null);
            }

            View photoView = getInflater().inflate(AppResources.Layout.hos_pdf_dvir_photo, null);
            ImageView imgView = (ImageView)photoView.findViewById(AppResources.ViewIds.dvirPointPhoto);

            LinearLayout holder = (LinearLayout)wrapper.findViewById(AppResources.ViewIds.imageContainer);

            // Each file is decoded at full size and rotated by its EXIF angle before display.
            int degrees = MediaUtils.getExifRotation(img);
            Bitmap origBmp = BitmapFactory.decodeFile(new File(img.getPath()).getPath());

            imgView.setImageBitmap(MediaUtils.rotateBitmap(origBmp, degrees));

            holder.addView(photoView);

            // Four photos per row; the last row is written even when not full.
            if (count != 4 && totalCount != photos.size()) {
                continue;
            }

            wrapper.findViewById(AppResources.ViewIds.dvirImageDivider).setVisibility(totalCount == photos.size() ? View.VISIBLE : View.GONE);

            writer.addSection(wrapper);
            wrapper = null;
            count = 0;
        }
    }

    /**
     * NEUTRAL, and any state not listed, map to the neutral icon.
     */
    private int feedbackIcon(CheckState checkedState) {
        switch (checkedState) {
            case PASSED:
                return AppResources.DrawableIds.insp_checked;
            case DEFECTIVE:
                return AppResources.DrawableIds.insp_xmarked;
            case NA:
                return AppResources.DrawableIds.insp_na;
            default:
                return AppResources.DrawableIds.insp_neutral;
        }
    }

    /**
     * Joins the names of all matching assets with commas. Forms with no equipment ID, and IDs the
     * asset manager does not resolve, are skipped.
     */
    private String assetNumbers(Dvir createdDvir, AssetType findType) {
        AssetManager assetManager = getAppComponent().getAssetManager();

        return StreamSupport.stream(createdDvir.getDvirForms())
                .filter(form -> form.getEquipmentId() != null)
                .map(form -> assetManager.getAsset(form.getEquipmentId()))
                .filter(asset -> asset != null && asset.getAssetType() == findType)
                .map(IAsset::getName)
                .collect(Collectors.joining(","));
    }

    /**
     * Same pipeline as assetNumbers, but it joins each matching asset's VIN instead of its name.
     */
    private String assetNames(Dvir createdDvir, AssetType findType) {
        AssetManager assetManager = getAppComponent().getAssetManager();

        return StreamSupport.stream(createdDvir.getDvirForms())
                .filter(form -> form.getEquipmentId() != null)
                .map(form -> assetManager.getAsset(form.getEquipmentId()))
                .filter(asset -> asset != null && asset.getAssetType() == findType)
                .map(IAsset::getVin)
                .collect(Collectors.joining(","));
    }

    /**
     * Equality and hash use only the area name, which is what the indexOf lookups in indexPoints
     * rely on.
     */
    private class AreaGroup {
        private String areaName;
        private List<ItemRow> items = new ArrayList<>();

        AreaGroup(String areaName) {
            this.areaName = areaName;
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof AreaGroup)) {
                return false;
            }

            if (obj == this) {
                return true;
            }

            AreaGroup rhs = (AreaGroup) obj;
            return new EqualsBuilder().append(areaName, rhs.getAreaName()).isEquals();
        }

        @Override
        public int hashCode() {
            return new HashCodeBuilder(17, 31).append(areaName).toHashCode();
        }

        String getAreaName() {
            return areaName;
        }

        List<ItemRow> getItems() {
            return items;
        }
    }

    /**
     * Equality and hash use only the point name, so rows merge by name within an area.
     */
    private class ItemRow {
        private String pointName;
        private String pointNote;
        private HashMap<InspectorType, PointFeedback> feedbackByInspector = new HashMap<>();

        ItemRow(String pointName, String pointNote) {
            this.pointName = pointName;
            this.pointNote = pointNote;
        }

        String getPointName() {
            return pointName;
        }

        public HashMap<InspectorType, PointFeedback> getFeedbackByInspector() {
            return feedbackByInspector;
        }

        @Override
        public boolean equals(final Object obj) {
            if (!(obj instanceof ItemRow)) {
                return false;
            }

            if (obj == this) {
                return true;
            }

            ItemRow rhs = (ItemRow) obj;
            return new EqualsBuilder().append(pointName, rhs.getPointName()).isEquals();
        }

        @Override
        public int hashCode() {
            return new HashCodeBuilder(17, 31).append(pointName).toHashCode();
        }
    }

    /**
     * All three slots start NEUTRAL, so an inspection type that never reported shows the neutral
     * icon.
     */
    private class PointFeedback {
        private CheckState preTripFeedback = CheckState.NEUTRAL;
        private CheckState postTripFeedback = CheckState.NEUTRAL;
        private CheckState adhocFeedback = CheckState.NEUTRAL;
        private InspectorType inspector;

        PointFeedback(InspectorType inspector) {
            this.inspector = inspector;
        }

        CheckState getPreTripFeedback() {
            return preTripFeedback;
        }

        void setPreTripFeedback(CheckState feedback) {
            preTripFeedback = feedback;
        }

        CheckState getPostTripFeedback() {
            return postTripFeedback;
        }

        void setPostTripFeedback(CheckState feedback) {
            postTripFeedback = feedback;
        }

        CheckState getAdhocFeedback() {
            return adhocFeedback;
        }

        void setAdhocFeedback(CheckState feedback) {
            adhocFeedback = feedback;
        }
    }

}
