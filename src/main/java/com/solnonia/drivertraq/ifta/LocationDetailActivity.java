/*
 * Hosts LocationDetailFragment in the shared sub-activity layout and titles the screen from the
 * location_detail string resource.
 */
package com.solnonia.drivertraq.ifta;

import android.app.Fragment;
import android.os.Bundle;

import com.solnonia.vtlib.AppResources;
import com.solnonia.vtlib.util.VtActivity;

public class LocationDetailActivity extends VtActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.Layout.sub_activity_content);

        // Add the main fragment
        Fragment fragment = getFragmentManager().findFragmentById(AppResources.ViewIds.sub_activity_content);
        // A fragment already in the container, such as one restored after recreation, is kept
        // instead of adding a second copy.
        if (fragment == null) {
            LocationDetailFragment locationDetailFragment = LocationDetailFragment.newInstance();
            getFragmentManager().beginTransaction().add(AppResources.ViewIds.sub_activity_content, locationDetailFragment).commit();
        }
    }

    @Override
    public String getTitleText() {
        return getResources().getString(AppResources.StringResources.location_detail);
    }
}
