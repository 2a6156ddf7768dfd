/*
 * Exercises the driver log cards screen for a logged-in driver. The first test waits for the card
 * list to load, lays it out, checks today's card for the driver's name and date, and taps its grid
 * to check the log screen it starts. The second adds a vehicle, syncs, picks it on the dashboard,
 * saves a pre-trip DVIR on it, and waits for today's card data to list that DVIR. Both read the
 * list through its RecyclerView and adapter.
 */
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
import com.solnonia.model.IAsset;
import com.solnonia.model.impl.AssetType;
import com.solnonia.vtlib.AppResources;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.form.model.InspectionType;
import com.solnonia.vtlib.form.model.InspectorType;
import com.solnonia.vtlib.injection.AppComponent;
import com.solnonia.vtlib.util.DvirManager;

import java.util.Collections;
import java.util.HashMap;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The log cards list the driver's days, today first; a day's grid opens that day's log. */
@RunWith(RobolectricTestRunner.class)
public class DriverLogsTest {
    /**
     * Today is the first card; tapping its grid must start the log view for today's date.
     */
    @Test
    public void logCardsListTheDaysAndOpenOne() throws Exception {
        try (LoggedInDriver driver = new LoggedInDriver()) {
            DriverLogsCardActivity logs = Robolectric.buildActivity(DriverLogsCardActivity.class).setup().get();
            RecyclerView cards = logs.findViewById(com.solnonia.vtlib.R.id.recyclerView);
            // Waits until the adapter has more than one day and at least one card view is
            // attached, so child 0 exists below.
            LoggedInDriver.waitFor(() -> cards.getAdapter() != null && cards.getAdapter().getItemCount() > 1 && cards.getChildCount() > 0);
            // The list is measured and laid out by hand at 1080 by 4000 so its children get bounds
            // before they are tapped and read.
            cards.measure(0, 0);
            cards.layout(0, 0, 1080, 4000);
            // today's card opens expanded; its Details tab shows the driver
            cards.getChildAt(0).findViewById(AppResources.ViewIds.driver_ll).performClick();
            // The card's texts are gathered from its view tree; the driver's name must be among
            // them.
            assertTrue(LoggedInDriver.texts(cards.getChildAt(0)).contains("Sam Driver"));
            LocalDate today = driver.session.getHosAlgorithm().getLogDate(DateTime.now());
            // The date label is compared trimmed with today's log date in the pattern full
            // weekday, short month, two-digit day.
            assertEquals(today.toString("EEEE MMM dd"), ((TextView) cards.getChildAt(0).findViewById(AppResources.ViewIds.logDateTV)).getText().toString().trim());

            cards.getChildAt(0).findViewById(AppResources.ViewIds.gridChart).performClick();
            // Takes the intent the tap started, without running the started activity.
            Intent open = shadowOf(logs).getNextStartedActivity();
            assertEquals(ViewLogActivity.class.getName(), open.getComponent().getClassName());
            // The log date travels as the serializable extra named viewDate and must equal today's
            // log date.
            assertEquals(today, open.getSerializableExtra("viewDate"));
        }
    }

    /**
     * A DVIR saved for the vehicle on today's daily must show on today's card data.
     */
    @Test
    public void todaysCardListsTheDvirOfTheDaysVehicle() throws Exception {
        try (LoggedInDriver driver = new LoggedInDriver()) {
            // The app component supplies the equipment, asset and DVIR managers used below.
            AppComponent app = VtApplication.getInstance().getAppComponent();
            // a vehicle the driver adds: the server gives it an id of its own
            app.getEquipmentUtil().saveAsset(AssetType.Vehicle, "Rig 7", new HashMap<>(), "", null, null, null,
                    false, false, "", driver.session.getSetIds(), "");
            // Syncs after saving, so the vehicle the driver added is on the server before the
            // dashboard offers it.
            driver.sync();
            driver.openDashboardWithVehicle();
            // Reads back the vehicle attached to today's daily, found through the log date for
            // now.
            IAsset truck = app.getAssetManager().getDailyVehicle(driver.session.getHosAlgorithm().getDailyForDate(driver.session.getHosAlgorithm().getLogDate(DateTime.now())));
            DvirManager dvirs = app.getDvirManager();
            // A pre-trip DVIR by the driver is built on the first form template for that vehicle's
            // local id, timed now, and saved.
            dvirs.saveDvir(dvirs.createDvir(Collections.singletonList(dvirs.createDvirForm(dvirs.getDvirForms().get(0), truck.getLocalId(), DateTime.now())),
                    InspectionType.PRE_TRIP, InspectorType.DRIVER).setStartTime(DateTime.now()));

            DriverLogsCardActivity logs = Robolectric.buildActivity(DriverLogsCardActivity.class).setup().get();
            RecyclerView cards = logs.findViewById(com.solnonia.vtlib.R.id.recyclerView);
            // Polls the adapter's first daily log until it lists a DVIR; the assertion then
            // requires exactly one.
            LoggedInDriver.waitFor(() -> cards.getAdapter() != null && ((DriverLogAdapter) cards.getAdapter()).getDailyLogs().get(0).getDvirs().size() > 0);
            assertEquals(1, ((DriverLogAdapter) cards.getAdapter()).getDailyLogs().get(0).getDvirs().size());
        }
    }
}
