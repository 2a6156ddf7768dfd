/*
 * Shows the work order list by placing a WorkOrderListFragment in the shared content container,
 * skipping this when a restored fragment is already there, and gives the screen a fixed title.
 */
package com.solnonia.hvat.workorder;

import android.os.Bundle;

import com.solnonia.vtlib.R;
import com.solnonia.vtlib.util.VtActivity;

/**
 * WorkOrder list activity
 */
public class WorkOrderListActivity extends VtActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sub_activity_content);

        if (getFragmentManager().findFragmentById(R.id.sub_activity_content) == null) {
            WorkOrderListFragment workOrderListFragment = WorkOrderListFragment.newInstance();
            getFragmentManager().beginTransaction().add(R.id.sub_activity_content, workOrderListFragment).commit();
        }
    }

    @Override
    public String getTitleText() {
        return "Work Orders";
    }
}
