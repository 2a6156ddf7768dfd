package com.solnonia.vtlib.sync.syncadapter;

import android.content.res.Resources;

import com.solnonia.vtlib.authentication.util.AccountHelper;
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
import com.solnonia.vtlib.sync.UserPreferenceSyncer;
import com.solnonia.vtlib.sync.UserSyncer;
import com.solnonia.vtlib.sync.VbusDataSyncer;
import com.solnonia.vtlib.sync.WorkOrderSyncer;
import com.solnonia.vtlib.util.HosAccountProperties;

/** Assigns dependencies to the fields of a SyncAdapter. */
public final class SyncRequestInjector  {

    /**
     * Each method writes exactly one SyncAdapter field, overwriting any earlier value, and stores
     * null as is. Because the fields are assigned directly, they must stay visible to this
     * package. Injecting the same target twice leaves the last value.
     */
    public static void injectSyncController(SyncAdapter target, AccountPropertySync syncController) {
        target.syncController = syncController;
    }

    public static void injectSyncDataCallback(SyncAdapter target, AssetSync syncDataCallback) {
        target.syncDataCallback = syncDataCallback;
    }

    public static void injectSyncEvents(SyncAdapter target, AssetEventSync syncEvents) {
        target.syncEvents = syncEvents;
    }

    public static void injectSyncFilter(SyncAdapter target, DriverCalcSync syncFilter) {
        target.syncFilter = syncFilter;
    }

    public static void injectSyncTaskListener(SyncAdapter target, DriverDailyDocumentSync syncTaskListener) {
        target.syncTaskListener = syncTaskListener;
    }

    public static void injectSyncProgressListener(SyncAdapter target, DriverDailySync syncProgressListener) {
        target.syncProgressListener = syncProgressListener;
    }

    public static void injectSyncErrorHandler(SyncAdapter target, DriverHistorySync syncErrorHandler) {
        target.syncErrorHandler = syncErrorHandler;
    }

    public static void injectSyncResultHandler(SyncAdapter target, DvirFormRecordSync syncResultHandler) {
        target.syncResultHandler = syncResultHandler;
    }

    public static void injectSyncStateHandler(SyncAdapter target, DvirFormTemplateSync syncStateHandler) {
        target.syncStateHandler = syncStateHandler;
    }

    public static void injectSyncRetryPolicy(SyncAdapter target, DvirSync syncRetryPolicy) {
        target.syncRetryPolicy = syncRetryPolicy;
    }

    public static void injectSyncCompletionListener(SyncAdapter target, EldMalfunctionSync syncCompletionListener) {
        target.syncCompletionListener = syncCompletionListener;
    }

    public static void injectSyncScheduler(SyncAdapter target, JobSiteSync syncScheduler) {
        target.syncScheduler = syncScheduler;
    }

    public static void injectSyncQueue(SyncAdapter target, UserPreferenceSyncer syncQueue) {
        target.syncQueue = syncQueue;
    }

    public static void injectSyncCache(SyncAdapter target, UserSyncer syncCache) {
        target.syncCache = syncCache;
    }

    public static void injectSyncLogger(SyncAdapter target, VbusDataSyncer syncLogger) {
        target.syncLogger = syncLogger;
    }

    public static void injectSyncSettings(SyncAdapter target, WorkOrderSyncer syncSettings) {
        target.syncSettings = syncSettings;
    }

    /**
     * Like the sync collaborators above, the account helper is stored without a check; SyncAdapter
     * must not use it before this has run.
     */
    public static void injectAuthUtil(SyncAdapter target, AccountHelper authUtil) {
        target.authUtil = authUtil;
    }

    public static void injectProviderHelper(SyncAdapter target, UserPreferenceProvider providerHelper) {
        target.providerHelper = providerHelper;
    }

    /**
     * Resources are stored by reference. The target sees whatever configuration the passed
     * Resources reflects.
     */
    public static void injectResources(SyncAdapter target, Resources resources) {
        target.resources = resources;
    }

    /**
     * This is the last setter; the class is final and has only static methods, so it is never
     * instantiated for its state.
     */
    public static void injectUtil(SyncAdapter target, HosAccountProperties util) {
        target.util = util;
    }
}
