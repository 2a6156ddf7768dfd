/*
 * Uncertified-logs dialog built from the parent's default arguments and retained across
 * configuration changes; it finishes its hosting activity once dismissed.
 */
package com.solnonia.hos_integration.dialogs;

import android.content.DialogInterface;
import android.os.Bundle;

import com.solnonia.drivertraq.dialogs.UncertifiedLogsDialog;

public class HosUncertifiedLogsDialog extends UncertifiedLogsDialog {

    public static HosUncertifiedLogsDialog newHosInstance() {
        Bundle arguments = UncertifiedLogsDialog.newInstance().getArguments();
        HosUncertifiedLogsDialog dialog = new HosUncertifiedLogsDialog();
        dialog.setArguments(arguments);
        // setRetainInstance keeps this fragment object when the activity is recreated, so it is
        // not rebuilt from its arguments.
        dialog.setRetainInstance(true);
        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        if (getActivity() != null) {
            getActivity().finish();
        }
    }
}
