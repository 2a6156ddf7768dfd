/*
 * Asks the server for a parking review of one place and keeps the parsed reply in a static field,
 * reached through the INSTANCE singleton. requestReview sends a gzip GET with that place id and
 * gives a ReviewCallback the Gson instance, the bus and a caller-chosen string. The callback
 * parses the body into ReviewParkResponse and stores it. On success it posts that string as the
 * event, and listeners then read getReviewResponse, which holds the reply stored most recently by
 * any caller.
 */
package com.solnonia.vtlib.google_map.reviewpark;

import android.accounts.Account;

import com.google.gson.Gson;
import com.solnonia.vtlib.AppResources;
import com.solnonia.vtlib.app.SessionManager;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.injection.AppComponent;
import com.solnonia.vtlib.link.ApiClient;
import com.solnonia.vtlib.model.IUserSession;

import org.greenrobot.eventbus.EventBus;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

public final class ReviewParkRequester {
    private static ReviewParkResponse reviewResponse;
    public static final ReviewParkRequester INSTANCE = new ReviewParkRequester();

    private ReviewParkRequester() {
    }

    public final ReviewParkResponse getReviewResponse() {
        return reviewResponse;
    }

    public final void setReviewResponse(ReviewParkResponse response) {
        reviewResponse = response;
    }

    /**
     * Returns without a request if the app component, session manager, foreground session or its
     * account is absent, so no event follows.
     */
    public final void requestReview(EventBus eventBus, long placeId, String backString) {
        VtApplication context = VtApplication.getInstance();
        AppComponent appComponent = context.getAppComponent();
        SessionManager sessionManager;
        IUserSession currentSession;
        if (appComponent != null && (sessionManager = appComponent.getSessionManager()) != null
                && (currentSession = sessionManager.getForegroundSession()) != null) {
            Account account = currentSession.getAccount();
            if (account != null) {
                ApiClient apiClient = (context.getAppComponent()).getApiClient();
                Gson gson = (context.getAppComponent()).getGson();

                Map<String, String> queryParam = new HashMap<String, String>();
                // Only one id is sent; placeId 42 gives ids=42. Ignored places are not filtered
                // here, unlike in the parking status fetch.
                queryParam.put("ids", String.valueOf(placeId));

                Call call = apiClient.newGzipGetCall(account, context.getString(AppResources.StringResources.api_v2_place_reviewpark), queryParam);
                // backString travels with the callback, so the caller chooses the event posted.
                Callback callback = new ReviewCallback(gson, eventBus, backString);
                call.enqueue(callback);
            }
        }
    }

    public static final class ReviewCallback implements Callback {
        final Gson gson;
        final EventBus eventBus;
        final String backString;

        ReviewCallback(Gson gson, EventBus eventBus, String backString) {
            this.gson = gson;
            this.eventBus = eventBus;
            this.backString = backString;
        }

        @Override
        public void onResponse(Call call, Response response) {
            try {
                ResponseBody body = response.body();
                String json = body != null ? body.string() : null;
                // Storing happens before the status check, so a parsable error body replaces the
                // earlier reply, and a missing body yields null from Gson and clears it. A read or
                // parse error leaves the old value and posts nothing.
                ReviewParkRequester.INSTANCE.setReviewResponse(this.gson.fromJson(json, ReviewParkResponse.class));
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
            // backString is posted only for a successful code with a non-null stored reply.
            // onFailure posts nothing.
            if (response.isSuccessful()) {
                if (ReviewParkRequester.INSTANCE.getReviewResponse() != null) {
                    this.eventBus.post(this.backString);
                }
            }
        }

        @Override
        public void onFailure(Call call, IOException e) {
            // Failures are ignored.
        }
    }
}
