/*
 * Keeps one SyncAdapter per process in a static field, created under a lock on the first onCreate,
 * and returns its binder on every bind.
 */
package com.solnonia.vtlib.sync.syncadapter;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hands the one SyncAdapter to Android's sync framework (see res/xml/syncadapter.xml).
 */
public class SyncService extends Service {

    private static final Object lock = new Object();
    private static SyncAdapter syncAdapter;

    @Override
    public void onCreate() {
        super.onCreate();
        synchronized (lock) {
            if (syncAdapter == null) syncAdapter = new SyncAdapter(getApplicationContext());
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // onCreate always runs before onBind, so the adapter exists here.
        return syncAdapter.getSyncAdapterBinder();
    }
}
