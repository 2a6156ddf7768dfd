/*
 * Records an on-duty driver event, but first closes the newest engine-sync and tablet-not-charging
 * malfunction records of the selected vehicle when they still lack an end time. The closing
 * happens before DriverEvent writes the history and the data collection entry.
 */
package com.solnonia.vtlib.odometer.event;

import android.util.Log;

import com.solnonia.model.IAsset;
import com.solnonia.model.IDriverHistory;
import com.solnonia.model.impl.EventType;
import com.solnonia.vtlib.app.SessionManager;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.EldMalfunction;
import com.solnonia.vtlib.model.impl.VbusData;
import com.solnonia.vtlib.provider.adapters.EldMalfunctionDao;

import org.joda.time.DateTime;

public final class OnDutyEvent extends DriverEvent {
    @Override
    public EventType getEventType() {
        return EventType.OnDuty;
    }

    public OnDutyEvent(IUserSession userSession, VbusData vbusData, DateTime eventTime) {
        super(userSession, vbusData, eventTime);
    }

    @Override
    public IDriverHistory logDriverEvent() {
        closeOpenMalfunctions();
        return super.logDriverEvent();
    }

    // Closes the open engine sync and tablet charging malfunctions
    private void closeOpenMalfunctions() {
        Log.d("apollo", "insert dd end time...");
        // Each call takes its own DateTime.now(), so the two end times can differ slightly.
        insertEndTime(DateTime.now(), EventType.SyncEngine);
        insertEndTime(DateTime.now(), EventType.TabletNotCharging);
    }

    /**
     * Only the most recent record of the type is checked; a missing or already closed one is left
     * alone. A selected vehicle is expected, since its local id is read directly.
     */
    private void insertEndTime(DateTime dateTime, EventType eld_malfunction_type) {
        EldMalfunctionDao dao = getEldMalfunctionDbHelper();
        SessionManager appState = VtApplication.getInstance().getAppComponent().getApplicationState();
        IAsset vehicle = appState.getSelectedVehicle();
        EldMalfunction eldMalfunction = dao.findLastByType(vehicle.getLocalId(), eld_malfunction_type);
        if (eldMalfunction != null) {

            if (eldMalfunction.getEndTimestamp() == null) {
                // The builder starts from the stored record, so only the end time changes before
                // update2 writes it back.
                EldMalfunction.Builder builder = new EldMalfunction.Builder(eldMalfunction);
                builder.setEndTimestamp(dateTime);
                getEldMalfunctionDbHelper().update2(builder.build());
                Log.d("apollo", eld_malfunction_type.getLabel() + " insert end time: " + dateTime.toString());
            }
        }
    }
}
