/*
 * When the broadcast arrives, injects the provider, helper and session manager, loads the accounts
 * the app has stored, and compares their names with the accounts the helper reports from the
 * system. Each stored account whose name matches none of the system accounts gets a warning log
 * and has its session removed by name through the session manager. Nothing further happens when no
 * accounts are stored.
 */
package com.solnonia.vtlib.broadcast_receiver;

import android.accounts.Account;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.solnonia.vtlib.app.SessionManager;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.authentication.util.AccountHelper;
import com.solnonia.vtlib.model.IVtAccount;
import com.solnonia.vtlib.provider.adapters.AccountProvider;

import java8.util.function.Predicate;
import java8.util.stream.StreamSupport;
import java8.util.J8Arrays;

import java.util.List;

public class AccountRemovedReceiver extends BroadcastReceiver {

    private static final String TAG = AccountRemovedReceiver.class.getSimpleName();

    @SuppressWarnings("WeakerAccess")
    AccountProvider accountProvider;

    @SuppressWarnings("WeakerAccess")
    AccountHelper accountHelper;

    @SuppressWarnings("WeakerAccess")
    SessionManager sessionManager;

    @Override
    public void onReceive(Context context, Intent intent) {

        // Must run before anything else, because the three fields are only set by this injection
        // and are read below.
        VtApplication.getInstance().getAppComponent().inject(this);

        List<IVtAccount> installedAccounts = accountProvider.findAll();
        if (installedAccounts.isEmpty()) {
            return;
        }

        Account[] currentAccounts = accountHelper.getAccounts();

        // Names are compared exactly: stored "a" and "b" against system ["b"] removes only the
        // session for "a"; an empty system array removes every stored account's session.
        StreamSupport.stream(installedAccounts)
                .filter((Predicate<IVtAccount>) account -> !J8Arrays.stream(currentAccounts)
                        .anyMatch(systemAccount -> account.getAccountName().equals(systemAccount.name)))
                .forEach(vtAccount -> {
                    Log.w(TAG, String.format("Account %s has been removed.", vtAccount.getAccountName()));
                    sessionManager.removeSession(vtAccount.getAccountName());
                });

    }
}
