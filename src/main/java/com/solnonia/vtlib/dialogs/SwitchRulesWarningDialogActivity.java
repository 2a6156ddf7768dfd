/*
 * Tells the driver that the driving rules have been switched. It ignores touches outside the
 * dialog and offers only OK, whose click is handled by BaseDialogActivity.
 */
package com.solnonia.vtlib.dialogs;

import android.os.Bundle;

import com.solnonia.vtlib.AppResources.StringResources;
import com.solnonia.vtlib.util.BaseDialogActivity;

public class SwitchRulesWarningDialogActivity extends BaseDialogActivity {
    public SwitchRulesWarningDialogActivity() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setTitle(this.getString(StringResources.interstate_commerce_warning_title));
        this.setFinishOnTouchOutside(false);
        this.setMessage(this.getString(StringResources.driving_rules_has_been_switched));
        this.setPositiveButton(this.getString(android.R.string.ok), 0);
    }
}
