/*
 * Static setters that write into the package-private dependency fields of a
 * SolnoNiaAccountAuthenticator, so injection code outside the class can supply its AccountHelper,
 * AccountManager and SessionApiClient.
 */
package com.solnonia.vtlib.authentication.authenticator;

import android.accounts.AccountManager;

import com.solnonia.vtlib.authentication.util.AccountHelper;

public final class AccountAuthenticatorInjector {

    public static void setAccountHelper(SolnoNiaAccountAuthenticator instance, AccountHelper accountHelper) {
        instance.accountHelper = accountHelper;
    }

    public static void setAccountManager(SolnoNiaAccountAuthenticator instance, AccountManager accountManager) {
        instance.accountManager = accountManager;
    }

    public static void setSessionClient(SolnoNiaAccountAuthenticator instance, SessionApiClient sessionClient) {
        instance.sessionClient = sessionClient;
    }
}
