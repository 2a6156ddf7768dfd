/*
 * Shows a yes/no dialog that asks the user to confirm checking out of a work order and displays
 * the time worked. newInstance puts the work order id and duration into the fragment arguments,
 * and onCreateDialog reads them back. A "yes" passes the id to the target fragment's
 * onActivityResult and then dismisses; a "no" only dismisses. The caller must set a target
 * fragment before showing the dialog.
 */
package com.solnonia.hvat.workorder;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.solnonia.hos.duration.TimeUtils;
import com.solnonia.vtlib.AppResources;

import org.joda.time.Duration;

public class CheckOutConfirmationDialog extends DialogFragment {

    private long workOrderId;

    public CheckOutConfirmationDialog() {
    }

    /**
     * The values travel in the arguments bundle so they survive the framework recreating the
     * dialog through its empty constructor.
     */
    public static CheckOutConfirmationDialog newInstance(long workOrderId, Duration timeWorked) {
        Bundle args = new Bundle();
        args.putLong("workOrderId", workOrderId);
        args.putSerializable("timeWorked", timeWorked);

        CheckOutConfirmationDialog dialog = new CheckOutConfirmationDialog();

        dialog.setArguments(args);

        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = getActivity().getLayoutInflater().inflate(AppResources.Layout.workorder_check_out_confirmation_dialog, null);

        // The id is kept in a field because confirmCheckOut runs later, from the button callback,
        // and needs it.
        workOrderId = getArguments().getLong("workOrderId");

        Duration timeWorked = (Duration) getArguments().getSerializable("timeWorked");
        TextView timeWorkedTV = (TextView) view.findViewById(AppResources.ViewIds.time_worked_TV);
        timeWorkedTV.setText(TimeUtils.formatDurationWords(timeWorked));

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setView(view)
                .setTitle(getString(AppResources.StringResources.confirm_check_out))
                .setPositiveButton(getString(AppResources.StringResources.yes),
                        (dialog, which) -> confirmCheckOut())
                .setNegativeButton(getString(AppResources.StringResources.no),
                        (dialog, which) -> cancelCheckOut());
        return builder.create();
    }

    private void confirmCheckOut() {
        Intent intent = new Intent();
        intent.putExtra("workOrderId", workOrderId);
        // WorkOrderCheckInFragment handles REQ_CONFIRM_CHECK_OUT by reading only the workOrderId
        // extra, without examining this result code.
        getTargetFragment().onActivityResult(getTargetRequestCode(), 5, intent);
        dismiss();
    }

    private void cancelCheckOut() {
        dismiss();
    }
}
