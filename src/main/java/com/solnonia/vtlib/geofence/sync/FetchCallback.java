/*
 * Handles the reply to the geofence GET. A non-empty body other than "[]" goes to
 * GeofenceRepository.parseGeofences, and if parsing does not throw, a GeofenceSyncEvent(true) is
 * posted on the default EventBus.
 */
package com.solnonia.vtlib.geofence.sync;

import android.text.TextUtils;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;

public final class FetchCallback implements Callback {
    FetchCallback() {
    }

    @Override
    public void onFailure(Call call, IOException e) {
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        ResponseBody responseBody = response.body();
        String responseStr = responseBody != null ? responseBody.string() : null;
        if(TextUtils.isEmpty(responseStr)) {
            return;
        }

        // An empty array is ignored, so the previously parsed list is kept and no event is posted.
        if("[]".equals(responseStr)) {
            return;
        }

        try {
            GeofenceRepository.INSTANCE.parseGeofences(responseStr);
            EventBus.getDefault().post(new GeofenceSyncEvent(true));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
