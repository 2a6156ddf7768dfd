/*
 * Hosts MalfunctionReviewFragment in the generic sub-activity container, under the title
 * "Debugging".
 */
package com.solnonia.vtlib.services.service_malfunction;

import android.os.Bundle;

import com.solnonia.vtlib.AppResources;
import com.solnonia.vtlib.util.VtActivity;

public class MalfunctionReviewActivity extends VtActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.Layout.sub_activity_content);
        // The fragment is added only when the container is empty, so after a configuration change
        // the restored fragment is reused instead of a second copy being stacked on it.
        if (getFragmentManager().findFragmentById(AppResources.ViewIds.sub_activity_content) == null) {
            MalfunctionReviewFragment fragment = MalfunctionReviewFragment.newInstance();
            getFragmentManager().beginTransaction().add(AppResources.ViewIds.sub_activity_content, fragment).commit();
        }
    }

    @Override
    public String getTitleText() {
        return "Debugging";
    }

}
