/*
 * One test walks a roadside inspection from the dashboard drawer. The driver goes on duty, taps
 * the drawer row whose text matches item 14 of nav_drawer_items, and starts the inspection. The
 * test then checks the driver name, truck and duty-status rows. A back press then raises the
 * password dialog: a wrong password sets the field's error and keeps the screen, and "driver123"
 * finishes it.
 */
package com.solnonia.drivertraq.log_review;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.solnonia.drivertraq.LoggedInDriver;
import com.solnonia.vtlib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * From the drawer: the inspection start screen opens the day's log for the officer; leaving it asks for the
 * driver's password, keeps the screen on a wrong one and goes back on the right one.
 */
@RunWith(RobolectricTestRunner.class)
public class RoadsideInspectionTest {
    @Test
    public void showsTheLogAndLeavesOnlyWithThePassword() throws Exception {
        try (LoggedInDriver driver = new LoggedInDriver()) {
            Activity dashboard = driver.goOnDuty("loading");
            ListView drawer = dashboard.findViewById(R.id.navigation_items);
            // The entry's label comes from the string array, and the drawer row is matched by that
            // text, not by its position.
            String entry = dashboard.getResources().getStringArray(R.array.nav_drawer_items)[14];
            for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
                View item = drawer.getAdapter().getView(i, null, drawer);
                // Each row is built from the adapter and clicked if its text holds the label. With
                // no match, nothing starts and building the start screen fails.
                if (LoggedInDriver.texts(item).contains(entry)) drawer.performItemClick(item, i, 0);
            }
            Activity start = Robolectric.buildActivity(RoadsideInspectionStartActivity.class,
                    shadowOf(dashboard).getNextStartedActivity()).setup().get();
            start.findViewById(R.id.startInspectionBtn).performClick();
            RoadsideInspectionActivity inspection = Robolectric.buildActivity(RoadsideInspectionActivity.class,
                    shadowOf(start).getNextStartedActivity()).setup().get();
            // The inspection fills its views in the background, so the test waits until the name
            // field has text before comparing.
            LoggedInDriver.waitFor(() -> ((TextView) inspection.findViewById(R.id.driverName)).length() > 0);
            // The expected name comes from today's driver daily in the session's HOS algorithm.
            assertEquals(driver.session.getHosAlgorithm().getDriverDaily(org.joda.time.DateTime.now()).getDriverName(),
                    ((TextView) inspection.findViewById(R.id.driverName)).getText().toString());
            assertEquals("Truck 101", ((TextView) inspection.findViewById(R.id.truckTractorId)).getText().toString());
            assertTrue(((android.view.ViewGroup) inspection.findViewById(R.id.linear_statusListView)).getChildCount() > 0);

            inspection.onBackPressed();
            LoggedInDriver.waitFor(() -> inspection.getFragmentManager().findFragmentByTag("SwitchDriverAuthenticationDialog") != null);
            Dialog password = ((DialogFragment) inspection.getFragmentManager()
                    .findFragmentByTag("SwitchDriverAuthenticationDialog")).getDialog();
            EditText field = password.findViewById(R.id.passwordField);
            field.setText("wrong");
            // android.R.id.button1 is the alert dialog's positive button.
            password.findViewById(android.R.id.button1).performClick();
            assertEquals(inspection.getString(R.string.sda_incorrect_password), String.valueOf(field.getError()));
            // The wrong password must leave the inspection open.
            assertFalse(inspection.isFinishing());

            // "driver123" is the password this login accepts, so the same button now finishes the
            // inspection.
            field.setText("driver123");
            password.findViewById(android.R.id.button1).performClick();
            assertTrue(inspection.isFinishing());
        }
    }
}
