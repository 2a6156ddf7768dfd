/*
 * Edits the shipping documents manifest number of one daily log. newInstance stores the date as
 * text in the arguments. onCreateDialog resolves that date, loads the day's log into dailyLog and
 * fills an EditText from it. OK writes the trimmed text back and has the daily log manager save
 * and sync the log. onClick relies on both fields that onCreateDialog set.
 */
package com.solnonia.drivertraq.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;

import com.solnonia.model.IDriverDaily;
import com.solnonia.vtlib.R;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

/** Edits the shipment number of one day's log (the log card's shipments button) and saves and syncs the day. */
public class ShipmentDetailsDialog extends BaseDialogFragment implements DialogInterface.OnClickListener {
    private IDriverDaily dailyLog;
    private EditText shipmentEdit;

    public static ShipmentDetailsDialog newInstance(LocalDate editDate) {
        Bundle arguments = new Bundle();
        ShipmentDetailsDialog dialog = new ShipmentDetailsDialog();
        // A null date is stored as empty text, which onCreateDialog reads as the current log date.
        arguments.putString("editDate", editDate == null ? "" : editDate.toString());
        dialog.setArguments(arguments);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String editDateString = getArguments().getString("editDate");
        // Empty text means today's log date, as the HOS algorithm works it out from now. Otherwise
        // the ISO text written by LocalDate.toString is parsed back into a date.
        LocalDate editDate = TextUtils.isEmpty(editDateString) ? getHosAlgorithm().getLogDate(DateTime.now()) : LocalDate.parse(editDateString);
        dailyLog = getHosAlgorithm().getDailyForDate(editDate);

        shipmentEdit = new EditText(getActivity());
        shipmentEdit.setSingleLine(true);
        shipmentEdit.setText(dailyLog.getShippingDocsManifestNo());
        shipmentEdit.setHint(R.string.shipment_number);

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.shipment_details)
                .setView(shipmentEdit)
                .setPositiveButton(android.R.string.ok, this)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Because the text is trimmed, input made only of spaces is saved as empty text.
        dailyLog.setShippingDocsManifestNo(shipmentEdit.getText().toString().trim());
        getApplicationComponent().getDailyLogManager().saveDailyAndSync(getUserSession(), dailyLog);
    }
}
