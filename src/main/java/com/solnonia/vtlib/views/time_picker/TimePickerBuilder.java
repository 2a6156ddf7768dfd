/*
 * Holds the settings that TimePickerView reads when it builds its pickers, as package-private
 * fields the view reads directly. Each setter stores a value and returns this for chaining. build
 * passes the builder itself to the view, which reads the fields when its content is first made.
 * The styling setters store nothing.
 */
package com.solnonia.vtlib.views.time_picker;

import android.content.Context;

import java.util.Calendar;

/**
 * Collects a picker's settings and builds a {@link TimePickerView}. The view draws with the
 * framework's DatePicker and TimePicker, which take their text size, colours, dividers, spacing and
 * wheel behaviour from the theme; those settings are accepted for the callers and not applied.
 */
public class TimePickerBuilder {
    final Context context;
    /**
     * May be null; returnData then does nothing.
     */
    final OnTimeSelectListener selectListener;
    /**
     * 0 means no custom layout.
     */
    int layoutRes;
    TimePickerLayoutListener layoutListener;
    TimePickerDialogListener dismissListener;
    /** year, month, day, hour, minute, second; the default shows hour and minute only. */
    boolean[] type = {false, false, false, true, true, false};
    /**
     * Initial date; null means the view uses the current time when the content is made.
     */
    Calendar date;
    /**
     * Either bound may be null; each one is applied to the date picker on its own.
     */
    Calendar startDate;
    Calendar endDate;
    /**
     * -1 means the hour comes from the date or the current time; setHour(9) with no minute shows
     * 09 with the current minute.
     */
    int hour = -1;
    int minute = -1;
    /**
     * Copied into the view when the view is built.
     */
    boolean outSideCancelable = true;

    public TimePickerBuilder(Context context) {
        this(context, null);
    }

    public TimePickerBuilder(Context context, OnTimeSelectListener listener) {
        this.context = context;
        this.selectListener = listener;
    }

    public TimePickerBuilder setLayoutRes(int res, TimePickerLayoutListener listener) {
        layoutRes = res;
        layoutListener = listener;
        return this;
    }

    public TimePickerBuilder setOnDismissListener(TimePickerDialogListener listener) {
        dismissListener = listener;
        return this;
    }

    /**
     * The array is stored as given, not copied; the view reads indexes 0 to 4, so it needs at
     * least five entries.
     */
    public TimePickerBuilder setType(boolean[] type) {
        this.type = type;
        return this;
    }

    public TimePickerBuilder setHour(int hour) {
        this.hour = hour;
        return this;
    }

    public TimePickerBuilder setMinute(int minute) {
        this.minute = minute;
        return this;
    }

    public TimePickerBuilder setDate(Calendar date) {
        this.date = date;
        return this;
    }

    /**
     * Both bounds replace any earlier ones, null included.
     */
    public TimePickerBuilder setRangDate(Calendar startDate, Calendar endDate) {
        this.startDate = startDate;
        this.endDate = endDate;
        return this;
    }

    public TimePickerBuilder setOutSideCancelable(boolean cancelable) {
        outSideCancelable = cancelable;
        return this;
    }

    public TimePickerBuilder setContentTextSize(int size) {
        return this;
    }

    public TimePickerBuilder setLineSpacingMultiplier(float multiplier) {
        return this;
    }

    public TimePickerBuilder setCyclic(boolean cyclic) {
        return this;
    }

    public TimePickerBuilder setDividerColor(int color) {
        return this;
    }

    public TimePickerBuilder setTextColorOut(int color) {
        return this;
    }

    public TimePickerBuilder setTextColorCenter(int color) {
        return this;
    }

    public TimePickerBuilder setLabel(String year, String month, String day, String hours, String mins, String seconds) {
        return this;
    }

    public TimePickerBuilder setItemsVisibleCount(int count) {
        return this;
    }

    public TimePickerBuilder setSelectedIndex(int index) {
        return this;
    }

    /**
     * Each build makes a new view that shares this builder, so setter calls made later change what
     * an unshown view will build.
     */
    public TimePickerView build() {
        return new TimePickerView(this);
    }
}
