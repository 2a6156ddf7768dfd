/*
 * Shows a dialog for editing the note of one log entry, looked up by the id in its arguments, with
 * the entry's event time in the title. Pressing OK runs saveNote. saveNote rejects notes of 1 to 3
 * characters with an error dialog. Otherwise it writes a changed note back as a replacement entry
 * and shows a toast.
 */
package com.solnonia.drivertraq.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.solnonia.model.IDriverHos;
import com.solnonia.vtlib.AppResources;
import com.solnonia.vtlib.dialogs.ErrorDialog;
import com.solnonia.vtlib.history.DriverHistoryEditor;
import com.solnonia.vtlib.model.impl.DriverHistory;
import com.solnonia.vtlib.util.DeviceUtils;

public class EditAnnotationDialog extends BaseDialogFragment implements DialogInterface.OnClickListener {

    private IDriverHos history;
    private EditText noteText;

    /**
     * The id is stored under "historyId", the key onCreateDialog reads back.
     */
    public static EditAnnotationDialog newInstance(long annotationId) {
        Bundle args = new Bundle();
        args.putLong("historyId", annotationId);
        EditAnnotationDialog dialog = new EditAnnotationDialog();
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View dlgView =
                getActivity().getLayoutInflater().inflate(AppResources.Layout.dialog_annotation, null);

        long annotationId = getArguments().getLong("historyId");
        // The entry must exist: its note and event time are read directly below.
        history = getHosAlgorithm().getDriverHosById(annotationId);

        noteText = (EditText) dlgView.findViewById(AppResources.ViewIds.noteET);
        noteText.setText(history.getNote());

        String titleFormat = getString(AppResources.StringResources.aod_title_format);
        // The time is formatted in the entry's own time zone, not the device's.
        String dateFormat = DeviceUtils.formatDateTime(getAppContext(), history.getEventTime().getMillis(), history.getEventTime().getZone());

        return new AlertDialog.Builder(getActivity())
                .setTitle(String.format(titleFormat, dateFormat))
                .setView(dlgView)
                .setPositiveButton(android.R.string.ok, this)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        // Only OK is handled; cancel has no listener and just closes.
        switch (which) {
            case Dialog.BUTTON_POSITIVE:
                saveNote();
                break;
        }
    }

    private void saveNote() {
        String txt = noteText.getText().toString().trim();
        int len = txt.length();

        // Example: "" (length 0) is allowed and clears the note, "abc" is rejected, "abcd" is
        // accepted; length is taken after trimming.
        if (len > 0 && len < 4) {
            ErrorDialog.newInstance(getString(AppResources.StringResources.scd_note_char_limit_error)).show(getFragmentManager(), "ErrorDialog");
            return;
        }

        // An unchanged note causes no write and no toast.
        if (!txt.equals(history.getNote())) {
            // The copy keeps every field of the entry and changes only the note.
            DriverHistory.Builder builder =
                    new DriverHistory
                            .Builder(history)
                            .setNote(txt);
            new DriverHistoryEditor(getUserSession()).replaceHistory(builder.build());

            Toast.makeText(
                    getActivity(),
                    getString(AppResources.StringResources.alert_modified_event_note),
                    Toast.LENGTH_SHORT).show();
        }

    }
}
