/*
 * Shows a dialog-style activity that describes one malfunction or diagnostic event type, given as
 * the serializable MF_EVENT_TYPE extra, with a single OK button, and finishes once the listened
 * dialog is dismissed.
 */
package com.solnonia.vtlib.compliance_tests;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import com.solnonia.drivertraq.dialogs.HistorySuggestionsDialog;
import com.solnonia.model.impl.EventType;
import com.solnonia.vtlib.util.BaseDialogActivity;
import com.solnonia.vtlib.util.DeviceUtils;

public class MalfunctionPopupDialogActivity extends BaseDialogActivity implements HistorySuggestionsDialog.DismissListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = this.getIntent().getExtras();
        EventType eventType = (EventType)extras.getSerializable("MF_EVENT_TYPE");
        // Without an event type no description view is set, leaving only the OK button.
        if (eventType != null) {
            this.setCustomView(DeviceUtils.createDescriptionView(this, eventType.getDescriptionKey(), eventType.getDescription()));
        }

        this.setPositiveButton(this.getString(android.R.string.ok), 0);
        // Touches outside do not close it, so the user has to press OK.
        this.setFinishOnTouchOutside(false);
    }

    @Override
    protected void onDialogButtonClick(View view, BaseDialogActivity.DialogButton button) {
        super.onDialogButtonClick(view, button);
    }

    @Override
    public void onDismissed(DialogInterface dialog, boolean dismissed) {
        this.finish();
    }
}
