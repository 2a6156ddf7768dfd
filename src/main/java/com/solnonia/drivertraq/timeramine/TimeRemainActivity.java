/*
 * Lays out the sub-activity content container, places a HosRecapFragment in it and titles the
 * screen Time Remaining.
 */
package com.solnonia.drivertraq.timeramine;

import android.app.Fragment;
import android.os.Bundle;

import com.solnonia.vtlib.AppResources.Layout;
import com.solnonia.vtlib.AppResources.ViewIds;
import com.solnonia.vtlib.util.VtActivity;

/**
 * Hosts the HOS recap screen with its time remaining clocks.
 */
public class TimeRemainActivity extends VtActivity {

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setContentView( Layout.sub_activity_content );

        setConnectionBar( null );

        // The fragment is added only when the container holds none yet, so a recreated activity
        // keeps the fragment the FragmentManager restored instead of stacking a second one.
        Fragment subFrag = getFragmentManager().findFragmentById( ViewIds.sub_activity_content );
        if (subFrag == null) {
            subFrag = new HosRecapFragment();
            getFragmentManager().beginTransaction().add( ViewIds.sub_activity_content, subFrag ).commit();
        }
    }

    @Override
    public String getTitleText() {
        return "Time Remaining";
    }
}
