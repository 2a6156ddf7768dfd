/*
 * Signs a user in against the session service and turns the result into an Android account whose
 * user data holds the server tokens, account details, user id, visibility sets and permissions.
 * createAccount runs four steps in order: authenticate, find or add the account, fetch and store
 * the server data, then clear the previous company's local data when the account id differs from
 * the one saved in preferences. Every failure surfaces as AccountCreationException carrying a
 * user-facing message. An account added during the same attempt is removed again if a later fetch
 * fails. createUnidentifiedDriverAccount derives a second login from an existing driver account
 * and sets it up for syncing.
 */
package com.solnonia.vtlib.authentication.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentProviderClient;
import android.content.Context;
import android.text.TextUtils;

import com.solnonia.model.IUser;
import com.solnonia.model.impl.UserPermission;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.app.SessionManager;
import com.solnonia.vtlib.authentication.authenticator.SessionApiClient;
import com.solnonia.vtlib.authentication.authenticator.SessionTokens;
import com.solnonia.vtlib.exception.AccountCreationException;
import com.solnonia.vtlib.exception.AuthenticationException;
import com.solnonia.vtlib.exception.IoException;
import com.solnonia.vtlib.exception.TimeoutErrorException;
import com.solnonia.vtlib.model.impl.AccountDetails;
import com.solnonia.vtlib.model.impl.User;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.provider.VtContract;
import com.solnonia.vtlib.provider.VtProvider;
import com.solnonia.vtlib.remote.AccountDetailsRequest;
import com.solnonia.vtlib.remote.UserPermissionsRequest;
import com.solnonia.vtlib.remote.UserRequest;
import com.solnonia.vtlib.services.VtJobService;
import com.solnonia.vtlib.sync.model.SyncObjectType;
import com.solnonia.vtlib.sync.model.SyncType;
import com.solnonia.vtlib.sync.syncadapter.SyncManager;
import com.solnonia.vtlib.util.DeviceUtils;
import com.solnonia.vtlib.util.PasswordHasher;

import java.io.IOException;
import java.util.EnumSet;
import java.util.List;

public class AccountCreator {

    private static final String TAG = "a";
    public static final String UNIDENTIFIED_DRIVER_DOMAIN = "@unidentifieddriver.com";

    private final Context context;
    private final AccountManager accountManager;
    private final SessionManager appController;
    private final SessionApiClient authenticator;
    private final UserPermissionsRequest permissionLoader;
    private final AccountDetailsRequest accountDetailsLoader;
    private final UserRequest userLoader;
    private final SyncManager syncScheduler;
    private final AccountHelper accountHelper;
    private final AppPreferences preferences;

    public AccountCreator(Context context, AccountHelper accountHelper, SessionApiClient authenticator, UserPermissionsRequest permissionLoader, AccountDetailsRequest accountLoader, UserRequest userLoader, SessionManager appController, SyncManager syncScheduler, AppPreferences preferences) {
        // The application context is kept so that a short-lived caller context is not retained by
        // this object.
        this.context = context.getApplicationContext();
        this.accountHelper = accountHelper;
        this.accountManager = accountHelper.getAccountManager();
        this.appController = appController;
        this.authenticator = authenticator;
        this.permissionLoader = permissionLoader;
        this.accountDetailsLoader = accountLoader;
        this.userLoader = userLoader;
        this.syncScheduler = syncScheduler;
        this.preferences = preferences;
    }

    /**
     * The steps must run in this order: storeAccountData needs the account to exist, and
     * resetOnAccountSwitch reads the ACCOUNT_ID that storeAccountData has just written.
     */
    public Account createAccount(String username, String password, String accountType, String authTokenType) {
        AccountCredentials accountCredentials = authenticate(username, password, accountType, authTokenType);
        Account account = getOrCreateAccount(accountCredentials);
        storeAccountData(account, accountCredentials);
        resetOnAccountSwitch(account);

        return account;
    }

    /**
     * Maps every login failure to AccountCreationException and keeps the original exception as the
     * cause, which createUnidentifiedDriverAccount inspects to decide whether to retry.
     */
    private AccountCredentials authenticate(String username, String password, String accountType, String authTokenType) {
        try {
            SessionTokens tokens = authenticator.login(username, password);
            return new AccountCredentials(username, password, tokens, authTokenType, accountType);
        } catch (IoException e) {
            // An IoException wrapping a real IOException is reported with the authentication error
            // text; any other cause gets the unknown-error text.
            if (e.getCause() instanceof IOException) {
                throw new AccountCreationException(context.getString(R.string.account_creator_error_authentication), e);
            } else {
                throw new AccountCreationException(context.getString(R.string.account_creator_error_unknown), e);
            }
        } catch (TimeoutErrorException | IOException e) {
            throw new AccountCreationException(context.getString(R.string.account_creator_error_authentication), e);
        } catch (AuthenticationException e) {
            // Server-side rejections keep their own message, so the user sees the reason the
            // service gave.
            throw new AccountCreationException(e.getMessage(), e);
        } catch (Exception e) {
            throw new AccountCreationException(context.getString(R.string.account_creator_error_unknown), e);
        }
    }

    /**
     * The lookup by name ignores case, so an existing account is reused and keeps its current user
     * data, including its first-login flag.
     */
    private Account getOrCreateAccount(AccountCredentials accountCredentials) {
        Account account = accountHelper.getAccountByName(accountCredentials.username);

        if (account == null) {
            account = new Account(accountCredentials.username, accountCredentials.accountType);
            // A false result means the account was not added, so there is nothing to clean up
            // before throwing.
            if (!accountManager.addAccountExplicitly(account, accountCredentials.password, null)) {
                throw new AccountCreationException(context.getString(R.string.account_creator_error_creating_account), null);
            }

            // Marks an account created by this attempt; removeIfFirstLogin reads the flag to
            // delete the account when a later fetch fails.
            accountManager.setUserData(account, "SOLNONIA_FIRST_LOGIN", "true");

            // GCM registration is scheduled only for a newly added account, and only when Play
            // services are present.
            if (DeviceUtils.isPlayServicesAvailable(context)) {
                VtJobService.scheduleGcmRegistration(context);
            }
        }

        return account;
    }

    /**
     * Credentials and tokens are written before the three fetches, each of which is handed the
     * account. The detail fields are written only after all three succeed, so a failed fetch
     * leaves the previously stored details untouched.
     */
    private void storeAccountData(Account account, AccountCredentials tokens) {
        accountManager.setUserData(account, "LOAD_BALANCER_SESSION_TOKEN", tokens.authResult.getAwsElbCookie());
        accountManager.setPassword(account, tokens.password);
        accountManager.setAuthToken(account, tokens.authTokenType, tokens.authResult.getJsessionId());

        AccountDetails accountDetails = fetchAccountDetails(account);
        IUser user = fetchUser(account);
        // Permissions are requested by the user's server id, so the user must be fetched first.
        EnumSet<UserPermission> permissions = fetchPermissions(account, user);

        accountManager.setUserData(account, "ACCOUNT_ID", Long.toString(accountDetails.getServerId()));
        accountManager.setUserData(account, "ACCOUNT_NAME", accountDetails.getName());
        accountManager.setUserData(account, "ACCOUNT_TOKEN", accountDetails.getAccountToken());
        // Clears any logout time left over from an earlier session of the same account.
        accountManager.setUserData(account, "LAST_LOGOUT_TIME", null);
        accountManager.setUserData(account, "USER_ID", String.valueOf(user.getServerId()));
        accountManager.setUserData(account, "UUID", accountDetails.getUuid());
        accountManager.setUserData(account, "VISIBILITY_SET_IDS", user.getVisibilitySetIdsString());
        // Stored as comma-separated enum names, which AccountHelper.getUserPermissions splits back
        // into a set.
        accountManager.setUserData(account, "KEY_USER_PERMISSIONS", TextUtils.join(",", permissions));
        accountManager.setUserData(account, "KEY_ACCOUNT_HAS_IFTA", String.valueOf(accountDetails.getFeatures().isIfta()));
    }

    /**
     * Compares the account id just stored with the one in preferences; -1 is treated as no earlier
     * account, so a first sign-in only records the id. When the id changes, sessions are cleared,
     * every account holding the old id is deleted and the local database is reset. For example,
     * previous 5 and new 9 removes the accounts with id 5, resets the database and saves 9. An
     * unchanged id does nothing.
     */
    private void resetOnAccountSwitch(Account account) {
        long accountId = accountHelper.getAccountId(account);

        long previousAccountId = preferences.getCurrentAccountId();
        if (previousAccountId != accountId) {
            if (previousAccountId != -1) {
                appController.clearSessions();
                accountHelper.deleteAccountsByAccountId(previousAccountId);

                ContentProviderClient client = context.getContentResolver().acquireContentProviderClient(VtContract.AUTHORITY);
                if (client != null) {
                    // getLocalContentProvider gives null when the provider does not run in this
                    // process, and the reset is then skipped.
                    VtProvider provider = (VtProvider) client.getLocalContentProvider();

                    if (provider != null) {
                        provider.resetDatabase();
                    }

                    // The client is released whether or not a local provider was found.
                    client.release();
                }
            }

            preferences.setCurrentAccountId(accountId);
        }
    }

    /**
     * Only the first returned record is used. A request failure or an empty list deletes a
     * just-created account and aborts the sign-in.
     */
    private AccountDetails fetchAccountDetails(Account account) {
        List<AccountDetails> list;
        try {
            list = accountDetailsLoader.fetchAll(account, null).getData();
        } catch (Exception e) {
            removeIfFirstLogin(account);
            throw new AccountCreationException(context.getString(R.string.account_creator_error_requesting_account_details), e);
        }

        if (list.isEmpty()) {
            removeIfFirstLogin(account);
            throw new AccountCreationException(context.getString(R.string.account_creator_error_no_data_from_server), null);
        } else {
            return list.get(0);
        }
    }

    /**
     * Same contract as fetchAccountDetails: the first user in the response is taken, and a failure
     * or empty data removes a newly added account before throwing.
     */
    private IUser fetchUser(Account account) {
        List<User> list;
        try {
            list = userLoader.fetchAll(account, null).getData();
        } catch (Exception e) {
            removeIfFirstLogin(account);
            throw new AccountCreationException(context.getString(R.string.account_creator_error_retrieving_user_details), e);
        }

        if (list.isEmpty()) {
            removeIfFirstLogin(account);
            throw new AccountCreationException(context.getString(R.string.account_creator_error_no_data_from_server), null);
        } else {
            return list.get(0);
        }
    }

    private EnumSet<UserPermission> fetchPermissions(Account account, IUser user) {
        try {
            return permissionLoader.fetchPermissions(user.getServerId(), account);
        } catch (Exception e) {
            removeIfFirstLogin(account);
            throw new AccountCreationException("An error occurred while requesting your permissions.", e);
        }
    }

    /**
     * Deletes the account only while its first-login flag reads "true"; an account whose flag is
     * absent or holds any other value is kept.
     */
    private void removeIfFirstLogin(Account account) {
        String firstLoginValue = accountManager.getUserData(account, "SOLNONIA_FIRST_LOGIN");
        if ("true".equals(firstLoginValue)) {
            accountHelper.deleteAccount(account);
        }
    }

    /**
     * Requires the source account to hold ACCOUNT_NAME, UUID and ACCOUNT_ID; if any is missing,
     * the method aborts before any network call. If the server rejects the first password, one
     * retry is made with a second password. Any other failure, or a second rejection, propagates
     * to the caller.
     */
    public void createUnidentifiedDriverAccount(Account sourceDriverAccount, String accountType, String authTokenType) {
        String sourceDriverUsername = accountManager.getUserData(sourceDriverAccount, "ACCOUNT_NAME");
        String uuid = accountManager.getUserData(sourceDriverAccount, "UUID");
        String unidentifiedDriverUsername = accountManager.getUserData(sourceDriverAccount, "ACCOUNT_ID");
        if (sourceDriverUsername == null || uuid == null || unidentifiedDriverUsername == null) {
            throw new AccountCreationException(context.getString(R.string.account_creator_error_setting_up_account), null);
        }

        unidentifiedDriverUsername = unidentifiedDriverUsername + UNIDENTIFIED_DRIVER_DOMAIN;
        // The first candidate password is hashed from the unidentified driver login name and the
        // account UUID.
        String unidentifiedDriverPassword = PasswordHasher.hashPassword(unidentifiedDriverUsername, uuid);

        AccountCredentials credentials;
        try {
            credentials = authenticate(unidentifiedDriverUsername, unidentifiedDriverPassword, accountType, authTokenType);
        } catch (AccountCreationException e) {
            // Only an AuthenticationException cause, which authenticate wraps for a server
            // rejection, triggers the retry; timeouts and I/O errors are rethrown unchanged.
            if (e.getCause() instanceof AuthenticationException) {
                // Retry with the password derived from the account name
                unidentifiedDriverPassword = PasswordHasher.hashPassword(sourceDriverUsername + ".unidentifiedDriver", uuid);
                credentials = authenticate(unidentifiedDriverUsername, unidentifiedDriverPassword, accountType, authTokenType);
            } else {
                throw e;
            }
        }

        // This account never goes through resetOnAccountSwitch, so the current account id in
        // preferences and the local database are left as they are.
        Account unidentifiedDriverAccount = getOrCreateAccount(credentials);
        storeAccountData(unidentifiedDriverAccount, credentials);
        // Set to "false" right after setup so that later removeIfFirstLogin calls on this account
        // keep it.
        accountManager.setUserData(unidentifiedDriverAccount, "SOLNONIA_FIRST_LOGIN", "false");
        accountManager.setUserData(unidentifiedDriverAccount, "IS_UNIDENTIFIED_DRIVER", "true");

        accountHelper.enableSync(unidentifiedDriverAccount);
        // enableSync returns early when sync is disabled in AccountHelper, but the incremental
        // sync request is still made.
        syncScheduler.requestSyncForAccount(unidentifiedDriverAccount, SyncObjectType.ALL, SyncType.INCREMENTAL_SYNC);
        appController.refreshAccountSession();
    }

    /**
     * Carries the login inputs together with the session tokens from one authentication;
     * authResult supplies the load-balancer cookie and the session id that is stored as the auth
     * token.
     */
    private static class AccountCredentials {
        final String username;
        final String password;
        final SessionTokens authResult;
        final String authTokenType;
        final String accountType;

        AccountCredentials(String username, String password, SessionTokens authResult, String authTokenType, String accountType) {
            this.username = username;
            this.password = password;
            this.authResult = authResult;
            this.authTokenType = authTokenType;
            this.accountType = accountType;
        }
    }

}
