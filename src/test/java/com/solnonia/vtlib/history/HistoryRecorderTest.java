/*
 * Checks that a driver event logged through ReasonCodeEvent reaches the session's HOS algorithm as
 * its last duty record, and that an account property pulled in by sync keeps the pre-trip DVIR
 * warning from showing. Each test opens a LoggedInDriver in try-with-resources so it is closed
 * afterwards. Each also posts a sticky VbusDataHolder, reads its VbusData back from the EventBus,
 * logs the event, then waits or settles before asserting.
 */
package com.solnonia.vtlib.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.solnonia.drivertraq.LoggedInDriver;
import com.solnonia.model.IDriverHos;
import com.solnonia.model.impl.EventType;
import com.solnonia.model.impl.GpsSource;
import com.solnonia.vtlib.driverevents.ReasonCodeEvent;
import com.solnonia.vtlib.events.VbusDataHolder;
import com.solnonia.vtlib.model.impl.VbusData;

import org.greenrobot.eventbus.EventBus;
import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A duty change, logged as HistoryChangeDialog.saveNewEvent logs it, becomes the driver's last duty record. */
@RunWith(RobolectricTestRunner.class)
public class HistoryRecorderTest {
    @Test
    public void dutyChangeBecomesAHistoryRecord() throws Exception {
        try (LoggedInDriver driver = new LoggedInDriver()) {
            EventBus.getDefault().postSticky(new VbusDataHolder(new VbusData()));
            // Read back from the bus, so the event gets the same instance the sticky holder
            // carries.
            VbusData vbusData = EventBus.getDefault().getStickyEvent(VbusDataHolder.class).getVbusData();
            // The event time is five minutes back; 1234.5 and "Depot" are the values asserted on
            // the stored record below.
            new ReasonCodeEvent(driver.session, vbusData, false, EventType.OnDuty, "", GpsSource.EITHER_DEVICE,
                    1001, 1001, "Depot", "pre-trip", 1234.5, "Manual", 1234.5, 0, DateTime.now().minusMinutes(5)).logDriverEvent();
            // Polls until the last duty exists and is OnDuty, so the assertions do not read an
            // earlier or missing record.
            LoggedInDriver.waitFor(() -> driver.session.getHosAlgorithm().getLastHosDuty() != null
                    && driver.session.getHosAlgorithm().getLastHosDuty().getEventType() == EventType.OnDuty);

            IDriverHos last = driver.session.getHosAlgorithm().getLastHosDuty();
            assertEquals(EventType.OnDuty, last.getEventType());
            assertEquals(1234.5, last.getOdometerKm(), 0.01);
            assertEquals(1234.5, last.getPhysicalOdometerKm(), 0.01);
            assertEquals("Depot", last.getLocation());
        }
    }

    @Test
    public void drivingOnAnAccountWithoutDvirsGivesNoPreTripDvirWarning() throws Exception {
        try (LoggedInDriver driver = new LoggedInDriver()) {
            // the back office turns DVIRs off for the account
            com.google.gson.JsonObject noDvirs = new com.google.gson.JsonObject();
            noDvirs.addProperty("name", "hos_ui_dvir");
            noDvirs.addProperty("value", "false");
            // Stored on the test server as an account property and then pulled in by sync; the
            // sync must come before the Driving event so the setting is in place when that event
            // is logged.
            driver.server.putRecord("api/account_properties", noDvirs);
            driver.sync();
            EventBus.getDefault().postSticky(new VbusDataHolder(new VbusData()));
            VbusData vbusData = EventBus.getDefault().getStickyEvent(VbusDataHolder.class).getVbusData();
            new ReasonCodeEvent(driver.session, vbusData, false, EventType.Driving, "", GpsSource.EITHER_DEVICE,
                    1001, 1001, "Depot", "", 1234.5, "Manual", 1234.5, 0, DateTime.now().minusMinutes(5)).logDriverEvent();
            // Lets pending work run first; otherwise the toast check could pass only because
            // nothing had run yet.
            LoggedInDriver.settle();
            assertFalse(org.robolectric.shadows.ShadowToast.showedToast(
                    org.robolectric.RuntimeEnvironment.getApplication().getString(com.solnonia.vtlib.R.string.warning_perform_pre_trip_dvir)));
        }
    }
}
