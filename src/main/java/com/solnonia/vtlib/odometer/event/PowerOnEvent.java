/*
 * Records a power-on driver event: it marks power on in the app state, returns null without
 * recording under AOBRD when the event type code isn't 1, may open a personal-use warning, logs a
 * power-on location event and then writes the history through DriverEvent. The history carries the
 * shipment manifest number and the trailer asset's name, empty when that asset isn't found.
 */
package com.solnonia.vtlib.odometer.event;

import android.content.Intent;

import com.solnonia.drivertraq.dialogs.PersonalUseWarningActivityDialog;
import com.solnonia.model.IAsset;
import com.solnonia.model.IDriverHistory;
import com.solnonia.model.impl.EventType;
import com.solnonia.model.impl.RegulationMode;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.DriverHistory;
import com.solnonia.vtlib.model.impl.VbusData;
import com.solnonia.vtlib.provider.adapters.AssetDbHelper;
import com.solnonia.vtlib.util.LocationEventUtils;

import org.joda.time.DateTime;

public final class PowerOnEvent extends DriverEvent {

    private final AssetDbHelper assetDbHelper;

    @Override
    public EventType getEventType() {
        return getUserPreferences().getPersonalConveyance() ? EventType.PowerOnRP : EventType.PowerOn;
    }

    public PowerOnEvent(IUserSession userSession, VbusData vbusData, AssetDbHelper assetDbHelper, DateTime eventTime) {
        super(userSession, vbusData, eventTime);
        this.assetDbHelper = assetDbHelper;
    }

    @Override
    protected DriverHistory.Builder buildDriverHistory(EventType eventType) {
        long assetId = getUserPreferences().getTrailerAssetId();
        IAsset asset = assetDbHelper.findById(assetId);
        String trailerNumber = asset == null ? "" : asset.getName();
        return super.buildDriverHistory(eventType)
                .setShippingDocsManifestNo(getUserPreferences().getShipmentDocsManifest())
                .setTrailerNumbers(trailerNumber);
    }

    @Override
    public IDriverHistory logDriverEvent() {
        // Set before the AOBRD check, so it takes effect even when nothing is recorded.
        getAppState().setPowerOn(true);

        if (RegulationMode.AOBRD.equals(getRegulationMode()) && getEventType().getType() != 1) {
            return null;
        }

        // Shown only with personal conveyance on and when the device preferences allow it for this
        // session; Android requires the new-task flag when an activity is started from a context
        // that is not an activity.
        if (getUserPreferences().getPersonalConveyance() && getDevicePrefs().shouldShowPersonalUseWarning(getUserSession())) {
            Intent warningIntent = new Intent(getAppContext(), PersonalUseWarningActivityDialog.class);
            warningIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getAppContext().startActivity(warningIntent);
        }

        // Unlike power-off, the location event is logged before the history.
        LocationEventUtils.getInstance().insertLocationEvent("power on", "powerOn");

        return super.logDriverEvent();
    }

}
