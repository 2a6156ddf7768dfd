/*
 * Builds a single dialog around the subclass's content view on the first show, reuses it after
 * that, and passes its dismissal on to dismissListener.
 */
package com.solnonia.vtlib.views.time_picker;

import android.content.Context;
import android.view.View;

/** Shows a picker's content in a dialog and reports its dismissal. */
public abstract class BasePickerView {
    protected final Context context;
    /**
     * Read only when the dialog is first built; changing it after the first show() has no effect.
     */
    protected boolean outSideCancelable = true;
    protected TimePickerDialogListener dismissListener;
    private TimePickerDialogB dialog;

    protected BasePickerView(Context context) {
        this.context = context;
    }

    protected abstract View getContentView();

    public void show() {
        if (dialog == null) {
            // getContentView is called here only once per picker.
            dialog = new TimePickerDialogB(context, getContentView(), outSideCancelable);
            dialog.setOnDismissListener(d -> {
                // The listener is read at dismiss time, so it can be set after show.
                if (dismissListener != null) dismissListener.onDismiss(this);
            });
        }
        dialog.show();
    }

    public void show(boolean withAnimation) {
        // withAnimation is ignored; this behaves like show().
        show();
    }

    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    public void dismiss() {
        if (dialog != null) dialog.dismiss();
    }
}
