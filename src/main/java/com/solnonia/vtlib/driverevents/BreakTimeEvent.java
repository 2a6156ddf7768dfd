/*
 * Records a break as an off-duty event: the constructor passes the session, vehicle bus data and
 * time upward and fixes the note to "Break Time", which the off-duty builder then copies onto each
 * history entry it builds.
 */
package com.solnonia.vtlib.driverevents;

import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.VbusData;

import kotlin.jvm.internal.Intrinsics;
import org.jetbrains.annotations.NotNull;
import org.joda.time.DateTime;

public final class BreakTimeEvent extends OffDutyEvent {
    public BreakTimeEvent(@NotNull IUserSession userSession, @NotNull VbusData vbusData, @NotNull DateTime eventTime) {
        super(userSession, vbusData, "Break Time", eventTime);
        Intrinsics.checkParameterIsNotNull(userSession, "userSession");
        Intrinsics.checkParameterIsNotNull(vbusData, "vbusData");
        Intrinsics.checkParameterIsNotNull(eventTime, "eventTime");
    }
}
