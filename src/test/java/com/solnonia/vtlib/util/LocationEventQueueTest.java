/*
 * Checks, under Robolectric with a driver logged in, how vehicle-bus fixes given to the
 * LocationEventUtils singleton become stored location events. Each test reads the results back
 * from the app component's location event provider. Two tests filter by the account id in the app
 * preferences, and the parking-brake test counts every stored event. One test also uploads through
 * an EventUploader and polls the driver's stub server until the upload request shows up.
 */
package com.solnonia.vtlib.util;

import static org.junit.Assert.assertEquals;

import com.solnonia.drivertraq.LoggedInDriver;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.injection.AppComponent;
import com.solnonia.vtlib.model.impl.LocationEventDataModel;
import com.solnonia.vtlib.model.impl.VbusData;
import com.solnonia.vtlib.remote.EventUploader;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** A position fix from the vehicle device becomes a location event stored for the next upload batch. */
@RunWith(RobolectricTestRunner.class)
public class LocationEventQueueTest {
    /**
     * Built fresh before each test and stopped after it; its server field records the requests the
     * app makes, which the upload test polls.
     */
    private LoggedInDriver driver;

    @Before
    public void logIn() throws Exception {
        driver = new LoggedInDriver();
    }

    @After
    public void stop() {
        driver.stop();
    }

    @Test
    public void aFixIsQueuedAsALocationEventOfTheDriver() {
        // Parking brake 1 and a lock flag set on the next line; the last test shows that a fix
        // with parking brake 0 stores nothing.
        VbusData fix = new VbusData().setLatitude(41.88).setLongitude(-87.63).setLatlonTimestamp(DateTime.now()).setParkingBrake(1).setVin("1FUJ");
        fix.setIsLocked(true);
        LocationEventUtils.getInstance().insertVbusLocationEvent(fix);

        AppComponent component = VtApplication.getInstance().getAppComponent();
        // Only events of the logged-in account are read, so exactly one entry means the single
        // insert stored one event.
        List<LocationEventDataModel> queued = component.getLocationEventProvider().findByAccountId(component.getAppPreferences().getAccountId());
        assertEquals(1, queued.size());
        assertEquals(41.88, queued.get(0).getLatitude(), 1e-6);
        assertEquals(-87.63, queued.get(0).getLongitude(), 1e-6);
        // The source tag marks events that came in through the vehicle-bus insert path.
        assertEquals("VBUS_DEVICE", queued.get(0).getGpsSource());
        assertEquals(LoggedInDriver.USER, queued.get(0).getUsername());
    }

    @Test
    public void aFixQueuedDuringTheUploadStaysForTheNextOne() throws Exception {
        VbusData first = new VbusData().setLatitude(41.88).setLongitude(-87.63).setLatlonTimestamp(DateTime.now()).setParkingBrake(1);
        first.setIsLocked(true);
        LocationEventUtils.getInstance().insertVbusLocationEvent(first);
        AppComponent component = VtApplication.getInstance().getAppComponent();
        LocationEventUtils.getInstance().uploadLocationEvents(new EventUploader(VtApplication.getInstance(), component.getApiClient()));
        // Polls up to 1200 × 25 ms, about 30 s, until the stub server has recorded the upload
        // request, so the second fix lands while that upload is still in flight.
        for (int i = 0; i < 1200 && driver.server.getRecords("api/update_location_event").isEmpty(); i++) Thread.sleep(25);

        // the next fix arrives before the upload's reply is handled
        VbusData second = new VbusData().setLatitude(41.90).setLongitude(-87.60).setLatlonTimestamp(DateTime.now()).setParkingBrake(1);
        second.setIsLocked(true);
        LocationEventUtils.getInstance().insertVbusLocationEvent(second);
        long accountId = component.getAppPreferences().getAccountId();
        // Waits until the first fix's event (latitude 41.88) is gone, which happens only once the
        // upload's reply has been handled.
        LoggedInDriver.waitFor(() -> component.getLocationEventProvider().findByAccountId(accountId).stream().noneMatch(e -> e.getLatitude() == 41.88));

        List<LocationEventDataModel> queued = component.getLocationEventProvider().findByAccountId(accountId);
        // Exactly one event is left, the second fix, so handling the reply removed only what the
        // upload carried.
        assertEquals(1, queued.size());
        assertEquals(41.90, queued.get(0).getLatitude(), 1e-6);
    }

    @Test
    public void noEventWhileTheParkingBrakeReadsZero() {
        // This fix has no timestamp, no lock and parking brake 0; findAll spans every account, so
        // a count of zero means nothing was stored at all.
        VbusData fix = new VbusData().setLatitude(41.88).setLongitude(-87.63).setParkingBrake(0);
        LocationEventUtils.getInstance().insertVbusLocationEvent(fix);
        assertEquals(0, VtApplication.getInstance().getAppComponent().getLocationEventProvider().findAll().size());
    }
}
