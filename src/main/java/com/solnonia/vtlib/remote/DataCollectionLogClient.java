/*
 * Uploads one log file as a multipart form to the driver-histories endpoint and reports whether
 * the server answered with HTTP status 200.
 */
package com.solnonia.vtlib.remote;

import android.accounts.Account;
import android.content.Context;

import com.google.gson.Gson;
import com.solnonia.vtlib.AppResources;
import com.solnonia.vtlib.link.ApiClient;

import java.io.File;

import okhttp3.Call;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.Response;

public class DataCollectionLogClient {
    private final ApiClient apiClient;
    private final Gson gson;
    private final Context context;

    public DataCollectionLogClient(Context context, Gson gson, ApiClient apiClient) {
        this.context = context.getApplicationContext();
        this.gson = gson;
        this.apiClient = apiClient;
    }

    /**
     * Sends the file in the form field "file", tagged with type "data-collection-log" and
     * extension ".log". It returns true only for status 200, so any other code, such as 201 or
     * 204, counts as a failure.
     */
    public boolean uploadLog(Account account, File file) {
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);

        builder.addFormDataPart("type", "data-collection-log");
        builder.addFormDataPart("ext", ".log");
        builder.addFormDataPart("file", file.getName(), RequestBody.create(ApiClient.MEDIA_TYPE_TEXT, file));

        Call request = apiClient.newLoggedPostCall(
            account,
            context.getString(AppResources.StringResources.api_user_driver_histories),
            builder.build(),
            null);

        boolean status = false;

        // try-with-resources closes the response, and any exception during execution leaves status
        // false instead of reaching the caller.
        try (Response response = apiClient.execute(request)) {
            status = response.code() == 200;
        } catch (Exception ignore) {

        }

        return status;
    }
}
