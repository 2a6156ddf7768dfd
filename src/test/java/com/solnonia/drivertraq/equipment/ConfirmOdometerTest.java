package com.solnonia.drivertraq.equipment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.DialogFragment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.solnonia.drivertraq.LoggedInDriver;
import com.solnonia.model.IAsset;
import com.solnonia.drivertraq.dvir.SelectDvirFormActivity;
import com.solnonia.drivertraq.equipment.manage.EquipmentActivity;
import com.solnonia.model.IDriverDaily;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.app.VtApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The odometer confirmation. When the ELD has logged the driver in (VbusService logs a LoginEvent, which posts
 * the event record) while a screen is paused, VtActivity asks for it on resuming; the dialog closes itself while no ELD
 * is connected. HistoryChangeDialog only holds an unused field of it.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfirmOdometerTest {
    private LoggedInDriver driver;

    @Before
    public void logIn() throws Exception {
        driver = new LoggedInDriver();
    }

    @After
    public void stop() {
        driver.close();
    }

    @Test
    public void theOdometerIsConfirmedAfterTheEldLogsTheDriverIn() throws Exception {
        // the fleet runs the truck under the ELD rule (an AOBRD vehicle records no ELD login), the driver picks it
        com.google.gson.JsonObject served = driver.server.getRecords("api/assets").get(0);
        served.addProperty("regulationMode", "ELD");
        driver.server.putRecord("api/assets", served);
        driver.sync();
        driver.openDashboardWithVehicle();
        // the driver connects the ELD from a screen; the connection's progress screen covers it meanwhile
        org.robolectric.android.controller.ActivityController<SelectDvirFormActivity> shown =
                Robolectric.buildActivity(SelectDvirFormActivity.class).setup().pause();
        // the vehicle bus service: the device connects, its position comes through EldPositionService, and its first
        // data logs the ELD login
        driver.sessions.setGpsLocation(new com.solnonia.vtlib.services.gps.GpsLocation(new com.solnonia.vtlib.services.gps.GpsFix(
                40.0, -100.0, com.solnonia.model.impl.GpsSource.VBUS_DEVICE, org.joda.time.DateTime.now(), 0.0), 0.0, false));
        org.greenrobot.eventbus.EventBus.getDefault().postSticky(new com.solnonia.vtlib.events.ConnectionStatusHolder(
                com.solnonia.vtlib.model.impl.ConnectionStatus.CONNECTED));
        new com.solnonia.vtlib.driverevents.LoginEvent(driver.session, org.greenrobot.eventbus.EventBus.getDefault()
                .getStickyEvent(com.solnonia.vtlib.events.VbusDataHolder.class).getVbusData(), org.joda.time.DateTime.now()).logDriverEvent();
        // back on the screen, the driver is asked to confirm the vehicle and odometer
        SelectDvirFormActivity screen = shown.resume().get();
        LoggedInDriver.waitFor(() -> screen.getFragmentManager().findFragmentByTag("confirmOdometerDialog") != null);
        DialogFragment dialog = (DialogFragment) screen.getFragmentManager().findFragmentByTag("confirmOdometerDialog");
        android.support.v7.widget.RecyclerView vehicles = dialog.getDialog().findViewById(R.id.test_list_view);
        vehicles.measure(0, 0);
        vehicles.layout(0, 0, 400, 800);
        android.view.View row = vehicles.getChildAt(0);
        row.findViewById(R.id.vehicle_name_layout).performClick();
        row.findViewById(R.id.eld_port_type_pin9).performClick();
        // a reading within the dialog's jump limit (1609 km) of the truck's recorded odometer: no warning to answer
        ((EditText) dialog.getDialog().findViewById(R.id.et_odometer)).setText("900");
        dialog.getDialog().findViewById(R.id.btn_confirm).performClick();
        LoggedInDriver.settle();

        IDriverDaily today = driver.session.getHosAlgorithm().getDailyForDate(driver.session.getHosAlgorithm().getLogDate(org.joda.time.DateTime.now()));
        IAsset truck = VtApplication.getInstance().getAppComponent().getAssetManager().getDailyVehicle(today);
        // the picked vehicle is the day's, with the picked ELD port; the reading is kept in km for its VIN
        assertEquals("Truck 101", truck.getName());
        assertEquals("PIN9", truck.getPortType());
        assertEquals("Manual", driver.sessions.getOdometerSource());
        assertEquals(900 * 1.609344, Double.parseDouble(com.solnonia.vtlib.util.SharedPreferencesUtil
                .getString("vehicle_last_odometer" + truck.getVin(), "0")), 0.01);
    }
}
