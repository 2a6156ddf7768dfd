/*
 * Requests live parking status for a list of map places and keeps the parsed reply in one static
 * field, reached through the INSTANCE singleton. fetchParkingStatus builds a comma-separated id
 * query, skipping ignored places, and enqueues a gzip GET. ParkingStatusCallback then parses the
 * body with Gson and stores it with setParkingStatus. On success it posts PoiMapFragment's parking
 * status event, so listeners can read getParkingStatus. Because the field is static, every caller
 * sees whatever reply was stored last.
 */
package com.solnonia.vtlib.google_map.parkingstatus;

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

import kotlin.collections.CollectionsKt;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

public final class ParkingStatusManager {
    private static ParkingStatusResponse parkingStatus;
    public static final ParkingStatusManager INSTANCE = new ParkingStatusManager();

    private ParkingStatusManager() {
    }

    public final ParkingStatusResponse getParkingStatus() {
        return parkingStatus;
    }

    public final void setParkingStatus(ParkingStatusResponse response) {
        parkingStatus = response;
    }

    /**
     * Does nothing, and so posts no event, unless the app component, its session manager, a
     * foreground session and that session's account are all present. placeList must be non-null,
     * because the loop iterates it directly.
     */
    public final void fetchParkingStatus(EventBus eventBus, List<Place> placeList) {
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
                // Comma-separated ids of the places to query
                StringBuilder placeIdStr = new StringBuilder();
                for (Place place : placeList) {
                    if (isIgnoredPlace(place.getId())) {
                        continue;
                    }
                    placeIdStr.append(place.getId());
                    placeIdStr.append(",");
                }
                // Drops the trailing comma, so places 10, 2579 and 12 become "10,12". With an
                // empty list or only ignored places the string stays empty, and the request still
                // goes out with an empty ids value.
                if (placeIdStr.length() > 0) {
                    placeIdStr = placeIdStr.deleteCharAt(placeIdStr.length() - 1);
                }
                queryParam.put("ids", placeIdStr.toString());

                Call call = apiClient.newGzipGetCall(account, context.getString(AppResources.StringResources.api_v2_place_parkingstatus), queryParam);
                // The callback carries the Gson instance and the bus, so it can parse and post on
                // whatever thread OkHttp runs it.
                Callback callback = new ParkingStatusCallback(gson, eventBus);
                call.enqueue(callback);
            }
        }
    }

    // Places that are left out of parking status requests
    public final boolean isIgnoredPlace(long placeId) {
        // A fresh one-element list is built on each call; the long argument is boxed, so contains
        // compares by value.
        List<Long> ignorePlaceList = CollectionsKt.arrayListOf(new Long[]{2579L});
        return ignorePlaceList.contains(placeId);
    }

    public static final class ParkingStatusCallback implements Callback {
        final Gson gson;
        final EventBus eventBus;

        ParkingStatusCallback(Gson gson, EventBus eventBus) {
            this.gson = gson;
            this.eventBus = eventBus;
        }

        @Override
        public void onResponse(Call call, Response response) {
            try {
                ParkingStatusManager manager = ParkingStatusManager.INSTANCE;
                Gson localGson = this.gson;
                ResponseBody body = response.body();
                // The value is stored before the status code is checked, so a parsable error body
                // also replaces the stored reply. A missing body makes Gson return null, which
                // clears it.
                manager.setParkingStatus(localGson.fromJson(body != null ? body.string() : null, ParkingStatusResponse.class));
            } catch (Exception e) {
                // A read or parse error leaves the earlier stored value in place and posts no event.
                e.printStackTrace();
                return;
            }

            // The event is posted only for a successful code with a non-null stored result.
            // onFailure posts nothing.
            if (response.isSuccessful()) {
                if (ParkingStatusManager.INSTANCE.getParkingStatus() != null) {
                    EventBus localBus = this.eventBus;
                    PoiMapFragment.Companion companion = PoiMapFragment.Companion;
                    localBus.post(companion.getParkingStatusEvent());
                }
            }

        }

        @Override
        public void onFailure(Call call, IOException e) {
            // Failures are ignored.
        }
    }
}
