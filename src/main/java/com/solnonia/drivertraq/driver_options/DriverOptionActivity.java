/*
 * Opens the driver options screen titled "Options" and places a DriverOptionsFragment into the
 * sub-activity container unless one is already there, as after a configuration change.
 */
package com.solnonia.drivertraq.driver_options;

import android.os.Bundle;

import com.solnonia.vtlib.AppResources;
import com.solnonia.vtlib.util.VtActivity;

public class DriverOptionActivity extends VtActivity {

    @Override
    public String getTitleText() {
        return "Options";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.Layout.sub_activity_content);

        // Only create the fragment once.
        if(getFragmentManager().findFragmentById(AppResources.ViewIds.sub_activity_content) == null) {
            // newInstance marks the fragment as retained, so the same instance survives rotation.
            DriverOptionsFragment fragment = DriverOptionsFragment.newInstance();
            getFragmentManager().beginTransaction().add(AppResources.ViewIds.sub_activity_content, fragment).commit();
        }
    }
}
