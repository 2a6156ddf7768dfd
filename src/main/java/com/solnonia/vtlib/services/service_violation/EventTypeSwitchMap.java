/*
 * Holds two identical lookup tables that map each EventType ordinal to a small case number:
 * PersonalUse to 1, YardMoves to 2, ClearPU to 3 and ClearYM to 4. Every other constant keeps the
 * default 0. Both tables are filled in the static block on first class load, so code can switch on
 * table[event.ordinal()] using these ints.
 */
package com.solnonia.vtlib.services.service_violation;

import com.solnonia.model.impl.EventType;

/**
 * Ordinal lookup tables for switches over EventType.
 */
public final class EventTypeSwitchMap {
    public static final int[] $SwitchMap$com$solnonia$model$impl$EventType = new int[EventType.values().length];
    /**
     * Blank final, assigned once in the static block below.
     */
    public static final int[] $SwitchMap$com$solnonia$model$impl$EventType$;

    static {
        $SwitchMap$com$solnonia$model$impl$EventType[EventType.PersonalUse.ordinal()] = 1;
        $SwitchMap$com$solnonia$model$impl$EventType[EventType.YardMoves.ordinal()] = 2;
        $SwitchMap$com$solnonia$model$impl$EventType[EventType.ClearPU.ordinal()] = 3;
        $SwitchMap$com$solnonia$model$impl$EventType[EventType.ClearYM.ordinal()] = 4;
        // Sized to EventType.values().length, so each ordinal indexes inside the array.
        $SwitchMap$com$solnonia$model$impl$EventType$ = new int[EventType.values().length];
        $SwitchMap$com$solnonia$model$impl$EventType$[EventType.PersonalUse.ordinal()] = 1;
        $SwitchMap$com$solnonia$model$impl$EventType$[EventType.YardMoves.ordinal()] = 2;
        $SwitchMap$com$solnonia$model$impl$EventType$[EventType.ClearPU.ordinal()] = 3;
        $SwitchMap$com$solnonia$model$impl$EventType$[EventType.ClearYM.ordinal()] = 4;
    }
}
