/*
 * Deletes an account's rows from every injected repository using its stored user id, then deletes
 * the account through the account helper. removeAccountById looks the account up first and does
 * nothing when no account matches.
 */
package com.solnonia.vtlib.services.tasks;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.text.TextUtils;
import android.util.Log;

import com.solnonia.model.IModel;
import com.solnonia.vtlib.authentication.util.AccountHelper;
import com.solnonia.vtlib.provider.adapters.BaseRepository;

import java.util.Set;

/**
 * Removes an account and all associated data, e.g. when an account has been determined to be stale.
 */
public class UserDataCleaner {

    private static final String TAG = "d";
    private final Set<BaseRepository<? extends IModel>> modelDaos;
    private final AccountHelper accountHelper;

    public UserDataCleaner(Set<BaseRepository<? extends IModel>> modelDaos, AccountHelper accountHelper) {
        this.modelDaos = modelDaos;
        this.accountHelper = accountHelper;
    }

    public void removeAccount(Account account) {
        // Records go first because the user id is read from the account's user data, which
        // requires the account to still exist.
        deleteUserRecords(account);
        accountHelper.deleteAccount(account);
    }

    public void removeAccountById(long userId) {
        Account account = accountHelper.getAccountByUserId(userId);

        if (account != null) {
            removeAccount(account);
        }
    }

    private void deleteUserRecords(Account account) {
        AccountManager accountManager = accountHelper.getAccountManager();
        String userId = accountManager.getUserData(account, "USER_ID");

        // With no stored user id, no records are deleted, but removeAccount still goes on to
        // delete the account.
        if (TextUtils.isEmpty(userId)) {
            return;
        }

        long id = Long.parseLong(userId);

        // Each repository deletes by the numeric user id, and the count for each one is logged
        // with its URI.
        for (BaseRepository dao : modelDaos) {
            int records = dao.deleteByUserId(id);
            Log.d(TAG, String.format("%s records deleted from %s", records, dao.getUri()));
        }
    }
}
