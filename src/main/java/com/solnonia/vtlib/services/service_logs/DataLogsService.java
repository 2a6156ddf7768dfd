/*
 * Android service that keeps a LogsCore running for the life of the process. onCreate fills the
 * logsCore field through the app's injection component and starts it, onStartCommand restarts it
 * if it has stopped, and onDestroy stops it; each call on the core is guarded against a null
 * field.
 */
package com.solnonia.vtlib.services.service_logs;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.util.logging.AppLogger;

public class DataLogsService extends Service {
    LogsCore logsCore;

    /**
     * Binding returns this empty binder, so clients that bind get no methods through it.
     */
    private class LocalBinder extends Binder {

    }

    private LocalBinder binder = new LocalBinder();

    @Override
    public void onCreate() {
        super.onCreate();
        VtApplication.getInstance().getAppComponent().getDataLogsServiceComponentBuilder().build().inject(this);
        startLogsCore();
        AppLogger.logDebug("Service create");
    }

    private void startLogsCore() {
        if (logsCore != null) {
            logsCore.start();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (logsCore != null && !logsCore.isRunning()) {
            logsCore.start();
        }
        // START_STICKY asks the system to recreate the service after killing it, which brings the
        // logging core back without a new explicit start.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopLogsCore();
        AppLogger.logDebug("Service destroy");
    }

    private void stopLogsCore() {
        if (logsCore != null) {
            logsCore.stop();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
