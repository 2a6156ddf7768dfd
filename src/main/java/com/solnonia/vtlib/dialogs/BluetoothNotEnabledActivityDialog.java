/*
 * Shows a yes/no dialog asking the user to turn on Bluetooth. Yes launches the system enable
 * request and both buttons finish the activity.
 */
package com.solnonia.vtlib.dialogs;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

import com.solnonia.vtlib.AppResources.StringResources;

public class BluetoothNotEnabledActivityDialog extends AppCompatActivity {
    private Dialog dialog;

    public BluetoothNotEnabledActivityDialog() {
    }

    @Override
    protected void onStart() {
        super.onStart();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Yes starts the system request as a new task and then finishes this activity; no only
        // finishes it.
        builder.setTitle(StringResources.bluetooth_not_enabled).setMessage(StringResources.bluetooth_not_enabled_message).setPositiveButton(StringResources.yes, (dialog, which) -> {
            // The action is BluetoothAdapter.ACTION_REQUEST_ENABLE.
            Intent intent = new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.startActivity(intent);
            this.finish();
        }).setNegativeButton(StringResources.no, (dialog, which) -> {
            this.finish();
        });
        // A fresh dialog is built on every onStart and dismissed in onStop, so it shows again when
        // the activity comes back to the foreground.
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
