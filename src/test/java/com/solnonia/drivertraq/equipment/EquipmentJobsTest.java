/*
 * Robolectric tests that drive the equipment screens through their views with a logged-in driver.
 * Each test gets a fresh LoggedInDriver from logIn and closes it in stop. A test builds an
 * activity, clicks its buttons and dialog fields, and waits with LoggedInDriver.settle or waitFor
 * for the background work. It then checks the list adapter, the asset manager or today's
 * IDriverDaily from the session's HOS algorithm. The three cases are adding a vehicle, editing a
 * second vehicle while Truck 101 stays the day's vehicle, and switching vehicle and trailer from
 * the DVIR form screen.
 */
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
import com.solnonia.model.impl.AssetType;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.app.VtApplication;

import java.util.Collections;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The equipment screen, switching vehicle and trailer (the odometer: ConfirmOdometerTest). */
@RunWith(RobolectricTestRunner.class)
public class EquipmentJobsTest {
    /**
     * Replaced for every test, so no session, sync or server state carries from one test to the
     * next.
     */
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
    public void aNewVehicleIsAddedOnTheEquipmentScreen() throws Exception {
        EquipmentActivity screen = Robolectric.buildActivity(EquipmentActivity.class).setup().get();
        ListView list = screen.findViewById(R.id.equipment_list);
        LoggedInDriver.settle();
        // The count is read only after settle, once the list has loaded, so the new vehicle can be
        // looked up later at index before.
        int before = list.getCount();
        screen.findViewById(R.id.btn_add_equipment).performClick();
        LoggedInDriver.settle();
        DialogFragment dialog = (DialogFragment) screen.getFragmentManager().findFragmentByTag("equipmentDialog");
        EditText name = dialog.getDialog().findViewById(R.id.equipmentNameEt);

        // Saving with the name still empty must set the required-name error on the field and keep
        // the dialog open for the second save below.
        dialog.getDialog().findViewById(R.id.btn_equipment_dialog_save).performClick();
        assertEquals(screen.getString(R.string.error_required_name), String.valueOf(name.getError()));

        name.setText("Truck202");
        ((EditText) dialog.getDialog().findViewById(R.id.vinEt)).setText("1M8GDM9AXKP042788");
        ((EditText) dialog.getDialog().findViewById(R.id.licensePlateEt)).setText("XYZ987");
        dialog.getDialog().findViewById(R.id.eld_port_type_pin9).performClick();
        dialog.getDialog().findViewById(R.id.btn_equipment_dialog_save).performClick();
        // The save finishes in the background, so the test waits until the list has grown by
        // exactly one.
        LoggedInDriver.waitFor(() -> list.getCount() == before + 1);

        assertEquals(before + 1, list.getCount());
        // The added asset sits right after the old rows: with 3 rows before, it is read at
        // position 3.
        IAsset added = (IAsset) list.getItemAtPosition(before);
        assertEquals("Truck202", added.getName());
        assertEquals("XYZ987", added.getPlate());
        // The stored VIN is the typed one with a leading "-", and the expected value keeps that
        // form as it stands.
        assertEquals("-1M8GDM9AXKP042788", added.getVin());
    }

    @Test
    public void editingAnotherVehicleKeepsTheDaysVehicle() throws Exception {
        // Truck202 is stored directly with the same "-"-prefixed VIN. The sync and the dashboard
        // step then make Truck 101 the day's vehicle.
        VtApplication.getInstance().getAppComponent().getEquipmentUtil().saveAsset(AssetType.Vehicle, "Truck202", new HashMap<>(),
                "XYZ987", null, null, null, false, false, "-1M8GDM9AXKP042788", driver.session.getSetIds(), "");
        driver.sync();
        driver.openDashboardWithVehicle();
        IDriverDaily today = driver.session.getHosAlgorithm().getDailyForDate(driver.session.getHosAlgorithm().getLogDate(org.joda.time.DateTime.now()));
        // Precondition: before the edit, today's used-vehicle list holds Truck 101 alone.
        assertEquals(Collections.singletonList("Truck 101"), today.getListOfVehiclesUsed());

        EquipmentActivity screen = Robolectric.buildActivity(EquipmentActivity.class).setup().get();
        ListView list = screen.findViewById(R.id.equipment_list);
        LoggedInDriver.settle();
        // The Truck202 row is found by name and clicked to open its edit dialog. With no match, no
        // dialog is found and the next line fails.
        for (int i = 0; i < list.getCount(); i++) {
            if ("Truck202".equals(((IAsset) list.getItemAtPosition(i)).getName())) list.performItemClick(null, i, 0);
        }
        LoggedInDriver.settle();
        DialogFragment dialog = (DialogFragment) screen.getFragmentManager().findFragmentByTag("equipmentDialog");
        ((EditText) dialog.getDialog().findViewById(R.id.licensePlateEt)).setText("XYZ988");
        dialog.getDialog().findViewById(R.id.eld_port_type_pin9).performClick();
        dialog.getDialog().findViewById(R.id.btn_equipment_dialog_save).performClick();
        // The dialog going away marks the end of the save.
        LoggedInDriver.waitFor(() -> dialog.getDialog() == null);

        assertEquals("XYZ988", VtApplication.getInstance().getAppComponent().getAssetManager().getAssetByName("Truck202").getPlate());
        // Saving a vehicle that is not the day's leaves today's used-vehicle list unchanged.
        assertEquals(Collections.singletonList("Truck 101"), today.getListOfVehiclesUsed());
    }

    @Test
    public void theVehicleAndATrailerAreSwitchedAndTheDayShowsThem() throws Exception {
        SelectDvirFormActivity screen = Robolectric.buildActivity(SelectDvirFormActivity.class).setup().get();
        LoggedInDriver.settle();
        screen.findViewById(R.id.btnSwitchEquipment).performClick();
        LoggedInDriver.settle();
        DialogFragment dialog = (DialogFragment) screen.getFragmentManager().findFragmentByTag("switchTruckDialogFragment");
        Spinner vehicles = dialog.getDialog().findViewById(R.id.vehicleNameSpinner);
        Spinner trailers = dialog.getDialog().findViewById(R.id.trailerNameSpinner);
        // Index 1 is selected in the trailer spinner, so the test waits for at least two trailer
        // entries and one vehicle entry.
        LoggedInDriver.waitFor(() -> vehicles.getCount() > 0 && trailers.getCount() > 1);
        vehicles.setSelection(0);
        trailers.setSelection(1);
        LoggedInDriver.settle();
        // Adding the trailer and then pressing the dialog's positive button applies the switch.
        dialog.getDialog().findViewById(R.id.addTrailerButton).performClick();
        ((android.support.v7.app.AlertDialog) dialog.getDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        LoggedInDriver.settle();

        IDriverDaily today = driver.session.getHosAlgorithm().getDailyForDate(driver.session.getHosAlgorithm().getLogDate(org.joda.time.DateTime.now()));
        assertEquals("Truck 101", VtApplication.getInstance().getAppComponent().getAssetManager().getDailyVehicle(today).getName());
        assertEquals(java.util.Collections.singletonList("Trailer 7"), today.getAttachedTrailerNames());
        // Here the test asks only that Truck 101 is in today's list, not that it is the only
        // entry.
        assertTrue(today.getListOfVehiclesUsed().contains("Truck 101"));
    }
}
