/*
 * Builds the paginated PDF daily log for one driver day. writeContent adds the parts in a fixed
 * order: the header, then the history table, then the shipping-docs and signature blocks, then any
 * DVIR pages on a fresh page. It then saves the document under the name FileUtils2 derives from
 * the daily. Each part is an inflated Android view handed to the one shared PdfPaginator, so call
 * order is page order. The current asset's regulation mode, or ELD when no asset is set, decides
 * which columns and labels appear and how odometer values print.
 */
package com.solnonia.vtlib.form.pdf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solnonia.drivertraq.grid.GridView;
import com.solnonia.hos.duration.TimeUtils;
import com.solnonia.model.IDriverDaily;
import com.solnonia.model.IDriverHistory;
import com.solnonia.model.IDriverHos;
import com.solnonia.model.impl.Country;
import com.solnonia.model.impl.EventType;
import com.solnonia.model.impl.HosException;
import com.solnonia.model.impl.OdometerUnits;
import com.solnonia.model.impl.RecordStatus;
import com.solnonia.model.impl.RegulationMode;
import com.solnonia.vtlib.AppResources;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.model.impl.Dvir;
import com.solnonia.vtlib.util.DailyLogManager;
import com.solnonia.vtlib.util.DeviceUtils;
import com.solnonia.vtlib.util.FileUtils2;
import com.solnonia.vtlib.util.LogReportUtils;

import java.io.FileNotFoundException;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Duration;
import org.joda.time.format.PeriodFormatter;
import org.joda.time.format.PeriodFormatterBuilder;

/**
 * The constructor only stores its inputs and prepares the paginator and the DVIR builder; all
 * rendering happens in writeContent.
 */
class HosDailyLogPdf extends FormRenderBase {

    private IDriverDaily daily;
    /**
     * Shared output document; every section here and the DVIR builder append to it in call order.
     */
    private PdfPaginator pdfDoc;
    /**
     * Entries are printed in list order; fillHeader reads the last element, so the list must hold
     * at least one entry before writeContent runs.
     */
    private List<IDriverHos> hosEntries;
    private List<Dvir> dvirs;
    /**
     * Built over the same pdfDoc, so DVIR pages continue this document rather than producing a
     * separate file.
     */
    private DvirPdfBuilder sections;
    /**
     * Resolved once at construction. AOBRD removes ELD-only header rows, swaps the engine-hours
     * and origin columns for notes and prints odometer values as distances.
     */
    private RegulationMode regulationMode;

    HosDailyLogPdf(Context context, IDriverDaily daily, List<Dvir> dvirs, List<IDriverHos> hosEntries) {
        super(context);
        this.daily = daily;
        this.dvirs = dvirs;
        this.hosEntries = hosEntries;

        // With no current asset the mode falls back to ELD; otherwise the asset's own regulation
        // mode is used.
        regulationMode = VtApplication.getComponent(context).getCurrentAsset() == null ? RegulationMode.ELD : VtApplication.getComponent(context).getCurrentAsset().getRegulationModeValue();

        pdfDoc = new PdfPaginator(context, null);
        sections = new DvirPdfBuilder(context, daily, dvirs, pdfDoc);
    }

    @Override
    public void writeContent() throws FileNotFoundException {
        // save must stay last, because sections added after it would not be in the written file.
        fillHeader();
        fillHistory();
        addShippingAndMiles();
        addDvirSections();
        pdfDoc.save(FileUtils2.getDotFileName(daily));
    }

    private void addDvirSections() throws FileNotFoundException {
        // Null and empty lists both return before startNewPage, so no blank page is added.
        if (dvirs == null) return;
        if (dvirs.isEmpty()) return;

        pdfDoc.startNewPage();
        // Turns off the DVIR builder's trailer output for this embedded use.
        sections.setSkipTrailer(true);
        sections.writeContent();
    }

    private void fillHeader() {
        // Header rows removed from the wrapper when the mode is AOBRD.
        int[] hiddenViews = new int[]{
                AppResources.ViewIds.eldManufacturerWrapper,
                AppResources.ViewIds.eldIdWrapper,
                AppResources.ViewIds.dataDiagnosticIndicatorsWrapper,
                AppResources.ViewIds.eldMalfunctionIndicatorsWrapper,
                AppResources.ViewIds.engineHrsWrapper
        };

        String dateFormat = getAppContext().getResources().getString(AppResources.StringResources.ri_date_format);

        DateTimeZone tz = getUserSession().getPreferences().getHomeTerminalTimeZone();
        DateTime now;

        // Past logs take the zone offset at the log's start and the current log takes it at the
        // present moment, so the printed offset follows daylight saving for the day shown.
        if (!daily.isCurrentLog()) {
            now = daily.getStartDateTime().toDateTime(tz);
        } else {
            now = DateTime.now(tz);
        }

        // Each Duration pair prints as start and end in hours with one decimal, one line per
        // segment; e.g. 36000 s and 45000 s print as "10.0 - 12.5".
        List<Duration[]> logSegments = LogReportUtils.getDurationPairs(getUserSession(), daily);
        StringBuilder sbStartEndEngineHrs = new StringBuilder();

        for (Duration[] logSegment : logSegments) {
            double startVal = logSegment[0].getStandardSeconds() / 3600.0;
            double endVal = logSegment[1].getStandardSeconds() / 3600.0;

            if (sbStartEndEngineHrs.length() > 0) sbStartEndEngineHrs.append("\n");
            sbStartEndEngineHrs.append(String.format(Locale.getDefault(), "%,.1f - %,.1f", startVal, endVal));
        }

        // Readings come in kilometres and are converted to the user's unit and rounded to whole
        // numbers. milesToday adds up the deltas of every range in every segment.
        StringBuilder sbStartEndOdometer = new StringBuilder();
        long milesToday = 0;
        OdometerUnits odUnits = getUserPreferences().getOdometerUnits();
        List<LogReportUtils.LogSegment> segments = LogReportUtils.buildLogSegments(getUserSession(), daily);

        for (LogReportUtils.LogSegment segment : segments) {
            List<double[]> segmentPairs = segment.getOdometerRanges();
            milesToday += LogReportUtils.sumOdometerDelta(segmentPairs, odUnits);

            long startVal;
            long endVal;

            for (double[] logSegment : segmentPairs) {
                startVal = Math.round(
                        DeviceUtils.convertDistance(
                                logSegment[0], OdometerUnits.KILOMETERS, odUnits
                        )
                );
                endVal = Math.round(
                        DeviceUtils.convertDistance(
                                logSegment[1], OdometerUnits.KILOMETERS, odUnits
                        )
                );

                if (sbStartEndOdometer.length() > 0) sbStartEndOdometer.append("\n");

                // AOBRD prints only each range's distance, e.g. 1,200 to 1,450 prints "250". ELD
                // prints both ends as "1,200 - 1,450".
                if (regulationMode == RegulationMode.AOBRD) {
                    long odValue = endVal - startVal;
                    sbStartEndOdometer.append(String.format(Locale.getDefault(), "%,d", odValue));
                } else {
                    sbStartEndOdometer.append(String.format(Locale.getDefault(), "%,d - %,d", startVal, endVal));
                }
            }
        }

        // The diagnostic and malfunction indicators shown in the header come from this last entry
        // only.
        final IDriverHistory lastHosEntry = hosEntries.get(hosEntries.size() - 1);

        boolean hasUnidentified = getAppComponent().getDailyLogManager().hasUnidentifiedDriving(daily);

        // Root of the header section; the text fields sit in dailyLogHeaderWrapper, while the
        // graph, legend and exceptions are looked up from the root.
        final ViewGroup vwgPdf = (ViewGroup) getInflater().inflate(AppResources.Layout.hos_pdf_daily_log_header_layout, null);

        String eldId = getHosAccountProperties().getEldIdentifier();

        final ViewGroup wrapper = vwgPdf.findViewById(AppResources.ViewIds.dailyLogHeaderWrapper);

        ((TextView) wrapper.findViewById(AppResources.ViewIds.carrierTv)).setText(
                daily.getCarrier()
        );

        ((TextView) wrapper.findViewById(AppResources.ViewIds.coDriverIdTv)).setText(
                TextUtils.join(", ", DailyLogManager.collectHistoryEntries(getUserSession(), daily))
        );

        ((TextView) wrapper.findViewById(AppResources.ViewIds.coDriverNameTv)).setText(
                daily.getCoDriverName()
        );

        ((TextView) wrapper.findViewById(AppResources.ViewIds.currentLocationTv)).setText(
                DeviceUtils.getCurrentLocation()
        );

        ((TextView) wrapper.findViewById(AppResources.ViewIds.dataDiagnosticIndicatorsTv)).setText(
                lastHosEntry.getDiagnosticIndicator() ? "Yes" : "No"
        );

        ((TextView) wrapper.findViewById(AppResources.ViewIds.driverIdTv)).setText(
                daily.getUserName()
        );

        ((TextView) wrapper.findViewById(AppResources.ViewIds.driverLicenseNumberTv)).setText(
                getUserSession().getPreferences().getCdlNumber()
        );

        ((TextView) wrapper.findViewById(AppResources.ViewIds.driverLicenseStateTv)).setText(
                getUserSession().getPreferences().getCdlIssuingState()
        );

        ((TextView) wrapper.findViewById(AppResources.ViewIds.driverNameTv)).setText(
                daily.getDriverName()
        );

        ((TextView) wrapper.findViewById(AppResources.ViewIds.eldIdTv)).setText(eldId);

        ((TextView) wrapper.findViewById(AppResources.ViewIds.eldMalfunctionIndicatorsTv)).setText(
                lastHosEntry.getMalfunctionIndicator() ? "Yes" : "No"
        );

        ((TextView) wrapper.findViewById(AppResources.ViewIds.eldManufacturerTv)).setText(
                getAppContext().getResources().getString(AppResources.StringResources.hos_eld_manufacturer)
        );

        ((TextView) wrapper.findViewById(AppResources.ViewIds.exemptDriverStatusTv)).setText(
                getUserSession().getPreferences().getExemptDriver() ? "Yes" : "No"
        );

        ((TextView) wrapper.findViewById(AppResources.ViewIds.homeTerminalAddressTv)).setText(
                daily.getHomeTerminalAddress()
        );

        ((TextView) wrapper.findViewById(AppResources.ViewIds.mainOfficeAddressTv)).setText(
                daily.getMainOfficeAddress()
        );

        ((TextView) wrapper.findViewById(AppResources.ViewIds.milesTodayTv)).setText(
                String.format(Locale.getDefault(), "%,d %s", milesToday, odUnits.getLabel())
        );

        ((TextView) wrapper.findViewById(AppResources.ViewIds.periodStartingTimeTv)).setText(
                daily.getStartDateTime().toString("HHmmss")
        );

        ((TextView) wrapper.findViewById(AppResources.ViewIds.printDisplayDateTv)).setText(
                DateTime.now().toString(dateFormat)
        );

        ((TextView) wrapper.findViewById(AppResources.ViewIds.recordDateTv)).setText(
                daily.getLogDate().toString(dateFormat)
        );

        ((TextView) wrapper.findViewById(AppResources.ViewIds.shippingIdTv)).setText(
                daily.getShippingDocsManifestNo()
        );

        ((TextView) wrapper.findViewById(AppResources.ViewIds.startEndEngineHoursTv)).setText(
                sbStartEndEngineHrs.toString()
        );

        ((TextView) wrapper.findViewById(AppResources.ViewIds.startEndOdometerTv)).setText(
                sbStartEndOdometer.toString()
        );

        ((TextView) wrapper.findViewById(AppResources.ViewIds.timeZoneTv)).setText(
                tz.toString()
        );

        ((TextView) wrapper.findViewById(AppResources.ViewIds.timeZoneOffsetTv)).setText(
                now.toString("ZZ")
        );

        ((TextView) wrapper.findViewById(AppResources.ViewIds.trailerIdTv)).setText(
                TextUtils.join(", ", daily.getListOfTrailersUsed())
        );

        ((TextView) wrapper.findViewById(AppResources.ViewIds.unidentifiedDriverRecordsTv)).setText(
                hasUnidentified ? "Yes" : "No"
        );

        ((TextView) wrapper.findViewById(AppResources.ViewIds.usDotNumberTv)).setText(
                daily.getCarrierUsDotNumber()
        );

        ((TextView) wrapper.findViewById(AppResources.ViewIds.vehicleIdTv)).setText(
                TextUtils.join(", ", daily.getListOfVehiclesUsed())
        );

        ((TextView) wrapper.findViewById(AppResources.ViewIds.vehicleVinTv)).setText(
                TextUtils.join(", ", DailyLogManager.collectSortedHistoryCodes(getUserSession(), daily))
        );

        // AOBRD removes the ELD-only wrapper rows and relabels the odometer line as distance
        // driven in the user's unit, to match the delta values built above.
        if (regulationMode == RegulationMode.AOBRD) {
            for (int viewId : hiddenViews) {
                View view = wrapper.findViewById(viewId);
                wrapper.removeView(view);
            }

            ((TextView) wrapper.findViewById(AppResources.ViewIds.startEndOdometerLabelTv))
                    .setText(
                            String.format(
                                    Locale.getDefault(),
                                    getAppContext().getString(AppResources.StringResources.pdf_daily_log_header_miles_driven),
                                    odUnits.getLabel()
                            )
                    );
        }

        // The duty-status grid is drawn off-screen and embedded as an image.
        Bitmap bitmap = renderGraph(daily);
        ((ImageView) vwgPdf.findViewById(AppResources.ViewIds.statusGridIv)).setImageBitmap(bitmap);

        // The legend starts hidden and becomes visible only when buildLegend returns text for
        // these entries.
        TextView tvPuLegend = vwgPdf.findViewById(AppResources.ViewIds.puYmLegendTv);
        tvPuLegend.setVisibility(View.GONE);

        Spanned spanned = getAppComponent().getDeviceUtils().buildLegend(hosEntries);

        if (spanned != null) {
            tvPuLegend.setVisibility(View.VISIBLE);
            tvPuLegend.setText(spanned);
        }

        // Exceptions are laid out inside the header root before it is added, so they print within
        // the header section.
        fillExceptions(vwgPdf);

        pdfDoc.addSection(vwgPdf);
    }

    /**
     * Lays out a 1000 px wide container holding a single-day grid 300 px tall, without density
     * scaling and with labels hidden. It measures with unspecified specs and lays out at the
     * measured size before capturing. The container is never attached to a window, so without
     * measure and layout it would have no size to capture.
     */
    private Bitmap renderGraph(IDriverDaily mDaily) {
        LinearLayout ll = new LinearLayout(getAppContext());
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setLayoutParams(new ViewGroup.LayoutParams(1000, ViewGroup.LayoutParams.WRAP_CONTENT));

        GridView statusGrid = new GridView(getAppContext());
        statusGrid.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 300));
        statusGrid.setDaily(mDaily).setSingleDay()
                .setDensityScaling(false).useAltViolationColor().hideLabels().invalidate();
        ll.addView(statusGrid);
        ll.setDrawingCacheEnabled(true);
        int measureWidth = View.MeasureSpec.makeMeasureSpec(0 /* any */, View.MeasureSpec.UNSPECIFIED);
        int measureHeight = View.MeasureSpec.makeMeasureSpec(0 /* any */, View.MeasureSpec.UNSPECIFIED);
        ll.measure(measureWidth, measureHeight);
        ll.layout(0, 0, ll.getMeasuredWidth(), ll.getMeasuredHeight());
        ll.buildDrawingCache(true);

        return ReportUploader.captureView(ll);
    }

    /**
     * Header and footer are detached from the inflated list and added as their own sections. One
     * row section is added per printed entry between them.
     */
    private void fillHistory() {
        ViewGroup vwgHistoryList = (ViewGroup) getInflater().inflate(
                AppResources.Layout.hos_pdf_daily_log_history_list, null
        );

        View header = vwgHistoryList.findViewById(AppResources.ViewIds.historyListHeader);
        View footer = vwgHistoryList.findViewById(AppResources.ViewIds.historyListFooter);

        TextView odometerLabelTv = vwgHistoryList.findViewById(AppResources.ViewIds.historyOdometerLabelTv);

        vwgHistoryList.removeView(header);
        vwgHistoryList.removeView(footer);

        // AOBRD shows the note column, hides engine hours, origin and the footer, and relabels the
        // odometer column as distance driven.
        if (regulationMode == RegulationMode.AOBRD) {
            header.findViewById(AppResources.ViewIds.historyNoteHeaderTv).setVisibility(View.VISIBLE);
            header.findViewById(AppResources.ViewIds.historyEngineHrsHeaderTv).setVisibility(View.GONE);
            header.findViewById(AppResources.ViewIds.historyEngineHrsHeaderBorder).setVisibility(View.GONE);
            header.findViewById(AppResources.ViewIds.historyOriginHeaderTv).setVisibility(View.GONE);
            footer.setVisibility(View.GONE);

            odometerLabelTv.setText(
                    String.format(
                            Locale.getDefault(),
                            getAppContext().getString(AppResources.StringResources.pdf_daily_log_miles_driven),
                            getUserPreferences().getOdometerUnits().getLabel()
                    )
            );
        }

        pdfDoc.addSection(header);

        // Each row is clipped to the 24 hours that begin at the log start.
        DateTime logStart = daily.getStartDateTime();
        DateTime logEnd = logStart.plusDays(1);

        // Durations print as zero-padded hours and minutes; e.g. 1 h 5 min becomes "01h 05m".
        PeriodFormatter durationFormat =
                new PeriodFormatterBuilder().minimumPrintedDigits(2).appendHours()
                        .appendSuffix("h ").printZeroAlways().minimumPrintedDigits(2).appendMinutes()
                        .appendSuffix("m").toFormatter();

        // State carried across rows for AOBRD distance deltas: the current vehicle (-1 for none)
        // and the previous absolute reading in the user's unit (0 for none yet).
        long lastVehicleAssetId = -1;
        double lastVisOdometerKm = 0;

        for (int i = 0; i < hosEntries.size(); i++) {
            IDriverHos hos = hosEntries.get(i);

            // AOBRD records whose status is not Active are left out of the table.
            if (hos.getRegulationMode() == RegulationMode.AOBRD && hos.getRecordStatus() != RecordStatus.Active)
                continue;

            // A driving record that began before the log day is skipped when the entry right after
            // it is an Inter or InterRP event.
            if (hos.getEventTime().isBefore(logStart) && hos.getEventType() == EventType.Driving &&
                    (i + 1 < hosEntries.size() && (hosEntries.get(i + 1).getEventType() == EventType.Inter || hosEntries.get(i + 1).getEventType() == EventType.InterRP)))
                continue;

            View historyRowVw = getInflater().inflate(AppResources.Layout.hos_pdf_driver_history_row, null);
            HistoryRowHolder rowHolder = new HistoryRowHolder(historyRowVw);
            historyRowVw.setTag(rowHolder);

            // Start and end are clamped to the log day, so the time and duration columns cover
            // only the part inside it.
            DateTime start = TimeUtils.laterOf(logStart, hos.getEventTime());
            DateTime end = TimeUtils.earlierOf(logEnd, hos.getEndTimestamp());
            // Personal-conveyance entries whose event type does not report type 6 get blank
            // engine-hours and odometer cells.
            boolean isInterruption = hos.isPersonalConveyance() && hos.getEventType().getType() != 6;

            // A positive physical odometer takes precedence over the other reading. Either value
            // is in km and is converted to the user's unit next.
            double vvrOdometerKm = hos.getPhysicalOdometerKm() > 0 ? hos.getPhysicalOdometerKm() : hos.getOdometerKm();

            vvrOdometerKm = DeviceUtils.convertDistance(vvrOdometerKm, OdometerUnits.KILOMETERS,
                    getUserPreferences().getOdometerUnits());

            // A null vehicle, or a change of vehicle, resets the baseline, so the first reading on
            // each vehicle prints 0. E.g. readings 1,000 then 1,120 on one vehicle print 0 and
            // then 120. Entries whose odometer is 0 keep the baseline and print the converted
            // reading unchanged.
            if (regulationMode == RegulationMode.AOBRD) {
                if (hos.getVehicleAssetId() == null) {
                    lastVehicleAssetId = -1;
                    lastVisOdometerKm = 0;
                } else if (hos.getVehicleAssetId() != lastVehicleAssetId) {
                    lastVehicleAssetId = hos.getVehicleAssetId();
                    lastVisOdometerKm = 0;
                }

                // Show the distance since the previous reading of the same group, 0 for the first one
                if (hos.getOdometerKm() != 0) {
                    // The absolute reading is saved before it is replaced by the delta, so the
                    // next row subtracts from an absolute value, not from a delta.
                    double tmpOdometerKm = vvrOdometerKm;

                    vvrOdometerKm = lastVisOdometerKm != 0 ? vvrOdometerKm - lastVisOdometerKm : 0;

                    lastVisOdometerKm = tmpOdometerKm;
                }
            }

            // Uses the entry's full duration to its end, not the part clamped to the day, printed
            // in whole hours with rounding; e.g. 5400 s prints "2".
            double engineHrs = (double) hos.calculateDurationToEnd().getStandardSeconds() / 3600;

            // Entries with zero duration to their end leave the duration cell blank; all others
            // print the clamped span.
            String durationStr = hos.calculateDurationToEnd().isEqual(Duration.ZERO) ? "" :
                    durationFormat.print(new Duration(start, end).toPeriod());

            String event = DeviceUtils.getLocalizedString(getAppContext(), hos.getEventType().getLabelKey(),
                    hos.getEventType().getLabel());

            // In ELD mode, an ELD entry that the driver edited, or whose status is not Active,
            // gets a blue asterisk. Any non-Active entry also gets "/" plus its status label.
            if (RegulationMode.ELD == regulationMode) {
                boolean isCertified = hos.getRecordStatus() == RecordStatus.Active;

                String asterisk = (hos.getRegulationMode() == RegulationMode.ELD && (hos.getDriverEdit() || !isCertified) ? "<font color='#0000EE'>*</font>" : "");

                event = asterisk + event + (isCertified ? "" : "/" + hos.getRecordStatus().getLabel());
            }

            rowHolder.durationTv.setText(durationStr);
            rowHolder.engineHoursTv.setText(isInterruption ? "" : String.format(Locale.getDefault(), "%.0f", engineHrs));
            rowHolder.engineHoursTv.setVisibility(regulationMode == RegulationMode.AOBRD ? View.GONE : View.VISIBLE);
            rowHolder.engineHoursBorder.setVisibility(regulationMode == RegulationMode.AOBRD ? View.GONE : View.VISIBLE);
            // Parsed as HTML so the asterisk's font colour renders.
            rowHolder.eventTypeTv.setText(Html.fromHtml(event));
            rowHolder.locationTv.setText(hos.getLocation());
            rowHolder.noteTv.setText(hos.getNote());
            rowHolder.noteTv.setVisibility(regulationMode == RegulationMode.AOBRD ? View.VISIBLE : View.GONE);
            rowHolder.odometerKmTv.setText(isInterruption ? "" : String.format(Locale.getDefault(), "%.0f", vvrOdometerKm));
            rowHolder.originTv.setText(hos.getRecordOrigin().name());
            rowHolder.originTv.setVisibility(regulationMode == RegulationMode.AOBRD ? View.GONE : View.VISIBLE);
            rowHolder.eventTimeTv.setText(TimeUtils.formatShortTime(start, DateFormat.is24HourFormat(getAppContext())));

            pdfDoc.addSection(historyRowVw);
        }

        pdfDoc.addSection(footer);
    }

    /**
     * Holds references to one inflated row's cells; it is also stored as the row view's tag.
     */
    private class HistoryRowHolder {

        TextView durationTv;
        TextView engineHoursTv;
        TextView eventTypeTv;
        TextView locationTv;
        TextView noteTv;
        TextView odometerKmTv;
        TextView originTv;
        TextView eventTimeTv;
        View engineHoursBorder;

        HistoryRowHolder(View convertView) {
            durationTv = convertView.findViewById(AppResources.ViewIds.historyDurationTv);
            engineHoursTv = convertView.findViewById(AppResources.ViewIds.historyEngineHoursTv);
            eventTypeTv = convertView.findViewById(AppResources.ViewIds.historyEventType);
            locationTv = convertView.findViewById(AppResources.ViewIds.historyLocationTv);
            noteTv = convertView.findViewById(AppResources.ViewIds.historyNoteTv);
            odometerKmTv = convertView.findViewById(AppResources.ViewIds.historyOdometerKmTv);
            originTv = convertView.findViewById(AppResources.ViewIds.historyOriginTv);
            eventTimeTv = convertView.findViewById(AppResources.ViewIds.historyEventTimeTv);
            engineHoursBorder = convertView.findViewById(AppResources.ViewIds.historyEngineHoursBorder);
        }
    }

    /**
     * Both blocks follow the history footer in page order.
     */
    private void addShippingAndMiles() {
        // Shipping docs section
        pdfDoc.addSection(shippingDocsView());

        // Miles driven today section
        pdfDoc.addSection(milesTodayView());
    }

    private View shippingDocsView() {
        View vwShippingDocs = getInflater().inflate(
                AppResources.Layout.hos_pdf_dl_shipping_docs_header, null
        );

        TextView tvShipDoc = vwShippingDocs.findViewById(AppResources.ViewIds.shippingDocsNumberTv);
        TextView tvCommodity = vwShippingDocs.findViewById(AppResources.ViewIds.shippingCommodityTv);
        TextView tvFrom = vwShippingDocs.findViewById(AppResources.ViewIds.fromTv);
        TextView tvTo = vwShippingDocs.findViewById(AppResources.ViewIds.toTv);

        String fromName = "";
        String toName = "";

        // With no entries, From and To stay empty. Otherwise they are the first and last entries'
        // locations, and only a null To is replaced with an empty string.
        if (hosEntries.size() > 0) {
            IDriverHos firstEntry = hosEntries.get(0);
            fromName = firstEntry.getLocation();

            IDriverHos lastEntry = hosEntries.get(hosEntries.size() - 1);
            toName = lastEntry.getLocation();

            if (toName == null) toName = "";
        }

        tvShipDoc.setText(daily.getShippingDocsManifestNo());
        tvCommodity.setText(daily.getShippingDocsShipperCommodity());
        tvFrom.setText(fromName);
        tvTo.setText(toName);

        return vwShippingDocs;
    }

    private View milesTodayView() {
        View vwMilesDriven = getInflater().inflate(
                AppResources.Layout.hos_pdf_dl_miles_driven_today,
                null
        );

        TextView tvName = vwMilesDriven.findViewById(AppResources.ViewIds.nameReportedTv);
        TextView tvCarrier = vwMilesDriven.findViewById(AppResources.ViewIds.carrierNameTv);
        TextView tvAddress = vwMilesDriven.findViewById(AppResources.ViewIds.mainCarrierAddressTv);
        ImageView ivSig = vwMilesDriven.findViewById(AppResources.ViewIds.driverSignatureIv);

        tvName.setText(daily.getDriverName());
        tvCarrier.setText(daily.getCarrier());
        tvAddress.setText(daily.getMainOfficeAddress());
        // The signature is decoded from the stored preference each time this block is built.
        ivSig.setImageBitmap(DeviceUtils.decodeSignature(getUserSession().getPreferences().getDriverSignature()));

        return vwMilesDriven;
    }

    /**
     * Filters the day's exceptions by the user's country: USA drops the Canadian ones and any
     * other country drops the USA ones. The rest print as comma-separated blue labels, wrapped
     * across horizontal rows. tvException stays visible only when no exception is left.
     */
    private void fillExceptions(ViewGroup content) {
        EnumSet<HosException> exceptions;

        if (getUserSession().getPreferences().getCountry() == Country.USA) {
            exceptions = HosException.withoutCanExceptions(daily.getExceptions());
        } else {
            exceptions = HosException.withoutUsaExceptions(daily.getExceptions());
        }

        LinearLayout lnExceptions = content.findViewById(AppResources.ViewIds.llExceptions);
        TextView tvExceptionLbl = content.findViewById(AppResources.ViewIds.tvExceptionLbl);
        TextView tvException = content.findViewById(AppResources.ViewIds.tvException);
        lnExceptions.removeAllViews();

        tvException.setVisibility(View.VISIBLE);
        LinearLayout ll = new LinearLayout(getAppContext());
        ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        ll.setOrientation(LinearLayout.HORIZONTAL);

        // Row capacity is the screen width minus the label's natural width; measure(0, 0) asks
        // each view for its unconstrained size.
        int width = getAppContext().getResources().getDisplayMetrics().widthPixels;

        tvExceptionLbl.measure(0, 0);
        boolean firstEntry = true;
        int lineWidth = width - tvExceptionLbl.getMeasuredWidth();
        // Running width of the current row: commas, label widths and each label's 5 px left
        // margin.
        int entryWidth = 0;

        for (HosException exception : exceptions) {
            TextView tv = new TextView(getAppContext());

            if (!firstEntry) {
                TextView comma = new TextView(getAppContext());
                comma.setTextSize(TypedValue.COMPLEX_UNIT_PX, getAppContext().getResources().getDimensionPixelSize(AppResources.Dimens.pdfTextSize_Small));
                comma.setTypeface(Typeface.SERIF);
                comma.setText(",");
                comma.measure(0, 0);
                entryWidth += comma.getMeasuredWidth();
                ll.addView(comma);
            }

            tv.setText(DeviceUtils.getLocalizedString(getAppContext(), exception.getSummaryKey(),
                    exception.getSummary()));

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(5, 0, 0, 0);
            tv.setLayoutParams(params);

            tv.setGravity(Gravity.CENTER);

            tv.setTextColor(ContextCompat.getColor(getAppContext(), AppResources.ColorIds.Blue));
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getAppContext().getResources().getDimensionPixelSize(AppResources.Dimens.pdfTextSize_Small));
            tv.setTypeface(Typeface.SERIF);
            tv.measure(0, 0);
            entryWidth += tv.getMeasuredWidth() + 5;

            // When the running width comes within 30 px of the line width, the current row is
            // committed and this label starts a new one. The comma added just before stays at the
            // end of the previous row. E.g. with a 500 px line, reaching 480 px breaks because 480
            // >= 470; the new row's width restarts at the label's width without its margin.
            if (entryWidth >= lineWidth - 30) {
                lnExceptions.addView(ll);
                ll = new LinearLayout(getAppContext());
                ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                ll.setOrientation(LinearLayout.HORIZONTAL);
                ll.addView(tv);
                entryWidth = tv.getMeasuredWidth();
            } else {
                ll.addView(tv);
            }

            tvException.setVisibility(View.GONE);
            firstEntry = false;
        }

        // The last row is always added, and stays empty when no exception is left.
        lnExceptions.addView(ll);
    }

}
