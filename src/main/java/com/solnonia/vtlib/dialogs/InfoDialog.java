/*
 * Shows a one-button information dialog with a custom colored title and a message layout, and
 * reports confirmation and dismissal. newInstance stores the texts and an extras bundle in the
 * arguments and retains the instance. onCreateDialog reads an optional cancelable flag from the
 * extras. The button sends the result to a target fragment through onActivityResult or, without
 * one, to an InfoDialogListener. onDismiss informs only the listener set through setListener.
 */
package com.solnonia.vtlib.dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.solnonia.vtlib.R;
import com.solnonia.vtlib.util.DeviceUtils;

public class InfoDialog extends DialogFragment {

    private static final String ARG_TITLE = "ARG_TITLE";
    private static final String ARG_MESSAGE = "ARG_MESSAGE";
    private static final String ARG_BUTTON_TEXT = "ARG_BUTTON_TEXT";
    private static final String ARG_EXTRAS = "ARG_EXTRAS";
    private static final String EXTRA_IS_CANCELABLE = "EXTRA_IS_CANCELABLE";

    /**
     * Lives only on this retained instance, not in the arguments. It is the only receiver of
     * onDismissed.
     */
    private InfoDialogListener listener = null;

    public interface InfoDialogListener {
        void onConfirm(DialogFragment dialog);

        void onDismissed(DialogFragment dialog);
    }

    public static InfoDialog newInstance(String title, String message, String buttonText, Bundle extras) {

        Bundle args = new Bundle();

        // A null title becomes an empty string, so the custom title view always gets a non-null
        // string.
        args.putString(ARG_TITLE, title == null ? "" : title);
        args.putString(ARG_MESSAGE, message);
        args.putString(ARG_BUTTON_TEXT, buttonText);
        args.putBundle(ARG_EXTRAS, extras == null ? new Bundle() : extras);

        InfoDialog dialog = new InfoDialog();
        dialog.setArguments(args);
        dialog.setRetainInstance(true);

        return dialog;
    }

    /**
     * Returns this so the call can be chained after newInstance.
     */
    public InfoDialog setListener(InfoDialogListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final String title = getArguments().getString(ARG_TITLE);
        final String message = getArguments().getString(ARG_MESSAGE);
        // A null or missing button text falls back to the OK label.
        final String buttonText = getArguments().getString(ARG_BUTTON_TEXT, getString(R.string.ok));
        final Bundle extras = getArguments().getBundle(ARG_EXTRAS);
        final boolean isCancelable;

        // The dialog is cancelable unless the extras explicitly hold false for
        // EXTRA_IS_CANCELABLE. The same value controls both back-press and outside-touch
        // cancelling.
        if ((extras == null) || extras.getBoolean(EXTRA_IS_CANCELABLE, true)) {
            isCancelable = true;
        } else {
            isCancelable = false;
        }

        View layout = getActivity().getLayoutInflater().inflate(R.layout.error_dialog, null);
        final TextView messageText = (TextView) layout.findViewById(R.id.message);

        TextView customTitle = DeviceUtils.createTitleView(
                getActivity(),
                R.color.certified_title_color,
                R.color.certified_title_background_color, title, Gravity.CENTER_VERTICAL | Gravity.LEFT);

        messageText.setText(message);

        AlertDialog dialog = new AlertDialog.Builder(getActivity(), R.style.AppBaseTheme_Dialog_HosRecap)
                .setCustomTitle(customTitle)
                .setView(layout)
                .setPositiveButton(buttonText, (DialogInterface dialog1, int which) -> {
                    // A target fragment gets result code 1 with no data, and the handler returns
                    // there, so no listener is called in that case.
                    if (getTargetFragment() != null) {
                        getTargetFragment().onActivityResult(getTargetRequestCode(), 1, null);
                        return;
                    }

                    final InfoDialogListener listener;
                    // The activity takes priority over the listener set with setListener, which is
                    // the reverse of the order in ConfirmDialog.
                    if (getActivity() instanceof InfoDialogListener) {
                        listener = (InfoDialogListener) getActivity();
                    } else if (this.listener != null) {
                        listener = this.listener;
                    } else {
                        return;
                    }

                    listener.onConfirm(InfoDialog.this);
                })
                .setCancelable(isCancelable)
                .create();

        dialog.setCanceledOnTouchOutside(isCancelable);

        return dialog;
    }

    @Override
    public void onDestroyView() {
        // Clearing the dismiss message keeps the configuration-change teardown of a retained
        // instance from dismissing the fragment.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }

        super.onDestroyView();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Also runs after the button, because AlertDialog buttons dismiss the dialog. A set
        // listener therefore gets onDismissed after any onConfirm, while the activity never
        // receives onDismissed.
        super.onDismiss(dialog);

        if (listener != null) {
            listener.onDismissed(this);
        }
    }

}
