/*
 * Hosts the work order add/edit fragment in the shared content container, passing the job site and
 * work order ids from the launching intent; a missing extra arrives as 0.
 */
package com.solnonia.hvat.workorder;

import android.os.Bundle;

import com.solnonia.vtlib.R;
import com.solnonia.vtlib.util.VtActivity;

/**
 * Add and edit workorder activity
 */
public class AddOrEditWorkOrderActivity extends VtActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sub_activity_content);

        long jobSiteId = getIntent().getLongExtra("jobSiteId", 0);
        long workOrderId = getIntent().getLongExtra("workOrderId", 0);
        // Adds the fragment only when the container is empty, because after a restore the fragment
        // manager already holds one and adding again would stack a duplicate.
        if (getFragmentManager().findFragmentById(R.id.sub_activity_content) == null) {
            AddOrEditWorkOrderFragment workorderFragment = AddOrEditWorkOrderFragment.newInstance(jobSiteId, workOrderId);
            getFragmentManager().beginTransaction().add(R.id.sub_activity_content, workorderFragment).commit();
        }
    }
}
