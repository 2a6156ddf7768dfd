/*
 * Turns a map of string fields into JSON with Gson and posts it for the session's account to the
 * api_command_status path through ApiClient. sendState is the one-field case, so a state "X" is
 * sent as {"cfStatus":"X"}.
 */
package com.solnonia.hvat.commandalkon;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.link.ApiClient;
import com.solnonia.vtlib.model.IUserSession;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Sends the truck's state and the driver's messages (a map of fields such as "cfStatus", "MSG")
 * to the backend's command-status path through the app's ApiClient. The call is enqueued; its
 * outcome is only logged.
 */
public class CommandMessenger {
    private final Context context;
    private final ApiClient apiClient;

    public CommandMessenger(Context context, ApiClient apiClient) {
        this.context = context;
        this.apiClient = apiClient;
    }

    public void sendState(IUserSession userSession, String state) {
        Map<String, String> params = new HashMap<>();
        params.put("cfStatus", state);
        sendMessage(userSession, params);
    }

    public void sendMessage(IUserSession userSession, Map<String, String> params) {
        // The map is serialized here, so later changes to it do not alter the body, although the
        // callbacks log the map as it is at that later time.
        RequestBody body = RequestBody.create(ApiClient.MEDIA_TYPE_JSON, new Gson().toJson(params));
        apiClient.newPostCall(userSession.getAccount(), context.getString(R.string.api_command_status), body, null)
                .enqueue(new Callback() {
                    @Override
                    public void onResponse(Call call, Response response) {
                        Log.d("CommandMessenger", "sent " + params + ": " + response);
                        // Closing the response releases its connection; any HTTP status, including
                        // an error status, is logged as sent.
                        response.close();
                    }

                    @Override
                    public void onFailure(Call call, IOException e) {
                        // Failures are only logged, with no retry.
                        Log.d("CommandMessenger", "not sent " + params, e);
                    }
                });
    }
}
