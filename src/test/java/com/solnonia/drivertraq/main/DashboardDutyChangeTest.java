package com.solnonia.drivertraq.main;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.solnonia.drivertraq.LoggedInDriver;
import com.solnonia.hvat.main_activity_drawer.MainActivityDrawer;
import com.solnonia.model.IDriverHos;
import com.solnonia.model.impl.EventType;
import com.solnonia.vtlib.R;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * From the dashboard: the driver picks the vehicle the dashboard asks for, taps On Duty and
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

    /** The day before yesterday's duty, recorded by a partner app and not certified, shows in the dashboard's uncertified-logs alert. */
    @Test
    public void anUncertifiedPastDayShowsInTheAlert() throws Exception {
        try (LoggedInDriver driver = new LoggedInDriver()) {
            ActivityController<MainActivityDrawer> shown = driver.openDashboardWithVehicle();
            DateTime at = DateTime.now().minusDays(2);
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.solnonia.intent.action.HOS_CHANGE_DRIVER_HISTORY")
                    .putExtra("HOS_EVENT_TYPE", "OnDuty").putExtra("HOS_EVENT_TIME", at.toString()).putExtra("HOS_EVENT_NOTE", "Route 9"));
            LoggedInDriver.waitFor(() -> driver.session.getHosAlgorithm().getLastHosDuty().getEventTime().isEqual(at));

            // The driver leaves the app and comes back to the dashboard
            Activity dashboard = shown.pause().stop().restart().start().resume().get();
            TextView alert = dashboard.findViewById(R.id.alertUncertifyLog);
            assertEquals(dashboard.getString(R.string.alert_unidentified_logs, 2), alert.getText().toString());
        }
    }
}
