package com.solnonia.vtlib.views.time_picker;

import android.view.View;

/** Called with the inflated custom layout, so the caller can wire its buttons. */
public interface TimePickerLayoutListener {
    void customLayout(View v);
}
