/*
 * Checks GeofenceRegionChecker against an axis-aligned square from latitude 40 to 50 and longitude
 * -100 to -90. locatePoint answers "in", "out" or "on". isInside counts a corner as inside. An
 * empty region gives "out".
 */
package com.solnonia.vtlib.geofence.region;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.maps.model.LatLng;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GeofenceRegionCheckerTest {

    /**
     * The corners are listed in order around the square, so consecutive points are its edges.
     */
    private final List<LatLng> square = Arrays.asList(
            new LatLng(40, -100), new LatLng(40, -90), new LatLng(50, -90), new LatLng(50, -100));
    private final GeofenceRegionChecker checker = new GeofenceRegionChecker();

    @Test
    public void pointsInsideOnAndOutsideTheRegion() {
        assertEquals("in", checker.locatePoint(new LatLng(45, -95), square));
        assertEquals("out", checker.locatePoint(new LatLng(45, -80), square));
        // (40, -100) is a corner, so it lies on the boundary; the next line shows that isInside
        // treats such a point as inside.
        assertEquals("on", checker.locatePoint(new LatLng(40, -100), square));
        assertTrue(checker.isInside(new LatLng(40, -100), square));
        // Latitude 55 is above the square's top edge at 50.
        assertFalse(checker.isInside(new LatLng(55, -95), square));
    }

    @Test
    public void emptyRegionIsOutside() {
        assertEquals("out", checker.locatePoint(new LatLng(45, -95), Collections.<LatLng>emptyList()));
    }
}
