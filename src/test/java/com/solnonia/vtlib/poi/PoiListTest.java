/*
 * Drives the app's screens end to end: a logged-in driver, a place sync, then the dashboard. The
 * low-fuel marker posted on the EventBus raises HomeAlertDialog, and its positive button starts
 * PoiActivity. That started intent is used to build the activity. Its list is then read through
 * titles while the sort and filter dialogs are found by tag and clicked.
 */
package com.solnonia.vtlib.poi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.widget.ListView;

import com.solnonia.drivertraq.LoggedInDriver;
import com.solnonia.hvat.main_activity_drawer.MainActivityDrawer;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.events.EmptyMarker;
import com.solnonia.vtlib.poi.place.PlacesDbManager;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The low-fuel alert opens the fuel station list, which sorts and filters as its dialogs say. */
@RunWith(RobolectricTestRunner.class)
public class PoiListTest {

    private static List<String> titles(ListView list) {
        List<String> out = new ArrayList<>();
        // Each adapter item is a String; the title is the part before the first double space.
        for (int i = 0; i < list.getAdapter().getCount(); i++) out.add(((String) list.getAdapter().getItem(i)).split("  ")[0]);
        return out;
    }

    @Test
    public void lowFuelAlertOpensTheFuelListWhichSortsAndFilters() throws Exception {
        try (LoggedInDriver driver = new LoggedInDriver()) {
            PlacesDbManager.INSTANCE.syncWithServer(); // as the application's start does for the signed-in driver
            MainActivityDrawer dashboard = Robolectric.buildActivity(MainActivityDrawer.class).setup().get();
            // tank 1 falls below 15 %: the vehicle bus tracker flags the alert and posts the marker
            VtApplication.getInstance().getAppComponent().getAppPreferences().setFuelAlertSent(1, true);
            EventBus.getDefault().post(new EmptyMarker());
            FragmentManager fm = dashboard.getFragmentManager();
            // The alert is a dialog fragment, so the test waits for its tag before clicking.
            LoggedInDriver.waitFor(() -> fm.findFragmentByTag("HomeAlertDialog") != null);
            ((AlertDialog) ((DialogFragment) fm.findFragmentByTag("HomeAlertDialog")).getDialog())
                    .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // getNextStartedActivity returns the intent the positive button started, so
            // PoiActivity opens as the alert opens it.
            PoiActivity poi = Robolectric.buildActivity(PoiActivity.class, shadowOf(dashboard).getNextStartedActivity()).setup().get();

            // the truck stop (3 mi) and the fuel station (14 mi) from the server, nearest first, with their prices
            ListView list = poi.findViewById(R.id.poi_list);
            // Waits until the first row ends with "$3.46", which shows the places and their prices
            // have loaded.
            LoggedInDriver.waitFor(() -> list.getAdapter().getItem(0).toString().endsWith("$3.46"));
            assertEquals(List.of("Plains Travel Center", "Prairie Fuel"), titles(list));

            // sort by prices: the cheaper fuel station comes first
            poi.findViewById(R.id.tv_poi_sort).performClick();
            LoggedInDriver.waitFor(() -> poi.getFragmentManager().findFragmentByTag("sort") != null);
            ((DialogFragment) poi.getFragmentManager().findFragmentByTag("sort")).getDialog().findViewById(R.id.tv_prices).performClick();
            // Prairie Fuel at $3.20 is cheaper than the truck stop at $3.46, so it now comes
            // first.
            assertEquals(List.of("Prairie Fuel", "Plains Travel Center"), titles(list));

            // filter: only fuel stations; the truck stop is dropped
            ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
            poi.findViewById(R.id.tv_poi_filter).performClick();
            LoggedInDriver.waitFor(() -> poi.getFragmentManager().findFragmentByTag("places") != null);
            android.app.Dialog places = ((DialogFragment) poi.getFragmentManager().findFragmentByTag("places")).getDialog();
            // Toggles the all-places box and then the fuel box before OK; the result below keeps
            // only fuel stations.
            places.findViewById(R.id.cb_all_places).performClick();
            places.findViewById(R.id.cb_fuel).performClick();
            places.findViewById(R.id.btn_ok).performClick();
            // Lets the filter's work finish before the list is read.
            LoggedInDriver.settle();
            assertEquals(List.of("Prairie Fuel"), titles(list));
            // The one remaining row still shows its $3.20 price.
            assertTrue(list.getAdapter().getItem(0).toString().endsWith("$3.20"));
        }
    }
}
