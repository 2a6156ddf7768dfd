/*
 * Callback for asynchronous push calls that only logs the outcome: a response is logged and then
 * closed, and a failure is logged with its exception. The tag and message stay the same whichever
 * call enqueued it.
 */
package com.solnonia.vtlib.remote;

import android.util.Log;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public final class PushResponseCallback implements Callback {
    PushResponseCallback() {
    }

    @Override
    public void onResponse(Call call, Response response) {
        Log.d("SendPushApiRequest", "sendAcceptReassignDrivingTimePush " + response);
        response.close();
    }

    @Override
    public void onFailure(Call call, IOException e) {
        Log.d("SendPushApiRequest", "sendAcceptReassignDrivingTimePush", e);
    }
}
