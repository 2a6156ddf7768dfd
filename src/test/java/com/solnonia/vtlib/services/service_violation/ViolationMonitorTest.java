/*
 * Logs a driving event that started just under 11 hours ago for a logged-in driver, then waits on
 * the real clock until the 11 hours have passed. Only then does it create VtService and search the
 * activities the service starts for DriverViolationActivityDialog. The intent it finds is used to
 * build the dialog, and the dialog's title and warning text are checked. The driver is closed by
 * try-with-resources and the service is destroyed first.
 */
package com.solnonia.vtlib.services.service_violation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.solnonia.drivertraq.LoggedInDriver;
import com.solnonia.model.impl.EventType;
import com.solnonia.model.impl.GpsSource;
import com.solnonia.vtlib.AppResources;
import com.solnonia.vtlib.driverevents.ReasonCodeEvent;
import com.solnonia.vtlib.events.VbusDataHolder;
import com.solnonia.vtlib.model.impl.VbusData;
import com.solnonia.vtlib.services.VtService;

import org.greenrobot.eventbus.EventBus;
import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

/** VtService's one-minute violation check finds the 11-hour drive limit newly passed and opens the violation dialog. */
@RunWith(RobolectricTestRunner.class)
public class ViolationMonitorTest {
    @Test
    public void longDrivingOpensTheViolationDialog() throws Exception {
        try (LoggedInDriver driver = new LoggedInDriver()) {
            // Driving that reaches the 11-hour drive limit a few seconds after the history is rebuilt.
            DateTime start = DateTime.now().minusHours(11).plusSeconds(8);
            // A sticky VbusDataHolder is posted before the event is logged, so any subscriber
            // asking for the latest bus data finds one.
            EventBus.getDefault().postSticky(new VbusDataHolder(new VbusData()));
            new ReasonCodeEvent(driver.session, new VbusData(), false, EventType.Driving, "", GpsSource.EITHER_DEVICE,
                    40.0, -100.0, "Depot", "", 1000, "Manual", 1000, 0, start).logDriverEvent();
            // Polls until the HOS algorithm's last duty is Driving, so the logged event is part of
            // the history before the 11 hours run out.
            LoggedInDriver.waitFor(() -> driver.session.getHosAlgorithm().getLastHosDuty().getEventType() == EventType.Driving);

            while (!DateTime.now().isAfter(start.plusHours(11))) Thread.sleep(200);
            // The service is created only after the loop above (200 ms polls) passes start plus 11
            // hours. The start was 11 hours minus 8 seconds ago, so this waits about 8 seconds and
            // the first check already sees the limit passed.
            ServiceController<VtService> service = Robolectric.buildService(VtService.class).create();
            ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
            // A one-element array lets the lambda record the found intent, because local variables
            // a lambda captures must be effectively final.
            Intent[] shown = new Intent[1];
            LoggedInDriver.waitFor(() -> {
                // Each poll drains the started activities and skips intents with no component or
                // with another class; it stops as soon as the dialog's intent is found.
                for (Intent next; shown[0] == null && (next = app.getNextStartedActivity()) != null; ) {
                    if (next.getComponent() != null && DriverViolationActivityDialog.class.getName().equals(next.getComponent().getClassName())) shown[0] = next;
                }
                return shown[0] != null;
            });
            assertNotNull(shown[0]);
            DriverViolationActivityDialog dialog = Robolectric.buildActivity(DriverViolationActivityDialog.class, shown[0]).setup().get();
            // Title and message are compared in full, so any change in their wording breaks the
            // test.
            assertEquals("Driving Hours In Shift", dialog.getTitle().toString());
            assertEquals("You have exceeded your shift driving time of 11 hours",
                    ((TextView) dialog.findViewById(AppResources.ViewIds.hosWarningMessageTv)).getText().toString());
            // Destroyed inside the try block, before the driver is closed.
            service.destroy();
        }
    }
}
