/*
 * Hosts the ELD instructions screen by inflating the shared sub-activity container and adding one
 * EldInstructionsFragment to it, under the same title string as the help menu.
 */
package com.solnonia.drivertraq.user_help;

import android.os.Bundle;

import com.solnonia.vtlib.AppResources;
import com.solnonia.vtlib.util.VtActivity;

public final class EldInstructionsActivity extends VtActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(AppResources.Layout.sub_activity_content);

        // The null check stops a second fragment being added after recreation, when the fragment
        // manager has already restored the first one.
        if (getFragmentManager().findFragmentById(AppResources.ViewIds.sub_activity_content) == null) {
            EldInstructionsFragment fragment = new EldInstructionsFragment();
            getFragmentManager().beginTransaction().add(AppResources.ViewIds.sub_activity_content, fragment).commit();
        }
    }

    @Override
    public String getTitleText() {
        return getString(AppResources.StringResources.activity_user_help);
    }

}
