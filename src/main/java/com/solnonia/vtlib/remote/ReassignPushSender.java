/*
 * Builds a JSON push about reassigning driving time and posts it asynchronously to the push
 * endpoint named by a string resource, with the recipient's username in a map under "to_email".
 * The message carries a push id, body parameters holding the sender's display name and the
 * formatted time, and a data object with the type, the time and the target user id. The call is
 * enqueued with PushResponseCallback, so sendReassignPush returns before the server replies and
 * the outcome is only logged.
 */
package com.solnonia.vtlib.remote;

import android.content.Context;

import com.google.gson.JsonObject;
import com.solnonia.hos.duration.TimeUtils;
import com.solnonia.model.IUserPreferences;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.link.ApiClient;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.util.UserPermissionChecker;

import java.util.HashMap;
import java.util.Map;

import okhttp3.RequestBody;

import org.joda.time.DateTime;

public final class ReassignPushSender {
    private final Context context;
    private final ApiClient okHttpHelper;
    private final UserPermissionChecker userUtils;

    public ReassignPushSender(
            Context appContext,
            ApiClient okHttpHelper,
            UserPermissionChecker userUtils) {
        this.context = appContext;
        this.okHttpHelper = okHttpHelper;
        this.userUtils = userUtils;
    }

    public final void sendReassignPush(
            IUserSession userSession, String toUsername, long toUserId, boolean isReplyToAccept, DateTime drivingTime) {

        Map<String, String> pushTagMap = new HashMap<String, String>();
        pushTagMap.put("to_email", toUsername);

        JsonObject pushObject = new JsonObject();
        // The id is 2 when replying to an accept and 1 otherwise.
        pushObject.addProperty("push_id", isReplyToAccept ? 2 : 1);
        pushObject.addProperty("push_title_param", "{}");

        JsonObject pushBodyParams = new JsonObject();
        IUserPreferences userPrefs = userSession.getPreferences();
        // The name comes from the session's own user server id, so it names the sender, not the
        // recipient.
        pushBodyParams.addProperty("name", userUtils.getUserDisplayName(userPrefs.getUserServerId()));
        // The same formatted string goes into both the body parameters and the data object, so the
        // two always agree.
        String pushTime = TimeUtils.formatLongDateTime(drivingTime, false);
        pushBodyParams.addProperty("time", pushTime);
        pushObject.add("push_body_param", pushBodyParams);

        JsonObject pushDataObject = new JsonObject();
        pushDataObject.addProperty("type", "reassign");
        pushDataObject.addProperty("time", pushTime);
        // Sent as a string, e.g. 57 becomes "57".
        pushDataObject.addProperty("toUserId", "" + toUserId);
        pushObject.add("push_data", pushDataObject);

        RequestBody body = RequestBody.create(ApiClient.MEDIA_TYPE_JSON, pushObject.toString());
        // The map is the fourth argument of newGzipPostCall; no response is returned to the
        // caller.
        okHttpHelper
                .newGzipPostCall(userSession.getAccount(), context.getString(R.string.api_v2_push), body, pushTagMap)
                .enqueue(new PushResponseCallback());
    }
}
