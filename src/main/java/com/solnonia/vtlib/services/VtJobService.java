package com.solnonia.vtlib.services;

import android.content.Context;

import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.SimpleJobService;
import com.firebase.jobdispatcher.Trigger;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.services.tasks.TaskProvider;

import javax.inject.Inject;

public class VtJobService extends SimpleJobService {

    // region - Injected Members

    @Inject TaskProvider taskRouter;

    // endregion

    // region - Public Static Methods

    public static void scheduleOldAccountCleanup(Context context) {
        // Uses the application context rather than the caller's.
        FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(context.getApplicationContext()));
        dispatcher.schedule(dispatcher.newJobBuilder()
                .setService(VtJobService.class)
                .setTag("TASK_REMOVE_OLD_ACCOUNTS")
                .setRecurring(true)
                .setLifetime(2)
                .setTrigger(Trigger.executionWindow(86400, 90000))
                .build());
    }

    public static void scheduleGcmRegistration(Context context) {
        // Built the same way as the cleanup job, with its own dispatcher and the application
        // context.
        FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(context.getApplicationContext()));
        dispatcher.schedule(dispatcher.newJobBuilder()
                .setService(VtJobService.class)
                .setTag("TASK_GCM_REGISTRATION")
                .setRecurring(true)
                .setReplaceCurrent(true)
                .setConstraints(new int[] { 2 })
                .setLifetime(2)
                .setTrigger(Trigger.executionWindow(0, 5))
                .build());
    }

    // endregion

    // region - Public Methods

    @Override
    public void onCreate() {
        super.onCreate();
        // Injection must run in onCreate, before any job is handled, because onRunJob needs taskRouter.
        VtApplication.getInstance().getAppComponent().getJobServiceInjectorBuilder().build().inject(this);
    }

    @Override
    public int onRunJob(JobParameters params) {
        // The task is picked by the value from params.getTag(), and its run result is returned
        // unchanged.
        return taskRouter.getTask(params.getTag()).run(params.getExtras());
    }

    // endregion

}
