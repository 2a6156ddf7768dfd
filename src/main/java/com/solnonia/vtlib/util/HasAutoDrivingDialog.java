package com.solnonia.vtlib.util;

import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

import com.solnonia.vtlib.R;

/**
 * Tells the driver that driving time is recorded automatically and cannot be added by hand (shown
 * by the log view when an added event would be refused).
 */
public class HasAutoDrivingDialog extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new AlertDialog.Builder(this)
                .setMessage(R.string.has_auto_driving_message)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> finish())
                .show();
    }
}
