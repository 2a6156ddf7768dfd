/* Stand-in for the NetEase NIM chat SDK (not served by Maven Central): keeps the IM login and messages in memory. */
package com.netease.nim.uikit.api;

import android.content.Context;

import com.netease.nim.uikit.api.model.location.LocationProvider;
import com.netease.nim.uikit.api.model.session.SessionCustomization;
import com.netease.nimlib.sdk.AbortableFuture;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.RequestCallback;
import com.netease.nimlib.sdk.auth.LoginInfo;

/**
 * Static fields keep what init and the setters store for the getters; init only keeps the
 * application context.
 */
public class NimUIKit {
    private static Context context;
    private static LocationProvider locationProvider;
    private static SessionCustomization p2pCustomization;
    private static SessionCustomization teamCustomization;

    public static void init(Context appContext) {
        context = appContext.getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }

    /** Succeeds when both the account and the token are given; answers at once. */
    public static AbortableFuture<LoginInfo> login(LoginInfo info, RequestCallback<LoginInfo> callback) {
        // Decided at once from NIMClient.setLogin, so the callback runs before login returns, and
        // the returned future's abort cancels nothing.
        if (NIMClient.setLogin(info))
            callback.onSuccess(info);
        else
            callback.onFailed(302);
        return () -> false;
    }

    public static void setLocationProvider(LocationProvider provider) {
        locationProvider = provider;
    }

    public static LocationProvider getLocationProvider() {
        return locationProvider;
    }

    public static void setCommonP2PSessionCustomization(SessionCustomization customization) {
        p2pCustomization = customization;
    }

    public static SessionCustomization getCommonP2PSessionCustomization() {
        return p2pCustomization;
    }

    public static void setCommonTeamSessionCustomization(SessionCustomization customization) {
        teamCustomization = customization;
    }

    public static SessionCustomization getCommonTeamSessionCustomization() {
        return teamCustomization;
    }
}
