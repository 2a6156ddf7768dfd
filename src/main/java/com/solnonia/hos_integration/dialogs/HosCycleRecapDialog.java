/*
 * Recap dialog created without arguments; dismissing it also finishes the hosting activity, so
 * closing the recap closes the screen behind it.
 */
package com.solnonia.hos_integration.dialogs;

import android.content.DialogInterface;

import com.solnonia.drivertraq.dialogs.HosRecapDialog;

public class HosCycleRecapDialog extends HosRecapDialog {

    public static final String HOS_CYCLE_RECAP_DIALOG_TAG = "HOS_CYCLE_RECAP_DIALOG_TAG";

    public static HosCycleRecapDialog newInstance() {
        return new HosCycleRecapDialog();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // A detached fragment has no activity left to finish.
        if (getActivity() != null) {
            getActivity().finish();
        }
    }
}
