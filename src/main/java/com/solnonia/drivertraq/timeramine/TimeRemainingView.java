/*
 * Drives four ArcProgress gauges for remaining drive, break, shift and cycle time, plus the
 * off-road and toll-road checkboxes, inside a layout inflated at construction. A Handler bound to
 * this object runs a refresh loop: message 0 calls updateClocks, reposts itself after
 * refreshInterval and then notifies the RefreshListener. updateClocks reads spans from the HOS
 * algorithm and hands limits and remaining time to updateProgress, which sets each gauge's value,
 * text and a color picked from how much time is left. The loop starts from the constructor and
 * runs until stopRefresh is called.
 */
package com.solnonia.drivertraq.timeramine;

import android.content.res.Configuration;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.solnonia.hos.duration.TimeUtils;
import com.solnonia.hos.util.HosExceptionChecks;
import com.solnonia.model.IDriverDaily;
import com.solnonia.model.IUserPreferences;
import com.solnonia.model.impl.EventType;
import com.solnonia.model.impl.TriSpan;
import com.solnonia.vtlib.AppResources;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.circularprogressbar.ArcProgress;
import com.solnonia.vtlib.model.IHosAlgorithm;
import com.solnonia.vtlib.model.IHosContainer;
import com.solnonia.vtlib.util.DeviceUtils;
import com.solnonia.vtlib.util.HosHistoryUtils;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.format.PeriodFormatterBuilder;

public class TimeRemainingView implements Handler.Callback {

    /**
     * initViews overwrites this with one second, so the 60 seconds applies only until construction
     * finishes.
     */
    private Duration refreshInterval = Duration.standardSeconds( 60 );
    /**
     * Handler(Callback) binds to the looper of the constructing thread, so ticks and updateClocks
     * run on that thread.
     */
    private Handler handler = new Handler( this );

    private ArcProgress driveProgress;
    private ArcProgress breakProgress;
    private ArcProgress shiftProgress;
    private ArcProgress cycleProgress;
    private CheckBox offRoadBox;
    private CheckBox tollRoadBox;
    private LayoutInflater inflater;
    private boolean breakVisible;
    private boolean showIfta;
    private View rootView;
    private IHosContainer hosContainer;
    private RefreshListener listener;
    private IHosAlgorithm hosAlgorithm;
    private IUserPreferences prefs;
    private boolean offRoadChecked;
    private boolean tollRoadChecked;
    /**
     * Color kept for any gauge whose state is not 1.
     */
    private int progressColorRes = AppResources.Colors.time_remaining_disable;
    private int margin = DeviceUtils.dpToPx( 40 );
    /**
     * progressColors, progressThresholds and progressDurations are parallel lists: index i of a
     * threshold or duration selects color i.
     */
    private List<Integer> progressColors = new ArrayList<Integer>() {{
        add( AppResources.Colors.time_remaining_disable );
        add( AppResources.Colors.time_remaining_orange );
        add( AppResources.Colors.time_remaining_yellow );
        add( AppResources.Colors.time_remaining_blue );
    }};

    private List<Integer> progressThresholds = new ArrayList<Integer>() {{
        add( 0 );
        add( 25 );
        add( 50 );
        add( 100 );
    }};

    /**
     * Upper bounds on remaining time per color: under 1 hour orange, under 3 hours yellow, under
     * 1000 days blue.
     */
    private List<Duration> progressDurations = new ArrayList<Duration>() {{
        add( Duration.standardDays( 0 ) );
        add( Duration.standardHours( 1 ) );
        add( Duration.standardHours( 3 ) );
        add( Duration.standardDays( 1000 ) );
    }};

    public TimeRemainingView( RefreshListener listener, IUserPreferences prefs, IHosAlgorithm hosAlgorithm, boolean showIfta, IHosContainer hosContainer,
                              LayoutInflater inflater ) {
        this.prefs = prefs;
        this.hosAlgorithm = hosAlgorithm;
        this.showIfta = showIfta;
        this.hosContainer = hosContainer;
        this.inflater = inflater;
        this.rootView = inflater.inflate( AppResources.Layout.dialog_time_remaining_clocks, null );
        this.listener = listener;
        initViews();
    }


    private void initViews() {
        offRoadChecked = prefs.getOffRoad();
        tollRoadChecked = prefs.getTollRoad();
        driveProgress = (ArcProgress) rootView.findViewById( AppResources.ViewIds.drive_arcprogress );
        breakProgress = (ArcProgress) rootView.findViewById( AppResources.ViewIds.break_arcprogress );
        shiftProgress = (ArcProgress) rootView.findViewById( AppResources.ViewIds.shift_arcprogress );
        cycleProgress = (ArcProgress) rootView.findViewById( AppResources.ViewIds.cycle_arcprogress );
        LinearLayout offRoadContainer = (LinearLayout) rootView.findViewById( AppResources.ViewIds.iftaFieldsWrapper );
        offRoadBox = (CheckBox) rootView.findViewById( AppResources.ViewIds.cbOffRoad );
        tollRoadBox = (CheckBox) rootView.findViewById( AppResources.ViewIds.cbTollRoad );

        final DateTime now = DateTime.now();
        final IDriverDaily driverDaily = hosAlgorithm.getDriverDaily( now );
        // breakVisible must be set before applyMargins, which reads it.
        breakVisible = HosExceptionChecks.requiresRestBreak( hosAlgorithm.getCountry(), driverDaily );
        breakProgress.setVisibility( breakVisible ? View.VISIBLE : View.GONE );

        applyMargins();

        // The cycle gauge is hidden when HosExceptionChecks.isNotAlbertaCanada returns false for
        // the preferred country and today's daily.
        boolean shouldShowGlobalCycle = HosExceptionChecks.isNotAlbertaCanada( prefs.getCountry(), driverDaily );
        cycleProgress.setVisibility( shouldShowGlobalCycle ? View.VISIBLE : View.GONE );
        // Setting the interval also posts the first refresh message, so the loop starts as soon as
        // the view is built.
        setRefreshInterval( Duration.standardSeconds( 1 ) );

        offRoadContainer.setVisibility( showIfta ? View.VISIBLE : View.GONE );
        offRoadBox.setChecked( offRoadChecked );
        // Stored preferences seed both boxes, and each starts disabled when the other is checked.
        offRoadBox.setEnabled( !tollRoadChecked );
        offRoadBox.setOnClickListener( v -> {
            offRoadBox.setChecked( !offRoadBox.isChecked() );
        } );
        tollRoadBox.setChecked( tollRoadChecked );
        tollRoadBox.setEnabled( !offRoadChecked );
        tollRoadBox.setOnClickListener( v -> {
            tollRoadBox.setChecked( !tollRoadBox.isChecked() );
        } );
        // The two options exclude each other: checking one disables the other and unchecking it
        // re-enables it.
        tollRoadBox.setOnCheckedChangeListener( ( w, isChecked ) -> offRoadBox.setEnabled( !isChecked ) );
        offRoadBox.setOnCheckedChangeListener( ( w, isChecked ) -> tollRoadBox.setEnabled( !isChecked ) );
    }

    /**
     * Margins are applied only while the IFTA fields are hidden. Landscape drops the right
     * margin.
     */
    private void applyMargins() {
        if( showIfta )
            return;
        int rightMargin = DeviceUtils.getOrientation() == Configuration.ORIENTATION_LANDSCAPE ? 0 : margin;

        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) driveProgress.getLayoutParams();
        lp.setMargins( 0, 0, rightMargin, 0 );
        driveProgress.setLayoutParams( lp );

        // The cycle gauge gets the margin only when the break gauge is visible.
        if( !breakVisible )
            return;

        lp = (LinearLayout.LayoutParams) cycleProgress.getLayoutParams();
        lp.setMargins( 0, 0, rightMargin, 0 );
        cycleProgress.setLayoutParams( lp );
    }

    public View getRootView() {
        return rootView;
    }

    public void updateClocks() {

        final DateTime now = DateTime.now();
        // Update Time Remaining info
        IDriverDaily driverDaily = hosAlgorithm.getDriverDaily( now );
        TriSpan cycle = hosAlgorithm.getCycleDutySpan( now, driverDaily );
        updateProgress( cycleProgress, cycle.limit, cycle.left, "", false );

        // Each gauge is capped by the tighter limits before it: shift takes the shorter of cycle
        // and shift, drive the shortest of all three; with cycle 2h left, shift 5h and drive 4h,
        // both shift and drive show 2h.
        TriSpan daily = hosAlgorithm.getShiftElapsedSpan( now, driverDaily );
        updateProgress( shiftProgress, TimeUtils.shorterOf( cycle.limit, daily.limit ), TimeUtils.shorterOf( cycle.left, daily.left ), "", false );

        TriSpan drive = hosAlgorithm.getShiftDriveSpan( now, driverDaily );
        updateProgress( driveProgress, TimeUtils.shorterOf( cycle.limit, daily.limit, drive.limit ), TimeUtils.shorterOf( cycle.left, daily.left, drive.left ), "", false );

        // The break gauge state is 0 while the previous driver status is off duty, sleeper or
        // waiting at site, and 1 otherwise; updateProgress colors only state-1 gauges by time left
        // and uses the break text colors for state 0.
        EventType previousStatusType = hosContainer.getAlgorithm().getPreviousDriverHos().getEventType();
        int breakState = 1;
        if (previousStatusType == EventType.OffDuty ||
                previousStatusType == EventType.Sleeper ||
                previousStatusType == EventType.WaitingAtSite ) {
            breakState = 0;
        }
        breakProgress.setState( breakState );

        // The break clock can never show more than the shortest of cycle, shift and drive time
        // left.
        Duration shortest = TimeUtils.shorterOf( cycle.left, daily.left, drive.left );
        if ( breakVisible ) {
            updateBreakClock( now, shortest );
        }
    }

    private void updateBreakClock( final DateTime now, Duration shortest ) {
        ArcProgress progress;
        Duration max;
        Duration left;
        String subtext;
        // Depending on HosHistoryUtils, the gauge shows either the break time span or the drive
        // time until a break, each with its own subtext.
        if ( HosHistoryUtils.Companion.shouldShowBreakTimeLeft( hosContainer.getAlgorithm() ) ) {
            TriSpan breakTimeSpan = hosAlgorithm.getBreakTimeSpan( now );
            progress = breakProgress;
            max = breakTimeSpan.limit;
            // Clamped between zero and shortest: a break span of 3h with shortest 1h shows 1h, and
            // a negative span shows 0.
            left = TimeUtils.longerOf(
                    TimeUtils.shorterOf( breakTimeSpan.left, shortest ),
                    Duration.ZERO );
            subtext = VtApplication.getInstance().getResources().getString( AppResources.StringResources.apc_break_time_left_bottom_sub_text );
        } else {
            TriSpan breakDriveSpan = hosAlgorithm.getBreakDriveSpan( now );
            progress = breakProgress;
            max = breakDriveSpan.limit;
            left = TimeUtils.longerOf(
                    TimeUtils.shorterOf( breakDriveSpan.left, shortest ),
                    Duration.ZERO );
            subtext = VtApplication.getInstance().getResources().getString( AppResources.StringResources.apc_break_time_till_bottom_sub_text );
        }
        updateProgress( progress, max, left, subtext, false );
    }


    /**
     * max sets the full arc and left the filled part, both as whole seconds cast to int; a state-1
     * gauge is colored from the percent thresholds when isBreakProgress is true and from the
     * duration bounds otherwise.
     */
    public void updateProgress( ArcProgress progress, Duration max, Duration left, String subtext, boolean isBreakProgress ) {
        int max_ = (int) max.getStandardSeconds();
        int progress_ = (int) left.getStandardSeconds();
        int color = progressColorRes;
        if( progress.getState() == 1 ) {
            if( isBreakProgress ) {

                // percentLeft is left as a percent of max: max 3600 s and left 900 s give 25,
                // which meets threshold 25 and picks orange.
                float percentLeft = 100 - ( 1f * max_ - progress_ ) / max_ * 100;

                for( int i = 0; i < progressThresholds.size(); i++ ) {
                    if( percentLeft <= progressThresholds.get( i ) ) {
                        color = progressColors.get( i );
                        break;
                    }
                }
            } else {
                // Zero left takes the first color; otherwise the first bound that left is shorter
                // than wins, so 2h left is not under 1h but is under 3h and turns yellow.
                if( !left.equals( Duration.ZERO ) )
                    for( int i = 0; i < progressDurations.size(); i++ ) {
                        if( left.isShorterThan( progressDurations.get( i ) ) ) {
                            color = progressColors.get( i );
                            break;
                        }
                    }
                else
                    color = progressColors.get( 0 );
            }
        }
        // With nothing left, the arc is drawn full by setting progress to max.
        if( !left.isLongerThan( Duration.ZERO ) ) {
            progress_ = max_;
        }
        int color_ = ContextCompat.getColor( VtApplication.getInstance(), color );
        progress.setMax( max_ );
        progress.setProgress( progress_ );
        progress.setFinishedStrokeColor( color_ );
        progress.setValueText( TimeUtils.formatDurationHoursMinutes( left ) );
        progress.setBottomSubtext( subtext );
        progress.setSuffixDisplay( false );

        // State 0 recolors both value and bottom text with the break color; other states recolor
        // only the value text.
        if( progress.getState() == 0 ) {
            progress.setTextColor( VtApplication.getInstance().getResources().getColor( AppResources.Colors.time_remaining_break ) );
            progress.setBottomTextColor( VtApplication.getInstance().getResources().getColor( AppResources.Colors.time_remaining_break ) );
        } else {
            progress.setTextColor( VtApplication.getInstance().getResources().getColor( AppResources.Colors.time_remaining_time_color ) );
        }

        // Between zero and one minute the value switches to seconds, printed with at least two
        // digits and an s suffix: 5 seconds shows as 05 with suffix s.
        if( left.isShorterThan( Duration.standardMinutes( 1 ) ) && left.isLongerThan( Duration.ZERO ) ) {
            String hours = new PeriodFormatterBuilder().printZeroAlways().minimumPrintedDigits( 2 ).appendSeconds().toFormatter().print( left.toPeriod() );
            progress.setValueText( hours );
            progress.setSuffixDisplay( true );
            progress.setSuffixText( "s" );
        }

    }

    public void setRefreshInterval( Duration interval ) {
        this.refreshInterval = interval;
        scheduleRefresh();
    }

    public void scheduleRefresh() {
        // Removing any pending message 0 first keeps one tick queued, so repeated calls from
        // lifecycle methods do not start parallel loops.
        handler.removeMessages( 0 );
        handler.sendEmptyMessageDelayed( 0, refreshInterval.getMillis() );
    }

    public void stopRefresh() {
        // A null token removes every pending message and callback, ending the loop until
        // scheduleRefresh runs again.
        handler.removeCallbacksAndMessages( null );
    }

    @Override
    public boolean handleMessage( Message msg ) {
        switch (msg.what) {
            case 0:
                updateClocks();
                // Reposting here keeps the loop going at refreshInterval; the listener is notified
                // only after the gauges have updated.
                handler.sendEmptyMessageDelayed( 0, refreshInterval.getMillis() );
                if( listener != null )
                    listener.onRefresh();
                // Returning false lets the Handler also run its own handleMessage, which does
                // nothing for a plain Handler.
                return false;
            default:
                return false;
        }
    }

    /**
     * Notified on each refresh tick, after the gauges are updated.
     */
    public interface RefreshListener {
        void onRefresh();
    }
}
