/*
 * Inflates the same layout that the IFTA summary screen uses, but binds no views, sets no
 * listeners and loads no data.
 */
package com.solnonia.drivertraq.ifta;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solnonia.vtlib.AppResources;
import com.solnonia.vtlib.util.BaseFragment;

public class MileageByStateFragment extends BaseFragment {

    public MileageByStateFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(AppResources.Layout.fragment_ifta, container, false);
    }

    /**
     * Creates the fragment with no arguments for MileageByStateActivity.
     */
    public static MileageByStateFragment newInstance() {
        return new MileageByStateFragment();
    }
}
