/*
 * Requests fuel prices for a list of places and keeps the latest parsed reply in a process-wide
 * static field. fetchFuelPrices resolves the foreground session's account through the
 * application's component and sends an asynchronous gzip GET with the place ids. It hands the
 * reply to FuelPriceCallback, which stores the parsed FuelResponse here and posts
 * "fuel_price_success" on the given EventBus. A listener receiving that event finds the new reply
 * in getCachedResponse; before the first success the field is null.
 */
package com.solnonia.vtlib.poi.fuelprice;

import android.accounts.Account;

import com.google.gson.Gson;
import com.solnonia.vtlib.AppResources;
import com.solnonia.vtlib.app.SessionManager;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.injection.AppComponent;
import com.solnonia.vtlib.link.ApiClient;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.poi.map.PoiMapController;
import com.solnonia.vtlib.poi.place.Place;

import java.util.HashMap;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;
import okhttp3.Call;
import org.greenrobot.eventbus.EventBus;

public final class FuelPriceCache {

    /**
     * The field is static, so the reply is shared by every caller of the instance accessors.
     */
    private static FuelResponse cachedResponse;
    public static final FuelPriceCache instance = new FuelPriceCache();

    private FuelPriceCache() {
    }

    public final FuelResponse getCachedResponse() {
        return this.cachedResponse;
    }

    public final void setCachedResponse(FuelResponse response) {
        this.cachedResponse = response;
    }

    public final void fetchFuelPrices(EventBus eventBus, List<Place> placeList) {
        Intrinsics.checkParameterIsNotNull(eventBus, "eventBus");
        Intrinsics.checkParameterIsNotNull(placeList, "placeList");
        VtApplication context = VtApplication.getInstance();
        Intrinsics.checkExpressionValueIsNotNull(context, "context");
        AppComponent appComponent = context.getAppComponent();
        // If the component, session manager, foreground session or account is missing, the method
        // returns without sending a request.
        if (appComponent != null) {
            SessionManager sessionManager = appComponent.getSessionManager();
            if (sessionManager != null) {
                IUserSession session = sessionManager.getForegroundSession();
                if (session != null) {
                    Account account = session.getAccount();
                    if (account != null) {
                        AppComponent component = context.getAppComponent();
                        Intrinsics.checkExpressionValueIsNotNull(component, "context.appComponent");
                        ApiClient apiClient = component.getApiClient();
                        component = context.getAppComponent();
                        Intrinsics.checkExpressionValueIsNotNull(component, "context.appComponent");
                        Gson gson = component.getGson();
                        HashMap hashMap = new HashMap();
                        StringBuilder stringBuilder = new StringBuilder();
                        int count = 0;

                        // Comma-separated ids of the first places, up to the controller's limit.
                        for (Place place : placeList) {
                            if (count >= PoiMapController.constants.getLimit()) {
                                break;
                            }

                            stringBuilder.append(place.getId());
                            stringBuilder.append(",");
                            count++;
                        }

                        // Drops the trailing comma: with ids 4, 9 and 12 and a limit of 2 the
                        // string is "4,9", and an empty list leaves it empty.
                        if (stringBuilder.length() > 0) {
                            stringBuilder.deleteCharAt(stringBuilder.length() - 1);
                        }

                        String placeIds = stringBuilder.toString();
                        Intrinsics.checkExpressionValueIsNotNull(placeIds, "placeIdStr.toString()");
                        hashMap.put("id", placeIds);
                        // The call is enqueued, so this method returns at once and the reply
                        // arrives later on the callback; the id string is passed in the map under
                        // "id".
                        Call call = apiClient.newGzipGetCall(account, context.getString(AppResources.StringResources.api_v2_place_fuelprice), hashMap);
                        call.enqueue(new FuelPriceCallback(gson, eventBus));
                    }
                }
            }
        }
    }
}
