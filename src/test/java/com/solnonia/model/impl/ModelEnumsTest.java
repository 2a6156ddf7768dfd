/*
 * Pins the numeric codes of RecordStatus and RecordOrigin and checks that enum names survive a
 * round trip through valueOf. It also checks that joining and parsing a set of HosException values
 * gives the set back, and how TriSpan computes its remaining time.
 */
package com.solnonia.model.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.EnumSet;

import org.joda.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ModelEnumsTest {

    @Test
    public void eldFileCodesOfRecordStatusAndOrigin() {
        // The status and origin codes each run 1 to 4 in the order shown, so reordering or
        // inserting constants must not shift them.
        assertEquals(1, RecordStatus.Active.getStatusCode());
        assertEquals(2, RecordStatus.InactiveChanged.getStatusCode());
        assertEquals(3, RecordStatus.InactiveChangeRequested.getStatusCode());
        assertEquals(4, RecordStatus.InactiveChangeRejected.getStatusCode());
        assertEquals(1, RecordOrigin.Auto.getOriginCode());
        assertEquals(2, RecordOrigin.Driver.getOriginCode());
        assertEquals(3, RecordOrigin.EditRequest.getOriginCode());
        assertEquals(4, RecordOrigin.FromUnidentifiedDriver.getOriginCode());
    }

    @Test
    public void storedNamesParseBack() {
        assertEquals(Cycle.Can120hr14daysNorth, Cycle.valueOf("Can120hr14daysNorth"));
        assertEquals(RegulationMode.AOBRD, RegulationMode.valueOf("AOBRD"));
        // getLabels yields one label per RegulationMode constant.
        assertEquals(RegulationMode.values().length, RegulationMode.getLabels().size());
        EnumSet<HosException> exceptions = EnumSet.of(HosException.HiRail, HosException.OilFieldOperations);
        // A set of two exceptions is joined to text and parsed back, and must come out equal.
        assertEquals(exceptions, HosException.parseExceptions(HosException.joinExceptions(exceptions)));
    }

    @Test
    public void triSpanLeftGoesNegativeOnceTheLimitIsExceeded() {
        // left is the first span minus the second: 11h - 12h = -1h, with no clamping at zero.
        TriSpan span = new TriSpan(Duration.standardHours(11), Duration.standardHours(12));

        assertEquals(Duration.standardHours(-1), span.left);
        // isEqual compares lengths; with zero used, all 11 hours remain.
        assertTrue(new TriSpan(Duration.standardHours(11), Duration.ZERO).left.isEqual(Duration.standardHours(11)));
    }
}
