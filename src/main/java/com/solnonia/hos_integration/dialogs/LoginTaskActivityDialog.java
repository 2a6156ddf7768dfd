/*
 * Runs a login flow inside an activity that has no screen of its own, driven by intent extras, and
 * reports the outcome as a result intent plus a broadcast limited to a permission. onCreate first
 * secures storage and location permissions. proceedWithLogin then handles EULA acceptance and
 * connectivity, and either launches the authenticator screen or creates the account in the
 * background through LoginTask. A found account leads to a sync dialog, and its callbacks run
 * finishAccountSetup off the main thread. handleLoginResult maps numeric result codes to finishing
 * the activity or showing LoginFailedDialog. The saved isAuthenticating flag keeps the flow from
 * restarting on recreation, and AsyncTaskManager hands a running LoginTask to the current activity
 * instance.
 */
package com.solnonia.hos_integration.dialogs;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.solnonia.hos_integration.main.HosEulaActivity;
import com.solnonia.hos_integration.receivers.AbstractReceiver;
import com.solnonia.hos_integration.util.AsyncTaskManager;
import com.solnonia.hos_integration.util.VtAsyncTask;
import com.solnonia.model.IDriverDaily;
import com.solnonia.model.IUserPreferences;
import com.solnonia.vtlib.AppResources;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.authentication.AuthenticatorActivity;
import com.solnonia.vtlib.authentication.util.AccountCreator;
import com.solnonia.vtlib.authentication.util.AccountHelper;
import com.solnonia.vtlib.dialogs.ProgressDialogFragment;
import com.solnonia.vtlib.exception.AccountCreationException;
import com.solnonia.vtlib.exception.AuthenticationException;
import com.solnonia.vtlib.exception.TimeoutErrorException;
import com.solnonia.vtlib.model.IHosAlgorithm;
import com.solnonia.vtlib.model.impl.UserPreferences;
import com.solnonia.vtlib.permission.PermissionCallback;
import com.solnonia.vtlib.permission.PermissionGroup;
import com.solnonia.vtlib.permission.PermissionRequester;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.preferences.UserPreferences2;
import com.solnonia.vtlib.provider.adapters.AccountProvider;
import com.solnonia.vtlib.provider.adapters.UserPreferenceProvider;
import com.solnonia.vtlib.sync.SyncProgressDialog;
import com.solnonia.vtlib.sync.model.SyncObjectType;
import com.solnonia.vtlib.sync.model.SyncType;
import com.solnonia.vtlib.sync.syncadapter.SyncManager;
import com.solnonia.vtlib.util.DeviceUtils;
import com.solnonia.vtlib.util.HosAccountProperties;
import com.solnonia.vtlib.util.NetworkUtils;
import com.solnonia.vtlib.util.UserPermissionChecker;
import com.solnonia.hos.duration.TimeUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import org.joda.time.DateTime;
import org.joda.time.Duration;

/**
 * Receives the sync dialog's completion, skip and failure callbacks; all three continue to the
 * same account setup.
 */
public class LoginTaskActivityDialog extends AppCompatActivity implements SyncProgressDialog.SyncDialogCallback {

    private static final String DEBUG_TAG = LoginTaskActivityDialog.class.getName();

    /**
     * Request codes for the permission request, the EULA screen and the authenticator screen;
     * onActivityResult handles only the last two and passes any other code to the superclass.
     */
    private static final int REQUEST_CODE_REQUIRED_PERMISSIONS = 1;
    private static final int REQUEST_CODE_ACCEPT_EULA = 2;
    private static final int REQUEST_CODE_LOGIN = 3;
    /**
     * Bundle key under which isAuthenticating survives activity recreation.
     */
    private static final String ARGUMENT_KEY_IS_AUTHENTICATING = "isAuthenticating";
    /**
     * Intent extra that marks a LoginTask result as a failure; without it the intent carries the
     * new account's name and type.
     */
    private static final String KEY_LOGIN_RESULT = "KEY_LOGIN_RESULT";
    /**
     * Becomes true once a login step (EULA screen, authenticator or credential login) has begun;
     * while true, proceedWithLogin only reattaches the task manager instead of starting the steps
     * again.
     */
    private boolean isAuthenticating;
    private AccountManager accountManager;
    private PermissionRequester permissionHelper;

    /**
     * These injected fields are filled by the inject call in onCreate and cannot be used before
     * it.
     */
    @Inject
    AccountProvider loggedInUserDbHelper;
    @Inject
    AccountCreator accountCreator;
    @Inject
    AccountHelper accountGeneral;
    @Inject
    SyncManager syncHelper;
    @Inject
    UserPreferenceProvider userPrefsDbHelper;
    @Inject
    AppPreferences devicePrefs;
    @Inject
    HosAccountProperties acctPropUtils;
    @Inject
    DeviceUtils appUtils;
    @Inject
    NetworkUtils networkUtils;
    @Inject
    UserPermissionChecker userUtils;

    private ProgressDialogFragment progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A request without extras is answered with its result code, as one with empty extras
        if (getIntent().getExtras() == null) getIntent().putExtras(new Bundle());

        // Injection must come before any use of the injected fields, including the immediate
        // proceedWithLogin call below when permissions are already granted.
        VtApplication.getInstance().getAppComponent().activityComponentBuilder().build().inject(this);

        accountManager = AccountManager.get(this);
        permissionHelper = new PermissionRequester(this);
        // An existing fragment with the tag "ProgressDialog" is reused first, so a recreated
        // activity works with the fragment already there instead of building a second one.
        progressDialog = (ProgressDialogFragment) getFragmentManager().findFragmentByTag("ProgressDialog");

        if (progressDialog == null) {
            progressDialog = ProgressDialogFragment.newInstance(null, getString(AppResources.StringResources.login_authenticate_message), false);
        }

        // A fresh launch starts false; a recreated activity whose login step is already under way
        // restores true and does not start another.
        isAuthenticating = savedInstanceState != null && savedInstanceState.getBoolean(ARGUMENT_KEY_IS_AUTHENTICATING, false);

        // Both permission groups are required; if either is missing, both are requested, and a
        // denial ends the login with result code 16.
        if (PermissionRequester.isGranted(this, PermissionGroup.Storage) && PermissionRequester.isGranted(this, PermissionGroup.Location)) {
            proceedWithLogin();
        } else {
            permissionHelper.requestPermissions(
                    new PermissionGroup[]{PermissionGroup.Storage, PermissionGroup.Location},
                    LoginTaskActivityDialog.REQUEST_CODE_REQUIRED_PERMISSIONS, new PermissionCallback() {
                @Override
                public void onPermissionsGranted(int requestCode, List<PermissionGroup> granted) {
                    proceedWithLogin();
                }

                @Override
                public void onPermissionsDenied(int requestCode, List<PermissionGroup> denied) {
                    // Code 16 falls to the default branch of handleLoginResult, which shows the
                    // failure dialog unless the caller turned it off.
                    LoginResult loginResult = new LoginResult(16,
                            "Important permissions was denied", null);
                    handleLoginResult(LoginTaskActivityDialog.this, loginResult);
                }
            });
        }
    }

    private void proceedWithLogin() {
        // Only the first pass runs the login steps; a pass after recreation skips straight to
        // reattaching the task manager.
        if (!isAuthenticating) {

            // A missing HOS_SHOW_EULA extra defaults to false, so callers that omit it never see
            // the EULA screen.
            boolean showEULA = getIntent().getExtras().getBoolean("HOS_SHOW_EULA", false);

            // Mark the EULA as accepted unless it is required and was requested.
            if (!appUtils.isEulaRequired() || !showEULA) {
                devicePrefs.setEulaAccepted(true);
            }

            // Check the user has accepted the EULA
            if (!devicePrefs.isEulaAccepted()) {
                // isAuthenticating is set so a recreation while the EULA screen is open does not
                // launch it again; onActivityResult clears the flag before re-entering this
                // method.
                startActivityForResult(new Intent(this, HosEulaActivity.class),
                        REQUEST_CODE_ACCEPT_EULA);
                isAuthenticating = true;
                return;
            }

            // Without a connection the login fails with code 13 before any account work starts.
            if (!networkUtils.isNetworkConnected()) {
                handleLoginResult(LoginTaskActivityDialog.this, new LoginResult(
                        13, getString(AppResources.StringResources.error_authentication), null));
                return;
            }

            // is_add_account opens the authenticator with no prefilled user id or domain; the same
            // flag later decides whether finishAccountSetup checks driver permission.
            if (getIntent().getExtras().getBoolean("is_add_account", false)) {
                launchAuthenticator(null, null);
                isAuthenticating = true;
                return;
            } else {
                // Each extra defaults to empty and is trimmed, so whitespace-only values count as
                // missing; userName joins the two parts, e.g. u1 and d1 give u1@d1.
                String userId = getIntent().getExtras().getString("HOS_USER_ID", "").trim();
                String domain = getIntent().getExtras().getString("HOS_DOMAIN", "").trim();
                String userName = userId + "@" + domain;
                String password = getIntent().getExtras().getString("HOS_PASSWORD", "")
                        .trim();

                // Checks run in this order: a missing user id or domain gives 18, an already
                // logged-in account gives 17, no password opens the authenticator prefilled with
                // user id and domain, and otherwise the credentials log in directly in the
                // background.
                if (userId.length() == 0 || domain.length() == 0) {
                    String errorMessage = getResources().getString(AppResources.StringResources.login_user_id_required);
                    handleLoginResult(LoginTaskActivityDialog.this, new LoginResult(
                            18, errorMessage, null));
                } else if (isLoggedIn(userName)) {
                    String errorMessage = getResources().getString(AppResources.StringResources.login_already_logged_in);
                    handleLoginResult(LoginTaskActivityDialog.this, new LoginResult(
                            17, errorMessage, null));
                } else if (password.length() == 0) {
                    launchAuthenticator(userId, domain);
                } else {
                    loginWithCredentials(userName, password);
                }
            }

            // Set after every branch of the credential path, including the error results, so a
            // recreated activity does not repeat it.
            isAuthenticating = true;
        }

        // Connects this activity to AsyncTaskManager, which LoginTask is registered with; onPause
        // detaches it again.
        AsyncTaskManager.getInstance().attach(this);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case REQUEST_CODE_ACCEPT_EULA:
                // Acceptance stores the flag and clears isAuthenticating, so proceedWithLogin runs
                // its steps again and now gets past the EULA check.
                if (resultCode == RESULT_OK) {
                    devicePrefs.setEulaAccepted(true);
                    isAuthenticating = false;
                    proceedWithLogin();
                } else {
                    // User clicked cancel, bail out.
                    handleLoginResult(LoginTaskActivityDialog.this, new LoginResult(
                            11, getString(AppResources.StringResources.login_canceled), null));
                }
                break;
            case REQUEST_CODE_LOGIN:
                if (resultCode == RESULT_OK) {
                    // The authenticator returns the account name under KEY_ACCOUNT_NAME, and only
                    // an account found by that name goes on to the sync dialog.
                    String accountName = intent.getExtras().getString(AccountManager.KEY_ACCOUNT_NAME, "");
                    Account account = accountGeneral.getAccountByName(accountName);

                    if (account != null) {
                        // Records an OK result now; a later handleLoginResult replaces it with the
                        // final code and result intent.
                        setResult(RESULT_OK);
                        startSyncDialog(this, account);
                    }
                } else {
                    // User clicked cancel, bail out.
                    handleLoginResult(LoginTaskActivityDialog.this, new LoginResult(
                            11, getString(AppResources.StringResources.login_canceled), null));
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Detached on pause so a running task stops addressing an activity that may be going away;
        // proceedWithLogin attaches again.
        AsyncTaskManager.getInstance().detach();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Forwards to PermissionRequester so the callback given in onCreate is called.
        permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saved so onCreate can tell a recreation during login from a fresh start.
        outState.putBoolean(ARGUMENT_KEY_IS_AUTHENTICATING, isAuthenticating);
        super.onSaveInstanceState(outState);
    }

    /**
     * Completion, skip and failure of the sync all lead to setUpAccounts, so a failed sync does
     * not stop the login.
     */
    @Override
    public void onSyncCompleted(ArrayList<Account> accounts) {
        setUpAccounts(accounts);
    }

    @Override
    public void onSyncSkipped(ArrayList<Account> accounts) {
        setUpAccounts(accounts);
    }

    @Override
    public void onSyncFailed(ArrayList<Account> accounts) {
        setUpAccounts(accounts);
    }

    /**
     * In the add-account case userId and domain are null and are put as null extras; the account
     * type string resource travels as ACCOUNT_TYPE, and the result comes back to onActivityResult
     * under REQUEST_CODE_LOGIN.
     */
    private void launchAuthenticator(String userId, String domain) {
        Bundle bundle = new Bundle();
        bundle.putString("HOS_USER_ID", userId);
        bundle.putString("HOS_DOMAIN", domain);
        bundle.putString("ACCOUNT_TYPE", getResources().getString(AppResources.StringResources.account_type));
        Intent intent = new Intent(this, AuthenticatorActivity.class);
        intent.putExtras(bundle);

        startActivityForResult(intent, REQUEST_CODE_LOGIN);
    }

    private void setUpAccounts(final ArrayList<Account> accounts) {
        // A new progress fragment replaces the field, so the one shown here is the one dismissed
        // when the background work ends.
        progressDialog = ProgressDialogFragment.newInstance(null, getString(AppResources.StringResources.setting_up_accounts), false);
        progressDialog.showProgress(getFragmentManager());

        // finishAccountSetup runs on AsyncTask's shared executor, off the main thread; its failure
        // paths post their results back with runOnUiThread.
        AsyncTask.execute(() -> {
            finishAccountSetup(accounts);
            progressDialog.dismissSafely();
        });

    }

    private void finishAccountSetup(ArrayList<Account> accounts) {
        // Only the first account in the list is set up; an empty list throws
        // IndexOutOfBoundsException.
        Account account = accounts.get(0);
        long userId = accountGeneral.getUserId(account);
        UserPreferences2 preferenceStore = new UserPreferences2(userId, userPrefsDbHelper);
        UserPreferences userPreferences = new UserPreferences(getResources(), acctPropUtils, preferenceStore, account.name, true);
        // The driver-permission check applies only when adding an account, and a plain login skips
        // it; e.g. adding an account for a user without driver permission ends with code 14 and
        // the co-driver message.
        boolean addDriver = getIntent().getExtras().getBoolean("is_add_account", false);

        if (!addDriver || userUtils.hasDriverPermission(userPreferences)) {

            try {
                // An AccountCreationException ends setup with code 14 and the exception's message
                // before the session is added.
                createOrSyncAccount(account, userPreferences);
            } catch (AccountCreationException e) {
                runOnUiThread(() -> handleLoginResult(this, new LoginResult(
                        14, e.getMessage(), null)));
                return;
            }

            // The session is added before handleLoginResult, whose success branch reads
            // getActiveUserSession().
            VtApplication.getComponent(this).addSession(account.name);

            handleLoginResult(LoginTaskActivityDialog.this, new LoginResult(
                    Activity.RESULT_OK, getString(AppResources.StringResources.login_successfully), null));
        } else {
            runOnUiThread(() -> handleLoginResult(LoginTaskActivityDialog.this, new LoginResult(
                    14, getString(AppResources.StringResources.error_co_driver_login_message), null)));
        }
    }

    /**
     * When driver logs are shown and no unidentified-driver account exists, one is created with
     * this account; otherwise an existing unidentified-driver account gets an incremental ELD
     * malfunction sync. With driver logs hidden and no such account, nothing happens.
     */
    private void createOrSyncAccount(Account account, IUserPreferences userPrefs) {

        if (userPrefs.getShowDriverLogs() && accountGeneral.getUnidentifiedDriverAccount() == null) {
            String accountType = getResources().getString(AppResources.StringResources.account_type);
            accountCreator.createUnidentifiedDriverAccount(account, accountType, "Full access");
        } else {
            Account unidentifiedDriverAccount = accountGeneral.getUnidentifiedDriverAccount();

            if (unidentifiedDriverAccount != null) {
                syncHelper.requestSyncForAccount(unidentifiedDriverAccount, SyncObjectType.ELD_MALFUNCTION,
                        SyncType.INCREMENTAL_SYNC);
            }
        }
    }

    /**
     * Codes used in this class are RESULT_OK (-1) for success, 11 for cancel, and 10 and 12 to 18
     * for failures. Success and cancel broadcast the result intent under
     * AbstractReceiver.PERMISSION, set it as the activity result and finish. Other codes either
     * show LoginFailedDialog or do the same, depending on HOS_SHOW_LOGIN_FAILED_DIALOG.
     */
    private void handleLoginResult(Activity activity, LoginResult loginResult) {
        switch (loginResult.getResultCode()) {
            case Activity.RESULT_OK:
                IHosAlgorithm hosAlgorithm = VtApplication.getComponent(this).getActiveUserSession().getHosAlgorithm();
                DateTime now = DateTime.now();
                IDriverDaily driverDaily = hosAlgorithm.getDriverDaily(now);
                // Available shift is the shorter of the cycle duty span's and shift elapsed span's
                // left values, and available drive caps that by the shift drive span's left value;
                // e.g. 10h, 8h and 5h give shift 8h and drive 5h.
                Duration availableShift = TimeUtils.shorterOf(
                        hosAlgorithm.getCycleDutySpan(now, driverDaily).left,
                        hosAlgorithm.getShiftElapsedSpan(now, driverDaily).left);
                Duration availableDrive = TimeUtils.shorterOf(availableShift,
                        hosAlgorithm.getShiftDriveSpan(now, driverDaily).left);
                // Joda Duration.toString writes the ISO-8601 seconds form, e.g. PT28800S for 8
                // hours.
                loginResult.getResultIntent().putExtra("HOS_EXTRA_AVAILABLE_SHIFT", availableShift.toString());
                loginResult.getResultIntent().putExtra("HOS_EXTRA_AVAILABLE_DRIVE", availableDrive.toString());
                sendBroadcast(loginResult.getResultIntent(), AbstractReceiver.PERMISSION);
                setResult(loginResult.getResultCode(), loginResult.getResultIntent());
                finish();
                break;
            case 11:
                sendBroadcast(loginResult.getResultIntent(), AbstractReceiver.PERMISSION);
                setResult(loginResult.getResultCode(), loginResult.getResultIntent());
                finish();
                break;
            default:
                // Defaults to showing the dialog; this branch then sends no broadcast and sets no
                // result itself, and the activity stays open until the dialog's dismissal calls
                // onBackPressed.
                if (getIntent().getExtras().getBoolean("HOS_SHOW_LOGIN_FAILED_DIALOG", true)) {
                    LoginFailedDialog loginFailedDialog = LoginFailedDialog.newInstance(loginResult.getResultDesc());
                    activity.getFragmentManager().beginTransaction()
                            .add(loginFailedDialog, LoginFailedDialog.LOGIN_FAILED_DIALOG_TAG)
                            .commitAllowingStateLoss();
                    // commitAllowingStateLoss lets the commit go through even after state was
                    // saved, and executePendingTransactions adds the dialog right away instead of
                    // on a later pass.
                    activity.getFragmentManager().executePendingTransactions();
                } else {
                    sendBroadcast(loginResult.getResultIntent(), AbstractReceiver.PERMISSION);
                    setResult(loginResult.getResultCode(), loginResult.getResultIntent());
                    finish();
                }
        }
    }

    private void startSyncDialog(Activity activity, Account account) {
        // Only on the first login is the first-login flag set to false and sync enabled for the
        // account, so this happens once per account.
        if (isFirstLogin(account)) {
            accountManager.setUserData(account, "SOLNONIA_FIRST_LOGIN", "false");
            accountGeneral.enableSync(account);
        }

        // This activity implements SyncDialogCallback, and its three callbacks all lead to
        // setUpAccounts.
        SyncProgressDialog dialog = SyncProgressDialog.newInstance(account, SyncType.INCREMENTAL_SYNC,
                SyncObjectType.USER_PREFERENCE, false, true, true);
        activity.getFragmentManager()
                .beginTransaction()
                .add(dialog, "com.solnonia.vtlib.sync.SyncDialog")
                .commitAllowingStateLoss();
        activity.getFragmentManager().executePendingTransactions();
    }

    private boolean isFirstLogin(Account account) {
        // True only when the user data exists and equals "true"; a missing value counts as not a
        // first login.
        return accountManager.getUserData(account, "SOLNONIA_FIRST_LOGIN") != null &&
                accountManager.getUserData(account, "SOLNONIA_FIRST_LOGIN").equals("true");
    }

    private boolean isLoggedIn(String userName) {
        // userName is the userId@domain form built in proceedWithLogin.
        return loggedInUserDbHelper.hasAccount(userName);
    }

    private void loginWithCredentials(String userName, String password) {
        String accountType = getResources().getString(AppResources.StringResources.account_type);
        // Registered with AsyncTaskManager before execute so the task can be attached to a
        // recreated activity; deliverResult unregisters it.
        LoginTask createAccountTask = new LoginTask(this);
        AsyncTaskManager.getInstance().register(this, createAccountTask);
        // Argument order must match the positions doInBackground reads: user name, password,
        // account type, access level.
        createAccountTask.execute(userName, password, accountType, "Full access");
    }

    /**
     * Creates the account off the main thread and returns an Intent holding either the account
     * name and type or, under KEY_LOGIN_RESULT, a failure LoginResult.
     */
    private class LoginTask extends VtAsyncTask<String, Void, Intent> {

        /**
         * Swapped by the attach and detach callbacks so the result goes to the current activity
         * instance; null between a detach and the next attach.
         */
        private Activity activity;

        public LoginTask(Activity activity) {
            this.activity = activity;
        }

        @Override
        protected void onActivityAttached(Activity newActivity) {
            activity = newActivity;
        }

        @Override
        protected void onActivityDetached() {
            activity = null;
        }

        @Override
        protected void onPreExecute() {
            // Shows the login progress fragment prepared in onCreate.
            progressDialog.showProgress(getFragmentManager());
        }

        @Override
        protected Intent doInBackground(String... strings) {
            String userName = strings[0];
            String password = strings[1];
            String accountType = strings[2];
            String accessLevel = strings[3];

            try {
                Account account = accountCreator.createAccount(userName, password, accountType, accessLevel);
                return new Intent()
                        .putExtra(AccountManager.KEY_ACCOUNT_NAME, account.name)
                        .putExtra(AccountManager.KEY_ACCOUNT_TYPE, account.type);
            } catch (AccountCreationException e) {
                // Failure codes are checked in order: an AuthenticationException cause gives 12, a
                // TimeoutErrorException cause gives 15, then two message-text checks give 14 or
                // 16, and anything else gives 10; a matching cause wins over the message text.
                int resultCode;

                if (e.getCause() instanceof AuthenticationException) {
                    resultCode = 12;
                } else if (e.getCause() instanceof TimeoutErrorException) {
                    resultCode = 15;
                } else if (e.getLocalizedMessage().contains("contact TruckerPath")) {
                    resultCode = 14;
                } else if (e.getLocalizedMessage().contains("unknown error")) {
                    resultCode = 16;
                } else {
                    resultCode = 10;
                }

                LoginResult loginResult = new LoginResult(resultCode, e.getMessage(), null);
                Log.e(DEBUG_TAG, "Error creating account.", e);
                // The failure travels as a Serializable extra so onPostExecute can tell it apart
                // from a success intent.
                return new Intent().putExtra(KEY_LOGIN_RESULT, loginResult);
            }
        }

        @Override
        protected void onPostExecute(Intent intent) {
            deliverResult(intent);
        }

        protected void deliverResult(Intent intent) {

            // Progress is dismissed before either outcome is handled.
            progressDialog.dismissSafely();

            // The failure extra decides the branch; otherwise the account is looked up by the
            // returned name and, if found, the result is set to OK and the sync dialog starts, as
            // in the authenticator path of onActivityResult.
            if (intent.hasExtra(KEY_LOGIN_RESULT)) {
                handleLoginResult(activity, (LoginResult) intent.getSerializableExtra(KEY_LOGIN_RESULT));
            } else {
                String accountName = intent.getExtras().getString(AccountManager.KEY_ACCOUNT_NAME);
                Account account = accountGeneral.getAccountByName(accountName);

                if (account != null) {
                    setResult(RESULT_OK);
                    startSyncDialog(activity, account);
                }
            }

            // Unregistered last, so the manager no longer hands this finished task to later
            // activity instances.
            AsyncTaskManager.getInstance().unregister(this);
        }
    }

    /**
     * Carries a numeric code and a description, and builds the intent that is broadcast and set as
     * the activity result; its RESULT_CODE and RESULT_DESC extras repeat the two fields.
     */
    private class LoginResult implements Serializable {

        private final int resultCode;
        private final String resultDesc;
        private final Intent resultIntent;

        public LoginResult(int resultCode, String resultDesc, Bundle bundle) {
            resultIntent = new Intent("com.solnonia.intent.action.HOS_LOGIN" + "_RESULT");
            resultIntent.putExtra("RESULT_CODE", resultCode);
            resultIntent.putExtra("RESULT_DESC", resultDesc);

            // Extra bundle entries are merged after the code and description, so same-named keys
            // in it replace them; every caller in this class passes null.
            if (bundle != null) {
                resultIntent.putExtras(bundle);
            }

            this.resultCode = resultCode;
            this.resultDesc = resultDesc;
        }

        public int getResultCode() {
            return resultCode;
        }

        public String getResultDesc() {
            return resultDesc;
        }

        public Intent getResultIntent() {
            return resultIntent;
        }
    }

    /**
     * Shows the failure message with a single OK button; dismissing it calls the activity's
     * onBackPressed, which closes the login activity.
     */
    public static class LoginFailedDialog extends DialogFragment {

        public static final String LOGIN_FAILED_DIALOG_TAG = "LoginFailedDialog";
        /**
         * newInstance and onCreateDialog must use this same key.
         */
        private static String ARG_ERROR_MESSAGE = "errorMessage";

        public static LoginFailedDialog newInstance(String message) {
            Bundle args = new Bundle();
            args.putString(ARG_ERROR_MESSAGE, message);

            LoginFailedDialog dialog = new LoginFailedDialog();
            dialog.setArguments(args);
            return dialog;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Bundle.getString with a default returns the generic error string both when the
            // message is missing and when it was stored as null.
            return new AlertDialog.Builder(getActivity())
                    .setTitle(getString(AppResources.StringResources.error_login_failed))
                    .setMessage(getArguments().getString(ARG_ERROR_MESSAGE, getString(AppResources.StringResources.error_occurred)))
                    .setPositiveButton(getString(AppResources.StringResources.ok), (dialog, which) -> dialog.cancel()).create();
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);

            if (getActivity() != null) {
                getActivity().onBackPressed();
            }
        }
    }
}
