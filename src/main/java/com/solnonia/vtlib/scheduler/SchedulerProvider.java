/*
 * Lets code obtain I/O and main-thread schedulers through an interface that other implementations
 * can supply.
 */
package com.solnonia.vtlib.scheduler;

import io.reactivex.Scheduler;

public interface SchedulerProvider {
    Scheduler getIoScheduler();
    Scheduler getMainScheduler();
}
