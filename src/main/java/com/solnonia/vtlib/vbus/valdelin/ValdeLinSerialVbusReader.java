/*
 * Reads vehicle-bus records from a stream connection and fills a VbusData with converted values.
 * For the VALDELIN_SERIAL type, a background SerialReaderThread copies stream bytes into a 64 KiB
 * ring buffer, and each readVbusData call drains up to 300 bytes after a one-second pause, keeping
 * any unfinished bracketed record for the next call; other types read one newline-terminated line
 * per call. Each bracketed record is split into semicolon-separated name:value fields, gathered
 * into a string map keyed by VBUS_ names, then scaled into the VbusData. The ring buffer, readPos,
 * writePos and bytesAvailable are shared by both threads and changed only while holding the
 * ringBuffer lock.
 */
package com.solnonia.vtlib.vbus.valdelin;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.solnonia.model.IAsset;
import com.solnonia.vtlib.exception.InvalidVbusDataException;
import com.solnonia.vtlib.logging2.FileLogger;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.VbusData;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.services.service_vbus.VbusDeviceType;
import com.solnonia.vtlib.vbus.connection.StreamConnection;
import com.solnonia.vtlib.vbus.connection2.ConnectionListener;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import io.reactivex.Observer;

import org.joda.time.DateTime;

@SuppressWarnings({"FieldCanBeLocal", "Convert2Diamond"})
class ValdeLinSerialVbusReader extends BaseVbusReader {
    private static final String TAG = "f";

    // Chooses between the buffered serial path and the line-based path, and decides whether
    // initialize writes the port configuration.
    private VbusDeviceType connectionType;
    // Count of unread bytes in ringBuffer; it is volatile because the reader thread's back-off
    // loop reads it without holding the lock, while every write happens under the lock.
    private volatile int bytesAvailable;
    // Shared with the reader thread; readPos and writePos both wrap modulo its length of 65536.
    private byte ringBuffer[] = new byte[65536];
    private int readPos = 0;
    private int writePos = 0;
    private int lastReadCount = 0;
    // Staging area for one stream read of at most 1024 bytes before the bytes are copied into
    // ringBuffer under the lock.
    private byte readChunk[] = new byte[1024];
    // Tail of the last chunk that starts at a '[' after the last ']', i.e. a record split across
    // reads; it is prepended to the next chunk.
    private String pendingData = "";
    // Created on the first serial readVbusData call; the thread sets it back to null after an
    // IOException so the next call starts a fresh thread.
    private SerialReaderThread readerThread;

    ValdeLinSerialVbusReader(
            Context context,
            AppPreferences appPreferences,
            IUserSession userSession,
            Handler uiThreadHandler,
            IAsset asset,
            String vin,
            StreamConnection stream,
            VbusDeviceType connectionType,
            Observer<VbusData> vbusCallback,
            ConnectionListener connectionListener) {
        super(context, appPreferences, userSession, uiThreadHandler, asset, vin, stream,
                vbusCallback, connectionListener);

        this.connectionType = connectionType;
    }

    // Only the VALDELIN_SERIAL type gets the fixed configuration bytes; other types send nothing.
    @Override
    protected void initialize() {
        if (connectionType == VbusDeviceType.VALDELIN_SERIAL) {
            // Port configuration for the hardwired connection
            byte bytes[] = new byte[] {
                    (byte) 115200,
                    (byte) 450,
                    0x01,
                    0x00,
                    0x08,
                    0x01,
                    0x00, 0x00
            };

            // A write failure is logged and swallowed, so the connection carries on unconfigured;
            // a null output stream skips the write silently.
            try {
                if (getStream().getOutputStream() != null) {
                    getStream().getOutputStream().write(bytes, 0, bytes.length);
                }
            } catch (IOException e) {
                Log.e(TAG, "Could not configure 4230 for hardwired connection");
                if (getPreferences().isFileLoggingEnabled()) {
                    FileLogger.logMessage(TAG, "Could not configure 4230 for hardwired connection");
                }
            }
        }
    }

    // Fills vbusData in place from one readDeviceData result. Each field is set only when its key
    // is present and non-empty, and a NumberFormatException on one field is logged and skips only
    // that field, leaving the rest intact. Any exception thrown by readDeviceData for a malformed
    // record propagates out, leaving only the timestamp set here.
    @Override
    public void readVbusData(VbusData vbusData) throws IOException {
        // The serial reader thread is started lazily here, and again after it has cleared itself
        // following a read error.
        if (connectionType == VbusDeviceType.VALDELIN_SERIAL && readerThread == null) {
            readerThread = new SerialReaderThread(getStream().getInputStream());
            readerThread.start();
        }

        // Default timestamp of now; replaced below when the record carries a T field, because
        // VBUS_TIMESTAMP is applied after this.
        vbusData.setTimestamp(new DateTime());
        Map<String, String> ecuData1 = readDeviceData();

        if (!TextUtils.isEmpty(ecuData1.get("VBUS_DEVICE_SERIAL_NUMBER"))) {
            vbusData.setDeviceSerialNumber(ecuData1.get("VBUS_DEVICE_SERIAL_NUMBER"));
        }

        if (!TextUtils.isEmpty(ecuData1.get("VBUS_ENG_RPM"))) {
            try {
                vbusData.setEngineSpeedRpm(parseRpm(ecuData1.get("VBUS_ENG_RPM")));
                vbusData.setEngineSpeedRpmTimestamp(new DateTime());
            } catch (NumberFormatException e) {
                String msg = "Bad Vbus Data VBUS_ENG_RPM " + ecuData1.get("VBUS_ENG_RPM");
                Log.e(TAG, msg);
                if (getPreferences().isFileLoggingEnabled()) {
                    FileLogger.logMessage(TAG, msg);
                }
            }
        }

        if (!TextUtils.isEmpty(ecuData1.get("VBUS_ENG_TOTAL_HOURS"))) {
            try {
                vbusData.setEngineTotalHours(parseEngineHours(ecuData1.get("VBUS_ENG_TOTAL_HOURS")));
                vbusData.setEngineTotalHoursTimestamp(new DateTime());
            } catch (NumberFormatException e) {
                String msg = "Bad Vbus Data VBUS_ENG_TOTAL_HOURS " + ecuData1.get("VBUS_ENG_TOTAL_HOURS");
                Log.e(TAG, msg);
                if (getPreferences().isFileLoggingEnabled()) {
                    FileLogger.logMessage(TAG, msg);
                }
            }
        }

        if (!TextUtils.isEmpty(ecuData1.get("VBUS_HEADING"))) {
            try {
                vbusData.setHeading(parseHeading(ecuData1.get("VBUS_HEADING")));
            } catch (NumberFormatException e) {
                String msg = "Bad Vbus Data VBUS_HEADING " + ecuData1.get("VBUS_HEADING");
                Log.e(TAG, msg);
                if (getPreferences().isFileLoggingEnabled()) {
                    FileLogger.logMessage(TAG, msg);
                }
            }
        }

        if (!TextUtils.isEmpty(ecuData1.get("VBUS_LATITUDE"))) {
            try {
                // Latitude and longitude share latlonTimestamp, so either one being present
                // refreshes it.
                vbusData.setLatitude(parseCoordinate(ecuData1.get("VBUS_LATITUDE")));
                vbusData.setLatlonTimestamp(new DateTime());
            } catch (NumberFormatException e) {
                String msg = "Bad Vbus Data VBUS_LATITUDE " + ecuData1.get("VBUS_LATITUDE");
                Log.e(TAG, msg);
                if (getPreferences().isFileLoggingEnabled()) {
                    FileLogger.logMessage(TAG, msg);
                }
            }
        }

        if (!TextUtils.isEmpty(ecuData1.get("VBUS_LONGITUDE"))) {
            try {
                vbusData.setLongitude(parseCoordinate(ecuData1.get("VBUS_LONGITUDE")));
                vbusData.setLatlonTimestamp(new DateTime());
            } catch (NumberFormatException e) {
                String msg = "Bad Vbus Data VBUS_LONGITUDE " + ecuData1.get("VBUS_LONGITUDE");
                Log.e(TAG, msg);
                if (getPreferences().isFileLoggingEnabled()) {
                    FileLogger.logMessage(TAG, msg);
                }
            }
        }

        if (!TextUtils.isEmpty(ecuData1.get("VBUS_ODOMETER_KM"))) {
            try {
                vbusData.setOdometerKm(parseOdometerKm(ecuData1.get("VBUS_ODOMETER_KM")));
                vbusData.setOdometerKmTimestamp(new DateTime());
            } catch (NumberFormatException e) {
                String msg = "Bad Vbus Data VBUS_ODOMETER_KM " + ecuData1.get("VBUS_ODOMETER_KM");
                Log.e(TAG, msg);
                if (getPreferences().isFileLoggingEnabled()) {
                    FileLogger.logMessage(TAG, msg);
                }
            }
        }

        if (!TextUtils.isEmpty(ecuData1.get("VBUS_VEHICLE_SPEED_KPH"))) {
            try {
                vbusData.setVehicleSpeedKph(parseSpeedKph(ecuData1.get("VBUS_VEHICLE_SPEED_KPH")));
                vbusData.setVehicleSpeedKphTimestamp(new DateTime());
            } catch (NumberFormatException e) {
                String msg = "Bad Vbus Data VBUS_VEHICLE_SPEED_KPH " + ecuData1.get("VBUS_VEHICLE_SPEED_KPH");
                Log.e(TAG, msg);
                if (getPreferences().isFileLoggingEnabled()) {
                    FileLogger.logMessage(TAG, msg);
                }
            }
        }

        if (!TextUtils.isEmpty(ecuData1.get("VBUS_PARKING_BRAKE"))) {
            try {
                // Taken as the integer sent, with no scaling.
                vbusData.setParkingBrake(Integer.valueOf(ecuData1.get("VBUS_PARKING_BRAKE")));
            } catch (NumberFormatException e) {
                String msg = "Bad Vbus Data VBUS_PARKING_BRAKE " + ecuData1.get("VBUS_PARKING_BRAKE");
                Log.e(TAG, msg);
                if (getPreferences().isFileLoggingEnabled()) {
                    FileLogger.logMessage(TAG, msg);
                }
            }
        }

        if (!TextUtils.isEmpty(ecuData1.get("VBUS_TIMESTAMP"))) {
            try {
                // The string here was produced by readDeviceData with DateTime.toString, so it is
                // ISO text parsed back into a DateTime.
                vbusData.setTimestamp(parseTimestamp(ecuData1.get("VBUS_TIMESTAMP")));
            } catch (NumberFormatException e) {
                String msg = "Bad Vbus Data VBUS_TIMESTAMP " + ecuData1.get("VBUS_TIMESTAMP");
                Log.e(TAG, msg);
                if (getPreferences().isFileLoggingEnabled()) {
                    FileLogger.logMessage(TAG, msg);
                }
            }
        }

        if (!TextUtils.isEmpty(ecuData1.get("VBUS_VIN"))) {
            // Copied as sent, without a length check.
            vbusData.setVin(ecuData1.get("VBUS_VIN"));
        }

        if (!TextUtils.isEmpty(ecuData1.get("VBUS_TRANS_GEAR"))) {
            try {
                vbusData.setTransCurrentGear(Integer.valueOf(ecuData1.get("VBUS_TRANS_GEAR")));
            } catch (NumberFormatException e) {
                String msg = "Bad Vbus Data VBUS_TRANS_GEAR " + ecuData1.get("VBUS_TRANS_GEAR");
                Log.e(TAG, msg);
                if (getPreferences().isFileLoggingEnabled()) {
                    FileLogger.logMessage(TAG, msg);
                }
            }
        }

        if (!TextUtils.isEmpty(ecuData1.get("VBUS_ENG_COOLANT_TEMP"))) {
            try {
                vbusData.setEngineCoolantTemperature(parseCoolantTemp(ecuData1.get("VBUS_ENG_COOLANT_TEMP")));
            } catch (NumberFormatException e) {
                String msg = "Bad Vbus Data VBUS_ENG_COOLANT_TEMP " + ecuData1.get("VBUS_ENG_COOLANT_TEMP");
                Log.e(TAG, msg);
                if (getPreferences().isFileLoggingEnabled()) {
                    FileLogger.logMessage(TAG, msg);
                }
            }
        }

        if (!TextUtils.isEmpty(ecuData1.get("VBUS_FUEL_USED"))) {
            try {
                vbusData.setTotalFuelUsed(parseFuelUsed(ecuData1.get("VBUS_FUEL_USED")));
            } catch (NumberFormatException e) {
                String msg = "Bad Vbus Data VBUS_FUEL_USED " + ecuData1.get("VBUS_FUEL_USED");
                Log.e(TAG, msg);
                if (getPreferences().isFileLoggingEnabled()) {
                    FileLogger.logMessage(TAG, msg);
                }
            }
        }

        Log.d(TAG, "Completed VbusData population");

        // On an IGOFF event, speed and rpm are forced to zero with a current timestamp, and engine
        // hours and odometer with their timestamps are copied from the previous data, overwriting
        // any values parsed from this record.
        String eventType = ecuData1.get("EVENT_TYPE");
        if (eventType != null && "IGOFF".equals(eventType)) {
            VbusData lastData = getLastVbusData();

            vbusData.setVehicleSpeedKph(0.0d);
            vbusData.setVehicleSpeedKphTimestamp(new DateTime());
            vbusData.setEngineSpeedRpm(0.0d);
            vbusData.setEngineSpeedRpmTimestamp(new DateTime());

            vbusData.setEngineTotalHours(lastData.getEngineTotalHours());
            vbusData.setEngineTotalHoursTimestamp(lastData.getEngineTotalHoursTimestamp());

            vbusData.setOdometerKm(lastData.getOdometerKm());
            vbusData.setOdometerKmTimestamp(lastData.getOdometerKmTimestamp());
        }
    }

    // Returns a map from VBUS_ keys to raw field strings, always containing VBUS_RAW_DATA with the
    // text read, even when empty. For serial data only the complete records up to the last ']' are
    // parsed. For example, with empty pendingData and chunk "[LA:1;LO:2][LA:3", recordEnd is 11
    // and partialStart is 11, so "[LA:1;LO:2]" is parsed and "[LA:3" is kept. A chunk with no ']'
    // gives recordEnd 0, so all of it is kept when it starts with '['; text with neither bracket
    // is dropped.
    private Map<String, String> readDeviceData() throws IOException {
        String deviceData = "";
        Pattern dataPattern;
        Map<String, String> vbusData = new HashMap<>();
        InputStream in = getStream().getInputStream();
        ArrayList<String> data;
        byte buf[] = new byte[4096];

        if (connectionType == VbusDeviceType.VALDELIN_SERIAL) {
            StringBuilder chunk = new StringBuilder();
            int actualBytesRead[] = new int[1];

            // readFromBuffer returns 0 only when it delivered bytes; when nothing is buffered,
            // deviceData stays empty and the map holds only VBUS_RAW_DATA.
            if (readFromBuffer(300, buf, actualBytesRead) == 0 && actualBytesRead[0] > 0) {
                for (int i = 0; i < actualBytesRead[0]; i++) {
                    // Each byte becomes one char with no charset decoding, so the protocol text is
                    // treated as single-byte characters.
                    chunk.append((char) buf[i]);
                }

                deviceData = pendingData + chunk.toString();
                int recordEnd = deviceData.lastIndexOf(']') + 1;
                int partialStart = deviceData.lastIndexOf('[');
                pendingData = partialStart >= recordEnd ? deviceData.substring(partialStart) : "";
                deviceData = deviceData.substring(0, recordEnd);
            }

        } else {
            // Blocks until a newline or end of stream.
            deviceData = readLine(in);
        }

        // store complete record
        vbusData.put("VBUS_RAW_DATA", deviceData);

        // Repairs a record whose opening bracket was lost: text before the first "LA" is dropped
        // and '[' prepended, so "xxLA:1;LO:2]" becomes "[LA:1;LO:2]".
        if (!TextUtils.isEmpty(deviceData) && !deviceData.contains("[") && deviceData.contains("LA") && deviceData.contains("]")) {
            deviceData = "[" + deviceData.substring(deviceData.indexOf("LA"));
        }

        data = new ArrayList<>();
        if (!TextUtils.isEmpty(deviceData)) {
            // The non-greedy group captures each bracketed record separately; when several records
            // arrive, later ones overwrite earlier values for the same key, so the last record
            // wins.
            dataPattern = Pattern.compile("\\[(.*?)\\]");
            Matcher matcher = dataPattern.matcher(deviceData);
            while (matcher.find()) {
                data.add(matcher.group(1));
            }
        }

        for (String s : data) {
            String fieldStrings[] = s.split(";");

            // A record with fewer than two fields aborts the whole read, discarding fields already
            // gathered from earlier records.
            if (fieldStrings.length < 2) {
                throw new InvalidVbusDataException("Invalid ValdeLin data string (\"" + s + "\")");
            }

            for (String fieldString : fieldStrings) {
                String vbusFieldString[] = fieldString.split(":");

                // Only the time field may have other than one value
                if (vbusFieldString.length != 2 && !"T".equalsIgnoreCase(vbusFieldString[0])) {
                    // Only this field is skipped; the record itself is used as the log message.
                    Log.e("Invalid ValdeLin data", s);
                    continue;
                }

                String fieldName = vbusFieldString[0];
                String fieldValue = vbusFieldString.length > 1 ? vbusFieldString[1] : null;

                // Field names match case-insensitively, and unknown names are ignored.
                switch (fieldName.toUpperCase()) {
                    case "LA":
                        vbusData.put("VBUS_LATITUDE", fieldValue);
                        break;
                    case "LO":
                        vbusData.put("VBUS_LONGITUDE", fieldValue);
                        break;
                    case "OD":
                        vbusData.put("VBUS_ODOMETER_KM", fieldValue);
                        break;
                    case "VS":
                        vbusData.put("VBUS_VEHICLE_SPEED_KPH", fieldValue);
                        break;
                    case "GH":
                        vbusData.put("VBUS_HEADING", fieldValue);
                        break;
                    case "EH":
                        vbusData.put("VBUS_ENG_TOTAL_HOURS", fieldValue);
                        break;
                    case "ES":
                        vbusData.put("VBUS_ENG_RPM", fieldValue);
                        break;
                    // Event type, e.g. IGOFF
                    case "E":
                        vbusData.put("EVENT_TYPE", fieldValue);
                        break;
                    case "I":
                        vbusData.put("MESSAGE_TYPE", fieldValue);
                        break;
                    case "ECT":
                        vbusData.put("VBUS_ENG_COOLANT_TEMP", fieldValue);
                        break;
                    case "VIN":
                        vbusData.put("VBUS_VIN", fieldValue);
                        break;
                    case "S":
                        vbusData.put("VBUS_DEVICE_SERIAL_NUMBER", fieldValue);
                        break;
                    // Time
                    case "T":
                        // length 2 is unix time.
                        if (vbusFieldString.length == 2) {
                            try {
                                long seconds = Long.parseLong(vbusFieldString[1]);
                                DateTime dt = new DateTime(seconds * 1000);
                                vbusData.put("VBUS_TIMESTAMP", dt.toString());
                            } catch (NumberFormatException e) {
                                String msg = "Case T fields.length == 2 fields[1]: " + vbusFieldString[1];
                                Log.e(TAG, msg);
                                if (getPreferences().isFileLoggingEnabled()) {
                                    FileLogger.logMessage(TAG, msg);
                                }
                            }

                        // length 4 is hours, minutes and seconds of today
                        } else if (vbusFieldString.length == 4) {
                            try {
                                DateTime now = new DateTime();
                                // "T:13:05:09" yields today's date at 13:05:09 in the default time
                                // zone.
                                DateTime ecuTime = new DateTime(
                                        now.getYear(),
                                        now.getMonthOfYear(),
                                        now.getDayOfMonth(),
                                        Integer.valueOf(vbusFieldString[1]),
                                        Integer.valueOf(vbusFieldString[2]),
                                        Integer.valueOf(vbusFieldString[3]));

                                vbusData.put("VBUS_TIMESTAMP", ecuTime.toString());
                            } catch (NumberFormatException e) {
                                String msg = "Case T fields.length == 4 fields[1]: " + vbusFieldString[1];
                                Log.e(TAG, msg);
                                if (getPreferences().isFileLoggingEnabled()) {
                                    FileLogger.logMessage(TAG, msg);
                                }
                            }
                        } else {
                            // A T field with any other part count, such as a bare "T" or "T:1:2",
                            // aborts the whole read.
                            throw new InvalidVbusDataException("Invalid ValdeLin data string (\"" + s + "\")");
                        }
                        break;
                    // Fuel used
                    case "TF":
                        vbusData.put("VBUS_FUEL_USED", fieldValue);
                        break;
                    case "TG":
                        vbusData.put("VBUS_TRANS_GEAR", fieldValue);
                        break;
                }
            }
        }

        return vbusData;
    }

    // Reads one byte at a time until '\n' or end of stream; the newline is not included, but any
    // '\r' before it is kept.
    private String readLine(InputStream in) throws IOException {
        StringBuilder buf = new StringBuilder();
        byte b;
        char c;

        while ((b = (byte) in.read()) != -1 && (c = (char) b) != '\n') {
            buf.append(c);
        }

        return buf.toString();
    }

    // Sleeps one second first so the reader thread can accumulate data, then copies min(requested,
    // available) bytes from readPos, wrapping at the end of the buffer. Returns 0 with the count
    // in actualBytesRead[0] on success, or 1 with a count of 0 when nothing is buffered or
    // requestedBytes is below 1. For example, with 500 bytes available and 300 requested, 300 are
    // copied and 200 remain.
    private byte readFromBuffer(int requestedBytes, byte[] buf, int[] actualBytesRead) {
        byte result = 0;

        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            // Restores the interrupt flag and still reads the buffer instead of returning early.
            Thread.currentThread().interrupt();
            e.printStackTrace();
        }

        synchronized (ringBuffer) {
            if (requestedBytes < 1 || bytesAvailable == 0) {
                actualBytesRead[0] = 0;
                result = 1;
            } else {
                int bytesToRead = requestedBytes <= bytesAvailable ? requestedBytes : bytesAvailable;
                bytesAvailable -= bytesToRead;
                actualBytesRead[0] = bytesToRead;

                for (int i = 0; i < bytesToRead; i++) {
                    buf[i] = ringBuffer[readPos++];
                    readPos = readPos % ringBuffer.length;
                }
            }
        }

        return result;
    }

    // millilitres to US gallons
    private Double parseFuelUsed(String fuelUsed) {
        // For example, "3785410" gives 1000.0.
        return Double.valueOf(fuelUsed) / 3785.41;
    }

    private Double parseCoolantTemp(String temperature) {
        // For example, "1600" gives 100.0.
        return Double.valueOf(temperature) / 16.0d;
    }

    private Double parseEngineHours(String engineHours) {
        // For example, "2000" gives 100.0.
        return Double.valueOf(engineHours) / 20.0d;
    }

    private Double parseHeading(String heading) {
        return Double.valueOf(heading);
    }

    // A value of 0 returns null, clearing the coordinate; a value with magnitude up to 180 is
    // taken as degrees, and anything larger is scaled by 1e7, so 451234567 gives 45.1234567.
    private Double parseCoordinate(String coordinate) {
        double coord = Double.valueOf(coordinate);

        if (coord == 0) {
            return null;
        } else if (Math.abs(coord) <= 180) {
            return coord;
        } else {
            return coord / 10000000.0d;
        }
    }

    private Double parseOdometerKm(String odometerKm) {
        // For example, "123456" gives 123.456 km.
        return Double.valueOf(odometerKm) / 1000.0d;
    }

    private Double parseSpeedKph(String speedKph) {
        // For example, "2778" gives 2778 × 3600 / 100000 = 100.008 kph.
        double dSpeedKph = Double.valueOf(speedKph) * 3600.0d / 100000;
        return dSpeedKph;
    }

    private Double parseRpm(String rpm) {
        // For example, "8000" gives 800.0 rpm.
        return Double.valueOf(rpm) / 10.0d;
    }

    private DateTime parseTimestamp(String timestamp) {
        return DateTime.parse(timestamp);
    }

    @Override
    public void stop() {
        // The reader thread checks its interrupt flag between reads, so it exits after its current
        // read returns.
        if (connectionType == VbusDeviceType.VALDELIN_SERIAL && readerThread != null) {
            readerThread.interrupt();
        }
        super.stop();
    }

    // Producer side of the ring buffer, run at maximum priority so stream bytes are drained
    // promptly.
    private class SerialReaderThread extends Thread {
        InputStream input;

        SerialReaderThread(InputStream input) {
            super();
            this.input = input;
            setPriority(Thread.MAX_PRIORITY);
        }

        @Override
        public void run() {
            while (!Thread.currentThread().isInterrupted()) {
                // Pauses in 50 ms steps while more than 64512 bytes are unread; since one read
                // adds at most 1024 bytes, the writer stays within the 65536-byte buffer even when
                // the consumer stalls.
                while (bytesAvailable > 63 * 1024 && !Thread.currentThread().isInterrupted()) {
                    try {
                        sleep(50);
                    } catch (InterruptedException e) {
                        // Re-sets the flag so both loops see the interruption and the thread ends.
                        Thread.currentThread().interrupt();
                        Log.e("", "ReaderThread interrupted");
                    }
                }

                try {
                    // A count of zero or less copies nothing, and the loop simply reads again.
                    lastReadCount = input.read(readChunk, 0, 1024);
                    if (lastReadCount > 0) {
                        synchronized (ringBuffer) {
                            for (int i = 0; i < lastReadCount; i++) {
                                ringBuffer[writePos++] = readChunk[i];
                                writePos = writePos % ringBuffer.length;
                            }

                            // Recomputes the unread count from the positions; for example, readPos
                            // 65000 and writePos 500 give 65536 - 65000 + 500 = 1036.
                            if (writePos >= readPos) {
                                bytesAvailable = writePos - readPos;
                            } else {
                                bytesAvailable = ringBuffer.length - readPos + writePos;
                            }
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    // Clearing the field lets the next readVbusData call start a new thread, and
                    // the break ends this one.
                    readerThread = null;
                    break;
                }
            }
        }
    }
}
