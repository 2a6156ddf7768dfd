/*
 * Supplies RxJava's shared I/O scheduler and the Android main-thread scheduler as a
 * SchedulerProvider.
 */
package com.solnonia.vtlib.scheduler;

import io.reactivex.Scheduler;

public class DefaultSchedulers implements SchedulerProvider {

    // region - Public Methods

    @Override
    public Scheduler getIoScheduler() {
        return io.reactivex.schedulers.Schedulers.io();
    }

    @Override
    public Scheduler getMainScheduler() {
        // Work observed on this scheduler runs on the UI thread.
        return io.reactivex.android.schedulers.AndroidSchedulers.mainThread();
    }

    // endregion
}
