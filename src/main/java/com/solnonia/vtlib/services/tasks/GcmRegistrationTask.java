/*
 * Registers the current messaging token with the server for each account whose stored registration
 * id differs from it. The token is written to the account only after the server call succeeds. The
 * task returns 0 when no token is set or when every needed registration worked, and 1 otherwise.
 */
package com.solnonia.vtlib.services.tasks;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.solnonia.vtlib.authentication.util.AccountHelper;
import com.solnonia.vtlib.model.impl.MessagingToken;
import com.solnonia.vtlib.remote.MessagingTokenClient;

public class GcmRegistrationTask implements SyncTask {

    private static final String TAG = "a";
    private final String gcmToken;
    private final AccountManager accountManager;
    private final MessagingTokenClient tokenRegistrar;
    private final AccountHelper accountHelper;

    public GcmRegistrationTask(AccountHelper accountHelper, AccountManager accountManager, MessagingTokenClient tokenRegistrar, String gcmToken) {
        this.accountHelper = accountHelper;
        this.accountManager = accountManager;
        this.tokenRegistrar = tokenRegistrar;
        this.gcmToken = gcmToken;
    }

    @Override
    public int run(Bundle extras) {

        // An empty or null token means there is nothing to register, so the task reports success
        // without touching any account.
        if (!TextUtils.isEmpty(gcmToken)) {
            boolean allSuccess = true;
            Account[] accounts = accountHelper.getAccounts();

            for (Account account : accounts) {

                String registrationId = accountManager.getUserData(account, "GCM_REGISTRATION_ID");

                //check and see if the token has changed on the local account.
                if (!gcmToken.equals(registrationId)) {

                    // The stored id is updated only on success, so an account that failed still
                    // differs from the token and is retried on the next run.
                    if (registerToken(account)) {
                        accountManager.setUserData(account, "GCM_REGISTRATION_ID", gcmToken);
                    } else {
                        allSuccess = false;
                    }

                }
            }
            // One failed account makes the result 1, but the remaining accounts are still
            // processed.
            return allSuccess ? 0 : 1;
        }
        return 0;
    }

    /**
     * Send the current GCM token to the server.
     *
     * @param account The account to send the token to.
     * @return True if the token was sent successfully.
     */
    private boolean registerToken(Account account) {

        Log.d(TAG, String.format("Sending GCM token for account '%s': ", account.name));

        try {
            // The token is tagged "gcm" and carries the internal user id. Any exception, from the
            // id lookup or from the server call, counts as a failed registration.
            long internalUserId = accountHelper.getUserId(account);
            MessagingToken token = new MessagingToken(gcmToken, "gcm", internalUserId);
            tokenRegistrar.createModel(account, token);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Error registering GCM token with SolnoNia server:", e);
            return false;
        }

    }
}
