package com.solnonia.vtlib.services;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.solnonia.vtlib.model.IUserSession;

/**
 * Starts the app's background services for a session (the boot receiver's auto-start): VtService,
 * which restores its helpers from the session's own prefs, and the data-collection log service.
 */
public class ServiceStarter {
    private final Context context;

    public ServiceStarter(Context context) {
        this.context = context;
    }

    public void startServices(IUserSession session) {
        Intent serviceIntent = new Intent(context, VtService.class);
        // From Android O on, starting a service from the background needs startForegroundService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(serviceIntent);
        } else {
            context.startService(serviceIntent);
        }
        context.startService(new Intent(context, com.solnonia.vtlib.services.service_logs.DataLogsService.class));
    }
}
