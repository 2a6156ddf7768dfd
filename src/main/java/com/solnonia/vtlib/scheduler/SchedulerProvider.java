package com.solnonia.vtlib.scheduler;

import io.reactivex.Scheduler;

/**
 * Passing schedulers in lets callers be given another implementation.
 */
public interface SchedulerProvider {
    h_2 getIoScheduler();
    h_2 getMainScheduler();
}
