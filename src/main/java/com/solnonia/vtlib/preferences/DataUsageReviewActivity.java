/*
 * Hosts DataUsageReviewFragment in the shared sub-activity container. The fragment is added only
 * when the container is empty, so a recreated activity keeps the fragment the framework restored
 * instead of stacking a second one.
 */
package com.solnonia.vtlib.preferences;

import android.os.Bundle;

import com.solnonia.vtlib.AppResources;
import com.solnonia.vtlib.util.VtActivity;

public class DataUsageReviewActivity extends VtActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(AppResources.Layout.sub_activity_content);

        if (getFragmentManager().findFragmentById(AppResources.ViewIds.sub_activity_content) == null) {
            DataUsageReviewFragment fragment = DataUsageReviewFragment.newInstance();
            getFragmentManager().beginTransaction().add(AppResources.ViewIds.sub_activity_content, fragment).commit();
        }

    }

    @Override
    public String getTitleText() {
        return "Debugging";
    }
}
