/*
 * Shows a one-button error alert whose title and message come from the fragment arguments.
 */
package com.solnonia.vtlib.dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import com.solnonia.vtlib.R;

public class ErrorDialog extends DialogFragment {

    public static ErrorDialog newInstance(String errorMessage) {
        return newInstance(null, errorMessage);
    }

    /**
     * A null title is stored as it is and replaced in onCreateDialog by the generic error string.
     */
    public static ErrorDialog newInstance(String title, String errorMessage) {

        Bundle args = new Bundle();
        args.putString("errorTitle", title);
        args.putString("errorMessage", errorMessage);

        ErrorDialog dialog = new ErrorDialog();
        dialog.setArguments(args);

        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        String title = getArguments().getString("errorTitle");
        String message = getArguments().getString("errorMessage");
        // The OK button only cancels the dialog and reports nothing back. Back-press and outside
        // touches keep the AlertDialog default of cancelling.
        AlertDialog errorDialog = new AlertDialog.Builder(getActivity(),
                R.style.AppBaseTheme_Dialog_HosRecap).setTitle((title == null) ? getString(R.string.error) : title)
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    dialog.cancel();
                })
                .setMessage(message)
                .create();
        return errorDialog;
    }
}
