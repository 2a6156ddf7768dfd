/*
 * Builds a comma-separated text export of one driver's records from an EldDataSource: a multi-line
 * file header, user and vehicle lists, then event sections that each pick records by event type,
 * closed by an End of File line carrying a file-wide check value. The constructor sorts the
 * source's driver and unidentified record lists newest first, and later sections rely on that
 * order. Each record line ends with its own check byte, and the sum of those values across
 * sections feeds the end-of-file value. writeUserList and writeCmvList must run before the event
 * sections because they fill the two id-to-record-number maps that event lines refer to.
 */
package com.solnonia.eldexport;

import com.solnonia.hos.constants.HosConstants;
import com.solnonia.logformat.LogChecksum;
import com.solnonia.logformat.LogFormat;
import com.solnonia.model.IAsset;
import com.solnonia.model.IDriverHistory;
import com.solnonia.model.IDriverHos;
import com.solnonia.model.IUser;
import com.solnonia.model.impl.EventType;
import com.solnonia.model.impl.RecordOrigin;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.joda.time.Duration;

public class EldFileWriter {

    private final EldDataSource source;
    private final LogChecksum checksum;
    /**
     * Maps a user's getServerId to its 1-based row in the User List; filled by writeUserList and
     * read by the event sections, which fall back to 1 when an id is absent.
     */
    private final Map<Long, Integer> userIndexById;
    /**
     * Maps an asset's getLocalId to its 1-based row in the CMV List, which is also its index plus
     * one in getAssets; writeEnginePower depends on that to fetch the asset back.
     */
    private Map<Long, Integer> assetIndexById;
    /**
     * One buffer for the whole file; render empties it first, and every write method appends to
     * it.
     */
    private StringBuilder output;
    /**
     * Stays null until writeEndOfFile runs, which lets checksum() tell whether a render has
     * happened.
     */
    private String fileChecksum;

    public EldFileWriter(EldDataSource source) {
        this.checksum = new LogChecksum();
        this.userIndexById = new HashMap<>();
        this.assetIndexById = new HashMap<>();
        this.output = new StringBuilder();
        this.source = source;

        // Sort, most recent first
        Comparator<IDriverHistory> comparator = (l, r) -> {
            // Arguments are swapped (r before l) on every key, so each key sorts descending; equal
            // event times fall back to valid begin time, then to reversed EventType order.
            int rv = r.getEventTime().compareTo(l.getEventTime());
            if (rv != 0) {
                return rv;
            }

            rv = r.getValidBeginTime().compareTo(l.getValidBeginTime());
            if (rv != 0) {
                return rv;
            }

            rv = r.getEventType().compareTo(l.getEventType());

            return rv;
        };

        // Sorted in place once, here; the header takes records.get(0) as the newest record and the
        // unidentified section scans forward for older power-on records, both relying on the
        // getters returning these same sorted lists.
        Collections.sort(source.getDriverRecords(), comparator);
        Collections.sort(source.getUnidentifiedRecords(), comparator);
    }

    public void writeTo(OutputStream os) throws IOException {
        // US-ASCII is the only encoding used; the encoder replaces characters it cannot map rather
        // than failing.
        final Charset charset = Charset.forName("US-ASCII");
        final Writer writer = new BufferedWriter(new OutputStreamWriter(os, charset));

        writer.write(render());
        writer.flush();
        // Closing the wrapping writer also closes the caller's stream, so os cannot be written to
        // afterwards.
        writer.close();
    }

    /**
     * output is cleared before each render, so every render or writeTo call holds the file once.
     * Use one instance per file.
     */
    public String render() {
        output.setLength(0);
        // Re-rendering rewrites the index maps; ids seen before are overwritten with the same
        // numbers, so repeated renders give the same text.
        writeSections();
        return output.toString();
    }

    private void writeSections() {
        // Section order is fixed: the user and CMV lists fill the maps that the event,
        // certification, malfunction, power and unidentified sections read. Title rows from
        // writeRow add nothing to this sum.
        int checksum = 0;
        checksum += writeFileHeader();
        checksum += writeUserList();
        checksum += writeCmvList();
        checksum += writeEventList();
        checksum += writeAnnotations();
        checksum += writeCertifications();
        checksum += writeMalfunctions();
        checksum += writeLoginLogout();
        checksum += writeEnginePower();
        checksum += writeUnidentifiedDrivers();

        // The sum covers every record line of every section, header lines included, but neither
        // the title rows nor the End of File line itself.
        writeEndOfFile(checksum);
    }

    private int writeFileHeader() {
        int checksum = 0;

        final List<IDriverHos> records = source.getDriverRecords();

        writeRow(new String[]{"ELD File Header Segment:"});
        // A non-null suffix is trimmed and joined with ", "; sanitize later turns that comma into
        // ";", so last name L with suffix " Jr " is written as "L; Jr".
        String registrantName = source.getDriverLastName() + (source.getDriverNameSuffix() == null ? "" : (", " + source.getDriverNameSuffix().trim()));
        String[] columns = {
                registrantName, source.getDriverFirstName(), source.getDriverUsername(), source.getLicenseState(), source.getLicenseNumber(),
        };
        {
            // Every record line follows this pattern: fields from writeRecord, a comma, the line's
            // check value in hex, then a bare carriage return; the same value is added to the
            // section total.
            final int lineChecksum = writeRecord(columns);
            checksum += lineChecksum;
            output.append(",");
            appendNumber(lineChecksum);
            output.append("\r");
        }

        // This takes the first co-driver id from the most recent record that has any, or -1 if
        // none has. It is matched against getServerId, the same key userIndexById uses. With no
        // match, the three fields are written empty.
        long drivenAuthor = -1L;
        for (IDriverHos record : records) {
            if (record.getCoDriverUserIds() != null && record.getCoDriverUserIds().size() > 0) {
                drivenAuthor = record.getCoDriverUserIds().get(0);
                break;
            }
        }

        String email = "";
        String first = "";
        String last = "";

        // The first user whose server id matches wins; with drivenAuthor left at -1, a match
        // happens only if some user has server id -1.
        for (IUser user : source.getUsers()) {
            if (user.getServerId() == drivenAuthor) {
                email = user.getEmail();
                first = user.getFirstName();
                last = user.getLastName();
                break;
            }
        }

        final String[] user = {last, first, email};
        {
            final int lineChecksum = writeRecord(user);
            checksum += lineChecksum;
            output.append(",");
            appendNumber(lineChecksum);
            output.append("\r");
        }

        StringBuilder models = new StringBuilder();
        // Trailer numbers are joined with single spaces, and "None" entries are skipped. ["None",
        // "A", "None"] builds "A".
        for (String model : source.getTrailerNumbers()) {
            if (models.length() != 0 && !model.equals("None")) {
                models.append(" ");
            }

            if (!model.equals("None"))
                models.append(model);
        }

        // The power unit number goes through truncateToTen, and the joined trailer list is
        // trimmed.
        final String[] eldDetails = {
                LogFormat.truncateToTen(source.getPowerUnitNumber()), source.getVin(), models.toString().trim()
        };
        {
            final int lineChecksum = writeRecord(eldDetails);
            checksum += lineChecksum;
            output.append(",");
            appendNumber(lineChecksum);
            output.append("\r");
        }

        // The offset is taken at the current instant, not at the period start, and toHours drops
        // the remainder toward zero: -19,800,000 ms (-5.5 h) becomes -5.
        long offsetMillis = source.getTimeZone().getOffset(DateTime.now());
        long offsetHours = TimeUnit.MILLISECONDS.toHours(offsetMillis);
        String offset = LogFormat.formatTwoDigits(offsetHours);

        final String[] metadataLine = {
                source.getUsdotNumber(), source.getCarrierName(), source.getMultiDayBasis(),
                source.getPeriodStartTime().toString("HHmmss"), offset
        };
        {
            final int lineChecksum = writeRecord(metadataLine);
            checksum += lineChecksum;
            output.append(",");
            appendNumber(lineChecksum);
            output.append("\r");
        }

        final String[] role = {source.getShippingDocumentNumber(), LogFormat.formatEFlag(source.getExemptDriverConfiguration())};
        {
            final int lineChecksum = writeRecord(role);
            checksum += lineChecksum;
            output.append(",");
            appendNumber(lineChecksum);
            output.append("\r");
        }

        Duration maxDrivAvailHrsWorkHrs = Duration.ZERO;
        double totalMileageOdometer = 0;
        String latitude, longitude = "";
        // Thanks to the constructor's sort, index 0 is the newest record; with no records the
        // latitude and longitude fields are written empty.
        IDriverHos newestRec = records.size() > 0 ? records.get(0) : null;

        {
            latitude = newestRec != null ? LogFormat.formatCoordinate(newestRec.getLatitude(), newestRec.isPersonalConveyance()) : "";
            longitude = newestRec != null ? LogFormat.formatCoordinate(newestRec.getLongitude(), newestRec.isPersonalConveyance()) : "";
        }

        // The newest record with a defined event time that passes the same type filter as
        // writeEventList (duty status other than Remark, or type 2 or 3) supplies engine hours and
        // odometer; if none qualifies both stay zero.
        for (IDriverHistory record : records) {
            if (!record.getEventTime().isEqual(HosConstants.UNDEFINED_TIME) && (record.getEventType().getType() == 1 && record.getEventType() != EventType.Remark
                    || record.getEventType().getType() == 2
                    || record.getEventType().getType() == 3)) {
                maxDrivAvailHrsWorkHrs = record.getEngineHours();
                totalMileageOdometer = record.getOdometerKm();
                break;
            }
        }

        // ELD Date and Time
        final String[] eldTime = {
                source.getCurrentDateTime().withZone(source.getTimeZone()).toString("MMddyy"),
                source.getCurrentDateTime().withZone(source.getTimeZone()).toString("HHmmss"),
                latitude,
                longitude,
                LogFormat.formatMilesCapped(totalMileageOdometer, false),
                LogFormat.formatHoursCapped(maxDrivAvailHrsWorkHrs, false)
        };
        {
            // The current date and time are shifted into the source's time zone before formatting,
            // as every event time in the file is, except certification dates.
            final int lineChecksum = writeRecord(eldTime);
            checksum += lineChecksum;
            output.append(",");
            appendNumber(lineChecksum);
            output.append("\r");
        }

        // Only the output file comment goes through truncateToWords; the registration id, ELD
        // identifier and authentication value are written as given, apart from sanitize.
        final String[] result = {
                source.getRegistrationId(), source.getEldIdentifier(), source.getAuthenticationValue(), LogFormat.truncateToWords(source.getOutputFileComment())
        };
        {
            final int lineChecksum = writeRecord(result);
            checksum += lineChecksum;
            output.append(",");
            appendNumber(lineChecksum);
            output.append("\r");
        }

        return checksum;
    }

    private int writeUserList() {
        writeRow(new String[]{"User List:"});

        // Record numbers start at 1. A later user with the same getServerId value overwrites the
        // earlier index.
        int recNum = 0;
        int checksum = 0;

        // Rows are numbered in getUsers order, starting at 1.
        for (IUser user : source.getUsers()) {
            final String[] cols = {
                    String.valueOf(++recNum),
                    LogFormat.formatDriverType(user.getPermissions()),
                    user.getLastName(),
                    user.getFirstName(),
            };
            final int lineChecksum = writeRecord(cols);
            checksum += lineChecksum;
            output.append(",");
            appendNumber(lineChecksum);
            output.append("\r");
            // Save off the rec number for later.
            userIndexById.put(user.getServerId(), recNum);
        }
        return checksum;
    }

    private int writeCmvList() {
        writeRow(new String[]{"CMV List:"});

        int recNum = 0;
        int checksum = 0;

        // Rows are numbered 1, 2, 3… in getAssets order, so row n is getAssets().get(n - 1), which
        // writeEnginePower relies on.
        for (IAsset asset : source.getAssets()) {
            final String[] cols = {
                    String.valueOf(++recNum),
                    LogFormat.truncateToTen(asset.getName()),
                    asset.getVin(),
            };
            final int lineChecksum = writeRecord(cols);
            checksum += lineChecksum;
            output.append(",");
            appendNumber(lineChecksum);
            output.append("\r");
            // Assets are keyed by getLocalId. On duplicate keys the last asset's number wins.
            assetIndexById.put(asset.getLocalId(), recNum);
        }
        return checksum;
    }

    private int writeEventList() {
        // Type numbers compared against EventType.getType(); the same values appear as literals in
        // writeFileHeader and writeAnnotations.
        final int eventCodeDutyStatus = 1;
        final int eventCodeIntermediate = 2;
        final int eventCodeDateChange = 3;

        String[] fields;
        writeRow(new String[]{"ELD Event List:"});
        int checksum = 0;

        List<IDriverHos> records = source.getDriverRecords();

        for (IDriverHos record : records) {
            // ignore records at the epoch
            if (record.getEventTime().isEqual(HosConstants.UNDEFINED_TIME)) {
                continue;
            }

            // && binds tighter than ||, so this reads as (duty status and not Remark) or
            // intermediate or date change.
            if (record.getEventType().getType() == eventCodeDutyStatus && record.getEventType() != EventType.Remark
                    || record.getEventType().getType() == eventCodeIntermediate
                    || record.getEventType().getType() == eventCodeDateChange) {
                // Ids missing from the maps fall back to row 1: a record whose user server id is
                // absent from the User List is written as user 1, and likewise for assets.
                int usrRecNum = userIndexById.containsKey(record.getUserServerId()) ? userIndexById.get(record.getUserServerId()) : 1;
                int asstRecNum = assetIndexById.containsKey(record.getVehicleAssetId()) ? assetIndexById.get(record.getVehicleAssetId()) : 1;

                // Seventeen fields; the sequence id is rendered in hex and then truncated, and the
                // personal conveyance and automatic-origin flags change how miles, hours and
                // coordinates are formatted.
                fields = new String[]{
                        LogFormat.truncateToWords(LogFormat.formatHexLong(record.getEventSequenceIdentifier())),
                        String.valueOf(record.getRecordStatus().getStatusCode()),
                        String.valueOf(record.getRecordOrigin().getOriginCode()),
                        String.valueOf(record.getEventType().getType()),
                        String.valueOf(record.getEventType().getCode()),
                        record.getEventTime().withZone(source.getTimeZone()).toString("MMddyy"),
                        record.getEventTime().withZone(source.getTimeZone()).toString("HHmmss"),
                        LogFormat.formatMiles(record.getAccumulatedOdometerKm(), record.isPersonalConveyance(), record.getRecordOrigin() == RecordOrigin.Auto),
                        LogFormat.formatHours(record.getElapsedEngineHours(), record.isPersonalConveyance(), record.getRecordOrigin() == RecordOrigin.Auto),
                        LogFormat.formatCoordinate(record.getLatitude(), record.isPersonalConveyance()),
                        LogFormat.formatCoordinate(record.getLongitude(), record.isPersonalConveyance()),
                        LogFormat.formatMilesLimited(record.getDistanceLastGpsKm()),
                        String.valueOf(asstRecNum),
                        String.valueOf(usrRecNum),
                        LogFormat.formatFlag(record.getMalfunctionIndicator()),
                        LogFormat.formatFlag(record.getDiagnosticIndicator()),
                        LogFormat.toHexByte(record.getDataCheck()),
                };
                final int lineChecksum = writeRecord(fields);
                checksum += lineChecksum;
                output.append(",");
                appendNumber(lineChecksum);
                output.append("\r");
            }
        }
        return checksum;
    }

    private int writeAnnotations() {
        writeRow(new String[]{"ELD Event Annotations or Comments:"});
        int checksum = 0;

        for (IDriverHistory record : source.getDriverRecords()) {
            if (record.getEventTime().isEqual(HosConstants.UNDEFINED_TIME)) {
                continue;
            }

            // Uses the same type filter as the event list, and additionally needs a non-blank note
            // or both coordinates equal to exactly 1001; a record passing only the type filter
            // gets no annotation line.
            if ((record.getEventType().getType() == 1 && record.getEventType() != EventType.Remark ||
                    record.getEventType().getType() == 2
                    || record.getEventType().getType() == 3)
                    && (!record.getNote().trim().isEmpty()
                    || record.getLatitude() == 1001 && record.getLongitude() == 1001)) {
                final String[] cols = {
                        LogFormat.truncateToWords(LogFormat.formatHexLong(record.getEventSequenceIdentifier())),
                        record.getUsername(),
                        LogFormat.truncateToWords(record.getNote()),
                        // MMddyy
                        record.getEventTime().withZone(source.getTimeZone()).toString("MMddyy"),
                        // HHmmss
                        record.getEventTime().withZone(source.getTimeZone()).toString("HHmmss"),
                        LogFormat.truncateToErodMinimum5(record.getLocation()),
                };
                final int lineChecksum = writeRecord(cols);
                checksum += lineChecksum;
                output.append(",");
                appendNumber(lineChecksum);
                output.append("\r");
            }
        }
        return checksum;
    }

    private int writeCertifications() {
        final int eventCodeCertification = 4;

        writeRow(new String[]{"Driver's Certification/Recertification Actions:"});
        int checksum = 0;
        for (IDriverHistory record : source.getDriverRecords()) {
            // Unlike the event and annotation sections, no check for the undefined event time is
            // made here; only type 4 records with a certification date are written.
            if (record.getEventType().getType() != eventCodeCertification || record.getCertificationDate() == null) {
                continue;
            }

            final int asstRecNum = assetIndexById.containsKey(record.getVehicleAssetId()) ? assetIndexById.get(record.getVehicleAssetId()) : 1;

            // The certification date is formatted as is, without the time-zone shift applied to
            // the event time.
            final String[] columns = {
                    LogFormat.truncateToWords(LogFormat.formatHexLong(record.getEventSequenceIdentifier())),
                    String.valueOf(record.getCertificationCount()),
                    // MMddyy
                    record.getEventTime().withZone(source.getTimeZone()).toString("MMddyy"),
                    // HHmmss
                    record.getEventTime().withZone(source.getTimeZone()).toString("HHmmss"),
                    // MMddyy
                    record.getCertificationDate().toString("MMddyy"),
                    String.valueOf(asstRecNum),
            };
            final int lineChecksum = writeRecord(columns);
            checksum += lineChecksum;
            output.append(",");
            appendNumber(lineChecksum);
            output.append("\r");
        }
        return checksum;
    }

    private int writeMalfunctions() {
        final int eventCodeMlfnDDE = 7;

        writeRow(new String[]{"Malfunctions and Data Diagnostic Events:"});
        int checksum = 0;
        for (IDriverHos record : source.getDriverRecords()) {
            EventType type = record.getEventType();
            // Every type 7 record is written, with no check for the undefined event time.
            if (type.getType() != eventCodeMlfnDDE) {
                continue;
            }
            final int asstRecNum = assetIndexById.containsKey(record.getVehicleAssetId()) ? assetIndexById.get(record.getVehicleAssetId()) : 1;

            // After the sequence id come the event code and then getMalDiagCode, followed by the
            // event date, time, capped miles, capped hours and CMV row number.
            final String[] columns = {
                    LogFormat.truncateToWords(LogFormat.formatHexLong(record.getEventSequenceIdentifier())),
                    String.valueOf(type.getCode()),
                    // Fault code
                    String.valueOf(type.getMalDiagCode()),
                    // MMddyy
                    record.getEventTime().withZone(source.getTimeZone()).toString("MMddyy"),
                    // HHmmss
                    record.getEventTime().withZone(source.getTimeZone()).toString("HHmmss"),
                    LogFormat.formatMilesCapped(record.getOdometerKm(), record.isPersonalConveyance()),
                    LogFormat.formatHoursCapped(record.getEngineHours(), record.isPersonalConveyance()),
                    String.valueOf(asstRecNum),
            };
            final int lineChecksum = writeRecord(columns);
            checksum += lineChecksum;
            output.append(",");
            appendNumber(lineChecksum);
            output.append("\r");
        }
        return checksum;
    }

    private int writeLoginLogout() {
        final int eventCodeLogin = 5;

        writeRow(new String[]{"ELD Login/Logout Report:"});
        int checksum = 0;

        for (IDriverHos record : source.getDriverRecords()) {
            // Login/logout lines carry no CMV row number; the username identifies the driver.
            if (record.getEventType().getType() != eventCodeLogin) {
                continue;
            }

            final String event = String.valueOf(record.getEventType().getCode());

            final String[] columns = {
                    LogFormat.truncateToWords(LogFormat.formatHexLong(record.getEventSequenceIdentifier())),
                    event,
                    record.getUsername(),
                    // MMddyy
                    record.getEventTime().withZone(source.getTimeZone()).toString("MMddyy"),
                    // HHmmss
                    record.getEventTime().withZone(source.getTimeZone()).toString("HHmmss"),
                    LogFormat.formatMilesCapped(record.getOdometerKm(), record.isPersonalConveyance()),
                    LogFormat.formatHoursCapped(record.getEngineHours(), record.isPersonalConveyance()),
            };
            final int lineChecksum = writeRecord(columns);
            checksum += lineChecksum;
            output.append(",");
            appendNumber(lineChecksum);
            output.append("\r");
        }
        return checksum;
    }

    private int writeEnginePower() {
        writeRow(new String[]{"CMV Engine Power-Up and Shut Down Activity:"});
        final int eventCodePower = 6;

        int checksum = 0;

        // A copy in the same getAssets order that writeCmvList numbered, so index = row number -
        // 1.
        List<IAsset> assets = new ArrayList<>(source.getAssets());

        for (IDriverHos record : source.getDriverRecords()) {
            if (record.getEventType().getType() != eventCodePower) {
                continue;
            }

            // Every power record's vehicle asset id must be a key in assetIndexById; an absent key
            // makes get return null and the unboxing throws NullPointerException. With duplicate
            // local ids, the last asset with that id is fetched.
            IAsset asset = assets.get(assetIndexById.get(record.getVehicleAssetId()) - 1);
            // Odometer and engine hours ignore personal conveyance here (false is passed), while
            // the coordinates still use the record's flag.
            final String[] cols = {
                    // [0]
                    LogFormat.truncateToWords(LogFormat.formatHexLong(record.getEventSequenceIdentifier())),
                    String.valueOf(record.getEventType().getCode()),
                    // MMddyy
                    record.getEventTime().withZone(source.getTimeZone()).toString("MMddyy"),
                    // HHmmss
                    record.getEventTime().withZone(source.getTimeZone()).toString("HHmmss"),
                    LogFormat.formatMilesCapped(record.getOdometerKm(), false),
                    LogFormat.formatHoursCapped(record.getEngineHours(), false),
                    LogFormat.formatCoordinate(record.getLatitude(), record.isPersonalConveyance()),
                    LogFormat.formatCoordinate(record.getLongitude(), record.isPersonalConveyance()),
                    LogFormat.truncateToTen(asset.getName()),
                    record.getVin(),
                    record.getTrailerNumbers(),
                    record.getShippingDocsManifestNo(),
            };
            final int lineChecksum = writeRecord(cols);
            checksum += lineChecksum;
            output.append(",");
            appendNumber(lineChecksum);
            output.append("\r");
        }
        return checksum;
    }

    private int writeUnidentifiedDrivers() {
        final int eventCodeDutyStatus = 1;
        final int eventCodeIntermediate = 2;
        final int eventCodeEngine = 6;

        writeRow(new String[]{"Unidentified Driver Profile Records:"});
        int checksum = 0;
        List<IDriverHistory> records = source.getUnidentifiedRecords();

        int count = records.size();
        int i = 0;

        IDriverHistory current;
        // Power-on record that distances and engine hours are measured from
        IDriverHistory engineOn = null;

        while (i < count) {
            current = records.get(i);

            // Only duty status other than Remark, intermediate, and engine (type 6) records are
            // written; other types neither write a line nor move engineOn.
            if (current.getEventType().getType() == eventCodeDutyStatus && current.getEventType() != EventType.Remark ||
                    current.getEventType().getType() == eventCodeIntermediate ||
                    current.getEventType().getType() == eventCodeEngine) {
                int itemp = i;

                // While no power-on is held, this scans from the current record toward older ones
                // (the list is newest first) and keeps the nearest PowerOn or PowerOnRP, which may
                // be the current record itself.
                while (engineOn == null && itemp < count) {
                    IDriverHistory candidate = records.get(itemp++);
                    if (candidate.getEventType() == EventType.PowerOn || candidate.getEventType() == EventType.PowerOnRP) {
                        engineOn = candidate;
                    }
                }

                // A power-on record clears the reference, so it is written with zero distance and
                // hours, and the next qualifying record scans again. Trace: for [driving at
                // odometer 120, PowerOn at 100], the driving line gets 120 - 100 = 20, and the
                // PowerOn line gets 0.
                if (current.getEventType() == EventType.PowerOn || current.getEventType() == EventType.PowerOnRP) {
                    engineOn = null;
                }

                Duration durVehicleDist = Duration.ZERO; // in ms
                double vehicleDist = 0.0; // in miles

                // With no power-on found at or below the current record, distance and engine hours
                // stay zero.
                if (engineOn != null) {
                    vehicleDist = current.getOdometerKm() - engineOn.getOdometerKm();
                    durVehicleDist = current.getEngineHours().minus(engineOn.getEngineHours());
                }

                final int asstRecNum = assetIndexById.containsKey(current.getVehicleAssetId()) ? assetIndexById.get(current.getVehicleAssetId()) : 1;

                // Fifteen fields: compared with the driver event list there is no user row and no
                // diagnostic flag, and personal conveyance is always false.
                final String[] columns = {
                        LogFormat.truncateToWords(LogFormat.formatHexLong(current.getEventSequenceIdentifier())),
                        String.valueOf(current.getRecordStatus().getStatusCode()),
                        String.valueOf(current.getRecordOrigin().getOriginCode()),
                        String.valueOf(current.getEventType().getType()),
                        String.valueOf(current.getEventType().getCode()),
                        current.getEventTime().withZone(source.getTimeZone()).toString("MMddyy"),
                        current.getEventTime().withZone(source.getTimeZone()).toString("HHmmss"),
                        LogFormat.formatMiles(vehicleDist, false, current.getRecordOrigin() == RecordOrigin.Auto),
                        LogFormat.formatHours(durVehicleDist, false, current.getRecordOrigin() == RecordOrigin.Auto),
                        LogFormat.formatCoordinate(current.getLatitude(), false),
                        LogFormat.formatCoordinate(current.getLongitude(), false),
                        LogFormat.formatMilesLimited(current.getDistanceLastGpsKm()),
                        String.valueOf(asstRecNum),
                        LogFormat.formatFlag(current.getMalfunctionIndicator()),
                        LogFormat.toHexByte(current.getDataCheck()),
                };
                final int lineChecksum = writeRecord(columns);
                checksum += lineChecksum;
                output.append(",");
                appendNumber(lineChecksum);
                output.append("\r");
            }
            i++;
        }

        return checksum;
    }

    private void appendNumber(int number) {
        // The line's check value is written through toHexByteAlt, which may render it differently
        // from the in-field hex done by toHexByte.
        output.append(LogFormat.toHexByteAlt(number));
    }

    private void writeEndOfFile(int checksum) {
        writeRow(new String[]{"End of File:"});
        // this.checksum is the LogChecksum helper, shadowed by the int parameter; the section
        // total is mixed down with mixShort, rendered in hex, truncated, and kept for checksum().
        fileChecksum = LogFormat.truncateToTen(LogFormat.toHexShort(this.checksum.mixShort(checksum)));
        output.append(fileChecksum);
        output.append("\r");
    }

    /**
     * Writes section titles and other unchecked rows: fields are sanitized and comma-joined like
     * records, but no check value is computed or appended.
     */
    private void writeRow(String[] data) {
        int dataLength = data.length;
        for (int i = 0; i < dataLength; i++) {
            if (i != 0) {
                output.append(",");
            }
            output.append(sanitize(data[i]));
        }
        output.append("\r");
    }

    private int writeRecord(String[] data) {
        int dataLength = data.length;
        int checksum = 0;
        for (int i = 0; i < dataLength; i++) {
            if (i != 0) {
                output.append(",");
            }
            // The sanitized text is both written and checksummed, so the check value covers
            // exactly the bytes in the field; the separating commas are not counted.
            String sanitizedReference = sanitize(data[i]);
            output.append(sanitizedReference);
            checksum += this.checksum.checksumText(sanitizedReference);
        }
        // The per-field sums are mixed once per line with mixByte, and that result is what callers
        // append and add to their section totals.
        return this.checksum.mixByte(checksum);
    }

    /**
     * Null becomes an empty field, and commas become semicolons so a value cannot split into extra
     * columns: "a,b" is written as "a;b".
     */
    private String sanitize(String s) {
        if (s == null) {
            return "";
        }
        return s.replace(",", ";");
    }

    /**
     * The file's check value, as written on its End of File line. Renders the file once if it has
     * not been rendered yet.
     */
    public String checksum() {
        // Returns the value from the latest render; only an instance never rendered triggers one
        // here.
        if (fileChecksum == null) {
            render();
        }
        return fileChecksum;
    }

    public String fileName() {
        // Built from the source alone, without rendering: license "A12345B" gives suffix "5B" and
        // digit sum "15", so a last name "Van Der" yields "VanDe5B15" followed by the date stamp,
        // "-" and the serial.
        return (lastNamePrefix() + idSuffix() + digitSum() + dateStamp() + separator() + deviceSerial());
    }

    // First 5 characters of the driver's last name without spaces, padded with underscores
    private String lastNamePrefix() {
        // Padding before cutting means short names fill with underscores: "Li" becomes "Li___".
        return (source.getDriverLastName().replace(" ", "") + "_____").substring(0, 5);
    }

    // Last two chars of the license number
    private String idSuffix() {
        String id = source.getLicenseNumber();
        // A license shorter than two characters is returned whole.
        return id.substring(Math.max(id.length() - 2, 0));
    }

    // Sum of every digit in the license number; if > 2 digits, right-most 2 digits; if single digit, add leading 0
    private String digitSum() {
        int sum = 0;
        String id = source.getLicenseNumber();
        int len = id.length();
        char ch;

        for (int i = 0; i < len; i++) {
            ch = id.charAt(i);
            if (Character.isDigit(ch)) {
                sum += Integer.parseInt(String.valueOf(ch));
            }
        }
        // Sums above 99 keep their last two digits (123 gives "23"); sums below 10 are zero-padded
        // (7 gives "07", and a license with no digits gives "00").
        if (sum > 99) {
            String tmp = String.valueOf(sum);
            return tmp.substring(Math.max(tmp.length() - 2, 0));
        } else if (sum < 10) {
            return String.format(Locale.getDefault(), "%02d", sum);
        } else {
            return String.valueOf(sum);
        }
    }

    // MMddYY
    private String dateStamp() {
        // Uses the current time in the JVM's default zone, not source.getTimeZone(), so it can
        // differ from the in-file dates around midnight.
        return DateTime.now().toString("MMddYY");
    }

    private String separator() {
        return "-";
    }

    private String deviceSerial() {
        String tmp = source.getFileNameSuffix();
        // With no suffix set, nine zeros are used.
        return (tmp == null) ? "000000000" : tmp;
    }

}
