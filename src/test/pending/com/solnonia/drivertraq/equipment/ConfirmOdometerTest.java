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

/** Jobs 32 and 33: the equipment screen, switching vehicle and trailer (job 34, the odometer, waits in src/test/pending). */
/**
 * Job 34 (WIP): the odometer confirmation VtActivity shows on the ELD's connection. Passed before the merge of main
 * (sticky CONNECTED posted to a resumed VtActivity); since the login's first sync the disconnected bar shows at start
 * (isShowConnectionBar), and VtActivity.onEvent(ConnectionStatusHolder) only prompts when the bar was not showing.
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
    public void theOdometerIsConfirmedWhenTheEldConnects() throws Exception {
        SelectDvirFormActivity screen = Robolectric.buildActivity(SelectDvirFormActivity.class).setup().get();
        // the vehicle bus service reports the device connected
        org.greenrobot.eventbus.EventBus.getDefault().postSticky(new com.solnonia.vtlib.events.ConnectionStatusHolder(
                com.solnonia.vtlib.model.impl.ConnectionStatus.CONNECTED));
        LoggedInDriver.waitFor(() -> screen.getFragmentManager().findFragmentByTag("confirmOdometerDialog") != null);
        DialogFragment dialog = (DialogFragment) screen.getFragmentManager().findFragmentByTag("confirmOdometerDialog");
        android.support.v7.widget.RecyclerView vehicles = dialog.getDialog().findViewById(R.id.test_list_view);
        vehicles.measure(0, 0);
        vehicles.layout(0, 0, 400, 800);
        android.view.View row = vehicles.getChildAt(0);
        row.findViewById(R.id.vehicle_name_layout).performClick();
        row.findViewById(R.id.eld_port_type_pin9).performClick();
        ((EditText) dialog.getDialog().findViewById(R.id.et_odometer)).setText("1200");
        dialog.getDialog().findViewById(R.id.btn_confirm).performClick();
        LoggedInDriver.settle();

        IDriverDaily today = driver.session.getHosAlgorithm().getDailyForDate(driver.session.getHosAlgorithm().getLogDate(org.joda.time.DateTime.now()));
        IAsset truck = VtApplication.getInstance().getAppComponent().getAssetManager().getDailyVehicle(today);
        // the picked vehicle is the day's, with the picked ELD port; the reading is kept in km for its VIN
        assertEquals("Truck 101", truck.getMake());
        assertEquals("PIN9", truck.getDisplayName());
        assertEquals("Manual", driver.sessions.getOdometerSource());
        assertEquals(1200 * 1.609344, Double.parseDouble(com.solnonia.vtlib.util.SharedPreferencesUtil
                .getString("vehicle_last_odometer" + truck.getModel(), "0")), 0.01);
    }
}
