/*
 * Acts as the launcher that decides whether to open SplashActivity at once or to add or log in an
 * account first. onCreate checks that the device is allowed and starts a background startup
 * routine. It also applies the theme and may divert to the EULA screen. onResume opens the splash
 * when a foreground session exists and no new login is needed. Otherwise it calls
 * AccountManager.addAccount, whose result leads to a direct open or a sync dialog. Sync and
 * connectivity-dialog callbacks either open the account or restart the add-account flow.
 */
package com.solnonia.vtlib.authentication;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import io.reactivex.functions.Consumer;

import com.solnonia.hvat.main_activity.SplashActivity;
import com.solnonia.vtlib.AppResources;
import com.solnonia.vtlib.app.SessionManager;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.authentication.util.AccountHelper;
import com.solnonia.vtlib.dialogs.ConnectivityErrorDialog;
import com.solnonia.vtlib.eula.EulaActivity;
import com.solnonia.vtlib.injection.AppComponent;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.sync.SyncProgressDialog;
import com.solnonia.vtlib.sync.model.SyncObjectType;
import com.solnonia.vtlib.sync.model.SyncType;
import com.solnonia.vtlib.util.DeviceUtils;
import com.solnonia.vtlib.util.AppVersionUtil;
import com.solnonia.vtlib.util.logging.AppLogger;

import java.util.ArrayList;
import java.util.concurrent.Callable;

/**
 * Starts the SplashActivity, adding or logging in an account first when needed.
 */
public class StartMainActivity extends Activity implements ConnectivityErrorDialog.ConnectivityErrorListener, SyncProgressDialog.SyncDialogCallback {
    private String tag = getClass().getSimpleName();
    private AccountManager accountManager;
    private AccountHelper accountLookup;
    private AppPreferences preferences;

    private DeviceUtils deviceSupport;
    private SessionManager sessionManager;

    /**
     * Read from the "is_add_account" extra and copied into preferences. A true value forces the
     * login flow even when a session exists.
     */
    private boolean addAccountRequested = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        DeviceUtils.initialize();

        AppComponent moduleInjector = VtApplication.getInstance().getAppComponent();
        deviceSupport = moduleInjector.getDeviceUtils();
        accountLookup = moduleInjector.authenticationUtil();
        accountManager = moduleInjector.getAccountManager();
        preferences = moduleInjector.getPreferencesManager();

        // A disallowed device ends the whole process, not just this activity.
        if(!isDeviceAllowed()) {
            finish();
            android.os.Process.killProcess(android.os.Process.myPid());
        }

        sessionManager = VtApplication.getComponent(this);

        final Bundle extras = getIntent().getExtras();
        if (extras != null) {
            addAccountRequested = extras.getBoolean("is_add_account", false);
        }

        preferences.setAddAccountRequested(addAccountRequested);

        // Startup runs on the IO scheduler with the foreground session. Its result is ignored and
        // any error is only logged, so launching is never blocked or stopped by it.
        io.reactivex.Observable.fromCallable((Callable<Boolean>) () -> {
            AppVersionUtil.vtStartup(this, sessionManager.getForegroundSession());
            return true;
        }).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe((Consumer<Boolean>) args -> {}, (Consumer<Throwable>) throwable -> {
            AppLogger.logError("VtGlobals.vtStartup error", throwable);
        });

        setTheme(preferences.getThemeResId());
        getTheme().applyStyle(preferences.getBaseThemeResId(), true);

        // Devices that need no EULA are marked as accepted, so the check below only diverts
        // devices where acceptance is required and still pending.
        if (!deviceSupport.isEulaRequired()) {
            preferences.setEulaAccepted(true);
        }

        if(!preferences.isEulaAccepted()) {
            startActivity(new Intent(this, EulaActivity.class));
            finish();
        }
    }

    /**
     * Returns true when the device feature is not activated or when none of three system
     * properties is set; the properties are tried in order until one is non-empty. Otherwise the
     * device id decides: for example, an activated device with only "sys.knox.bbcid" set is
     * allowed only if getDeviceId() returns a non-empty value.
     */
    private boolean isDeviceAllowed() {
        //if knox is not activated on the device, allow it
        if(!deviceSupport.isKnoxActivated()) return true;

        //if knox is activated, look up a knox version or the bbcid
        String knoxSSOVersion = deviceSupport.getSystemProperty("net.knox.shareddevice.version");
        if(TextUtils.isEmpty(knoxSSOVersion)) {
            knoxSSOVersion = deviceSupport.getSystemProperty("net.knoxsso.version");
        }

        if(TextUtils.isEmpty(knoxSSOVersion)) {
            knoxSSOVersion = deviceSupport.getSystemProperty("sys.knox.bbcid");
        }

        if(TextUtils.isEmpty(knoxSSOVersion)) return true;
        //if one of them is found, the device id must be present
        final String imei = deviceSupport.getDeviceId();
        if(TextUtils.isEmpty(imei)) return false;
        else return true;
    }

    private void launchSplash(boolean addAccountRequested, String accountName) {
        Intent intent = new Intent(this, SplashActivity.class);
        // Launch type 0 carries the account name and the add-account flag; the flag comes from the
        // field, not the parameter. Launch type 3 carries neither, so accountName is ignored on
        // that path.
        if (addAccountRequested) {
            intent.putExtra("launch_type", 0);
            intent.putExtra("account_name", accountName);
            intent.putExtra("is_add_account", this.addAccountRequested);
        } else {
            intent.putExtra("launch_type", 3);
        }
        startActivity(intent);
        finish();
    }

    @Override protected void onResume() {
        super.onResume();

        IUserSession session = sessionManager.getForegroundSession();

        // While a sync dialog is attached its callbacks drive navigation, so a resume must not
        // start a second login or launch.
        if(isSyncDialogShowing()) return;

        //if the session is not null, open the splashActivity to start the app, however
        //a launch to add an account always requires login
        boolean isNewLogin = session == null || addAccountRequested || sessionManager.getLoggedInSessions().isEmpty();

        if (session != null && !isNewLogin) launchSplash(false, session.getToken());
        else addOrLoginAccount();
    }

    private boolean isSyncDialogShowing() {
        return getFragmentManager().findFragmentByTag("com.solnonia.vtlib.sync.SyncDialog") != null;
    }

    private void addOrLoginAccount() {
        String accountType = getResources().getString(AppResources.StringResources.account_type);
        // The activity argument lets AccountManager start the authenticator's login screen itself.
        // With a null handler the callback runs on the main thread, and a missing or unknown
        // account name ends the callback without navigating.
        accountManager.addAccount(accountType, "Full access", null, null, this, future -> {
            try {
                Bundle bundle = future.getResult();
                Log.d(tag, "AddNewAccount Bundle is " + bundle);
                String accountName = bundle.getString(AccountManager.KEY_ACCOUNT_NAME);
                boolean loginWithoutSync = bundle.getBoolean("LOGIN_WITHOUT_SYNC", false);
                Account account = accountLookup.getAccountByName(accountName);
                if (account != null)  {
                    if (loginWithoutSync) {
                        openAccount(account.name);
                    } else {
                        startAccountSync(account);
                    }
                }
            } catch (OperationCanceledException e) {
                // User cancelled the login dialog.
                finish();
            } catch (Exception e) {
                Log.e(tag, "authenticateOrAddNewAccount: ", e);
                // The exception text is shown as a toast; showToast skips it when the message is
                // null or empty.
                showToast(e.getMessage());
            }
        }, null);
    }

    private void startAccountSync(Account account) {
        boolean firstLogin = isFirstLogin(account);
        // The first-login marker is switched to "false" before sync is enabled, so sync is enabled
        // only on the first login after the marker was "true".
        if (firstLogin) {
            accountManager.setUserData(account, "SOLNONIA_FIRST_LOGIN", "false");
            accountLookup.enableSync(account);
        }
        // AuthenticatorActivity already started its own sync dialog and IM login after this login,
        // so the flag is consumed here and the account opens directly.
        if(AuthenticatorActivity.loginFinished) {
            AuthenticatorActivity.loginFinished = false;
            openAccount(account.name);
            return;
        }
        SyncProgressDialog dialog = SyncProgressDialog.newInstance(account, SyncType.INCREMENTAL_SYNC, SyncObjectType.USER_PREFERENCE, false, true, true);
        // Uses the tag that isSyncDialogShowing checks. Executing the transaction at once lets an
        // immediate onResume see the dialog and return early.
        getFragmentManager().beginTransaction().add(dialog, "com.solnonia.vtlib.sync.SyncDialog").commitAllowingStateLoss();
        getFragmentManager().executePendingTransactions();
    }

    private boolean isFirstLogin(Account account) {
        // Only the exact string "true" counts; a missing value or any other value means not first
        // login.
        return "true".equals(accountManager.getUserData(account, "SOLNONIA_FIRST_LOGIN"));
    }

    private void showToast(String message) {
        if (TextUtils.isEmpty(message)) {
            return;
        }
        runOnUiThread(() -> Toast.makeText(StartMainActivity.this.getBaseContext(), message, Toast.LENGTH_SHORT).show());
    }

    @Override public void onSyncCompleted(ArrayList<Account> accounts) {
        // Completion and skipping both open the first account in the list, so the list must not be
        // empty.
        openAccount(accounts.get(0).name);
    }

    @Override public void onSyncSkipped(ArrayList<Account> accounts) {
        openAccount(accounts.get(0).name);
    }

    @Override public void onSyncFailed(ArrayList<Account> accounts) {
        // A failed sync restarts the add-or-login flow instead of opening the account.
        addOrLoginAccount();
    }

    private void openAccount(String accountName) {
        launchSplash(true, accountName);
    }

    /**
     * The neutral, positive and negative connectivity-dialog buttons all restart the add-or-login
     * flow. Only the account-specific positive click opens an account directly.
     */
    @Override public void onNeutralClick(DialogFragment dialog) {
        addOrLoginAccount();
    }

    @Override public void onPositiveClick(DialogFragment dialog) {
        addOrLoginAccount();
    }

    @Override
    public void onPositiveClickWithAccount(DialogFragment dialog, String accountName) {
        openAccount(accountName);
    }

    @Override public void onNegativeClick(DialogFragment dialog) {
        addOrLoginAccount();
    }


    @Override protected void onDestroy() {
        super.onDestroy();
    }
}
