package com.solnonia.vtlib.malfunction;

import com.solnonia.model.IDriverHistory;
import com.solnonia.model.impl.EventType;
import com.solnonia.model.impl.RecordOrigin;
import com.solnonia.model.impl.RestState;
import com.solnonia.vtlib.history.BaseHistoryRecorder;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.DriverHistory;
import com.solnonia.vtlib.model.impl.EldMalfunction;
import com.solnonia.vtlib.model.impl.VbusData;

import org.joda.time.DateTime;

/**
 * Records a malfunction or data diagnostic event found by the device's self-checks.
 */
public class DeviceOutOfServiceEvent extends BaseHistoryRecorder {

    private final EventType eventType;
    private final String note;

    public DeviceOutOfServiceEvent(IUserSession userSession, VbusData vbusData, EventType eventType, DateTime eventTime) {
        this(userSession, vbusData, eventType, eventType.getDescription(), eventTime);
    }

    public DeviceOutOfServiceEvent(IUserSession userSession, VbusData vbusData, EventType eventType, String note, DateTime eventTime) {
        super(userSession, vbusData, eventTime);
        this.eventType = eventType;
        this.note = note;
    }

    @Override
    protected EventType getEventType() {
        return eventType;
    }

    @Override
    protected DriverHistory.Builder buildDriverHistory(EventType eventType) {
        return super.buildDriverHistory(eventType).setRecordOrigin(RecordOrigin.Auto).setNote(note);
    }

    /**
     * The record of a self-check's finding is not checked again: a diagnostic record missing the
     * same data would raise itself once more.
     */
    @Override
    protected void applyComplianceTests(IDriverHistory h) {
    }

    /**
     * Also opens the malfunction or diagnostic on the current vehicle, which the malfunction list
     * shows and MalfunctionClearEvent ends.
     */
    @Override
    public IDriverHistory logDriverEvent() {
        IDriverHistory history = super.logDriverEvent();
        if (history != null) {
            getEldMalfunctionDbHelper().insert2(new EldMalfunction.Builder()
                    .setBeginTimestamp(getEventTime())
                    .setDescription(note)
                    .setEventType(eventType)
                    .setDriverHistoryUuid(history.getUuid())
                    .setUserServerId(getUserPreferences().getUserServerId())
                    .setVehicleAssetId(getAppState().getCurrentAsset().getLocalId())
                    .setRestState(RestState.DIRTY)
                    .build());
        }
        return history;
    }
}
