/*
 * Static setters that write BaseActivity's public appState, appContext and appUtils fields from
 * outside the class. Values for the first two that are set before onCreate are overwritten there.
 */
package com.solnonia.vtlib.util;

import android.content.Context;

import com.solnonia.vtlib.app.SessionManager;

public final class BaseActivityInjector {

    public static void setAppState(BaseActivity instance, SessionManager value) {
        instance.appState = value;
    }

    public static void setAppContext(BaseActivity instance, Context value) {
        instance.appContext = value;
    }

    public static void setAppUtils(BaseActivity instance, DeviceUtils value) {
        instance.appUtils = value;
    }

}
