/*
 * Static setters that let code outside FcmService assign its package-private collaborator fields,
 * one field per method. Each setter only overwrites its field, with no null check. FcmService's
 * message and token handlers dereference these fields, so they must be set before those callbacks
 * run.
 */
package com.solnonia.vtlib.gcm;

import com.solnonia.vtlib.authentication.util.AccountHelper;
import com.solnonia.vtlib.app.SessionManager;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.provider.adapters.AccountProvider;
import com.solnonia.vtlib.provider.adapters.RequestDataMetricProvider;
import com.solnonia.vtlib.sync.syncadapter.SyncManager;

public final class FcmServiceInjector {

    public static void setAccessChecker(FcmService instance, AccountProvider accountProvider) {
        instance.accessChecker = accountProvider;
    }

    public static void setAccountHelper(FcmService instance, AccountHelper accountHelper) {
        instance.accountHelper = accountHelper;
    }

    public static void setSyncScheduler(FcmService instance, SyncManager syncManager) {
        instance.syncScheduler = syncManager;
    }

    public static void setDataMetricRecorder(FcmService instance, RequestDataMetricProvider requestDataMetricProvider) {
        instance.dataMetricRecorder = requestDataMetricProvider;
    }

    public static void setPreferences(FcmService instance, AppPreferences appPreferences) {
        instance.preferences = appPreferences;
    }

    public static void setSessionProvider(FcmService instance, SessionManager sessionManager) {
        instance.sessionProvider = sessionManager;
    }
}
