/*
 * Shows a driver violation warning in an activity styled as a dialog, built from three intent
 * extras: the message text, the rule title and an icon resource. The OK button finishes it, and
 * touches outside the window do not dismiss it. When the intent has no extras, onCreate returns
 * before any content view is set.
 */
package com.solnonia.vtlib.services.service_violation;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.solnonia.vtlib.AppResources;

public class DriverViolationActivityDialog extends Activity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent != null) {
            Bundle args = intent.getExtras();
            // Returning here skips setContentView, so a missing bundle leaves the activity with no
            // layout and no OK handler.
            if (args == null) {
                return;
            }

            String violationMessage = args.getString("VIOLATION_MESSAGE");
            String violationReason = args.getString("VIOLATION_RULE_TITLE");
            // getInt yields 0 when the key is absent.
            int imageResId = args.getInt("VIOLATION_RULE_IMAGE");

            // Set content view and title icon
            requestWindowFeature(Window.FEATURE_LEFT_ICON);
            setContentView(AppResources.Layout.dialog_hos_warning);
            setFinishOnTouchOutside(false);
            // The icon can be set only because FEATURE_LEFT_ICON was requested before
            // setContentView; Android rejects window feature requests made after content is set.
            getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, imageResId);

            // Set up Warning TextView
            TextView violation = (TextView) this.findViewById(AppResources.ViewIds.hosWarningMessageTv);

            Button ok_button = (Button) this.findViewById(AppResources.ViewIds.hosWarningOkButton);
            ok_button.setOnClickListener(this);

            setTitle(violationReason);
            violation.setText(violationMessage);
        }
    }

    @Override
    public void onClick(View v) {
        // The OK button is the only view registered with this listener, so this check only guards
        // against later additions.
        if (v.getId() == AppResources.ViewIds.hosWarningOkButton) {
            finish();
        }
    }
}
