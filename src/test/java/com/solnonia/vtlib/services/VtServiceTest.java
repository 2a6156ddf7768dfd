/*
 * Starts VtService for a logged-in driver and checks the HOS clocks it stores in AppPreferences,
 * then that it stores them again one minute later. The service's handler looper is advanced by
 * hand: first to run the check that is due now, then to run the one due a minute later. The driver
 * is created before each test and stopped after it.
 */
package com.solnonia.vtlib.services;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.solnonia.drivertraq.LoggedInDriver;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.preferences.AppPreferences;

import org.joda.time.Duration;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.concurrent.TimeUnit;

/** VtService, started for the logged-in driver, runs its HOS check now and again each minute. */
@RunWith(RobolectricTestRunner.class)
public class VtServiceTest {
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
    public void startsAndRunsTheOneMinuteHosCheck() {
        AppPreferences prefs = VtApplication.getInstance().getAppComponent().getAppPreferences();
        // startCommand(0, 1) passes no flags and start id 1, as the first start of the service
        // would.
        ServiceController<VtService> started = Robolectric.buildService(VtService.class).create().startCommand(0, 1);
        VtService service = started.get();
        // Idling the handler's looper runs the work already posted to it, which is the immediate
        // check, before the stored clocks are read.
        shadowOf(service.handler.getLooper()).idle();

        // each clock is stored capped by the shorter clocks that bound it
        assertTrue(prefs.getLastShiftMillis() > Duration.standardMinutes(30).getMillis());
        // The shift clock must be over 30 minutes and below Long.MAX_VALUE. The chain of <= checks
        // that follows is the capping order: daily within shift, cycle within daily, duty within
        // cycle.
        assertTrue(prefs.getLastShiftMillis() < Long.MAX_VALUE);
        assertTrue(prefs.getLastDailyMillis() <= prefs.getLastShiftMillis());
        assertTrue(prefs.getLastCycleMillis() <= prefs.getLastDailyMillis());
        assertTrue(prefs.getLastDutyMillis() <= prefs.getLastCycleMillis());

        // Zero marks the value as stale: only if the next run happens is the clock rewritten, so
        // the assertion below can see a nonzero value.
        prefs.setLastShiftMillis(0);
        // Moving the looper's clock on one minute runs the check that the first run scheduled.
        shadowOf(service.handler.getLooper()).idleFor(1, TimeUnit.MINUTES);
        assertNotEquals(0, prefs.getLastShiftMillis());
        started.destroy();
    }
}
