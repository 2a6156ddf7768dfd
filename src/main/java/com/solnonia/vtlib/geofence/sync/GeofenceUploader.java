/*
 * Uploads a batch of geofence events as one JSON array POST for the foreground session's account.
 * The batch is written to the operator's cache file as CSV lines when the device is offline, or
 * when UploadCallback sees a failure or a status other than 200. A 200 empties that file instead.
 * Cache writes replace the file rather than append, and GeofenceFileStore writes only to an
 * existing file, so the cache holds at most the last failed batch.
 */
package com.solnonia.vtlib.geofence.sync;

import android.accounts.Account;

import com.google.gson.JsonObject;
import com.solnonia.vtlib.AppResources;
import com.solnonia.vtlib.app.SessionManager;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.geofence.GeofenceFileStore;
import com.solnonia.vtlib.geofence.GeofenceOperator;
import com.solnonia.vtlib.injection.AppComponent;
import com.solnonia.vtlib.link.ApiClient;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.util.NetworkUtils;

import java.util.Iterator;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.RequestBody;

public final class GeofenceUploader
{
    public static final GeofenceUploader INSTANCE = new GeofenceUploader();

    private GeofenceUploader() {
    }

    // Accessors used by UploadCallback.
    public static final void clearPending(GeofenceUploader uploader, GeofenceFileStore fileStore) {
        uploader.clearCache(fileStore);
    }

    public static final void cachePending(GeofenceUploader uploader, GeofenceFileStore fileStore, List geofencePostDataList) {
        uploader.cacheFailed(fileStore, geofencePostDataList);
    }

    /**
     * Returns at once, without calling setUploading, when the app component, session manager,
     * foreground session or account is missing.
     */
    public final void uploadGeofenceEvents(List<GeofencePostData> geofencePostDataList, GeofenceFileStore fileStore, GeofenceOperator geofenceOperator) {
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
                        appComponent = context.getAppComponent();
                        NetworkUtils networkUtil = appComponent.getNetworkUtils();
                        if (!networkUtil.isNetworkConnected()) {
                            // Offline: keep the events in the cache file.
                            this.cacheFailed(fileStore, geofencePostDataList);
                            geofenceOperator.setUploading(false);
                            return;
                        }

                        StringBuilder strb = new StringBuilder();
                        JsonObject jsonInfo = new JsonObject();
                        Iterator<GeofencePostData> iterator = geofencePostDataList.iterator();
                        GeofencePostData postData;
                        while (iterator.hasNext()) {
                            postData = iterator.next();
                            JsonObject postJson = this.toJsonObject(postData);
                            // toJsonObject yields null only if building the object throws. Such an
                            // event is left out of the request but stays in the list handed to
                            // UploadCallback, so it is still cached if the upload fails.
                            if (postJson != null) {
                                jsonInfo = postJson;
                                // Each object is appended as JSON text followed by a comma. Two
                                // events give "{..},{..}," here, and once the last comma is
                                // removed below the body becomes "[{..},{..}]".
                                strb.append(jsonInfo);
                                strb.append(",");
                            }
                        }

                        // The builder is empty when the batch was empty or every conversion
                        // failed. In that case nothing is sent and the cache file is left
                        // untouched.
                        if(strb.length() == 0) {
                            geofenceOperator.setUploading(false);
                            return;
                        }

                        StringBuilder trimmed = strb.deleteCharAt(strb.length() - 1);
                        RequestBody requestBody = RequestBody.create(ApiClient.MEDIA_TYPE_JSON, "[" + trimmed.toString() + "]");

                        Call call = apiClient.newGzipPostCall(account, context.getString(AppResources.StringResources.api_v2_geoEvent), requestBody, null);
                        // The callback keeps this exact list so it can cache the same batch if the
                        // request fails.
                        Callback uploadCallback = new UploadCallback(fileStore, geofencePostDataList, geofenceOperator);
                        call.enqueue(uploadCallback);

                    }
                }
            }
        }

    }


    private final JsonObject toJsonObject(GeofencePostData data) {
        try {

            JsonObject jsonInfo = new JsonObject();
            jsonInfo.addProperty("userId", data.getUserId());
            jsonInfo.addProperty("assetId", data.getAssetId());
            jsonInfo.addProperty("geofenceId", data.getGeofenceId());
            jsonInfo.addProperty("eventType", data.getEventType());
            jsonInfo.addProperty("eventDate", data.getEventDate());
            return jsonInfo;

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private final void cacheFailed(GeofenceFileStore fileStore, List<GeofencePostData> geofencePostDataList) {
        // An empty batch returns early so it cannot overwrite a cached batch with nothing.
        if(geofencePostDataList.size() == 0) {
            return ;
        }

        StringBuilder strb = new StringBuilder();
        Iterator<GeofencePostData> iterator = geofencePostDataList.iterator();

        while(iterator.hasNext()) {
            GeofencePostData item = iterator.next();
            String csv = this.toCsvLine(item);
            strb.append(csv);
        }

        // The cache name comes from GeofenceOperator, and writeFile replaces whatever the file
        // held with this batch.
        String fileName = GeofenceOperator.Companion.getCacheFileName();
        String content = strb.toString();
        fileStore.writeFile(fileName, content);
    }

    private final void clearCache(GeofenceFileStore fileStore) {
        String fileName = GeofenceOperator.Companion.getCacheFileName();
        // Writes an empty string instead of deleting the file. The file therefore still exists, so
        // later writeFile calls, which need an existing file, keep working.
        String content = "";
        fileStore.writeFile(fileName, content);
    }

    /**
     * Serializes one event as a comma-terminated CSV line.
     */
    private final String toCsvLine(GeofencePostData data) {
        // For example, userId 7, assetId 3, geofenceId 12, type T and date D give "7,3,12,T,D,"
        // plus a newline, one line per event.
        return String.valueOf(data.getUserId()) + "," + data.getAssetId() + "," + data.getGeofenceId()
                + "," + data.getEventType() + "," + data.getEventDate() + ",\n";
    }

}
