package com.solnonia.vtlib.scheduler;

import c.b.h_2;

/**
 * Nothing is cached here. Each getter makes its lookup on every call.
 */
public class DefaultSchedulers implements SchedulerProvider {

    // region - Public Methods

    @Override
    public h_2 getIoScheduler() {
        return c.b.h.a_2.b();
    }

    @Override
    public h_2 getMainScheduler() {
        return c.b.a.b.a_2.a();
    }

    // endregion
}
