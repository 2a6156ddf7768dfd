/*
 * Builds a non-cancelable confirmation dialog with two buttons and an optional third, and reports
 * which button was pressed. The static factories put every text and a caller-supplied extras
 * bundle into the fragment arguments, and onCreateDialog reads them back with default labels.
 * onClick delivers the result to a target fragment as an onActivityResult call carrying the
 * extras. Without a target fragment it goes to a ConfirmDialogListener set through setListener or
 * implemented by the activity. The instance is retained across configuration changes, which keeps
 * the listener field alive and pairs with onDestroyView clearing the dismiss message.
 */
package com.solnonia.vtlib.dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;

import com.solnonia.vtlib.R;

public class ConfirmDialog extends DialogFragment implements DialogInterface
        .OnClickListener {

    /**
     * Not stored in the arguments, so it exists only on this instance. Retaining the instance
     * keeps it across configuration changes, but a freshly recreated fragment has none and falls
     * back to the activity.
     */
    private ConfirmDialogListener listener;

    /**
     * Null button texts become the default Yes and No labels, and no neutral button is shown.
     */
    public static ConfirmDialog newInstance(String title, String message, Bundle extras) {
        return newInstance(title, message, null, null, null, extras);
    }

    public static ConfirmDialog newInstance(String title, String message, String positiveButtonText, String
            negativeButtonText, Bundle extras) {
        return newInstance(title, message, positiveButtonText, null, negativeButtonText, extras);
    }

    public static ConfirmDialog newInstance(String title, String message, String positiveButtonText,
                                            String neutralButtonText, String negativeButtonText, Bundle extras) {

        Bundle args = createArguments(title, message, positiveButtonText, neutralButtonText, negativeButtonText,
                extras);

        ConfirmDialog dialog = new ConfirmDialog();
        dialog.setArguments(args);
        // Retaining the instance keeps the listener field, and it pairs with the dismiss-message
        // clearing in onDestroyView.
        dialog.setRetainInstance(true);
        return dialog;
    }

    private static Bundle createArguments(String title, String message, String positiveButtonText, String
            neutralButtonText, String negativeButtonText, Bundle extras) {

        Bundle args = new Bundle();

        args.putString("title", title);
        args.putString("message", message);
        args.putString("positiveButtonText", positiveButtonText);
        args.putString("negativeButtonText", negativeButtonText);
        args.putString("neutralButtonText", neutralButtonText);
        // A null extras bundle is replaced by an empty one, so onClick can always hand it to
        // putExtras.
        args.putBundle("extras", (extras == null) ? new Bundle() : extras);

        return args;
    }

    public void setListener(ConfirmDialogListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String title = getArguments().getString("title");
        String message = getArguments().getString("message");
        String positiveButtonText = getArguments().getString("positiveButtonText");
        String negativeButtonText = getArguments().getString("negativeButtonText");
        String neutralButtonText = getArguments().getString("neutralButtonText");

        // Only null is replaced with a default. An empty string passed in is kept as it is.
        if (null == positiveButtonText) {
            positiveButtonText = getResources().getString(R.string.yes);
        }

        if (null == negativeButtonText) {
            negativeButtonText = getResources().getString(R.string.no);
        }

        // Back-press is disabled here and outside touches are disabled below, so a button press is
        // the only way to close the dialog through the UI.
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity(), R.style
                .AppBaseTheme_Dialog_HosRecap)
                .setNegativeButton(negativeButtonText, this)
                .setPositiveButton(positiveButtonText, this).setCancelable(false)
                .setTitle(title)
                .setMessage(message);

        if (!TextUtils.isEmpty(neutralButtonText)) {
            dialogBuilder.setNeutralButton(neutralButtonText, this);
        }

        AlertDialog dialog = dialogBuilder.create();

        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }

    /**
     * A target fragment set with setTargetFragment takes priority. It receives onActivityResult
     * with the target request code, the button constant as result code (positive -1, negative -2,
     * neutral -3) and an intent holding the extras. Otherwise the listener set on this fragment is
     * used, then the activity if it implements the interface. If neither exists, the dialog is
     * only closed.
     */
    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        Intent resultIntent = new Intent();
        // Built before the switch so every target-fragment branch gets the same extras. Listener
        // callbacks receive the fragment instead and can read the extras from getArguments.
        resultIntent.putExtras(getArguments().getBundle("extras"));

        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                if (getTargetFragment() != null) {
                    getTargetFragment().onActivityResult(getTargetRequestCode(), DialogInterface.BUTTON_POSITIVE,
                            resultIntent);
                } else {
                    ConfirmDialogListener internalListener = null;
                    if (listener != null) {
                        internalListener = listener;
                    } else if (getActivity() instanceof ConfirmDialogListener) {
                        internalListener = (ConfirmDialogListener) getActivity();
                    }

                    if (internalListener != null) {
                        internalListener.onPositiveClick(this);
                    }
                }
                break;

            case DialogInterface.BUTTON_NEGATIVE:
                if (getTargetFragment() != null) {
                    getTargetFragment().onActivityResult(getTargetRequestCode(), DialogInterface
                            .BUTTON_NEGATIVE, resultIntent);
                } else {
                    ConfirmDialogListener internalListener = null;
                    if (listener != null) {
                        internalListener = listener;
                    } else if (getActivity() instanceof ConfirmDialogListener) {
                        internalListener = (ConfirmDialogListener) getActivity();
                    }

                    if (internalListener != null) {
                        internalListener.onNegativeClick(this);
                    }
                }
                break;

            case DialogInterface.BUTTON_NEUTRAL:
                if (getTargetFragment() != null) {
                    getTargetFragment().onActivityResult(getTargetRequestCode(), DialogInterface
                            .BUTTON_NEUTRAL, resultIntent);
                } else {
                    ConfirmDialogListener internalListener = null;
                    if (listener != null) {
                        internalListener = listener;
                    } else if (getActivity() instanceof ConfirmDialogListener) {
                        internalListener = (ConfirmDialogListener) getActivity();
                    }

                    if (internalListener != null) {
                        internalListener.onNeutralClick(this);
                    }
                }
                break;
        }

        // Runs for every button, after the callback, whether or not anything was notified.
        dialogInterface.cancel();

    }

    @Override
    public void onDestroyView() {
        // For a retained fragment, the dialog is torn down with the view on a configuration
        // change. Clearing its dismiss message keeps that teardown from dismissing and removing
        // the fragment, so the dialog is rebuilt afterwards.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }

        super.onDestroyView();
    }

    public interface ConfirmDialogListener {
        void onPositiveClick(DialogFragment dialog);

        void onNegativeClick(DialogFragment dialog);

        void onNeutralClick(DialogFragment dialog);
    }

}
