/*
 * Bound service that gives clients its own instance through LocalBinder and restarts sticky. When
 * its task is removed from recents while the Uart link is not disconnected, it closes and destroys
 * the TrackerService singleton.
 */
package com.pt.sdk;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.pt.TLog;

public class UartService extends Service {
    public class LocalBinder extends Binder {
        public UartService getService() {
            return UartService.this;
        }
    }

	public volatile static String versionText = "1.1.39";
	public volatile static Integer versionLevel = 65;

    private final IBinder mBinder = new LocalBinder();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after killing it.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent){
        TLog.d(Uart.TAG, "US: onUnbind " + this);
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        TLog.d(Uart.TAG, "US: onDestroy " + this);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent){
        TLog.i(Uart.TAG, "US: onTaskRemoved");
        // With no TrackerService or no Uart there is no link to tear down.
        if(TrackerService.getInstance() == null) return;
        if(TrackerService.getInstance().mUart == null) return;
        TLog.i(Uart.TAG, "US: onTaskRemoved, killed from recents ");
        if (TrackerService.getInstance().mUart.mConnectionState != Uart.STATE_DISCONNECTED) {
            TrackerService.getInstance().close();
            TrackerService.getInstance().destroy(this);
        }
    }
}
