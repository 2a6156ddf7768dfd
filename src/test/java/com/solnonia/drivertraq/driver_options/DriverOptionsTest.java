/*
 * Drives the driver options screen through two of its buttons, for a logged-in driver whose
 * dashboard already has a vehicle chosen. Each test finds a button by its tag string, taps it,
 * waits for the dialog fragment it adds under a fixed tag, fills the dialog's fields and taps the
 * positive button. It then reads the outcome back from the session's HOS algorithm. The remark
 * test also runs the requested syncs and checks the driver's server, then certifies today to see
 * the same button take its other branch.
 */
package com.solnonia.drivertraq.driver_options;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v7.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import com.solnonia.drivertraq.LoggedInDriver;
import com.solnonia.hvat.main_activity_drawer.MainActivityDrawer;
import com.solnonia.model.IDriverDaily;
import com.solnonia.model.impl.EventType;
import com.solnonia.vtlib.AppResources;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.app.HostSyncFramework;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * The driver options screen shows the account's menu buttons; its shipping documents button leads to
 * the shipping documents screen, whose manifest number and commodity are saved on today's daily.
 */
@RunWith(RobolectricTestRunner.class)
public class DriverOptionsTest {
    /**
     * Shipping documents typed into the button's dialog must land on the daily for the current
     * time, read back through the session's HOS algorithm.
     */
    @Test
    public void shippingDocsFromTheOptionsAreSavedOnToday() throws Exception {
        // try-with-resources closes the logged-in driver even when an assertion fails, so the next
        // test starts from its own login.
        try (LoggedInDriver driver = new LoggedInDriver()) {
            // The vehicle, chosen where the dashboard asks for it.
            ActivityController<MainActivityDrawer> shown = driver.openDashboardWithVehicle();

            // A fresh options screen is built after the dashboard is up, so it sees the driver and
            // vehicle the dashboard set.
            DriverOptionActivity options = Robolectric.buildActivity(DriverOptionActivity.class).setup().get();
            // The button is located by its tag string rather than by id, and its label must be the
            // shipping documents text.
            View button = options.getWindow().getDecorView().findViewWithTag(options.getString(AppResources.StringResources.driver_options_btn1_tag));
            assertEquals(options.getString(AppResources.StringResources.do_shipping_docs), ((android.widget.Button) button).getText().toString());

            // The shadowed clock is moved two seconds forward before every tap in this class, so
            // the tap falls at a later clock time than the screen's setup.
            ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
            button.performClick();
            // The dialog fragment is added after the click returns, so the test polls for its tag
            // before reading the dialog.
            LoggedInDriver.waitFor(() -> options.getFragmentManager().findFragmentByTag("EnterShipmentID") != null);
            AlertDialog docs = (AlertDialog) ((DialogFragment) options.getFragmentManager().findFragmentByTag("EnterShipmentID")).getDialog();
            ((EditText) docs.findViewById(AppResources.ViewIds.manifestNumberET)).setText("MAN-42");
            ((EditText) docs.findViewById(AppResources.ViewIds.shipperCommodityET)).setText("Acme / lumber");
            // The positive button saves both fields; the save is not read at once but awaited on
            // the daily below.
            docs.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Waits until today's daily holds the manifest number, which shows the save has
            // finished before the two assertions read it.
            LoggedInDriver.waitFor(() -> "MAN-42".equals(driver.session.getHosAlgorithm().getDriverDaily(DateTime.now()).getShippingDocsManifestNo()));

            IDriverDaily today = driver.session.getHosAlgorithm().getDriverDaily(DateTime.now());
            assertEquals("MAN-42", today.getShippingDocsManifestNo());
            assertEquals("Acme / lumber", today.getShippingDocsShipperCommodity());
            // The dashboard controller is taken down in lifecycle order: pause, then stop, then
            // destroy.
            shown.pause().stop().destroy();
        }
    }

    /** The Remark button: the remark dialog saves one Remark on today; a certified day asks to uncertify instead. */
    @Test
    public void remarkFromTheOptionsIsLoggedOnToday() throws Exception {
        // Same setup as the shipping documents test; here the second tagged button is used.
        try (LoggedInDriver driver = new LoggedInDriver()) {
            ActivityController<MainActivityDrawer> shown = driver.openDashboardWithVehicle();
            DriverOptionActivity options = Robolectric.buildActivity(DriverOptionActivity.class).setup().get();
            View button = options.getWindow().getDecorView().findViewWithTag(options.getString(AppResources.StringResources.driver_options_btn2_tag));
            ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
            button.performClick();
            LoggedInDriver.waitFor(() -> options.getFragmentManager().findFragmentByTag("AddRemark") != null);
            AlertDialog remark = (AlertDialog) ((DialogFragment) options.getFragmentManager().findFragmentByTag("AddRemark")).getDialog();
            // The count of all HOS events before saving; a refused remark must leave it unchanged
            // and a saved one adds exactly one matching Remark.
            int before = driver.session.getHosAlgorithm().getAllDriverHos().size();

            // the dialog's own check: a note the log can't carry shows its warning and saves nothing
            ((EditText) remark.findViewById(R.id.driverOptionRemarkTextEt)).setText("Scale house \u00e0 112");
            // With no location and this note, the dialog's positive button must keep the dialog
            // open and add no event.
            remark.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            assertTrue(remark.isShowing());
            assertEquals(before, driver.session.getHosAlgorithm().getAllDriverHos().size());

            ((EditText) remark.findViewById(R.id.driverOptionRemarkLocationEt)).setText("Laramie, WY");
            ((EditText) remark.findViewById(R.id.driverOptionRemarkTextEt)).setText("Scale house at mile 112");
            // Location and a plain note are both filled, so this tap must save and show the
            // confirmation toast.
            remark.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            assertEquals("Remark added", ShadowToast.getTextOfLatestToast());
            // Exactly one Remark event with both the note and the location must exist, so a save
            // that dropped either field or saved twice fails here.
            assertEquals(1, driver.session.getHosAlgorithm().getAllDriverHos().stream().filter(h -> h.getEventType() == EventType.Remark
                    && "Scale house at mile 112".equals(h.getNote()) && "Laramie, WY".equals(h.getLocation())).count());
            // Runs the syncs the save requested, so the remark's upload reaches the driver's
            // server before it is searched.
            HostSyncFramework.runRequestedSyncs();
            // The server's driver history must hold a record whose note field carries the remark
            // text.
            assertTrue(driver.server.getRecords("api/driver_history").stream().anyMatch(r -> r.has("note") && "Scale house at mile 112".equals(r.get("note").getAsString())));

            // Today's daily is looked up through the log date for now and marked certified, which
            // switches what the Remark button does.
            driver.session.getHosAlgorithm().getDailyForDate(driver.session.getHosAlgorithm().getLogDate(DateTime.now())).setCertified(true);
            ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
            button.performClick();
            // Runs the pending fragment transaction at once, so the lookups below see the dialog
            // without polling.
            options.getFragmentManager().executePendingTransactions();
            // A certified day brings up the uncertify confirmation instead of the remark dialog,
            // which must be absent.
            assertNotNull(options.getFragmentManager().findFragmentByTag("ConfirmUncertifyDialog"));
            assertNull(options.getFragmentManager().findFragmentByTag("AddRemark"));
            shown.pause().stop().destroy();
        }
    }
}
