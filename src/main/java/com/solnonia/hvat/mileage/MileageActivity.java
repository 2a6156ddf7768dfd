/*
 * Hosts the mileage screen by placing a MileageFragment in the root container view when the
 * activity is created.
 */
package com.solnonia.hvat.mileage;

import android.os.Bundle;

import com.solnonia.vtlib.util.VtActivity;
import com.solnonia.vtlib.R;

@Deprecated
public class MileageActivity extends VtActivity {
    public MileageActivity() {
        super();
    }

    @Override
    protected void onCreate(Bundle savedInstance)
    {
        super.onCreate(savedInstance);

        // During initial setup, plug in the mileage fragment.
        if (getFragmentManager().findFragmentById(R.id.vt_activity_root_container) == null) {
            // A null lookup means this is the first creation. After a configuration change the
            // framework restores the old fragment, so adding another would stack a duplicate.
            MileageFragment mileageFragment = MileageFragment.newInstance();
            getFragmentManager().beginTransaction().add(R.id.vt_activity_root_container, mileageFragment).commit();
        }


    }
}
