/*
 * Shows the legal text by inflating a fixed layout. The fragment has no state or logic of its own.
 */
package com.solnonia.vtlib.preferences;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solnonia.vtlib.AppResources;
import com.solnonia.vtlib.util.BaseFragment;

public final class LegalPreferenceFragment extends BaseFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(AppResources.Layout.legal_preference_fragment, container, false);
    }
}
