/*
 * Builds a JSON diagnostic report from the user session and posts it without blocking. The company
 * name comes from the account's user data, and the driver name comes from the permission checker.
 * The session token goes under driver_email, alongside the send time and the OS release. The
 * request is enqueued with a DiagnosticReportCallback, which records whether the post succeeded.
 */
package com.solnonia.vtlib.remote;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Build;

import com.google.gson.JsonObject;
import com.solnonia.model.IUserPreferences;
import com.solnonia.vtlib.AppResources;
import com.solnonia.vtlib.injection.AppComponent;
import com.solnonia.vtlib.link.ApiClient;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.util.UserPermissionChecker;

import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;

import okhttp3.RequestBody;

public final class DiagnosticReportSender {
    private final Context context;
    private final ApiClient apiClient;

    public DiagnosticReportSender(Context appContext, ApiClient okHttpHelper) {
        super();

        context = appContext;
        apiClient = okHttpHelper;
    }

    public final void send(IUserSession userSession, AppComponent appComponent) {
        //Collect user session information
        UserPermissionChecker permissionChecker = appComponent.getUserPermissionChecker();
        IUserPreferences userPrefs = userSession.getPreferences();
        Account userAccount = userSession.getAccount();
        AccountManager accountManager = appComponent.getAccountManager();

        //Build api json object to send to server
        JsonObject json = new JsonObject();

        // The company name is read from the AccountManager user data of the session's account
        // under the key ACCOUNT_NAME, so it is null if that key was never set.
        String companyName =
            accountManager.getUserData(userAccount, "ACCOUNT_NAME");
        json.addProperty("company", companyName);
        json.addProperty("driver_name", permissionChecker.getUserDisplayName(userPrefs.getUserServerId()));
        json.addProperty("driver_email", userSession.getToken());

        // The time is printed in the fixed America/New_York zone whatever the device's zone is, so
        // every report carries the same reference clock.
        String time =
            DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss").withZone(DateTimeZone.forID("America/New_York")).print(System.currentTimeMillis());
        json.addProperty("issue_received_time", time);
        json.addProperty("device_os", "Android " + Build.VERSION.RELEASE);

        RequestBody body =
            RequestBody.create(ApiClient.MEDIA_TYPE_JSON, json.toString());
        String path = context.getString(AppResources.StringResources.api_customer_notification);
        // enqueue returns at once, so send finishes before the request does, and failures reach
        // only the callback. No extra query parameters are passed.
        apiClient
            .newPostCall(userAccount, path, body, null)
            .enqueue(new DiagnosticReportCallback());
    }
}
