/*
 * Hosts VbusConnectivityReviewFragment, created through its Companion.newInstance, in the shared
 * sub-activity container. It is added only when no fragment was restored there. The title comes
 * from a string resource.
 */
package com.solnonia.vtlib.preferences;

import android.app.Fragment;
import android.os.Bundle;

import com.solnonia.vtlib.AppResources;
import com.solnonia.vtlib.util.VtActivity;

public final class VbusConnectivityReviewActivity extends VtActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(AppResources.Layout.sub_activity_content);
        if (this.getFragmentManager().findFragmentById(AppResources.ViewIds.sub_activity_content) == null) {
            final VbusConnectivityReviewFragment fragment = VbusConnectivityReviewFragment.Companion.newInstance();
            this.getFragmentManager().beginTransaction().add(AppResources.ViewIds.sub_activity_content, (Fragment) fragment).commit();
        }
    }

    @Override
    public String getTitleText() {
        String string = getString(AppResources.StringResources.review_vbus_device_connectivity);
        return string;
    }
}
