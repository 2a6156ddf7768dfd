/*
 * Handles shipment broadcasts in one of two modes, chosen by the intent action. A manifest query
 * answers with a result broadcast built from today's driver daily. Any other action adds or
 * removes shipment ids and descriptions. Both lists live in user preferences as comma-joined
 * strings: an update parses them into ordered sets, applies the change, and writes the result back
 * to preferences and to the current daily. It then copies that daily to each linked session, saves
 * and syncs it, and requests a preference sync before replying.
 */
package com.solnonia.hos_integration.receivers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.solnonia.model.IDriverDaily;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.sync.model.SyncType;
import com.solnonia.vtlib.sync.syncadapter.SyncManager;
import com.solnonia.vtlib.util.DailyLogManager;
import com.solnonia.vtlib.util.EnumParser;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import org.joda.time.DateTime;

public class ShipmentReceiver extends AbstractReceiver {
    private static final String TAG = "ShipmentReceiver";

    private final DailyLogManager driverDailyUtil;
    private final SyncManager syncHelper;

    //region Public Methods

    ShipmentReceiver(
        Context context,
        Intent intent,
        DailyLogManager driverDailyUtil,
        SyncManager syncHelper
    ) {
        super(context, intent);
        this.driverDailyUtil = driverDailyUtil;
        this.syncHelper = syncHelper;
    }

    @Override
    public void validateSession() {
        // Only the exact manifest query action reads data; every other action, including a null
        // one, takes the update path.
        if ("com.solnonia.intent.action.HOS_GET_SHIPPING_MANIFEST".equals(getIntent().getAction())) {
            sendManifestResult();
        } else {
            updateShipments();
        }
    }

    //endregion

    //region Private Methods

    private void updateShipments() {
        // A missing or unrecognised HOS_ACTION_TYPE gets ADD as the default, which also selects
        // error code 20 in the catch below.
        ShipmentActionType actionType = EnumParser.enumValueOrDefault(ShipmentActionType.class, getIntent().getStringExtra("HOS_ACTION_TYPE"), ShipmentActionType.ADD);

        try {
            String shipmentIdString = getUserPreferences().getShipmentDocsManifest();
            // LinkedHashSet drops duplicates but keeps first-seen order, so the joined string
            // written back keeps the stored order, with new ids appended at the end.
            Set<String> shipmentIds = new LinkedHashSet<>();
            // Splitting an empty preference yields one empty string, which removeEmptyEntries
            // discards later; for example "" becomes {""} and then {}.
            Collections.addAll(shipmentIds, shipmentIdString.split(","));

            String shipmentDescriptionString = getUserPreferences().getShippingDocsShipperCommodity();
            Set<String> shipmentDescriptions = new LinkedHashSet<>();
            Collections.addAll(shipmentDescriptions, shipmentDescriptionString.split(","));

            String[] newShipmentIds = getIntent().getStringArrayExtra("HOS_SHIPMENT_ID");
            LinkedHashSet<String> newShipmentIdSet = new LinkedHashSet<>();
            // If the intent lacks this array extra, Collections.addAll receives a null array and
            // throws, and the catch turns that into an error reply.
            Collections.addAll(newShipmentIdSet, newShipmentIds);

            String[] newShipmentDescriptions = getIntent().getStringArrayExtra("HOS_SHIPMENT_DESCRIPTION");
            LinkedHashSet<String> newShipmentDescriptionSet = new LinkedHashSet<>();
            Collections.addAll(newShipmentDescriptionSet, newShipmentDescriptions);

            // Ids and descriptions are changed as two separate sets, so nothing pairs the nth id
            // with the nth description. Example: stored "A,B" with ADD ["B","C"] gives "A,B,C";
            // stored "A,B" with REMOVE ["A"] gives "B".
            if (actionType == ShipmentActionType.ADD) {
                shipmentIds.addAll(newShipmentIdSet);
                shipmentDescriptions.addAll(newShipmentDescriptionSet);
            } else {
                shipmentIds.removeAll(newShipmentIdSet);
                shipmentDescriptions.removeAll(newShipmentDescriptionSet);
            }

            // Empty strings can come from splitting an empty value or from the intent arrays, and
            // they are stripped after the merge so they never reach the joined output.
            removeEmptyEntries(shipmentIds);
            removeEmptyEntries(shipmentDescriptions);

            IDriverDaily confirmedDailyLog = getHosAlgorithm().getDriverDaily(DateTime.now());

            String serializedShipmentIds = TextUtils.join(",", shipmentIds);
            String serializedShipmentDescriptions = TextUtils.join(",", shipmentDescriptions);

            getUserPreferences().setShipmentDocsManifest(serializedShipmentIds);
            getUserPreferences().setShippingDocsShipperCommodity(serializedShipmentDescriptions);

            confirmedDailyLog.setShippingDocsManifestNo(serializedShipmentIds);
            confirmedDailyLog.setShippingDocsShipperCommodity(serializedShipmentDescriptions);

            for (IUserSession linkedSessionUser : getUserSession().getLinkedSessions()) {
                driverDailyUtil.copyDailyToSession(getUserSession(), linkedSessionUser, confirmedDailyLog);
            }

            driverDailyUtil.saveDailyAndSync(getUserSession(), confirmedDailyLog);

            syncHelper.requestUserPreferenceSync(SyncType.INCREMENTAL_SYNC, getUserSession());

            replyOk();
        } catch (Exception e) {
            // ADD maps to 20 and REMOVE to 21, so the caller can tell which operation failed; the
            // exception message becomes the error text.
            int resultCode = (actionType == ShipmentActionType.ADD ? 20 : 21);
            Log.e(TAG, "ADD/REMOVE shipment from intent failed", e);
            replyError(resultCode, e.getMessage());
        }
    }

    /**
     * Removes null or zero-length strings in place, going through the iterator because removing
     * from the set during a for-each would throw ConcurrentModificationException.
     */
    private void removeEmptyEntries(Set<String> set) {
        Iterator<String> iter = set.iterator();

        while (iter.hasNext()) {
            String next = iter.next();
            if (TextUtils.isEmpty(next)) {
                iter.remove();
            }
        }
    }

    private void sendManifestResult() {
        IDriverDaily confirmedDailyLog = getHosAlgorithm().getDriverDaily(DateTime.now());
        String intentAction = getIntent().getAction();
        // The reply action is the request action with "_RESULT" appended, and PERMISSION limits
        // delivery to receivers that hold it.
        Intent resultIntent = new Intent(intentAction.concat("_RESULT"));
        resultIntent.putExtra("RESULT_CODE", Activity.RESULT_OK);
        resultIntent.putExtra("HOS_EXTRA_SM_DRIVER_ID",confirmedDailyLog.getUserServerId());//司机id
        resultIntent.putExtra("HOS_EXTRA_SM_SHIPPER_NAME",confirmedDailyLog.getShippingDocsShipperCommodity());//货运商name
        // Manifest numbers and the commodity string are split on commas into arrays; an empty
        // stored value gives a one-element array holding an empty string.
        resultIntent.putExtra("HOS_EXTRA_SM_DOCUMENT_NUMBERS",confirmedDailyLog.getShippingDocsManifestNo().split(","));//单号
        resultIntent.putExtra("HOS_EXTRA_SM_COMMODITY",confirmedDailyLog.getShippingDocsShipperCommodity().split(","));
        getContext().sendBroadcast(resultIntent, PERMISSION);
    }

    //endregion

    public enum ShipmentActionType {
        /**
         * updateShipments passes ADD as the fallback when the action extra matches neither
         * constant.
         */
        ADD, REMOVE
    }
}
