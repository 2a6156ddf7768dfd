/*
 * Hosts the job site list: on first creation it adds a JobSiteListFragment to the content
 * container, skips that when the fragment manager restored one, and titles the screen "Job Sites".
 */
package com.solnonia.hvat.jobsite;

import android.os.Bundle;

import com.solnonia.vtlib.AppResources;
import com.solnonia.vtlib.util.VtActivity;

public class JobSiteListActivity extends VtActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.Layout.sub_activity_content);

        if (getFragmentManager().findFragmentById(AppResources.ViewIds.sub_activity_content) == null) {
            JobSiteListFragment f = JobSiteListFragment.newInstance();
            getFragmentManager().beginTransaction().add(AppResources.ViewIds.sub_activity_content, f).commit();
        }
    }

    @Override
    public String getTitleText() {
        return "Job Sites";
    }
}
