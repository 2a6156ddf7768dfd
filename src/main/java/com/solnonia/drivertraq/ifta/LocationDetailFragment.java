/*
 * Inflates the location-detail layout without binding views, setting listeners or loading data.
 */
package com.solnonia.drivertraq.ifta;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solnonia.vtlib.AppResources;
import com.solnonia.vtlib.util.BaseFragment;

public class LocationDetailFragment extends BaseFragment {

    public LocationDetailFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(AppResources.Layout.fragment_location_detail, container, false);
    }

    /**
     * Creates the fragment with no arguments, which is how LocationDetailActivity adds it.
     */
    public static LocationDetailFragment newInstance() {
        return new LocationDetailFragment();
    }
}
