/*
 * Android binds to this service to reach the account authenticator; every bind returns the binder
 * of the one authenticator built in onCreate.
 */
package com.solnonia.vtlib.authentication.authenticator;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hands the account authenticator to Android's AccountManager (res/xml/authenticator.xml).
 */
public class AuthenticatorService extends Service {

    /**
     * onCreate runs before onBind, so onBind finds this set.
     */
    private SolnoNiaAccountAuthenticator authenticator;

    @Override
    public void onCreate() {
        super.onCreate();
        authenticator = new SolnoNiaAccountAuthenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return authenticator.getIBinder();
    }
}
