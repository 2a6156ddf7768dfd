/*
 * Records the Android release and the app's version name as fields on a fact, marks it DIRTY and
 * inserts it through the application's fact repository, all on an AsyncTask so the caller returns
 * at once.
 */
package com.solnonia.vtlib.util;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import com.solnonia.model.impl.RestState;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.Fact;

public class FactVersionUpdater {

    public static void recordDeviceVersions(final Context context, final Fact fact, IUserSession session) {
        // Stores the OS and app versions on the fact off the main thread.
        class VersionUpdateTask extends AsyncTask<Void, Void, Void> {
            @Override
            protected Void doInBackground(Void... params) {
                fact.putField("ANDROID_VERSION", Build.VERSION.RELEASE);
                fact.putField("SOFTWARE_VERSION", AppVersionUtil.getVersionName(context));
                fact.setRestState(RestState.DIRTY);
                // The repository comes from the global app component, and the insert runs on the
                // background thread after the call has already returned.
                VtApplication.getInstance().getAppComponent().getFactRepository().insert2(fact);
                return null;
            }
        }
        new VersionUpdateTask().execute();
    }
}
