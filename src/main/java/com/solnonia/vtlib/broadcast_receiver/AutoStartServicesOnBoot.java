/*
 * Starts the background services for the current session, through the app component's service
 * starter, after a boot-completed broadcast, but only when the session's preferences allow it.
 */
package com.solnonia.vtlib.broadcast_receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.injection.AppComponent;
import com.solnonia.vtlib.model.IUserSession;

/**
 * Attempts to start the background services after the system has booted.
 */
public class AutoStartServicesOnBoot extends BroadcastReceiver {
    public AutoStartServicesOnBoot() {
        super();
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {

        final AppComponent appComponent = VtApplication.getInstance().getAppComponent();
        final IUserSession session = appComponent.getSessionManager().getCurrentSession();


        // Any one failing check returns early: no session, a user server id of zero or less, a
        // different action, or auto-load tracking or tracking switched off; the null check comes
        // first so the later calls on the session cannot throw.
        if (session == null
                || session.getPreferences().getUserServerId() <= 0
                || !Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())
                || !session.getPreferences().getAutoLoadTrackingOn()
                ||!session.getPreferences().getTrackingOn()) {
            return;
        }

        appComponent.getServiceStarter().startServices(session);
    }
}
