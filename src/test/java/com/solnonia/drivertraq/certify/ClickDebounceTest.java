package com.solnonia.drivertraq.certify;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

/** The certify and transfer buttons ignore a second tap within half a second of an accepted one. */
@RunWith(RobolectricTestRunner.class)
public class ClickDebounceTest {

    @Test
    public void secondTapWithinHalfASecondIsIgnoredAndALaterOneAccepted() {
        org.robolectric.util.ReflectionHelpers.setStaticField(ClickDebounce.class, "lastClickTime", 0L);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        assertFalse(ClickDebounce.isDebounced());
        ShadowSystemClock.advanceBy(Duration.ofMillis(499));
        assertTrue(ClickDebounce.isDebounced());
        // a rejected tap does not extend the window
        ShadowSystemClock.advanceBy(Duration.ofMillis(1));
        assertFalse(ClickDebounce.isDebounced());
    }
}
