/*
 * Driver event recorded as InterRP when personal conveyance is on in the user preferences and as
 * Inter otherwise.
 */
package com.solnonia.vtlib.odometer.event;

import com.solnonia.model.impl.EventType;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.DriverHistory;
import com.solnonia.vtlib.model.impl.VbusData;

import org.joda.time.DateTime;

public final class IntermediateEvent extends DriverEvent {

    @Override
    public EventType getEventType() {
        return getUserPreferences().getPersonalConveyance() ? EventType.InterRP : EventType.Inter;
    }

    public IntermediateEvent(IUserSession userSession, VbusData vbusData, DateTime eventTime) {
        super(userSession, vbusData, eventTime);
    }

    /**
     * Adds the shipment manifest number from the user preferences to the automatic record built by
     * DriverEvent.
     */
    @Override
    protected DriverHistory.Builder buildDriverHistory(EventType eventType) {
        return super.buildDriverHistory(eventType)
                .setShippingDocsManifestNo(getUserPreferences().getShipmentDocsManifest());
    }

}
