/*
 * Builds a logged-in driver with the vehicle chosen and saves two HOS exceptions in the user's
 * preferences. It then opens the driver options screen and taps its Exception button. In the
 * AddException dialog it selects one exception, a cycle, a cargo type and a co-driver name. The
 * first save is refused because no remark is entered; the second, with a remark, is expected to
 * change today's daily, write a history note, and reach the backend on the next sync.
 */
package com.solnonia.drivertraq.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.solnonia.drivertraq.LoggedInDriver;
import com.solnonia.drivertraq.driver_options.DriverOptionActivity;
import com.solnonia.model.IDriverDaily;
import com.solnonia.model.impl.Cargo;
import com.solnonia.model.impl.Country;
import com.solnonia.model.impl.Cycle;
import com.solnonia.model.impl.HosException;
import com.solnonia.vtlib.AppResources;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.app.HostSyncFramework;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.EnumSet;

/**
 * From the driver options' Exception button: an exception, the cycle, the cargo and a co-driver are saved on
 * today's daily with a remark, and the change is logged; saving with no remark first gets the dialog's own message.
 */
@RunWith(RobolectricTestRunner.class)
public class ExceptionDialogTest {
    @Test
    public void savesTheExceptionCycleAndCargoOnToday() throws Exception {
        // Closing the driver stops its backend server when the test ends.
        try (LoggedInDriver driver = new LoggedInDriver()) {
            // Picks the account's vehicle and dismisses the inspection prompt before the options
            // screen is opened.
            driver.openDashboardWithVehicle();
            // The driver's saved exceptions (the user's preferences), the ones the dialog offers.
            driver.session.getPreferences().setHosExceptions(EnumSet.of(HosException.ShortHaulNoBreak, HosException.HiRail));
            // The dialog lists exceptions from these preferences, so HiRail is offered too but is
            // never selected.
            DriverOptionActivity options = Robolectric.buildActivity(DriverOptionActivity.class).setup().get();
            // Moves the clock on from earlier taps before the Exception button is tapped.
            ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
            // The Exception button is found by the tag string from AppResources, not by id.
            options.getWindow().getDecorView().findViewWithTag(options.getString(AppResources.StringResources.driver_options_btn5_tag)).performClick();
            LoggedInDriver.waitFor(() -> options.getFragmentManager().findFragmentByTag("AddException") != null);
            // Cast to the support AlertDialog so that getButton can reach the positive button.
            AlertDialog dialog = (AlertDialog) ((DialogFragment) options.getFragmentManager().findFragmentByTag("AddException")).getDialog();

            ListView list = dialog.findViewById(R.id.lvExceptions);
            // Searches the adapter for the ShortHaulNoBreak row and clicks only that row, passing
            // a view built by getView because the list is not laid out.
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                if (list.getAdapter().getItem(i) == HosException.ShortHaulNoBreak) list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            }
            ((Spinner) dialog.findViewById(R.id.dvOptionCycleTypeSp)).setSelection(Cycle.US60hr7days.ordinal());
            ((Spinner) dialog.findViewById(R.id.dvOptionCargoTypeSp)).setSelection(Cargo.PASSENGER.ordinal());
            ((EditText) dialog.findViewById(R.id.dvOptionCoDriverEt)).setText("Sam Team");

            // No remark has been entered yet, so the save is refused with a toast and the dialog
            // stays open.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            assertEquals("Please enter a reason", ShadowToast.getTextOfLatestToast());
            assertTrue(dialog.isShowing());

            ((EditText) dialog.findViewById(R.id.etExceptionRemarks)).setText("Local run within 150 miles");
            // With the remark filled in, the same button now saves.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The save is applied off the main thread, so the test waits until today's daily
            // reports a non-empty exception set.
            LoggedInDriver.waitFor(() -> !driver.session.getHosAlgorithm().getDriverDaily(DateTime.now()).getExceptions().isEmpty());

            IDriverDaily today = driver.session.getHosAlgorithm().getDriverDaily(DateTime.now());
            // Exactly the one clicked exception is stored; HiRail, though offered, is absent.
            assertEquals(EnumSet.of(HosException.ShortHaulNoBreak), today.getExceptions());
            assertEquals("Local run within 150 miles", today.getExceptionRemarks());
            assertEquals(Cycle.US60hr7days, today.getCycle(Country.USA));
            assertEquals(Cargo.PASSENGER, today.getCargo());
            assertEquals("Sam Team", today.getCoDriverName());
            // The change is also logged as a history entry with this note.
            assertTrue(driver.session.getHosAlgorithm().getAllDriverHos().stream()
                    .anyMatch(hos -> "Added ShortHaulNoBreak exception".equals(hos.getNote())));
            // Runs the syncs the save requested, so the updated daily reaches the server.
            HostSyncFramework.runRequestedSyncs();
            // The server's daily records are the failure message, showing what was synced if no
            // record has the remark.
            assertTrue(driver.server.getRecords("api/driver_daily").toString(), driver.server.getRecords("api/driver_daily").stream()
                    .anyMatch(d -> d.has("exceptionRemarks") && "Local run within 150 miles".equals(d.get("exceptionRemarks").getAsString())));
        }
    }
}
