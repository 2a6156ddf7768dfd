package com.solnonia.hvat.mileage;

import android.os.Bundle;

import com.solnonia.vtlib.util.VtActivity;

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
        if (getFragmentManager().findFragmentById(android.R.id.content) == null) {
            // Skipped after recreation, when the framework has already restored this fragment into
            // the content container.
            MileageFragment mileageFragment = MileageFragment.newInstance();
            getFragmentManager().beginTransaction().add(android.R.id.content, mileageFragment).commit();
        }


    }
}
