package com.solnonia.vtlib.sync.syncadapter;

import android.content.res.Resources;

import com.solnonia.vtlib.authentication.util.AccountHelper;
import com.solnonia.vtlib.provider.adapters.UserPreferenceProvider;
import com.solnonia.vtlib.sync.AccountPropertySync;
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
import com.solnonia.vtlib.sync.UserPreferenceSyncer;
import com.solnonia.vtlib.sync.UserSyncer;
import com.solnonia.vtlib.sync.VbusDataSyncer;
import com.solnonia.vtlib.sync.WorkOrderSyncer;
import com.solnonia.vtlib.util.HosAccountProperties;

/** Assigns dependencies to the fields of a SyncTarget. */
public final class SyncRequestInjector  {

    /**
     * Each method writes exactly one SyncTarget field, overwriting any earlier value, and stores
     * null as is. Because the fields are assigned directly, they must stay visible to this
     * package. Injecting the same target twice leaves the last value.
     */
    public static void injectSyncController(SyncTarget target, AccountPropertySync syncController) {
        target.syncController = syncController;
    }

    public static void injectSyncDataCallback(SyncTarget target, AssetSync syncDataCallback) {
        target.syncDataCallback = syncDataCallback;
    }

    public static void injectSyncFilter(SyncTarget target, DriverCalcSync syncFilter) {
        target.syncFilter = syncFilter;
    }

    public static void injectSyncTaskListener(SyncTarget target, DriverDailyDocumentSync syncTaskListener) {
        target.syncTaskListener = syncTaskListener;
    }

    public static void injectSyncProgressListener(SyncTarget target, DriverDailySync syncProgressListener) {
        target.syncProgressListener = syncProgressListener;
    }

    public static void injectSyncErrorHandler(SyncTarget target, DriverHistorySync syncErrorHandler) {
        target.syncErrorHandler = syncErrorHandler;
    }

    public static void injectSyncResultHandler(SyncTarget target, DvirFormRecordSync syncResultHandler) {
        target.syncResultHandler = syncResultHandler;
    }

    public static void injectSyncStateHandler(SyncTarget target, DvirFormTemplateSync syncStateHandler) {
        target.syncStateHandler = syncStateHandler;
    }

    public static void injectSyncRetryPolicy(SyncTarget target, DvirSync syncRetryPolicy) {
        target.syncRetryPolicy = syncRetryPolicy;
    }

    public static void injectSyncCompletionListener(SyncTarget target, EldMalfunctionSync syncCompletionListener) {
        target.syncCompletionListener = syncCompletionListener;
    }

    public static void injectSyncScheduler(SyncTarget target, JobSiteSync syncScheduler) {
        target.syncScheduler = syncScheduler;
    }

    public static void injectSyncQueue(SyncTarget target, UserPreferenceSyncer syncQueue) {
        target.syncQueue = syncQueue;
    }

    public static void injectSyncCache(SyncTarget target, UserSyncer syncCache) {
        target.syncCache = syncCache;
    }

    public static void injectSyncLogger(SyncTarget target, VbusDataSyncer syncLogger) {
        target.syncLogger = syncLogger;
    }

    public static void injectSyncSettings(SyncTarget target, WorkOrderSyncer syncSettings) {
        target.syncSettings = syncSettings;
    }

    /**
     * Like the sync collaborators above, the account helper is stored without a check; SyncTarget
     * must not use it before this has run.
     */
    public static void injectAuthUtil(SyncTarget target, AccountHelper authUtil) {
        target.authUtil = authUtil;
    }

    public static void injectProviderHelper(SyncTarget target, UserPreferenceProvider providerHelper) {
        target.providerHelper = providerHelper;
    }

    /**
     * Resources are stored by reference. The target sees whatever configuration the passed
     * Resources reflects.
     */
    public static void injectResources(SyncTarget target, Resources resources) {
        target.resources = resources;
    }

    /**
     * This is the last setter; the class is final and has only static methods, so it is never
     * instantiated for its state.
     */
    public static void injectUtil(SyncTarget target, HosAccountProperties util) {
        target.util = util;
    }
}
