/*
 * Builds its picker content once, when first needed, from the builder's settings, and reads the
 * chosen values back from the framework pickers. show, getPickedTime and returnData all go through
 * getContentView, so each works even before the dialog has been shown. A date picker is made only
 * when the type asks for a date part, and a time picker only for hour or minute. returnData merges
 * whichever pickers exist into a Calendar and passes it on together with the view given to
 * show(View).
 */
package com.solnonia.vtlib.views.time_picker;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import java.util.Calendar;

/**
 * A date and/or time picker in a dialog: the caller's custom layout (its buttons) above the
 * framework's DatePicker (when the type shows year, month or day) and TimePicker (24-hour).
 */
public class TimePickerView extends BasePickerView {
    private final TimePickerBuilder builder;
    /**
     * Null until getContentView runs; after that it stays the same for the life of this picker.
     */
    private LinearLayout content;
    private DatePicker datePicker;
    private TimePicker timePicker;
    /**
     * Null when plain show() was used.
     */
    private View shownFor;

    TimePickerView(TimePickerBuilder builder) {
        super(builder.context);
        this.builder = builder;
        this.outSideCancelable = builder.outSideCancelable;
        this.dismissListener = builder.dismissListener;
    }

    @Override
    protected View getContentView() {
        if (content != null) return content;
        content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        if (builder.layoutRes != 0) {
            // Inflated against content so its layout params resolve, but attached by hand because
            // attachToRoot is false.
            View custom = LayoutInflater.from(context).inflate(builder.layoutRes, content, false);
            content.addView(custom);
            // Called after the view is added, so the caller gets a view that is already in the
            // content.
            if (builder.layoutListener != null) builder.layoutListener.customLayout(custom);
        }
        // builder.date is only read here, never changed.
        Calendar date = builder.date != null ? builder.date : Calendar.getInstance();
        boolean[] type = builder.type;
        // Any of year, month or day shows the whole DatePicker; type[5], the seconds flag, is
        // never read.
        if (type[0] || type[1] || type[2]) {
            datePicker = new DatePicker(context);
            // Calendar.MONTH and the DatePicker month are both zero-based, so the value passes
            // straight through.
            datePicker.init(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH), null);
            // The range calendars become millisecond bounds.
            if (builder.startDate != null) datePicker.setMinDate(builder.startDate.getTimeInMillis());
            if (builder.endDate != null) datePicker.setMaxDate(builder.endDate.getTimeInMillis());
            content.addView(datePicker);
        }
        if (type[3] || type[4]) {
            timePicker = new TimePicker(context);
            timePicker.setIs24HourView(true);
            // An hour or minute set on the builder wins over the date; hour 9 with a date at 14:30
            // shows 09:30.
            timePicker.setHour(builder.hour >= 0 ? builder.hour : date.get(Calendar.HOUR_OF_DAY));
            timePicker.setMinute(builder.minute >= 0 ? builder.minute : date.get(Calendar.MINUTE));
            content.addView(timePicker);
        }
        return content;
    }

    /** Shows the picker for the given view, which {@link #returnData()} hands back to the listener. */
    public void show(View v) {
        shownFor = v;
        show();
    }

    public PickedTime getPickedTime() {
        // Builds the content if needed, so before show the initial values are returned.
        getContentView();
        // Without a time picker the result is 00:00.
        if (timePicker == null) return new PickedTime(0, 0);
        return new PickedTime(timePicker.getHour(), timePicker.getMinute());
    }

    /** Passes the picked date and time to the OnTimeSelectListener. */
    public void returnData() {
        if (builder.selectListener == null) return;
        getContentView();
        // A clone, so the builder's date stays as it was given; without a date, the current time
        // is used.
        Calendar c = builder.date != null ? (Calendar) builder.date.clone() : Calendar.getInstance();
        // The date picker, when present, replaces year, month and day.
        if (datePicker != null) c.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
        if (timePicker != null) {
            c.set(Calendar.HOUR_OF_DAY, timePicker.getHour());
            c.set(Calendar.MINUTE, timePicker.getMinute());
        }
        // Seconds and milliseconds are zeroed; picking 14:30 gives 14:30:00.000.
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        // shownFor is the view given to show(View), or null.
        builder.selectListener.onTimeSelect(c.getTime(), shownFor);
    }
}
