/*
 * Builds a dialog that adds a new remark to a driver log day, or edits an existing entry when a
 * history id is given. onCreateDialog resolves the day and the optional entry from the arguments
 * and draws the day in the grid. It seeds the shared startTime field, which the grid handle
 * callback, the time picker and the display text all read and update. onStart wires the OK button
 * once the dialog is shown, so validation can keep it open. saveRemark then either replaces the
 * existing entry or logs a new event, notifies the target fragment and dismisses.
 */
package com.solnonia.drivertraq.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solnonia.drivertraq.grid.GridView;
import com.solnonia.hos.duration.TimeUtils;
import com.solnonia.model.IDriverDaily;
import com.solnonia.model.IDriverHos;
import com.solnonia.model.impl.EventType;
import com.solnonia.vtlib.AppResources;
import com.solnonia.vtlib.dialogs.ConfirmDialog;
import com.solnonia.vtlib.events.VbusDataHolder;
import com.solnonia.vtlib.history.DriverHistoryEditor;
import com.solnonia.vtlib.driverevents.DriverEvent;
import com.solnonia.vtlib.driverevents.FmcsaDrivingRulesEvent;
import com.solnonia.vtlib.model.impl.DriverHistory;
import com.solnonia.vtlib.model.impl.VbusData;
import com.solnonia.vtlib.services.gps.GpsLocation;
import com.solnonia.vtlib.services.gps.GpsLocationInfo;
import com.solnonia.vtlib.util.DeviceUtils;
import com.solnonia.vtlib.views.time_picker.PickedTime;
import com.solnonia.vtlib.views.time_picker.TimePickerBuilder;
import com.solnonia.vtlib.views.time_picker.TimePickerLayoutListener;
import com.solnonia.vtlib.views.time_picker.TimePickerView;

import org.greenrobot.eventbus.EventBus;
import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.LocalDate;

public class AddRemarkDialog extends BaseDialogFragment implements GridView.GridViewListener {
    private IDriverHos history;
    /**
     * -1 marks "no existing entry": onCreateDialog then leaves history null and the save path logs
     * a new event instead of replacing one.
     */
    private long historyId = -1;
    private EditText locationText;
    private EditText remarkText;
    private LinearLayout locationLayout;
    private TextView timeText;
    private DateTime startTime;
    private ImageView locationIcon;
    private GridView gridView;
    private TextView noteWarning;
    private TextView locationWarning;
    /**
     * End of the grid's handle range, placed this many milliseconds (24 h = 86,400,000) after
     * startTime.
     */
    private int durationMillis = 24 * 3600 * 1000;
    /**
     * Last location string found by resolveLocation; saveRemark falls back to it when the location
     * field is left empty.
     */
    private String location;
    private TimePickerView timePicker;
    private LocalDate logDate;

    /**
     * A null logDate is stored as an empty string, which onCreateDialog reads as "use the log date
     * of the current moment"; pass -1 as historyId to create a new remark.
     */
    public static AddRemarkDialog newInstance(LocalDate logDate, long historyId) {
        Bundle args = new Bundle();
        AddRemarkDialog fragment = new AddRemarkDialog();
        args.putSerializable("Log Date", logDate == null ? "" : logDate.toString());
        args.putLong("History_ID", historyId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View dialogView = getActivity().getLayoutInflater().inflate(AppResources.Layout.dialog_driver_options_add_remark, null);

        String logDateStr = getArguments().getString("Log Date");
        historyId = getArguments().getLong("History_ID");

        if (historyId != -1) {
            history = getHosAlgorithm().getDriverHosById(historyId);
        } else {
            history = null;
        }

        // The HOS algorithm maps now to its log date, so the default day follows its day
        // boundaries rather than the calendar date.
        logDate = TextUtils.isEmpty(logDateStr) ? getUserSession().getHosAlgorithm().toLogDate(DateTime.now()) : LocalDate.parse(logDateStr);

        IDriverDaily driverDaily = getHosAlgorithm().getDailyForDate(logDate);

        locationText = (EditText) dialogView.findViewById(AppResources.ViewIds.driverOptionRemarkLocationEt);
        remarkText = (EditText) dialogView.findViewById(AppResources.ViewIds.driverOptionRemarkTextEt);
        locationLayout = (LinearLayout) dialogView.findViewById(AppResources.ViewIds.driverOptionRemarkLocationLl);

        // In edit mode the fields are prefilled and the cursor goes to the end of the location
        // text.
        if (history != null) {
            locationText.setText(history.getLocation());
            remarkText.setText(history.getNote());
            locationText.setSelection(locationText.getText().length());
        }
        locationIcon = (ImageView) dialogView.findViewById(AppResources.ViewIds.location_icon);
        gridView = (GridView) dialogView.findViewById(AppResources.ViewIds.gridView);
        noteWarning = (TextView) dialogView.findViewById(AppResources.ViewIds.noteWarningTv);
        locationWarning = (TextView) dialogView.findViewById(AppResources.ViewIds.startLocationWarningTv);
        gridView.setGridViewListener(this);
        timeText = (TextView) dialogView.findViewById(AppResources.ViewIds.time_value);
        gridView.setDaily(driverDaily).invalidate();
        gridView.setShowOnlyOneHandle(true);
        gridView.setShowHandles(true);


        // The watcher drives the visibility of locationWarning, which hasWarning checks before any
        // save.
        locationText.addTextChangedListener(DeviceUtils.createWarningWatcher(locationWarning, locationText, AppResources.DrawableIds.border_raduis_4c5c6a));


        // Default time: halfway through the elapsed part of today, or 12 hours after the start of a past day
        if (driverDaily.isCurrentLog()){
            // Example: day started 00:00 and it is now 10:00, so half is 5 h and startTime becomes
            // 05:00; the int cast is safe because the elapsed part of a day stays far below
            // Integer.MAX_VALUE milliseconds.
            long halfDurationInMillis = (DateTime.now().getMillis()-driverDaily.getStartDateTime().getMillis())/2;
            startTime = driverDaily.getStartDateTime().plusMillis((int)halfDurationInMillis);
        }else{
            startTime = driverDaily.getStartDateTime().plusHours(12);
        }

        // An existing entry's own time overrides either default.
        if (history != null) {
            startTime = history.getEventTime();
        }

        // One handle sits at startTime and the range runs durationMillis beyond it; later grid
        // drags come back through onRangeChanged.
        gridView.setHandles(true, TimeUtils.parseIsoDateTime(startTime), startTime.plusMillis(durationMillis));
        timeText.setText(formatTime(startTime.getHourOfDay(), startTime.getMinuteOfHour()));

        // The lambda reads startTime at click time, so the picker always opens on the latest
        // chosen time.
        timeText.setOnClickListener(v -> showTimePicker(startTime.getHourOfDay(), startTime.getMinuteOfHour()));

        remarkText.addTextChangedListener(DeviceUtils.createWarningWatcher(noteWarning, remarkText, AppResources.DrawableIds.create_event_normal_background));


        // The small location dialog stays up while resolveLocation looks for a fix; it is closed
        // either by that lookup or by its cancel button.
        locationIcon.setOnClickListener(view -> {
            View createdialog = getActivity().getLayoutInflater().inflate(AppResources.Layout.create_event_location_dialog, null);
            View cancelButton = createdialog.findViewById(AppResources.ViewIds.cancel);

            Dialog alert = new AlertDialog.Builder(getActivity(), AppResources.Style.AppTheme_Dialog_Large)
                    .setView(createdialog).create();

            cancelButton.setOnClickListener(v1 -> alert.dismiss());

            alert.show();
            resolveLocation(alert);
        });

        String dlgTitle = getActivity().getResources().getString(AppResources.StringResources.add_remark);

        if (history != null ) {
            dlgTitle = "Edit Remark";
        }

        TextView dlgWarningTextView = DeviceUtils.createTitleView(getActivity(), AppResources.ColorIds.title_bar_text_color,
                AppResources.ColorIds.title_bar_color, dlgTitle, 17);

        AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(getActivity());

        // OK gets a null listener here because the real handler is installed in onStart, where it
        // can return without closing the dialog.
        dlgBuilder.setCustomTitle(dlgWarningTextView).setView(dialogView)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, null);

        return dlgBuilder.create();
    }

    /**
     * Cursor goes to the end of the text, or to 0 for an empty or null location; closing the
     * location dialog here ends the lookup.
     */
    private void setLocationText(Dialog alert, String location) {
        locationText.setText(location);
        locationText.setSelection(!TextUtils.isEmpty(location) ? location.length() : 0);
        alert.dismiss();
    }

    /**
     * Tries GpsLocation first, then GpsLocationInfo, storing the result in the location field. If
     * both are empty it retries once after 5000 ms.
     */
    private void resolveLocation(final Dialog alert) {
        GpsLocation gpsLocation = getAppState().getGpsLocation();
        location = gpsLocation.getLocationString(false);
        if (!TextUtils.isEmpty(location)) {
            setLocationText(alert, location);
        } else {
            GpsLocationInfo gpsLocationInfo = getAppState().getGpsLocationInfo();
            location = gpsLocationInfo.getLocationString(false);
            if (!TextUtils.isEmpty(location)) {
                setLocationText(alert, location);
            } else {
                // No location known yet; try again after 5 seconds
                locationIcon.postDelayed(new Runnable() {
                    public void run() {
                        GpsLocation gpsLocation = getAppState().getGpsLocation();
                        location = gpsLocation.getLocationString(false);
                        if (TextUtils.isEmpty(location)) {
                            GpsLocationInfo gpsLocationInfo = getAppState().getGpsLocationInfo();
                            location = gpsLocationInfo.getLocationString(false);
                        }
                        // Called even if the retry still found nothing, so the location dialog
                        // always closes after the single retry, possibly leaving the text empty.
                        setLocationText(alert, location);
                    }
                }, 5000);
            }
        }
    }

    /**
     * The picker is kept in a field because timePickerListener reads its picked value and
     * dismisses it; it is non-cyclic and preset to the given hour and minute.
     */
    private void showTimePicker(int selectedHour, int selectedMinute) {
        timePicker = new TimePickerBuilder(getActivity())
                .setLayoutRes(AppResources.Layout.pickerview_custom_time, timePickerListener)
                .setContentTextSize(18)
                .setLineSpacingMultiplier(2f)
                .setCyclic(false)
                .setDividerColor(getResources().getColor(AppResources.ColorIds.list_view_divider))
                .setTextColorOut(getResources().getColor(AppResources.ColorIds.dvir_afb9c2_day_7a8b99_night))
                .setTextColorCenter(getResources().getColor(AppResources.ColorIds.dvir_4c5c6c_day_afb9c2_night))
                .setHour(selectedHour)
                .setMinute(selectedMinute)
                .build();

        timePicker.show();
    }

    /**
     * Supplies the picker's custom buttons: submit moves startTime to the picked time, and cancel
     * only closes the picker.
     */
    TimePickerLayoutListener timePickerListener = new TimePickerLayoutListener() {
        public void customLayout(View customView) {

            TextView cancelTv = (TextView) customView.findViewById(AppResources.ViewIds.iv_cancel);
            TextView submitTv = (TextView) customView.findViewById(AppResources.ViewIds.tv_finish);

            submitTv.setOnClickListener(view -> {
                PickedTime selectedTime = timePicker.getPickedTime();

                // Keeps startTime's date and replaces only hour and minute, with seconds and
                // millis zeroed.
                startTime = startTime.withTime(selectedTime.hour, selectedTime.minute, 0, 0);

                // The picked time and the grid's current end time go through TimeUtils.earlierOf
                // before the handles are moved.
                startTime = TimeUtils.earlierOf(gridView.getEndTime(), startTime);
                gridView.setHandles(true, TimeUtils.parseIsoDateTime(startTime), startTime.plusMillis(durationMillis));
                timeText.setText(formatTime(startTime.getHourOfDay(), startTime.getMinuteOfHour()));
                timePicker.dismiss();
            });

            cancelTv.setOnClickListener(view -> timePicker.dismiss());
        }
    };

    /**
     * Save is blocked while either the location or the note warning is showing.
     */
    private boolean hasWarning(){
        return (locationWarning.getVisibility()== View.VISIBLE || noteWarning.getVisibility() == View.VISIBLE);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // DialogFragment shows its dialog in super.onStart, so the buttons exist only after that
        // call; getDialog can be null when no dialog was created.
        final AlertDialog d = (AlertDialog) getDialog();
        if(d != null)
        {
            Button positive = d.getButton(Dialog.BUTTON_POSITIVE);
            Button negative = d.getButton(Dialog.BUTTON_NEGATIVE);
            // Replacing the button's own click listener stops AlertDialog from closing itself, so
            // the dialog only closes through saveRemark or an explicit dismiss.
            positive.setOnClickListener(view -> {
                if (hasWarning()){
                    return;
                }
                String location = locationText.getText().toString().trim();
                String remark = remarkText.getText().toString().trim();
                // Only the exact trimmed, case-sensitive text "FMCSA driving rules" asks for
                // confirmation; if it is declined or the neutral button is pressed, nothing is
                // saved and this dialog stays open.
                if (!TextUtils.isEmpty(remark) && remark.equals("FMCSA driving rules")) {
                    ConfirmDialog confirmDialog = ConfirmDialog.newInstance("FMCSA Driving Rules", "Confirm FMCSA driving rules in log", null);
                    confirmDialog.setListener(new ConfirmDialog.ConfirmDialogListener() {
                        public void onPositiveClick(DialogFragment dlg) {
                            saveRemark(remark, location, true);
                        }

                        @Override
                        public void onNegativeClick(DialogFragment dlg) {

                        }

                        @Override
                        public void onNeutralClick(DialogFragment dlg) {

                        }
                    });
                    confirmDialog.show(getFragmentManager(), "ConfirmationDialog");
                } else {
                    saveRemark(remark, location, false);
                }

            });
            // Goes through the overridden dismiss so the keyboard is hidden first.
            negative.setOnClickListener(view -> {
                dismiss();
            });
        }
    }

    /**
     * In edit mode this copies the entry as a driver-edited Remark at startTime, with odometer,
     * engine hours and GPS distance zeroed. A new remark needs a sticky VbusDataHolder already
     * posted on the default EventBus for its vehicle data.
     */
    private void saveRemark(String remark, String location, boolean isFmcsaRemark) {
        if (TextUtils.isEmpty(location)) {
            location = this.location;
        }
        if (history != null) {
            String note = isFmcsaRemark? "FMCSA driving rules":remark;
            DriverHistory.Builder builder =
                    new DriverHistory.Builder(history)
                            .setEventTime(startTime)
                            .setEventType(EventType.Remark)
                            .setDriverEdited(true)
                            .setLocation(location)
                            .setNote(note)
                            .setOdometerKm(0.0)
                            .setEngineHours(Duration.ZERO)
                            .setDistanceLastGpsKm(0.0);
            new DriverHistoryEditor(getUserSession()).replaceHistory(builder.build());
        } else {
            VbusData vbusData = EventBus.getDefault().getStickyEvent(VbusDataHolder.class).getVbusData();
            // New events get an empty string rather than null when no location was typed or found.
            String finalLocation = location == null ? "" : location;
            if (isFmcsaRemark) {
                new FmcsaDrivingRulesEvent(getUserSession(),vbusData, finalLocation, startTime, 0.0).logDriverEvent();
            } else {
                new DriverEvent(getUserSession(), vbusData, remark, finalLocation, startTime, 0.0).logDriverEvent();
            }
        }

        // The target fragment always receives RESULT_OK with an empty intent.
        if (getTargetFragment() != null) {
            Intent intent = new Intent();
            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
        }
        dismiss();
    }

    /**
     * Examples: (0,5) gives "12:05 AM", (12,0) gives "12:00 PM", (13,30) gives "1:30 PM".
     */
    private String formatTime(int hours, int minutes) {
        String mins = (minutes < 10) ? "0" + minutes : minutes + "";
        int displayHours = hours % 12 == 0 ? 12 : hours % 12;
        if (hours >= 12)
            return (displayHours + ":" + mins + " PM");
        return (displayHours + ":" + mins + " AM");
    }

    /**
     * A grid handle drag moves startTime; the end time of the range is ignored.
     */
    @Override
    public void onRangeChanged(boolean withHandles, DateTime startTime, DateTime endTime, boolean quiet) {
        this.startTime = startTime;
        timeText.setText(formatTime(this.startTime.getHourOfDay(), this.startTime.getMinuteOfHour()));
    }

    /**
     * The keyboard is hidden via locationText before the dialog goes away.
     */
    @Override
    public void dismiss() {
        DeviceUtils.hideKeyboard(locationText);
        super.dismiss();
    }

    /**
     * The grid is used only for its range handles, so no log entry is ever reported as selected
     * and selection events are ignored.
     */
    @Override
    public IDriverHos getSelectedHos() {
        return null;
    }

    @Override
    public boolean isSelected(IDriverHos hos) {
        return false;
    }

    @Override
    public void onHosSelected(IDriverHos hos) {

    }
}
