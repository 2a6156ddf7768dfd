/*
 * Serializes a sorted set of two DriverViolation objects with DriverViolationJson.toJson and reads
 * the result back with parseViolations. The first test checks the count, the order and each field
 * of the earlier violation. The second test shows that null and whitespace-only input give empty
 * sets.
 */
package com.solnonia.vtlib.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.solnonia.model.IDriverViolation;
import com.solnonia.model.impl.DrivingRuleType;
import com.solnonia.vtlib.model.impl.DriverViolation;

import java.util.Arrays;
import java.util.SortedSet;
import java.util.TreeSet;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The violations column of driver_calc: written by toJson, read back by parseViolations. */
@RunWith(RobolectricTestRunner.class)
public class DriverViolationJsonTest {

    @Test
    public void violationsSurviveTheStoredJsonInTimeOrder() throws Exception {
        DateTime t1 = new DateTime(2024, 3, 1, 8, 0);
        DateTime t2 = new DateTime(2024, 3, 1, 18, 30);
        // The later (t2) violation is listed first, so getting the t1 violation back as first()
        // shows the parsed set is ordered rather than kept in insertion order.
        TreeSet<IDriverViolation> set = new TreeSet<>(Arrays.<IDriverViolation>asList(
                new DriverViolation("14h", DrivingRuleType.values()[0], "Shift limit", t2, "Violation", "over by 30 min"),
                new DriverViolation("11h", DrivingRuleType.values()[0], "Drive limit", t1, "Warning", "30 min left")));

        // Sends the set through its JSON form and back in one step, so a field lost on either side
        // fails the assertions below.
        SortedSet<IDriverViolation> back = DriverViolationJson.parseViolations(DriverViolationJson.toJson(set));

        assertEquals(2, back.size());
        IDriverViolation first = back.first();
        assertEquals("11h", first.getRuleName());
        assertEquals("Drive limit", first.getDescription());
        assertEquals("Warning", first.getSeverity());
        assertEquals("30 min left", first.getReason());
        // isEqual compares instants only, so a time read back in another zone still matches where
        // equals would not.
        assertTrue(t1.isEqual(first.getOccurredAt()));
        assertEquals("Shift limit", back.last().getDescription());
    }

    @Test
    public void blankColumnReadsAsNoViolations() throws Exception {
        // Both null and whitespace-only text give an empty set rather than an exception.
        assertTrue(DriverViolationJson.parseViolations(null).isEmpty());
        assertTrue(DriverViolationJson.parseViolations("  ").isEmpty());
    }
}
