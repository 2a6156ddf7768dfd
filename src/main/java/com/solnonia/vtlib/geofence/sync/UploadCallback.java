/*
 * Finishes one upload started by GeofenceUploader, running on OkHttp's callback thread. A network
 * failure or any status other than 200 rewrites the cache file with this batch, and a 200 empties
 * it. Both paths then set the operator's uploading flag to false.
 */
package com.solnonia.vtlib.geofence.sync;

import android.util.Log;

import com.solnonia.vtlib.geofence.GeofenceFileStore;
import com.solnonia.vtlib.geofence.GeofenceOperator;

import java.io.IOException;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public final class UploadCallback implements Callback {
    final GeofenceFileStore fileStore;
    final List geofencePostDataList;
    final GeofenceOperator geofenceOperator;

    UploadCallback(GeofenceFileStore fileStore, List geofencePostDataList, GeofenceOperator geofenceOperator) {
        this.fileStore = fileStore;
        this.geofencePostDataList = geofencePostDataList;
        this.geofenceOperator = geofenceOperator;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        Log.d("geodev", "fail");
        GeofenceUploader.cachePending(GeofenceUploader.INSTANCE, this.fileStore, this.geofencePostDataList);
        this.geofenceOperator.setUploading(false);
    }

    @Override
    public void onResponse(Call call, Response response) {
        int code = response.code();
        // Closed right away because the body is never read, which frees the connection.
        response.close();
        Log.d("geodev", "code = " + code);
        // Only exactly 200 counts as delivered, so a 201 or 204 also puts the batch back in the
        // cache file.
        if(code != 200) {
            GeofenceUploader.cachePending(GeofenceUploader.INSTANCE, this.fileStore, this.geofencePostDataList);
        } else {
            GeofenceUploader.clearPending(GeofenceUploader.INSTANCE, this.fileStore);
        }

        this.geofenceOperator.setUploading(false);
    }
}
