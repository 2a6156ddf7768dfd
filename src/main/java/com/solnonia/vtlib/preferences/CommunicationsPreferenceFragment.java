/*
 * Communications settings screen loaded from an XML preference resource. The server row's summary
 * shows the server URL stored in the device preferences. onCreate gets its dependencies before
 * calling super.onCreate. The support PreferenceFragment calls onCreatePreferences from its
 * onCreate, so devicePrefs is already set when updateServerSummary reads it.
 */
package com.solnonia.vtlib.preferences;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v14.preference.PreferenceFragment;
import android.support.v7.preference.Preference;

import com.solnonia.model.IUserPreferences;
import com.solnonia.vtlib.AppResources;
import com.solnonia.vtlib.app.SessionManager;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.injection.AppComponent;
import com.solnonia.vtlib.model.IUserSession;

public final class CommunicationsPreferenceFragment extends PreferenceFragment {
    private Context appContext;
    private IUserPreferences userPrefs;
    private AppPreferences devicePrefs;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        Activity activity = getActivity();
        // The application context is kept rather than the activity, so the field does not hold on
        // to the activity.
        appContext = activity.getApplicationContext();

        VtApplication application = VtApplication.getInstance();
        AppComponent appComp = application.getAppComponent();

        SessionManager applicationState = appComp.getApplicationState();

        IUserSession session = applicationState.getForegroundSession();

        userPrefs = session.getPreferences();

        devicePrefs = appComp.getPreferencesManager();


        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(AppResources.XmlRes.preferences_communications, rootKey);
        updateServerSummary();
    }

    private final void updateServerSummary() {
        String serverKey = this.getString(AppResources.StringResources.preference_server_key);
        String serverUrl = devicePrefs.getServerUrl();
        Preference preference = this.findPreference(serverKey);
        // If the XML has no preference with the server key, the summary is left unset instead of
        // throwing.
        if (preference != null) {
            preference.setSummary(serverUrl);
        }

    }
}
