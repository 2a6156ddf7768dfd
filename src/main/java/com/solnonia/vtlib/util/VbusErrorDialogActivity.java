/*
 * Shows a non-cancelable alert built from the launching intent's extras. OK only finishes the
 * activity. When the retry flag is set, a second button restarts the vehicle-bus service for the
 * vehicle stored in preferences and then finishes.
 */
package com.solnonia.vtlib.util;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.dialogs.vehicle.VbusConnector;

/**
 * Shows a vehicle-bus error (extras TITLE and MESSAGE). With ARG_SHOW_RETRY_BUTTON, Retry starts
 * VbusService again for the selected vehicle, as the driver's start; OK just closes.
 */
public class VbusErrorDialogActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // With setCancelable(false), back-press and outside taps do not close the dialog, so a
        // button is the only way out.
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(intent.getStringExtra("TITLE"))
                .setMessage(intent.getStringExtra("MESSAGE"))
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> finish());
        // The flag defaults to false, so a missing extra shows OK alone.
        if (intent.getBooleanExtra("ARG_SHOW_RETRY_BUTTON", false)) {
            builder.setNegativeButton("Retry", (dialog, which) -> {
                VbusConnector.getInstance().startVbusService(
                        VtApplication.getInstance().getAppComponent().getPreferencesManager().getSelectedVehicle(), true);
                finish();
            });
        }
        builder.show();
    }
}
