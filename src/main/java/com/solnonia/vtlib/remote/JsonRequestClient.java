package com.solnonia.vtlib.remote;

import android.content.Context;

import com.google.gson.Gson;
import com.solnonia.vtlib.link.ApiClient;

/**
 * Holds what a JSON request to the API needs: the app context, the app's Gson and the API client.
 */
public class JsonRequestClient {

    private final Context context;
    private final Gson gson;
    private final ApiClient apiClient;

    public JsonRequestClient(Context context, Gson gson, ApiClient apiClient) {
        this.context = context.getApplicationContext();
        this.gson = gson;
        this.apiClient = apiClient;
    }
}
