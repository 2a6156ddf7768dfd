/*
 * Top-level settings list, rebuilt from session, feature and device flags each time the activity
 * resumes. Each row carries a type number. A click maps that number to a title resource and starts
 * SettingSubActivity with the title and the same number as the fragment type. The night-mode
 * switch stores a 0/1/2 choice in AppSettings and recreates the activity. Logout stores the
 * off-duty choice and calls syncBeforeLogout. Each of the three sync callbacks then launches the
 * splash and finishes, but only while a fragment tagged "syncDialogLogout" exists.
 */
package com.solnonia.vtlib.preferences;

import android.accounts.Account;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.AppCompatDelegate;
import android.view.View;
import android.widget.ListView;

import com.solnonia.model.IUserPreferences;
import com.solnonia.vtlib.AppResources;
import com.solnonia.vtlib.app.SessionManager;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.dialogs.LogoutDialog;
import com.solnonia.vtlib.injection.AppComponent;
import com.solnonia.vtlib.sync.SyncProgressDialog;
import com.solnonia.vtlib.util.AppSettings;
import com.solnonia.vtlib.util.DeviceUtils;
import com.solnonia.vtlib.util.UserPermissionChecker;
import com.solnonia.vtlib.util.VtActivity;
import com.solnonia.vtlib.util.AppVersionUtil;
import com.solnonia.vtlib.vbus.utils.VbusDisconnectedBar;
import com.solnonia.vtlib.views.SlideButton;

import java.util.ArrayList;

public class AppPreferencesActivity extends VtActivity implements
        View.OnClickListener,
        LogoutDialog.LogoutDialogListener,
        SyncProgressDialog.SyncDialogCallback {

    /**
     * Set by the logout dialog and read later by the sync callbacks. It is saved in the instance
     * state so it survives recreation between those two points.
     */
    private boolean shouldCreateOffDutyOnLogout;

    private ListView settingList;

    private int savedPrefsVersion;
    private AppPreferences devicePrefs;
    private int nightMode;
    private AppCompatDelegate delegate;
    private int oldConfigOrientation;

    private SessionManager sessionManager;

    private DeviceUtils appSettings;

    private IUserPreferences userPrefs;
    private UserPermissionChecker featureGate;
    /**
     * Reused across resumes. It is cleared before each rebuild so rows are not added twice.
     */
    private ArrayList<SettingItem> settingItems = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppComponent appComp = VtApplication.getInstance().getAppComponent();

        sessionManager = appComp.getApplicationState();
        appSettings = appComp.getDeviceUtils();
        devicePrefs = appComp.getPreferencesManager();
        // Assumes a foreground session exists, since getPreferences is called on it directly.
        userPrefs = sessionManager.getForegroundSession().getPreferences();
        featureGate = appComp.getUserPermissionChecker();

        super.onCreate(savedInstanceState);
        setContentView(AppResources.Layout.settings_activity);

        settingList = (ListView) findViewById(AppResources.ViewIds.setting_list);
        setConnectionBar((VbusDisconnectedBar) null);

        // A fresh start reads the night bits of the current configuration. A restart reads the
        // values onSaveInstanceState wrote, so the keys here must match the keys used there.
        if (savedInstanceState == null) {
            nightMode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        } else {
            nightMode = savedInstanceState.getInt("ARG_CURRENT_NIGHT_MODE");
            oldConfigOrientation = savedInstanceState.getInt("ARG_OLD_CONFIG_ORIENTATION");
            shouldCreateOffDutyOnLogout = savedInstanceState.getBoolean("ARG_SHOULD_CREATE_OFF_DUTY_ON_LOGOUT", false);
        }

        AppVersionUtil.checkVersion(this, userPrefs);

        android.support.v7.app.ActionBar actionBar = getDelegate().getSupportActionBar();

        if (actionBar != null) {
            actionBar.hide();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putInt("ARG_CURRENT_NIGHT_MODE", nightMode);
        // Stores the getChangingConfigurations() bit mask under this key, not a Configuration
        // orientation constant.
        outState.putInt("ARG_OLD_CONFIG_ORIENTATION", getChangingConfigurations());
        outState.putBoolean("ARG_SHOULD_CREATE_OFF_DUTY_ON_LOGOUT", shouldCreateOffDutyOnLogout);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Built on each return, so rows turned on meanwhile (Debugging, from the About screen) show.
        settingItems.clear();
        initSettingItems();
        // The title bar is refreshed only when the stored prefs version differs from
        // savedPrefsVersion.
        if (savedPrefsVersion != devicePrefs.getPrefsVersion()) {
            updateTitleBar();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (delegate != null)
            delegate.onDestroy();
    }

    @Override
    public void onClick(View v) {
    }


    @Override
    public void onLogout(final DialogFragment dialog, final ArrayList<Account> accountsToSync, boolean createOffDuty) {
        // Must be stored before the sync starts, because finishLogoutIfSyncing reads it when a
        // sync callback arrives.
        shouldCreateOffDutyOnLogout = createOffDuty;
        sessionManager.syncBeforeLogout(accountsToSync, this);
    }

    @Override
    public void onSyncCompleted(ArrayList<Account> accounts) {
        finishLogoutIfSyncing(accounts);
    }

    @Override
    public void onSyncSkipped(ArrayList<Account> accounts) {
        finishLogoutIfSyncing(accounts);
    }

    @Override
    public void onSyncFailed(ArrayList<Account> accounts) {
        finishLogoutIfSyncing(accounts);
    }

    private void finishLogoutIfSyncing(ArrayList<Account> accounts) {
        // The tag check means only a sync started for logout finishes this screen. Other syncs
        // that report here do nothing.
        if (getFragmentManager().findFragmentByTag("syncDialogLogout") != null) {
            sessionManager.launchSplashForLogout(accounts, shouldCreateOffDutyOnLogout);
            finish();
        }
    }

    private void initSettingItems() {

        // The fourth argument is the type number that openSubSettings and
        // SettingSubActivity.createFragment switch on. The night-mode row uses -1, which
        // openSubSettings ignores.
        SettingItem hoursOfService = new SettingItem("Hours of Service", "Hours of Service Preferences", -1, 1);
        SettingItem gps = new SettingItem("GPS", "GPS Preference", -1, 3);
        SettingItem device = new SettingItem("Device", "Device Preference", -1, 2);
        SettingItem realTimeAlert = new SettingItem("Real Time Alert", "Turn on alerts for services nearby", -1, 11);
        SettingItem vehicleData = new SettingItem("Vehicle Data Settings", "Vehicle Bus Data Configuration", -1, 5);
        SettingItem legal = new SettingItem("Legal", "End User License Agreement", -1, 7);
        SettingItem about = new SettingItem("About", "Copyright \u00A92019 Sample Haulage Co", -1, 8);
        SettingItem night_mode = new SettingItem("Night Mode ", null, -1, -1);

        SettingItem debugging = new SettingItem(getResources().getString(AppResources.StringResources.preference_title_debugging),
                getResources().getString(AppResources.StringResources.preference_summary_debugging), -1, 4);
        SettingItem communications = new SettingItem(getResources().getString(AppResources.StringResources.communications),
                getResources().getString(AppResources.StringResources.communication_options_summary), -1, 9);

        SettingItem userPreference = new SettingItem(getResources().getString(AppResources.StringResources.preference_title_user_preference),
                getResources().getString(AppResources.StringResources.preference_summary_user_preference), -1, 10);


        // Exactly one of Hours of Service or User Preference is shown. Hours of Service needs both
        // the driver-logs flag and the driver permission.
        if (userPrefs.getShowDriverLogs() && featureGate.isDriverPreference(userPrefs)) {
            settingItems.add(hoursOfService);
        } else {
            settingItems.add(userPreference);
        }

        settingItems.add(gps);
        settingItems.add(device);
        settingItems.add(night_mode);
        settingItems.add(realTimeAlert);
        // Rows appear in the order they are added. Vehicle Data needs an online session, and Legal
        // needs the device flag.
        if (sessionManager.getForegroundSession().isOnline()) {
            settingItems.add(vehicleData);
        }

        if (appSettings.isLegalEnabled()) {
            settingItems.add(legal);
        }

        settingItems.add(about);

        // These two rows appear only after the debugging flag is set, for example by seven taps on
        // the About screen, once the user returns here.
        if (devicePrefs.isDebuggingEnabled()) {
            settingItems.add(debugging);
            settingItems.add(communications);
        }

        // Each rebuild creates a new adapter and attaches fresh listeners to it.
        PreferenceListAdapter adapter = new PreferenceListAdapter(this, settingItems);

        settingList.setAdapter(adapter);
        adapter.setHeaderClickListener(new PreferenceListAdapter.OnHeaderClickListener() {
            @Override
            public void onClick(int type) {
                openSubSettings(type);
            }
        });

        adapter.setSwitchListener(new SlideButton.OnStateChangeListener() {
            @Override
            public void onStateChanged(SlideButton.ButtonState daystate) {

                // 2 = night, 1 = day, 0 = automatic
                if (daystate == SlideButton.ButtonState.BUTTON_ON) {
                    nightMode = 2;
                } else if (daystate == SlideButton.ButtonState.BUTTON_OFF) {
                    nightMode = 1;
                } else {
                    nightMode = 0;
                }


                // Recreation is posted 100 ms later so the switch callback returns before the
                // activity is torn down. The choice is saved synchronously below, before the
                // posted recreate runs.
                settingList.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        AppPreferencesActivity.this.recreate();
                    }
                }, 100);

                AppSettings.getInstance().setChooseMode(nightMode);
            }
        });
        adapter.notifyDataSetChanged();
    }

    @Override
    public String getTitleText() {
        return "Settings";
    }

    private void openSubSettings(int type) {
        // A type not listed below, such as the night-mode row's -1, returns without starting
        // anything.
        int fragmentType = 1;
        int titleRes = -1;

        if (type == 4) {
            titleRes = AppResources.StringResources.preference_title_debugging;
            fragmentType = 4;
        } else if (type == 2) {
            titleRes = AppResources.StringResources.preference_title_device;
            fragmentType = 2;
        } else if (type == 3) {
            titleRes = AppResources.StringResources.preference_title_gps;
            fragmentType = 3;
        } else if (type == 1) {
            titleRes = AppResources.StringResources.preference_title_hos;
            fragmentType = 1;
        } else if (type == 5) {
            titleRes = AppResources.StringResources.preference_title_vehicle_data_settings;
            fragmentType = 5;
        } else if (type == 8) {
            titleRes = AppResources.StringResources.about;
            fragmentType = 8;
        } else if (type == 10) {
            titleRes = AppResources.StringResources.preference_title_user_preference;
            fragmentType = 10;
        } else if (type == 6) {
            titleRes = AppResources.StringResources.preference_title_privacy;
            fragmentType = 6;
        } else if (type == 9) {
            titleRes = AppResources.StringResources.communications;
            fragmentType = 9;
        } else if (type == 7) {
            titleRes = AppResources.StringResources.legal;
            fragmentType = 7;
        } else {
            return;
        }

        startSettingSubActivity(getResources().getString(titleRes), fragmentType);
    }

    private void startSettingSubActivity(String title, int fragmentType) {
        // These extra keys must match the ones SettingSubActivity reads in onCreate and
        // onBackPressed.
        Intent intent = new Intent(this, SettingSubActivity.class);
        intent.putExtra("titleName", title);
        intent.putExtra("fragment_type", fragmentType);
        startActivity(intent);
    }


    public void updateTitleBar() {
    }

}
