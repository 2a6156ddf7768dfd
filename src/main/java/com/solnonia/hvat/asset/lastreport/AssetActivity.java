package com.solnonia.hvat.asset.lastreport;

import android.os.Bundle;

import com.solnonia.vtlib.util.VtActivity;

public class AssetActivity extends VtActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Add the fragment only on first creation. After recreation the framework restores the
        // existing fragment, and adding again would stack a duplicate.
        if (getFragmentManager().findFragmentById(android.R.id.content) == null) {
            AssetLastReportFragment frag = AssetLastReportFragment.newInstance();
            getFragmentManager().beginTransaction().add(android.R.id.content, frag).commit();
        }
    }

}
