/*
 * Base dialog fragment that paints an ArcProgress gauge from a remaining time and drives a
 * repeating refresh through a Handler. updateProgress picks a stroke color from aligned step
 * lists, either by percentage left or by absolute time left, then sets max, progress, text and
 * colors, and switches to a seconds display in the last minute. The timer posts one message id to
 * itself; handleMessage runs onTick and reposts, so ticks continue until stopTimer clears the
 * queue on pause, cancel or dismiss. onTick is empty here and is the hook each tick runs.
 */
package com.solnonia.vtlib.util;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;

import com.solnonia.drivertraq.dialogs.BaseDialogFragment;
import com.solnonia.hos.duration.TimeUtils;
import com.solnonia.vtlib.AppResources.ColorIds;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.circularprogressbar.ArcProgress;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.Duration;
import org.joda.time.format.PeriodFormatter;
import org.joda.time.format.PeriodFormatterBuilder;

public class TimeRemainingDialog extends BaseDialogFragment implements Handler.Callback {

    private static final int TIMER_ID_UI_UPDATE = 0;

    /**
     * Sixty seconds unless setTimerInterval changes it.
     */
    private Duration timerIntervalUIUpdate = Duration.standardSeconds(60L);
    /**
     * Handler(this) uses the Looper of the thread that creates the fragment and sends its messages
     * to handleMessage.
     */
    private Handler handler = new Handler(this);
    private int disabledStateColor = ColorIds.time_remaining_material_stopped;

    /**
     * Index i holds the color used when a value falls in step i of either step list.
     */
    private List<Integer> mColorSet = new ArrayList<Integer>() {
        {
            add(ColorIds.time_remaining_disable);
            add(ColorIds.time_remaining_orange);
            add(ColorIds.time_remaining_yellow);
            add(ColorIds.time_remaining_blue);
        }
    };

    /**
     * Inclusive upper bounds: at or below 0 disabled, 25 orange, 50 yellow, 100 blue; a value
     * above 100 matches nothing and keeps the disabled color.
     */
    private List<Integer> mPercentageStepSet = new ArrayList<Integer>() {
        {
            add(0);
            add(25);
            add(50);
            add(100);
        }
    };

    /**
     * Exclusive upper bounds checked with isShorterThan: only a negative duration is shorter than
     * 0, under 1 hour is orange, under 3 hours yellow, under 1000 days blue.
     */
    private List<Duration> mTimeStepSet = new ArrayList<Duration>() {
        {
            add(Duration.standardDays(0L));
            add(Duration.standardHours(1L));
            add(Duration.standardHours(3L));
            add(Duration.standardDays(1000L));
        }
    };

    protected void updateProgress(ArcProgress progress, Duration maxDuration, Duration timeRemaining,
                                  String bottomSubtext, boolean isPercentage)
    {
        // Both values are truncated to whole seconds and cast to int for the gauge.
        int maxSeconds = (int)maxDuration.getStandardSeconds();
        int currentSeconds = (int)timeRemaining.getStandardSeconds();

        int usedColor = disabledStateColor;

        // Only state 1 takes its color from the step lists
        if (progress.getState() == 1) {

            if (isPercentage) {

                float seconds = maxSeconds;

                // Simplifies to current divided by max times 100; max 36000 and current 9000 give
                // 25, which selects orange. A zero max gives an infinite or NaN value, which
                // matches no step and keeps the disabled color.
                float remainingPercentage = 100 - ((seconds * 1F - currentSeconds) / seconds * 100);

                for (int i = 0; i < mPercentageStepSet.size(); i++) {
                    if (remainingPercentage <= mPercentageStepSet.get(i)) {
                        usedColor = mColorSet.get(i);
                        break;
                    }
                }

            } else {

                // Assign color according to time remaining:
                if (!timeRemaining.equals(Duration.ZERO)) {

                    for (int i = 0; i < mTimeStepSet.size(); i++) {

                        if (timeRemaining.isShorterThan(mTimeStepSet.get(i))) {
                            usedColor = mColorSet.get(i);
                            break;
                        }
                    }

                } else {
                    usedColor = mColorSet.get(0);
                }
            }
        }

        // Zero or negative time left fills the arc completely by setting progress to max.
        int progressTime = (!timeRemaining.isLongerThan(Duration.ZERO)) ? maxSeconds : currentSeconds;
        // usedColor is a color resource id and is resolved to a color value here.
        int strokeColor = ContextCompat.getColor(getAppContext(), usedColor);

        progress.setMax(maxSeconds);
        progress.setProgress(progressTime);
        progress.setFinishedStrokeColor(strokeColor);
        progress.setValueText(TimeUtils.formatDurationHoursMinutes(timeRemaining));
        progress.setBottomSubtext(bottomSubtext);
        progress.setSuffixDisplay(false);

        // State 0 gives both text lines the break color; any other state resets only the main text
        // color and leaves the bottom text color as it was.
        if(progress.getState() == 0) {
            progress.setTextColor(VtApplication.getInstance().getResources().getColor(ColorIds.time_remaining_break));
            progress.setBottomTextColor(VtApplication.getInstance().getResources().getColor(ColorIds.time_remaining_break));
        }
        else {
            progress.setTextColor(VtApplication.getInstance().getResources().getColor(ColorIds.time_remaining_time_color));
        }

        // Between zero and one minute the value becomes two-digit seconds with an s suffix,
        // overriding the hours-minutes text set above; 5 seconds shows 05 followed by s.
        if(timeRemaining.isShorterThan(Duration.standardMinutes(1L)) && timeRemaining.isLongerThan(Duration.ZERO)) {
            PeriodFormatter formatter = new PeriodFormatterBuilder().printZeroAlways().minimumPrintedDigits(2).appendSeconds().toFormatter();

            progress.setValueText(formatter.print(timeRemaining.toPeriod()));

            progress.setSuffixDisplay(true);
            progress.setSuffixText("s");
        }
    }

    protected void setTimerInterval(Duration time) {
        timerIntervalUIUpdate = time;
        restartTimer();
    }

    /**
     * Removing before sending keeps at most one pending tick, so repeated restarts do not multiply
     * ticks.
     */
    protected void restartTimer() {
        handler.removeMessages(TIMER_ID_UI_UPDATE);
        handler.sendEmptyMessageDelayed(TIMER_ID_UI_UPDATE, timerIntervalUIUpdate.getMillis());
    }

    protected void stopTimer() {
        // Passing null clears every pending message and callback on this handler.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Ticks at once so the first display does not wait a full interval.
        onTick();
        restartTimer();
    }

    @Override
    public void onResume() {
        super.onResume();
        // restartTimer removes any pending tick first, so following onActivityCreated this does
        // not double the schedule.
        restartTimer();
    }

    @Override
    public void onPause() {
        super.onPause();
        stopTimer();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        stopTimer();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        stopTimer();
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case TIMER_ID_UI_UPDATE: {
                onTick();
                // Rescheduled after onTick finishes, so the real period is the interval plus the
                // time onTick takes.
                handler.sendEmptyMessageDelayed(TIMER_ID_UI_UPDATE, timerIntervalUIUpdate.getMillis());
                break;
            }
        }

        // Returning false lets the Handler's own handleMessage run as well, which a plain Handler
        // leaves empty.
        return false;
    }

    public void onTick() {}
}
