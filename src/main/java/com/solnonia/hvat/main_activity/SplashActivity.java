package com.solnonia.hvat.main_activity;

import android.app.Activity;
import android.os.Bundle;

/**
 * Hosts the {@link SplashScreenFragment}, which does the launch work of this activity's intent
 * (launch_type, account_name, ...) and moves on to the next screen.
 */
public class SplashActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment is retained, so it is added only on the first creation.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(android.R.id.content, new SplashScreenFragment(), "splashScreenFragment")
                    .commit();
        }
    }
}
