/*
 * Feeds simulated GPS fixes into LocationFinder and checks which of them it reports. setUp grants
 * the location permissions and enables the GPS provider, then calls getInstance with a one-minute
 * Duration and 50. tearDown releases the finder after each test. The test starts a round and shows
 * three things: a fix with accuracy 500 is not reported, a fix with accuracy 10 is reported as
 * PositionFound, and a later fix with accuracy 5 is not reported.
 */
package com.solnonia.vtlib.services.gps2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import org.robolectric.RuntimeEnvironment;

import org.joda.time.Duration;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LocationFinderTest {

    private LocationManager manager;
    private LocationFinder finder;
    /**
     * Set only by the callback given to startLocating; both stay null until a fix is reported,
     * which the assertNull checks rely on.
     */
    private Location result;
    private LocationFinder.FixResult fixResult;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Built after the permissions are granted and the provider is enabled, so the finder works
        // with the manager in that state.
        finder = LocationFinder.getInstance(app, manager, Duration.standardMinutes(1), 50);
    }

    @After
    public void tearDown() {
        // release pairs with the getInstance call in setUp, so the finder is let go after every
        // test.
        finder.release();
    }

    private Location fix(double lat, double lon, float accuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(accuracy);
        // Stamped with the current time, so the fix is no older than the moment it is simulated.
        location.setTime(System.currentTimeMillis());
        return location;
    }

    @Test
    public void anAccurateGpsFixIsReportedOnceAndStopsTheRound() {
        finder.startLocating((location, r) -> { result = location; fixResult = r; });

        shadowOf(manager).simulateLocation(fix(41.88, -87.63, 500));
        // Running the main looper delivers the simulated location to the finder's listener before
        // the assertion.
        ShadowLooper.idleMainLooper();
        // The fix with accuracy 500 produces no callback, so the round is still running.
        assertNull(fixResult);

        shadowOf(manager).simulateLocation(fix(41.8801, -87.6301, 10));
        ShadowLooper.idleMainLooper();
        assertEquals(LocationFinder.FixResult.PositionFound, fixResult);
        // The reported location is the second fix, matched on latitude to within 1e-9.
        assertEquals(41.8801, result.getLatitude(), 1e-9);

        // Cleared, so the next check can tell whether the callback fired again.
        result = null;
        shadowOf(manager).simulateLocation(fix(41.9, -87.7, 5));
        ShadowLooper.idleMainLooper();
        // Even the more accurate fix (5) is not reported, so a round ends with the first fix it
        // reports.
        assertNull(result);
    }
}
