/*
 * Creates, updates, looks up and assigns assets through an asset store, and finds DVIR forms
 * through a form store. Every write first sets the DIRTY rest state on the asset. Lookups by name,
 * type, VIN, local or server id and visibility permissions go straight to the store, and lookups
 * by a list of names drop names with no match. Session methods read and write the vehicle and
 * trailer asset ids held in user preferences; updateSessionAssets copies them to each linked
 * session and requests an incremental preference sync for each. A shared static default asset
 * stands in when a session has no stored vehicle, and its name and VIN are set from a string
 * resource when a manager is built.
 */
package com.solnonia.vtlib.util;

import android.accounts.Account;
import android.content.Context;
import android.content.res.Resources;

import com.solnonia.model.IAsset;
import com.solnonia.model.IDriverDaily;
import com.solnonia.model.impl.AssetType;
import com.solnonia.model.impl.GpsSource;
import com.solnonia.model.impl.IftaState;
import com.solnonia.model.impl.RegulationMode;
import com.solnonia.model.impl.RestState;
import com.solnonia.vtlib.AppResources;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.Asset;
import com.solnonia.vtlib.model.impl.DvirForm;
import com.solnonia.vtlib.provider.adapters.AssetDbHelper;
import com.solnonia.vtlib.provider.base.DvirFormProvider;
import com.solnonia.vtlib.services.service_vbus.VbusDeviceName;
import com.solnonia.vtlib.services.service_vbus.VbusDeviceType;
import com.solnonia.vtlib.sync.model.SyncObjectType;
import com.solnonia.vtlib.sync.model.SyncType;
import com.solnonia.vtlib.sync.syncadapter.SyncManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.inject.Provider;

import org.joda.time.DateTime;

public class AssetManager {

    /**
     * Shared by every instance and changed in place: each constructor call overwrites its name and
     * VIN from resources, so the literal values hold only until the first AssetManager is built.
     */
    public static IAsset defaultAsset = new Asset().setName("None").setAssetType(AssetType.Trailer).setVin("None");

    private final AssetDbHelper assetProvider;
    private final DvirFormProvider dvirFormProvider;
    private final SyncManager syncRequester;
    private final Provider<DailyLogManager> sessionManager;

    private final Context context;

    public AssetManager(
            AssetDbHelper assetProvider,
            DvirFormProvider dvirFormProvider,
            SyncManager syncRequester,
            Provider<DailyLogManager> sessionManager
    ) {
        this.assetProvider = assetProvider;
        this.dvirFormProvider = dvirFormProvider;
        this.syncRequester = syncRequester;
        this.sessionManager = sessionManager;
        // The context comes from the global application singleton rather than from an argument, so
        // that singleton must be set up before this constructor runs.
        context = VtApplication.getInstance().getApplicationContext();
        // Runs on every construction and rewrites the shared defaultAsset for everyone who holds
        // it.
        initDefaultAsset();
    }

    /**
     * Derives the device type from the device name that the asset's ELD device string resolves to,
     * so asset must be non-null.
     */
    public static VbusDeviceType getAssetVbusDevice(IAsset asset) {
        return getAssetVbusService(asset).getDeviceType();
    }

    public static VbusDeviceName getAssetVbusService(IAsset asset) {
        return VbusDeviceName.fromNameOrLabel(asset.getEldDevice());
    }

    private void initDefaultAsset() {
        Resources resources = context.getResources();
        defaultAsset.setName(resources.getString(AppResources.StringResources.none)).setVin(resources.getString(AppResources.StringResources.none));
    }

    /**
     * Builds a new asset from the arguments, marks it DIRTY and inserts it; the attributes map and
     * the visibility set id array are passed in as given.
     */
    public boolean saveAsset(AssetType assetType,
                             String name,
                             Map<String, String> attributes,
                             String licensePlate,
                             GpsSource gpsSource,
                             IftaState iftaState,
                             RegulationMode regulationMode,
                             boolean useGpsOdometer,
                             boolean useManualEngineHours,
                             String vin,
                             long[] visibilitySetIds,
                             String portType) {

        IAsset asset = new Asset()
                .setName(name)
                .setAssetType(assetType)
                .setLicensePlate(licensePlate)
                .setGpsSource(gpsSource)
                .setIftaState(iftaState)
                .setFields(attributes)
                .setRegulationMode(regulationMode)
                .setUseGpsOdometer(useGpsOdometer)
                .setUseManualEngineHours(useManualEngineHours)
                .setVin(vin)
                .setVisibilitySetIds(visibilitySetIds)
                .setPortType(portType);

        // Set before the insert so that the stored row carries the DIRTY state.
        asset.setRestState(RestState.DIRTY);

        // The return value of insert2 is not used; the outcome is read back from the asset object
        // below.
        assetProvider.insert2(asset);

        // Success is read from getLocalId() on the same object after insert2. The method returns
        // true only when that value is positive.
        long insertedId = asset.getLocalId();
        return insertedId > 0;
    }

    /**
     * Soft-deletes: it stamps deletedAt with the current time and marks the asset DIRTY before the
     * update, so the row stays in the store.
     */
    public void touchAsset(IAsset asset) {
        asset.setDeletedAt(DateTime.now());
        asset.setRestState(RestState.DIRTY);
        assetProvider.update2(asset);
    }

    /**
     * Returns the count that update2 reports; the caller's asset object is also left marked DIRTY.
     */
    public int updateAsset(IAsset asset) {
        asset.setRestState(RestState.DIRTY);
        return assetProvider.update2(asset);
    }

    /**
     * Paging, and filtering by the permissions array, are done entirely by the store query.
     */
    public List<IAsset> findAssets(int pageNumber, int pageSize, long[] permissions) {
        return assetProvider.findPage(pageNumber, pageSize, permissions);
    }

    public List<IAsset> findAssetsByIds(List<Long> ids) {
        return assetProvider.findByIds(ids);
    }

    public List<IAsset> findAssetsByIdArray(long[] ids) {
        return assetProvider.findVisible(ids);
    }

    public int countAssets(long[] permissions) {
        return assetProvider.countVisible(permissions);
    }

    public IAsset getAsset(long assetId) {
        return assetProvider.findById(assetId);
    }

    public IAsset getAssetByRemoteId(long serverId) {
        return assetProvider.findByServerId(serverId);
    }

    /**
     * Makes one name lookup per entry and skips names with no match, so the result keeps input
     * order and can be shorter than the input; a repeated name adds the same asset twice, and an
     * empty list gives an empty result.
     */
    public List<IAsset> findAssetsByNames(List<String> names) {
        List<IAsset> matchingAssets = new ArrayList<>();

        for (String name : names) {
            IAsset vehicle = getAssetByName(name);
            if (vehicle != null) {
                matchingAssets.add(vehicle);
            }
        }

        return matchingAssets;
    }

    /**
     * Returns null both when no asset has the name and when the named asset has another type, for
     * example a trailer's name asked for as a Vehicle.
     */
    public IAsset getAssetByNameAndType(String name, AssetType assetType) {
        IAsset vehicle = getAssetByName(name);

        if ((vehicle == null) || (vehicle.getAssetType() != assetType)) {
            return null;
        }

        return vehicle;
    }

    public IAsset getAssetByName(String name) {
        return assetProvider.findByName(name);
    }

    /**
     * The code is matched against the asset's VIN.
     */
    public IAsset getAssetByCode(String code) {
        return assetProvider.findByVin(code);
    }

    public boolean assetExists(String assetName) {
        return getAssetByName(assetName) != null;
    }

    /**
     * Each call to copyAssetAssignments makes that linked session the foreground one. After the
     * copy, the session passed in is made the foreground one again.
     */
    public void updateSessionAssets(IUserSession foreground) {
        for (IUserSession session : foreground.getLinkedSessions()) {
            // The account is read from the linked session, so the sync below targets that
            // session's account and not the foreground one's.
            Account account = session.getAccount();
            copyAssetAssignments(foreground, session);
            syncRequester.requestSyncForAccount(account, SyncObjectType.USER_PREFERENCE, SyncType.INCREMENTAL_SYNC);
            // Runs once per linked session, after the sync request, so each sync is requested
            // while that linked session is still the foreground one.
            VtApplication.getInstance().getAppComponent().getSessionManager().setForegroundSession(foreground);
        }
    }

    /**
     * Copies the vehicle and trailer asset ids from one session's preferences to the other's and
     * leaves copyTo as the foreground session; a caller that needs the earlier foreground session
     * back must restore it.
     */
    public void copyAssetAssignments(IUserSession copyFrom, IUserSession copyTo) {
        copyTo.getPreferences().setVehicleAssetId(copyFrom.getPreferences().getVehicleAssetId());
        copyTo.getPreferences().setTrailerAssetId(copyFrom.getPreferences().getTrailerAssetId());
        copyTo.getPreferences().setVehicleAssetId(copyFrom.getPreferences().getVehicleAssetId());
        VtApplication.getInstance().getAppComponent().getSessionManager().setForegroundSession(copyTo);
    }

    /**
     * The asset's first form id is used as the DVIR form id. Returns null for a null asset or an
     * empty form id list.
     */
    public DvirForm getFirstDvirForm(IAsset asset) {
        if(asset == null){
            return null;
        }
        List<Long> formIds = asset.getFormIds();
        if (formIds.size() > 0) {
            return dvirFormProvider.findById(formIds.get(0));
        } else {
            return null;
        }
    }

    /**
     * Falls back to the shared defaultAsset when no asset has the session's vehicle id, so the
     * result is never null; getPrimaryAsset does the same lookup without the fallback.
     */
    public IAsset getAssignedAsset(IUserSession session) {
        IAsset asset = assetProvider.findById(session.getPreferences().getVehicleAssetId());
        return asset == null ? defaultAsset : asset;
    }

    /**
     * Can return null when no asset matches the session's vehicle asset id.
     */
    public IAsset getPrimaryAsset(IUserSession session) {
        return assetProvider.findById(session.getPreferences().getVehicleAssetId());
    }

    /**
     * Assigns the vehicle to the foreground session, so its primary asset (and the connect time
     * VbusDataCache keeps for it) is this one.
     */
    public void setActiveVehicle(long assetId) {
        // Reads the foreground session from the application state rather than taking a session
        // argument, and requests no sync.
        VtApplication.getInstance().getAppComponent().getApplicationState().getForegroundSession().getPreferences().setVehicleAssetId(assetId);
    }

    /**
     * Same store lookup as getAsset.
     */
    public IAsset getAssetById(long assetId) {
        return assetProvider.findById(assetId);
    }

    /**
     * Looks up only the daily's attached trailer names, with no check on asset type; names with no
     * match are dropped.
     */
    public List<IAsset> getDailyAssets(IDriverDaily daily) {
        return findAssetsByNames(daily.getAttachedTrailerNames());
    }

    public IAsset getDailyVehicle(IDriverDaily daily) {
        // The daily's vehicle id is used as an asset name, and only a match of type Vehicle is
        // returned; otherwise the result is null.
        return getAssetByNameAndType(daily.getVehicleId(), AssetType.Vehicle);
    }
}
