/*
 * Adds an AssetMapFragment to the root container on first creation only; after a recreation the
 * fragment manager already holds one there, so no duplicate is added.
 */
package com.solnonia.hvat.asset.map;

import android.os.Bundle;

import com.solnonia.vtlib.util.VtActivity;
import com.solnonia.vtlib.R;

/*
 * Hosts the asset map fragment.
 */
public class AssetMapActivity extends VtActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getFragmentManager().findFragmentById(R.id.vt_activity_root_container) == null) {
            AssetMapFragment fragment = AssetMapFragment.newInstance();
            getFragmentManager().beginTransaction().add(R.id.vt_activity_root_container, fragment).commit();
        }
    }
}
