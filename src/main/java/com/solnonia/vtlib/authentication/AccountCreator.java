/*
 * Logs a user in by creating the account on a background scheduler, then checking the server's
 * minimum app version for that account, and returns the account name and type to the view.
 * Credentials arrive through CredentialsListener. Every outcome goes back through the
 * LoginFragmentListener held in view: loading on and off, a result intent, or an error chosen by
 * exception type. compareVersions supports the version check, and a second onCredentials overload
 * checks a stored password with no network work.
 */
package com.solnonia.vtlib.authentication;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.solnonia.vtlib.R;
import com.solnonia.vtlib.app.SessionManager;
import com.solnonia.vtlib.authentication.util.AccountHelper;
import com.solnonia.vtlib.exception.AccountCreationException;
import com.solnonia.vtlib.exception.OutdatedAppException;
import com.solnonia.vtlib.model.impl.AccountProperty;
import com.solnonia.vtlib.remote.AccountPropertyApi;
import com.solnonia.vtlib.scheduler.SchedulerProvider;
import com.solnonia.vtlib.util.AppVersionUtil;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

public class AccountCreator implements AuthCallbacks.CredentialsListener {

    private static final String TAG = "l";

    private final com.solnonia.vtlib.authentication.util.AccountCreator accountHelper;
    private final AuthCallbacks.LoginFragmentListener view;
    private final SessionManager app;
    private final Context context;
    private final AccountHelper credentialStore;
    private final AccountPropertyApi accountService;
    private final boolean allowDuplicateLogin;
    private final SchedulerProvider schedulers;

    public AccountCreator(AuthCallbacks.LoginFragmentListener view,
                          SessionManager app,
                          com.solnonia.vtlib.authentication.util.AccountCreator helper,
                          Context context,
                          AccountPropertyApi accountService,
                          AccountHelper credentialStore,
                          SchedulerProvider schedulers,
                          boolean allowDuplicateLogin) {
        this.view = view;
        this.accountHelper = helper;
        this.app = app;
        this.context = context;
        this.accountService = accountService;
        this.credentialStore = credentialStore;
        this.schedulers = schedulers;
        this.allowDuplicateLogin = allowDuplicateLogin;
    }

    @Override
    public void onCredentials(String username, String password, String accountType, String authTokenType) {

        // Both lookups run on the calling thread before any account is created, so the
        // connectivity branch below sees the accounts as they were before this attempt.
        Account existingAccount = credentialStore.getAccountByName(username);
        Account defaultAccount = credentialStore.getUnidentifiedDriverAccount();

        // Stops before any loading state is shown when a session for this username already exists
        // and allowDuplicateLogin is true.
        if (app.findSessionByUser(username) != null && allowDuplicateLogin) {
            view.onLoginError(String.format(context.getString(R.string.error_account_already_logged_in), username));
            return;
        }

        view.onLoadingChanged(true);

        // Account creation and the version check both run inside this callable on the IO
        // scheduler; any exception thrown there reaches the error consumer on the main scheduler.
        Observable.fromCallable((Callable<Intent>)() -> {
                    Account account = accountHelper.createAccount(username, password, accountType, authTokenType);

                    checkMinimumVersion(account);

                    return new Intent()
                            .putExtra(AccountManager.KEY_ACCOUNT_NAME, account.name)
                            .putExtra(AccountManager.KEY_ACCOUNT_TYPE, account.type);

                })
                .subscribeOn(schedulers.getIoScheduler())
                .observeOn(schedulers.getMainScheduler())
                .subscribe((Consumer<Intent>)(intent) -> {
                    view.onLoadingChanged(false);
                    view.onResult(Activity.RESULT_OK, intent);
                }, (Consumer<Throwable>)(error) -> {
                    view.onLoadingChanged(false);
                    Log.e(TAG, String.valueOf(error.getMessage()));
                    // Connectivity is reported only when both accounts were found earlier and the
                    // cause's own cause is an IOException. For example, fetchAll throws a wrapper
                    // around an IOException and checkMinimumVersion wraps that again in
                    // AccountCreationException. Other AccountCreationExceptions show their own
                    // message.
                    if (error instanceof AccountCreationException) {
                        if (existingAccount != null && defaultAccount != null &&
                                error.getCause() != null &&
                                error.getCause().getCause() instanceof IOException) {
                            view.onConnectivityError(username); // connectivity issues
                        } else {
                            view.onLoginError(error.getMessage());
                        }
                    } else if (error instanceof OutdatedAppException) {
                        view.onAppOutdated(error.getMessage());
                    } else {
                        view.onLoginError(context.getString(R.string.account_creator_error_unknown));
                    }

                });

    }

    /**
     * Checks the password against the credential store only, with no network call, and on success
     * reports a login without sync.
     */
    @Override
    public void onCredentials(String username, String password) {
        if (credentialStore.checkPassword(username, password)) {
            view.onLoginWithoutSync(username);
        } else {
            view.onLoginError(context.getString(R.string.login_auth_failure));
        }
    }

    /**
     * Reads the first property named app.version.minimum; an empty list, a failed call or a null
     * payload all end in the catch and surface as AccountCreationException. OutdatedAppException
     * is thrown only when the minimum is strictly newer than the installed version name.
     */
    private void checkMinimumVersion(Account account) {
        String minVersion;

        try {
            Map<String, String> options = new HashMap<>();
            options.put("name", "app.version.minimum"); // $NON-NLS
            List<AccountProperty> properties = accountService.fetchAll(account, options).getData();
            minVersion = properties.get(0).getValue();
        } catch (Exception ex) {
            throw new AccountCreationException("Unable to retrieve minimum app version.", ex); // $NON-NLS
        }

        String currentVersion = AppVersionUtil.getVersionName(context);
        if (compareVersions(minVersion, currentVersion) > 0) {
            String message = String.format(context.getString(R.string.error_version_unsupported),
                    context.getString(R.string.app_name),
                    currentVersion,
                    minVersion);
            throw new OutdatedAppException(message);
        }
    }

    /**
     * Compares dotted versions part by part. Each part keeps its leading digits and drops leading
     * zeros; a longer digit string wins, and equal lengths compare as strings, so nothing is
     * parsed and nothing can overflow. Example: "1.10.2-rc" vs "1.9" gives "10" and "9" at index
     * 1, length 2 beats 1, so the result is positive. A missing part becomes "", as does "0", so
     * "1.0" equals "1".
     */
    private static int compareVersions(String a, String b) {
        String[] x = a.trim().split("\\.");
        String[] y = b.trim().split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            String p = i < x.length ? x[i].replaceFirst("\\D.*", "").replaceFirst("^0+", "") : "";
            String q = i < y.length ? y[i].replaceFirst("\\D.*", "").replaceFirst("^0+", "") : "";
            int c = p.length() != q.length() ? Integer.compare(p.length(), q.length()) : p.compareTo(q);
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    /**
     * Implemented by the host activity; AuthenticatorFragment casts its activity to this type to
     * hand back the login result.
     */
    public interface OnLoginResultListener {

        void onResult(int resultCode, Intent data);
    }
}
