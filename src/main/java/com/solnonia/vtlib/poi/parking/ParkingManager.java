/*
 * Sends a parking lookup for a batch of places and keeps the parsed results in a process-wide
 * cache keyed by place id. sendParkingRequest builds a comma-separated "ids" parameter from the
 * foreground session's account and enqueues a gzip GET with a ParkingCallback. That callback, on
 * OkHttp's thread, calls parseParkingResults, which publishes each place's list into parkingCache
 * by copy-on-write. Readers call getParkingCache, typically after the "parking_success" event.
 */
package com.solnonia.vtlib.poi.parking;

import android.accounts.Account;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.solnonia.vtlib.AppResources;
import com.solnonia.vtlib.app.SessionManager;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.injection.AppComponent;
import com.solnonia.vtlib.link.ApiClient;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.poi.map.PoiMapController;
import com.solnonia.vtlib.poi.place.Place;

import kotlin.jvm.internal.Intrinsics;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import okhttp3.Call;

public final class ParkingManager {

    /**
     * This is the single shared instance. The private constructor stops any others from being
     * made, and ParkingCallback reaches the parser through it.
     */
    public static final ParkingManager INSTANCE = new ParkingManager();

    private ParkingManager() {
    }

    /**
     * Static. parseParkingResults replaces it with an updated copy from the HTTP callback thread.
     */
    private static volatile HashMap<Long, List<ParkingResult>> parkingCache = new HashMap<Long, List<ParkingResult>>();

    /**
     * Returns whichever map is published at the moment. parseParkingResults swaps in a new map
     * instead of editing the old one, so a map fetched earlier does not change under later parses.
     */
    public final HashMap<Long, List<ParkingResult>> getParkingCache() {
        return parkingCache;
    }


    /**
     * Returns silently, sending nothing, when there is no app component, session manager,
     * foreground session or account. The caller then gets no event at all.
     */
    public final void sendParkingRequest(EventBus eventBus, List<Place> placeList) {
        Intrinsics.checkParameterIsNotNull(eventBus, "eventBus");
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
        context.getAppComponent().getGson();
        HashMap<String, String> params = new HashMap<String, String>();
        StringBuilder strb = new StringBuilder();

        // comma-separated place ids, capped at the map's limit
        int i = 0;
        Iterator<Place> iterator = placeList.iterator();
        while (iterator.hasNext()) {
            Place p = iterator.next();
            // The cap is checked before appending, so at most getLimit() ids are sent. For
            // example, with a limit of 3 and ids 5, 7, 9 and 11, the builder holds "5,7,9,".
            if (i >= PoiMapController.constants.getLimit()) {
                break;
            }
            strb.append(p.getId());
            strb.append(",");
            ++i;
        }
        if (strb.length() > 0) {
            // This drops the trailing comma, so "5,7,9," becomes "5,7,9". An empty place list
            // leaves the builder empty, and "ids" is sent as "".
            strb.deleteCharAt(strb.length() - 1);
        }

        params.put("ids", strb.toString());


        // enqueue sends the request asynchronously and returns at once. The result arrives later
        // through ParkingCallback on OkHttp's callback thread.
        Call call = apiClient.newGzipGetCall(account, context.getString(AppResources.StringResources.api_v2_place_parking), params);
        call.enqueue(new ParkingCallback(eventBus));
    }

    public final void parseParkingResults(String str) {
        Intrinsics.checkParameterIsNotNull(str, "str");


        // The payload must be an object whose "results" member maps place-id strings to arrays of
        // parking records. If "results" is absent or not an object, parsing fails and
        // ParkingCallback swallows the error.
        JSONObject jsonObject = JSONObject.parseObject(str);
        JSONObject res = JSON.parseObject(String.valueOf(jsonObject.get("results")));
        Iterator<String> iterator = res.keySet().iterator();

        while (iterator.hasNext()) {
            String id = iterator.next();
            JSONArray parkingArray = JSON.parseArray(String.valueOf(res.get(id)));

            ArrayList<ParkingResult> parkingList = new ArrayList<ParkingResult>();

            for (Object resString : parkingArray) {
                JSONObject obj = JSONObject.parseObject(resString.toString());

                Object mid = obj.get("mid");
                Object truckStatus = obj.get("status");
                Object truckPlaceId = obj.get("placeId");
                Object truckCreatedAt = obj.get("createdAt");
                Object truckUpdatedAt = obj.get("updatedAt");
                // Missing fields become the string "null". That is harmless for mid and the
                // timestamps, but parseInt or parseLong throws on a missing status or placeId,
                // which aborts the remaining ids.
                ParkingResult parkingResult = new ParkingResult(String.valueOf(mid), Integer.parseInt(String.valueOf(truckStatus)), Long.parseLong(String.valueOf(truckPlaceId)), String.valueOf(truckCreatedAt), String.valueOf(truckUpdatedAt));
                parkingList.add(parkingResult);
            }


            // Each id is published separately. Under the class lock the current map is copied, the
            // entry is put into the copy and the volatile field is reassigned, so writers are
            // serialised and readers see either the old map or the new one. A later duplicate id
            // replaces the earlier list.
            synchronized (ParkingManager.class) {
                HashMap<Long, List<ParkingResult>> updated = new HashMap<Long, List<ParkingResult>>(parkingCache);
                updated.put(Long.parseLong(id), parkingList);
                parkingCache = updated;
            }
        }
    }
}
