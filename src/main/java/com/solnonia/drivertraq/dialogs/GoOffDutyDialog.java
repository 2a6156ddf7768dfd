/*
 * Asks the user to confirm going off duty, with both buttons routed to onClick. Confirming calls
 * the hosting activity's GoOffDutyListener; cancelling shows a toast. Either way the button code
 * is passed to any target fragment and the dialog is cancelled.
 */
package com.solnonia.drivertraq.dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import com.solnonia.vtlib.AppResources;

public class GoOffDutyDialog extends DialogFragment implements DialogInterface.OnClickListener {

    /**
     * Implemented by the hosting activity to react when the user confirms.
     */
    public interface GoOffDutyListener {
        void onGoOffDutyConfirmed(DialogFragment dialog);
    }

    public static GoOffDutyDialog newInstance() {
        GoOffDutyDialog dialog = new GoOffDutyDialog();
        Bundle args = new Bundle();
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder
                .setTitle(getString(AppResources.StringResources.go_off_duty))
                .setMessage(getString(AppResources.StringResources.confirm_go_off_duty))
                .setPositiveButton(AppResources.StringResources.certify_now, this)
                .setNegativeButton(getString(AppResources.StringResources.cancel), this);

        return builder.create();
    }

    @Override
    public void onClick(DialogInterface dialog, int i) {
        switch (i) {
            case Dialog.BUTTON_POSITIVE:
                // An activity that does not implement the listener gets no callback, though the
                // target fragment is still notified below.
                if (getActivity() instanceof GoOffDutyListener) {
                    ((GoOffDutyListener)getActivity()).onGoOffDutyConfirmed(this);
                }
                break;
            case Dialog.BUTTON_NEGATIVE:
                Toast.makeText(getActivity(), getString(AppResources.StringResources.user_canceled), Toast.LENGTH_SHORT).show();
                break;
        }

        // The raw button constant is passed as the result code: BUTTON_POSITIVE is -1, which
        // equals Activity.RESULT_OK, and BUTTON_NEGATIVE is -2.
        if (getTargetFragment() != null) {
            Intent intent = new Intent();
            getTargetFragment().onActivityResult(getTargetRequestCode(), i, intent);
        }

        // Cancelling closes the dialog after all callbacks have run.
        dialog.cancel();
    }
}
