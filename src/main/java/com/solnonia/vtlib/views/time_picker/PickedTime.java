package com.solnonia.vtlib.views.time_picker;

/** The hour (0-23) and minute a time picker shows. */
public class PickedTime {
    public final int hour;
    public final int minute;

    public PickedTime(int hour, int minute) {
        this.hour = hour;
        this.minute = minute;
    }
}
