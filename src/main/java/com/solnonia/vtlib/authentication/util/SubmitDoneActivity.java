package com.solnonia.vtlib.authentication.util;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import com.solnonia.vtlib.R;

/**
 * Shown after the demo request was accepted: a thank-you note; back closes it.
 */
public class SubmitDoneActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView message = new TextView(this);
        message.setGravity(Gravity.CENTER);
        message.setText(R.string.submit_done_message);
        setContentView(message);
    }
}
