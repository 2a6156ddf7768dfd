package com.solnonia.drivertraq.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.solnonia.drivertraq.LoggedInDriver;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.poi.dialog.HosApproachDialog;
import com.solnonia.vtlib.services.VtService;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** 20 minutes short of the 11-hour shift driving limit (break taken, 14-hour window open), the dashboard shows that clock and VtService's one-minute HOS check raises the dashboard's home alert. */
@RunWith(RobolectricTestRunner.class)
public class HomeAlertTest {
    @Test
    public void halfAnHourOfDrivingLeftShowsTheHosApproachAlert() throws Exception {
        try (LoggedInDriver driver = new LoggedInDriver()) {
            Activity dashboard = driver.openDashboardWithVehicle().get();
            // A partner app records 5 h of driving, a 30-minute break, then driving for the last 5 h 40 min: 10 h 40 min in the shift
            DateTime now = DateTime.now();
            for (Object[] event : new Object[][] {{"Driving", 670}, {"OffDuty", 370}, {"Driving", 340}}) {
                DateTime at = now.minusMinutes((Integer) event[1]);
                RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.solnonia.intent.action.HOS_CHANGE_DRIVER_HISTORY")
                        .putExtra("HOS_EVENT_TYPE", (String) event[0]).putExtra("HOS_EVENT_TIME", at.toString()).putExtra("HOS_EVENT_NOTE", "Route 9"));
                LoggedInDriver.waitFor(() -> driver.session.getHosAlgorithm().getLastHosDuty().getEventTime().isEqual(at));
            }
            // The dashboard's gauge shows the shortest clock: 20 minutes of the 11 hours' shift driving
            assertEquals("00:20", ((TextView) dashboard.findViewById(R.id.timeRemainingTV)).getText().toString());

            ServiceController<VtService> service = Robolectric.buildService(VtService.class).create().startCommand(0, 1);
            LoggedInDriver.waitFor(() -> dashboard.getFragmentManager().findFragmentByTag("HomeAlertDialog") != null);
            assertTrue(dashboard.getFragmentManager().findFragmentByTag("HomeAlertDialog") instanceof HosApproachDialog);
            service.destroy();
        }
    }
}
