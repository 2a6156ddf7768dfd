/*
 * Hosts the asset last-report list by adding an AssetLastReportFragment to the shared root
 * container.
 */
package com.solnonia.hvat.asset.lastreport;

import android.os.Bundle;

import com.solnonia.vtlib.util.VtActivity;
import com.solnonia.vtlib.R;

public class AssetActivity extends VtActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // After a recreate the fragment is restored automatically, so a new one is added only when
        // the container is empty.
        if (getFragmentManager().findFragmentById(R.id.vt_activity_root_container) == null) {
            AssetLastReportFragment frag = AssetLastReportFragment.newInstance();
            getFragmentManager().beginTransaction().add(R.id.vt_activity_root_container, frag).commit();
        }
    }

}
