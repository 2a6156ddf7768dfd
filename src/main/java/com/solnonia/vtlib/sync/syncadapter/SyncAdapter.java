/*
 * Turns one sync pass into a sequence of entity syncs and local broadcasts. onPerformSync reads
 * the request id, object type, sync type and cancel flag from the extras and builds a SyncRequest.
 * It then calls handleRequest on each of the sixteen syncers in a fixed order, counting
 * completions. Every broadcast goes through LocalBroadcastManager and carries the request id and
 * object-type key added by broadcast. The syncer fields are filled by the injection in the
 * constructor and must be set before onPerformSync runs.
 */
package com.solnonia.vtlib.sync.syncadapter;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.authentication.util.AccountHelper;
import com.solnonia.vtlib.exception.IoException;
import com.solnonia.vtlib.provider.adapters.UserPreferenceProvider;
import com.solnonia.vtlib.sync.AccountPropertySync;
import com.solnonia.vtlib.sync.AssetEventSync;
import com.solnonia.vtlib.sync.AssetSync;
import com.solnonia.vtlib.sync.DriverCalcSync;
import com.solnonia.vtlib.sync.DriverDailyDocumentSync;
import com.solnonia.vtlib.sync.DriverDailySync;
import com.solnonia.vtlib.sync.DriverHistorySync;
import com.solnonia.vtlib.sync.DvirFormRecordSync;
import com.solnonia.vtlib.sync.DvirFormTemplateSync;
import com.solnonia.vtlib.sync.DvirSync;
import com.solnonia.vtlib.sync.EldMalfunctionSync;
import com.solnonia.vtlib.sync.JobSiteSync;
import com.solnonia.vtlib.sync.Syncable;
import com.solnonia.vtlib.sync.UserPreferenceSyncer;
import com.solnonia.vtlib.sync.UserSyncer;
import com.solnonia.vtlib.sync.VbusDataSyncer;
import com.solnonia.vtlib.sync.WorkOrderSyncer;
import com.solnonia.vtlib.sync.model.SyncObjectType;
import com.solnonia.vtlib.sync.model.SyncType;
import com.solnonia.vtlib.util.HosAccountProperties;

import java.util.Arrays;
import java.util.List;

/**
 * Runs the sync requests SyncManager dispatches: rebuilds the request from the extras, hands it to every entity
 * syncer in dependency order, and reports STARTING, PROGRESS, COMPLETED or CANCELLED with the request id and its
 * object type. Its fields are set by SyncRequestInjector.
 */
public class SyncAdapter extends AbstractThreadedSyncAdapter {

    private static final String TAG = "SyncAdapter";

    /**
     * These fields are package-private so the injector can set them. Each syncer is passed to the
     * list below without a null check.
     */
    AccountPropertySync accountPropertySync;
    AssetSync assetSync;
    AssetEventSync assetEventSync;
    DriverCalcSync driverCalcSync;
    DriverDailyDocumentSync driverDailyDocumentSync;
    DriverDailySync driverDailySync;
    DriverHistorySync driverHistorySync;
    DvirFormRecordSync dvirFormRecordSync;
    DvirFormTemplateSync dvirFormTemplateSync;
    DvirSync dvirSync;
    EldMalfunctionSync eldMalfunctionSync;
    JobSiteSync jobSiteSync;
    UserPreferenceSyncer userPreferenceSyncer;
    UserSyncer userSyncer;
    VbusDataSyncer vbusDataSyncer;
    WorkOrderSyncer workOrderSyncer;
    AccountHelper authUtil;
    UserPreferenceProvider providerHelper;
    Resources resources;
    HosAccountProperties util;

    public SyncAdapter(Context context) {
        // With autoInitialize set to true, the framework marks the account syncable for this
        // authority itself instead of first sending an initialization sync.
        super(context, true);
        // Injection has to happen here, because every syncer field is null until it runs and
        // onPerformSync uses them all.
        VtApplication.getInstance().getAppComponent().inject(this);
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider,
                              SyncResult syncResult) {
        // A bundle without an id yields -1, and the broadcasts carry that value as is.
        long requestId = extras.getLong("com.solnonia.vtlib.EXTRA_SYNC_REQUEST_ID", -1);
        String objectKey = extras.getString("com.solnonia.vtlib.EXTRA_SYNC_OBJECT_TYPE");
        String typeKey = extras.getString("com.solnonia.vtlib.EXTRA_SYNC_REQUEST_TYPE");
        // Missing keys default to ALL, INCREMENTAL_SYNC and a false cancel flag. A type key that
        // is present but names no SyncType makes fromString throw IllegalArgumentException, which
        // ends onPerformSync before STARTING is sent.
        SyncRequest request = new SyncRequest.SyncRequestBuilder()
                .setAccount(account)
                .setObjectType(objectKey != null ? SyncObjectType.fromString(objectKey) : SyncObjectType.ALL)
                .setSyncType(typeKey != null ? SyncType.fromString(typeKey) : SyncType.INCREMENTAL_SYNC)
                .setCancelOnError(extras.getBoolean("com.solnonia.vtlib.EXTRA_SYNC_CANCEL_ON_ERROR"))
                .build();

        // Users, settings and assets first, DVIR forms before their DVIRs: the records after them refer to these by server id.
        List<Syncable> syncers = Arrays.<Syncable>asList(userSyncer, accountPropertySync, userPreferenceSyncer, dvirFormTemplateSync,
                assetSync, assetEventSync, driverHistorySync, driverCalcSync, driverDailySync, driverDailyDocumentSync,
                dvirFormRecordSync, dvirSync, eldMalfunctionSync, jobSiteSync, workOrderSyncer, vbusDataSyncer);

        // STARTING already carries the total of 16, so a listener can size its progress before the
        // first PROGRESS arrives.
        sendBroadcast(broadcast(new Intent("com.solnonia.vtlib.EXTRA_SYNC_REQUEST_STARTING"), requestId, request)
                .putExtra("com.solnonia.vtlib.EXTRA_SYNC_COUNT_TOTAL", syncers.size()));

        // Counts syncers that have been passed, including failed ones when cancelOnError is off.
        int complete = 0;
        for (Syncable syncer : syncers) {
            try {
                syncer.handleRequest(account, request);
            } catch (RuntimeException e) {
                Log.e(TAG, "Error syncing " + syncer.getSyncType(), e);
                if (e instanceof IoException) syncResult.stats.numIoExceptions++;
                else syncResult.stats.numParseExceptions++;
                // With cancelOnError, the first failure sends CANCELLED and returns. The failed
                // syncer gets no PROGRESS, and COMPLETED is never sent.
                if (request.isCancelOnError()) {
                    sendBroadcast(broadcast(new Intent("com.solnonia.vtlib.EXTRA_SYNC_REQUEST_CANCELLED"), requestId, request));
                    return;
                }
            }
            // This is reached after a caught failure too when cancelOnError is off. So if the 5th
            // syncer fails, PROGRESS still runs from 1 to 16 and COMPLETED follows.
            complete++;
            // PROGRESS_MESSAGE holds the enum's name as text, for example ASSET_EVENT.
            // PROGRESS_OBJECT_TYPE holds the enum itself as a Serializable, not its lower-case
            // key.
            sendBroadcast(broadcast(new Intent("com.solnonia.vtlib.EXTRA_SYNC_REQUEST_PROGRESS"), requestId, request)
                    .putExtra("com.solnonia.vtlib.EXTRA_SYNC_COUNT_COMPLETE", complete)
                    .putExtra("com.solnonia.vtlib.EXTRA_SYNC_COUNT_TOTAL", syncers.size())
                    .putExtra("com.solnonia.vtlib.EXTRA_SYNC_PROGRESS_MESSAGE", String.valueOf(syncer.getSyncType()))
                    .putExtra("com.solnonia.vtlib.EXTRA_SYNC_REQUEST_PROGRESS_TYPE", "FINISHING")
                    .putExtra("com.solnonia.vtlib.EXTRA_SYNC_PROGRESS_OBJECT_TYPE", syncer.getSyncType()));
        }

        // SyncResult is Parcelable, so the error counts gathered above travel with COMPLETED.
        sendBroadcast(broadcast(new Intent("com.solnonia.vtlib.EXTRA_SYNC_REQUEST_COMPLETED"), requestId, request)
                .putExtra("com.solnonia.vtlib.EXTRA_SYNC_RESULTS", syncResult));
    }

    /**
     * The object type is sent as its lower-case key, for example asset_event, under the same extra
     * name that onPerformSync reads.
     */
    private Intent broadcast(Intent intent, long requestId, SyncRequest request) {
        return intent.putExtra("com.solnonia.vtlib.EXTRA_SYNC_REQUEST_ID", requestId)
                .putExtra("com.solnonia.vtlib.EXTRA_SYNC_OBJECT_TYPE", request.getObjectType().getKey());
    }

    /**
     * Local broadcasts reach only receivers registered in this app's process.
     */
    private void sendBroadcast(Intent intent) {
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }
}
