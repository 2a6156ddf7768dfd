/*
 * Serializes a list of trip log records to JSON with the injected Gson and posts it to the v2
 * drivertrip endpoint, returning whether the reply was HTTP 200.
 */
package com.solnonia.vtlib.remote;

import android.accounts.Account;
import android.content.Context;

import com.google.gson.Gson;
import com.solnonia.vtlib.AppResources;
import com.solnonia.vtlib.link.ApiClient;
import com.solnonia.vtlib.services.service_logs.model.LogRecord;

import java.util.List;

import okhttp3.Call;
import okhttp3.RequestBody;
import okhttp3.Response;

public class DriverTripClient {
    private final Gson gson;
    private final ApiClient apiClient;
    private final Context context;

    public DriverTripClient(Context context, Gson gson, ApiClient apiClient) {
        this.context = context.getApplicationContext();
        this.gson = gson;
        this.apiClient = apiClient;
    }

    /**
     * An empty list still sends a request, with the JSON body "[]"; only status 200 yields true.
     */
    public boolean sendDriverTrips(Account account, List<LogRecord> trips) {
        String json = gson.toJson(trips);

        RequestBody requestBody = RequestBody.create(ApiClient.MEDIA_TYPE_JSON, json);

        Call request = apiClient.newPostCall(
            account,
            context.getString(AppResources.StringResources.api_v2_drivertrip),
            requestBody,
            null);

        boolean status;

        try (Response response = apiClient.execute(request)) {
            status = response.code() == 200;
        } catch (Exception e) {
            e.printStackTrace();
            status = false;
        }

        return status;
    }
}
