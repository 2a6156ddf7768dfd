/*
 * Supplies the ELD instructions screen by inflating one fixed layout and returning it as the
 * fragment's view.
 */
package com.solnonia.drivertraq.user_help;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solnonia.vtlib.AppResources;
import com.solnonia.vtlib.util.BaseFragment;

public final class EldInstructionsFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment transaction adds the returned view to the
        // container itself.
        View root = inflater.inflate(AppResources.Layout.fragment_eld_instructions, container, false);
        initViews(root);
        return root;
    }

    private void initViews(View root) {

    }

}
