/*
 * Builds the help menu from a preference XML and wires three entries: a web help page, the ELD
 * instructions screen and a diagnostic report dialog. onCreatePreferences loads the XML and
 * attaches the click listeners. onViewCreated then reads the jump flag set by UserHelpActivity and
 * opens the ELD instructions at once if it is true. When the report dialog reports done, an
 * EventBus event asks the drawer to close and the hosting activity finishes.
 */
package com.solnonia.drivertraq.user_help;

import android.content.Intent;
import android.os.Bundle;
import android.support.v14.preference.PreferenceFragment;
import android.support.v7.preference.Preference;
import android.view.View;

import com.solnonia.drivertraq.dialogs.DiagnosticReportDialog;
import com.solnonia.drivertraq.webview.WebViewActivity;
import com.solnonia.hvat.main_activity_drawer.MainActivityDrawer;
import com.solnonia.vtlib.AppResources;

import org.greenrobot.eventbus.EventBus;

public final class UserHelpFragment extends PreferenceFragment {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(AppResources.XmlRes.preferences_user_helper, rootKey);

        bindHelpPreferences();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Bundle arguments = getArguments();

        // Relies on arguments being present, which UserHelpActivity always supplies before adding
        // this fragment.
        if (arguments.getBoolean("jump_to_eld_instructions_page", false)) {
            getActivity().startActivity(new Intent(getActivity(), EldInstructionsActivity.class));
            // Clearing the flag in the same arguments Bundle means a later view creation for this
            // fragment does not launch the ELD screen a second time.
            getArguments().putBoolean("jump_to_eld_instructions_page", false);
        }
    }

    private void bindHelpPreferences() {
        // Each entry is looked up by its key string; a key missing from the XML yields null, and
        // that entry is simply left without a listener.
        Preference help = findPreference(getString(AppResources.StringResources.preference_help_center_h5));
        if (help != null) {
            help.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Opens the help URL from string resources in WebViewActivity, titled with the
                    // help menu's string.
                    WebViewActivity.start(getActivity(), getString(AppResources.StringResources.activity_user_help), getString(AppResources.StringResources.uh_url), 1);
                    // Returning true marks the click as handled, so no default preference action
                    // follows.
                    return true;
                }
            });
        }

        Preference eldInstructions = findPreference(getString(AppResources.StringResources.preference_help_eld_instructions));
        if (eldInstructions != null) {
            eldInstructions.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    getActivity().startActivity(new Intent(getActivity(), EldInstructionsActivity.class));
                    return true;
                }
            });
        }

        Preference sendFile = findPreference(getString(AppResources.StringResources.preference_help_center_send_file));
        if (sendFile != null) {
            sendFile.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    showSendReportDialog(new DiagnosticReportDialog.ReportListener() {
                        @Override
                        public void onDone() {
                            // The drawer is closed first and the help screen finished after, so
                            // the user lands back on the main content once the report is done.
                            EventBus.getDefault().post(new MainActivityDrawer.DrawerCloseEvent());

                            getActivity().finish();
                        }
                    });
                    return true;
                }
            });
        }
    }

    /**
     * The dialog is shown through this fragment's manager under the tag "SendReportDialog"; the
     * listener must be set before show so onDone reaches it.
     */
    private void showSendReportDialog(DiagnosticReportDialog.ReportListener listener) {
        DiagnosticReportDialog reportDialog = DiagnosticReportDialog.FACTORY.newInstance();
        reportDialog.setListener(listener);
        reportDialog.show(getFragmentManager(), "SendReportDialog");
    }

}
