package com.solnonia.vtlib.malfunction;

import com.solnonia.model.impl.EventType;
import com.solnonia.model.impl.RecordOrigin;
import com.solnonia.vtlib.history.BaseHistoryRecorder;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.DriverHistory;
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
}
