package com.solnonia.drivertraq.dialogs;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.solnonia.drivertraq.LoggedInDriver;
import com.solnonia.model.impl.EventType;
import com.solnonia.vtlib.poi.dialog.HosApproachDialog;
import com.solnonia.vtlib.services.VtService;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** Job 21: near the 11-hour driving limit, VtService's one-minute HOS check raises the dashboard's home alert. */
@RunWith(RobolectricTestRunner.class)
public class HomeAlertTest {
    @Test
    public void halfAnHourOfDrivingLeftShowsTheHosApproachAlert() throws Exception {
        try (LoggedInDriver driver = new LoggedInDriver()) {
            Activity dashboard = driver.openDashboardWithVehicle().get();
            // A partner app records driving since 10.5 hours ago
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.solnonia.intent.action.HOS_CHANGE_DRIVER_HISTORY")
                    .putExtra("HOS_EVENT_TYPE", "Driving").putExtra("HOS_EVENT_TIME", DateTime.now().minusMinutes(630).toString()));
            LoggedInDriver.waitFor(() -> driver.session.getHosAlgorithm().getLastHosDuty().getEventType() == EventType.Driving);

            ServiceController<VtService> service = Robolectric.buildService(VtService.class).create().startCommand(0, 1);
            LoggedInDriver.waitFor(() -> dashboard.getFragmentManager().findFragmentByTag("HomeAlertDialog") != null);
            assertTrue(dashboard.getFragmentManager().findFragmentByTag("HomeAlertDialog") instanceof HosApproachDialog);
            service.destroy();
        }
    }
}
