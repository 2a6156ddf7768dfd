/*
 * Hosts the job site add/edit form: reads the job site id from the launching intent, or 0 when it
 * is absent, and hands it to a new form fragment.
 */
package com.solnonia.hvat.jobsite;

import android.os.Bundle;

import com.solnonia.vtlib.AppResources;
import com.solnonia.vtlib.util.VtActivity;

public class AddOrEditJobSiteActivity extends VtActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.Layout.sub_activity_content);

        long jobSiteId = getIntent().getLongExtra(AddOrEditJobSiteFragment.ARG_JOBSITE_ID, 0);

        // Skipped when the fragment manager has already restored the form, so recreation does not
        // add a second copy.
        if(getFragmentManager().findFragmentById(AppResources.ViewIds.sub_activity_content) == null) {
            AddOrEditJobSiteFragment f = AddOrEditJobSiteFragment.newInstance(jobSiteId);
            getFragmentManager().beginTransaction().add(AppResources.ViewIds.sub_activity_content, f).commit();
        }
    }

    @Override
    public String getTitleText() {
        return "Job Site";
    }
}
