/*
 * Hosts the work order check-in fragment in the shared content container, passing the work order
 * id from the launching intent, which is 0 when the extra is missing.
 */
package com.solnonia.hvat.workorder;

import android.os.Bundle;

import com.solnonia.vtlib.R;
import com.solnonia.vtlib.util.VtActivity;

/**
 * Work order check-in activity
 */
public class CheckInActivity extends VtActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sub_activity_content);

        long workOrderId = getIntent().getLongExtra("workOrderId", 0);
        // Adds the fragment only on first creation, so a restored one is not duplicated.
        if (getFragmentManager().findFragmentById(R.id.sub_activity_content) == null) {
            WorkOrderCheckInFragment checkInFragment = WorkOrderCheckInFragment.newInstance(workOrderId);
            getFragmentManager().beginTransaction().add(R.id.sub_activity_content, checkInFragment).commit();
        }
    }

    @Override
    public String getTitleText() {
        return "CheckIn";
    }
}
