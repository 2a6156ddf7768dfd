/*
 * Shows a non-cancelable warning that the location permission is off, and OK finishes the
 * activity. The dialog is rebuilt on each onStart and dismissed on each onStop.
 */
package com.solnonia.vtlib.dialogs;

import android.app.Dialog;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

import com.solnonia.vtlib.AppResources.StringResources;

public class NoLocationPermissionActivityDialog extends AppCompatActivity {
    private Dialog dialog;

    public NoLocationPermissionActivityDialog() {
    }

    @Override
    protected void onStart() {
        super.onStart();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // setCancelable(false) stops back from closing the dialog, so OK is the only way out.
        builder.setTitle(StringResources.warning).setMessage(StringResources.location_permission_turned_off_message).setCancelable(false).setPositiveButton(StringResources.ok, (dialog, which) -> {
            this.finish();
        });
        this.dialog = builder.create();
        this.dialog.setCanceledOnTouchOutside(false);
        this.dialog.show();
    }

    @Override
    protected void onStop() {
        super.onStop();
        this.dialog.dismiss();
    }
}
