/*
 * Keeps a map of outstanding sync requests keyed by a counter-assigned id, and starts each new one
 * through either a manual sync service or the platform sync framework. A request equal to one
 * still in the map (same account and object type) is not started again; its existing id is
 * returned. A local broadcast receiver marks requests as started, or removes them when completed,
 * cancelled or timeout actions arrive. A ten-second timer broadcasts the timeout action for
 * requests that waited too long while no sync was running, and that broadcast lets the receiver
 * drop them. Adds, removals and searches of the map run under one shared lock.
 */
package com.solnonia.vtlib.sync.syncadapter;

import android.accounts.Account;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.provider.VtContract;
import com.solnonia.vtlib.sync.model.SyncObjectType;
import com.solnonia.vtlib.sync.model.SyncType;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.Seconds;

/**
 * Dispatches sync requests, reusing an already pending request with the same account and object type,
 * and broadcasts a timeout for requests that stay pending too long.
 */
public class SyncManager {

    /**
     * Only SYNC_EXPEDITED changes dispatch, by adding the platform expedited flag. The request
     * helpers here always use SYNC_NORMAL, so an expedited sync needs a request built with
     * setPriority and passed to addRequest.
     */
    public enum SyncPriority {
        SYNC_NORMAL,
        SYNC_EXPEDITED
    }

    private static final String TAG = "c";

    // Timeout for requests that have not started yet
    private static final Duration SHORT_TIMEOUT = Duration.standardSeconds(20);
    // Timeout for requests that have started
    private static final Duration LONG_TIMEOUT = Duration.standardMinutes(5);

    private final Context appContext;
    /**
     * Outstanding requests by id; an entry lives from addRequest until the receiver sees a
     * completed, cancelled or timeout broadcast carrying its id.
     */
    private final Map<Long, SyncRequest> pendingRequests;
    /**
     * Chooses the route in dispatchSync: true starts SyncServiceManual directly, false goes
     * through ContentResolver.requestSync.
     */
    private final boolean isManual;
    private final Object lock = new Object();
    /**
     * Last id handed out; it starts at 0 and is incremented before use, so ids begin at 1 and -1
     * can serve as the not-found and no-account value.
     */
    private long requestIdCounter;

    /**
     * Suppresses the lint hint to replace a HashMap with long keys by a sparse array.
     */
    @SuppressLint("UseSparseArrays")
    public SyncManager(Context context, boolean isManual) {
        // The application context is kept so the manager holds no activity or service context for
        // its lifetime.
        this.appContext = context.getApplicationContext();
        this.isManual = isManual;
        this.pendingRequests = Collections.synchronizedMap(new HashMap<Long, SyncRequest>());

        // Each SyncManager instance starts its own timeout timer on construction.
        scheduleTimeoutCheck();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.solnonia.vtlib.EXTRA_SYNC_REQUEST_STARTING");
        intentFilter.addAction("com.solnonia.vtlib.EXTRA_SYNC_REQUEST_COMPLETED");
        intentFilter.addAction("com.solnonia.vtlib.EXTRA_SYNC_REQUEST_CANCELLED");
        intentFilter.addAction("com.solnonia.vtlib.EXTRA_SYNC_REQUEST_TIMEOUT");
        // All four actions go through syncResultReceiver; the timeout action is also what
        // broadcastTimeout sends, so timed-out requests are removed by this same receiver.
        LocalBroadcastManager.getInstance(context).registerReceiver(syncResultReceiver, intentFilter);
    }

    /**
     * Lookup and insert run as one step under lock, so two equal requests arriving together cannot
     * both be dispatched. Example: with ASSET pending for account A as id 3, a second ASSET
     * request for A, even with another SyncType or priority, returns 3 and starts nothing; a
     * JOB_SITE request for A gets id 4 and is dispatched.
     */
    public long addRequest(SyncRequest request) {
        synchronized (lock) {
            long existingRequestId = findRequestId(request);

            if (existingRequestId != -1) {
                return existingRequestId;
            } else {
                requestIdCounter += 1;
                pendingRequests.put(requestIdCounter, request);
                // The put comes before dispatch, so the id sent in the extras is already present
                // in the map.
                dispatchSync(requestIdCounter, request);
                return requestIdCounter;
            }
        }
    }

    public long requestSyncForUser(IUserSession userSession,
                                   SyncObjectType syncType,
                                   SyncType requestType) {

        // A null account from the session yields -1 without adding anything.
        return requestSyncForAccount(userSession.getAccount(), syncType, requestType);
    }

    public long requestSyncForAccount(Account account,
                                   SyncObjectType syncType,
                                   SyncType requestType) {

        // -1 means no request was made; it cannot collide with a real id because real ids start at
        // 1.
        if (account == null) return -1;

        // Every request from these helpers has normal priority, no count server type and
        // cancelOnError false.
        return addRequest(new SyncRequest.SyncRequestBuilder()
                .setObjectType(syncType)
                .setAccount(account)
                .setSyncType(requestType)
                .setPriority(SyncPriority.SYNC_NORMAL)
                .build());
    }

    public long requestAllSync(SyncType type, IUserSession session) {
        return requestSyncForUser(session, SyncObjectType.ALL, type);
    }

    public boolean hasPendingAllSync(IUserSession session) {
        // Only account and object type take part in equality, so this probe matches a pending ALL
        // request of any SyncType. Unlike the request methods, which return -1 for a missing
        // account, a session without an account makes build() throw IllegalArgumentException.
        return isPending(new SyncRequest.SyncRequestBuilder(session.getAccount(), SyncObjectType.ALL).build());
    }

    public long requestAssetSync(SyncType type, IUserSession session) {
        return requestSyncForUser(session, SyncObjectType.ASSET, type);
    }

    public boolean hasPendingAssetSync(IUserSession session) {
        return isPending(new SyncRequest.SyncRequestBuilder(session.getAccount(), SyncObjectType.ASSET).build());
    }

    public long requestAssetEventSync(SyncType type, IUserSession session) {
        return requestSyncForUser(session, SyncObjectType.ASSET_EVENT, type);
    }

    public boolean hasPendingAssetEventSync(IUserSession session) {
        return isPending(new SyncRequest.SyncRequestBuilder(session.getAccount(), SyncObjectType.ASSET_EVENT).build());
    }

    public long requestDriverCalcSync(SyncType type, IUserSession session) {
        return requestSyncForUser(session, SyncObjectType.DRIVER_CALC, type);
    }

    public long requestDriverDailySync(SyncType type, IUserSession session) {
        return requestSyncForUser(session, SyncObjectType.DRIVER_DAILY, type);
    }

    public long requestDriverDailyDocumentSync(SyncType type, IUserSession session) {
        return requestSyncForUser(session, SyncObjectType.DRIVER_DAILY_DOCUMENT, type);
    }

    public long requestDriverHistorySync(SyncType type, IUserSession session) {
        return requestSyncForUser(session, SyncObjectType.DRIVER_HISTORY, type);
    }

    public long requestEldMalfunctionSync(SyncType type, IUserSession session) {
        return requestSyncForUser(session, SyncObjectType.ELD_MALFUNCTION, type);
    }

    public long requestDvirSync(SyncType type, IUserSession session) {
        return requestSyncForUser(session, SyncObjectType.DVIR, type);
    }

    public long requestDvirFormTemplateSync(SyncType type, IUserSession session) {
        return requestSyncForUser(session, SyncObjectType.DVIR_FORM_TEMPLATE, type);
    }

    public long requestJobSiteSync(SyncType type, IUserSession session) {
        return requestSyncForUser(session, SyncObjectType.JOB_SITE, type);
    }

    public boolean hasPendingJobSiteSync(IUserSession session) {
        return isPending(new SyncRequest.SyncRequestBuilder(session.getAccount(), SyncObjectType.JOB_SITE).build());
    }

    public long requestMileageSync(SyncType type, IUserSession session) {
        return requestSyncForUser(session, SyncObjectType.MILEAGE, type);
    }

    public boolean hasPendingFullSync(IUserSession session) {
        // Performs the same check as hasPendingAllSync.
        return isPending(new SyncRequest.SyncRequestBuilder(session.getAccount(), SyncObjectType.ALL).build());
    }

    public long requestUserSync(SyncType type, IUserSession session) {
        return requestSyncForUser(session, SyncObjectType.USER, type);
    }

    public long requestAccountPropertySync(SyncType type, IUserSession session) {
        return requestSyncForUser(session, SyncObjectType.ACCOUNT_PROPERTY, type);
    }

    public long requestUserPreferenceSync(SyncType type, IUserSession session) {
        return requestSyncForUser(session, SyncObjectType.USER_PREFERENCE, type);
    }

    public long requestWorkOrderSync(SyncType type, IUserSession session) {
        return requestSyncForUser(session, SyncObjectType.WORK_ORDER, type);
    }

    public boolean hasPendingWorkOrderSync(IUserSession session) {
        return isPending(new SyncRequest.SyncRequestBuilder(session.getAccount(), SyncObjectType.WORK_ORDER).build());
    }

    public long requestVbusDataSync(SyncType type, IUserSession session) {
        return requestSyncForUser(session, SyncObjectType.VBUS_DATA, type);
    }

    private void dispatchSync(long requestId, SyncRequest request) {
        Bundle bundle = new Bundle();
        // Every dispatch is flagged manual regardless of isManual.
        bundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);

        if (request.getPriority() == SyncPriority.SYNC_EXPEDITED) {
            bundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        }

        bundle.putString("com.solnonia.vtlib.EXTRA_SYNC_OBJECT_TYPE", request.getObjectType().getKey());
        bundle.putString("com.solnonia.vtlib.EXTRA_SYNC_REQUEST_TYPE", request.getSyncType().getKey());
        bundle.putBoolean("com.solnonia.vtlib.EXTRA_SYNC_CANCEL_ON_ERROR", request.isCancelOnError());
        // This is the same key the receiver reads from result broadcasts to find or remove the map
        // entry.
        bundle.putLong("com.solnonia.vtlib.EXTRA_SYNC_REQUEST_ID", requestId);
        // A missing count server type is stored as a null string rather than left out.
        bundle.putString("com.solnonia.vtlib.EXTRA_SYNC_COUNT_SERVER_TYPE",
                request.getCountServerType() != null ? request.getCountServerType().getKey() : null);

        if (isManual) {
            Intent intent = new Intent(appContext, SyncServiceManual.class);
            intent.putExtra("extra_account", request.getAccount());
            intent.putExtra("extra_sync_extras", bundle);
            appContext.startService(intent);
        } else {
            // Nothing here waits for the sync; the map entry stays until a result broadcast or a
            // timeout removes it.
            ContentResolver.requestSync(request.getAccount(), VtContract.AUTHORITY, bundle);
        }
    }

    private BroadcastReceiver syncResultReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "com.solnonia.vtlib.EXTRA_SYNC_REQUEST_STARTING":
                    // A missing id extra yields -1, which is never a key, so the lookup returns
                    // null and nothing changes. Marking a request started moves it from the
                    // 20-second limit to the 5-minute limit in the timeout check.
                    SyncRequest request = pendingRequests.get(intent.getLongExtra("com.solnonia.vtlib.EXTRA_SYNC_REQUEST_ID", -1));
                    if (request != null) request.setStarted(true);
                    break;
                case "com.solnonia.vtlib.EXTRA_SYNC_REQUEST_COMPLETED":
                case "com.solnonia.vtlib.EXTRA_SYNC_REQUEST_CANCELLED":
                case "com.solnonia.vtlib.EXTRA_SYNC_REQUEST_TIMEOUT":
                    synchronized (lock) {
                        // Removing an absent id, including -1, does nothing, so repeated or late
                        // result broadcasts have no effect.
                        pendingRequests.remove(intent.getLongExtra("com.solnonia.vtlib.EXTRA_SYNC_REQUEST_ID", -1));
                    }
                    break;
            }
        }
    };


    /**
     * Linear scan using SyncRequest.equals; callers hold lock so the result stays valid for the
     * step that follows. Returns -1 when nothing matches, including on an empty map.
     */
    private long findRequestId(SyncRequest request) {
        for (Map.Entry<Long, SyncRequest> entry : pendingRequests.entrySet()) {
            if (entry.getValue().equals(request)) {
                return entry.getKey();
            }
        }

        return -1;
    }

    private boolean isPending(SyncRequest request) {
        synchronized (lock) {
            long requestId = findRequestId(request);
            return requestId != -1;
        }
    }

    // Every 10 seconds, while no sync is running, time out requests that have been pending too long
    private void scheduleTimeoutCheck() {
        io.reactivex.Observable.interval(10L, TimeUnit.SECONDS, io.reactivex.schedulers.Schedulers.computation())
                .subscribe(timestamp -> {
                    // While the map is empty or the platform reports any running sync, no request
                    // is timed out, though elapsed time keeps counting from each request's
                    // lastSyncTime.
                    if (pendingRequests.size() > 0 && ContentResolver.getCurrentSyncs().size() == 0) {
                        synchronized (lock) {
                            long requestId = -1;
                            for (Map.Entry<Long, SyncRequest> entry : pendingRequests.entrySet()) {
                                SyncRequest request = entry.getValue();
                                // The clock starts on the first tick that sees the request, not at
                                // addRequest. Example: if a request is first seen at tick T, an
                                // unstarted request shows 10 and 20 seconds at T+10 and T+20,
                                // neither above 20, so its timeout is sent at T+30; a started one
                                // is sent at T+310.
                                if (request.getLastSyncTime() == null) request.setLastSyncTime(DateTime.now());

                                int timeDiff = Seconds.secondsBetween(request.getLastSyncTime(), DateTime.now()).getSeconds();

                                // setStarted does not reset lastSyncTime, so the 5-minute limit
                                // also counts from first sight.
                                if (request.isStarted()) {
                                    if (timeDiff > LONG_TIMEOUT.getStandardSeconds()) {
                                        requestId = entry.getKey();
                                        // The entry is not removed here; removal happens when
                                        // syncResultReceiver gets this broadcast, so until then
                                        // later ticks can send it again.
                                        broadcastTimeout(requestId, request);
                                    }
                                } else {
                                    if (timeDiff > SHORT_TIMEOUT.getStandardSeconds()) {
                                        requestId = entry.getKey();
                                        broadcastTimeout(requestId, request);
                                    }
                                }
                            }
                        }
                    }
                });
    }

    /**
     * Logs the timeout, then sends the same TIMEOUT action the receiver listens for, with the
     * object type as an extra so other local listeners can tell which sync timed out.
     */
    private void broadcastTimeout(long requestId, SyncRequest request) {
        Log.e(TAG, String.format("Sync cancelled due to timeout. RequestId: %s, Account: %s, ObjectType: %s",
                requestId, request.getAccount().name, request.getObjectType().getKey()));

        Intent intent = new Intent().setAction("com.solnonia.vtlib.EXTRA_SYNC_REQUEST_TIMEOUT")
                .putExtra("com.solnonia.vtlib.EXTRA_SYNC_REQUEST_ID", requestId)
                .putExtra("com.solnonia.vtlib.EXTRA_SYNC_OBJECT_TYPE", request.getObjectType());

        LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
    }
}
