package com.solnonia.vtlib.services;

import com.solnonia.vtlib.services.tasks.TaskProvider;

/**
 * Injects extra data into {@link VtJobService}.
 */
public final class VtJobServiceInjector {
    /**
     * Assigns the field directly, so it must stay visible within this package.
     */
    public static void injectTaskRouter(VtJobService injectee, TaskProvider taskRouter) {
        injectee.taskRouter = taskRouter;
    }
}
