/*
 * Singleton that asks the server for up to three history entries for a place id and caches the
 * parsed reply. requestPlaceHistory sends an asynchronous gzip GET request. The callback parses
 * the body with Gson into a ResultHistoryResponse and stores it in the static lastHistory. When
 * the response is successful and parsed, it posts backString on the given EventBus. Subscribers
 * that receive that string are expected to read getLastHistory, so the cached value is what links
 * the request to its consumers.
 */
package com.solnonia.vtlib.google_map.placehistory;

import android.accounts.Account;

import com.google.gson.Gson;
import com.solnonia.vtlib.AppResources;
import com.solnonia.vtlib.app.SessionManager;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.injection.AppComponent;
import com.solnonia.vtlib.link.ApiClient;
import com.solnonia.vtlib.model.IUserSession;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;

public final class PlaceHistoryClient {

    /**
     * Static and shared by all requests. It is written on the OkHttp callback thread and read by
     * anyone through getLastHistory, so a later response overwrites an earlier one.
     */
    private static ResultHistoryResponse lastHistory;
    public static final PlaceHistoryClient INSTANCE = new PlaceHistoryClient();

    private PlaceHistoryClient() {
    }

    public final ResultHistoryResponse getLastHistory() {
        return lastHistory;
    }

    public final void setLastHistory(ResultHistoryResponse value) {
        lastHistory = value;
    }

    /**
     * If the app component, session state, foreground session or account is null, nothing is sent
     * and no event is ever posted.
     */
    public final void requestPlaceHistory(EventBus eventBus, long id, String backString) {
        VtApplication context = VtApplication.getInstance();
        AppComponent appComponent = context.getAppComponent();
        if (appComponent != null) {
            SessionManager applicationState = appComponent.getApplicationState();
            if (applicationState != null) {
                IUserSession foregroundSession = applicationState.getForegroundSession();
                if (foregroundSession != null) {
                    Account account = foregroundSession.getAccount();
                    if (account != null) {
                        AppComponent appComponent2 = context.getAppComponent();
                        ApiClient apiClient = appComponent2.getApiClient();
                        AppComponent appComponent3 = context.getAppComponent();
                        Gson gson = appComponent3.getGson();
                        Map<String, String> params = new HashMap<>();
                        params.put("id", String.valueOf(id));
                        params.put("limit", "3");
                        String endpoint = context.getString(AppResources.StringResources.api_v2_place_history);
                        apiClient.newGzipGetCall(account, endpoint, params).enqueue(new Callback() {
                            @Override
                            public void onResponse(Call call, Response response) {
                                ResultHistoryResponse parsed = null;
                                try {
                                    ResponseBody body = response.body();
                                    // A null body makes Gson return null, which clears
                                    // lastHistory. A read or parse exception is only logged and
                                    // leaves the previous lastHistory in place, while the check
                                    // below only looks at this response's result.
                                    parsed = gson.fromJson(body != null ? body.string() : null, ResultHistoryResponse.class);
                                    // The parsed value is cached even when the HTTP status is not
                                    // successful, because isSuccessful is only checked afterwards.
                                    INSTANCE.setLastHistory(parsed);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // Post the back string only when a history was parsed
                                if (response.isSuccessful() && parsed != null) {
                                    // The event is the string itself, so subscribers must tell
                                    // requests apart by the backString value passed in.
                                    eventBus.post(backString);
                                }
                            }

                            @Override
                            public void onFailure(Call call, IOException e) {
                                // Failures are ignored
                            }
                        });
                    }
                }
            }
        }
    }
}
