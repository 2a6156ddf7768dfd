/*
 * Builds the current-cycle recap: one row for each previous day of the cycle, then today's
 * available and used hours and tomorrow's available hours. onCreateDialog walks back from today
 * over cycle-days minus one days. For each day it asks HosTimeUtils for the usage and whether a
 * cycle reset event falls in it, collecting DayRecap values oldest first. The running total
 * restarts on each reset day, and a flag records whether any reset was seen so the label can say
 * "since cycle reset" instead of a day count. populatePreviousDays renders the rows, and
 * getCycleResetHours supplies the restart length used in reset messages.
 */
package com.solnonia.drivertraq.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solnonia.hos.duration.TimeUtils;
import com.solnonia.model.IDriverDaily;
import com.solnonia.model.impl.Country;
import com.solnonia.vtlib.AppResources.Layout;
import com.solnonia.vtlib.AppResources.StringResources;
import com.solnonia.vtlib.AppResources.StyleIds;
import com.solnonia.vtlib.AppResources.ViewIds;
import com.solnonia.vtlib.util.HosTimeUtils;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.LocalDate;

public class HosRecapDialog extends BaseDialogFragment {
    public static HosRecapDialog newInstance() {
        return new HosRecapDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View content = inflater.inflate(Layout.dialog_hos_recap, null);

        DateTime now = DateTime.now();
        IDriverDaily today = getHosAlgorithm().getDriverDaily(now);

        LocalDate todayDate = today.getLogDate();
        String previousTotalHoursTemplate = getResources().getString(StringResources.hos_recap_previous_total_hours_label);
        List<DayRecap> recaps = new ArrayList<>();
        TextView tvRecapCycleReset = (TextView) content.findViewById(ViewIds.tvRecapCycleResetToday);
        TextView tvTotalHoursPreviousDays = (TextView) content.findViewById(ViewIds.tvTotalHoursWorkPreviousDays);
        TextView tvTotalHoursPreviousDaysLabel = (TextView) content.findViewById(ViewIds.tvTotalHoursWorkPreviousDaysLabel);
        TextView tvTotalHoursAvailableToday = (TextView) content.findViewById(ViewIds.tvTotalHoursAvailableToday);
        TextView tvTotalHoursWorkedToday = (TextView) content.findViewById(ViewIds.tvTotalHoursWorkedToday);
        TextView tvTotalHoursAvailableTomorrow = (TextView) content.findViewById(ViewIds.tvTotalHoursAvailableTomorrow);

        // Cycle length comes from the limits for the country stored in user preferences.
        int cycleLimit = today.getDriveLimits(getUserPreferences().getCountry()).getCycleDays().getDays();
        boolean recapWithinRestart = false;
        Duration recapUsedHours = Duration.ZERO;

        // i counts days back from today, from cycleLimit-1 down to 1, while j counts up from 0, so
        // the list ends up oldest first. With a 7-day cycle, i runs 6..1 and covers today-6
        // through yesterday; today itself is left out.
        for (int i = cycleLimit - 1, j = 0; i > 0; i--, j++) {
            DateTime startTime = today.getStartDateTime().minusDays(i);
            DateTime endTime = startTime.plusDays(1);
            // Each window is one whole day: today's start time shifted back i days, up to one day
            // later.
            Duration recapUsed = HosTimeUtils.getTotalHosUsage(getHosAlgorithm(), startTime, endTime);
            DayRecap recap = new DayRecap(todayDate.minusDays(i), recapUsed);
            recap.setCycleReset(HosTimeUtils.hasEventInRange(getHosAlgorithm(), startTime, endTime));
            recaps.add(j, recap);
            // A reset day drops everything accumulated so far, its own usage included, so the
            // total sums only the days after the latest reset. For example, 8h, then a reset day,
            // then 5h and 6h yields 11h.
            recapUsedHours = recap.isCycleReset() ? Duration.ZERO : recapUsedHours.plus(recapUsed);
            // Once any day reports a reset this stays true for the rest of the loop; it is false
            // only when no day had one.
            recapWithinRestart = recap.isCycleReset() == false && recapWithinRestart == false ? false : true;
        }
        LinearLayout llContainer = (LinearLayout) content.findViewById(ViewIds.previousDaysRecapContainerLL);
        populatePreviousDays(llContainer, recaps);

        // Time available today
        Duration timeLeftToday = getHosAlgorithm().getShiftElapsedSpan(now, today).left;

        // Total hours work today
        Duration totalHosToday = HosTimeUtils.getTotalHosUsage(getHosAlgorithm(), getHosAlgorithm().getDayStart(now), now);

        // Total hours available for tomorrow
        Duration timeLeftTomorrow = HosTimeUtils.getLeftDuration(getHosAlgorithm(), now);

        // Set total hours available for today
        tvTotalHoursAvailableToday.setText(TimeUtils.formatDurationHoursMinutes(timeLeftToday));

        // Set total hours available for tomorrow
        tvTotalHoursAvailableTomorrow.setText(TimeUtils.formatDurationHoursMinutes(timeLeftTomorrow));

        // Set total hours worked for previous days
        tvTotalHoursPreviousDays.setText(TimeUtils.formatDurationHoursMinutes(recapUsedHours));

        // Set total hours work today
        tvTotalHoursWorkedToday.setText(TimeUtils.formatDurationHoursMinutes(totalHosToday));

        // Total hours worked in the previous days of the cycle or since the cycle reset
        if (recapWithinRestart) {
            tvTotalHoursPreviousDaysLabel.setText(getString(StringResources.hos_recap_total_hours_since_cycle_reset_label));
        } else
            tvTotalHoursPreviousDaysLabel.setText(String.format(previousTotalHoursTemplate, cycleLimit - 1));

        // Set cycle reset today message
        if (HosTimeUtils.hasEventInRange(getHosAlgorithm(), getHosAlgorithm().getDayStart(now), now)) {
            tvRecapCycleReset.setVisibility(View.VISIBLE);
            // The inner format inserts the restart length in hours; the next line wraps that
            // message in the "today" template.
            String message = String.format(getResources().getString(StringResources.hos_recap_cycle_reset), getCycleResetHours(today));
            tvRecapCycleReset.setText(String.format(getString(StringResources.hos_recap_cycle_reset_today), message));
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), StyleIds.AppBaseTheme_Dialog_HosRecap);
        builder.setTitle(getString(StringResources.recap))
                .setView(content)
                .setPositiveButton(android.R.string.ok, null);

        return builder.create();
    }

    private long getCycleResetHours(IDriverDaily recapRow) {
        // Any preference other than USA falls back to Canadian limits.
        Country country = getUserPreferences().getCountry() == Country.USA ? Country.USA : Country.Canada;
        // The restart length depends on the daily row passed in, so past reset days look up their
        // own daily instead of today's.
        return recapRow.getDriveLimits(country).getRestartLimitFor(recapRow).getStandardHours();
    }

    private void populatePreviousDays(LinearLayout llContainer, List<DayRecap> recaps) {
        LayoutInflater layoutInflater = LayoutInflater.from(getActivity());

        // Clearing first keeps rows from piling up if the container already holds views.
        llContainer.removeAllViews();

        for (DayRecap recap : recaps) {
            // Inflated with the container as parent for layout params but not attached, then added
            // explicitly on the next line.
            LinearLayout layoutRow = (LinearLayout) layoutInflater.inflate(Layout.hos_recap_row_item, llContainer, false);
            llContainer.addView(layoutRow);

            Duration recapUsed = recap.getDuration();
            TextView tvDay = (TextView) layoutRow.findViewById(ViewIds.tvRecapDay);
            TextView tvDate = (TextView) layoutRow.findViewById(ViewIds.tvRecapDate);
            TextView tvHoursWorked = (TextView) layoutRow.findViewById(ViewIds.tvRecapHoursWorked);

            // "EE" gives the short weekday name and "MMM dd" the short month and day number.
            tvDay.setText(recap.getDate().toString("EE"));
            tvDate.setText(recap.getDate().toString("MMM dd"));
            tvHoursWorked.setText(TimeUtils.formatDurationHoursMinutes(recapUsed));

            if (recap.isCycleReset()) {
                // The full weekday name goes into the "reset on" message.
                String day = recap.getDate().toString("EEEE");
                LocalDate date = recap.getDate();
                String message = String.format(getAppContext().getString(StringResources.hos_recap_cycle_reset), getCycleResetHours(getHosAlgorithm().getDailyForDate(date)));

                // The second template combines the restart-hours message with the weekday name.
                message = String.format(getAppContext().getString(StringResources.hos_recap_cycle_reset_on), message, day);

                // The reset line appears only on rows whose day held a reset event; other rows
                // keep the layout default.
                layoutRow.findViewById(ViewIds.tvRecapCycleReset).setVisibility(View.VISIBLE);
                ((TextView)layoutRow.findViewById(ViewIds.tvRecapCycleReset)).setText(message);
            }
        }
    }

    /**
     * Holds one previous day: its date, its total usage, and whether a cycle reset event falls
     * inside it. cycleReset starts false and is set by the loop after construction.
     */
    private class DayRecap {
        private LocalDate date;
        private Duration duration;
        private boolean cycleReset = false;

        DayRecap(LocalDate date, Duration duration) {
            this.date = date;
            this.duration = duration;
        }

        public LocalDate getDate() {
            return date;
        }

        Duration getDuration() {
            return duration;
        }

        void setCycleReset(boolean cycleReset) {
            this.cycleReset = cycleReset;
        }

        boolean isCycleReset() {
            return cycleReset;
        }
    }
}
