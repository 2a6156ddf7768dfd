package com.solnonia.hos_integration.util;

import android.app.Activity;
import android.os.AsyncTask;

/**
 * AsyncTask that AsyncTaskManager hands the current activity across its recreation.
 */
public abstract class VtAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    protected abstract void onActivityAttached(Activity newActivity);

    protected abstract void onActivityDetached();
}
