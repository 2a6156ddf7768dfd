/*
 * Hosts the DVIR history screen: sets a container layout and adds a DvirHistoryFragment to it
 * unless a fragment is already there.
 */
package com.solnonia.drivertraq.dvir;

import android.os.Bundle;

import com.solnonia.vtlib.AppResources;
import com.solnonia.vtlib.util.VtActivity;

public class DvirHistoryActivity extends VtActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.Layout.sub_activity_content);
        // When the activity is recreated, the fragment manager restores the existing fragment, so
        // this check keeps a second copy from being added.
        if (getFragmentManager().findFragmentById(AppResources.ViewIds.sub_activity_content) == null) {
            final DvirHistoryFragment historyFragment = DvirHistoryFragment.newInstance();
            getFragmentManager().beginTransaction().add(AppResources.ViewIds.sub_activity_content, historyFragment)
                    .commit();
        }
    }

    @Override
    public String getTitleText() {
        return "DVIR History";
    }
}
