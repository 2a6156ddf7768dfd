/*
 * Renders an ELD export file for two hand-built duty records and checks its layout and check
 * values. The records and the driver's details go into an EldDataSource, and the writer renders
 * one string. The test recomputes each data line's check value and the file's check value with
 * LogChecksum. A second render under a German default locale must give the identical string.
 */
package com.solnonia.eldexport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.solnonia.logformat.LogChecksum;
import com.solnonia.logformat.LogFormat;
import com.solnonia.model.IDriverHistory;
import com.solnonia.model.IDriverHos;
import com.solnonia.model.impl.EventType;
import com.solnonia.model.impl.RecordOrigin;
import com.solnonia.vtlib.model.impl.DriverHistory;
import com.solnonia.vtlib.model.impl.DriverHos;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EldFileWriterTest {

    /**
     * Builds one history with fixed user, origin, engine hours and VIN plus the given time, type
     * and sequence, then wraps it in a DriverHos.
     */
    private static IDriverHos record(DateTime at, EventType type, long sequence) {
        IDriverHistory history = new DriverHistory.Builder().setEventTime(at).setEventType(type).build();
        history.setEventSequenceIdentifier(sequence);
        history.setValidBeginTime(at);
        history.setUsername("jdoe");
        history.setRecordOrigin(RecordOrigin.Driver);
        history.setEngineHours(Duration.standardHours(100));
        history.setVin("1FUJGLDR12LM12345");
        return new DriverHos(history);
    }

    @Test
    public void fileCarriesHeaderEventsAndACheckValueTheCheckerAccepts() {
        DateTime day = new DateTime(2020, 3, 2, 6, 0, DateTimeZone.UTC);
        List<IDriverHos> records = new ArrayList<>();
        records.add(record(day, EventType.OnDuty, 0x1A));
        records.add(record(day.plusMinutes(30), EventType.Driving, 0x1B));
        EldDataSource source = new EldDataSource.Builder().driverLastName("Doe").driverFirstName("Jane")
                .driverUserName("jdoe").licenseState("TX").licenseNumber("D1234567").carrierName("Acme Freight")
                .timeZone(DateTimeZone.UTC).currentTime(day.plusHours(1)).periodStartTime(day).cycleDays("8").hosRecords(records).build();

        String file = new EldFileWriter(source).render();
        // Lines are separated by carriage returns only.
        String[] lines = file.split("\r");
        assertEquals("ELD File Header Segment:", lines[0]);
        assertTrue(lines[1].startsWith("Doe,Jane,jdoe,TX,D1234567,"));
        assertTrue(file.contains("ELD Event List:"));
        // The second record's sequence 0x1B is written in hex at the start of its event line.
        assertTrue(file.contains("\r1B,1,"));

        // Every data line ends with its line check value; the file check value covers them all.
        LogChecksum checker = new LogChecksum();
        int sum = 0;
        // The last two lines are the end marker and the file check value, so they are left out.
        for (int i = 0; i < lines.length - 2; i++) {
            int cut = lines[i].lastIndexOf(',');
            // Section headers end with a colon, and lines without a comma carry no check value.
            if (lines[i].endsWith(":") || cut < 0) continue;
            int lineSum = 0;
            // Limit -1 keeps trailing empty fields, so every field's text goes into the line sum.
            for (String field : lines[i].substring(0, cut).split(",", -1)) {
                lineSum += checker.checksumText(field);
            }
            int value = checker.mixByte(lineSum);
            assertEquals(lines[i], LogFormat.toHexByteAlt(value), lines[i].substring(cut + 1));
            sum += value;
        }
        assertEquals("End of File:", lines[lines.length - 2]);
        // The file check value mixes the sum of all line values into a short, written in hex.
        assertEquals(LogFormat.toHexShort(checker.mixShort(sum)), lines[lines.length - 1]);

        Locale.setDefault(Locale.GERMANY);      // a phone set to German writes the same file
        String german = new EldFileWriter(source).render();
        // Sets US back rather than the previous default, so later tests in this JVM see a fixed
        // locale.
        Locale.setDefault(Locale.US);
        assertEquals(file, german);
    }
}
