/*
 * Shows a full-screen lock view that keeps the screen on and displays vehicle speed, time to the
 * next hours-of-service violation and several countdown arcs. onCreate binds the views and applies
 * the latest sticky VbusDataHolder to the speed label. It then starts a one-second Handler loop
 * that calls refreshTimeRemaining, which reads the HOS algorithm and feeds each arc through
 * updateArcProgress. The off-road and toll-road check boxes route clicks through confirmation
 * dialogs that log a driver event and store the new flag in user preferences. A
 * "finish_lock_screen" local broadcast closes the screen, and onDestroy stops the loop and
 * unregisters that receiver.
 */
package com.solnonia.drivertraq.lock_screen;

import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pt.sdk.BaseStatus;
import com.pt.sdk.SPNEventDefinitionParam;
import com.pt.sdk.StatusHandler;
import com.pt.sdk.TrackerService;
import com.pt.sdk.request.SetSPNEventDefinition;
import com.solnonia.hos.duration.TimeUtils;
import com.solnonia.hos.util.HosExceptionChecks;
import com.solnonia.model.IDriverDaily;
import com.solnonia.model.IDriverViolation;
import com.solnonia.model.impl.AlertOnLockScreen;
import com.solnonia.model.impl.DrivingRuleType;
import com.solnonia.model.impl.EventType;
import com.solnonia.model.impl.LockScreenStyle;
import com.solnonia.model.impl.OdometerUnits;
import com.solnonia.model.impl.TriSpan;
import com.solnonia.vtlib.AppResources;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.circularprogressbar.ArcProgress;
import com.solnonia.vtlib.dialogs.ConfirmDialog;
import com.solnonia.vtlib.driverevents.EndTollRoadEvent;
import com.solnonia.vtlib.driverevents.OffRoadEvent;
import com.solnonia.vtlib.driverevents.OnRoadEvent;
import com.solnonia.vtlib.driverevents.StartTollRoadEvent;
import com.solnonia.vtlib.events.VbusDataHolder;
import com.solnonia.vtlib.model.impl.VbusData;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.util.HosHistoryUtils;
import com.solnonia.vtlib.util.VtActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.format.PeriodFormatter;
import org.joda.time.format.PeriodFormatterBuilder;

public class LockScreenActivity extends VtActivity implements View.OnClickListener {

    private static final String TAG = "LockScreenActivity";

    private static final Duration ONE_SECOND = Duration.standardSeconds(1);

    /**
     * Alert threshold from the AlertOnLockScreen preference: when the shortest remaining time is
     * at or below it, violationText is made visible on each refresh.
     */
    private Duration limitDuration;
    private TextView speedText;
    private TextView timeLeftText;
    private TextView violationText;
    private TextView warningMessageText;
    private CheckBox offRoadCheckBox;
    private CheckBox tollRoadCheckBox;
    private ImageView switchButton;
    private ArcProgress remainArcProgress;
    private ArcProgress cycleArcProgress;
    private ArcProgress shiftArcProgress;
    private ArcProgress driveArcProgress;
    private ArcProgress breakArcProgress;
    private LinearLayout timerLayout;
    private LinearLayout fourArcLayout;

    private Handler handler;

    private boolean offRoad;
    private boolean tollRoad;
    /**
     * True when HosExceptionChecks.requiresRestBreak holds for the current country and daily log;
     * it decides both the break arc's visibility and whether updateBreakArc runs on each refresh.
     */
    private boolean cycleWarningActive;
    private OdometerUnits odometerUnits;

    private AppPreferences preferences;

    /**
     * Maps each driving rule type to a warning string id; several rules share one string, such as
     * the drive-time warning used by both shift and daily drive rules.
     */
    private static final HashMap<DrivingRuleType, Integer> RULE_WARNING_IDS = new HashMap<DrivingRuleType, Integer>() {{
        put(DrivingRuleType.BREAK_DRIVE_HOURS, AppResources.StringResources.break_warning);
        put(DrivingRuleType.SHIFT_ELAPSED_HOURS, AppResources.StringResources.shift_warning);
        put(DrivingRuleType.SHIFT_DRIVE_HOURS, AppResources.StringResources.drive_time_warning);
        put(DrivingRuleType.CYCLE_DUTY_HOURS, AppResources.StringResources.weekly_cycle_warning);
        put(DrivingRuleType.CAN_DAILY_DRIVE_HOURS, AppResources.StringResources.drive_time_warning);
        put(DrivingRuleType.CAN_DAILY_DUTY_HOURS, AppResources.StringResources.duty_time_warning);
        put(DrivingRuleType.CAN_DAILY_OFF_DUTY_HOURS, AppResources.StringResources.off_duty_time_warning);
        put(DrivingRuleType.CAN_SHIFT_DRIVE_HOURS, AppResources.StringResources.drive_time_warning);
        put(DrivingRuleType.CAN_SHIFT_DUTY_HOURS, AppResources.StringResources.duty_time_warning);
        put(DrivingRuleType.CAN_SHIFT_ELAPSED_HOURS, AppResources.StringResources.shift_warning);
        put(DrivingRuleType.CAN_24MAN_OFF_DUTY_HOURS, AppResources.StringResources.off_duty_time_warning);
        put(DrivingRuleType.CAN_CYCLE1_DUTY_HOURS, AppResources.StringResources.weekly_cycle_warning);
        put(DrivingRuleType.CAN_CYCLE2_DUTY_HOURS, AppResources.StringResources.weekly_cycle_warning);
        put(DrivingRuleType.CAN_CYCLE2_24OFF_DUTY_HOURS, AppResources.StringResources.weekly_off_duty_time_warning);
        put(DrivingRuleType.CAN_OIL_WELL_SERVICE, AppResources.StringResources.off_duty_time_warning);
        put(DrivingRuleType.ALBERTA_SHIFT_DRIVE_HOURS, AppResources.StringResources.drive_time_warning); // AB
        put(DrivingRuleType.ALBERTA_SHIFT_DUTY_HOURS, AppResources.StringResources.duty_time_warning);
        put(DrivingRuleType.ALBERTA_BREAK_HOURS, AppResources.StringResources.break_warning);
    }};

    /**
     * Indexed in parallel with percentThresholds and durationThresholds: the first threshold index
     * that matches picks the colour at the same index, from disabled through orange and yellow to
     * blue.
     */
    private List<Integer> colorResources = new ArrayList<Integer>() {
        {
            add(AppResources.ColorIds.time_remaining_disable);
            add(AppResources.ColorIds.time_remaining_orange);
            add(AppResources.ColorIds.time_remaining_yellow);
            add(AppResources.ColorIds.time_remaining_blue);
        }
    };

    /**
     * Used only when updateArcProgress is called with arcOnly, and compared with <=, so 30 percent
     * left skips 0 and 25, matches 50 and gives yellow.
     */
    private List<Integer> percentThresholds = new ArrayList<Integer>() {
        {
            add(0);
            add(25);
            add(50);
            add(100);
        }
    };

    /**
     * Compared with a strict isShorterThan, so 2 hours left skips 0 and 1 hour, matches 3 hours
     * and gives yellow; the 1000-day entry makes any larger positive remainder blue.
     */
    private List<Duration> durationThresholds = new ArrayList<Duration>() {
        {
            add(Duration.standardDays(0));
            add(Duration.standardHours(1));
            add(Duration.standardHours(3));
            add(Duration.standardDays(1000));
        }
    };

    /**
     * Closes the screen when the "finish_lock_screen" local broadcast arrives; it is registered in
     * onCreate and unregistered in onDestroy.
     */
    BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LockScreenActivity.this.finish();
        }
    };

    /**
     * Prints only the seconds field, at least two digits, with an "s" suffix, so 7 seconds prints
     * as "07s"; refreshTimeRemaining uses it for the header only when less than a minute is left.
     */
    private PeriodFormatter periodFormatter = new PeriodFormatterBuilder()
            .printZeroAlways()
            .minimumPrintedDigits(2)
            .appendSeconds()
            .appendSuffix("s")
            .toFormatter();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = getApplicationComponent().getAppPreferences();
        offRoad = getUserPreferences().getOffRoad();
        tollRoad = getUserPreferences().getTollRoad();


        // Full-screen and keep-screen-on flags are set on the window before the content view is
        // inflated.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        odometerUnits = getUserPreferences().getOdometerUnits();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(AppResources.Layout.activity_lock_screen);
        setTitleBarVisible(false);

        timeLeftText = (TextView) findViewById(AppResources.ViewIds.warningTimeLeft);
        warningMessageText = (TextView) findViewById(AppResources.ViewIds.warningMessage);
        offRoadCheckBox = (CheckBox) findViewById(AppResources.ViewIds.cbOffRoad);
        tollRoadCheckBox = (CheckBox) findViewById(AppResources.ViewIds.cbTollRoad);
        switchButton = (ImageView) findViewById(AppResources.ViewIds.switch_btn);
        // The switch button is hidden here, and its visibility is not changed anywhere else in
        // this class.
        switchButton.setVisibility(View.GONE);

        remainArcProgress = findViewById(AppResources.ViewIds.remain_arcprogress);
        fourArcLayout = findViewById(AppResources.ViewIds.four_arcprogress);
        driveArcProgress = findViewById(AppResources.ViewIds.drive_arcprogress);
        breakArcProgress = findViewById(AppResources.ViewIds.break_arcprogress);
        shiftArcProgress = findViewById(AppResources.ViewIds.shift_arcprogress);
        cycleArcProgress = findViewById(AppResources.ViewIds.cycle_arcprogress);
        violationText = (TextView)findViewById(AppResources.ViewIds.violation_tv);
        timerLayout = (LinearLayout) findViewById(AppResources.ViewIds.timerLayout);

        speedText = findViewById(AppResources.ViewIds.speed);

        // Created on the main thread, so refreshTask and every refreshTimeRemaining call run on
        // the UI thread.
        handler = new Handler();

        // If no VbusDataHolder has been posted yet, the sticky lookup gives nothing usable,
        // onEvent throws, and the catch leaves the speed label empty until a later event arrives.
        try {
            onEvent(EventBus.getDefault().getStickyEvent(VbusDataHolder.class));
        } catch (Exception e) {
        }

        // Must be set before refreshTimeRemaining, which compares the remaining time against it.
        limitDuration = getUserPreferences().getAlertOnLockScreen().mDuration;

        refreshTimeRemaining();

        // The first timed refresh runs one second after this immediate refresh; refreshTask then
        // reposts itself.
        handler.postDelayed(refreshTask, ONE_SECOND.getMillis());

        // The filter action string must match the action used by whatever sends the finish
        // broadcast.
        LocalBroadcastManager.getInstance(this).registerReceiver(finishReceiver, new IntentFilter("finish_lock_screen"));

        // The box is checked when offRoad is true.
        offRoadCheckBox.setChecked(offRoad);
        // Each box starts disabled while the other flag is set, so this screen never lets both
        // flags be turned on together.
        offRoadCheckBox.setEnabled(!tollRoad);
        offRoadCheckBox.setOnClickListener(view -> {
            // A click has already flipped the box before this listener runs; flipping it back
            // keeps the old state until the dialog's positive button sets the stored value.
            offRoadCheckBox.setChecked(!offRoadCheckBox.isChecked());
            confirmOffRoadToggle();
        });

        tollRoadCheckBox.setChecked(tollRoad);
        tollRoadCheckBox.setEnabled(!offRoad);
        tollRoadCheckBox.setOnClickListener(view -> {
            tollRoadCheckBox.setChecked(!tollRoadCheckBox.isChecked());
            confirmTollRoadToggle();
        });

        // These listeners also fire when the dialogs call setChecked, so confirming one flag
        // enables or disables the other box.
        tollRoadCheckBox.setOnCheckedChangeListener((compoundButton, isChecked) -> offRoadCheckBox.setEnabled(!isChecked));
        offRoadCheckBox.setOnCheckedChangeListener((compoundButton, isChecked) -> tollRoadCheckBox.setEnabled(!isChecked));


        DateTime now = DateTime.now();
        IDriverDaily dailyLog = getHosAlgorithm().getDriverDaily(now);

        // This is set after the refreshTimeRemaining call above, so that first call sees false and skips
        // the break arc; the break arc is first filled on the one-second refresh.
        cycleWarningActive = HosExceptionChecks.requiresRestBreak(getHosAlgorithm().getCountry(), dailyLog);

        // Uses the same cycleWarningActive value that later gates updateBreakArc, so the break arc
        // is only shown when it is also being refreshed.
        breakArcProgress.setVisibility(cycleWarningActive ? View.VISIBLE : View.GONE);

        registerSpnEventDefinitions();

        // arc progress style
        if (getUserPreferences().getLockScreenStyle() == LockScreenStyle.CLOCKS) {
            remainArcProgress.setVisibility(View.GONE);
            fourArcLayout.setVisibility(View.VISIBLE);
        }
    }

    // registers SPN event definitions with the tracker; the second is sent once the first completes
    private void registerSpnEventDefinitions() {
        // Any exception thrown while building or sending the first definition is swallowed, and
        // then the second definition is not sent either.
        try {
            SPNEventDefinitionParam param;
            // The builder values are passed to the tracker exactly as written.
            param = new SPNEventDefinitionParam.DefinitionBuilder(2)
                    .setSpn(96)
                    .setMode(0)
                    .setTimer(60)
                    .setValue(0)
                    .setPgn(65276)
                    .setAddress(255)
                    .setStartByte(2)
                    .setStartBit(0)
                    .setLength(8)
                    .build();

            SetSPNEventDefinition req = new SetSPNEventDefinition(param);
            // Both the success and the error callback chain to the second definition, so it is
            // sent whether or not the first one was accepted.
            TrackerService.getInstance().sendRequest(req, new StatusHandler() {
                @Override
                public void onRecv(Context context, BaseStatus bStatus) {
                    LockScreenActivity.this.registerSecondSpnEventDefinition();
                }

                @Override
                public void onError(Context context) {
                    LockScreenActivity.this.registerSecondSpnEventDefinition();
                }
            }, 2000);
        } catch (Exception e) {

        }
    }

    /**
     * Sent only from the first request's callbacks; its own result is ignored, and it has no try
     * block, so exceptions here are not caught in this method.
     */
    private void registerSecondSpnEventDefinition() {
        SPNEventDefinitionParam param = new SPNEventDefinitionParam.DefinitionBuilder(0)
                .setSpn(38)
                .setMode(0)
                .setTimer(60)
                .setValue(0)
                .setPgn(65276)
                .setAddress(255)
                .setStartByte(7)
                .setStartBit(0)
                .setLength(8)
                .build();

        SetSPNEventDefinition req = new SetSPNEventDefinition(param);
        TrackerService.getInstance().sendRequest(req, new StatusHandler() {
            @Override
            public void onRecv(Context context, BaseStatus bStatus) {
            }

            @Override
            public void onError(Context context) {

            }
        }, 2000);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return;
        }

        Resources res = getResources();
        int orientation = res.getConfiguration().orientation;

    }

    private void confirmOffRoadToggle() {
        // Title and message follow the state before the toggle: while offRoad is true the dialog
        // offers going back on road.
        String onOffRoadTitle = getString(offRoad ? AppResources.StringResources.on_road : AppResources.StringResources.scd_off_road);
        String onOffRoadMessage = offRoad ? getString(AppResources.StringResources.on_road_confirmation_message) : getString(AppResources.StringResources.off_road_confirmation_message);

        ConfirmDialog confirmDialog = ConfirmDialog.newInstance(onOffRoadTitle, onOffRoadMessage, null);
        confirmDialog.setListener(new ConfirmDialog.ConfirmDialogListener() {
            @Override
            public void onPositiveClick(DialogFragment dialogFragment) {

                // The latest vehicle data posted to EventBus is attached to the logged driver
                // event.
                VbusData vbusData = EventBus.getDefault().getStickyEvent(VbusDataHolder.class).getVbusData();

                // The event follows the state before the toggle: while offRoad is true an
                // OnRoadEvent is logged, then the flag is flipped.
                if (offRoad) {
                    (new OnRoadEvent(getUserSession(), vbusData, DateTime.now()))
                            .logDriverEvent();

                    // Grey text marks the box as returning to on-road; the blue below marks it as
                    // now off-road.
                    offRoadCheckBox.setTextColor(getResources().getColor(AppResources.ColorIds.common_color_7a8b99));


                } else {
                    (new OffRoadEvent(getUserSession(), vbusData, DateTime.now()))
                            .logDriverEvent();

                    offRoadCheckBox.setTextColor(getResources().getColor(AppResources.ColorIds.common_color_45adff));
                }

                // The negated flag is written to preferences and read back, so the field always
                // holds the stored value.
                getUserPreferences().setOffRoad(!offRoad);
                offRoad = getUserPreferences().getOffRoad();

                // for update
                offRoadCheckBox.setChecked(offRoad);
            }

            @Override
            public void onNegativeClick(DialogFragment dialogFragment) {
            }

            @Override
            public void onNeutralClick(DialogFragment dialogFragment) {
            }
        });

        confirmDialog.show(getFragmentManager(), "OffOnRoadConfirmation");
    }

    private void confirmTollRoadToggle() {
        String tollRoadTitle = getString(AppResources.StringResources.toll_road);
        // The message follows the current toll flag: while on a toll road the dialog offers ending
        // it, otherwise starting it.
        String tollRoadMessage = tollRoad ? getString(AppResources.StringResources.end_toll_road_confirmation_message)  : getString(AppResources.StringResources.start_toll_road_confirmation_message);

        ConfirmDialog confirmDialog = ConfirmDialog.newInstance(tollRoadTitle, tollRoadMessage, null);
        confirmDialog.setListener(new ConfirmDialog.ConfirmDialogListener() {
            @Override
            public void onPositiveClick(DialogFragment dialogFragment) {

                VbusData vbusData = EventBus.getDefault().getStickyEvent(VbusDataHolder.class).getVbusData();

                // Same order as the off-road dialog: the event matches the state before the
                // toggle, then the flag is flipped, stored and read back.
                if (tollRoad) {
                    (new EndTollRoadEvent(getUserSession(), vbusData, DateTime.now()))
                            .logDriverEvent();

                    tollRoadCheckBox.setTextColor(getResources().getColor(AppResources.ColorIds.common_color_7a8b99));


                } else {
                    (new StartTollRoadEvent(getUserSession(), vbusData, DateTime.now()))
                            .logDriverEvent();

                    tollRoadCheckBox.setTextColor(getResources().getColor(AppResources.ColorIds.common_color_45adff));
                }

                // Reading the flag back from preferences keeps the field and the stored value the
                // same.
                getUserPreferences().setTollRoad(!tollRoad);
                tollRoad = getUserPreferences().getTollRoad();

                // for update
                tollRoadCheckBox.setChecked(tollRoad);
            }

            @Override
            public void onNegativeClick(DialogFragment dialogFragment) {
            }

            @Override
            public void onNeutralClick(DialogFragment dialogFragment) {
            }
        });

        confirmDialog.show(getFragmentManager(), "TollRoadConfirmation");
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(VbusDataHolder vbusDataHolder) {
        // Speed is read in kph; the branches below convert and format it for the configured
        // odometer unit.
        Double speed = vbusDataHolder.getVbusData().getVehicleSpeedKph();

        SpannableStringBuilder ssb = new SpannableStringBuilder();
        // Sized in dip because of the true argument; it covers only the unit text between start
        // and end, not the number.
        AbsoluteSizeSpan bigSizeSpan = new AbsoluteSizeSpan(17,  true);
        int start = 0, end = 0;

        if (odometerUnits != null && odometerUnits == OdometerUnits.MILES) {
            // The miles branch converts and then truncates to an int, so 100 kph becomes 62.137
            // and prints "62 mi/h"; the kph branch prints the Double as it is, for example "100.0
            // km/h".
            speed = speed * 0.621371192;
            ssb.append((int)((double)speed) + " ");
            start = ssb.length();
            ssb.append("mi/h");
            end = ssb.length();
        } else {
            ssb.append(speed + " ");
            start = ssb.length();
            ssb.append("km/h");
            end = ssb.length();
        }

        ssb.setSpan(bigSizeSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        speedText.setText(ssb);
    }

    private void refreshTimeRemaining() {
        // Takes the next violation from the HOS algorithm; when there is none, timeLeft stays zero
        // and the no-upcoming-violation message is shown.
        IDriverViolation nextViolation = getHosAlgorithm().getDriverHos().getNextViolation();

        Duration timeLeft = new Duration(0);

        if (nextViolation != null) {
            DateTime occurredAt = nextViolation.getOccurredAt();
            DrivingRuleType ruleType = nextViolation.getRuleType();
            // A violation time already in the past gives zero instead of a negative duration.
            timeLeft = occurredAt.isBeforeNow() ? Duration.ZERO : new Duration(DateTime.now(), occurredAt);
            // Only strictly between zero and one minute is the seconds formatter used, so 45
            // seconds shows "45s" while zero or 61 seconds use hours and minutes.
            if (timeLeft.isLongerThan(Duration.ZERO) && timeLeft.isShorterThan(Duration.standardMinutes(1))) {
                timeLeftText.setText(periodFormatter.print(timeLeft.toPeriod()));
            } else {
                timeLeftText.setText(TimeUtils.formatDurationHoursMinutes(timeLeft));
            }
             warningMessageText.setText(getString(AppResources.StringResources.lsw_default_warning_msg));
        } else {
            timeLeftText.setText(TimeUtils.formatDurationHoursMinutes(Duration.ZERO));
            warningMessageText.setText(getString(AppResources.StringResources.lsw_no_upcoming_violation_msg));
        }

        DateTime now = DateTime.now();
        IDriverDaily dailyLog = getHosAlgorithm().getDriverDaily(now);
        TriSpan driveSpan = getHosAlgorithm().getShiftDriveSpan(now, dailyLog);
        TriSpan cycleSpan = getHosAlgorithm().getCycleDutySpan(now, dailyLog);
        TriSpan shiftSpan = getHosAlgorithm().getShiftElapsedSpan(now, dailyLog);

        // Combines the time to the next violation with the shift-elapsed and shift-drive
        // remainders; with no upcoming violation the zero timeLeft is still included.
        Duration remaining = TimeUtils.shorterOf(timeLeft, shiftSpan.left, driveSpan.left);

        // With ALERT_HIDE neither branch runs, so violationText keeps whatever visibility it
        // already has.
        if(remaining.compareTo(limitDuration) <= 0 && getUserPreferences().getAlertOnLockScreen() != AlertOnLockScreen.ALERT_HIDE) {
            violationText.setVisibility(View.VISIBLE);
        } else if(getUserPreferences().getAlertOnLockScreen() != AlertOnLockScreen.ALERT_HIDE){
            violationText.setVisibility(View.INVISIBLE);
        }

        // Every arc is called with arcOnly false, so colours come from durationThresholds, and
        // each arc's total and left combine the cycle, shift and drive spans it covers.
        updateArcProgress(remainArcProgress, TimeUtils.shorterOf(cycleSpan.limit, shiftSpan.limit, driveSpan.limit), remaining, "", false);
        updateArcProgress(cycleArcProgress, cycleSpan.limit, cycleSpan.left, "", false);
        updateArcProgress(shiftArcProgress, TimeUtils.shorterOf(cycleSpan.limit, shiftSpan.limit), TimeUtils.shorterOf(cycleSpan.left, shiftSpan.left), "", false);
        updateArcProgress(driveArcProgress, TimeUtils.shorterOf(cycleSpan.limit, shiftSpan.limit, driveSpan.limit), TimeUtils.shorterOf(cycleSpan.left, shiftSpan.left, driveSpan.left), "", false);

        // State 0 for off-duty, sleeper and waiting-at-site, otherwise 1; only the break arc's
        // state is set here, and it controls threshold colouring and text colours in
        // updateArcProgress.
        EventType currentState = getHosContainer().getAlgorithm().getLastHosDuty().getEventType();

        if (currentState == EventType.OffDuty || currentState == EventType.Sleeper || currentState == EventType.WaitingAtSite) {
            breakArcProgress.setState(0);
        } else  {
            breakArcProgress.setState(1);
        }

        // Skipped on the call made in onCreate because cycleWarningActive is still false then.
        if (cycleWarningActive) {
            updateBreakArc(now);
        }
    }

    /**
     * When HosHistoryUtils reports the break as covered, the arc shows the shift rest span;
     * otherwise it shows calcBreakTime, each with its own bottom caption.
     */
    private void updateBreakArc(DateTime now) {
        if (HosHistoryUtils.Companion.isBreakCovered(getHosContainer().getAlgorithm())) {
            TriSpan shiftRestSpan = getHosAlgorithm().getShiftRestSpan(now);
            updateArcProgress(breakArcProgress, shiftRestSpan.limit, TimeUtils.longerOf(shiftRestSpan.left, Duration.ZERO),
                    getResources().getString(AppResources.StringResources.apc_break_time_left_bottom_sub_text), false);
        } else {
            TriSpan breakTillSpan = getHosAlgorithm().calcBreakTime(now);
            updateArcProgress(breakArcProgress, breakTillSpan.limit, TimeUtils.longerOf(breakTillSpan.left, Duration.ZERO),
                    getResources().getString(AppResources.StringResources.apc_break_time_till_bottom_sub_text), false);
        }
    }

    /**
     * Colour used when the arc's state is not 1, or when no threshold matches.
     */
    private int defaultColorRes = AppResources.ColorIds.time_remaining_material_stopped;

    /**
     * Reposts itself every second and stops only when onDestroy removes the handler's callbacks.
     */
    private Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            refreshTimeRemaining();
            handler.postDelayed(refreshTask, ONE_SECOND.getMillis());
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A null token removes every pending callback and message, which ends the refresh loop.
        handler.removeCallbacksAndMessages(null);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(finishReceiver);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    /**
     * Sets an arc's max and progress in whole seconds, chooses its colour from the thresholds when
     * its state is 1, and formats its value text, with a seconds-only form under a minute.
     */
    protected void updateArcProgress(ArcProgress progress, Duration total, Duration left, String sub, boolean arcOnly) {
        int colorRes = defaultColorRes;

        // Durations are reduced to whole seconds and cast to int for the arc's max and progress.
        int totalSeconds = (int) total.getStandardSeconds();
        int leftSeconds = (int) left.getStandardSeconds();

        if (progress.getState() == 1) {
            if (arcOnly) {
                // Gives the share still left: total 3600 and left 900 give 75 used, so 25 left,
                // which matches the 25 threshold and picks orange.
                float percentLeft = ((1.0f * totalSeconds - leftSeconds) / totalSeconds) * 100;
                percentLeft = 100 - percentLeft;

                for (int i = 0; i < percentThresholds.size(); i++) {
                    if (percentLeft <= percentThresholds.get(i)) {
                        colorRes = colorResources.get(i);
                        break;
                    }
                }
            } else {

                // Zero left always gets the disabled colour; a negative remainder also lands on
                // index 0 because it is shorter than the zero-day threshold.
                if (!left.equals(Duration.ZERO)) {
                    for (int i = 0; i < durationThresholds.size(); i++) {
                        if (left.isShorterThan(durationThresholds.get(i))) {
                            colorRes = colorResources.get(i);
                            break;
                        }
                    }
                } else {
                    colorRes = colorResources.get(0);
                }

            }


        }

        // When nothing is left, the arc is drawn full; for example, total 39600 with left 0 sets
        // progress to 39600.
        if (!left.isLongerThan(Duration.ZERO)) {
            leftSeconds = totalSeconds;
        }

        int color = ContextCompat.getColor(getAppContext(), colorRes);
        progress.setMax(totalSeconds);
        progress.setProgress(leftSeconds);
        progress.setFinishedStrokeColor(color);
        // The hours-minutes text set here is replaced below when less than a minute is left.
        progress.setValueText(TimeUtils.formatDurationHoursMinutes(left));
        progress.setBottomSubtext(sub);
        progress.setSuffixDisplay(false);

        // State 0 recolours both the value and the bottom text with the break colour; state 1
        // changes only the value colour and leaves the bottom text colour as it was.
        if (progress.getState() == 0) {
            progress.setTextColor(VtApplication.getInstance().getResources().getColor(AppResources.ColorIds.time_remaining_break));
            progress.setBottomTextColor(VtApplication.getInstance().getResources().getColor(AppResources.ColorIds.time_remaining_break));
        } else {
            progress.setTextColor(VtApplication.getInstance().getResources().getColor(AppResources.ColorIds.time_remaining_time_color));
        }

        // under a minute the value is formatted separately and shown with an "s" suffix
        if (left.isShorterThan(Duration.standardMinutes(1)) && left.isLongerThan(Duration.ZERO)) {
            // Unlike periodFormatter, this one has no suffix because the arc draws "s" as its own
            // suffix; 9 seconds shows as "09" followed by "s".
            PeriodFormatter formatter2sign = new PeriodFormatterBuilder()
                    .printZeroAlways()
                    .minimumPrintedDigits(2)
                    .appendSeconds()
                    .toFormatter();

            String time = formatter2sign.print(left.toPeriod());
            progress.setValueText(time);
            progress.setSuffixDisplay(true);
            progress.setSuffixText("s");
        }
    }


    @Override
    public void onBackPressed() {
        // back navigation is blocked on the lock screen
    }

    @Override
    public void onClick(View view) {
    }
}
