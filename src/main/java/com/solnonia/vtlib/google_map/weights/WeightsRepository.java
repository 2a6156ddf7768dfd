/*
 * Requests weight data for a set of places and keeps the latest parsed reply in one static field
 * shared across the app. fetchWeights gets the foreground session's account, the API client and
 * Gson from the application component. It then joins the place ids into a comma list and queues a
 * GET call. WeightsCallback parses a successful reply into WeightsResponse, stores it through the
 * singleton, and then posts the weigh-station event on the given EventBus so subscribers can read
 * getWeightsResponse.
 */
package com.solnonia.vtlib.google_map.weights;

import android.accounts.Account;

import com.google.gson.Gson;
import com.solnonia.vtlib.AppResources;
import com.solnonia.vtlib.app.SessionManager;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.google_map.PoiMapFragment;
import com.solnonia.vtlib.injection.AppComponent;
import com.solnonia.vtlib.link.ApiClient;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.poi.place.Place;

import org.greenrobot.eventbus.EventBus;

import kotlin.jvm.internal.Intrinsics;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * This class to initiate api call for weights
 * and set weights response to a global variable.
 */

public final class WeightsRepository {
    /**
     * Because this field is static, every caller sees the same last stored reply. It stays null
     * until a successful reply is parsed and is overwritten by each later one.
     */
    private static WeightsResponse weightsResponse;
    public static final WeightsRepository INSTANCE = new WeightsRepository();

    private WeightsRepository() { }


    public final WeightsResponse getWeightsResponse() {
        return weightsResponse;
    }

    public final void setWeightsResponse(WeightsResponse response) {
        weightsResponse = response;
    }

    /**
     * If the component, session manager, foreground session or account is missing, this returns
     * silently: no call is made and no event is posted.
     */
    public final void fetchWeights(EventBus eventBus, List<Place> placeList) {
        Intrinsics.checkParameterIsNotNull(eventBus, "eventBus");
        Intrinsics.checkParameterIsNotNull(placeList, "placeList");
        VtApplication application = VtApplication.getInstance();
        Intrinsics.checkExpressionValueIsNotNull(application, "context");
        AppComponent appComponent = application.getAppComponent();
        if (appComponent != null) {
            SessionManager sessionManager = appComponent.getSessionManager();
            if (sessionManager != null) {
                IUserSession session = sessionManager.getForegroundSession();
                if (session != null) {
                    Account account = session.getAccount();
                    if (account != null) {
                        AppComponent component = application.getAppComponent();
                        Intrinsics.checkExpressionValueIsNotNull(component, "context.appComponent");
                        ApiClient apiClient = component.getApiClient();
                        component = application.getAppComponent();
                        Intrinsics.checkExpressionValueIsNotNull(component, "context.appComponent");
                        Gson gson = component.getGson();
                        Map params = new HashMap();
                        StringBuilder placeIds = new StringBuilder();



                        // For places with ids 4, 9 and 12 this builds "4,9,12,", and the trim
                        // below leaves "4,9,12".
                        for (Place place : placeList) {
                            placeIds.append(place.getId());
                            placeIds.append(",");
                        }

                        // The length check stops an empty place list from failing in deleteCharAt;
                        // the ids parameter is then empty.
                        if (placeIds.length() > 0) {
                            placeIds.deleteCharAt(placeIds.length() - 1);
                        }

                            params.put("ids", placeIds.toString());

                        // OkHttp's enqueue is asynchronous, so fetchWeights returns before any
                        // reply and the result arrives only through the callback.
                        Call call = apiClient.newGzipGetCall(account, application.getString(AppResources.StringResources.api_v2_place_weights), params);
                        call.enqueue(new WeightsRepository.WeightsCallback(gson, eventBus));
                    }
                }
            }
        }

    }

    /**
     * Holds the Gson and EventBus captured at fetch time, for use when the reply arrives on
     * OkHttp's background thread.
     */
    public static final class WeightsCallback implements Callback {
        private final Gson gson;
        private final EventBus eventBus;

        WeightsCallback(Gson gson, EventBus eventBus) {
            this.gson = gson;
            this.eventBus = eventBus;
        }

        public void onResponse(Call call, Response response) {
            Intrinsics.checkParameterIsNotNull(call, "call");
            Intrinsics.checkParameterIsNotNull(response, "response");

            // parsed becomes true only once a successful reply has been parsed and stored. A
            // failed status, a read error or a Gson error leaves it false, and then no event is
            // posted.
            boolean parsed = false;
            try {
                ResponseBody body = response.body();
                String json = body != null ? body.string() : null;
                if (response.isSuccessful()) {
                    WeightsRepository.INSTANCE.setWeightsResponse(gson.fromJson(json, WeightsResponse.class));
                    parsed = true;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // The check reads the stored response only when this parse succeeded.
            if (parsed && WeightsRepository.INSTANCE.getWeightsResponse() != null) {
                EventBus bus = eventBus;
                PoiMapFragment.Companion companion = PoiMapFragment.Companion;
                bus.post(companion.getWeighStationEvent());
            }

        }

        /**
         * A network failure is only null-checked: nothing is stored or posted, so subscribers
         * never hear of it.
         */
        public void onFailure(Call call, IOException e) {
            Intrinsics.checkParameterIsNotNull(call, "call");
            Intrinsics.checkParameterIsNotNull(e, "e");
        }
    }
}
