/*
 * Hosts a HosDashboardIntegrationFragment in the root container, adding it only when the container
 * has none, so recreation after a configuration change keeps the existing fragment instead of
 * stacking a second one.
 */
package com.solnonia.hos_integration.dashboard;

import android.os.Bundle;

import com.solnonia.vtlib.R;
import com.solnonia.vtlib.util.VtActivity;

public class HosDashboardIntegrationActivity extends VtActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getFragmentManager().findFragmentById(R.id.vt_activity_root_container) == null) {
            // The factory only constructs a new fragment; it sets no arguments.
            HosDashboardIntegrationFragment hosDashboardIntegrationFragment = HosDashboardIntegrationFragment.adjustTimeRemainingTextSize();
            getFragmentManager().beginTransaction().add(R.id.vt_activity_root_container, hosDashboardIntegrationFragment).commit();
        }
    }
}
