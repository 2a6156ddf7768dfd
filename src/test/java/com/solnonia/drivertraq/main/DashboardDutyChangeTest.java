package com.solnonia.drivertraq.main;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.solnonia.drivertraq.DriverOnDuty;
import com.solnonia.hvat.main_activity_drawer.MainActivityDrawer;
import com.solnonia.model.IDriverHos;
import com.solnonia.model.impl.EventType;
import com.solnonia.vtlib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

/**
 * Job 15 from the dashboard (job 13): the driver picks the vehicle the dashboard asks for, taps On Duty and
 * saves the change dialog; the new duty is the driver's last record. The vehicle is new, so no earlier
 * record of it holds an odometer to compare with.
 */
@RunWith(RobolectricTestRunner.class)
public class DashboardDutyChangeTest {
    @Test
    public void onDutyFromTheDashboardIsRecorded() throws Exception {
        try (DriverOnDuty driver = new DriverOnDuty()) {
            MainActivityDrawer activity = Robolectric.buildActivity(MainActivityDrawer.class).setup().get();
            FragmentManager fm = activity.getFragmentManager();
            DriverOnDuty.waitFor(() -> fm.findFragmentByTag("truckPathELDDialogFragment") != null);
            Dialog vehicles = ((DialogFragment) fm.findFragmentByTag("truckPathELDDialogFragment")).getDialog();
            ExpandableListView list = vehicles.findViewById(R.id.dialog_list);
            list.expandGroup(0);
            list.performItemClick(null, 1, 0);
            ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
            vehicles.findViewById(R.id.tv_switch).performClick();
            DriverOnDuty.waitFor(() -> fm.findFragmentByTag("ConfirmInspectVehicle") != null);
            ((DialogFragment) fm.findFragmentByTag("ConfirmInspectVehicle")).dismiss();

            activity.findViewById(R.id.tv_od).performClick();
            DriverOnDuty.waitFor(() -> fm.findFragmentByTag("HistoryChangeDialog") != null);
            Dialog change = ((DialogFragment) fm.findFragmentByTag("HistoryChangeDialog")).getDialog();
            ((View) byText(change.getWindow().getDecorView(), "On Duty").getParent()).performClick();
            ((EditText) change.findViewById(R.id.odometerET)).setText("100");
            ((EditText) change.findViewById(R.id.noteET)).setText("loading");
            change.findViewById(R.id.tv_complete).performClick();
            DriverOnDuty.waitFor(() -> driver.session.getHosAlgorithm().getLastHosDuty().getEventType() == EventType.OnDuty);

            IDriverHos last = driver.session.getHosAlgorithm().getLastHosDuty();
            assertEquals(EventType.OnDuty, last.getEventType());
            assertEquals("loading", last.getNote());
        }
    }

    private static View byText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = byText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
