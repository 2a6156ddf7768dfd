/*
 * Shows a non-cancelable connectivity error whose buttons depend on two flags, and forwards the
 * pressed button to a ConnectivityErrorListener. newInstance picks the texts from resources,
 * stores them with the offline flag and account name in the arguments, and retains the instance.
 * onCreateDialog adds only the optional buttons whose text is non-empty. onClick reads the flag
 * and account back and calls the listener found on the target fragment or the activity.
 */
package com.solnonia.vtlib.dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;

import com.solnonia.vtlib.R;

public class ConnectivityErrorDialog extends DialogFragment implements DialogInterface.OnClickListener {

    public interface ConnectivityErrorListener {
        void onNeutralClick(DialogFragment dialog);

        void onPositiveClickWithAccount(DialogFragment dialog, String accountName);

        void onPositiveClick(DialogFragment dialog);

        void onNegativeClick(DialogFragment dialog);
    }

    /**
     * When allowLoginWithoutNetwork is true, the dialog has Yes, Cancel and, if showRetry is set,
     * Retry. When it is false, the dialog has OK and, if showRetry is set, Retry. accountName is
     * passed through unchanged and only reaches the listener from the positive button in the first
     * case.
     */
    public static ConnectivityErrorDialog newInstance(Resources res, String accountName, boolean allowLoginWithoutNetwork, boolean showRetry) {
        Bundle args;
        // Stays null when showRetry is false, which leaves the neutral button out in
        // onCreateDialog.
        String retry = null;

        if (showRetry) {
            retry = res.getString(R.string.retry);
        }

        if (allowLoginWithoutNetwork) {
            // positive: continue without network, neutral: retry, negative: cancel
            String title = res.getString(R.string.error_connectivity_title);
            String message = res.getString(R.string.error_connectivity_no_sync);
            String positive = res.getString(R.string.yes);
            String negative = res.getString(R.string.cancel);

            args = createArguments(title, message, positive, retry, negative);
        } else {
            // positive: acknowledge, neutral: retry
            String title = res.getString(R.string.error_connectivity_title);
            String message = res.getString(R.string.error_connectivity);
            String positive = res.getString(R.string.ok);

            // A null negative text means no negative button is added.
            args = createArguments(title, message, positive, retry, null);
        }

        args.putBoolean("allow_continue_without_network", allowLoginWithoutNetwork);
        args.putString("account_name", accountName);

        ConnectivityErrorDialog dialog = new ConnectivityErrorDialog();
        dialog.setArguments(args);
        dialog.setRetainInstance(true);

        return dialog;
    }

    private static Bundle createArguments(String title, String message, String positiveButtonText, String
            neutralButtonText, String negativeButtonText) {

        Bundle args = new Bundle();

        args.putString("title", title);
        args.putString("message", message);
        args.putString("positiveButtonText", positiveButtonText);
        args.putString("negativeButtonText", negativeButtonText);
        args.putString("neutralButtonText", neutralButtonText);

        return args;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String title = getArguments().getString("title");
        String message = getArguments().getString("message");
        String positiveButtonText = getArguments().getString("positiveButtonText");
        String negativeButtonText = getArguments().getString("negativeButtonText");
        String neutralButtonText = getArguments().getString("neutralButtonText");

        // The positive button is always present. Back-press and outside touches are disabled, so a
        // button is the only way out through the UI.
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity(), R.style
                .AppBaseTheme_Dialog_HosRecap)
                .setPositiveButton(positiveButtonText, this)
                .setCancelable(false)
                .setTitle(title)
                .setMessage(message);

        if (!TextUtils.isEmpty(negativeButtonText)) {
            dialogBuilder.setNegativeButton(negativeButtonText, this);
        }

        if (!TextUtils.isEmpty(neutralButtonText)) {
            dialogBuilder.setNeutralButton(neutralButtonText, this);
        }

        AlertDialog dialog = dialogBuilder.create();
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        // The flag and account are read again on each click, and the listener is looked up fresh
        // each time rather than cached. With no listener found, the dialog is simply cancelled.
        String accountName = getArguments().getString("account_name");
        boolean allowLoginWithoutNetwork = getArguments().getBoolean("allow_continue_without_network");
        ConnectivityErrorListener listener = getListener();

        if (listener != null) {
            switch (which) {
                case Dialog.BUTTON_POSITIVE:
                    // The same flag that chose the button texts picks the callback. Yes while
                    // allowing offline use hands over the account name, while OK only
                    // acknowledges.
                    if (allowLoginWithoutNetwork) {
                        listener.onPositiveClickWithAccount(this, accountName);
                    } else {
                        listener.onPositiveClick(this);
                    }
                    break;

                case Dialog.BUTTON_NEGATIVE:
                    listener.onNegativeClick(this);
                    break;

                case Dialog.BUTTON_NEUTRAL:
                    listener.onNeutralClick(this);
                    break;
            }
        }

        dialogInterface.cancel();
    }

    private ConnectivityErrorListener getListener() {
        final ConnectivityErrorListener listener;
        // The target fragment wins over the activity when both implement the interface.
        if (getTargetFragment() instanceof ConnectivityErrorListener) {
            listener = (ConnectivityErrorListener) getTargetFragment();
        } else if (getActivity() instanceof ConnectivityErrorListener) {
            listener = (ConnectivityErrorListener) getActivity();
        } else {
            listener = null;
        }

        return listener;
    }

}
