/*
 * Handles broadcast integration requests on behalf of the current user. A subclass is built with
 * the request intent, and the constructor looks up the current session, replying at once with
 * error 1 when there is none. The caller then invokes validateSession, which runs the subclass's
 * handleRequest only when a session exists, so handlers can use the session, HOS algorithm and
 * preference accessors without null checks. Replies are broadcasts whose action is the request
 * action with "_RESULT" appended, usually carrying RESULT_CODE and often the caller's REQUEST_CODE
 * (-1 when absent) so a reply can be matched to its request.
 */
package com.solnonia.hos_integration.receivers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.solnonia.model.IUserPreferences;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.model.IHosAlgorithm;
import com.solnonia.vtlib.model.IUserSession;

public abstract class AbstractReceiver {

    /** The manifest's signature permission; answers that carry driver, account or vehicle data are sent only to its holders. */
    public static final String PERMISSION = "com.solnonia.vtlib.permission.HOS_INTEGRATION";

    private final Context context;
    private final Intent intent;
    private final IUserSession userSession;

    public AbstractReceiver(Context context, Intent intent) {
        this.context = context;
        this.intent = intent;
        // The session is read once here, so a session that starts or ends after construction is
        // not seen by this receiver.
        userSession = VtApplication.getComponent(context).getCurrentSession();
        if (!hasSession()) {
            // The error reply is sent during construction, and validateSession later skips
            // handleRequest for this receiver.
            replyError(1, "No Authenticated User");
        }
    }

    protected boolean hasSession() {
        return userSession != null;
    }

    protected Context getContext() {
        return context;
    }

    protected Intent getIntent() {
        return intent;
    }

    protected IUserSession getUserSession() {
        return userSession;
    }
    /**
     * Dereferences the session directly, so this and getUserPreferences throw when there is no
     * session; call them only from handleRequest reached through validateSession.
     */
    protected IHosAlgorithm getHosAlgorithm() {
        return userSession.getHosContainer().getAlgorithm();
    }
    protected IUserPreferences getUserPreferences() {
        return userSession.getPreferences();
    }

    protected void replyError(int code, String errorMessage) {
        broadcastResult(context, intent.getIntExtra("REQUEST_CODE", -1),
                intent.getAction(), code, errorMessage);
    }

    protected void replyOk() {
        broadcastResultOk(context, intent.getIntExtra("REQUEST_CODE", -1),
                intent.getAction());
    }

    /**
     * Sent with no receiver permission, so this reply carries only the request and result codes,
     * not driver data.
     */
    public static void broadcastResultOk(Context context, int requestCode, String action) {
        Intent result = new Intent(action.concat("_RESULT"));
        result.putExtra("REQUEST_CODE", requestCode);
        result.putExtra("RESULT_CODE", Activity.RESULT_OK);
        context.sendBroadcast(result);
    }

    /**
     * Also sent without a permission; the description is the only payload besides the two codes.
     */
    public static void broadcastResult(Context context, int requestCode, String action, int resultCode, String resultDescription) {
        Intent result = new Intent(action.concat("_RESULT"));
        result.putExtra("REQUEST_CODE", requestCode);
        result.putExtra("RESULT_CODE", resultCode);
        result.putExtra("RESULT_DESC", resultDescription);

        context.sendBroadcast(result);
    }

    /**
     * Entry point after construction; it is the session gate that lets handleRequest assume a
     * non-null session.
     */
    public void validateSession() {
        if (hasSession()) {
            handleRequest();
        }
    }

    /**
     * No-op by default; each subclass overrides it with its own request handling and reply.
     */
    public void handleRequest() {
    }

}
