// Stand-in for Firebase JobDispatcher (not served on Maven Central): hands each job on to
// Android's JobScheduler. The job id is the tag's hash; the tag and the service's class name
// travel in the job's extras.
package com.firebase.jobdispatcher;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.os.PersistableBundle;

public class FirebaseJobDispatcher {

    static final String EXTRA_TAG = "com.firebase.jobdispatcher.tag";

    private final Context context;

    public FirebaseJobDispatcher(GooglePlayDriver driver) {
        context = driver.context;
    }

    public Job.Builder newJobBuilder() {
        return new Job.Builder();
    }

    /** Returns JobScheduler's result (1 for success, 0 for failure). */
    public int schedule(Job job) {
        PersistableBundle extras = new PersistableBundle();
        extras.putString(EXTRA_TAG, job.tag);
        JobInfo.Builder info = new JobInfo.Builder(job.tag.hashCode(), new ComponentName(context, job.service))
                .setExtras(extras);
        long start = job.trigger.windowStart * 1000L;
        long end = job.trigger.windowEnd * 1000L;
        if (job.recurring) {
            info.setPeriodic(end, Math.max(end - start, 0));
        } else {
            info.setMinimumLatency(start).setOverrideDeadline(end);
        }
        for (int constraint : job.constraints) {
            if (constraint == Constraint.ON_ANY_NETWORK) {
                info.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
            }
        }
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (!job.replaceCurrent && scheduler.getPendingJob(job.tag.hashCode()) != null) {
            return JobScheduler.RESULT_SUCCESS;
        }
        return scheduler.schedule(info.build());
    }

    static final class Constraint {
        static final int ON_ANY_NETWORK = 2;
    }
}
