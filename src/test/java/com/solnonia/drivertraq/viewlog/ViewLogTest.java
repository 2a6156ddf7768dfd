package com.solnonia.drivertraq.viewlog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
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
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.concurrent.TimeUnit;

/**
 * One day's log opens from the log card's intent and shows the day, its header and its events; its detail
 * screen keeps the day's image in the app's own files.
 */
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
            // Detail opens the detail screen, which keeps the day's image in the app's own files for the photo screen (the phone's storage mounted)
            org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
            LoggedInDriver.byText(root, "Detail").performClick();
            Intent details = org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity();
            assertEquals(ViewLogDetailsActivity.class.getName(), details.getComponent().getClassName());
            Activity detail = Robolectric.buildActivity(ViewLogDetailsActivity.class, details).setup().get();
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            assertTrue(new File(detail.getFilesDir(), "driver_log.jpg").length() > 0);
        }
    }
}
