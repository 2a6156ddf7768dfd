/*
 * Uploads trip information files in one multipart POST and parses the server's JSON reply into a
 * TripInformationResponse. Each file's asset id is taken from its name and sent as an asset-id
 * part just before that file's part. The method returns null when there is no response or the body
 * cannot be read.
 */
package com.solnonia.vtlib.remote;

import android.accounts.Account;
import android.content.Context;

import com.google.gson.Gson;
import com.solnonia.model.impl.TripInformationResponse;
import com.solnonia.vtlib.AppResources;
import com.solnonia.vtlib.link.ApiClient;

import java.io.File;
import java.io.IOException;
import java.util.List;

import okhttp3.Call;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.Response;

public class TripInformationUploader {

    private final Gson gson;
    private final ApiClient apiClient;

    private final Context context;

    public TripInformationUploader(Context appContext, Gson gson, ApiClient okHttpHelper) {
        this.context = appContext.getApplicationContext();
        this.gson = gson;
        this.apiClient = okHttpHelper;
    }

    public TripInformationResponse upload(Account acc, List<File> filePaths) {
        MultipartBody.Builder builder = new MultipartBody.Builder()
            .setType(MultipartBody.FORM);

        for (File file : filePaths) {
            String fileName = file.getName();
            // The asset id is the text after the last '-' and before the first '.' that follows
            // it. For example, trip-2024-88.txt gives "88".
            String[] fileNameParts = fileName.split("-");

            if (fileNameParts.length > 0) {
                String lastPartOfFileName = fileNameParts[fileNameParts.length - 1];
                String[] lastPartParts = lastPartOfFileName.split("\\.");

                if (lastPartParts.length > 0) {
                    String assetId = lastPartParts[0];

                    try {
                        // A non-numeric id skips the whole file, so neither an asset-id part nor a
                        // file part is added for it.
                        Long assetIdLong = Long.valueOf(assetId);
                        // The asset-id part is written before its file part, so the two travel in
                        // matching order.
                        builder.addFormDataPart("asset-id", assetIdLong + "");

                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                        continue;
                    }

                    RequestBody di =
                        RequestBody.create(ApiClient.MEDIA_TYPE_TEXT, file);

                    builder.addFormDataPart("file", file.getName(), di);
                }
            }
        }

        Call requestCall =
            apiClient.newLoggedPostCall(acc, context.getString(AppResources.StringResources.api_trip_information), builder.build(), null);

        // The post runs synchronously on the calling thread.
        Response response = apiClient.executeLogged(requestCall);
        if (response != null) {
            try {
                // Reading the body as a string consumes and closes it; an IOException falls
                // through to return null.
                String responseString = response.body().string();

                return gson.fromJson(responseString, TripInformationResponse.class);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return null;
    }
}
