/*
 * Creates VtService for a logged-in driver with location permissions and GPS available, then
 * simulates two phone GPS fixes. The first is at an interior point of one IftaStateLocator entry;
 * the second comes three seconds later at an interior point of another. The test waits until the
 * phone's GPS latitude matches the first fix. It then waits until the last HOS record is a Remark
 * and the stored country is Canada, and checks that remark's note. lastRecord reads the final HOS
 * record and fix builds a GPS location with accuracy 5 at a point.
 */
package com.solnonia.vtlib.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import com.solnonia.drivertraq.LoggedInDriver;
import com.solnonia.geo.ifta.IftaStateLocator;
import com.solnonia.model.IDriverHos;
import com.solnonia.model.impl.Country;
import com.solnonia.model.impl.EventType;
import com.solnonia.vtlib.events.VbusDataHolder;
import com.solnonia.vtlib.model.impl.VbusData;
import com.solnonia.vtlib.services.VtService;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.locationtech.jts.geom.Point;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.List;

/** The phone's GPS moves from Texas into Ontario; the crossing is logged and the driver's rules switch to Canada's. */
@RunWith(RobolectricTestRunner.class)
public class BorderCrossingTest {
    @Test
    public void crossingIntoCanadaSwitchesTheRules() throws Exception {
        try (LoggedInDriver driver = new LoggedInDriver()) {
            Context app = RuntimeEnvironment.getApplication();
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
            shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
            // A sticky VbusDataHolder is posted before the service is created, so bus data is
            // available when it starts.
            EventBus.getDefault().postSticky(new VbusDataHolder(new VbusData()));
            ServiceController<VtService> service = Robolectric.buildService(VtService.class).create();

            LocationManager gps = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
            // getInteriorPoint returns a point inside the entry's geometry, not on its edge; JTS
            // points hold longitude as x and latitude as y, which fix relies on.
            Point texas = IftaStateLocator.locations.get(49).getInteriorPoint();
            fix(gps, texas);
            // Waits until the first fix has reached the session's phone GPS, so the second fix
            // arrives after a known earlier position.
            LoggedInDriver.waitFor(() -> driver.sessions.getMobileDeviceGps().getLatitude() == texas.getY());
            // Moves the shadow clock 3 seconds, so the second fix's elapsed-realtime stamp is
            // later than the first's.
            ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
            fix(gps, IftaStateLocator.locations.get(68).getInteriorPoint());
            // Both conditions are polled together, so the test goes on only once the remark is
            // recorded and the country is stored.
            LoggedInDriver.waitFor(() -> lastRecord(driver).getEventType() == EventType.Remark
                    && driver.session.getPreferences().getCountry() == Country.Canada);

            assertEquals("Crossed from TX to ON", lastRecord(driver).getNote());
            assertEquals(Country.Canada, driver.session.getPreferences().getCountry());
            service.destroy();
        }
    }

    private static IDriverHos lastRecord(LoggedInDriver driver) {
        List<IDriverHos> records = driver.session.getHosAlgorithm().getHosList();
        // Returns the final element; an empty list would throw IndexOutOfBoundsException.
        return records.get(records.size() - 1);
    }

    private static void fix(LocationManager gps, Point at) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(at.getY());
        location.setLongitude(at.getX());
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        // Sets elapsed-realtime as well as wall time, so each fix carries the shadow clock's
        // current reading.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(gps).simulateLocation(location);
    }
}
