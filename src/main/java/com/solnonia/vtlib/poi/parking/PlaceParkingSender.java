/*
 * Sends a batch of place ids to the place-error endpoint, the reporting counterpart of
 * ParkingManager.sendParkingRequest. It resolves the foreground session's account, builds the same
 * capped, comma-separated "ids" parameter, and enqueues a gzip GET with an EmptyCallback. The
 * caller gets no feedback on whether the report arrived.
 */
package com.solnonia.vtlib.poi.parking;

import android.accounts.Account;

import com.solnonia.vtlib.AppResources;
import com.solnonia.vtlib.app.SessionManager;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.injection.AppComponent;
import com.solnonia.vtlib.link.ApiClient;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.poi.map.PoiMapController;
import com.solnonia.vtlib.poi.place.Place;

import kotlin.jvm.internal.Intrinsics;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import okhttp3.Call;

public final class PlaceParkingSender {

    /**
     * This is the only instance, since the constructor is private.
     */
    public static final PlaceParkingSender INSTANCE = new PlaceParkingSender();

    private PlaceParkingSender() {
    }


    /**
     * Nothing is sent when the app component, session manager, foreground session or account is
     * missing. It returns silently in each case.
     */
    public final void reportPlaceErrors(List<Place> placeList) {
        Intrinsics.checkParameterIsNotNull(placeList, "placeList");


        VtApplication context = VtApplication.getInstance();

        Account account;
        AppComponent appComponent = context.getAppComponent();
        if (appComponent == null) {
            return;
        }
        SessionManager sessionManager = appComponent.getSessionManager();
        if (sessionManager != null) {
            IUserSession session = sessionManager.getForegroundSession();
            if (session != null) {
                account = session.getAccount();
            } else {
                return;
            }
        } else {
            return;
        }
        if (account == null) {
            return;
        }


        Intrinsics.checkExpressionValueIsNotNull(context, "context");
        ApiClient apiClient = context.getAppComponent().getApiClient();
        HashMap<String, String> params = new HashMap<String, String>();
        StringBuilder strb = new StringBuilder();

        // comma-separated place ids, capped at the map's limit
        int i = 0;
        Iterator<Place> iterator = placeList.iterator();
        while (iterator.hasNext()) {
            Place p = iterator.next();
            // Only the first getLimit() places are reported; any others in the list are silently
            // dropped. For example, with a limit of 2 and ids 4, 8 and 15, only "4,8" is sent.
            if (i >= PoiMapController.constants.getLimit()) {
                break;
            }
            strb.append(p.getId());
            strb.append(",");
            ++i;
        }
        if (strb.length() > 0) {
            // This removes the trailing comma. An empty list yields an empty "ids" value, and the
            // request is still enqueued.
            strb.deleteCharAt(strb.length() - 1);
        }

        params.put("ids", strb.toString());

        // The request is asynchronous. EmptyCallback ignores both success and failure, so errors
        // from this endpoint are never surfaced.
        Call call = apiClient.newGzipGetCall(account, context.getString(AppResources.StringResources.api_v2_error_place), params);
        call.enqueue(new EmptyCallback());
    }
}
