/*
 * Maps a task tag to a SyncTask taken from the matching provider. Tags must match exactly, and an
 * unknown tag throws IllegalArgumentException. Each call asks the provider again, so whether
 * instances are shared depends on that provider.
 */
package com.solnonia.vtlib.services.tasks;

import javax.inject.Provider;

public class TaskProvider {
    private final Provider<StaleSessionTask> staleSessionTaskProvider;
    private final Provider<GcmRegistrationTask> gcmTaskProvider;

    public TaskProvider(Provider<StaleSessionTask> staleSessionTaskProvider, Provider<GcmRegistrationTask> gcmTaskProvider) {
        this.staleSessionTaskProvider = staleSessionTaskProvider;
        this.gcmTaskProvider = gcmTaskProvider;
    }

    public SyncTask getTask(String taskTag) {
        switch (taskTag) {
            case "TASK_REMOVE_OLD_ACCOUNTS":
                return staleSessionTaskProvider.get();
            case "TASK_GCM_REGISTRATION":
                return gcmTaskProvider.get();
            default:
                throw new IllegalArgumentException(String.format("No task found for the given tag: '%s'", taskTag));
        }
    }
}
