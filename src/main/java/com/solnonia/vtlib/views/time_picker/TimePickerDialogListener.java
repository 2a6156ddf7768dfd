package com.solnonia.vtlib.views.time_picker;

/** Called when a picker is dismissed. */
public interface TimePickerDialogListener {
    void onDismiss(BasePickerView picker);
}
