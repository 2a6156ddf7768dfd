/*
 * Hooks or drops a trailer for the current session according to HOS_ACTION_TYPE, defaulting to
 * hook. The trailer is looked up by name among trailer assets; the shared default asset stands in
 * for an empty name or a name matching its own. A hook may first create an unknown trailer for
 * fleet or asset admins, then switches if it differs from the assigned trailer. A drop switches
 * back to the default asset, but only when the named trailer is the one hooked. Each switch
 * records the trailer name in today's daily, stores the trailer id in preferences, updates the
 * session's assets and logs a driver event.
 */
package com.solnonia.hos_integration.receivers;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.solnonia.drivertraq.certify.AssetChangeFormatter;
import com.solnonia.model.IAsset;
import com.solnonia.model.IDriverDaily;
import com.solnonia.model.impl.AssetType;
import com.solnonia.vtlib.events.VbusDataHolder;
import com.solnonia.vtlib.model.impl.VbusData;
import com.solnonia.vtlib.driverevents.DriverEvent;
import com.solnonia.vtlib.sync.model.SyncType;
import com.solnonia.vtlib.sync.syncadapter.SyncManager;
import com.solnonia.vtlib.util.AssetManager;
import com.solnonia.vtlib.util.DailyLogManager;
import com.solnonia.vtlib.util.EnumParser;
import com.solnonia.vtlib.util.UserPermissionChecker;

import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.joda.time.DateTime;
import org.joda.time.LocalDate;

class TrailerReceiver extends AbstractReceiver {
    private final DailyLogManager driverDailyUtil;
    private final AssetManager equipmentUtil;
    private final SyncManager syncHelper;
    private final UserPermissionChecker userUtils;

    //region Public Methods

    TrailerReceiver(
        Context context,
        Intent intent,
        DailyLogManager driverDailyUtil,
        AssetManager equipmentUtil,
        UserPermissionChecker userUtils,
        SyncManager syncHelper
    ) {
        super(context, intent);
        this.driverDailyUtil = driverDailyUtil;
        this.equipmentUtil = equipmentUtil;
        this.userUtils = userUtils;
        this.syncHelper = syncHelper;
    }

    @Override
    public void validateSession() {
        TrailerActionType actionType
            = EnumParser.enumValueOrDefault(TrailerActionType.class, getIntent().getStringExtra("HOS_ACTION_TYPE"), TrailerActionType.HOOK);

        String trailerName = getIntent().getStringExtra("HOS_TRAILER_NAME");

        IAsset trailerAsset;
        if (!TextUtils.isEmpty(trailerName)) {
            trailerAsset = equipmentUtil.getAssetByNameAndType(trailerName, AssetType.Trailer);
            // The default asset is matched case-insensitively by name only after the trailer
            // lookup fails, so a real trailer with that name takes precedence.
            if (trailerAsset == null && trailerName.equalsIgnoreCase(AssetManager.defaultAsset.getName())) {
                trailerAsset = AssetManager.defaultAsset;
            }
        } else {
            // No trailer name given, fall back to the default asset
            trailerAsset = AssetManager.defaultAsset;
        }

        // The enum has two values, so every parsed action reaches one of these cases.
        switch (actionType) {
            case HOOK:
                hookTrailer(trailerAsset, trailerName);
                break;
            case DROP:
                dropTrailer(trailerAsset);
                break;
        }
    }

    //endregion

    //region Private Methods

    private void dropTrailer(IAsset trailerAsset) {
        String errorMessage = null;

        if (trailerAsset == null) {
            errorMessage = "Trailer drop failed! No trailer to dropped.";
        } else {
            IAsset currentTrailer = equipmentUtil.getAssignedAsset(getUserSession());

            // A drop succeeds only when the named trailer's local id equals the assigned one and
            // the assigned one is not the default asset; dropping when nothing is hooked gives
            // error 31.
            if (trailerAsset.getLocalId() != currentTrailer.getLocalId() ||
                currentTrailer.getName().equalsIgnoreCase(AssetManager.defaultAsset.getName())) {
                errorMessage = "Trailer drop failed! Trailer was not hooked.";
            } else {
                // Dropping means switching to the default asset, so the logged event reads
                // "Switched trailer T1 to trailer" followed by the default asset's name.
                applyTrailerSwitch(AssetManager.defaultAsset, currentTrailer);
                replyOk();
            }
        }

        if (!TextUtils.isEmpty(errorMessage)) {
            replyError(31, errorMessage);
        }
    }

    private void hookTrailer(IAsset trailerAsset, String trailerName) {
        // trailerAsset can be null here only when a non-empty name was given and not found, so the
        // name passed to saveAsset is never empty.
        if (trailerAsset == null && userUtils.isFleetOrAssetAdmin(getUserPreferences().getUserServerId())) {
            // Unknown trailer: create it when the user is allowed to edit assets
            equipmentUtil.saveAsset(
                AssetType.Trailer,
                trailerName,
                new HashMap<>(),
                "",
                null,
                null,
                null,
                false,
                false,
                "",
                getUserSession().getSetIds(),
                ""
            );

            // The new asset is read back by name to get its stored local id before the switch.
            trailerAsset = equipmentUtil.getAssetByNameAndType(trailerName, AssetType.Trailer);

            syncHelper.requestAssetSync(SyncType.INCREMENTAL_SYNC, getUserSession());
        }

        IAsset currentTrailer = equipmentUtil.getAssignedAsset(getUserSession());

        if (trailerAsset == null) {
            replyError(30, "Trailer hook failed! Trailer not found.");
        } else {
            // Hooking the trailer that is already assigned skips the switch but still replies OK.
            if (trailerAsset.getLocalId() != currentTrailer.getLocalId()) {
                applyTrailerSwitch(trailerAsset, currentTrailer);
            }

            replyOk();
        }
    }

    private void applyTrailerSwitch(IAsset trailerAsset, IAsset currentTrailer) {
        // The daily is fetched by the log date that toLogDate gives for the current time, not by
        // the raw timestamp.
        LocalDate currentDate = getHosAlgorithm().toLogDate(DateTime.now());
        IDriverDaily currentConfirmedDaily = getHosAlgorithm().getDailyForDate(currentDate);

        currentConfirmedDaily.setListOfTrailersUsed(AssetChangeFormatter.format(currentConfirmedDaily.getListOfTrailersUsed(), trailerAsset.getName()));

        // A null current trailer gives an empty name in the event message.
        String currentTrailerName = currentTrailer == null ? "" : currentTrailer.getName();
        getUserPreferences().setTrailerAssetId(trailerAsset.getLocalId());
        syncHelper.requestUserPreferenceSync(SyncType.INCREMENTAL_SYNC, getUserSession());
        driverDailyUtil.updateAssets(getUserSession());

        String eventMessage = "Switched trailer " + currentTrailerName
            + " to trailer " + trailerAsset.getName();
        VbusData vbusData = EventBus.getDefault().getStickyEvent(VbusDataHolder.class).getVbusData();
        DriverEvent driverEvent = new DriverEvent(getUserSession(), vbusData, eventMessage, DateTime.now());
        driverEvent.logDriverEvent();
    }

    //endregion

    private enum TrailerActionType {
        HOOK, DROP
    }
}
