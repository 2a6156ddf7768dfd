/*
 * Shows the "type" and "json" intent extras on two lines in a simple dialog-style activity and
 * closes it when the close button is pressed.
 */
package com.solnonia.vtlib.gcm;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.solnonia.vtlib.AppResources;

public class GcmActivityDialog extends Activity implements View.OnClickListener {
    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        setContentView(AppResources.Layout.activity_gcm);

        // The launching intent must carry an extras bundle, since getExtras is dereferenced
        // directly.
        String json = getIntent().getExtras().getString("json");
        String type = getIntent().getExtras().getString("type");

        TextView textView = findViewById(AppResources.ViewIds.gcm_activity_tv);
        textView.setText(type + "\n" + json);

        Button closeButton = findViewById(AppResources.ViewIds.gcm_close_btn);
        closeButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The id check keeps other views that might share this listener from closing the activity.
        if (v.getId() == AppResources.ViewIds.gcm_close_btn) {
            this.finish();
        }
    }
}
