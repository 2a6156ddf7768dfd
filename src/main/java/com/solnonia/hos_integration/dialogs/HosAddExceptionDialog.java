/*
 * Exception dialog built with a title and a date and tied to its host activity: dismissing the
 * dialog finishes that activity, so the screen lasts only as long as the dialog.
 */
package com.solnonia.hos_integration.dialogs;

import android.content.DialogInterface;
import android.os.Bundle;

import com.solnonia.drivertraq.dialogs.ExceptionDialogFragment;

import org.joda.time.LocalDate;

public class HosAddExceptionDialog extends ExceptionDialogFragment {

    public static final String HOS_ADD_EXCEPTION_DIALOG_TAG = "HosExceptionDialog";

    public static HosAddExceptionDialog newInstance(String dialogTitle, LocalDate date) {
        HosAddExceptionDialog dialog = new HosAddExceptionDialog();
        Bundle args = new Bundle();
        args.putString("title", dialogTitle);
        // Joda LocalDate is Serializable, so the date survives fragment recreation inside the
        // arguments bundle.
        args.putSerializable("date", date);
        dialog.setArguments(args);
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
