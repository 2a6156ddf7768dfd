/*
 * Serializes daily logs into an ISO-8859-1 XML document and returns it as a string. The document
 * holds a reports element with header tags, a driverDailyLogs list and an optional report section.
 * Callers construct it, call setEntries and optionally setReportSection, then buildXml; the
 * serializer and buffer are created once in the constructor. For each entry writeDailyLog writes
 * the day's summary fields and passes the kept events to writeDriverStatus, which can add a
 * cycle-reset row through writeCycleStatus. dayStart, dayEnd, lastRecordId and lastOdometer are
 * instance fields set per day and read by those helpers, so entries are written strictly one after
 * another.
 */
package com.solnonia.vtlib.form.pdf;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import com.crashlytics.android.Crashlytics;
import com.solnonia.hos.duration.TimeUtils;
import com.solnonia.model.IAsset;
import com.solnonia.model.IDriverDaily;
import com.solnonia.model.IDriverHistory;
import com.solnonia.model.IDriverHos;
import com.solnonia.model.IUserPreferences;
import com.solnonia.model.impl.Country;
import com.solnonia.model.impl.EventType;
import com.solnonia.model.impl.HosException;
import com.solnonia.model.impl.OdometerUnits;
import com.solnonia.model.impl.RecordStatus;
import com.solnonia.model.impl.RegulationMode;
import com.solnonia.vtlib.AppResources.DrawableIds;
import com.solnonia.vtlib.AppResources.StringResources;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.exception.ReportException;
import com.solnonia.vtlib.json.adapter.XmlHelper;
import com.solnonia.vtlib.logging2.FileLogger;
import com.solnonia.vtlib.model.IHosAlgorithm;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.util.AssetManager;
import com.solnonia.vtlib.util.DailyLogManager;
import com.solnonia.vtlib.util.DeviceUtils;
import com.solnonia.vtlib.util.FileUtils2;
import com.solnonia.vtlib.util.HosAccountProperties;
import com.solnonia.vtlib.util.HosTimeUtils;
import com.solnonia.vtlib.util.LogReportUtils;

import java8.util.stream.StreamSupport;
import java8.util.stream.Collectors;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.Interval;
import org.joda.time.format.PeriodFormatter;
import org.joda.time.format.PeriodFormatterBuilder;
import org.xmlpull.v1.XmlSerializer;

class PdfXmlWriter {
    /**
     * A null namespace leaves every tag unqualified in XmlSerializer.
     */
    private static final String namespace = null;

    private final String accountToken;
    private final String copyright;
    private final AssetManager assetUtil;

    private DailyLogManager dailyLogManager;

    /**
     * Prints a duration as zero-padded hours and minutes; for example 1 hour 5 minutes becomes 01h
     * 05m, and zero fields still print as 00.
     */
    private PeriodFormatter durationFormatter;

    private final Resources resources;
    private final boolean use24Hour;
    /**
     * Read once from preferences; selects the cycle and drive-limit rules for every entry.
     */
    private final Country country;

    private final ByteArrayOutputStream buffer;
    private final XmlSerializer serializer;
    private final IUserPreferences preferences;
    /**
     * Used here only to supply the ELD identifier.
     */
    private final HosAccountProperties eldIdProvider;

    private final RegulationMode regulationMode;

    private final IUserSession session;

    private XmlReportWriter reportSection;

    /**
     * Bounds of the day being written, set at the start of writeDailyLog; writeDriverStatus clips
     * each event to them and tests cycle resets against them.
     */
    private DateTime dayStart;
    private DateTime dayEnd;

    /**
     * Running state for AOBRD odometer deltas across consecutive status rows; reset at the start
     * of each day.
     */
    private long lastRecordId;
    private double lastOdometer;

    /**
     * Empty by default, so buildXml without setEntries writes an empty driverDailyLogs element.
     */
    private List<CertifiedLogFragment.DailyLogEntry> entries = new ArrayList<>();

    PdfXmlWriter(
        HosAccountProperties eldIdProvider,
        String accountToken,
        String copyright,
        DailyLogManager dailyLogManager,
        AssetManager assetUtil,
        boolean use24HourSetting,
        Context ctx,
        IUserSession session
    ) {
        this.durationFormatter = new PeriodFormatterBuilder()
            .printZeroAlways().minimumPrintedDigits(2).appendHours().appendSuffix("h ")
            .printZeroAlways().minimumPrintedDigits(2).appendMinutes().appendSuffix("m").toFormatter();
        this.eldIdProvider = eldIdProvider;
        this.accountToken = accountToken;
        this.copyright = copyright;
        this.dailyLogManager = dailyLogManager;
        this.assetUtil = assetUtil;
        this.use24Hour = use24HourSetting;
        this.resources = ctx.getResources();
        this.session = session;

        this.buffer = new ByteArrayOutputStream();
        this.serializer = Xml.newSerializer();

        // Preferences and country are captured at construction and used for every entry.
        this.preferences = session.getPreferences();
        this.country = preferences.getCountry();

        // Regulation mode comes from the application's current asset at construction and decides
        // odometer formatting for every entry and row.
        this.regulationMode = VtApplication.getComponent(ctx).getCurrentAsset().getRegulationModeValue();
    }

    PdfXmlWriter setEntries(List<CertifiedLogFragment.DailyLogEntry> dailyLogEntries) {
        this.entries = dailyLogEntries;
        return this;
    }

    PdfXmlWriter setReportSection(XmlReportWriter reportSection) {
        this.reportSection = reportSection;
        return this;
    }

    /**
     * Returns the whole document, or null if serialization throws an IOException, after logging it
     * to the file log and Crashlytics.
     */
    public String buildXml() {
        try {
            // The same encoding is given to setOutput, the XML declaration and the final toString,
            // so the declared and actual encodings match.
            serializer.setOutput(buffer, "ISO-8859-1");
            serializer.startDocument("ISO-8859-1", false);

            serializer.startTag(namespace, "reports");

            writeHeader(accountToken);
            writeDailyLogs();

            // The report section goes last inside reports, after all daily logs.
            if(reportSection != null) {
                reportSection.serializeTo(serializer, true);
            }

            serializer.endTag(namespace, "reports");
            serializer.endDocument();

            // Pushes any output still held by the serializer into buffer before it is read.
            serializer.flush();

            return buffer.toString("ISO-8859-1");
        } catch (IOException e) {
            Log.e("PdfDTXmlSerializer", "Error serializing pdf logs.", e);
            FileLogger.logException(e);
            final ReportException exception = new ReportException("PdfDTXmlSerializer: Error serializing pdf logs.", e);
            Crashlytics.logException(exception);
            return null;
        } finally {
            // Runs on success and failure alike; closing a ByteArrayOutputStream has no effect on
            // a string already read from it.
            FileUtils2.closeQuietly(buffer);
        }
    }

    private void writeHeader(String accountToken) throws IOException {
        XmlHelper.writeTag(serializer, "copyright", copyright, namespace);
        XmlHelper.writeTag(serializer, "accountToken", accountToken, namespace);
        XmlHelper.writeTag(serializer, "logo", ReportUploader.toBase64Png(BitmapFactory.decodeResource(
            resources, DrawableIds.ic_logo_large), false), namespace);
    }

    private void writeDailyLogs() throws IOException {
        serializer.startTag(namespace, "driverDailyLogs");
        for(CertifiedLogFragment.DailyLogEntry entry : entries) {
            writeDailyLog(entry);
        }
        serializer.endTag(namespace, "driverDailyLogs");
    }

    /**
     * Writes one driverDailyLog element: header fields, one driverstatus row per kept event, ELD
     * and device fields, shift time and the recap. It sets dayStart and dayEnd and resets
     * lastOdometer and lastRecordId before any row is written.
     */
    private void writeDailyLog(CertifiedLogFragment.DailyLogEntry entry) throws IOException {
        serializer.startTag(namespace, "driverDailyLog");

        IDriverDaily daily = entry.getDaily();

        dayStart = daily.getStartDateTime();
        dayEnd = dayStart.plusDays(1);
        List<IDriverHos> events = entry.getEvents();


        OdometerUnits distUnit = preferences.getOdometerUnits();
        // One line per odometer range, joined with newlines.
        StringBuilder distance = new StringBuilder();

        long miles = 0;
        long milesToday = 0;

        // Each log segment gives odometer ranges in kilometres; milesToday adds up their deltas in
        // the preferred unit through LogReportUtils.
        for(LogReportUtils.LogSegment segment : LogReportUtils.buildLogSegments(session, daily)) {

            List<double[]> segmentPair = segment.getOdometerRanges();

            milesToday += LogReportUtils.sumOdometerDelta(segmentPair, distUnit);

            for (double[] pair : segmentPair) {
                double km1 = pair[0];
                double km2 = pair[1];

                // Both ends are converted and rounded separately. Example with kilometres
                // preferred and a range of 100.4 to 250.6: ELD mode prints 100 - 251, while AOBRD
                // mode prints only the difference 151.
                miles = Math.round(DeviceUtils.convertDistance(km1, OdometerUnits.KILOMETERS, distUnit));
                long miles2 = Math.round(DeviceUtils.convertDistance(km2, OdometerUnits.KILOMETERS, distUnit));

                if (distance.length() > 0) {
                    distance.append("\n");
                }

                if (regulationMode == RegulationMode.AOBRD) {
                    distance.append(String.format(Locale.getDefault(), "%,d", miles2 - miles));
                } else {
                    distance.append(String.format(Locale.getDefault(), "%,d - %,d", miles, miles2));
                }
            }
        }

        // Asset number without a leading minus sign; empty for the default asset.

        IAsset asset = assetUtil.getAssignedAsset(session);

        String imeiNo = asset.getVin();
        if (imeiNo.startsWith("-")) imeiNo = imeiNo.substring(1);

        if (asset.equals(AssetManager.defaultAsset))
            imeiNo = "";

        String startLoc = "";
        String endLoc = "";

        // Trip start and end locations come from the first and last events; only the end location
        // is replaced by an empty string when null.
        if (events.size() > 0) {
            startLoc = events.get(0).getLocation();
            endLoc = events.get(events.size() - 1).getLocation();
            if (endLoc == null) {
                endLoc = "";
            }
        }

        // Carrier, co-driver and address fields are written only when non-null.
        if (daily.getCarrier() != null)
            XmlHelper.writeTag(serializer, "carrier", daily.getCarrier(), namespace);

        if (daily.getCarrierUsDotNumber() != null)
            XmlHelper.writeTag(serializer, "carrierDotNumber", daily.getCarrierUsDotNumber(), namespace);

        XmlHelper.writeTag(serializer, "chart", entry.getChartImage(), namespace);

        if (daily.getCoDriverName() != null)
            XmlHelper.writeTag(serializer, "coDriverName", daily.getCoDriverName(), namespace);

        XmlHelper.writeTag(serializer, "cycle", daily.getCycle(country).name(), namespace);
        XmlHelper.writeTag(serializer, "dateTime", daily.getLogDate().toString(), namespace);
        XmlHelper.writeTag(serializer, "driverDailyId", String.valueOf(daily.getLocalId()), namespace);
        XmlHelper.writeTag(serializer, "driverEmail", daily.getDriverEmail(), namespace);
        XmlHelper.writeTag(serializer, "driverName", daily.getDriverName(), namespace);
        XmlHelper.writeTag(serializer, "driverSignature", preferences.getDriverSignature(), namespace);
        // Exception summaries joined with comma and space; a day without exceptions gives an empty
        // tag.
        XmlHelper.writeTag(serializer, "exceptions", StreamSupport
            .stream(daily.getExceptions())
            .map(HosException::getSummary)
            .collect(Collectors.joining(", ")),
            namespace
        );
        XmlHelper.writeTag(serializer, "startEndOdometer", distance.toString(), namespace);
        // Total distance with locale grouping, followed by the unit's label.
        XmlHelper.writeTag(serializer, "milesToday",
            String.format(Locale.getDefault(),
                "%,d %s", milesToday, distUnit.getLabel()),
            namespace
        );
        XmlHelper.writeTag(serializer, "odometerUnit", distUnit.getLabel(), namespace);

        XmlHelper.writeTag(serializer, "imeNo", imeiNo, namespace);

        // trailerId and trailersUsed both receive the same joined trailer list.
        XmlHelper.writeTag(serializer, "trailerId", TextUtils.join(", ", daily.getListOfTrailersUsed()), namespace);
        XmlHelper.writeTag(serializer, "trailersUsed", TextUtils.join(", ", daily.getListOfTrailersUsed()), namespace);
        XmlHelper.writeTag(serializer, "truckId", daily.getVehicleId(), namespace);
        XmlHelper.writeTag(serializer, "trucksUsed", TextUtils.join(", ", daily.getListOfVehiclesUsed()), namespace);

        if (daily.getHomeTerminalAddress() != null)
            XmlHelper.writeTag(serializer, "homeAddress", daily.getHomeTerminalAddress(), namespace);

        if (daily.getMainOfficeAddress() != null)
            XmlHelper.writeTag(serializer, "mainAddress", daily.getMainOfficeAddress(), namespace);

        if (daily.getShippingDocsManifestNo() != null)
            XmlHelper.writeTag(serializer, "manifest", daily.getShippingDocsManifestNo(), namespace);

        if (daily.getShippingDocsShipperCommodity() != null)
            XmlHelper.writeTag(serializer, "shipper", daily.getShippingDocsShipperCommodity(), namespace);

        XmlHelper.writeTag(serializer, "from", startLoc, namespace);
        XmlHelper.writeTag(serializer, "to", endLoc, namespace);
        // Start time of the log day as six digits in HHmmss form.
        XmlHelper.writeTag(serializer, "startHourOfDay", daily.getStartTimeOfDay().toString("HHmmss"),
            namespace);


        // Reset per day so AOBRD odometer deltas never carry over from the previous entry's last
        // event.
        lastOdometer = 0.0;
        lastRecordId = -1;
        for (int i=0; i<events.size(); i++) {

            IDriverHos DRecord = events.get(i);

            // AOBRD-mode records whose status is not Active are left out; ELD-mode records are
            // printed whatever their status.
            if(RegulationMode.AOBRD == DRecord.getRegulationMode() && DRecord.getRecordStatus() != RecordStatus.Active) {
                continue;
            }

            // Skip a driving event that began before this day when an inter-segment follows it.
            if(DRecord.getEventTime().isBefore(dayStart) && DRecord.getEventType() == EventType.Driving
                && i + 1 < events.size() && (
                events.get(i + 1).getEventType() == EventType.Inter
                    || events.get(i + 1).getEventType() == EventType.InterRP
            )) {
                continue;
            }
            writeDriverStatus(DRecord, daily);
        }

        // Co-driver ids and truck VINs are collected as sets and joined with comma and space
        // below.
        Set<String> coDriverIds = DailyLogManager.collectHistoryEntries(session, daily);
        Set<String> truckVins   = DailyLogManager.collectSortedHistoryCodes(session, daily);

        StringBuilder engineHours = new StringBuilder();
        List<Duration[]> engineLogs = LogReportUtils.getDurationPairs(session, daily);

        // Each pair of engine-hour readings becomes a start - end line with one decimal; for
        // example 4500 and 9000 seconds print as 1.3 - 2.5.
        for(Duration[] engineLog : engineLogs) {
            double hours1 = engineLog[0].getStandardSeconds() / 3600.0;
            double hours2 = engineLog[1].getStandardSeconds() / 3600.0;

            if(engineHours.length() > 0) {
                engineHours.append("\n");
            }

            engineHours.append(String.format(Locale.getDefault(), "%,.1f - %,.1f", hours1, hours2));
        }

        // Diagnostic and malfunction indicators come from the last event in the list only; with no
        // events both are written as false.
        IDriverHistory historyRecord = events.size() > 0 ? events.get(events.size() - 1) : null;

        boolean udProduced = dailyLogManager.hasUnidentifiedDriving(daily);

        String eldDeviceId = eldIdProvider.getEldIdentifier();

        XmlHelper.writeTag(serializer, "modeEldOrAobrd", regulationMode.name(), namespace);
        XmlHelper.writeTag(serializer, "coDriverId", TextUtils.join(", ", coDriverIds), namespace);
        XmlHelper.writeTag(serializer, "currentLocation", DeviceUtils.getCurrentLocation(), namespace);
        XmlHelper.writeTag(serializer, "dataDiagnosticIndicators", historyRecord != null && historyRecord.getDiagnosticIndicator(), namespace);
        // dateCertified records when this XML was generated, not a stored certification time.
        XmlHelper.writeTag(serializer, "dateCertified", DateTime.now().toString(), namespace);
        XmlHelper.writeTag(serializer, "driverId", daily.getUserName(), namespace);
        XmlHelper.writeTag(serializer, "driverLicenseNumber", preferences.getCdlNumber(), namespace);
        XmlHelper.writeTag(serializer, "driverLicenseState", preferences.getCdlIssuingState(), namespace);
        XmlHelper.writeTag(serializer, "eldId", eldDeviceId, namespace);
        XmlHelper.writeTag(serializer, "eldMalfunctionIndicators", historyRecord != null && historyRecord.getMalfunctionIndicator(), namespace);
        XmlHelper.writeTag(serializer, "eldManufacturer", resources.getString(StringResources.hos_eld_manufacturer), namespace);
        XmlHelper.writeTag(serializer, "exemptDriverStatus", preferences.getExemptDriver(), namespace);
        XmlHelper.writeTag(serializer, "startEndEngineHours", engineHours.toString(), namespace);
        XmlHelper.writeTag(serializer, "timeZone", preferences.getHomeTerminalTimeZone().toString(), namespace);
        // Offset of the home terminal zone at the current instant, printed in the form -05:00.
        XmlHelper.writeTag(serializer, "timeZoneOffset", DateTime.now(preferences.getHomeTerminalTimeZone()).toString("ZZ"), namespace);
        XmlHelper.writeTag(serializer, "truckTractorVin", TextUtils.join(", ", truckVins), namespace);
        XmlHelper.writeTag(serializer, "unidentifiedDriverRecords", udProduced, namespace);
        // Shift time and the A and B recap values come from the HOS algorithm for the day starting
        // at the daily record's start; recap C is always written empty.
        ShiftSummary shiftSummary = computeShiftSummary(daily);

        XmlHelper.writeTag(serializer, "shiftTime",
            TimeUtils.formatDurationHoursMinutes(shiftSummary.shiftLength),
            namespace
        );

        serializer.startTag(namespace, "recap");
            XmlHelper.writeTag(serializer, "A",
                TimeUtils.formatDurationHoursMinutes(shiftSummary.recapA),
                namespace
            );
            XmlHelper.writeTag(serializer, "B",
                    TimeUtils.formatDurationHoursMinutes(shiftSummary.recapB),
                    namespace
            );
            XmlHelper.writeTag(serializer, "C", "", namespace);
        serializer.endTag(namespace, "recap");

        serializer.endTag(namespace, "driverDailyLog");
    }


    /**
     * Writes one driverstatus row for the event clipped to the day, then a cycle-reset row if the
     * event's cycle reset falls inside the day.
     */
    private void writeDriverStatus(IDriverHos hos, IDriverDaily daily) throws IOException {
        serializer.startTag(namespace, "driverstatus");

        // Clipping example: for a day starting at 00:00, an event running from 22:00 the previous
        // day to 02:00 is shown at 00:00 with a duration of 02h 00m.
        DateTime start = TimeUtils.laterOf(dayStart, hos.getEventTime());
        DateTime end = TimeUtils.earlierOf(dayEnd, hos.getEndTimestamp());

        String durationMinutesStr = "";

        // An event with zero duration to its end gets an empty duration instead of 00h 00m.
        if (hos.calculateDurationToEnd().isEqual(Duration.ZERO)) {
            durationMinutesStr = "";

        } else {
            Duration duration = new Duration(start, end);

            durationMinutesStr = durationFormatter.print(duration.toPeriod());
        }

        // Personal-conveyance events whose type code is not 6 print blank engine hours and
        // odometer.
        boolean driverEdited = hos.isPersonalConveyance() && hos.getEventType().getType() != 6;

        double odometerKm = hos.getOdometerKm();
        double odometerPreferred = DeviceUtils.convertDistance(odometerKm, OdometerUnits.KILOMETERS, preferences.getOdometerUnits());

        // In AOBRD mode the odometer column shows the distance since the previous reading of the same record id.
        if(regulationMode == RegulationMode.AOBRD) {
            // A different vehicle id, or an event without one, restarts the delta chain so the
            // next nonzero reading prints 0.
            if(hos.getVehicleAssetId() == null) {
                lastRecordId = -1;
                lastOdometer = 0;
            } else if(hos.getVehicleAssetId() != lastRecordId) {
                lastRecordId = hos.getVehicleAssetId();
                lastOdometer = 0;
            }

            // Example in AOBRD mode for one vehicle, in kilometres: readings 1000, 0 and 1030
            // print 0, 0 and 30. The first nonzero reading only seeds lastOdometer, and a zero
            // reading prints 0 without changing it.
            if(hos.getOdometerKm() != 0) {
                double delta = lastOdometer != 0 ? odometerPreferred - lastOdometer : 0;
                lastOdometer = odometerPreferred;
                odometerPreferred = delta;
            }
        }

        double engineHoursRaw = hos.getEngineHours().getStandardSeconds() / 3600.0;

        XmlHelper.writeTag(serializer, "driverEdited", hos.getDriverEdit(), namespace);
        XmlHelper.writeTag(serializer, "duration", durationMinutesStr, namespace);
        // %.0f rounds engine hours to whole hours.
        XmlHelper.writeTag(serializer, "engineHours",
                driverEdited ? "" : String.format(Locale.getDefault(), "%.0f", engineHoursRaw),
                namespace
        );
        XmlHelper.writeTag(serializer, "location", hos.getLocation(), namespace);
        XmlHelper.writeTag(serializer, "note", hos.getNote(), namespace);
        XmlHelper.writeTag(serializer, "odometer",
            driverEdited ? "" : String.format(Locale.getDefault(), "%.0f", odometerPreferred),
            namespace
        );
        XmlHelper.writeTag(serializer, "origin", hos.getRecordOrigin().name(), namespace);
        XmlHelper.writeTag(serializer, "recordStatus", hos.getRecordStatus().getLabel(), namespace);
        XmlHelper.writeTag(serializer, "regulationMode", hos.getRegulationMode().name(), namespace);
        XmlHelper.writeTag(serializer, "status", hos.getEventType().getLabel(), namespace);
        // time shows the clipped start, while timestamp keeps the original event time.
        XmlHelper.writeTag(serializer, "time",
            TimeUtils.formatShortTime(start, use24Hour),
            namespace);

        XmlHelper.writeTag(serializer, "timestamp", hos.getEventTime().toString(), namespace);

        serializer.endTag(namespace, "driverstatus");

        // A cycle-reset row is added only when the reset lies in the half-open range from dayStart
        // to dayEnd, since Interval.contains excludes its end.
        DateTime cycleTime = hos.getCalc().getCycleResetTimestamp();
        boolean showCycleTime = cycleTime != null && new Interval(dayStart, dayEnd).contains(cycleTime);

        if (showCycleTime) {
            writeCycleStatus(hos, daily);
        }
    }

    /**
     * Writes an extra driverstatus row at the reset time marked USED or NOT USED. Its duration tag
     * holds the drive-limit extension hours as a bare number rather than a formatted duration, and
     * its note repeats that number with the cycle text.
     */
    private void writeCycleStatus(IDriverHos status,
                                         IDriverDaily currentDlRecord) throws IOException {
        String time = TimeUtils.formatShortTime(status.getCalc().getCycleResetTimestamp(), use24Hour);
        String cycleResetStatus = status.getUseCycleReset() ? "USED" : "NOT USED";

        // getStandardHours truncates, so an extension of 34.5 hours is written as 34.
        long cycleHours = currentDlRecord.getDriveLimits(country).getExtensionHours()
            .getStandardHours();

        String durationMinutes = String.valueOf(cycleHours);
        String note = cycleHours + " " + resources.getString(StringResources.dl_cycle_text);

        serializer.startTag(namespace, "driverstatus");
        XmlHelper.writeTag(serializer, "time", time, namespace);
        XmlHelper.writeTag(serializer, "duration", durationMinutes, namespace);
        XmlHelper.writeTag(serializer, "driverEdited", false, namespace);
        XmlHelper.writeTag(serializer, "status", cycleResetStatus, namespace);
        XmlHelper.writeTag(serializer, "location", "", namespace);
        XmlHelper.writeTag(serializer, "note", note, namespace);
        serializer.endTag(namespace, "driverstatus");
    }

    private ShiftSummary computeShiftSummary(IDriverDaily daily) {
        DateTime start = daily.getStartDateTime();
        return new ShiftSummary(start);
    }

    /**
     * Computes all three durations once in the constructor from the session's HOS algorithm: total
     * usage from the day start to one day later, plus the used and remaining durations at that
     * later time.
     */
    private class ShiftSummary {
        final Duration shiftLength;
        final Duration recapA;
        final Duration recapB;

        ShiftSummary(DateTime time) {
            IHosAlgorithm hosAlgorithm = session.getHosAlgorithm();

            shiftLength = HosTimeUtils.getTotalHosUsage(
                hosAlgorithm,
                time,
                time.plusDays(1)
            );

            recapA = HosTimeUtils.getUsedDuration(
                hosAlgorithm,
                time.plusDays(1));

            recapB = HosTimeUtils.getLeftDuration(
                hosAlgorithm,
                time.plusDays(1)
            );
        }
    }
}
