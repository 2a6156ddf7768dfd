package com.solnonia.vtlib.app;

import android.app.Activity;

import com.solnonia.vtlib.model.IUserSession;

import stub.backend.BackendServer;

/**
 * A logged-in driver for tests of the parts that run behind the login: the backend stand-in, the
 * seeded driver typing his credentials on the login screen (the authenticator makes the Android
 * account from the server's answers), then the session added as LoginPresenter adds it.
 */
public final class DriverLogin {
    public static final String USER = StartPath.USER;

    public static BackendServer startBackend() throws Exception {
        return StartPath.startBackend();
    }

    public static IUserSession logIn() throws Exception {
        Activity login = StartPath.launchToLogin();
        StartPath.logIn(login, StartPath.USER, StartPath.PASSWORD);
        StartPath.waitFor(login::isFinishing);
        return VtApplication.getInstance().getAppComponent().getAppSettings().addSession(StartPath.USER);
    }
}
