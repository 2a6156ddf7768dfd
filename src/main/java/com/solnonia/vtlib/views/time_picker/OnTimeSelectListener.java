package com.solnonia.vtlib.views.time_picker;

import android.view.View;

import java.util.Date;

/** Receives the picked date and the view the picker was shown for. */
public interface OnTimeSelectListener {
    void onTimeSelect(Date date, View v);
}
