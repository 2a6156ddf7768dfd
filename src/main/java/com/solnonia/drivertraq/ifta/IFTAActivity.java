/*
 * Hosts the IFTA summary screen. On create it sets the shared sub-activity layout and adds an
 * IftaSummaryFragment to its content container, then titles the screen from the ifta string
 * resource.
 */
package com.solnonia.drivertraq.ifta;

import android.app.Fragment;
import android.os.Bundle;

import com.solnonia.vtlib.AppResources;
import com.solnonia.vtlib.util.VtActivity;

public class IFTAActivity extends VtActivity {

    public IFTAActivity() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(AppResources.Layout.sub_activity_content);

        // Add the main fragment
        Fragment fragment = getFragmentManager().findFragmentById(AppResources.ViewIds.sub_activity_content);
        // After recreation the fragment manager restores the old fragment, so adding another here
        // would stack a second copy.
        if (fragment == null) {
            IftaSummaryFragment eldFragment = IftaSummaryFragment.newInstance();
            getFragmentManager().beginTransaction().add(AppResources.ViewIds.sub_activity_content, eldFragment).commit();
        }
    }

    @Override
    public String getTitleText() {
        return getString(AppResources.StringResources.ifta);
    }
}
