/*
 * Registers a content observer on the asset table between start and stop. Each change, and start
 * itself, triggers loadAssets, which reads the foreground session's assets on the IO scheduler and
 * hands them to the owner on the main scheduler. Only the latest load is kept: a new load, or
 * stop, disposes the previous one, so an older result never reaches the owner after a newer
 * request. requestSync asks SyncManager for an incremental asset sync.
 */
package com.solnonia.drivertraq.equipment.manage.core;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.Looper;

import com.solnonia.model.IAsset;
import com.solnonia.vtlib.app.SessionManager;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.provider.VtContract;
import com.solnonia.vtlib.scheduler.SchedulerProvider;
import com.solnonia.vtlib.sync.model.SyncType;
import com.solnonia.vtlib.sync.syncadapter.SyncManager;
import com.solnonia.vtlib.util.AssetManager;

import java.util.List;

import io.reactivex.Single;
import io.reactivex.disposables.Disposable;

/**
 * Loads the equipment visible to the foreground driver for its owner, reloads it whenever the
 * asset table changes (a save, a sync) and asks the server for changes.
 */
public class EquipmentManager {

    private final EquipmentManagerOwner owner;
    private final SessionManager sessionManager;
    private final ContentResolver contentResolver;
    private final AssetManager assetManager;
    private final SchedulerProvider schedulers;
    private final SyncManager syncManager;
    /**
     * Its handler is on the main looper, so onChange, and the loadAssets it calls, run on the main
     * thread.
     */
    private final ContentObserver assetObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange) {
            loadAssets();
        }
    };
    private Disposable loading;

    public EquipmentManager(EquipmentManagerOwner owner, SessionManager sessionManager, ContentResolver contentResolver,
                            AssetManager assetManager, SchedulerProvider schedulers, SyncManager syncManager) {
        this.owner = owner;
        this.sessionManager = sessionManager;
        this.contentResolver = contentResolver;
        this.assetManager = assetManager;
        this.schedulers = schedulers;
        this.syncManager = syncManager;
    }

    public void start() {
        // Passing true also reports changes on URIs below the asset table's URI.
        contentResolver.registerContentObserver(VtContract.Asset2.CONTENT_URI, true, assetObserver);
        loadAssets();
    }

    public void stop() {
        contentResolver.unregisterContentObserver(assetObserver);
        // Disposing drops a pending result, so the owner gets no callback after stop.
        if (loading != null) loading.dispose();
    }

    public void loadAssets() {
        if (loading != null) loading.dispose();
        // The session is read on the calling thread, before the IO work starts.
        final IUserSession session = sessionManager.getForegroundSession();
        // Errors are only printed, and the owner keeps its previous list.
        loading = Single.fromCallable(() -> assetManager.findAssetsByIdArray(session.getSetIds()))
                .subscribeOn(schedulers.getIoScheduler())
                .observeOn(schedulers.getMainScheduler())
                .subscribe((List<IAsset> assets) -> owner.onAssetsLoaded(assets), Throwable::printStackTrace);
    }

    public void requestSync() {
        syncManager.requestAssetSync(SyncType.INCREMENTAL_SYNC, sessionManager.getForegroundSession());
    }
}
