/*
 * Shows a login-failure alert with Retry, which only cancels it and reports nothing back, and
 * Exit, which also finishes the host activity.
 */
package com.solnonia.vtlib.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import com.solnonia.vtlib.R;
import com.solnonia.vtlib.app.VtApplication;

public class LoginFailedDialog extends DialogFragment {

    private static String ARG_ERROR_MESSAGE = "errorMessage";

    public static LoginFailedDialog newInstance(String errorMessage) {

        Bundle args = new Bundle();
        args.putString(ARG_ERROR_MESSAGE, errorMessage);

        LoginFailedDialog dialog = new LoginFailedDialog();
        dialog.setArguments(args);

        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The title comes from the application instance. A message containing "detected" swaps it
        // for a fixed "Not Connected" title.
        String title = VtApplication.getInstance().getString(R.string.error_login_failed);
        String errorMessage = getArguments().getString(ARG_ERROR_MESSAGE);
        if (errorMessage != null && errorMessage.contains("detected"))
            title = "Not Connected";
        return new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(getArguments().getString(ARG_ERROR_MESSAGE, getString(R.string.error_occurred)))
                .setPositiveButton(R.string.retry, (dialog, which) -> {
                     dialog.cancel();
                })
                .setNegativeButton(R.string.exit, (dialog, which) -> {
                         dialog.cancel();
                         getActivity().finish();
                })
                .create();
    }

}
