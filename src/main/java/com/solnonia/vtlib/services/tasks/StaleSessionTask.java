package com.solnonia.vtlib.services.tasks;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.os.Bundle;
import android.util.Log;

import com.solnonia.vtlib.authentication.util.AccountHelper;
import com.solnonia.vtlib.model.impl.User;
import com.solnonia.vtlib.remote.UserRequest;

import java.util.List;

import org.joda.time.DateTime;

/**
 * Class which removes all associated data for stale accounts.
 * <ol>
 *     <li>An account whose last logout time is older than the cutoff is removed, unless it
 *          belongs to the unidentified driver.</li>
 *     <li>Otherwise a fresh auth token is requested and the user data is queried from the server;
 *          the account is removed if the returned user does not match the locally stored user id.</li>
 *  </ol>
 */
public class StaleSessionTask implements SyncTask {

    private static final String TAG = "e";
    private final AccountHelper accountHelper;
    private final UserRequest userDataSource;
    private final UserDataCleaner cleaner;
    private final DateTime cutoffTime;
    private final String accountType;
    private final AccountManager accountManager;

    public StaleSessionTask(AccountHelper accountHelper, UserRequest userDataSource, UserDataCleaner cleaner, int cutoffDays, String accountType) {
        this.accountHelper = accountHelper;
        this.userDataSource = userDataSource;
        this.cleaner = cleaner;
        this.accountType = accountType;
        accountManager = accountHelper.getAccountManager();
        // Fixed once, cutoffDays before construction; with 30, a logout more than 30 days before
        // construction counts as old. An instance kept for later runs keeps this same cutoff.
        cutoffTime = DateTime.now().minusDays(cutoffDays);
    }

    @Override
    public int run(Bundle extras) {

        for (Account account : accountHelper.getAccounts()) {

            String lastLogoutTime = accountManager.getUserData(account, "LAST_LOGOUT_TIME");
            // The stored value is parsed as epoch milliseconds. A missing logout time or the
            // unidentified driver skips this check and falls through to the server check.
            boolean hasntSignedInRecently = lastLogoutTime != null && !accountHelper.isUnidentifiedDriver(account)
                    && cutoffTime.isAfter(Long.parseLong(lastLogoutTime));

            //if this is true, account MUST have expired, otherwise double check data with server
            if (hasntSignedInRecently || isStaleSession(account)) {
                cleaner.removeAccount(account);
            }
        }

        return 0;
    }

    /**
     * Check the server data for the given account in order to determine if removing it is prudent.
     *
     * @param account The account to check.
     * @return True if the server returns a user that does not match the locally stored user id.
     */
    private boolean isStaleSession(Account account) {

        try {

            //invalidate current token and request a new one
            String authToken = accountManager.peekAuthToken(account, "Full access");
            // Invalidating the cached token first makes blockingGetAuthToken fetch a fresh one;
            // that call blocks, so run() must not be on the main thread.
            accountManager.invalidateAuthToken(accountType, authToken);
            accountManager.blockingGetAuthToken(account, "Full access", true);

            AccountManager manager = accountHelper.getAccountManager();
            String prevUserId = manager.getUserData(account, "USER_ID");
            // A missing or non-numeric USER_ID throws and is caught below, so the account is kept.
            long userId = Long.parseLong(prevUserId);
            List<User> users = userDataSource.fetchAll(account, null).getData();

            // An empty result keeps the account; only the first returned user is compared.
            if (!users.isEmpty() && users.get(0).getServerId() != userId) {
                return true;
            }

        } catch (Exception e) {
            // Any failure, such as no network or no token, means not stale, so an unreachable
            // server never removes accounts.
            Log.e(TAG, "Error getting user details.", e);
        }

        return false;
    }
}
