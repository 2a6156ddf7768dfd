/*
 * Logs a logout as a driver history entry whose note is "ELD Disconnection". Logging runs in a
 * fixed order: the AOBRD filter, then a sticky event-type record posted to the event bus when the
 * session is online, then the base class write, then an ELD event recorded at the time of the
 * written entry.
 */
package com.solnonia.vtlib.driverevents;

import com.solnonia.model.IDriverHistory;
import com.solnonia.model.impl.EventType;
import com.solnonia.model.impl.RegulationMode;
import com.solnonia.vtlib.events.EventTypeRecord;
import com.solnonia.vtlib.history.EldEventActions;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.DriverHistory;
import com.solnonia.vtlib.model.impl.VbusData;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import org.greenrobot.eventbus.EventBus;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joda.time.DateTime;

/**
 * Logout event
 */
public final class LogoutEvent extends BaseLogEvent {

    private static final String TAG = "g";

    public static final Companion COMPANION = new Companion(null);

    @NotNull
    @Override
    public EventType getEventType() {
        return EventType.Logout;
    }

    @NotNull
    @Override
    protected DriverHistory.Builder buildDriverHistory(@NotNull EventType eventType) {
        Intrinsics.checkParameterIsNotNull(eventType, "eventType");
        // The note is set on the builder the base class returns, so any note the base class put
        // there is replaced.
        DriverHistory.Builder builder = super.buildDriverHistory(eventType).setNote("ELD Disconnection");
        Intrinsics.checkExpressionValueIsNotNull(builder, "super.makeBuilder(eventT…note(\"ELD Disconnection\")");
        return builder;
    }

    @Nullable
    @Override
    public IDriverHistory logDriverEvent() {
        // Under AOBRD only events of type 1 are logged here
        if (Intrinsics.areEqual(this.getRegulationMode(), RegulationMode.AOBRD) && this.getEventType().getType() != 1) {
            return null;
        } else {
            // A sticky post stays on the bus, so subscribers that register later still receive it.
            // It is posted before the entry is written, and an offline session posts nothing.
            if (this.getUserSession().isOnline()) {
                EventBus.getDefault().postSticky(new EventTypeRecord(this.getEventType()));
            }

            IDriverHistory h = super.logDriverEvent();
            EldEventActions actions = this.getEldEventActions();
            // A null result from the base write becomes a NullPointerException here, so this
            // branch never returns null.
            if (h == null) {
                Intrinsics.throwNpe();
            }

            DateTime eventTime = h.getEventTime();
            Intrinsics.checkExpressionValueIsNotNull(eventTime, "h!!.eventTime");
            // The ELD event uses the time read back from the written entry.
            actions.recordEldEventAt(eventTime);
            return h;
        }
    }

    public LogoutEvent(@NotNull IUserSession userSession, @NotNull VbusData vbusData, @NotNull DateTime eventTime) {
        super(userSession, vbusData, eventTime);
        Intrinsics.checkParameterIsNotNull(userSession, "userSession");
        Intrinsics.checkParameterIsNotNull(vbusData, "vbusData");
        Intrinsics.checkParameterIsNotNull(eventTime, "eventTime");
    }

    /**
     * Holds no state; the public constructor ignores its marker argument and calls the private
     * one.
     */
    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
