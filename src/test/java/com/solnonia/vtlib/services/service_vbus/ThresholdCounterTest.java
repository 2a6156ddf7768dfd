package com.solnonia.vtlib.services.service_vbus;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The debounce VbusProcessing uses to decide that the vehicle moves (speed above 8.04672 km/h) or has stopped. */
public class ThresholdCounterTest {

    @Test
    public void movingNeedsConsecutiveReadingsAboveTheThreshold() {
        ThresholdCounter speed = new ThresholdCounter(8.04672, 3);
        speed.update(20);
        speed.update(20);
        speed.update(5);   // a slow reading restarts the count
        speed.update(20);
        speed.update(20);
        assertFalse(speed.hasRisen());
        speed.update(20);
        assertTrue(speed.hasRisen());
        assertFalse(speed.hasFallen());
    }

    @Test
    public void stopNeedsConsecutiveZeroReadings() {
        ThresholdCounter speed = new ThresholdCounter(8.04672, 2);
        speed.update(0);
        speed.update(3);
        assertTrue(speed.hasFallen());
        assertFalse(speed.isZero());
        speed.update(0);
        speed.update(0);
        assertTrue(speed.isZero());
    }
}
