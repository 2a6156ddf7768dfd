/*
 * Hosts one settings page. The fragment is chosen by the "fragment_type" extra and titled by the
 * "titleName" extra, both set by AppPreferencesActivity. Pressing back on the Hours of Service
 * page (type 1) while a stored changed flag is true shows SendReportDialog. Yes starts a sync of
 * the current account, and Cancel finishes. After any sync outcome, and only while the
 * "syncDialogLogout" fragment exists, the activity stores the retention value, may delete the
 * database, finishes and launches the splash for logout.
 */
package com.solnonia.vtlib.preferences;

import android.accounts.Account;
import android.app.Fragment;
import android.os.Bundle;

import com.solnonia.vtlib.AppResources;
import com.solnonia.vtlib.dialogs.dailylogs.OnCancelClickListener;
import com.solnonia.vtlib.dialogs.dailylogs.OnYesClickListener;
import com.solnonia.vtlib.dialogs.dailylogs.SendReportDialog;
import com.solnonia.vtlib.provider.VtLibDatabaseHelper;
import com.solnonia.vtlib.util.SharedPreferencesUtil;
import com.solnonia.vtlib.util.VtActivity;
import com.solnonia.vtlib.vbus.utils.VbusDisconnectedBar;

import java.util.ArrayList;

public class SettingSubActivity extends VtActivity {
    private String title = "Settings";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.Layout.sub_activity_content);
        findViewById(AppResources.ViewIds.sub_activity_content)
                .setBackgroundColor(getResources().getColor(AppResources.Colors.setting_window_background_color));

        // getStringExtra returns null when the extra is missing, so the "Settings" default is
        // replaced by null in that case.
        title = getIntent().getStringExtra("titleName");
        setTitle(title);

        // Adds a fragment only on first creation. After a restart the framework has already
        // restored one into the container.
        if (getFragmentManager().findFragmentById(AppResources.ViewIds.sub_activity_content) == null) {
            // A missing extra defaults to 1, Hours of Service.
            Fragment fragment = createFragment(getIntent().getIntExtra("fragment_type", 1));
            getFragmentManager().beginTransaction().add(AppResources.ViewIds.sub_activity_content, fragment).commit();
        }
        setConnectionBar((VbusDisconnectedBar) null);
    }

    private Fragment createFragment(int type) {
        switch (type) {

            case 1:
                return new HosPreferenceFragment();

            case 2:
                return new DevicePreferenceFragment();

            case 3:
                return new GpsPreferenceFragment();

            case 4:
                return new DebuggingPreferenceFragment();

            case 5:
                return new VbusPreferenceFragment();

            case 6:
                return new PrivacyPreferenceFragment();

            case 7:
                return new LegalPreferenceFragment();

            case 8:
                return AboutPreferenceFragment.newInstance();

            case 9:
                return new CommunicationsPreferenceFragment();
            case 10:
                return new UserPreferenceFragment();

            // Any unknown type falls back to the About page.
            default:
                return AboutPreferenceFragment.newInstance();
        }
    }

    @Override
    public void onBackPressed() {
        // Uses the same default of 1 as onCreate, so a missing extra is treated as Hours of
        // Service here too.
        int type = getIntent().getIntExtra("fragment_type", 1);
        if (type == 1 && SharedPreferencesUtil.getBoolean(SendReportDialog.tags.getChangedMessage(), false)) {

            SendReportDialog sendReportDialog = new SendReportDialog();
            sendReportDialog.show(getFragmentManager(), SendReportDialog.tags.getDialogTag());
            sendReportDialog.onYesClickListener = new OnYesClickListener() {
                @Override
                public void onYes() {
                    Account account = getUserSession().getAccount();
                    ArrayList<Account> accounts = new ArrayList<>();
                    accounts.add(account);
                    // The sync result comes back through the three callbacks below, which decide
                    // whether to log out.
                    appState.syncBeforeLogout(accounts, SettingSubActivity.this);
                }
            };

            sendReportDialog.onCancelClickListener = new OnCancelClickListener() {
                @Override
                public void onCancel() {
                    finish();
                }
            };
        } else {
            finish();
        }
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
        if (getFragmentManager().findFragmentByTag("syncDialogLogout") != null) {

            // Reads the value the dialog left in temporary storage (default 0) and saves it as the
            // retention-days setting. For example, 20 is above 16 and deletes the database, while
            // 16 keeps it.
            int logoutDuration = SharedPreferencesUtil.getInt(SendReportDialog.tags.getTempStorageTag(), 0);
            SharedPreferencesUtil.putInt("preference_driver_daily_data_retention_days", logoutDuration);

            if (logoutDuration > 16) {
                VtLibDatabaseHelper.deleteDatabase(getAppContext());
            }
            // Finishes this screen first, then launches the splash for logout with off-duty
            // creation turned off.
            finish();
            getAppState().launchSplashForLogout(accounts, false);
        }
    }

    @Override
    public String getTitleText() {
        return title;
    }
}
