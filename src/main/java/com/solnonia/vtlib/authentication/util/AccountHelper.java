/*
 * Reads and writes Android accounts of the app's account type and the string user data that the
 * sign-in code stores on them. Stored strings are parsed back into ids, permission sets and
 * visibility set arrays. The lookups scan every account of the type returned by getAccounts. It
 * also turns on periodic syncing for an account and removes accounts, setting a deletion override
 * flag first.
 */
package com.solnonia.vtlib.authentication.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.solnonia.model.impl.UserPermission;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.provider.VtContract;
import com.solnonia.vtlib.sync.model.SyncType;

import java.util.EnumSet;

public class AccountHelper {

    private final Context context;
    private static final String TAG = "b";
    private final AccountManager accountManager;
    /**
     * When true, enableSync leaves the sync settings untouched.
     */
    private final boolean syncDisabled;

    public AccountHelper(Context context, AccountManager accountManager, boolean syncDisabled) {
        this.context = context.getApplicationContext();
        this.accountManager = accountManager;
        this.syncDisabled = syncDisabled;
    }

    public AccountManager getAccountManager() {
        return this.accountManager;
    }

    /**
     * An empty or null name returns null without scanning. The comparison ignores case, so
     * "Driver" finds an account named "driver", and the first match in getAccounts order wins.
     */
    public Account getAccountByName(String username) {
        if (TextUtils.isEmpty(username)) {
            return null;
        }

        for (Account account : getAccounts()) {
            if (account.name.equalsIgnoreCase(username)) {
                return account;
            }
        }

        return null;
    }

    public Account getAccountByUserId(long userId) {
        Account result = null;

        // An account whose USER_ID is missing or not a number makes Long.parseLong throw
        // NumberFormatException; that account is logged and does not stop the scan.
        for (Account account : getAccounts()) {
            long otherId = -1;
            try {
                otherId = getUserId(account);
            } catch (NumberFormatException e) {
                Log.e(TAG, "Invalid user id in account", e);
            }

            if (otherId == userId) {
                result = account;
                break;
            }
        }

        return result;
    }

    public String getPassword(Account account) {
        return this.accountManager.getPassword(account);
    }

    public boolean isUnidentifiedDriver(Account account) {
        String isUnidentifedDriverString = accountManager.getUserData(account, "IS_UNIDENTIFIED_DRIVER");
        return "true".equals(isUnidentifedDriverString);
    }

    /**
     * Returns the unidentified driver account, or null if there is none.
     */
    public Account getUnidentifiedDriverAccount() {
        for (Account account : getAccounts()) {
            if (isUnidentifiedDriver(account)) {
                return account;
            }
        }

        return null;
    }

    /**
     * Throws NumberFormatException when USER_ID is absent or not numeric, so callers that scan
     * accounts must handle it.
     */
    public long getUserId(Account account) {
        String userIdString = accountManager.getUserData(account, "USER_ID");
        return Long.parseLong(userIdString);
    }

    /**
     * Same parsing rule as getUserId, applied to ACCOUNT_ID.
     */
    public long getAccountId(Account account) {
        String accountIdString = accountManager.getUserData(account, "ACCOUNT_ID");
        return Long.parseLong(accountIdString);
    }

    /**
     * Parses the comma-separated enum names written at sign-in. An empty or missing value gives an
     * empty set; names that match no UserPermission constant are logged and dropped, and the rest
     * are kept.
     */
    public EnumSet<UserPermission> getUserPermissions(Account account) {
        String userPermissionsString = accountManager.getUserData(account, "KEY_USER_PERMISSIONS");

        EnumSet<UserPermission> result = EnumSet.noneOf(UserPermission.class);

        if (!TextUtils.isEmpty(userPermissionsString)) {
            String[] split = TextUtils.split(userPermissionsString, ",");

            for (String sp : split) {
                try {
                    result.add(UserPermission.valueOf(sp));
                } catch (IllegalArgumentException e) {
                    Log.e(TAG, "Invalid UserPermission :" + sp, e);
                }
            }
        }

        return result;
    }

    /**
     * Parses a comma-separated id list, for example "3,17" gives {3, 17}. A missing or empty value
     * gives an empty array, and any non-numeric entry throws NumberFormatException.
     */
    public long[] getVisibilitySetIds(Account account) {
        String visibilitySetIdsString = accountManager.getUserData(account, "VISIBILITY_SET_IDS");
        long[] result = new long[0];

        if (!TextUtils.isEmpty(visibilitySetIdsString)) {
            String[] ids = visibilitySetIdsString.split(",");
            result = new long[ids.length];

            for (int i=0; i<ids.length; i++) {
                result[i] = Long.parseLong(ids[i]);
            }
        }

        return result;
    }

    /**
     * The account type comes from a string resource, so only accounts of that type are returned.
     */
    public Account[] getAccounts() {
        return accountManager.getAccountsByType(context.getString(R.string.account_type));
    }

    /**
     * Enables automatic and periodic sync for the account.
     */
    public void enableSync(Account account) {
        // Sync is disabled
        if (syncDisabled) {
            return;
        }

        // Makes the account syncable for the provider authority and turns on automatic sync for
        // it.
        ContentResolver.setIsSyncable(account, VtContract.AUTHORITY, 1);
        ContentResolver.setSyncAutomatically(account, VtContract.AUTHORITY, true);

        Bundle extras = new Bundle();
        extras.putString("com.solnonia.vtlib.EXTRA_SYNC_REQUEST_TYPE", SyncType.FULL_SYNC.getKey());
        extras.putInt("com.solnonia.vtlib.EXTRA_SYNC_REQUEST_ID", -1);

        // The period is in seconds: 12 × 60 × 60 = 43200. The extras ask for a full sync with
        // request id -1.
        ContentResolver.addPeriodicSync(account, VtContract.AUTHORITY, extras, 12L * 60L * 60L);  // 12 hours
    }

    /**
     * Deletes accounts with a matching account id.
     */
    public void deleteAccountsByAccountId(long accountId) {
        // Every account of the type is checked, and each one with the given id is removed. An
        // account lacking a numeric ACCOUNT_ID makes getAccountId throw, which stops the loop.
        for (Account account : getAccounts()) {
            if (getAccountId(account) == accountId) {
                deleteAccount(account);
            }
        }
    }

    /**
     * Removes a pre-existing account from the account manager and override deletion restrictions
     */
    public void deleteAccount(Account account) {
        // override account deletion restrictions
        accountManager.setUserData(account, "ALLOW_DELETION_OVERRIDE", "true");

        // From API 22 the account is removed at once. On older versions removeAccount starts an
        // asynchronous removal, and this method returns without waiting for it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            // Remove account explicitly, does not require callback
            accountManager.removeAccountExplicitly(account);
        } else {
            accountManager.removeAccount(account, null, null);
        }
    }

    /**
     * This method allows the password inside an account to be changed
     * @param account the account to change the password on
     * @param newPassword new password for this account
     */
    public void setPassword(Account account, String newPassword) {
        this.accountManager.setPassword(account, newPassword);
    }

    public String getAccountToken(Account account) {
        return accountManager.getUserData(account, "ACCOUNT_TOKEN");
    }

    /**
     * Checks whether the password matches the stored password of the account with the given username.
     * @param username username of the account
     * @param password password to compare
     * @return true if an account with that username exists and its password matches
     */
    public boolean checkPassword(String username, String password) {
        // The account lookup ignores case, but the password comparison is exact. A null password
        // throws NullPointerException when the account exists.
        Account account = getAccountByName(username);

        if (account != null) {
            return password.equals(accountManager.getPassword(account));
        } else {
            return false;
        }
    }

}
