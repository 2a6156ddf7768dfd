/*
 * Shows a full-screen warning of the driver's next hours-of-service violation, with a countdown
 * that is rebuilt every second from the HOS algorithm. A shared Handler runs that refresh loop and
 * a timer that dims the screen after 15 seconds without an unhandled touch; onDestroy cancels both
 * and unregisters the local finish receiver. The offRoad and tollRoad fields mirror the user
 * preferences, and each checkbox changes them only through a confirmation dialog that first logs
 * the matching driver event. Optional buttons dismiss the screen, launch a navigation activity or
 * open the driver chooser.
 */
package com.solnonia.drivertraq.lock_screen;

import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.solnonia.drivertraq.dialogs.ChooseDriverDialog;
import com.solnonia.hos.duration.TimeUtils;
import com.solnonia.model.IDriverViolation;
import com.solnonia.model.impl.DrivingRuleType;
import com.solnonia.vtlib.AppResources;
import com.solnonia.vtlib.dialogs.ConfirmDialog;
import com.solnonia.vtlib.dialogs.ErrorDialog;
import com.solnonia.vtlib.driverevents.EndTollRoadEvent;
import com.solnonia.vtlib.driverevents.OffRoadEvent;
import com.solnonia.vtlib.driverevents.OnRoadEvent;
import com.solnonia.vtlib.driverevents.StartTollRoadEvent;
import com.solnonia.vtlib.events.VbusDataHolder;
import com.solnonia.vtlib.model.impl.VbusData;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.services.service_vbus.VbusDeviceName;
import com.solnonia.vtlib.util.BaseActivity;
import com.solnonia.vtlib.util.DeviceUtils;

import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.format.PeriodFormatter;
import org.joda.time.format.PeriodFormatterBuilder;

public class LockScreenWarningActivity extends BaseActivity implements View.OnClickListener {

    private static final String logTag = LockScreenWarningActivity.class.getSimpleName();

    /**
     * Idle time before dimRunnable lowers the brightness; onTouchEvent restarts this countdown.
     */
    private static final Duration warningInterval = Duration.standardSeconds(15);

    /**
     * Period of the refresh loop, so the countdown text moves in one-second steps.
     */
    private static final Duration refreshInterval = Duration.standardSeconds(1);

    private Handler handler;
    private AppPreferences preferences;

    private TextView warningTitle;
    private TextView warningTimeLeft;
    private TextView warningMessage;

    private CheckBox offRoadCheckBox;
    private CheckBox tollRoadCheckBox;

    /**
     * Any local broadcast with the action "finish_lock_screen" closes this screen; it is
     * registered in onCreate and unregistered in onDestroy.
     */
    BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    private boolean offRoad;
    private boolean tollRoad;

    /**
     * Used only when under a minute is left: prints the seconds field padded to two digits with an
     * "s" suffix, so 7 seconds prints "07s" and 45.6 seconds prints "45s", because the
     * milliseconds field is not printed.
     */
    private PeriodFormatter periodFormatter = new PeriodFormatterBuilder()
            .printZeroAlways()
            .minimumPrintedDigits(2)
            .appendSeconds().appendSuffix("s")
            .toFormatter();

    /**
     * Sets the window brightness to 10 percent; touches undo this by restoring -1, which hands
     * brightness back to the system setting.
     */
    private Runnable dimRunnable = () -> setScreenBrightness(0.1f);

    /**
     * Reposts itself after each update, so the loop keeps running until onDestroy clears the
     * handler's queue.
     */
    private Runnable refreshRunnable =
            new Runnable() {
                @Override
                public void run() {
                    updateWarning();
                    handler.postDelayed(refreshRunnable, refreshInterval.getMillis());
                }
            };

    /**
     * Picks the title string for each rule type; several rule types share one message, for example
     * every drive-hours rule shows drive_time_warning.
     */
    private static final HashMap<DrivingRuleType, Integer> warningMessages =
            new HashMap<DrivingRuleType, Integer>() {{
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

                put(DrivingRuleType.ALBERTA_SHIFT_DRIVE_HOURS, AppResources.StringResources.drive_time_warning);
                put(DrivingRuleType.ALBERTA_SHIFT_DUTY_HOURS, AppResources.StringResources.duty_time_warning);
                put(DrivingRuleType.ALBERTA_BREAK_HOURS, AppResources.StringResources.break_warning);
            }};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be read before applyTheme, which reloads this object and takes the theme values
        // from it.
        preferences = getApplicationComponent().getAppPreferences();

        // offRoad holds the off-road preference, so true means off road is currently set, and
        // confirming the toggle then saves an OnRoadEvent to end it.
        offRoad = getUserPreferences().getOffRoad();
        tollRoad = getUserPreferences().getTollRoad();

        // The theme and the no-title feature are set before setContentView, since Android fixes
        // the window decor once content is added.
        applyTheme();
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(AppResources.Layout.dialog_lock_screen);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        Button positiveButton = (Button) findViewById(AppResources.ViewIds.positive);
        Button negativeButton = (Button) findViewById(AppResources.ViewIds.negative);
        Button neutralButton = (Button) findViewById(AppResources.ViewIds.neutral);
        positiveButton.setOnClickListener(this);
        negativeButton.setOnClickListener(this);
        neutralButton.setOnClickListener(this);

        warningTitle = (TextView) findViewById(AppResources.ViewIds.warningTitle);
        warningTimeLeft = (TextView) findViewById(AppResources.ViewIds.warningTimeLeft);
        warningMessage = (TextView) findViewById(AppResources.ViewIds.warningMessage);
        offRoadCheckBox = (CheckBox) findViewById(AppResources.ViewIds.cbOffRoad);
        tollRoadCheckBox = (CheckBox) findViewById(AppResources.ViewIds.cbTollRoad);

        handler = new Handler();

        // The latest sticky VbusDataHolder on the default EventBus supplies the vehicle bus data
        // used below and in both confirm dialogs.
        VbusData vbusData = EventBus.getDefault().getStickyEvent(VbusDataHolder.class).getVbusData();

        // The dismiss button appears when preferences allow dismissing or when the bus manager is
        // the simulator; otherwise it is removed from the layout.
        if (preferences.isDismissLockScreenAllowed() || vbusData.getManagerName().equals(VbusDeviceName.Simulator.getLabel())) {
            positiveButton.setVisibility(View.VISIBLE);
        } else {
            positiveButton.setVisibility(View.GONE);
        }

        if (getResources().getBoolean(AppResources.BoolRes.support_magellan_fleet_navigation)) {
            negativeButton.setText(getString(AppResources.StringResources.magellan_fleet_btn));
            negativeButton.setVisibility(View.VISIBLE);
        } else {
            negativeButton.setVisibility(View.GONE);
        }

        // The co-driver logs button appears only when more than one session is active.
        if (getAppState().getActiveSessions().size() > 1) {
            neutralButton.setText(getString(AppResources.StringResources.lsw_access_codriver_logs_button_text));
            neutralButton.setVisibility(View.VISIBLE);
        } else {
            neutralButton.setVisibility(View.GONE);
        }

        updateWarning();
        handler.postDelayed(refreshRunnable, refreshInterval.getMillis());
        handler.postDelayed(dimRunnable, warningInterval.getMillis());

        LocalBroadcastManager.getInstance(this)
                .registerReceiver(finishReceiver, new IntentFilter("finish_lock_screen"));

        // Each checkbox is disabled while the other status is on, so off road and toll road cannot
        // both be set from this screen.
        offRoadCheckBox.setChecked(offRoad);
        offRoadCheckBox.setEnabled(!tollRoad);
        offRoadCheckBox.setOnClickListener(v -> {
            //next, checked state will reverse once we decide to set it
            //i.e. if now it's checked, once confirmed, it will be unchecked and vice versa
            //so we need to reverse current state of checkBox before main flow
            offRoadCheckBox.setChecked(!offRoadCheckBox.isChecked());
            confirmOffRoadToggle();
        });

        tollRoadCheckBox.setChecked(tollRoad);
        tollRoadCheckBox.setEnabled(!offRoad);
        tollRoadCheckBox.setOnClickListener(v -> {
            tollRoadCheckBox.setChecked(!tollRoadCheckBox.isChecked());
            confirmTollRoadToggle();
        });

        // These listeners keep that rule live: every setChecked call, including the reverts in the
        // click listeners, re-enables or disables the other box. Tapping an unchecked off-road box
        // checks it (toll box disabled), the revert unchecks it (toll box enabled), and only a
        // confirmed dialog leaves the toll box disabled.
        tollRoadCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> offRoadCheckBox.setEnabled(!isChecked));
        offRoadCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> tollRoadCheckBox.setEnabled(!isChecked));
    }

    /**
     * The dialog text depends on the current offRoad value; if offRoad is true it offers a return
     * to on road.
     */
    private void confirmOffRoadToggle() {
        ConfirmDialog dialog = ConfirmDialog.newInstance(getString(offRoad ? AppResources.StringResources.on_road : AppResources.StringResources.scd_off_road),
                getString(offRoad ? AppResources.StringResources.on_road_confirmation_message : AppResources.StringResources.off_road_confirmation_message),
                null);
        dialog.setListener(new ConfirmDialog.ConfirmDialogListener() {
            @Override
            public void onPositiveClick(DialogFragment dialogFragment) {
                // Logs the driver event first, then flips the stored preference and reads it back
                // into offRoad so the field matches what was saved; setting the checkbox then
                // updates the toll box's enabled state through its listener.
                VbusData vbusData = EventBus.getDefault().getStickyEvent(VbusDataHolder.class).getVbusData();
                if (offRoad) {
                    new OnRoadEvent(getUserSession(), vbusData, DateTime.now()).logDriverEvent();
                } else {
                    new OffRoadEvent(getUserSession(), vbusData, DateTime.now()).logDriverEvent();
                }
                getUserPreferences().setOffRoad(!offRoad);
                offRoad = getUserPreferences().getOffRoad();
                offRoadCheckBox.setChecked(offRoad);
            }

            // The checkbox was already reverted on click, so cancelling leaves the screen and the
            // preferences unchanged.
            @Override
            public void onNegativeClick(DialogFragment dialogFragment) {
                //no-op
            }

            @Override
            public void onNeutralClick(DialogFragment dialogFragment) {
                //no-op
            }
        });
        dialog.show(getFragmentManager(), "OffOnRoadConfirmation");
    }

    /**
     * Same flow as confirmOffRoadToggle: the message depends on the current tollRoad value, and
     * nothing is saved unless the positive button is pressed.
     */
    private void confirmTollRoadToggle() {
        ConfirmDialog dialog = ConfirmDialog.newInstance(getString(AppResources.StringResources.toll_road),
                getString(tollRoad ? AppResources.StringResources.end_toll_road_confirmation_message : AppResources.StringResources.start_toll_road_confirmation_message),
                null);
        dialog.setListener(new ConfirmDialog.ConfirmDialogListener() {
            @Override
            public void onPositiveClick(DialogFragment dialogFragment) {
                // Logs the start or end toll road event, then saves the flipped preference and
                // reads it back into tollRoad before updating the checkbox.
                VbusData vbusData = EventBus.getDefault().getStickyEvent(VbusDataHolder.class).getVbusData();
                if (tollRoad) {
                    new EndTollRoadEvent(getUserSession(), vbusData, DateTime.now()).logDriverEvent();
                } else {
                    new StartTollRoadEvent(getUserSession(), vbusData, DateTime.now()).logDriverEvent();
                }
                getUserPreferences().setTollRoad(!tollRoad);
                tollRoad = getUserPreferences().getTollRoad();
                tollRoadCheckBox.setChecked(tollRoad);
            }

            @Override
            public void onNegativeClick(DialogFragment dialogFragment) {
                //no-op
            }

            @Override
            public void onNeutralClick(DialogFragment dialogFragment) {
                //no-op
            }
        });
        dialog.show(getFragmentManager(), "TollRoadConfirmation");
    }

    /**
     * Reloads the preferences so the stored color theme and size style are current; applyStyle
     * with force true lets the size style override values already set by the color theme.
     */
    private void applyTheme() {
        preferences.reload();
        DeviceUtils.initialize();

        int colorTheme = preferences.getColorTheme();
        int dpSize = preferences.getDpSize();

        setTheme(colorTheme);
        getTheme().applyStyle(dpSize, true);
    }

    /**
     * Called once in onCreate and then every second by refreshRunnable; it rebuilds all three text
     * views from the next violation each time.
     */
    private void updateWarning() {

        IDriverViolation warningRuleViolation =
                getHosAlgorithm().getDriverHos().getNextViolation();

        // A null next violation means none is upcoming, so the else branch shows a zero time, an
        // empty title and the no-violation message.
        if (warningRuleViolation != null) {
            DateTime occurredAt = warningRuleViolation.getOccurredAt();
            DrivingRuleType ruleType = warningRuleViolation.getRuleType();

            warningTitle.setText(getString(warningMessages.get(ruleType)));

            // A violation time already in the past is clamped to zero instead of giving a negative
            // duration.
            Duration timeLeft = occurredAt.isBeforeNow() ? Duration.ZERO :
                    new Duration(DateTime.now(), occurredAt);

            //use the short period format when less than 1 minute is left to violation
            if (timeLeft.isLongerThan(Duration.ZERO)
                    && timeLeft.isShorterThan(Duration.standardMinutes(1))) {
                // For example, 45 seconds left shows "45s", while 90 seconds or exactly zero falls
                // to the hours-minutes format below.
                warningTimeLeft.setText(periodFormatter.print(timeLeft.toPeriod()));

            } else {
                warningTimeLeft.setText(TimeUtils.formatDurationHoursMinutes(timeLeft));
            }

            warningMessage.setText(getString(AppResources.StringResources.lsw_default_warning_msg));

        } else {
            warningTimeLeft.setText(TimeUtils.formatDurationHoursMinutes(Duration.ZERO));
            warningTitle.setText("");
            warningMessage.setText(getString(AppResources.StringResources.lsw_no_upcoming_violation_msg));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Passing null removes every pending callback on this handler, which stops both the
        // refresh loop and the dim timer.
        handler.removeCallbacksAndMessages(null);

        LocalBroadcastManager.getInstance(this).unregisterReceiver(finishReceiver);
    }

    /**
     * The three buttons share this listener and are told apart by view id.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == AppResources.ViewIds.positive) {
            finish();
        } else if (view.getId() == AppResources.ViewIds.negative) {
            try {
                // The action string of the intent comes from a resource; NEW_TASK starts that
                // activity in its own task.
                Intent launchIntent =
                        new Intent(getString(AppResources.StringResources.magellan_startup_activity));
                launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(launchIntent);
            } catch (ActivityNotFoundException e) {
                ErrorDialog.newInstance(getString(AppResources.StringResources.magellan_error_message))
                        .show(getFragmentManager(), "ActivityNotFoundError");
                Log.e(logTag, e.getLocalizedMessage());
            }
        } else if (view.getId() == AppResources.ViewIds.neutral) {
            ChooseDriverDialog.newInstance(true)
                    .show(getFragmentManager(), "SwitchDriver");
        }
    }

    /**
     * The back key does nothing, so this screen stays until the dismiss button or the finish
     * broadcast closes it.
     */
    @Override
    public void onBackPressed() {
        /* block */
    }

    /**
     * An Activity receives only touches that no view consumed, so taps on buttons or checkboxes do
     * not restore brightness or restart the dim timer.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        setScreenBrightness(-1f);
        // Removing before reposting keeps a single pending dim callback, so dimming happens 15
        // seconds after the last handled touch.
        handler.removeCallbacks(dimRunnable);
        handler.postDelayed(dimRunnable, warningInterval.getMillis());
        return super.onTouchEvent(event);
    }

    /**
     * Changes only this window's brightness through its layout params; 0.1 dims it and -1 defers
     * to the system setting.
     */
    private void setScreenBrightness(float brightness) {
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.screenBrightness = brightness;
        getWindow().setAttributes(params);
    }
}
