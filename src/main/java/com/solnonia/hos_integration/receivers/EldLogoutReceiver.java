/*
 * Disconnects the ELD for the current session when the sticky connection status reports connected,
 * replies error 5 when it does not, and replies OK once the disconnect has been requested.
 */
package com.solnonia.hos_integration.receivers;

import android.content.Context;
import android.content.Intent;

import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.events.ConnectionStatusHolder;

import org.greenrobot.eventbus.EventBus;

public class EldLogoutReceiver extends AbstractReceiver {
    private static final String TAG = "EldLogoutReceiver";

    public EldLogoutReceiver(Context context, Intent intent) {
        super(context, intent);
    }

    public void handleRequest() {
        // Throws if no ConnectionStatusHolder has been posted as a sticky event, since
        // getStickyEvent then returns null.
        if (!EventBus.getDefault().getStickyEvent(ConnectionStatusHolder.class).getConnectionStatus().isConnected()) {
            replyError(5, "Not logged in");
            return;
        }
        VtApplication.getInstance().getAppComponent().getVbusManager().disconnect(true, this.getUserSession());
        this.replyOk();

    }
}
