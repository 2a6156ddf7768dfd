package com.solnonia.hvat.main_activity;

import android.accounts.Account;
import android.content.Context;
import android.content.Intent;

import com.solnonia.model.IUserPreferences;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.app.SessionManager;
import com.solnonia.vtlib.authentication.util.AccountCreator;
import com.solnonia.vtlib.authentication.util.AccountHelper;
import com.solnonia.vtlib.diagnostics.DiagnosticLog;
import com.solnonia.vtlib.exception.AccountCreationException;
import com.solnonia.vtlib.exception.AuthenticationException;
import com.solnonia.vtlib.logging2.FileLogger;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.UserPreferences;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.preferences.UserPreferences2;
import com.solnonia.vtlib.provider.adapters.UserPreferenceProvider;
import com.solnonia.vtlib.scheduler.SchedulerProvider;
import com.solnonia.vtlib.sync.model.SyncObjectType;
import com.solnonia.vtlib.sync.model.SyncType;
import com.solnonia.vtlib.sync.syncadapter.SyncManager;
import com.solnonia.vtlib.util.HosAccountProperties;
import com.solnonia.vtlib.util.UserPermissionChecker;

import java8.util.Optional;

import java.util.ArrayList;
import java.util.concurrent.Callable;

/**
 * <p>Presenter meant to be used by the splash screen. Reads the launch intent, does the work for the launch type in
 * the background and tells the {@link SplashContract.MainActivityArgs} view where to go next or which error to
 * show.</p>
 * <p>Launch type 0 logs an account in; an added account without driver permission is refused.<br>
 * Launch type 1 brings the session of the given account to the foreground.<br>
 * Launch type 2 logs out the given accounts.</p>
 */
public class LoginPresenter implements SplashContract.MainActivityPresenter {

    private final Context context;
    private final SessionManager sessionManager;
    private final UserPreferenceProvider dataProvider;
    private final HosAccountProperties appSettings;
    private final AccountHelper accountHelper;
    private final UserPermissionChecker coDriverValidator;
    private final SplashContract.MainActivityArgs view;
    private final AppPreferences startupHelper;
    private final AccountCreator accountManager;
    private final SyncManager syncRequester;
    private final SchedulerProvider schedulers;

    // Values from the launch intent
    private final boolean isAddAccount;
    private final String accountName;
    private final ArrayList<Account> loggedOutAccounts;
    private final int launchType;
    private final String sessionAccountName;
    private final boolean restartServices;
    /**
     * Passed unchanged to logoutAccounts for launch type 2.
     */
    private final boolean createOffDutyOnLogout;

    private io.reactivex.disposables.Disposable disposable;

    /**
     * Constructor. Initializes dependencies and collects the launch intent extras
     */
    public LoginPresenter(SplashContract.MainActivityArgs mainView, Intent intent, SessionManager sessionManager,
                   AccountHelper accountHelper, UserPermissionChecker coDriverValidator, AccountCreator accountManager,
                   SyncManager syncRequester, Context context, HosAccountProperties appSettings,
                   UserPreferenceProvider dataProvider, AppPreferences startupHelper, SchedulerProvider schedulers) {
        this.view = mainView;
        this.sessionManager = sessionManager;
        this.accountHelper = accountHelper;
        this.coDriverValidator = coDriverValidator;
        this.accountManager = accountManager;
        this.syncRequester = syncRequester;
        this.context = context;
        this.appSettings = appSettings;
        this.dataProvider = dataProvider;
        this.startupHelper = startupHelper;
        this.schedulers = schedulers;
        // accountName and sessionAccountName both come from the same "account_name" extra.
        isAddAccount = intent.getBooleanExtra("is_add_account", false);
        accountName = intent.getStringExtra("account_name");
        // -1 when absent. No case matches -1, so the work does nothing and only the navigation
        // below runs.
        launchType = intent.getIntExtra("launch_type", -1);
        // Null when the extra is absent; it is only used by launch type 2.
        loggedOutAccounts = intent.getParcelableArrayListExtra("accounts_logged_out");
        sessionAccountName = intent.getStringExtra("account_name");
        restartServices = intent.getBooleanExtra("restart_services", false);
        createOffDutyOnLogout = intent.getBooleanExtra("create_off_duty_on_logout", false);
    }

    @Override
    public void login() {
        // login runs at most once per presenter, because disposable is set on the first call and
        // never cleared.
        if (disposable != null)
            return;

        // Runs the launch work in the background and reports the result to the view
        disposable = io.reactivex.Observable.fromCallable((Callable<Optional<LoginError>>) () -> {

            switch (launchType) {
                // Log an account in
                case 0:
                    Account account = accountHelper.getAccountByName(accountName);
                    long userId = accountHelper.getUserId(account);
                    UserPreferences2 userPreferences2 = new UserPreferences2(userId, dataProvider);
                    IUserPreferences userPreferences = new UserPreferences(context.getResources(), appSettings,
                            userPreferences2, accountName, true);

                    // Check to see if user role is allowed to log in
                    if (isAddAccount && !coDriverValidator.hasDriverPermission(userPreferences)) {

                        // Create and set specific error to communicate to view
                        String title = context.getString(R.string.error_co_driver_login_title);
                        String message = context.getString(R.string.error_co_driver_login_message);
                        LoginError error = new LoginError(title, message);
                        return Optional.of(error);
                    }

                    try {
                        // Create the account or request a sync
                        setupAccount(account, userPreferences);
                    } catch (AccountCreationException e) {
                        String title = context.getString(R.string.error_account_creation_title);
                        String message = e.getMessage();
                        Throwable cause = e.getCause();
                        // An authentication cause gets a fixed message in place of the exception's
                        // own.
                        if (cause instanceof AuthenticationException) {
                            message = context.getString(R.string.error_account_creation_message);
                        }
                        LoginError error = new LoginError(title, message);
                        return Optional.of(error);
                    }

                    // The session is added only after setup succeeds. Both error returns above
                    // leave the sessions unchanged.
                    sessionManager.addSession(userPreferences.getUsername());
                    // Old log and diagnostic files are cleaned up only on a successful login.
                    FileLogger.deleteOldLogs();
                    DiagnosticLog.deleteOldFiles();
                    break;

                // Bring the session of the given account to the foreground
                case 1:
                    IUserSession session = sessionManager.findSessionByUser(sessionAccountName);
                    sessionManager.setForegroundSession(session);
                    // With restartServices set, the same session is also made the background
                    // session.
                    if (restartServices)
                        sessionManager.setBackgroundSession(session);
                    break;

                // Log out the given accounts
                case 2:
                    sessionManager.logoutAccounts(loggedOutAccounts, createOffDutyOnLogout);
                    break;
            }
            return Optional.empty();

        }).subscribeOn(schedulers.getIoScheduler())
                .observeOn(schedulers.getMainScheduler())
                .subscribe(result -> {
                    // Checked in this order: error, then no logged-in session, then the foreground
                    // session's driver-logs preference, then the main screen.
                    if (result.isPresent()) {
                        // An error occurred, show error dialog
                        view.showError(result.get());
                    } else if (sessionManager.getLoggedInSessions().isEmpty()) {
                        // No session is logged in
                        if (!startupHelper.isInitialized()) {
                            // Restart app
                            view.restartApp();
                        } else {
                            // Launch main module login flow
                            view.navigateToLogin();
                        }
                    } else if (sessionManager.getForegroundSession().getPreferences().getShowDriverLogs()) {
                        // Driver logs are shown, so go to the dashboard screen
                        view.navigateToDrawer();
                    } else {
                        view.navigateToMain();
                    }
                }, throwable -> view.showError(new LoginError(
                        context.getString(R.string.error_account_creation_title), throwable.getMessage())));
    }

    /**
     * Runs on the background thread. Creates the account when driver logs are shown and no account session exists,
     * otherwise requests a sync for the account session if there is one.
     */
    private void setupAccount(Account account, IUserPreferences userPrefs) {
        // Creates the unidentified-driver account only when driver logs are shown and there is no
        // account session. In every other case a sync is requested if an account session exists.
        if (userPrefs.getShowDriverLogs()) {
            if (sessionManager.getAccountSession() == null) {
                String accountType = context.getString(R.string.account_type);
                accountManager.createUnidentifiedDriverAccount(account, accountType, "Full access");
                // No sync is requested in the same run in which the account is created.
                return;
            }
        }

        // Request a sync for the account session
        IUserSession session = sessionManager.getAccountSession();
        // Nothing is requested when there is no account session.
        if (session != null)
            syncRequester.requestSyncForUser(session, SyncObjectType.ELD_MALFUNCTION, SyncType.INCREMENTAL_SYNC);
    }

    /**
     * Login error information.
     */
    static class LoginError {
        /**
         * title and message are shown by the view's showError in a dialog.
         */
        final String title;
        final String message;

        LoginError(String title, String message) {
            this.title = title;
            this.message = message;
        }
    }
}
