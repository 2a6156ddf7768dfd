/*
 * Entry screen for roadside inspection that locks the current orientation and places a
 * RoadsideInspectionStartFragment in the shared sub-activity container.
 */
package com.solnonia.drivertraq.log_review;

import android.content.pm.ActivityInfo;
import android.os.Bundle;

import com.solnonia.vtlib.R;
import com.solnonia.vtlib.util.VtActivity;

public class RoadsideInspectionStartActivity extends VtActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // SCREEN_ORIENTATION_LOCKED holds whatever orientation the device has when the screen
        // opens.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        setContentView(R.layout.sub_activity_content);

        // The guard stops a second fragment from being added when the activity is recreated.
        if (getFragmentManager().findFragmentById(R.id.sub_activity_content) == null) {
            RoadsideInspectionStartFragment fragment = RoadsideInspectionStartFragment.newInstance();
            getFragmentManager()
                    .beginTransaction()
                    .add(R.id.sub_activity_content, fragment)
                    .commit();
        }

        setConnectionBar(null);
    }

    @Override
    public String getTitleText() {
        return "Roadside Inspection";
    }

}
