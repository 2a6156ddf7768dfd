/*
 * Fetches status records for one asset from a remote API on a background thread and merges them
 * into a local store as one batch of content-provider operations. syncAssetStatus looks up the
 * asset locally, queries the API by the asset's server id and passes any results to saveStatuses.
 * saveStatuses inserts records it cannot match and updates matched ones only when the incoming
 * event time is later. A new sync call disposes the previous subscription before starting, and
 * getAssetStatus reads straight from the local store without syncing.
 */
package com.solnonia.vtlib.util;

import android.accounts.Account;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.util.Log;

import com.solnonia.model.IAsset;
import com.solnonia.vtlib.model.impl.AssetStatus;
import com.solnonia.vtlib.provider.adapters.AssetDbHelper;
import com.solnonia.vtlib.provider.adapters.AssetStatusDbAdapter;
import com.solnonia.vtlib.remote.AssetStatusApi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

public class AssetStatusSync {

    private static final String logTag = "e";
    private final AssetDbHelper assetRepository;
    private final AssetStatusDbAdapter assetStatusProvider;
    private final AssetStatusApi statusApi;
    private final ContentResolver contentResolver;
    /**
     * Null until the first syncAssetStatus call.
     */
    private io.reactivex.disposables.Disposable subscription;

    public AssetStatusSync(Context context, AssetDbHelper assetDbHelper, AssetStatusDbAdapter assetStatusDbAdapter, AssetStatusApi statusApi) {
        this.assetRepository = assetDbHelper;
        this.assetStatusProvider = assetStatusDbAdapter;
        this.statusApi = statusApi;
        contentResolver = context.getContentResolver();
    }

    /**
     * Each call replaces the held subscription; any earlier one is disposed first, so the field only
     * ever holds the latest call's work.
     */
    public void syncAssetStatus(Account account, final long assetId) {
        if(subscription != null) {
            subscription.dispose();
        }

        // The callable runs on the io scheduler, and its true result is dropped because
        // subscribe() is given no consumer.
        subscription = io.reactivex.Observable.fromCallable((Callable<Boolean>) () -> {
            IAsset asset = assetRepository.findById(assetId);

            // A missing asset or a non-positive getServerId skips the fetch; the callable still
            // returns true.
            if(asset != null && asset.getServerId() > 0) {
                Map<String, String> params = new HashMap<>();
                params.put("asset-id", String.valueOf(asset.getServerId()));
                // Starting from an empty list means a failed fetch falls through to the isEmpty
                // check and nothing is saved.
                List<AssetStatus> assetStatuses = new ArrayList<>();
                try{
                    assetStatuses = statusApi.fetchAll(account, params).getData();
                } catch (Exception e) {
                    Log.e(logTag, "Error Retrieving Asset Status", e);
                }

                if(!assetStatuses.isEmpty()) {
                    saveStatuses(assetStatuses);
                }
            }
            return true;
        }).subscribeOn(io.reactivex.schedulers.Schedulers.io()).subscribe();
    }

    /**
     * Collects one operation per new or newer status, then applies them all in a single batch.
     */
    private void saveStatuses(List<AssetStatus> statuses) {
        ArrayList<ContentProviderOperation> operations = new ArrayList<>(statuses.size());
        for (AssetStatus status : statuses) {
            // A stored record matches on either the vehicle asset id or the server id.
            AssetStatus existingStatus = assetStatusProvider.findByAssetIdOrServerId(status.getVehicleAssetId(), status.getServerId());

            if (existingStatus == null) {
                assetStatusProvider.addInsertOperation(operations, status);
            } else if (status.getEventTime().isAfter(existingStatus.getEventTime())) {
                // Copying the local id makes the update target the existing row instead of
                // creating a new one.
                status.setLocalId(existingStatus.getLocalId());
                assetStatusProvider.addUpdateOperation(operations, status);
            }
        }

        // The list can be empty when every fetched status was already stored with the same or a
        // later time.
        DeviceUtils.applyBatch(contentResolver, operations);
    }

    /**
     * Reads only the local store; the result reflects the last completed sync.
     */
    public AssetStatus getAssetStatus(long assetId) {
        return assetStatusProvider.findByAssetId(assetId);
    }
}
