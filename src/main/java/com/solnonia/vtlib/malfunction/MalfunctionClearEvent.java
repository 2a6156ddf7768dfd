package com.solnonia.vtlib.malfunction;

import com.solnonia.model.IDriverHistory;
import com.solnonia.model.impl.EventType;
import com.solnonia.model.impl.RecordOrigin;
import com.solnonia.vtlib.history.BaseHistoryRecorder;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.DriverHistory;
import com.solnonia.vtlib.model.impl.EldMalfunction;
import com.solnonia.vtlib.model.impl.VbusData;

import org.joda.time.DateTime;

/**
 * Records the clear event of a malfunction or diagnostic and ends the malfunction at that time.
 */
public class MalfunctionClearEvent extends BaseHistoryRecorder {

    private final EldMalfunction malfunction;

    public MalfunctionClearEvent(IUserSession userSession, VbusData vbusData, EldMalfunction malfunction, DateTime eventTime) {
        super(userSession, vbusData, eventTime);
        this.malfunction = malfunction;
    }

    /**
     * The clear type has the same malfunction/diagnostic code one step after the start type:
     * MalPos (7, 1, 'L') is cleared by MalPosClear (7, 2, 'L').
     */
    @Override
    protected EventType getEventType() {
        EventType start = malfunction.getEventType();
        for (EventType type : EventType.values()) {
            if (type.getType() == start.getType() && type.getCode() == start.getCode() + 1
                    && type.getMalDiagCode() == start.getMalDiagCode()) {
                return type;
            }
        }
        return start;
    }

    @Override
    protected DriverHistory.Builder buildDriverHistory(EventType eventType) {
        return super.buildDriverHistory(eventType).setRecordOrigin(RecordOrigin.Auto).setNote(eventType.getDescription());
    }

    /** As for DeviceOutOfServiceEvent: the clear record is not checked for missing data, which would raise anew. */
    @Override
    protected void applyComplianceTests(IDriverHistory h) {
    }

    @Override
    public IDriverHistory logDriverEvent() {
        IDriverHistory history = super.logDriverEvent();
        if (malfunction.getEndTimestamp() == null) {
            getEldMalfunctionDbHelper().update2(new EldMalfunction.Builder(malfunction).setEndTimestamp(getEventTime()).build());
        }
        return history;
    }
}
