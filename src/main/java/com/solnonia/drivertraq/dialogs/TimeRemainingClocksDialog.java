/*
 * Shows hours-of-service time left as arc gauges for cycle, shift, drive and, when the day's log
 * needs one, rest break. A one-second timer in the base class calls onTick, which recomputes every
 * gauge from the HOS algorithm. In locked mode the dialog also shows off-road and toll-road
 * checkboxes. A checkbox change takes effect only after a confirmation dialog, which logs a driver
 * event and stores the new flag in user preferences. The dialog registers with EventBus in
 * onCreate and unregisters in onDestroy. Its dialog code reads a sticky VbusDataHolder event, so
 * one must already have been posted.
 */
package com.solnonia.drivertraq.dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solnonia.hos.duration.TimeUtils;
import com.solnonia.hos.util.HosExceptionChecks;
import com.solnonia.model.IDriverDaily;
import com.solnonia.model.impl.EventType;
import com.solnonia.model.impl.TriSpan;
import com.solnonia.vtlib.AppResources;
import com.solnonia.vtlib.circularprogressbar.ArcProgress;
import com.solnonia.vtlib.dialogs.ConfirmDialog;
import com.solnonia.vtlib.events.VbusDataHolder;
import com.solnonia.vtlib.events.VbusStatus;
import com.solnonia.vtlib.driverevents.EndTollRoadEvent;
import com.solnonia.vtlib.driverevents.OffRoadEvent;
import com.solnonia.vtlib.driverevents.OnRoadEvent;
import com.solnonia.vtlib.driverevents.StartTollRoadEvent;
import com.solnonia.vtlib.model.impl.VbusData;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.services.service_vbus.VbusDeviceName;
import com.solnonia.vtlib.util.HosHistoryUtils;
import com.solnonia.vtlib.util.TimeRemainingDialog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.joda.time.DateTime;
import org.joda.time.Duration;

public class TimeRemainingClocksDialog extends TimeRemainingDialog {
    public static final String TAG_TIME_REMAINING_CLOCKS_DIALOG = "TimeRemainingClocks";
    public static final String TAG_LOCKED_TIME_REMAINING_CLOCKS_DIALOG = "LockedTimeRemainingClocks";
    private ArcProgress shiftAP;
    private ArcProgress driveAP;
    private ArcProgress cycleAP;
    private ArcProgress breakAP;
    /**
     * Set once in onCreateDialog and not refreshed by ticks, so the break gauge's visibility and
     * updates stay fixed while the dialog is open.
     */
    private boolean isBreakRequired;
    private TextView speed;
    /**
     * Caches the user-preference flags. They are read when the dialog is built and re-read after
     * each confirmed toggle, so they track the stored values.
     */
    private boolean isOffRoad;
    private boolean isTollRoad;
    private CheckBox cbOffRoad;
    private CheckBox cbTollRoad;
    private AppPreferences devicePrefs;

    /**
     * A locked dialog is made non-cancelable, so back and outside touches cannot close it. The
     * lock flag also travels in the arguments for onCreateDialog.
     */
    public static TimeRemainingClocksDialog newInstance(boolean lock) {

        Bundle b = new Bundle();
        b.putBoolean("is_lock", lock);

        TimeRemainingClocksDialog f = new TimeRemainingClocksDialog();
        f.setArguments(b);
        if (lock) {
            f.setCancelable(false);
        }
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These device preferences are used only to check the lock override when choosing buttons.
        devicePrefs = getApplicationComponent().getDevicePreferences();
        // This registration is paired with the unregister call in onDestroy, so the bus drops its
        // reference when the fragment is destroyed.
        EventBus.getDefault().register(this);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(AppResources.Layout.dialog_time_remaining_clocks, null);
        boolean isLockedDialog = getArguments().getBoolean("is_lock");
        isOffRoad = getUserPreferences().getOffRoad();
        isTollRoad = getUserPreferences().getTollRoad();

        driveAP = view.findViewById(AppResources.ViewIds.drive_arcprogress);
        breakAP = view.findViewById(AppResources.ViewIds.break_arcprogress);
        shiftAP = view.findViewById(AppResources.ViewIds.shift_arcprogress);
        cycleAP = view.findViewById(AppResources.ViewIds.cycle_arcprogress);
        speed = view.findViewById(AppResources.ViewIds.speed);
        speed.setVisibility(View.GONE);
        LinearLayout iftaFieldsWrapper = view.findViewById(AppResources.ViewIds.iftaFieldsWrapper);

        cbOffRoad = view.findViewById(AppResources.ViewIds.cbOffRoad);
        cbTollRoad = view.findViewById(AppResources.ViewIds.cbTollRoad);
        DateTime now = DateTime.now();
        IDriverDaily logDay = getHosAlgorithm().getDriverDaily(now);
        // The break gauge is shown only when the country's rules require a rest break for today's
        // log.
        isBreakRequired = HosExceptionChecks.requiresRestBreak(getHosAlgorithm().getCountry(), logDay);
        breakAP.setVisibility(isBreakRequired ? View.VISIBLE : View.GONE);
        // The cycle gauge is hidden when HosExceptionChecks.isNotAlbertaCanada returns false for
        // the user's country and today's log.
        boolean shouldShowCycle = HosExceptionChecks.isNotAlbertaCanada(getUserPreferences().getCountry(), logDay);
        cycleAP.setVisibility(shouldShowCycle ? View.VISIBLE : View.GONE);

        // A one-second interval makes the base class call onTick every second.
        setTimerInterval(Duration.standardSeconds(1));
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        VbusData vbusData = EventBus.getDefault().getStickyEvent(VbusDataHolder.class).getVbusData();
        // The neutral button gets a null listener here. Its real listener is attached in onStart,
        // once the dialog's buttons exist.
        if (getAppState().getDrivers().size() > 1) {
            builder.setNeutralButton(
                    getString(AppResources.StringResources.lsw_access_codriver_logs_button_text), null);
        }

        // A locked dialog only gets an OK button when the lock is overridden or the simulator is in use
        if (isLockedDialog && !devicePrefs.isLockOverride() && !vbusData.getManagerName()
                .equals(VbusDeviceName.Simulator.getLabel())) {
        } else {
            // A null listener means the button just closes the dialog. For a locked dialog with no
            // lock override and no simulator there is no OK button, and because the dialog is
            // non-cancelable it cannot be dismissed.
            builder.setPositiveButton(AppResources.StringResources.ok, null);
        }

        // The road checkboxes appear only in locked mode.
        iftaFieldsWrapper.setVisibility(isLockedDialog ? View.VISIBLE : View.GONE);
        cbOffRoad.setChecked(this.isOffRoad);
        // Off-road and toll-road exclude each other: each box starts disabled while the other is
        // checked.
        cbOffRoad.setEnabled(!isTollRoad);
        cbOffRoad.setOnClickListener(view1 -> {
            // A CheckBox toggles itself before the click listener runs, so this flips it back. The
            // box then changes only when the confirmation's positive handler sets it.
            cbOffRoad.setChecked(!cbOffRoad.isChecked());
            toggleOffRoad();
        });

        cbTollRoad.setChecked(this.isTollRoad);
        cbTollRoad.setEnabled(!isOffRoad);
        cbTollRoad.setOnClickListener(view1 -> {
            cbTollRoad.setChecked(!cbTollRoad.isChecked());
            toggleTollRoad();
        });

        // These listeners keep the mutual disabling in step with every later change to either
        // box's checked state.
        cbTollRoad.setOnCheckedChangeListener((buttonView, isChecked) -> cbOffRoad.setEnabled(!isChecked));

        cbOffRoad.setOnCheckedChangeListener((buttonView, isChecked) -> cbTollRoad.setEnabled(!isChecked));

        builder.setTitle(getString(AppResources.StringResources.main_hos_time_remaining));
        AlertDialog dialog = builder.create();
        // The custom view is added with zero spacing so the gauges fill the dialog body.
        dialog.setView(view, 0, 0, 0, 0);
        return dialog;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(VbusStatus status) {
    }

    /**
     * Asks for confirmation before switching between on-road and off-road. The title and message
     * are chosen from the current state, so when off-road is true the prompt offers going on-road.
     */
    private void toggleOffRoad() {
        String titleStr = getString(
                isOffRoad ? AppResources.StringResources.on_road : AppResources.StringResources.scd_off_road);
        String bodyStr = getString(isOffRoad ? AppResources.StringResources.on_road_confirmation_message
                : AppResources.StringResources.off_road_confirmation_message);

        final ConfirmDialog d = ConfirmDialog.newInstance(titleStr, bodyStr, null);
        d.setListener(new ConfirmDialog.ConfirmDialogListener() {
            @Override
            public void onPositiveClick(DialogFragment dialog) {
                VbusData vbusData = EventBus.getDefault().getStickyEvent(VbusDataHolder.class).getVbusData();

                // When currently off-road, an OnRoadEvent is logged to end it. Otherwise an
                // OffRoadEvent starts it, each stamped with the current time and vehicle data.
                if (isOffRoad) {
                    new OnRoadEvent(getUserSession(), vbusData, DateTime.now()).logDriverEvent();
                } else {
                    new OffRoadEvent(getUserSession(), vbusData, DateTime.now()).logDriverEvent();
                }

                // The new value is stored first and then read back, so the field mirrors what was
                // saved. setChecked then fires the change listener, which disables the toll-road
                // box.
                getUserPreferences().setOffRoad(!isOffRoad);
                isOffRoad = getUserPreferences().getOffRoad();
                cbOffRoad.setChecked(isOffRoad);
            }

            @Override
            public void onNegativeClick(DialogFragment dialog) {

            }

            @Override
            public void onNeutralClick(DialogFragment dialog) {

            }
        });

        d.show(getFragmentManager(), "OffOnRoadConfirmation");
    }

    /**
     * Works the same way as toggleOffRoad for toll-road state. The title stays the same and only
     * the message depends on whether a toll segment is being started or ended.
     */
    private void toggleTollRoad() {
        String titleStr = getString(AppResources.StringResources.toll_road);
        String bodyStr = getString(isTollRoad ? AppResources.StringResources.end_toll_road_confirmation_message
                : AppResources.StringResources.start_toll_road_confirmation_message);

        final ConfirmDialog d = ConfirmDialog.newInstance(titleStr, bodyStr, null);
        d.setListener(new ConfirmDialog.ConfirmDialogListener() {
            @Override
            public void onPositiveClick(DialogFragment dialog) {
                VbusData vbusData = EventBus.getDefault().getStickyEvent(VbusDataHolder.class).getVbusData();

                // When on a toll road an EndTollRoadEvent is logged, otherwise a
                // StartTollRoadEvent is.
                if (isTollRoad) {
                    new EndTollRoadEvent(getUserSession(), vbusData, DateTime.now()).logDriverEvent();
                } else {
                    new StartTollRoadEvent(getUserSession(), vbusData, DateTime.now()).logDriverEvent();
                }

                // Same store-then-reload order as off-road. The checkbox update re-enables or
                // disables the off-road box through its change listener.
                getUserPreferences().setTollRoad(!isTollRoad);
                isTollRoad = getUserPreferences().getTollRoad();
                cbTollRoad.setChecked(isTollRoad);
            }

            @Override
            public void onNegativeClick(DialogFragment dialog) {

            }

            @Override
            public void onNeutralClick(DialogFragment dialog) {

            }
        });

        d.show(getFragmentManager(), "TollRoadConfirmation");
    }

    @Override
    public void onStart() {

        super.onStart();
        // getDialog can be null, for example when the fragment is not shown as a dialog, so the
        // buttons are touched only when it exists.
        AlertDialog alertDialog = (AlertDialog) getDialog();
        if (alertDialog != null) {
            // Setting the listener on the button itself replaces the builder's default dismiss
            // behaviour. Choosing a co-driver therefore opens ChooseDriverDialog on top and leaves
            // this dialog showing.
            alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL)
                    .setOnClickListener(view -> ChooseDriverDialog.newInstance(true)
                            .show(getFragmentManager(), "SwitchDriver"));
        }
    }

    @Override
    public void onTick() {

        super.onTick();
        IDriverDaily driverDaily;
        DateTime now = DateTime.now();

        // Every gauge is computed from the same instant and daily log, so all four stay consistent
        // within one tick.
        driverDaily = getHosAlgorithm().getDriverDaily(now); // Using today

        TriSpan cycle = getHosAlgorithm().getCycleDutySpan(now, driverDaily);
        updateProgress(cycleAP, cycle.limit, cycle.left, "", false);

        TriSpan shift = getHosAlgorithm().getShiftElapsedSpan(now, driverDaily);
        // Each inner gauge is capped by the ones around it. For example, with 5h of cycle left and
        // 8h of shift left, the shift gauge shows 5h.
        updateProgress(shiftAP, TimeUtils.shorterOf(cycle.limit, shift.limit),
                TimeUtils.shorterOf(cycle.left, shift.left), "", false);

        TriSpan drive = getHosAlgorithm().getShiftDriveSpan(now, driverDaily);
        // Continuing the example, with 3h of drive left the drive gauge shows the shortest of 5h,
        // 8h and 3h, which is 3h.
        updateProgress(driveAP, TimeUtils.shorterOf(cycle.limit, shift.limit, drive.limit),
                TimeUtils.shorterOf(cycle.left, shift.left, drive.left), "", false);

        EventType statusEventType = getHosContainer().getAlgorithm().getLastHosDuty().getEventType();

        // The break gauge is put in state 0 while the last duty status is off duty, sleeper or
        // waiting at site, and in state 1 for any other status.
        boolean enabled = !(
                // OFF_DUTY status
                statusEventType == EventType.OffDuty ||
                        statusEventType == EventType.Sleeper ||
                        statusEventType == EventType.WaitingAtSite);

        // The state is set on every tick even when the break gauge is hidden.
        breakAP.setState(enabled ? 1 : 0);

        if (isBreakRequired) {
            updateBreakTimer(now);
        }
    }

    /**
     * Chooses what the break gauge measures. If HosHistoryUtils reports the break as covered, it
     * shows the shift rest span with the "time left" caption. Otherwise it shows the time until a
     * break is due, with the "time till" caption.
     */
    private void updateBreakTimer(DateTime now) {
        TriSpan breakTime;
        ArcProgress ap;
        String bottomSubText;

        if (HosHistoryUtils.Companion.isBreakCovered(getHosContainer().getAlgorithm())) {
            breakTime = getHosAlgorithm().getShiftRestSpan(now);
            ap = breakAP;
            bottomSubText = getResources().getString(AppResources.StringResources.apc_break_time_left_bottom_sub_text);
        } else {
            breakTime = getHosAlgorithm().calcBreakTime(now);
            ap = breakAP;
            bottomSubText = getResources().getString(
                    AppResources.StringResources.apc_break_time_till_bottom_sub_text);
        }

        // The remaining time is clamped at zero, so an overdue value of minus 10 minutes is drawn
        // as 0 rather than as a negative arc.
        updateProgress(ap, breakTime.limit, TimeUtils.longerOf(breakTime.left, Duration.ZERO),
                bottomSubText, false);
    }

}
