package com.solnonia.vtlib.sync;

import android.accounts.Account;

import com.solnonia.vtlib.sync.model.SyncObjectType;
import com.solnonia.vtlib.sync.syncadapter.SyncRequest;

/**
 * One entity syncer: the object type it syncs, and the handler the sync adapter hands each request to.
 */
public interface Syncable {

    SyncObjectType getSyncType();

    void handleRequest(Account account, SyncRequest request);
}
