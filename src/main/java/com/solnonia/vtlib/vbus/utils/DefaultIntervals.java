package com.solnonia.vtlib.vbus.utils;

import java.util.concurrent.TimeUnit;

/**
 * Sets up the simulator's default sequence of actions and starts the first one.
 */
public class DefaultIntervals extends RandomVbusSimulator {
    public DefaultIntervals() {
        actions.add(new PowerOnAction(new ValueHolder<>(10.0D), TimeUnit.SECONDS));
        actions.add(new DrivingAction(new ValueHolder<>(60.0D), TimeUnit.MINUTES));
        actions.add(new OffDutyAction(new ValueHolder<>(30.0D), TimeUnit.MINUTES));
        actions.add(new OnDutyAction(new ValueHolder<>(45.0D), TimeUnit.MINUTES));
        actions.add(new PowerOffAction(new ValueHolder<>(10.0D), TimeUnit.SECONDS));
        // The list must be filled before index 0 is read; only the power-on action is started
        // here.
        actions.get(0).start();
    }
}
