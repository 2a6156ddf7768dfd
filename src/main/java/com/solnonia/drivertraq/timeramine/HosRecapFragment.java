/*
 * Shows an hours-of-service recap: hours worked on each earlier day of the driver's cycle, flags
 * for days with a cycle reset, the running total since the window start or the latest reset, and
 * today's worked, available-today and available-tomorrow durations. onCreateView binds the text
 * views, embeds a TimeRemainingView of clocks and fills everything with updateRecap(false). Each
 * clock refresh calls updateRecap(true), which recomputes the totals but leaves the day rows
 * alone. The activity kept from onAttach supplies the inflater for the clocks, so onCreateView
 * relies on running after onAttach.
 */
package com.solnonia.drivertraq.timeramine;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solnonia.hos.duration.TimeUtils;
import com.solnonia.model.IDriverDaily;
import com.solnonia.model.impl.Country;
import com.solnonia.vtlib.AppResources.Layout;
import com.solnonia.vtlib.AppResources.StringResources;
import com.solnonia.vtlib.AppResources.ViewIds;
import com.solnonia.vtlib.util.BaseFragment;
import com.solnonia.vtlib.util.HosTimeUtils;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.LocalDate;

public class HosRecapFragment extends BaseFragment {

    TextView cycleResetTodayView;
    TextView previousDaysTotalView;
    TextView previousDaysLabelView;
    TextView availableTodayView;
    TextView workedTodayView;
    TextView availableTomorrowView;

    /**
     * Set in onAttach and cleared in onDetach; onCreateView reads it for the clocks' inflater.
     */
    private Activity activity;
    private TimeRemainingView clocks;

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
        View rootView = inflater.inflate( Layout.dialog_hos_recap, container, false );

        cycleResetTodayView = (TextView) rootView.findViewById( ViewIds.tvRecapCycleResetToday );
        previousDaysTotalView = (TextView) rootView.findViewById( ViewIds.tvTotalHoursWorkPreviousDays );
        previousDaysLabelView = (TextView) rootView.findViewById( ViewIds.tvTotalHoursWorkPreviousDaysLabel );
        availableTodayView = (TextView) rootView.findViewById( ViewIds.tvTotalHoursAvailableToday );
        workedTodayView = (TextView) rootView.findViewById( ViewIds.tvTotalHoursWorkedToday );
        availableTomorrowView = (TextView) rootView.findViewById( ViewIds.tvTotalHoursAvailableTomorrow );
        previousDaysContainer = (LinearLayout) rootView.findViewById( ViewIds.previousDaysRecapContainerLL );
        FrameLayout timeRemaining = (FrameLayout) rootView.findViewById( ViewIds.time_remaining );
        // The false argument hides the off-road and toll-road fields inside the clocks view; the
        // callback fires on every clock tick, after the gauges update.
        clocks = new TimeRemainingView(
                new TimeRemainingView.RefreshListener() {
                    @Override
                    public void onRefresh() {
                        updateRecap( true );
                    }
                },
                getUserPreferences(),
                getHosAlgorithm(),
                false,
                getHosContainer(),
                activity.getLayoutInflater() );

        timeRemaining.addView( clocks.getRootView() );
        // The first fill builds the day rows as well as the totals.
        updateRecap( false );
        return rootView;
    }

    @Override
    public void onAttach( Activity activity ) {
        super.onAttach( activity );
        this.activity = activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.activity = null;
    }

    // Populate recap data
    LinearLayout previousDaysContainer;

    /**
     * Recomputes the recap from the HOS algorithm at the current time; with timerOnly true the day
     * rows are not rebuilt, while the labels and totals are always rewritten.
     */
    private void updateRecap( boolean timerOnly ){
        Duration cycleTotal = Duration.ZERO;
        boolean cycleReset = false;
        final DateTime now = DateTime.now();
        final IDriverDaily today = getHosAlgorithm().getDriverDaily( now );
        final LocalDate todaysLocalDate = today.getLogDate();

        String previousTotalLabel = getResources().getString( StringResources.hos_recap_previous_total_hours_label );
        List<DayRecap> recaps = new ArrayList<>();

        // Earlier days are the cycle length minus today; for an 8-day cycle this is 7, so the loop
        // runs i = 7 down to 1.
        int previousDays = today.getDriveLimits( getUserPreferences().getCountry() ).getCycleDays().getDays()-1;

        // populate list of days including cycle reset values.
        for ( int i = previousDays; i > 0; i-- ){
            // Each day spans from today's start minus i days to one day later, and its row is
            // dated today's log date minus i.
            final DateTime startOfDay = today.getStartDateTime().minusDays( i );
            final DateTime endOfDay = startOfDay.plusDays( 1 );

            Duration worked = HosTimeUtils.getTotalHosUsage( getHosAlgorithm(), startOfDay, endOfDay );
            final DayRecap dayRecap = new DayRecap( todaysLocalDate.minusDays( i ), worked );

            // The result of HosTimeUtils.hasEventInRange for the day's range becomes that day's
            // cycle reset flag.
            boolean hasEvent = HosTimeUtils.hasEventInRange(getHosAlgorithm(), startOfDay, endOfDay) ;
            dayRecap.setCycleReset( hasEvent );
            // Index previousDays - i puts the oldest day first: with 7 days, i = 7 goes to index 0
            // and i = 1 to index 6.
            recaps.add( previousDays - i, dayRecap );
            // A reset day zeroes the total, dropping its own hours and all before it: worked 5h,
            // 6h, a reset day of 2h, then 4h gives 4h.
            cycleTotal = dayRecap.isCycleReset() ? Duration.ZERO : cycleTotal.plus( worked );
            // Remember whether any of the previous days had a cycle reset.
            cycleReset = dayRecap.isCycleReset() || cycleReset;
        }

        if( !timerOnly )
            populateDayRows( previousDaysContainer, recaps );


        // Any reset in the window switches the label to the since-reset wording; otherwise the
        // label format receives the number of previous days.
        if ( cycleReset )
            previousDaysLabelView.setText( getString(StringResources.hos_recap_total_hours_since_cycle_reset_label) );
        else
            previousDaysLabelView.setText( String.format( previousTotalLabel, previousDays ) );




        // populate views
        if ( HosTimeUtils.hasEventInRange( getHosAlgorithm(), getHosAlgorithm().getDayStart( now ), now ) ){
            // The reset banner is filled when the range from today's day start to now has an
            // event, showing the restart hours for today's daily.
            cycleResetTodayView.setVisibility( View.VISIBLE );
            String cycleResetText = String.format( getResources().getString( StringResources.hos_recap_cycle_reset ), getCycleResetHours( today ) );
            cycleResetTodayView.setText( String.format( getString( StringResources.hos_recap_cycle_reset_today ), cycleResetText ) );
        }

        // Available today is the left part of the cycle duty span.
        Duration availableToday = getHosAlgorithm().getCycleDutySpan( now, today ).left;
        // Measured over the same day-start-to-now range as the reset check above.
        Duration workedToday = HosTimeUtils.getTotalHosUsage( getHosAlgorithm(), getHosAlgorithm().getDayStart( now ), now );

        Duration availableTomorrow = HosTimeUtils.getLeftDuration( getHosAlgorithm(), now );

        availableTodayView.setText( TimeUtils.formatDurationHoursMinutes( availableToday ) );
        availableTomorrowView.setText( TimeUtils.formatDurationHoursMinutes( availableTomorrow ) );
        previousDaysTotalView.setText( TimeUtils.formatDurationHoursMinutes( cycleTotal ) );
        workedTodayView.setText( TimeUtils.formatDurationHoursMinutes( workedToday ) );
    }

    /**
     * Restart hours come from the drive limits of a country chosen from the user's preference, USA
     * staying USA and any other value treated as Canada; the result is the whole hours of the
     * restart limit that applies to the given daily.
     */
    private long getCycleResetHours( IDriverDaily today ) {
        Country country = Country.USA;
        if( getUserPreferences().getCountry() == Country.USA) {
            country = Country.USA;
        } else {
            country = Country.Canada;
        }
        return today.getDriveLimits(country ).getRestartLimitFor( today ).getStandardHours();

    }

    /**
     * One earlier day of the recap: its log date, the hours worked that day, and whether a cycle
     * reset happened in it.
     */
    private class DayRecap {
        private LocalDate date;
        private Duration duration;
        private boolean cycleReset = false;

        DayRecap( LocalDate date, Duration duration ) {
            this.date = date;
            this.duration = duration;
        }

        public LocalDate getDate() {
            return date;
        }

        Duration getDuration() {
            return duration;
        }

        void setCycleReset( boolean cycleReset ) {
            this.cycleReset = cycleReset;
        }

        boolean isCycleReset() {
            return cycleReset;
        }
    }

    /**
     * Use DayRecap list to populate the scrollable list of DayRecaps
     *
     * @param container LinearLayout to use as a container, clears the layout before adding new rows.
     * @param recaps    List<DayRecap> data used to populate the rows.
     */
    private void populateDayRows( LinearLayout container, List<DayRecap> recaps ) {
        final LayoutInflater inflater = LayoutInflater.from( getActivity() );
        container.removeAllViews();

        for (DayRecap recap : recaps) {
            // The container is passed as parent only for layout params; the row is attached
            // explicitly by addView.
            final LinearLayout rowView = (LinearLayout) inflater.inflate( Layout.hos_recap_row_item, container, false );
            container.addView( rowView );

            Duration workTime = recap.getDuration();
            ( (TextView) rowView.findViewById( ViewIds.tvRecapDay ) ).setText( recap.getDate().toString( "EE" ) );
            ( (TextView) rowView.findViewById( ViewIds.tvRecapDate ) ).setText( recap.getDate().toString( "MMM dd" ) );
            ( (TextView) rowView.findViewById( ViewIds.tvRecapHoursWorked ) ).setText( TimeUtils.formatDurationHoursMinutes( workTime ) );
            // The reset line is hidden first so only rows with a reset show it; above, EE gives
            // the abbreviated weekday and MMM dd the short month with a two-digit day.
            rowView.findViewById( ViewIds.tvRecapCycleReset ).setVisibility( View.GONE );

            if ( recap.isCycleReset() ) {
                String dayOfWeek = recap.getDate().toString( "EEEE" );
                // Reset hours are looked up from the daily for that row's date, and the message
                // names the full weekday from the EEEE pattern.
                String cycleReset = String.format( getAppContext().getString( StringResources.hos_recap_cycle_reset ), getCycleResetHours( getHosAlgorithm().getDailyForDate( recap.getDate() ) ) );
                String resetString = String.format( getAppContext().getString( StringResources.hos_recap_cycle_reset_on ), cycleReset, dayOfWeek );
                rowView.findViewById( ViewIds.tvRecapCycleReset ).setVisibility( View.VISIBLE );
                ( (TextView) rowView.findViewById( ViewIds.tvRecapCycleReset ) ).setText( resetString );
            }
        }

    }


    @Override
    public void onActivityCreated( Bundle savedInstanceState ) {
        // Paints the clocks at once instead of waiting for the first tick, then starts the
        // periodic refresh.
        super.onActivityCreated( savedInstanceState );
        if( clocks != null )
            clocks.updateClocks();
        clocks.scheduleRefresh();
    }

    @Override
    public void onResume() {
        // The refresh loop restarts here and is stopped in onPause, onStop and onDestroy;
        // stopRefresh clears every pending message, so repeated stops are harmless.
        super.onResume();
        clocks.scheduleRefresh();
    }

    @Override
    public void onPause() {
        super.onPause();
        clocks.stopRefresh();
    }

    @Override
    public void onStop() {
        super.onStop();
        clocks.stopRefresh();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        clocks.stopRefresh();
    }
}
