/*
 * Builds daily log report figures from the HOS event list of a user session. Odometer segments,
 * odometer ranges and duration pairs are grouped into runs of consecutive events that share a
 * vehicle asset id. Each scan runs from the algorithm's cycle index for the day through its day
 * index for the next day. The class also estimates distance from past driver odometer entries and
 * reads the odometer at a given time. It loads service log records from dated folders on disk and
 * asks LogUploader for them when none are found. LogSegment and Reading carry the grouped odometer
 * results.
 */
package com.solnonia.vtlib.util;

import android.text.TextUtils;

import com.solnonia.model.IAsset;
import com.solnonia.model.IDriverDaily;
import com.solnonia.model.IDriverHistory;
import com.solnonia.model.IDriverHos;
import com.solnonia.model.impl.EventType;
import com.solnonia.model.impl.OdometerUnits;
import com.solnonia.model.impl.RecordOrigin;
import com.solnonia.model.impl.RecordStatus;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.history.OdometerEstimator;
import com.solnonia.vtlib.injection.AppComponent;
import com.solnonia.vtlib.model.IHosAlgorithm;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.provider.adapters.DriverHistoryDao;
import com.solnonia.vtlib.services.service_logs.LogRecord;
import com.solnonia.vtlib.storage.StoragePaths;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.Duration;

public class LogReportUtils {


    /**
     * Each end of a range is converted from kilometres to displayUnits and rounded on its own
     * before subtracting. For example, [100.4, 110.6] km shown in kilometres gives 111 - 100 = 11.
     * An empty list gives 0.
     */
    public static long sumOdometerDelta(List<double[]> odometerSegments, OdometerUnits displayUnits) {
        long value = 0;
        for (double[] e : odometerSegments) {
            long start = Math.round(DeviceUtils.convertDistance(e[0], OdometerUnits.KILOMETERS, displayUnits));
            long end = Math.round(DeviceUtils.convertDistance(e[1], OdometerUnits.KILOMETERS, displayUnits));
            value = value + (end - start);
        }
        return value;
    }


    /**
     * Builds one LogSegment per run of consecutive qualifying events that share a log record id.
     * The scan covers indexes from getCycleIndex(day) through getHosDayIndex(next day), inclusive.
     * A final segment is always appended, so the result is never empty, even when no event
     * qualifies. Each segment gets its own two Reading objects.
     */
    public static List<LogSegment> buildLogSegments(IUserSession session, IDriverDaily driverDaily) {
        List<LogSegment> result = new ArrayList<LogSegment>();
        DateTime day = driverDaily.getStartDateTime();
        DateTime nextDay = day.plusDays(1);
        IHosAlgorithm algo = session.getHosAlgorithm();
        List<IDriverHos> dhArr = algo.getAllDriverHos();
        int i = algo.getCycleIndex(day);
        // n is an inclusive upper index, so it must be a valid index into dhArr. Events in this
        // range that fall before the day are dropped by the isBefore(day) test below.
        final int n = algo.getHosDayIndex(nextDay);
        Reading start = new Reading();
        Reading end = new Reading();
        LogSegment segments = new LogSegment();

        // s and en hold the first and last odometer readings, in kilometres, of the current run of
        // same-asset events.
        double s = 0;
        double en = 0;
        // -1 means no run has started yet. After the first qualifying event it holds that event's
        // vehicle asset id.
        long logRecordId = -1;
        for (; i <= n; i++) {
            IDriverHos dh = dhArr.get(i);

            // Events without a vehicle asset id neither end a run nor add readings.
            if (dh.getVehicleAssetId() == null) continue;

            if ((dh.getRecordStatus() != RecordStatus.Active)
                    || dh.getEventTime().isBefore(day)
                    || (dh.getEventType().getCode() == 6 && dh.getOdometerKm() == 0)
                    || dh.getHistory().getRecordOrigin() == RecordOrigin.FromUnidentifiedDriver
                    || dh.getEventType().getType() == 4
                    || dh.getHistory().getEventType().getType() == 5
                    || dh.getHistory().getEventType().getType() == 6
                    || dh.getHistory().getEventType().getType() == 7)
                continue; // Skip inactive, earlier, unidentified-driver and excluded event types

            // The first qualifying event opens a run without closing any segment.
            if (logRecordId == -1) {
                logRecordId = dh.getVehicleAssetId();
            } else if (logRecordId != dh.getVehicleAssetId()) {

                start.setValue(s);
                end.setValue(en);
                // The closed segment stores the previous run's readings, together with the dh of
                // the event that starts the new run.
                segments.add(s, en, dh, start, end);
                result.add(segments);
                logRecordId = dh.getVehicleAssetId();

                // All run state is reset, so the new run gets fresh Reading objects that are not
                // shared with the pair just stored.
                segments = new LogSegment();
                start = new Reading();
                end = new Reading();
                s = 0;
                en = 0;
            }

            // This check comes after the run change, so an event with no odometer value can still
            // start a new run while adding no reading.
            if (dh.getVbusOdometerKm() == 0 && dh.getOdometerKm() == 0) {
                continue;
            }

            // A start of 0 means no reading has been taken in this run yet. The manual odometer
            // wins over the vehicle odometer, and setManual records which one was used.
            if (s == 0) {
                if (dh.getOdometerKm() > 0) {
                    s = dh.getOdometerKm();
                    start.setValue(s);
                    start.setManual(true);
                } else {
                    s = dh.getVbusOdometerKm();
                    start.setValue(s);
                    start.setManual(false);
                }
            }
            // Every reading event overwrites the end, so en is the run's last reading and equals s
            // for a run with one reading. Manual 100 followed by vehicle 150 gives a start of 100
            // marked manual and an end of 150 marked vehicle.
            if (dh.getOdometerKm() > 0) {
                en = dh.getOdometerKm();
                end.setValue(en);
                end.setManual(true);
            } else {
                en = dh.getVbusOdometerKm();
                end.setValue(en);
                end.setManual(false);
            }
        }

        //Add the end
        if (segments.getReadingPairs().size() == 0 || s > 0) {

            start.setValue(s);
            end.setValue(en);
            // The last run has no following event, so its entry is null. When no event qualifies,
            // one pair of 0 to 0 is still added.
            segments.add(s, en, null, start, end);
        }
        result.add(segments);
        return result;

    }

    /**
     * Get a collection of recording points keyed by log id.
     */
    public static HashMap<String, ArrayList<GeoPoint>> mapRecordsByLogId(IUserSession session, IDriverDaily driverDaily) {

        // Keys are vehicle asset ids written as strings. Each GeoPoint holds an odometer range in
        // display units: it is created with the same reading in both coordinates, and only its
        // longitude moves on to later readings.
        HashMap<String, ArrayList<GeoPoint>> result = new HashMap<String, ArrayList<GeoPoint>>();
        DateTime day = driverDaily.getStartDateTime();
        DateTime nextDay = day.plusDays(1);
        IHosAlgorithm algo = session.getHosAlgorithm();
        List<IDriverHos> dhArr = algo.getAllDriverHos();
        int i = algo.getCycleIndex(day);
        final int n = algo.getHosDayIndex(nextDay);
        long logRecordId = -1;

        for (; i <= n; i++) {
            IDriverHos dh = dhArr.get(i);

            if (dh.getVehicleAssetId() == null) continue;

            // Only active odometer events whose history has a positive manual odometer count here.
            // The point's value still comes from getOdometerKm below, which may use the vehicle
            // odometer.
            if (DeviceUtils.isOdometerEvent(dh) && dh.getHistory().getRecordStatus() == RecordStatus.Active && !(dh.getHistory().getOdometerKm() <= 0)) {
                if (logRecordId == -1) {
                    logRecordId = dh.getVehicleAssetId();
                    GeoPoint gp = new GeoPoint(getOdometerKm(dh, session), getOdometerKm(dh, session));
                    ArrayList<GeoPoint> records = new ArrayList<GeoPoint>();
                    records.add(gp);
                    result.put(logRecordId + "", records);
                } else {
                    // Consecutive events for the same asset extend the last point instead of
                    // adding a new one, so each run becomes a single point.
                    if (logRecordId == dh.getVehicleAssetId()) {

                        // Get the last point and extend it out
                        ArrayList<GeoPoint> records = result.get(logRecordId + "");
                        if (records != null && records.size() > 0) {
                            GeoPoint old = records.get(records.size() - 1);
                            old.longitude = (getOdometerKm(dh, session));
                        }

                        continue;
                    } else {
                        logRecordId = dh.getVehicleAssetId();
                        GeoPoint gp = new GeoPoint(getOdometerKm(dh, session), getOdometerKm(dh, session));
                        // When an asset comes back after another asset's run, its new run is
                        // appended to the list already stored under its key, so one key can hold
                        // several points.
                        ArrayList<GeoPoint> records = result.get(logRecordId + "");
                        if (records == null) records = new ArrayList<GeoPoint>();
                        records.add(gp);
                        result.put(logRecordId + "", records);
                    }
                }
            }

        }

        return result;

    }

    /**
     * A positive manual odometer is used first. Otherwise the vehicle odometer plus the active
     * asset's offset is used. The value passes through DeviceUtils.round with 1 and is then
     * converted to the session's odometer units, so the result is in display units, not
     * kilometres.
     */
    private static double getOdometerKm(IDriverHos dh, IUserSession session) {
        return DeviceUtils.convertDistance(
                DeviceUtils.round(
                        1,
                        ((dh.getOdometerKm() > 0) ? dh.getOdometerKm() : addAssetOffset(dh.getVbusOdometerKm()))),
                OdometerUnits.KILOMETERS,
                session.getPreferences().getOdometerUnits());
    }

    /**
     * Groups events into same-asset runs as buildLogSegments does. For each run it returns the
     * calculateDurationToEnd of the run's first and last events as a two-element array. The last
     * run is always appended, so the list is never empty: it is {ZERO, ZERO} when no event
     * qualifies.
     */
    public static List<Duration[]> getDurationPairs(IUserSession session, IDriverDaily driverDaily) {
        List<Duration[]> result = new ArrayList<Duration[]>();
        DateTime day = driverDaily.getStartDateTime();
        DateTime nextDay = day.plusDays(1);
        IHosAlgorithm algo = session.getHosAlgorithm();
        List<IDriverHos> dhArr = algo.getAllDriverHos();
        int i = algo.getCycleIndex(day);
        final int n = algo.getHosDayIndex(nextDay);
        Duration s = Duration.ZERO;
        Duration en = Duration.ZERO;
        long logRecordId = -1;

        for (; i <= n; i++) {
            IDriverHos dh = dhArr.get(i);

            if (dh.getVehicleAssetId() == null) continue;

            if ((dh.getRecordStatus() != RecordStatus.Active)
                    || dh.getEventTime().isBefore(day)
                    || (dh.getEventType() == EventType.Remark))
                continue; // Skip inactive, earlier and remark events

            if (logRecordId == -1) {
                logRecordId = dh.getVehicleAssetId();
            } else if (logRecordId != dh.getVehicleAssetId()) {

                result.add(new Duration[]{s, en});
                logRecordId = dh.getVehicleAssetId();
                // Only s needs resetting, because en is overwritten by this same event a few lines
                // below.
                s = Duration.ZERO;
            }

            // ZERO marks a run with no start yet. If the first event's duration is zero, the next
            // event's duration becomes the start.
            if (s.equals(Duration.ZERO)) {
                s = dh.calculateDurationToEnd();
            }

            en = dh.calculateDurationToEnd();
        }

        result.add(new Duration[]{s, en});
        return result;


    }

    /**
     * Adds the active asset's odometer offset. The result is unchanged when there is no active asset.
     */
    public static double addAssetOffset(double d) {
        // The offset is read again on every call, from whichever asset is active at that moment.
        IAsset asset = VtApplication.getInstance().getAppComponent().getSessionManager().getActiveAsset();
        double l = 0.0;
        if (asset != null) l = asset.getOdometerOffsetKm();
        return d + l;
    }

    /**
     * Estimates a corrected distance for measuredRange. It fits past driver entries for the
     * primary asset's VIN with OdometerEstimator, using the GPS distance as input and the entered
     * odometer as output. First it makes sure VtApplication.appVersion is set. It loads that value
     * from the user file, or, when the file gives nothing, sets it to the current time and writes
     * that to the file.
     */
    public static Double calculateDistance(Double measuredRange) {
        if (VtApplication.appVersion.equals("")) {
            String time = readUserFile();
            if (time != null && !time.equals("")) {
                VtApplication.appVersion = time;
            } else {
                VtApplication.appVersion = DateTime.now().toString();
                writeUserFile(VtApplication.appVersion);
            }
        }
        String vin = "";
        AppComponent appComponent = VtApplication.getInstance().getAppComponent();
        IUserSession userSession = appComponent.getSessionManager().getUserSession();
        IAsset asset = null;
        if (userSession != null) {
            asset = appComponent.getAssetProvider().getPrimaryAsset(userSession);
        }
        if (asset != null) {
            asset.getLocalId();
            vin = asset.getVin();
        }

        DriverHistoryDao driverHistoryDao = VtApplication.getInstance().getAppComponent().getDriverHistoryDao();
        final DateTime endTime = DateTime.now();
        final DateTime initialTime = endTime.minusDays(10950); // 30 years

        ArrayList<OdometerEstimator.Sample> isample = new ArrayList<>();

        // Queries both the plain form and the "-"-prefixed form of the VIN, so records
        // stored under either are included.
        if (vin.startsWith("-")) vin = vin.substring(1);
        List<IDriverHistory> iDriverHistoryList = driverHistoryDao.findByVinBetween(vin, initialTime, endTime);
        // Both result lists are joined, so walking backwards below handles the "-"-prefixed
        // results before the plain ones.
        iDriverHistoryList.addAll(driverHistoryDao.findByVinBetween("-" + vin, initialTime, endTime));


        if (iDriverHistoryList != null && iDriverHistoryList.size() > 0) {
            // The walk starts at the last element and stops at the front of the list or after 300
            // accepted samples.
            int i = iDriverHistoryList.size();
            i--;
            //Query loop in odometer history

            double lastInput = -1;
            int hTotal = 0;
            while (i >= 0 && hTotal < 300) {
                IDriverHistory cu = iDriverHistoryList.get(i);
                double curr_measured_odometer;
                double curr_computer_distance;
                RecordOrigin recordOrigin;
                EventType eventType;
                eventType = cu.getEventType();
                curr_measured_odometer = cu.getOdometerKm();
                curr_computer_distance = cu.getDistanceLastGpsKm();
                recordOrigin = cu.getRecordOrigin();
                // An entry becomes a sample only when all of these hold: both the odometer and the
                // GPS distance are positive, the driver entered it, and it is not a remark unless
                // its note is exactly "Confirm Odometer". Its type must also be 1 or 3, but not
                // type 3 with code 0.
                if (!(curr_measured_odometer <= 0) && !(curr_computer_distance <= 0) && recordOrigin == RecordOrigin.Driver) {
                    if (!(eventType == EventType.Remark) || "Confirm Odometer".equals(cu.getNote())) {
                        if (eventType.getType() == 1 || eventType.getType() == 3) {
                            if (!(eventType.getType() == 3 && eventType.getCode() == 0)) {
                                // When two accepted entries in a row share the same GPS distance,
                                // the earlier sample is replaced by the later one. hTotal still
                                // counts both, so replaced samples count toward the 300 limit.
                                if (curr_computer_distance == lastInput && isample.size() >= 1) {
                                    isample.remove(isample.size() - 1);
                                }

                                OdometerEstimator.Sample s1 = new OdometerEstimator.Sample();
                                s1.setOutput(curr_measured_odometer);
                                s1.setInput(curr_computer_distance);
                                isample.add(s1);
                                hTotal = hTotal + 1;
                                lastInput = curr_computer_distance;
                            }
                        }
                    }
                }
                i--;
            }
        }

        double iLinear = OdometerEstimator.estimate(isample, measuredRange);

        // An infinite or NaN estimate falls back to returning measuredRange unchanged.
        if (Double.isInfinite(iLinear) || Double.isNaN(iLinear)) {
            return measuredRange;
        }
        return iLinear;
    }

    /**
     * Returns the file's first line. It returns "" when the file cannot be opened or read, and
     * null when the file is empty, because readLine gives null at the end of the stream.
     */
    private static String readUserFile() {
        String tempVersion = "";
        try {
            String pathSDCard = "/sdcard/TP_ELD/user.txt";
            File file = new File(pathSDCard);
            InputStreamReader inputreader = new InputStreamReader(new FileInputStream(file));
            tempVersion = new BufferedReader(inputreader).readLine();
            inputreader.close();
        } catch (Exception ex) {
            ex.printStackTrace();
            return "";
        }
        return tempVersion;

    }

    private static void writeUserFile(String input) {
        try {
            File fileDir = new File("/sdcard/TP_ELD");
            File file = new File(fileDir, "user.txt");
            // createNewFile leaves an existing file in place, and FileWriter then replaces its
            // content. Any failure, such as a missing directory, is only printed.
            file.createNewFile();
            BufferedWriter output = new BufferedWriter(new FileWriter(file));
            output.write(input);
            output.flush();
            output.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns the manual odometer, as stored in kilometres, of the event at the algorithm's day
     * index for driverTime. It returns 0 when there is no algorithm, the list is empty, or the
     * index is past the end.
     */
    public static Double getOdometerAt(IUserSession session, DateTime driverTime) {
        IHosAlgorithm algo = session.getHosAlgorithm();
        double estOdometer = 0.0;
        if (algo != null) {
            List<IDriverHos> dhArr = algo.getAllDriverHos();
            final int n = algo.getHosDayIndex(driverTime);
            if (dhArr != null && dhArr.size() > 0 && n < dhArr.size()) {
                estOdometer = dhArr.get(n).getOdometerKm();
            } else {
                estOdometer = 0.0;
            }
        } else {
            estOdometer = 0.0;
        }

        return estOdometer;
    }

    /**
     * Keeps three lists in step: each add appends one odometer range, one event and one Reading
     * pair at the same index.
     */
    public static class LogSegment {

        private List<double[]> odometerRanges;
        private List<IDriverHos> hosEntries;
        private List<Reading[]> pairs;

        LogSegment() {
            this.odometerRanges = new ArrayList<>();
            this.hosEntries = new ArrayList<>();
            this.pairs = new ArrayList<>();
        }

        public List<Reading[]> getReadingPairs() {
            return this.pairs;
        }

        public List<double[]> getOdometerRanges() {
            return this.odometerRanges;
        }

        void add(double from, double to, IDriverHos dh, Reading start, Reading end) {
            odometerRanges.add(new double[]{from, to});
            hosEntries.add(dh);
            pairs.add(new Reading[]{start, end});
        }

    }

    /**
     * In buildLogSegments, manual is true when value came from the manual odometer and false when
     * it came from the vehicle odometer.
     */
    public static class Reading {
        double value = 0.0;
        boolean manual = false;

        public double getValue() {
            return value;
        }

        public void setValue(double value) {
            this.value = value;
        }

        public boolean isManual() {
            return manual;
        }

        public void setManual(boolean manual) {
            this.manual = manual;
        }
    }


    /**
     * Disk is tried first. Only when it yields nothing does this request each calendar day of the
     * range from LogUploader and read the disk again, which can still give null or an empty list.
     */
    public static List<LogRecord> getServiceLogs(long pId, DateTime from, DateTime to) {

        List<LogRecord> logRecordsFolder = loadServiceLogsFromDisk(pId, from, to);

        if (logRecordsFolder == null || logRecordsFolder.size() < 1) {
            LogUploader client = VtApplication.getInstance().getAppComponent().getLogUploader();
            long f = from.getMillis();
            long t = to.getMillis();
            long diff = t - f; //Check how many days difference
            // Calendar days between the two dates. From 09:00 on day 1 to 08:00 on day 3 gives 2,
            // so day 1, day 2 and day 3 are requested.
            long days = Days.daysBetween(from.toLocalDate(), to.toLocalDate()).getDays();


            // Request dates are formatted as yyyy-MM-dd in the device's default time zone.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            // i runs from 0 through days inclusive, so a range within one day sends exactly one
            // request.
            for (int i = 0; i <= days; i++) {
                DateTime dt = from.plusDays(i);
                Date thisDate = new Date(dt.getMillis());
                client.sendEventData(pId, sdf.format(thisDate));
            }
            logRecordsFolder = loadServiceLogsFromDisk(pId, from, to);
        }
        return logRecordsFolder;
    }


    /**
     * Returns null when the data directory is missing or empty, and otherwise a list that may be
     * empty. Each subfolder is named yyyy-MM-dd. A subfolder is read when its date lies between
     * the dates of from and to, inclusive. Formatting and reparsing cut from and to down to whole
     * days, so the folder for from's day is read even when from falls late that day.
     */
    public static List<LogRecord> loadServiceLogsFromDisk(long pId, DateTime from, DateTime to) {
        List<LogRecord> finalData = null;
        File directory = new File(StoragePaths.dataDirAlias);
        if (directory.exists()) {
            if (null == directory.listFiles() || directory.listFiles().length < 1) return null;
            finalData = new ArrayList<>();
            long fromDate = from.getMillis();
            long toDate = to.getMillis();
            File[] files = directory.listFiles();
            if (files.length == 0)
                return finalData;
            else {
                for (File date : files) {
                    String dateName = date.getName();
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                    String f = sdf.format(new Date(fromDate));
                    String t = sdf.format(new Date(toDate));
                    long filefolderDate = 0;
                    long fromMain = 0;
                    long toMain = 0;
                    try {
                        filefolderDate = sdf.parse(dateName).getTime();
                        fromMain = sdf.parse(f).getTime();
                        toMain = sdf.parse(t).getTime();
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    if (filefolderDate >= fromMain && filefolderDate <= toMain) {
                        if (date.isDirectory()) {
                            File[] cur_logs = date.listFiles();
                            if (cur_logs == null || cur_logs.length == 0) continue;
                            for (File cur_log : cur_logs) {
                                String fName = cur_log.getName();
                                // A log file matches when the part after its last '-' and before
                                // that part's first '.' equals pId, such as a name ending in
                                // "-42.log" for pId 42.
                                String[] fParts = fName.split("-");
                                String idStr = fParts[fParts.length - 1];
                                idStr = idStr.substring(0, idStr.indexOf("."));

                                if (!TextUtils.isEmpty(idStr) && TextUtils.equals(idStr, pId + "")) {
                                    // Records inside each matching file are filtered again, this
                                    // time by the exact from and to times.
                                    ArrayList<? extends LogRecord> logRecords = parseLogFile(cur_log, fromDate, toDate);
                                    finalData.addAll(logRecords);
                                }
                            }
                        }
                    }
                }
            }
        }
        return finalData;
    }


    /**
     * Reads one pipe-separated record per line and keeps those whose timestamp lies between fdate
     * and tdate, inclusive.
     */
    private static ArrayList<? extends LogRecord> parseLogFile(File file, long fdate, long tdate) {
        ArrayList<? extends LogRecord> itemsList = new ArrayList<>();
        BufferedReader br = null;
        try {
            File logFile = new File(file.getAbsolutePath());
            String sCurrentLine;
            br = new BufferedReader(new FileReader(logFile));
            while ((sCurrentLine = br.readLine()) != null) {
                // driverId|assetName|location|odometer|engineHours|time|zone|eventType|recordType
                String[] content = sCurrentLine.split("\\|");
                LogRecord locationRecord = new LogRecord.LogRecordBuilder().build();
                // Lines with fewer than six fields are skipped. String.split drops trailing empty
                // fields, so when the zone, event type or record type fields are empty at the end
                // of a line, their setters are not called.
                if (null != content && content.length >= 6) {// Needs at least the timestamp field
                    // The timestamp field is parsed as ISO-8601 by Joda's DateTime.parse.
                    DateTime dateTime = DateTime.parse(content[5]);
                    long utcDate = dateTime.getMillis();
                    if (utcDate >= fdate && utcDate <= tdate) {


                        String driverId = content[0];
                        String assetName = content[1];
                        String location = content[2];
                        String odometerDistance = content[3];
                        String engineHours = content[4];
                        long odid = 0;
                        // An empty driver id, odometer, engine hours or record type becomes 0.
                        if (!TextUtils.isEmpty(driverId)) {
                            odid = Long.parseLong(driverId);
                        }

                        double distance = (TextUtils.isEmpty(odometerDistance) ? 0 : Double.parseDouble(odometerDistance));
                        double hours = (TextUtils.isEmpty(engineHours) ? 0 : Double.parseDouble(engineHours));
                        locationRecord.setDriverId(odid);
                        locationRecord.setAssetName(assetName);
                        locationRecord.setLocation(location);
                        locationRecord.setOdometer(distance);
                        locationRecord.setEngineHours(hours);
                        locationRecord.setTimestamp(dateTime);
                        if (content.length >= 7)
                            locationRecord.setZone(content[6]);            //zone
                        if (content.length >= 8)
                            locationRecord.setEventType(content[7]);       //eventType
                        if (content.length >= 9) {
                            String recordType = content[8];
                            int rtype = 0;
                            if (!TextUtils.isEmpty(recordType)) {
                                rtype = Integer.parseInt(recordType);
                            }
                            locationRecord.setRecordType(rtype);
                        }
                        ((ArrayList<LogRecord>) itemsList).add(locationRecord);
                    }

                }

            }
            br.close();

        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            // A malformed number or timestamp throws and ends reading of this file. Records parsed
            // before that line are still returned.
            e.printStackTrace();
        } finally {
            try {
                if (br != null) {
                    br.close();
                }
            } catch (IOException ex) {
                // close failures are ignored
            }
        }
        return itemsList;
    }
}
