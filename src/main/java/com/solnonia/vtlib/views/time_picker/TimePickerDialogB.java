package com.solnonia.vtlib.views.time_picker;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

/** The dialog a picker is shown in; cancelable on a touch outside only when the picker allows it. */
public class TimePickerDialogB extends Dialog {

    public TimePickerDialogB(Context context, View content, boolean outSideCancelable) {
        super(context);
        setContentView(content);
        setCanceledOnTouchOutside(outSideCancelable);
    }
}
