/*
 * Checks how a DriverHos record measures its duration, capped at its end timestamp and shortened
 * by an agricultural operation interval.
 */
package com.solnonia.vtlib.model.impl;

import static org.junit.Assert.assertEquals;

import com.solnonia.model.impl.EventType;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.Interval;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DriverHosTest {

    private static final DateTime EIGHT = new DateTime(2020, 1, 1, 8, 0);

    private static DriverHos drivingFromEightToTen() {
        DriverHos hos = new DriverHos(new DriverHistory.Builder().setEventTime(EIGHT).setEventType(EventType.Driving).build());
        hos.setEndTimestamp(EIGHT.plusHours(2));
        return hos;
    }

    @Test
    public void durationRunsToTheGivenTimeButNotPastTheRecordsEnd() {
        DriverHos hos = drivingFromEightToTen();
        // From 08:00, the time 09:30 gives 90 minutes; 12:00 is past the 10:00 end, so the result
        // stops at 2 hours.
        assertEquals(Duration.standardMinutes(90), hos.calculateDurationAt(EIGHT.plusMinutes(90)));
        assertEquals(Duration.standardHours(2), hos.calculateDurationAt(EIGHT.plusHours(4)));
        assertEquals(Duration.standardHours(2), hos.calculateDurationToEnd());
    }

    @Test
    public void agriculturalOperationTimeIsLeftOut() {
        DriverHos hos = drivingFromEightToTen();
        hos.setAgricultureException(true);
        hos.setAgriculturalOperationInterval(new Interval(EIGHT.plusHours(1), EIGHT.plusHours(3)));
        // The interval 09:00 to 11:00 overlaps the record's 08:00 to 10:00 by one hour, leaving 1
        // hour of the 2.
        assertEquals(Duration.standardHours(1), hos.calculateDurationToEnd());
    }
}
