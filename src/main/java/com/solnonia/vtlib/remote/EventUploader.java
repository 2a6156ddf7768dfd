/*
 * Builds and runs event-related requests for an account. It creates gzip GET calls, posts location
 * updates synchronously, and prepares DTC upload calls that the caller executes.
 */
package com.solnonia.vtlib.remote;

import android.accounts.Account;
import android.content.Context;

import com.solnonia.vtlib.AppResources;
import com.solnonia.vtlib.link.ApiClient;
import com.solnonia.vtlib.model.UpdateLocationEventDataModel;

import java.util.Map;

import okhttp3.Call;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

public class EventUploader {

    private final ApiClient apiClient;
    private final Context context;

    public EventUploader(Context appContext, ApiClient okHttpHelper) {
        this.context = appContext.getApplicationContext();
        this.apiClient = okHttpHelper;
    }

    /**
     * getCall and getCallByPath build the same gzip GET; neither executes it.
     */
    public Call getCall(Account account, String path, Map<String, String> parameters) {
        return apiClient.newGzipGetCall(account, path, parameters);
    }

    public Call getCallByPath(Account account, String apiPath, Map<String, String> parameters) {
        return apiClient.newGzipGetCall(account, apiPath, parameters);
    }

    public boolean sendLocationUpdate(Account account, UpdateLocationEventDataModel updateLocationEventDataModel) {
        RequestBody requestBody =
            RequestBody.create(ApiClient.MEDIA_TYPE_JSON, updateLocationEventDataModel.locationString);
        Call call =
            apiClient.newPostCall(account, context.getString(AppResources.StringResources.ap_update_location_event), requestBody, null);
        // The call runs synchronously on the calling thread.
        ResponseBody okResponse = apiClient.executeLogged(call).body();

        // Success means only that a response body was present, not that the HTTP status was
        // successful, so an error status that has a body still returns true.
        boolean success = okResponse != null;

        if (success) okResponse.close();

        return success;
    }

    /**
     * Returns an unexecuted call, so the caller must execute or enqueue it and handle the
     * response.
     */
    public Call uploadDtc(Account account, String payload) {

        RequestBody body = RequestBody.create(ApiClient.MEDIA_TYPE_JSON, payload);


        return apiClient.newPostCall(
            account, context.getString(AppResources.StringResources.api_upload_DTC), body, null
        );
    }
}
