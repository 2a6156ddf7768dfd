// Stand-in for Firebase JobDispatcher's SimpleJobService (see FirebaseJobDispatcher): an Android
// JobService that runs onRunJob off the main thread and reports its result to JobScheduler.
package com.firebase.jobdispatcher;

import android.app.job.JobService;
import android.os.Bundle;

public abstract class SimpleJobService extends JobService {

    public static final int RESULT_SUCCESS = 0;
    public static final int RESULT_FAIL_RETRY = 1;

    public abstract int onRunJob(JobParameters job);

    @Override
    public boolean onStartJob(final android.app.job.JobParameters params) {
        final JobParameters job = new JobParameters(
                params.getExtras().getString(FirebaseJobDispatcher.EXTRA_TAG), new Bundle(params.getExtras()));
        new Thread(() -> jobFinished(params, onRunJob(job) == RESULT_FAIL_RETRY)).start();
        return true;
    }

    @Override
    public boolean onStopJob(android.app.job.JobParameters params) {
        return true;
    }
}
