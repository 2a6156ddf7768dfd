package com.solnonia.vtlib.poi;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.app.FragmentManager;
import android.os.Looper;
import android.widget.TextView;

import com.solnonia.drivertraq.LoggedInDriver;
import com.solnonia.drivertraq.dialogs.WeighStationDialog;
import com.solnonia.hvat.main_activity_drawer.MainActivityDrawer;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.events.ConnectionStatusHolder;
import com.solnonia.vtlib.events.VbusDataHolder;
import com.solnonia.vtlib.model.impl.VbusData;
import com.solnonia.vtlib.poi.place.PlacesDbManager;
import com.solnonia.vtlib.services.VtService;
import com.solnonia.vtlib.model.impl.ConnectionStatus;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;

/** Driving with the vehicle bus connected, a weigh station coming within 2 miles raises its alert on the dashboard. */
@RunWith(RobolectricTestRunner.class)
public class WeighStationAlertTest {

    /** The vehicle bus's data while driving, with its GPS position locked. */
    private static VbusDataHolder drivingAt(double latitude) {
        VbusData data = new VbusData().setVehicleSpeedKph(88.0).setLatitude(latitude).setLongitude(-100.0);
        data.setIsLocked(true);
        return new VbusDataHolder(data);
    }

    @Test
    public void weighStationWithinTwoMilesRaisesItsAlertWhileDriving() throws Exception {
        try (LoggedInDriver driver = new LoggedInDriver()) {
            PlacesDbManager.INSTANCE.syncWithServer(); // as the application's start does for the signed-in driver
            MainActivityDrawer dashboard = Robolectric.buildActivity(MainActivityDrawer.class).setup().get();
            FragmentManager fm = dashboard.getFragmentManager();
            // 3.4 mi south of the I-80 weigh station, the vehicle connected
            EventBus.getDefault().postSticky(drivingAt(40.06));
            EventBus.getDefault().postSticky(new ConnectionStatusHolder(ConnectionStatus.CONNECTED));
            ServiceController<VtService> service = Robolectric.buildService(VtService.class).create().startCommand(0, 1);
            Looper detector = WeighStationDetector.getHandler(WeighStationDetector.INSTANCE).getLooper();
            shadowOf(detector).idle();
            LoggedInDriver.settle();
            assertNull(fm.findFragmentByTag("HomeAlertDialog"));

            // two miles on, the station is 1.4 mi ahead: the next look raises the alert with its address
            EventBus.getDefault().postSticky(drivingAt(40.03));
            shadowOf(detector).idleFor(Duration.ofMinutes(2));
            LoggedInDriver.waitFor(() -> fm.findFragmentByTag("HomeAlertDialog") != null);
            DialogFragment alert = (DialogFragment) fm.findFragmentByTag("HomeAlertDialog");
            assertTrue(alert instanceof WeighStationDialog);
            assertTrue(((TextView) alert.getDialog().findViewById(R.id.location)).getText().toString().endsWith("NE, Hwy I-80"));
            // the alert closes itself after 30 s on the dashboard
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
            assertNull(fm.findFragmentByTag("HomeAlertDialog"));
            service.destroy();
        } finally {
            EventBus.getDefault().postSticky(new ConnectionStatusHolder(ConnectionStatus.DISCONNECTED));
            EventBus.getDefault().postSticky(new VbusDataHolder(new VbusData()));
        }
    }
}
