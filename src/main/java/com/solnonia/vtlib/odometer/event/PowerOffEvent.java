/*
 * Records a power-off driver event. logDriverEvent first marks power off in the app state, returns
 * null without recording under AOBRD when the event type code isn't 1, and otherwise writes the
 * history, then, with yard moves on, logs a location event and a clear-yard-moves event, updates
 * the session state and records an ELD event at the history's time. The history also carries the
 * shipment manifest number and the trailer asset's name.
 */
package com.solnonia.vtlib.odometer.event;

import com.solnonia.model.IAsset;
import com.solnonia.model.IDriverHistory;
import com.solnonia.model.impl.EventType;
import com.solnonia.model.impl.GpsSource;
import com.solnonia.model.impl.RegulationMode;
import com.solnonia.vtlib.driverevents.ClearYardMovesEvent;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.DriverHistory;
import com.solnonia.vtlib.model.impl.VbusData;
import com.solnonia.vtlib.provider.adapters.AssetDbHelper;
import com.solnonia.vtlib.util.LocationEventUtils;
import com.solnonia.vtlib.util.OdometerUtil;

import org.joda.time.DateTime;

/**
 * When a vehicle's power turns off
 */
public final class PowerOffEvent extends DriverEvent {

    /**
     * Looks up the trailer asset whose name goes into the history.
     */
    private final AssetDbHelper assetDbHelper;

    public PowerOffEvent(IUserSession userSession,
                         VbusData vbusData,
                         AssetDbHelper assetDbHelper,
                         DateTime eventTime
    ) {
        super(userSession, vbusData, eventTime);
        this.assetDbHelper = assetDbHelper;
    }

    @Override
    public EventType getEventType() {
        return getUserPreferences().getPersonalConveyance() ? EventType.PowerOffRP : EventType.PowerOff;
    }

    @Override
    protected DriverHistory.Builder buildDriverHistory(EventType eventType) {
        // The trailer number is taken from the trailer asset's name, or is empty when that asset
        // is not found.
        long assetId = getUserPreferences().getTrailerAssetId();
        IAsset asset = assetDbHelper.findById(assetId);
        String trailerNumber = asset == null ? "" : asset.getName();
        return super.buildDriverHistory(eventType)
                .setShippingDocsManifestNo(getUserPreferences().getShipmentDocsManifest())
                .setTrailerNumbers(trailerNumber);
    }

    @Override
    public IDriverHistory logDriverEvent() {
        // Done before the AOBRD check, so the power state changes even when no history is
        // recorded.
        getAppState().setPowerOn(false);

        // Callers get null in this case, and no entry, yard-move or ELD event is written.
        if (RegulationMode.AOBRD.equals(getRegulationMode()) && getEventType().getType() != 1) {
            return null;
        }

        IDriverHistory h = super.logDriverEvent();
        if (getUserPreferences().getYardMoves()) {

            // Missing bus latitude, longitude or odometer become 0.
            double destLat = getVbusData().getLatitude() != null ? getVbusData().getLatitude() : 0;
            double destLon = getVbusData().getLongitude() != null ? getVbusData().getLongitude() : 0;
            double destOdometerKm = getVbusData().getOdometerKm() != null ? getVbusData().getOdometerKm() : 0;

            double originCurrentOdometer;
            // The physical odometer is used when above zero; otherwise the ECU odometer passes
            // through handleOdometerKM.
            if (Double.compare(getVbusData().getPhyoOdometerKM(), 0) > 0) {
                originCurrentOdometer = getVbusData().getPhyoOdometerKM();
            } else {
                originCurrentOdometer = OdometerUtil.handleOdometerKM(getVbusData().getEcuOdometerKM());
            }


            // Unlike the origin value, the raw ECU odometer is passed on unconverted, or 0 when
            // null.
            double destOdometerKmReset = 0;
            if (getVbusData().getEcuOdometerKM() != null) {
                destOdometerKmReset = getVbusData().getEcuOdometerKM();
            }

            // The label carries the origin odometer appended to the text.
            LocationEventUtils.getInstance()
                    .insertLocationEvent("power off" + originCurrentOdometer, "powerOff");

            // Logged with the same event time as the power-off history.
            new ClearYardMovesEvent(
                    getUserSession(),
                    getVbusData(),
                    h.getEventTime(),
                    "",
                    "",
                    false,
                    "",
                    GpsSource.EITHER_DEVICE,
                    destLat,
                    destLon,
                    destOdometerKm,
                    originCurrentOdometer,
                    destOdometerKmReset,
                    ""
            ).logDriverEvent();
        }
        // Runs whether or not yard moves are on.
        getDevicePrefs().updateSessionState(getUserSession(), true);

        getEldEventActions().recordEldEventAt(h.getEventTime());

        return h;
    }

}
