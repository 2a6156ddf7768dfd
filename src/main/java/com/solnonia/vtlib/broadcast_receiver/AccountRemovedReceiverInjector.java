/*
 * Static setters that assign the package-visible fields of AccountRemovedReceiver one at a time,
 * so code outside that package can supply the provider, helper and session manager that onReceive
 * reads; each value is stored as given.
 */
package com.solnonia.vtlib.broadcast_receiver;

import com.solnonia.vtlib.app.SessionManager;
import com.solnonia.vtlib.authentication.util.AccountHelper;
import com.solnonia.vtlib.provider.adapters.AccountProvider;

/**
 * Sets the injected fields of {@link AccountRemovedReceiver}.
 */
public final class AccountRemovedReceiverInjector {

    public static void setAccountProvider(AccountRemovedReceiver receiver, AccountProvider accountProvider) {
        receiver.accountProvider = accountProvider;
    }

    public static void setAccountHelper(AccountRemovedReceiver receiver, AccountHelper accountHelper) {
        receiver.accountHelper = accountHelper;
    }

    public static void setSessionManager(AccountRemovedReceiver receiver, SessionManager sessionManager) {
        receiver.sessionManager = sessionManager;
    }
}
