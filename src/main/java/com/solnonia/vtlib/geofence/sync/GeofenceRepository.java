/*
 * Holds the most recent geofence list in a static field that starts empty. fetchGeofences sends an
 * asynchronous gzip GET for the foreground session's account. Its FetchCallback hands the body to
 * parseGeofences, which builds a new list and swaps it in whole. fastjson parses three levels (the
 * top array, each geofence object and each object's point array), and each level is reparsed from
 * text.
 */
package com.solnonia.vtlib.geofence.sync;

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

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.collections.CollectionsKt;
import okhttp3.Call;

public final class GeofenceRepository {
    public static final GeofenceRepository INSTANCE = new GeofenceRepository();

    private static List<GeofenceGetData> geofences;

    public final List<GeofenceGetData> getGeofences() {
        return geofences;
    }

    /**
     * Does nothing when the app component, session manager, foreground session or account is
     * missing. Otherwise the request runs in the background and its result arrives later through
     * FetchCallback.
     */
    public final void fetchGeofences() {
        VtApplication context = VtApplication.getInstance();


        AppComponent component = context.getAppComponent();
        if (component != null) {
            SessionManager sessionManager = component.getSessionManager();
            if (sessionManager != null) {
                IUserSession session = sessionManager.getForegroundSession();
                if (session != null) {
                    Account account = session.getAccount();
                    if (account != null) {
                        AppComponent appComponent = context.getAppComponent();
                        ApiClient apiClient = appComponent.getApiClient();
                        appComponent = context.getAppComponent();
                        appComponent.getGson();
                        Call call = apiClient.newGzipGetCall(account, context.getString(AppResources.StringResources.api_v2_geofence), null);
                        call.enqueue(new FetchCallback());

                    }
                }
            }
        }

    }


    public final void parseGeofences( String responseStr) {
        ArrayList<GeofenceGetData> geofenceList = new ArrayList<>();
        JSONArray arr = JSON.parseArray(responseStr);

        for(Iterator<Object> iterator = arr.iterator(); iterator.hasNext(); ) {
            Object geofenceStr = iterator.next();
            JSONObject geofenceJson = JSON.parseObject(geofenceStr.toString());
            // An entry without a numeric id aborts the whole parse.
            Long.parseLong(String.valueOf(geofenceJson.get("id")));
            // A geofence that fails any other field comes back null and is skipped. For example,
            // an array of three whose second entry lacks createUser yields a list of two.
            GeofenceGetData geofence = GeofenceRepository.INSTANCE.parseGeofence(geofenceStr.toString());
            if(geofence != null) {
                geofenceList.add(geofence);
            }
        }

        // Assigned only after the loop, so an exception thrown above leaves the earlier list in
        // place.
        geofences = CollectionsKt.toList(geofenceList);
    }

    public final GeofenceGetData parseGeofence( String str) {
        GeofenceGetData geofence = null;

        try {
            JSONObject obj = JSON.parseObject(str);

            // String.valueOf turns a missing key into the text "null", which parseLong rejects, so
            // accountId and id are required. The string fields below instead store the literal
            // text "null" when absent.
            long accountId = Long.parseLong(String.valueOf(obj.get("accountId")));

            String category = String.valueOf(obj.get("category"));

            String createDate = String.valueOf(obj.get("createDate"));

            // createUser must be present and whole. A missing key makes getBigDecimal return null,
            // and 5.5 prints as text that parseLong rejects.
            long createUser = Long.parseLong(obj.getBigDecimal("createUser").toString());

            long id = Long.parseLong(String.valueOf(obj.get("id")));

            String location = String.valueOf(obj.get("location"));

            String name = String.valueOf(obj.get("name"));
            List<GeofencePoint> pointList = this.parsePointList(String.valueOf(obj.get("pointList")));

            String status = String.valueOf(obj.get("status"));


            geofence = new GeofenceGetData(accountId, category, createDate, createUser, id, location, name, pointList, status);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return geofence;
    }

    /**
     * Every element needs numeric lat and lng. One bad point throws, and parseGeofence catches
     * this and drops that whole geofence.
     */
    public final List<GeofencePoint> parsePointList( String str) {
        ArrayList<GeofencePoint> pointList = new ArrayList<>();

        JSONArray arr = JSON.parseArray(str);

        Iterator<Object> iterator = arr.iterator();
        while(iterator.hasNext()) {
            Object pointStr = iterator.next();
            JSONObject pointJson = JSON.parseObject(pointStr.toString());
            double lat = Double.parseDouble(String.valueOf(pointJson.get("lat")));

            double lng = Double.parseDouble(String.valueOf(pointJson.get("lng")));

            GeofencePoint point = new GeofencePoint(lat, lng);
            pointList.add(point);
        }

        return CollectionsKt.toList(pointList);
    }



    private GeofenceRepository() {
    }

    static {
        // Starting from an empty list means getGeofences returns a list rather than null before
        // the first fetch completes.
        geofences = CollectionsKt.emptyList();
    }
}
