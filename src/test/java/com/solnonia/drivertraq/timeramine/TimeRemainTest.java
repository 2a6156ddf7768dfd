/*
 * Checks that the time remaining screen, reached from the dashboard, shows exactly what the HOS
 * engine reports for the logged-in driver. The driver goes on duty, the emulated clock moves on,
 * and the shift button is tapped. The screen is then built from the intent the dashboard started.
 * Each text view is compared with the engine's figure for the same moment, formatted to hours and
 * minutes, and the drive and break arcs are checked.
 */
package com.solnonia.drivertraq.timeramine;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.solnonia.drivertraq.LoggedInDriver;
import com.solnonia.hos.duration.TimeUtils;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.model.IHosAlgorithm;
import com.solnonia.vtlib.util.HosTimeUtils;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

/** From the dashboard's Shift button: the time remaining screen shows the HOS engine's figures for the day. */
@RunWith(RobolectricTestRunner.class)
public class TimeRemainTest {
    @Test
    public void showsWhatTheEngineComputes() throws Exception {
        try (LoggedInDriver driver = new LoggedInDriver()) {
            Activity dashboard = driver.goOnDuty("loading");
            // Moves the emulated clock past the on-duty event so the screen reads a moment after
            // it.
            ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
            dashboard.findViewById(R.id.hos_shift_button).performClick();
            // Built from the intent the dashboard started, so the screen gets whatever extras the
            // tap put on it.
            TimeRemainActivity clocks = Robolectric.buildActivity(TimeRemainActivity.class,
                    shadowOf(dashboard).getNextStartedActivity()).setup().get();

            IHosAlgorithm hos = driver.session.getHosAlgorithm();
            // Read after setup; the expected strings match only while the engine's figures,
            // rounded to minutes, are unchanged since the screen drew them.
            DateTime now = DateTime.now();
            assertEquals(TimeUtils.formatDurationHoursMinutes(hos.getCycleDutySpan(now, hos.getDriverDaily(now)).left),
                    text(clocks, R.id.tvTotalHoursAvailableToday));
            assertEquals(TimeUtils.formatDurationHoursMinutes(HosTimeUtils.getLeftDuration(hos, now)),
                    text(clocks, R.id.tvTotalHoursAvailableTomorrow));
            assertEquals(TimeUtils.formatDurationHoursMinutes(HosTimeUtils.getTotalHosUsage(hos, hos.getDayStart(now), now)),
                    text(clocks, R.id.tvTotalHoursWorkedToday));
            assertEquals(View.VISIBLE, clocks.findViewById(R.id.drive_arcprogress).getVisibility());
            // On duty, not on a break: the US break clock counts down to the required break
            assertEquals(clocks.getString(R.string.apc_break_time_till_bottom_sub_text),
                    ReflectionHelpers.getField(clocks.findViewById(R.id.break_arcprogress), "bottomSubtext"));
        }
    }

    /**
     * Throws if the id is missing or its view is not a TextView.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
