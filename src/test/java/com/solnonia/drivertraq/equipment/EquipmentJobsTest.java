package com.solnonia.drivertraq.equipment;

import static org.junit.Assert.assertEquals;

import android.app.DialogFragment;
import android.widget.EditText;
import android.widget.ListView;

import com.solnonia.drivertraq.LoggedInDriver;
import com.solnonia.model.IAsset;
import com.solnonia.drivertraq.equipment.manage.EquipmentActivity;
import com.solnonia.vtlib.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Jobs 32 to 34: the equipment screen, switching vehicle and trailer, confirming the odometer. */
@RunWith(RobolectricTestRunner.class)
public class EquipmentJobsTest {
    private LoggedInDriver driver;

    @Before
    public void logIn() throws Exception {
        driver = new LoggedInDriver();
    }

    @After
    public void stop() {
        driver.stop();
    }

    @Test
    public void aNewVehicleIsAddedOnTheEquipmentScreen() throws Exception {
        EquipmentActivity screen = Robolectric.buildActivity(EquipmentActivity.class).setup().get();
        ListView list = screen.findViewById(R.id.equipment_list);
        LoggedInDriver.waitFor(() -> false);
        int before = list.getCount();
        screen.findViewById(R.id.btn_add_equipment).performClick();
        LoggedInDriver.waitFor(() -> false);
        DialogFragment dialog = (DialogFragment) screen.getFragmentManager().findFragmentByTag("equipmentDialog");
        EditText name = dialog.getDialog().findViewById(R.id.equipmentNameEt);

        dialog.getDialog().findViewById(R.id.btn_equipment_dialog_save).performClick();
        assertEquals(screen.getString(R.string.error_required_name), String.valueOf(name.getError()));

        name.setText("Truck202");
        ((EditText) dialog.getDialog().findViewById(R.id.vinEt)).setText("1M8GDM9AXKP042788");
        ((EditText) dialog.getDialog().findViewById(R.id.licensePlateEt)).setText("XYZ987");
        dialog.getDialog().findViewById(R.id.eld_port_type_pin9).performClick();
        dialog.getDialog().findViewById(R.id.btn_equipment_dialog_save).performClick();
        LoggedInDriver.waitFor(() -> list.getCount() == before + 1);

        assertEquals(before + 1, list.getCount());
        IAsset added = (IAsset) list.getItemAtPosition(before);
        assertEquals("Truck202", added.getMake());
        assertEquals("XYZ987", added.getPlate());
        assertEquals("-1M8GDM9AXKP042788", added.getModel());
    }
}
