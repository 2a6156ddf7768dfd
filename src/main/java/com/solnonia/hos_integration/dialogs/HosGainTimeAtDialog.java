/*
 * Gain-time dialog that takes no arguments and finishes its hosting activity when dismissed, so
 * the screen ends with the dialog.
 */
package com.solnonia.hos_integration.dialogs;

import android.content.DialogInterface;

import com.solnonia.drivertraq.dialogs.GainTimeDialog;

public class HosGainTimeAtDialog extends GainTimeDialog {
    public static final String HOS_GAIN_TIME_AT_DIALOG_TAG = "GainTimeAtDialog";

    public static HosGainTimeAtDialog newInstance() {
        return new HosGainTimeAtDialog();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // Skipped when the fragment is no longer attached.
        if (getActivity() != null) {
            getActivity().finish();
        }
    }
}
