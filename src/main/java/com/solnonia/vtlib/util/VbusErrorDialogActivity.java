package com.solnonia.vtlib.util;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

import com.solnonia.vtlib.services.service_vbus.VbusService;

/**
 * Shows a vehicle-bus error (extras TITLE and MESSAGE). With ARG_SHOW_RETRY_BUTTON, Retry starts
 * VbusService again; OK just closes.
 */
public class VbusErrorDialogActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(intent.getStringExtra("TITLE"))
                .setMessage(intent.getStringExtra("MESSAGE"))
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> finish());
        if (intent.getBooleanExtra("ARG_SHOW_RETRY_BUTTON", false)) {
            builder.setNegativeButton("Retry", (dialog, which) -> {
                startService(new Intent(this, VbusService.class));
                finish();
            });
        }
        builder.show();
    }
}
