/*
 * Chains into the process-wide uncaught-exception handler so each crash is first recorded before
 * the earlier handler runs. install adds it only when a user session exists and its preferences
 * ask for uncaught exceptions to be logged, and it keeps the handler it replaced. uninstall puts
 * that handler back. The service entry combines the resolved log status, the last VBUS time, the
 * device id and, for a locked session, the primary asset's VIN.
 */
package com.solnonia.vtlib.logging2;

import android.content.Context;
import android.util.Log;

import com.solnonia.model.IAsset;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.events.ConnectionStatusHolder;
import com.solnonia.vtlib.events.VbusDataHolder;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.VbusData;
import com.solnonia.vtlib.services.service_logs.model.LogStatus;
import com.solnonia.vtlib.services.service_logs.model.StatusResolver;
import com.solnonia.vtlib.services.service_logs.LogFileWriter;
import com.solnonia.vtlib.services.service_logs.ServiceLogEntry;
import com.solnonia.vtlib.util.DeviceUtils;
import com.solnonia.vtlib.util.MixpanelTracker;

import org.greenrobot.eventbus.EventBus;
import org.joda.time.DateTime;

/**
 * Default uncaught-exception handler. It logs the crash to file and tracking, writes a service
 * log entry, then hands it to the previous handler.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    /**
     * Holds the handler that was the default when this instance was created. Every crash is passed
     * on to it, and uninstall restores it.
     */
    private Thread.UncaughtExceptionHandler defaultHandler;

    public static void install(Context context) {
        IUserSession userSession = VtApplication.getComponent(context).getUserSession();
        boolean isLibSessionActive = (null != userSession) && userSession.getPreferences().getLogUncaughtExceptions();

        // The instanceof check keeps a second install from wrapping one CrashHandler in another,
        // which would record each crash twice.
        if (isLibSessionActive && !(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler)) {
            Thread.setDefaultUncaughtExceptionHandler(new CrashHandler());
        }
    }

    public static void uninstall() {
        // Acts only while a CrashHandler is still the default. If another handler was set on top
        // of it, nothing changes.
        if (Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler) {
            Thread.setDefaultUncaughtExceptionHandler(((CrashHandler) Thread.getDefaultUncaughtExceptionHandler()).defaultHandler);
        }
    }

    public CrashHandler() {
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread t, Throwable ex) {
        FileLogger.logException(ex);

        MixpanelTracker.trackEvent("Application End", "App State", "Crash");

        // saveCrashLog runs before the previous handler, which may end the process.
        try {
            saveCrashLog();
        } finally {
            defaultHandler.uncaughtException(t, ex);
        }
    }

    public boolean isVbusConnected() {
        // Reads the sticky connection event. With none posted, getStickyEvent returns null and
        // this throws, which saveCrashLog absorbs in its try block.
        return EventBus.getDefault().getStickyEvent(ConnectionStatusHolder.class).getConnectionStatus().isConnected();
    }

    private void saveCrashLog() {

        LogStatus logStatus = StatusResolver.Companion.resolve();
        String crashTime = DateTime.now().toString("yyyy-MM-dd'T'HH:mm:ssZ");
        DateTime lastOdometerLogTime = null;

        // Any failure here leaves lastOdometerLogTime null, so the entry's VBUS time becomes an
        // empty string instead of stopping the crash log.
        try {
            VbusData vbusData = EventBus.getDefault().getStickyEvent(VbusDataHolder.class).getVbusData();
            if (isVbusConnected()) {
                lastOdometerLogTime = vbusData.getOriginVbusTime();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        String time = lastOdometerLogTime == null ? "" :
                lastOdometerLogTime.toString("yyyy-MM-dd'T'HH:mm:ssZ");
        String deviceId = DeviceUtils.getDeviceId();
        // Any LogStatus not listed below is written as '?'.
        char logCode = 'N';

        switch (logStatus) {
            case ALL_GREEN:
                logCode = 'V';
                break;
            case DISCONNECTED:
                logCode = 'N';
                break;
            case NO_DATA:
                logCode = 'X';
                break;
            default:
                logCode = '?';
                break;
        }

        String assetName = "";

        IUserSession session = VtApplication.getInstance().getAppComponent().getSessionManager().getUserSession();
        // The asset name is recorded only while the session is locked, and is the asset's VIN.
        if (session != null && session.isLocked()) {
            IAsset asset = VtApplication.getInstance().getAppComponent().getAssetManager().getPrimaryAsset(session);

            assetName = asset == null ? "" : asset.getVin();
        }

        ServiceLogEntry entry = new ServiceLogEntry();

        entry.setLogTime(crashTime);
        entry.setVbusTime(time);
        entry.setEventCode("AE");
        entry.setRemarks(deviceId);
        entry.setConnectionStatus(logCode);
        entry.setAssetVin(assetName);

        Log.d("apollo", "LogsData: " + entry.getText());
        Log.d("apollo", "Logs save success: " + LogFileWriter.saveDataCollectionLog(entry));
    }
}
