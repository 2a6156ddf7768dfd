/*
 * Time-remaining clocks dialog created with its is_lock argument off; dismissing it also finishes
 * the hosting activity.
 */
package com.solnonia.hos_integration.dialogs;

import android.content.DialogInterface;
import android.os.Bundle;

import com.solnonia.drivertraq.dialogs.TimeRemainingClocksDialog;

public class HosTimeRemainingClocksDialog extends TimeRemainingClocksDialog {

    public static final String HOS_TIME_REMAINING_DIALOG_TAG = "TimeRemainingDialog";

    public static HosTimeRemainingClocksDialog newInstance() {
        Bundle arguments = new Bundle();
        // This is the only argument set, and is_lock is false for every instance built by this
        // factory.
        arguments.putBoolean("is_lock", false);
        HosTimeRemainingClocksDialog dialog = new HosTimeRemainingClocksDialog();
        dialog.setArguments(arguments);
        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // No finish when the fragment is already detached.
        if (getActivity() != null) {
            getActivity().finish();
        }
    }
}
