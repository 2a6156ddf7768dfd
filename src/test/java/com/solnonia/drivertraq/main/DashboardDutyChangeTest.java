package com.solnonia.drivertraq.main;

import static org.junit.Assert.assertEquals;

import com.solnonia.drivertraq.LoggedInDriver;
import com.solnonia.model.IDriverHos;
import com.solnonia.model.impl.EventType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 15 from the dashboard (job 13): the driver picks the vehicle the dashboard asks for, taps On Duty and
 * saves the change dialog; the new duty is the driver's last record. The vehicle is new, so no earlier
 * record of it holds an odometer to compare with.
 */
@RunWith(RobolectricTestRunner.class)
public class DashboardDutyChangeTest {
    @Test
    public void onDutyFromTheDashboardIsRecorded() throws Exception {
        try (LoggedInDriver driver = new LoggedInDriver()) {
            driver.goOnDuty("loading");

            IDriverHos last = driver.session.getHosAlgorithm().getLastHosDuty();
            assertEquals(EventType.OnDuty, last.getEventType());
            assertEquals("loading", last.getNote());
        }
    }
}
