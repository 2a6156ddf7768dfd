/*
 * Builds off-duty history entries that carry a note. The note given to a constructor is stored and
 * placed on the builder returned by the base class each time a history entry is built. The shorter
 * constructor supplies an empty note.
 */
package com.solnonia.vtlib.driverevents;

import com.solnonia.model.impl.EventType;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.DriverHistory;
import com.solnonia.vtlib.model.impl.VbusData;

import kotlin.jvm.internal.Intrinsics;
import org.jetbrains.annotations.NotNull;
import org.joda.time.DateTime;

/**
 * Off Duty Event
 */
public class OffDutyEvent extends BaseLogEvent {

    /**
     * Never null after construction, because the longer constructor rejects a null note and the
     * shorter one passes an empty string.
     */
    private final String note;

    @NotNull
    @Override
    public EventType getEventType() {
        return EventType.OffDuty;
    }

    @NotNull
    @Override
    protected DriverHistory.Builder buildDriverHistory(@NotNull EventType eventType) {
        Intrinsics.checkParameterIsNotNull(eventType, "eventType");
        // Replaces whatever note the base builder held with this event's note, even when that note
        // is empty.
        DriverHistory.Builder builder = super.buildDriverHistory(eventType).setNote(this.note);
        Intrinsics.checkExpressionValueIsNotNull(builder, "super.makeBuilder(eventT…              .note(note)");
        return builder;
    }

    public OffDutyEvent(@NotNull IUserSession userSession, @NotNull VbusData vbusData, @NotNull String note, @NotNull DateTime eventTime) {
        // The base constructor runs before these checks, so a null reaches it first; each check
        // then throws on its own null argument.
        super(userSession, vbusData, eventTime);
        Intrinsics.checkParameterIsNotNull(userSession, "userSession");
        Intrinsics.checkParameterIsNotNull(vbusData, "vbusData");
        Intrinsics.checkParameterIsNotNull(note, "note");
        Intrinsics.checkParameterIsNotNull(eventTime, "eventTime");
        this.note = note;
    }

    public OffDutyEvent(@NotNull IUserSession userSession, @NotNull VbusData vbusData, @NotNull DateTime eventTime) {
        // Delegates with an empty note. The checks that follow repeat ones the longer constructor
        // has already made.
        this(userSession, vbusData, "", eventTime);
        Intrinsics.checkParameterIsNotNull(userSession, "userSession");
        Intrinsics.checkParameterIsNotNull(vbusData, "vbusData");
        Intrinsics.checkParameterIsNotNull(eventTime, "eventTime");
    }
}
