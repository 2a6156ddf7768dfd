/*
 * One test puts a moving, connected vehicle on the default EventBus and checks that the dashboard
 * starts LockScreenActivity. It then builds that screen from the started intent and reads its
 * speed and HOS clocks. The finally block posts a disconnected status and empty bus data, because
 * sticky events stay on the default bus after the test ends.
 */
package com.solnonia.drivertraq.lock_screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.solnonia.drivertraq.LoggedInDriver;
import com.solnonia.hvat.main_activity_drawer.MainActivityDrawer;
import com.solnonia.vtlib.AppResources;
import com.solnonia.vtlib.events.ConnectionStatusHolder;
import com.solnonia.vtlib.events.VbusDataHolder;
import com.solnonia.vtlib.model.impl.ConnectionStatus;
import com.solnonia.vtlib.model.impl.VbusData;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** With the vehicle bus connected, a moving vehicle puts the lock screen over the dashboard, showing the speed and the clocks. */
@RunWith(RobolectricTestRunner.class)
public class LockScreenTest {
    @Test
    public void movingVehicleShowsTheLockScreen() throws Exception {
        try (LoggedInDriver driver = new LoggedInDriver()) {
            MainActivityDrawer dashboard = Robolectric.buildActivity(MainActivityDrawer.class).setup().get();
            EventBus.getDefault().postSticky(new ConnectionStatusHolder(ConnectionStatus.CONNECTED));
            // The speed is given in km/h and shown in mi/h with the fraction dropped: 88 /
            // 1.609344 ≈ 54.68, shown as "54 mi/h".
            VbusData moving = new VbusData().setVehicleSpeedKph(88.0);
            moving.setLiveEvent(1);
            EventBus.getDefault().postSticky(new VbusDataHolder(moving));
            // A one-element array lets the waitFor lambda store the matching intent.
            Intent[] shown = new Intent[1];
            LoggedInDriver.waitFor(() -> {
                // Drains the dashboard's started intents on each poll and keeps only one aimed at
                // LockScreenActivity, skipping any others started along the way.
                for (Intent next; shown[0] == null && (next = shadowOf(dashboard).getNextStartedActivity()) != null; ) {
                    if (next.getComponent() != null && LockScreenActivity.class.getName().equals(next.getComponent().getClassName())) shown[0] = next;
                }
                return shown[0] != null;
            });
            assertNotNull(shown[0]);
            LockScreenActivity lock = Robolectric.buildActivity(LockScreenActivity.class, shown[0]).setup().get();
            assertEquals("54 mi/h", ((TextView) lock.findViewById(AppResources.ViewIds.speed)).getText().toString());
            // A driver with no duty yet: 11 h of driving, the 14-hour shift and the 70-hour cycle
            assertEquals("11:00 14:00 70:00 ", LoggedInDriver.clocks(lock.getWindow().getDecorView()));
        } finally {
            // Runs even when an assertion fails, so later code in the process does not find a
            // connected vehicle.
            EventBus.getDefault().postSticky(new ConnectionStatusHolder(ConnectionStatus.DISCONNECTED));
            EventBus.getDefault().postSticky(new VbusDataHolder(new VbusData()));
        }
    }
}
