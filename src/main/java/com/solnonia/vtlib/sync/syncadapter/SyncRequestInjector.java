/*
 * Gives SyncAdapter its collaborators from outside through static field writes, one method per
 * field, with no state or checks of its own and no required order among the calls.
 */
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
    public static void injectAccountPropertySync(SyncAdapter target, AccountPropertySync accountPropertySync) {
        target.accountPropertySync = accountPropertySync;
    }

    public static void injectAssetSync(SyncAdapter target, AssetSync assetSync) {
        target.assetSync = assetSync;
    }

    public static void injectAssetEventSync(SyncAdapter target, AssetEventSync assetEventSync) {
        target.assetEventSync = assetEventSync;
    }

    public static void injectDriverCalcSync(SyncAdapter target, DriverCalcSync driverCalcSync) {
        target.driverCalcSync = driverCalcSync;
    }

    public static void injectDriverDailyDocumentSync(SyncAdapter target, DriverDailyDocumentSync driverDailyDocumentSync) {
        target.driverDailyDocumentSync = driverDailyDocumentSync;
    }

    public static void injectDriverDailySync(SyncAdapter target, DriverDailySync driverDailySync) {
        target.driverDailySync = driverDailySync;
    }

    public static void injectDriverHistorySync(SyncAdapter target, DriverHistorySync driverHistorySync) {
        target.driverHistorySync = driverHistorySync;
    }

    /**
     * DvirFormRecordSync has no matching request helper in SyncManager, so this field is set
     * independently of any object type requested there.
     */
    public static void injectDvirFormRecordSync(SyncAdapter target, DvirFormRecordSync dvirFormRecordSync) {
        target.dvirFormRecordSync = dvirFormRecordSync;
    }

    public static void injectDvirFormTemplateSync(SyncAdapter target, DvirFormTemplateSync dvirFormTemplateSync) {
        target.dvirFormTemplateSync = dvirFormTemplateSync;
    }

    public static void injectDvirSync(SyncAdapter target, DvirSync dvirSync) {
        target.dvirSync = dvirSync;
    }

    public static void injectEldMalfunctionSync(SyncAdapter target, EldMalfunctionSync eldMalfunctionSync) {
        target.eldMalfunctionSync = eldMalfunctionSync;
    }

    public static void injectJobSiteSync(SyncAdapter target, JobSiteSync jobSiteSync) {
        target.jobSiteSync = jobSiteSync;
    }

    public static void injectUserPreferenceSyncer(SyncAdapter target, UserPreferenceSyncer userPreferenceSyncer) {
        // userPreferenceSyncer and providerHelper are separate fields; setting one leaves the
        // other untouched, so each needs its own call.
        target.userPreferenceSyncer = userPreferenceSyncer;
    }

    public static void injectUserSyncer(SyncAdapter target, UserSyncer userSyncer) {
        target.userSyncer = userSyncer;
    }

    public static void injectVbusDataSyncer(SyncAdapter target, VbusDataSyncer vbusDataSyncer) {
        target.vbusDataSyncer = vbusDataSyncer;
    }

    public static void injectWorkOrderSyncer(SyncAdapter target, WorkOrderSyncer workOrderSyncer) {
        target.workOrderSyncer = workOrderSyncer;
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

    public static void injectResources(SyncAdapter target, Resources resources) {
        // The Resources instance is whatever the caller passes; SyncAdapter receives no other
        // Resources from this class.
        target.resources = resources;
    }

    public static void injectUtil(SyncAdapter target, HosAccountProperties util) {
        // HosAccountProperties is stored in the field named util, separate from the authUtil field
        // set by injectAuthUtil.
        target.util = util;
    }
}
