package com.solnonia.drivertraq.driverlogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.solnonia.drivertraq.LoggedInDriver;
import com.solnonia.drivertraq.viewlog.ViewLogActivity;
import com.solnonia.hos_integration.driverlogs.DriverLogsCardActivity;
import com.solnonia.vtlib.AppResources;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The log cards list the driver's days, today first; a day's grid opens that day's log. */
@RunWith(RobolectricTestRunner.class)
public class DriverLogsTest {
    @Test
    public void logCardsListTheDaysAndOpenOne() throws Exception {
        try (LoggedInDriver driver = new LoggedInDriver()) {
            DriverLogsCardActivity logs = Robolectric.buildActivity(DriverLogsCardActivity.class).setup().get();
            RecyclerView cards = logs.findViewById(com.solnonia.vtlib.R.id.recyclerView);
            LoggedInDriver.waitFor(() -> cards.getAdapter() != null && cards.getAdapter().getItemCount() > 1 && cards.getChildCount() > 0);
            cards.measure(0, 0);
            cards.layout(0, 0, 1080, 4000);
            // today's card opens expanded; its Details tab shows the driver
            cards.getChildAt(0).findViewById(AppResources.ViewIds.driver_ll).performClick();
            assertTrue(LoggedInDriver.texts(cards.getChildAt(0)).contains("Sam Driver"));
            LocalDate today = driver.session.getHosAlgorithm().getLogDate(DateTime.now());
            assertEquals(today.toString("EEEE MMM dd"), ((TextView) cards.getChildAt(0).findViewById(AppResources.ViewIds.logDateTV)).getText().toString().trim());

            cards.getChildAt(0).findViewById(AppResources.ViewIds.gridChart).performClick();
            Intent open = shadowOf(logs).getNextStartedActivity();
            assertEquals(ViewLogActivity.class.getName(), open.getComponent().getClassName());
            assertEquals(today, open.getSerializableExtra("viewDate"));
        }
    }
}
