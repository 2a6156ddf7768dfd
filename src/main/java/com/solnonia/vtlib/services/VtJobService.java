package com.solnonia.vtlib.services;

import android.content.Context;

import com.firebase.jobdispatcher.e_2;
import com.firebase.jobdispatcher.g_2;
import com.firebase.jobdispatcher.r;
import com.firebase.jobdispatcher.y;
import com.firebase.jobdispatcher.z;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.services.tasks.TaskProvider;

import javax.inject.Inject;

public class VtJobService extends y {

    // region - Injected Members

    @Inject TaskProvider taskRouter;

    // endregion

    // region - Public Static Methods

    public static void scheduleOldAccountCleanup(Context context) {
        // Uses the application context rather than the caller's.
        e_2 dispatcher = new e_2(new g_2(context.getApplicationContext()));
        dispatcher.a(dispatcher.a()
                .a(VtJobService.class)
                .a("TASK_REMOVE_OLD_ACCOUNTS")
                .b(true)
                .a(2)
                .a(z.a(86400, 90000))
                .j());
    }

    public static void scheduleGcmRegistration(Context context) {
        // Built the same way as the cleanup job, with its own dispatcher and the application
        // context.
        e_2 dispatcher = new e_2(new g_2(context.getApplicationContext()));
        dispatcher.a(dispatcher.a()
                .a(VtJobService.class)
                .a("TASK_GCM_REGISTRATION")
                .b(true)
                .a(true)
                .a(new int[] { 2 })
                .a(2)
                .a(z.a(0, 5))
                .j());
    }

    // endregion

    // region - Public Methods

    @Override
    public void onCreate() {
        super.onCreate();
        // Injection must run in onCreate, before any job is handled, because c() needs taskRouter.
        VtApplication.getInstance().getAppComponent().serviceComponentBuilder().build().inject(this);
    }

    @Override
    public int c(r params) {
        // The task is picked by the value from params.e(), and its run result is returned
        // unchanged.
        return taskRouter.getTask(params.e()).run(params.b());
    }

    // endregion

}
