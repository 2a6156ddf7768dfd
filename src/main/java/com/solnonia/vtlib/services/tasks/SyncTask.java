package com.solnonia.vtlib.services.tasks;

import android.os.Bundle;

/**
 * A job run by VtJobService, picked by its tag in TaskProvider. The result is the job service's
 * result code.
 */
public interface SyncTask {
    int run(Bundle extras);
}
