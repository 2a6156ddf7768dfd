/*
 * History-change dialog opened as a new event for today; it finishes its hosting activity once
 * dismissed.
 */
package com.solnonia.hos_integration.dialogs;

import android.content.DialogInterface;
import android.os.Bundle;

import com.solnonia.drivertraq.dialogs.HistoryChangeDialog;

import org.joda.time.LocalDate;

public class HosHistoryChangeDialog extends HistoryChangeDialog {

    public static final String TAG = "HosHistoryChangeDialog";

    public static HosHistoryChangeDialog newInstance() {

        // Borrows the argument bundle that the parent's createNewEvent builds for today's date
        // with a null second argument, so this subclass starts from the same setup as a plain
        // new-event dialog.
        Bundle dialogArgs = HistoryChangeDialog
                .createNewEvent(LocalDate.now(), null)
                .getArguments();


        HosHistoryChangeDialog dialog = new HosHistoryChangeDialog();
        dialog.setArguments(dialogArgs);

        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // A detached fragment has no activity to close.
        if (getActivity() != null) {
            getActivity().finish();
        }
    }
}
