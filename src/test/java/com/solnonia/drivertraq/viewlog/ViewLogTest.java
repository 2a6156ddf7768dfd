package com.solnonia.drivertraq.viewlog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.solnonia.drivertraq.LoggedInDriver;
import com.solnonia.hos.duration.TimeUtils;
import com.solnonia.vtlib.R;

import org.joda.time.LocalDate;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** One day's log opens from the log card's intent and shows the day, its header and its events. */
@RunWith(RobolectricTestRunner.class)
public class ViewLogTest {
    @Test
    public void opensTheDaysLog() throws Exception {
        try (LoggedInDriver driver = new LoggedInDriver()) {
            LocalDate today = driver.session.getHosAlgorithm().getLogDate(org.joda.time.DateTime.now());
            Intent open = new Intent(RuntimeEnvironment.getApplication(), ViewLogActivity.class).putExtra("viewDate", today);
            ViewLogActivity activity = Robolectric.buildActivity(ViewLogActivity.class, open).setup().get();
            LoggedInDriver.waitFor(() -> activity.findViewById(R.id.viewLogDateTV) != null);
            View root = activity.getWindow().getDecorView();
            System.out.println(LoggedInDriver.texts(root));
            assertEquals(TimeUtils.formatDate(today), ((TextView) activity.findViewById(R.id.viewLogDateTV)).getText().toString());
            assertTrue(activity.findViewById(R.id.listView).isShown());
        }
    }
}
