/*
 * Checks the natural ordering of history records that Collections.sort uses.
 */
package com.solnonia.vtlib.model.impl;

import static org.junit.Assert.assertEquals;

import com.solnonia.model.IDriverHistory;
import com.solnonia.model.impl.EventType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DriverHistoryTest {

    private static IDriverHistory record(DateTime eventTime, DateTime validBegin, EventType type) {
        IDriverHistory history = new DriverHistory.Builder().setEventTime(eventTime).setEventType(type).build();
        history.setValidBeginTime(validBegin);
        return history;
    }

    @Test
    public void recordsSortByEventTimeThenValidBeginThenType() {
        DateTime t = new DateTime(2020, 1, 1, 8, 0);
        IDriverHistory late = record(t.plusHours(1), t, EventType.Driving);
        IDriverHistory laterEdit = record(t, t.plusMinutes(5), EventType.Driving);
        IDriverHistory first = record(t, t, EventType.Driving);
        List<IDriverHistory> list = new ArrayList<>(Arrays.asList(late, laterEdit, first));
        Collections.sort(list);
        // Traced: first and laterEdit share the 08:00 event time, and first's 08:00 valid begin
        // comes before laterEdit's 08:05. late sorts last at 09:00 even though its valid begin is
        // earliest, so event time decides first. All three records are Driving, so type never
        // breaks a tie here.
        assertEquals(Arrays.asList(first, laterEdit, late), list);
    }
}
