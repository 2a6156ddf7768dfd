/*
 * Shows the foreground session's token in the email view and a change-password button. The button
 * is hidden when FeatureToggle.isEnabled() is true, and clicking it opens ChangePasswordDialog.
 * The application context captured in onAttach is used in onDestroy to register this fragment with
 * the app's ref watcher.
 */
package com.solnonia.vtlib.preferences;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.solnonia.vtlib.AppResources;
import com.solnonia.vtlib.app.FeatureToggle;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.password.ChangePasswordDialog;

public class UserPreferenceFragment extends Fragment {

    private Context appContext;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Keeps the application context, not the activity, so onDestroy can still reach it without
        // holding the activity.
        appContext = activity.getApplicationContext();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        VtApplication.getRefWatcher(appContext).watch(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View ret = inflater.inflate(AppResources.Layout.fragment_user_settings_preference, container, false);

        TextView userEmail = (TextView) ret.findViewById(AppResources.ViewIds.user_email);
        Button changePasswordBtn = (Button) ret.findViewById(AppResources.ViewIds.changePasswordBtn);

        // The email view shows the session token string.
        userEmail.setText(VtApplication.getComponent(getActivity()).getForegroundSession().getToken());
        changePasswordBtn.setVisibility(FeatureToggle.isEnabled() ? View.GONE : View.VISIBLE);
        changePasswordBtn.setOnClickListener(v -> showChangePasswordDialog());
        return ret;
    }

    public void showChangePasswordDialog() {
        // Uses the activity's fragment manager, so this only works while the fragment is attached.
        ChangePasswordDialog.newInstance().show(getActivity().getFragmentManager(), "ChangePasswordDialog");
    }

}
