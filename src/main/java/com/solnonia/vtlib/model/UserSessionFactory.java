/*
 * Creates user sessions from either an app account object or an Android account, and both entry
 * points end in buildUserSession with the two account forms paired. That method reads the
 * unidentified-driver flag and user id through the account helper. It then builds per-user stored
 * preferences on the preference provider, layers display preferences on top, and passes the shared
 * container factory into the new session.
 */
package com.solnonia.vtlib.model;

import android.accounts.Account;
import android.content.res.Resources;

import com.solnonia.vtlib.authentication.util.AccountHelper;
import com.solnonia.vtlib.model.impl.UserPreferences;
import com.solnonia.vtlib.model.impl.UserSession;
import com.solnonia.vtlib.model.impl.VtAccount;
import com.solnonia.vtlib.preferences.UserPreferences2;
import com.solnonia.vtlib.provider.adapters.UserPreferenceProvider;
import com.solnonia.vtlib.util.HosAccountProperties;

public class UserSessionFactory {
    private final AccountHelper accountGeneral;
    private final UserPreferenceProvider userPrefsDbHelper;
    private final HosAccountProperties acctPropUtil;
    private final Resources res;
    private final HosContainerFactory hosContainerFactory;

    public UserSessionFactory(
            AccountHelper accountGeneral,
            UserPreferenceProvider userPrefsDbHelper,
            HosAccountProperties acctPropUtil,
            Resources res,
            HosContainerFactory hosContainerFactory
    ) {
        this.accountGeneral = accountGeneral;
        this.userPrefsDbHelper = userPrefsDbHelper;
        this.acctPropUtil = acctPropUtil;
        this.res = res;
        this.hosContainerFactory = hosContainerFactory;
    }

    public IUserSession createUserSession(IVtAccount vtAccount) {
        // The Android account is found by the app account's name, and buildUserSession reads its
        // name field, so this lookup must return an account.
        Account androidAccount = accountGeneral.getAccountByName(vtAccount.getAccountName());

        return buildUserSession(vtAccount, androidAccount);
    }

    public IUserSession createUserSession(Account account) {
        // The direction is reversed here: a new app account object is made from the Android
        // account's name.
        IVtAccount vtAccount = new VtAccount(account.name, false);

        return buildUserSession(vtAccount, account);
    }

    private IUserSession buildUserSession(IVtAccount vtAccount, Account androidAccount) {
        boolean unidentified = accountGeneral.isUnidentifiedDriver(androidAccount);
        long userId = accountGeneral.getUserId(androidAccount);
        // Stored preferences are keyed by the numeric user id, so they can only be built after the
        // id is read.
        UserPreferences2 userPreferences2 = new UserPreferences2(userId, userPrefsDbHelper);

        UserPreferences userPreferences = new UserPreferences(
                res,
                acctPropUtil,
                userPreferences2,
                androidAccount.name,
                vtAccount.isPrimary()
        );

        return new UserSession(
                accountGeneral,
                androidAccount,
                hosContainerFactory,
                unidentified,
                userPreferences,
                vtAccount
        );
    }
}
