package com.solnonia.vtlib.sync.syncadapter;

import android.accounts.Account;
import android.app.IntentService;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;

import com.solnonia.vtlib.provider.VtContract;

/**
 * Runs a sync request without the system sync framework: SyncManager (manual mode) starts it with the account
 * and the same extras bundle it would give ContentResolver.requestSync.
 */
public class SyncServiceManual extends IntentService {

    private SyncAdapter syncAdapter;

    public SyncServiceManual() {
        super("SyncServiceManual");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        syncAdapter = new SyncAdapter(getApplicationContext());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Account account = intent.getParcelableExtra("extra_account");
        Bundle extras = intent.getBundleExtra("extra_sync_extras");
        syncAdapter.onPerformSync(account, extras, VtContract.AUTHORITY, null, new SyncResult());
    }
}
